/*
 * Shows each entity as a card whose text rows are built from a template string and filled with the
 * entity's values. Every holder builds its rows once: each template line becomes a horizontal row,
 * "|" splits it into cells, and the "<...>" selectors in each cell are stored on that cell.
 * bindView then calls fillRowValues, which starts from each cell's template text and replaces
 * every selector through resolveSelector with either the entity title or a formatted field value,
 * hiding empty rows when asked. The shared rowCount field is written while building rows and read
 * while filling them, so a holder must exist before binding, which RecyclerView ensures. Taps and
 * the add button navigate as the plain entity list does, but here a form is opened without any
 * requirement checks.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.AdvancedFormActivity;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.EntityActivity;
import in.dorsanex.effortplus.model.AssignmentRecord;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldDao;
import in.dorsanex.effortplus.dao.EntityFieldSpecDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class EntityRowsAdapter extends CursorRecyclerAdapter<EntityRowsAdapter.EntityRowsHolder>{

    private Context context;
    /**
     * Line-based template; escaped line breaks, "|" cell separators, double quotes and "<...>"
     * selectors have meaning in buildRows.
     */
    private String rowsTemplate;
    private EntityDao entityStore ;
    public EntityRowsListener itemClickListener;
    /**
     * When true, a row whose every cell resolves to empty text is set to GONE.
     */
    private boolean hideEmpty;
    /**
     * Number of template lines, written by each holder built; every holder uses the same template,
     * so all write the same count.
     */
    private int rowCount;

    private String mode;

    public EntityRowsAdapter(Context context, Cursor cursor, String mode, String rowsTemplate,boolean hideEmpty) {
        super(context, cursor);
        AppUtils.init(context);

        this.context = context;
        this.mode = mode;
        // The returned instance is not kept here; showFormChooser fetches it again when it needs
        // it.
        SettingsStore.getInstance(this.context);
        entityStore = EntityDao.getInstance(this.context);
        this.rowsTemplate = rowsTemplate;
        this.hideEmpty = hideEmpty;

    }

    /**
     * Fills the cells that buildRows created, looking rows and cells up again by the same derived
     * ids. For i = 2 the row id is R.id.rows_layout_id + 2 + 190.
     */
    private void fillRowValues(Cursor cursor, EntityRowsAdapter.EntityRowsHolder holder) {



        // rowsLayout is null when buildRows threw before attaching it; in that case only the
        // card's id tag is set.
        LinearLayout rootLayout = holder.rootLayout;
        LinearLayout rowsLayout = (LinearLayout) rootLayout.findViewById(R.id.rows_layout_id);

        // Tagged first so that row taps still get the id when there are no rows.
        Long localEntityId = cursor.getLong(0);
        holder.cardView.setTag(R.id.entiy_item_id, localEntityId);
        if (rowsLayout == null)
            return;
        for (int i = 0; i < rowCount; i++) {

            LinearLayout rowLayout = ((LinearLayout) rowsLayout.findViewById(R.id.rows_layout_id + i + 190));
            // The tag is the cell count that buildRows stored, so only the cells that were created
            // are visited.
            int columnCount = (Integer) rowLayout.getTag();
            boolean isRowEmpty = true;

            for (int j = 0; j < columnCount; j++) {

                TextView cellDisplay = (TextView) rowLayout.findViewById(R.id.item_description_id + i + j);
                // The plain tag holds the untouched template text, so each bind starts fresh
                // instead of from the previous entity's values.
                String cellText = (String) cellDisplay.getTag();

                // Null when the cell has no '<'; in that case the template text is shown as it is.
                ArrayList<String> selectorArray =  (ArrayList<String>)cellDisplay.getTag(R.id.item_selectors_id);
                if(selectorArray != null && selectorArray.size() > 0)
                {
                    for(String selector: selectorArray) {
                        String resolvedValue = resolveSelector(localEntityId,selector);
                        if(resolvedValue != null) {
                            // Each selector is replaced at every place it occurs. For example,
                            // "Qty: <F3>" with a value of 42 becomes "Qty: 42"; an unresolved
                            // field gives "", so the selector disappears.
                            cellText = cellText.replace(selector,resolvedValue);
                        }
                    }
                }

                // The check uses the text after replacement, so literal text such as "Qty: " keeps
                // a row visible. With hideEmpty false, every row counts as non-empty.
                if (!(TextUtils.isEmpty(cellText)) || !hideEmpty)
                    isRowEmpty = false;

                if (cellDisplay != null)
                    cellDisplay.setText(cellText);
            }

            // Visibility is set both ways because recycled rows may have been hidden for an
            // earlier entity.
            if (isRowEmpty) {
                if (rowLayout != null)
                    rowLayout.setVisibility(View.GONE);
            } else {
                if (rowLayout != null)
                    rowLayout.setVisibility(View.VISIBLE);
            }
        }

    }




    /**
     * Returns the entity title for a selector containing -200, a formatted field value for one
     * containing "F", and "" in every other case, including an empty selector, an unknown field or
     * a missing value.
     */
    public String resolveSelector(Long localEntityId, String selector)
    {
        String formattedValue = "";
        if(!(TextUtils.isEmpty(selector))){
            // Takes the text between the first '<' and the first '>'; for example, "<F12>" gives
            // "F12".
            String selectorWithOutBrackets = selector.substring(selector.indexOf("<",0)+1, selector.indexOf(">",0));
            // A null title falls through to the final return, so the caller gets "".
            if(selectorWithOutBrackets.contains("-200"))
            {
                String entityTitle = entityStore.getEntityTitle(localEntityId);
                if(entityTitle != null)
                    return entityTitle;
            }
            else {
                // The test is on the full selector, brackets included.
                if (selector.contains("F")) {
                    EntityDao entityDao = EntityDao.getInstance(context);
                    // The field spec is found by the entity's form spec id together with the bare
                    // selector text.
                    Long formSpecId = entityDao.getFormSpecIdForEntity(localEntityId);

                    EntityFieldDao entityFieldDao = EntityFieldDao.getInstance(context);
                    Long fieldSpecId = entityFieldDao.getFieldSpecIdBySelector(formSpecId, selectorWithOutBrackets);

                    if (fieldSpecId != null) {
                        EntityFieldSpecDao fieldSpecStore = EntityFieldSpecDao.getInstance(context);
                        int fieldType = fieldSpecStore.getFieldType(fieldSpecId);
                        AssignmentRecord fieldValue = entityFieldDao.getEntityField(localEntityId, fieldSpecId);
                        // Both the primary and secondary values go to formatFieldValue together
                        // with the field type, which decides how they are shown.
                        if (fieldValue != null)
                            formattedValue = EntityDao.formatFieldValue(context, fieldValue.getValue(), fieldValue.getSecondaryValue(), fieldType);
                    }
                }
            }
        }
        return formattedValue;
    }

    @Override
    public void bindView(EntityRowsHolder holder, Cursor cursor) {
        Log.i("TAG", "onBindViewHolder");
        EntityRowsAdapter.EntityRowsHolder rowholder = holder;
        // Fills the text before the listeners are set; the card's id tag is written here and again
        // below.
        fillRowValues(cursor,rowholder);


        final long entiyId = cursor.getLong(0);
        final String[] id = {cursor.getString(0)} ;


        holder.cardView.setTag(R.id.entiy_item_id, entiyId);
        // The plain tag holds the id as text for the "view" branch, which parses it; the keyed tag
        // holds the long for the result branch.
        holder.cardView.setTag(id[0]);
        // The mode does not change, so every recycled holder gets the same icon.
        if(mode.equalsIgnoreCase("view")) {
            holder.addButton.setImageDrawable(context.getResources().getDrawable(R.drawable.add_icon));
        }
        holder.addButton.setTag(id[0]);

        // Replaces the holder's own listener and does not call it, so itemClickListener is not
        // notified of card taps after binding.
        holder.cardView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppUtils.logEvent("actionClick", "entityView", "From entities", getClass().getSimpleName());
                if(mode.equalsIgnoreCase("view")) {
                    Intent intent = new Intent(context, EntityActivity.class);
                    Long localEntityId = Long.parseLong(v.getTag().toString());
                    intent.putExtra("_id", localEntityId);
                    context.startActivity(intent);
                } else {
                    Long localEntityId = (Long)v.getTag(R.id.entiy_item_id);
                    // An id of 0 returns nothing and leaves the activity open.
                    if(localEntityId != 0) {
                        Intent intent = new Intent();
                        intent.putExtra("localEntityId", localEntityId);
                        // The result and finish happen only when the context is an Activity.
                        if (context instanceof Activity) {
                            ((Activity) context).setResult(Activity.RESULT_OK, intent);
                            ((Activity) context).finish();
                        }
                    }
                }
            }
        });
        holder.addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only "pick" opens the entity view; every other mode lists forms for the entity's
                // type.
                if (mode.equalsIgnoreCase("pick")) {
                    AppUtils.logEvent("actionClick", "entityView", "From entities", getClass().getSimpleName());
                    Intent intent = new Intent(context, EntityActivity.class);
                    intent.setAction("view");
                    Long localEntityId = Long.parseLong(v.getTag().toString());
                    intent.putExtra("_id", localEntityId);
                    context.startActivity(intent);
                } else {
                    showFormChooser(Long.valueOf(id[0]), entityStore.getFormSpecIdForEntity(Long.valueOf(id[0])));
                }

            }
        });
    }

    @Override
    public EntityRowsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each new holder parses the template and builds its rows in its constructor, so that cost
        // falls on creation and not on binding.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.entities_list_adapter, parent, false);
        Log.i("TAG", "onBindViewHolder");
        return new EntityRowsHolder(itemView);
    }



    public void showFormChooser(final Long entityId,final Long typeId) {
         // Fetched on each call rather than held in fields.
         final  FormSpecDao formSpecStore = FormSpecDao.getInstance(context.getApplicationContext());
        final SettingsStore settingsStore = SettingsStore.getInstance(context.getApplicationContext());

        final List<FormSpec> forms = formSpecStore.getFormSpecsWithTypeExtra(context.getApplicationContext(), typeId);

        // An empty list shows a toast and ends early; otherwise titles are indexed like forms so a
        // dialog choice maps back.
        if (forms.isEmpty()) {
            Toast.makeText(context, "no form spec form this entity", Toast.LENGTH_SHORT).show();
            return;
        }

        String[] formSpecTitle = new String[forms.size()];
        for (int i = 0; i < forms.size(); i++) {
            formSpecTitle[i] = forms.get(i).getTitle();
        }

        // One form opens directly on the modern engine; no close, fill or online requirement is
        // checked here.
        if (forms != null && forms.size() == 1) {
            final long formSpecId = forms.get(0).getFormSpecId();
            if (settingsStore.isModernFormEngine()) {
                Intent intent = AdvancedFormActivity.buildFillFromEntitiesIntent(context, formSpecId, entityId, typeId);
                context.startActivity(intent);
            } else {
                Toast.makeText(context, "Adding form from entities is not supported in old forms engine", Toast.LENGTH_SHORT).show();
            }
        } else if (forms.size() > 1) {
            // Two or more forms are offered as a list; the chosen index selects the form spec.
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setItems(formSpecTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismissed before the form activity starts or the toast is shown.
                    dialog.dismiss();
                    if (settingsStore.isModernFormEngine()) {
                        Intent intent = AdvancedFormActivity.buildFillFromEntitiesIntent(context, forms.get(which).getFormSpecId(), entityId, typeId);
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(context, "Adding form from entities is not supported in old forms engine", Toast.LENGTH_SHORT).show();
                    }


                }
            });
            dialog.show();
        }
    }



    public class EntityRowsHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final CardView cardView;
        public ImageButton addButton;
        private final LinearLayout rootLayout;
        public EntityRowsHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.entityItem);
            TextView titleView = (TextView)itemView.findViewById(R.id.titleTextView);
            addButton = (ImageButton) itemView.findViewById(R.id.addButton);
           rootLayout = (LinearLayout) itemView.findViewById(R.id.rootLayout);
            cardView.setOnClickListener(this);
            // Rows are built once per holder from rowsTemplate; binding only changes their text
            // and visibility.
            buildRows(rootLayout);
        }

        private void buildRows(LinearLayout rootLayout) {

            // Any exception stops building before rowsLayout is attached, which leaves the card
            // without rows.
            try {
                LinearLayout parentLayout = rootLayout;
                LinearLayout rowsLayout = new LinearLayout(context);

                rowsLayout.setOrientation(LinearLayout.VERTICAL);
                rowsLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // fillRowValues finds this container by this fixed id.
                rowsLayout.setId(R.id.rows_layout_id);

                // Replaces the four-character text \r\n with a real newline, so escaped line
                // breaks split rows just as real ones do.
                String template = rowsTemplate.replace("\\r\\n","\n");

                BufferedReader bufReader = new BufferedReader(new StringReader(template));
                String line = null;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ArrayList<String> arrRowTemplate = new ArrayList<String>();

                // Every line becomes a row, including a blank one, which splits into a single
                // empty cell.
                while ((line = bufReader.readLine()) != null) {
                    arrRowTemplate.add(line.trim());
                }
                // Published for fillRowValues, which loops over this many rows.
                rowCount = arrRowTemplate.size();
                for (int i = 0; i < rowCount; i++) {

                    line = arrRowTemplate.get(i);
                    LinearLayout linearLayout;
                    linearLayout = new LinearLayout(context);
                    // row and cell ids are derived from fixed bases so fillRowValues can find them again
                    linearLayout.setId(R.id.rows_layout_id + i + 190);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams linuearLayoutParam = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    linuearLayoutParam = applyMargins(linuearLayoutParam);
                    linearLayout.setLayoutParams(linuearLayoutParam);

                    // The pipe is escaped because split takes a regex; "A|B|C" gives three cells.
                    String[] rowCells = line.split("\\|");
                    int columnCount = rowCells.length;
                    // Each cell has weight 1, so the cells share the row width equally.
                    linearLayout.setWeightSum(rowCells.length);
                    // The stored count tells fillRowValues how many cells to look up in this row.
                    linearLayout.setTag(rowCells.length);
                    for (int j = 0; j < columnCount; j++) {

                        LinearLayout.LayoutParams cellLayOutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

                        cellLayOutParams.setMargins(1, 1, 12, 0);
                        String cellText = rowCells[j];
                        if (!(TextUtils.isEmpty(cellText))) {
                            // Double quotes are removed and the text trimmed; for example, ' "Qty:
                            // <F3>" ' becomes 'Qty: <F3>'.
                            cellText = cellText.replace("\"", "");
                            cellText = cellText.trim();
                        }

                        TextView cellDisplay;
                        cellDisplay = new TextView(context);
                        cellDisplay.setId(R.id.item_description_id + i + j);
                        // Keeps the template text so every bind can start again from it.
                        cellDisplay.setTag(cellText);
                        // Stores the cell's selector list under a keyed tag, or null when the text
                        // has no '<'.
                        cellDisplay.setTag(R.id.item_selectors_id, extractSelectors(cellText));
                        cellDisplay.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        linearLayout.addView(cellDisplay, cellLayOutParams);
                    }
                    rowsLayout.addView(linearLayout);
                }

                // Attached only after every row is built, so a failure part way adds nothing.
                parentLayout.addView(rowsLayout);
            } catch (Exception ex) {

            }

        }

        private LinearLayout.LayoutParams applyMargins(LinearLayout.LayoutParams params) {
            // The margins come from dimension resources, converted to pixels for the current
            // display.
            params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
            params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
            params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_top);
            params.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_bottom);
            return params;
        }

        /**
         * Returns null when there is no '<'; otherwise it returns each "<...>" found, in order.
         * For example, "a<F1>b<F2>" gives ["<F1>", "<F2>"].
         */
        private ArrayList<String> extractSelectors(String cellText) {
            ArrayList<String> selectorArray = null;
            if (cellText.contains("<")) {
                int startPos = 0;
                int endPos = 0;
                boolean firstSearch = true;
                selectorArray = new ArrayList<String>();
                do {
                    // Searches from the start the first time, then from one past the last '<'
                    // found.
                    startPos = cellText.indexOf("<", startPos + (firstSearch ? 0 : 1));
                    endPos = startPos > -1 ? cellText.indexOf(">", startPos) : -1;
                    // A '<' with no later '>' is skipped; the loop ends once no '<' remains.
                    if (startPos > -1 && endPos > -1) {
                        // Moves back to the last '<' before the '>', so "<<F1>" yields "<F1>".
                        startPos = cellText.lastIndexOf("<", endPos);
                        String selector = cellText.substring(startPos, endPos + 1);
                        selectorArray.add(selector);
                    }
                    if (firstSearch)
                        firstSearch = false;
                } while (startPos > -1);

            }
            return selectorArray;
        }
        @Override
        public void onClick(View view) {
            // Reached only until bindView replaces the card's listener; a null listener skips the
            // callback.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }
    /**
     * Stored for the holders; see the card listener in bindView for when it is called.
     */
    public void setItemClickListener(EntityRowsListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
    public interface EntityRowsListener {
        void onItemClick(View view, int position);
    }
}

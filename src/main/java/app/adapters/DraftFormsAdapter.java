/*
 * Binds a cursor of draft forms into a sectioned RecyclerView list. Column 0 is the row id, column
 * 1 a type code from 1 to 4, column 2 the title and column 3 a detail string whose meaning depends
 * on the type. bindView fills each row, looks up a customer name or custom entity title for types
 * 2 and 3, and shows a section header only on the first row of a run of one type. The
 * expandedStates map, shared by all rows, records per type whether its rows show details. Tapping
 * a header's expand icon flips that entry, tells the hosting context, and rebinds the whole list.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.BaseActivity;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import java.util.LinkedHashMap;

public class DraftFormsAdapter extends CursorRecyclerAdapter<DraftFormsAdapter.DraftFormViewHolder> {


    public ItemClickListener itemClickListener;
    /**
     * Expanded flag per type code, keyed by the type as a Long and holding "true" or "false". It
     * is filled on the first bind and lives as long as the adapter, so collapse choices survive
     * scrolling and rebinding.
     */
    LinkedHashMap<Long, String> expandedStates = new LinkedHashMap<Long, String>();
    private Context context;
    private CustomerRepository customerRepo;
    private CustomEntityDao customEntityRepo;

    public DraftFormsAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        SettingsStore.getInstance(context);
        customerRepo = CustomerRepository.getInstance(context);
        customEntityRepo = CustomEntityDao.getInstance(context);

    }

    /**
     * Compares the type column of the current row with the row above, then moves the cursor back,
     * because bindView keeps reading the cursor after this call. Row 0 has no predecessor and
     * returns false. Only neighbours are compared, so a header appears once per type only when the
     * cursor is ordered by type: for types [1, 1, 4], rows 0 and 2 get headers and row 1 does not.
     */
    private boolean isSameTypeAsPrevious(Cursor cursor) {
        int currentPosition = cursor.getPosition();
        if (currentPosition <= 0) {
            return false;
        }
        int type = cursor.getInt(1);
        cursor.moveToPrevious();
        int previousType = cursor.getInt(1);
        cursor.moveToPosition(currentPosition);
        return (type == previousType);
    }

    @Override
    public void bindView(final DraftFormsAdapter.DraftFormViewHolder holder, Cursor cursor) {
        final int type = cursor.getInt(1);
        String title = cursor.getString(2);
        long id = cursor.getLong(0);
        String details = cursor.getString(3);


        holder.optionsLayout.setTag(R.id.draft_form_item_id, id);
        // Cleared on every bind because holders are recycled. Without this, a type 1 or 4 row
        // could keep the customer or entity id tagged for an earlier type 2 or 3 row.
        holder.optionsLayout.setTag(R.id.draft_form_customer_local_id, null);
        holder.titleText.setText(title);
        holder.typeIcon.setImageResource(R.drawable.ic_drawer_form_icon);
        holder.optionsLayout.setVisibility(View.VISIBLE);
        // All sections start expanded
        if (expandedStates.size() == 0) {
            // Seeded only while the map is empty, so later toggles are not overwritten. Each of
            // the four codes handled by the switch gets an entry, which the get(...).equals checks
            // below depend on.
            expandedStates.put(1L, "true");
            expandedStates.put(4L, "true");
            expandedStates.put(2L, "true");
            expandedStates.put(3L, "true");
        }
        // Each case shows the details area only while its type is expanded; a collapsed row keeps
        // its title but hides detailsLayout. Codes outside 1 to 4 reach the empty default and keep
        // only the generic form icon set above.
        switch (type) {
            case 1:
                if (expandedStates != null && expandedStates.size() > 0 && expandedStates.get((long) type).equals("true")) {
                    holder.typeIcon.setVisibility(View.VISIBLE);
                    holder.nextIcon.setVisibility(View.VISIBLE);
                    holder.detailsLayout.setVisibility(View.VISIBLE);
                    holder.typeIcon.setImageResource(R.drawable.ic_work);
                    holder.expandIcon.setImageResource(R.drawable.ic_navigation_expand_inverse);
                    // Types 1 and 4 show the raw details string as the form identifier and hide
                    // that line when it is null or empty.
                    if (TextUtils.isEmpty(details)) {
                        holder.formIdentifierText.setVisibility(View.GONE);
                    } else {
                        holder.formIdentifierText.setVisibility(View.VISIBLE);
                        holder.formIdentifierText.setText("form identifier: " + details);
                    }
                } else {
                    holder.detailsLayout.setVisibility(View.GONE);
                }
                break;
            case 2:
                if (expandedStates != null && expandedStates.size() > 0 && expandedStates.get((long) type).equals("true")) {
                    holder.nextIcon.setVisibility(View.VISIBLE);
                    holder.detailsLayout.setVisibility(View.VISIBLE);
                    AppUtils.usesCustomers(context);
                    holder.typeIcon.setImageResource(R.drawable.ic_drawer_form_icon);
                    holder.expandIcon.setImageResource(R.drawable.ic_navigation_expand_inverse);
                    // Here the details column holds a customer local id. It is stored on
                    // optionsLayout for click handlers to read, and the displayed text becomes the
                    // customer name; an empty name hides the line.
                    if (!TextUtils.isEmpty(details)) {
                        holder.optionsLayout.setTag(R.id.draft_form_customer_local_id, Long.valueOf(details));
                        details = customerRepo.getCustomerNameById(Long.valueOf(details));
                    }
                    if (TextUtils.isEmpty(details)) {
                        holder.formIdentifierText.setVisibility(View.GONE);
                    } else {
                        holder.formIdentifierText.setVisibility(View.VISIBLE);
                        holder.formIdentifierText.setText("cust name: " + details);
                    }
                } else {
                    holder.detailsLayout.setVisibility(View.GONE);
                }
                break;
            case 3:
                if (expandedStates != null && expandedStates.size() > 0 && expandedStates.get((long) type).equals("true")) {
                    holder.nextIcon.setVisibility(View.VISIBLE);
                    holder.detailsLayout.setVisibility(View.VISIBLE);
                    AppUtils.usesCustomers(context);
                    holder.typeIcon.setImageResource(R.drawable.ic_drawer_form_icon);
                    holder.expandIcon.setImageResource(R.drawable.ic_navigation_expand_inverse);
                    // As in type 2, an empty or null details string is skipped, since Long.valueOf
                    // would throw on it.
                    String customEntityName = null;
                    if (!TextUtils.isEmpty(details)) {
                        holder.optionsLayout.setTag(R.id.draft_form_customer_local_id, Long.valueOf(details));
                        // The custom entity id goes under the same tag key as the customer id, so
                        // a reader of that tag has to use the row type to tell them apart.
                        customEntityName = customEntityRepo.getTitle(Long.valueOf(details));
                    }
                    if (TextUtils.isEmpty(customEntityName)) {
                        holder.formIdentifierText.setVisibility(View.GONE);
                    } else {
                        holder.formIdentifierText.setVisibility(View.VISIBLE);
                        holder.formIdentifierText.setText("customEntity: " + customEntityName);
                    }

                } else {
                    holder.detailsLayout.setVisibility(View.GONE);
                }
                break;
            case 4:
                if (expandedStates != null && expandedStates.size() > 0 && expandedStates.get((long) type).equals("true")) {
                    holder.typeIcon.setVisibility(View.VISIBLE);
                    holder.nextIcon.setVisibility(View.VISIBLE);
                    holder.detailsLayout.setVisibility(View.VISIBLE);
                    holder.typeIcon.setImageResource(R.drawable.ic_draft);
                    holder.expandIcon.setImageResource(R.drawable.ic_navigation_expand_inverse);
                    if (TextUtils.isEmpty(details)) {
                        holder.formIdentifierText.setVisibility(View.GONE);
                    } else {
                        holder.formIdentifierText.setVisibility(View.VISIBLE);
                        holder.formIdentifierText.setText("form identifier: " + details);
                    }
                } else {
                    holder.detailsLayout.setVisibility(View.GONE);
                }
                break;
            default:
        }

        // Only the first row of each type shows the section header
        if (isSameTypeAsPrevious(cursor)) {
            // Non-header rows hide the expand icon, so the click handler below can only fire from
            // a header row whose position tag was set.
            holder.sectionTitle.setVisibility(View.GONE);
            holder.expandIcon.setVisibility(View.GONE);
        } else {
            // A header row shows its icon, tags it with its cursor position for the click handler,
            // and picks the expand image while its type is expanded and the collapse image
            // otherwise.
            if (type == 1) {
                holder.sectionTitle.setVisibility(View.VISIBLE);
                holder.expandIcon.setVisibility(View.VISIBLE);
                holder.sectionTitle.setText("Work action forms");
                holder.expandIcon.setTag(cursor.getPosition());
                if (expandedStates != null && expandedStates.size() > 0 && expandedStates.get((long) type).equals("true")) {
                    holder.expandIcon.setImageResource(R.drawable.ic_navigation_expand_inverse);
                } else {
                    holder.expandIcon.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                }
            } else if (type == 4) {
                holder.sectionTitle.setVisibility(View.VISIBLE);
                holder.expandIcon.setVisibility(View.VISIBLE);
                holder.sectionTitle.setText("Forms");
                holder.expandIcon.setTag(cursor.getPosition());
                if (expandedStates != null && expandedStates.size() > 0 && expandedStates.get((long) type).equals("true")) {
                    holder.expandIcon.setImageResource(R.drawable.ic_navigation_expand_inverse);
                } else {
                    holder.expandIcon.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                }
            } else if (type == 2) {
                holder.sectionTitle.setVisibility(View.VISIBLE);
                holder.expandIcon.setVisibility(View.VISIBLE);
                holder.sectionTitle.setText("Activity forms");
                holder.expandIcon.setTag(cursor.getPosition());
                if (expandedStates != null && expandedStates.size() > 0 && expandedStates.get((long) type).equals("true")) {
                    holder.expandIcon.setImageResource(R.drawable.ic_navigation_expand_inverse);
                } else {
                    holder.expandIcon.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                }
            } else if (type == 3) {
                holder.sectionTitle.setVisibility(View.VISIBLE);
                holder.expandIcon.setVisibility(View.VISIBLE);
                holder.sectionTitle.setText("Custom entity activity forms");
                holder.expandIcon.setTag(cursor.getPosition());
                if (expandedStates != null && expandedStates.size() > 0 && expandedStates.get((long) type).equals("true")) {
                    holder.expandIcon.setImageResource(R.drawable.ic_navigation_expand_inverse);
                } else {
                    holder.expandIcon.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                }
            }
        }
        // Replaced on every bind and capturing this row's type, so a tap toggles the section the
        // header belongs to now.
        holder.expandIcon.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                ((SectionToggleListener) context).onSectionToggle((int) holder.expandIcon.getTag());
                // The host context must implement SectionToggleListener, or the cast above throws;
                // it gets the header position before the state changes. A visible detailsLayout
                // means the section is expanded, so the tap stores "false"; otherwise it stores
                // "true". notifyDataSetChanged then rebinds every row, and each row of this type
                // reads the new flag.
                if (holder.detailsLayout.isShown()) {
                    holder.detailsLayout.setVisibility(View.GONE);
                    holder.sectionTitle.setVisibility(View.VISIBLE);
                    holder.detailsLayout.setTag(type);
                    holder.expandIcon.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                    expandedStates.put((long) type, "false");
                } else {
                    holder.expandIcon.setImageResource(R.drawable.ic_navigation_expand_inverse);
                    expandedStates.put((long) type, "true");
                }
                notifyDataSetChanged();

            }

        });
    }

    /**
     * Every row uses one layout; headers are views inside it that are shown or hidden per row, not
     * separate view types.
     */
    @Override
    public DraftFormViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_drafts_forms, parent, false);
        return new DraftFormViewHolder(v);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Receives taps on a row's options area with the holder's adapter position.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Implemented by the hosting context; receives the cursor position of the header whose expand
     * icon was tapped.
     */
    public interface SectionToggleListener {
        void onSectionToggle(int position);
    }

    /**
     * Looks up the row views once per holder. The constructor casts the adapter's context to
     * BaseActivity to theme the section title and expand icon, so the context has to be that kind
     * of activity.
     */
    public class DraftFormViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView typeIcon;
        private final ImageView nextIcon;
        private final TextView titleText;
        private final TextView formIdentifierText;
        private final TextView sectionTitle;
        private final LinearLayout optionsLayout;
        private final ImageView expandIcon;
        private LinearLayout detailsLayout;

        public DraftFormViewHolder(View v) {
            super(v);
            sectionTitle = (TextView) v.findViewById(R.id.sectionTitle);
            ((BaseActivity) context).setCustomTheme(sectionTitle);
            typeIcon = (ImageView) v.findViewById(R.id.typeImageView);
            nextIcon = (ImageView) v.findViewById(R.id.nextImageView);
            titleText = (TextView) v.findViewById(R.id.titleTextView);
            formIdentifierText = (TextView) v.findViewById(R.id.formIdentifierTextView);
            LinearLayout parentLayout = (LinearLayout) v.findViewById(R.id.parentLayout);
            optionsLayout = (LinearLayout) v.findViewById(R.id.draftFormsOptionLayout);
            expandIcon = (ImageView) v.findViewById(R.id.collapseExpandWorkdetailsImg);
            ((BaseActivity) context).setCustomTheme(expandIcon);

            optionsLayout.setOnClickListener(this);
            detailsLayout = (LinearLayout) v.findViewById(R.id.details);
        }

        @Override
        public void onClick(View v) {
            // Taps are dropped until setItemClickListener has been called.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getAdapterPosition());
            }

        }
    }

}

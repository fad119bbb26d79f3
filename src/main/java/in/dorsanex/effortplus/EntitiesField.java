/*
 * Holds a list of entities of one entity spec in a form field. The item's local value stores their
 * local ids, which are read after square brackets and spaces are removed, so "[3, 7]" and "3, 7"
 * both split as 3 and 7; the field writes the list back joined by ", ". Filtering criteria come
 * from EntityPickerField.buildFilteringCriteria, and EntityDao applies them as a query. updateView
 * drops entities that the query excludes before rebuilding one row per entity; in edit mode each
 * row has a remove button. onViewBound dispatches on the view's tag to the picker or to removal.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.FontSpecDao;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FontSpec;
import in.dorsanex.siemens.R;

import java.util.ArrayList;
import java.util.List;

public class EntitiesField extends BaseInputHelper {
    public EntitiesField(Context context, FormController host, FormItem item) {
        super(context, host, item);
    }

    /**
     * Builds the filter query once, then keeps the ids that EntityDao does not exclude. It saves
     * even when nothing changed. It returns early when the field is empty or there are no
     * criteria.
     */
    private void refreshSelection() {
        if (item.isLocalValueEmpty()) return;
        ArrayList<FilterCriteria> filterCriteria = EntityPickerField.buildFilteringCriteria(host, item);
        if (filterCriteria == null) return;
        // The regex deletes '[', ']' and spaces, so "[3, 7]" becomes "3,7" before it is split.
        String[] localValues = AppUtils.splitIds(item.getLocalValue().replaceAll("[\\[\\] ]", ""));
        List<String> refreshedLocalValues = new ArrayList<>();
        EntityDao entityDao = EntityDao.getInstance(host.getApplicationContext());
        String filter = entityDao.buildFilterQuery(filterCriteria, null, null);
        for (String localValue : localValues) {
            long localEntityId = Long.parseLong(localValue);
            if (!entityDao.isExcludedByFilter(filter, localEntityId)) {
                refreshedLocalValues.add(String.valueOf(localEntityId));
            }
        }
        item.setLocalValue(TextUtils.join(", ", refreshedLocalValues));
        item.setDisplayValue(getValue());
        item.saveItem(host.getDatabase());
    }

    /**
     * Opens EntitiesForMultiListActivity for the field's entity spec, passed as a long in "_id".
     * The current ids are sent for preselection. Criteria are passed only when
     * buildFilteringCriteria returns some.
     */
    private void pickEntities() {
        Intent intent = new Intent(context, EntitiesForMultiListActivity.class);
        intent.setAction("pick");
        // The field spec's entity spec id must parse as a long, or NumberFormatException is thrown
        // here.
        intent.putExtra("_id", Long.parseLong(item.getFieldSpec(host).getEntitySpecId()));
        // Brackets and spaces are stripped here, as in the other reads of the value.
        intent.putExtra("ids", (item.hasLocalValue() ? AppUtils.splitIds(item.getLocalValue().replaceAll("[\\[\\] ]", "")) : null));
        ArrayList<FilterCriteria> filteringCriterias = EntityPickerField.buildFilteringCriteria(host, item);
        if (filteringCriterias != null) {
            intent.putExtra("filteringCriterias", filteringCriterias);
        }
        host.getHostActivity().startActivityForResult(intent, item.getViewId());
    }

    /**
     * Clears and rebuilds one row per stored id. Each name is linked through
     * EntityPickerField.linkToEntity and styled with the field's font spec.
     */
    private void populateList(LinearLayout layout) {
        layout.removeAllViews();
        EntityDao entityDao = EntityDao.getInstance(host.getApplicationContext());
        String[] entityIds = AppUtils.splitIds(item.getLocalValue() == null ? null : item.getLocalValue().replaceAll("[\\[\\] ]", ""));
        FontSpec fontSpec = FontSpecDao.getInstance(context.getApplicationContext()).getFontSpec(item.getFieldFontSpecId());
        for (String entityId : entityIds) {
            final long localEntityId = Long.parseLong(entityId);
            String entityName = entityDao.getEntityName(localEntityId);
            LinearLayout entityLayout = new LinearLayout(context);
            entityLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Weight 1 with zero width gives the name the space the remove button leaves; the
            // height wraps its content.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            TextView entityTextView = new TextView(context);
            entityTextView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                entityTextView.setTextIsSelectable(true);
            }
            EntityPickerField.linkToEntity(host, entityTextView, localEntityId);
            entityTextView.setText(entityName);
            entityTextView.setPadding(0, 0, 0, 0);
            entityTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            entityTextView.setLayoutParams(layoutParams);
            applyTextStyle(entityTextView, fontSpec);
            entityLayout.addView(entityTextView);

            if (host.isInEditMode()) {
                ImageButton removeButton = new ImageButton(context);
                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                removeButton.setLayoutParams(buttonLayoutParams);
                removeButton.setPadding(0, 0, 0, 0);
                removeButton.setImageDrawable(host.getRemoveDrawable());
                removeButton.setBackgroundColor(Color.TRANSPARENT);
                removeButton.setOnClickListener(host);
                item.applyViewTags(removeButton, "remove_entity_button");
                // The entity id is boxed to a Long under this key, and removeEntity reads it back
                // with a Long cast.
                removeButton.setTag(R.id.tag_local_object_id, localEntityId);
                entityLayout.addView(removeButton);
            }

            layout.addView(entityLayout);
        }
    }

    /**
     * Drops every occurrence of the tagged id and saves. Then it calls host.finishEditing instead
     * of redrawing directly, unlike the customers field. For example, removing 7 from "[3, 7]"
     * leaves "3".
     */
    private void removeEntity(View removeButton) {
        Long localEntityId = (Long)removeButton.getTag(R.id.tag_local_object_id);
        if (localEntityId == null || item.isLocalValueEmpty()) {
            return;
        }
        String[] entityIds = AppUtils.splitIds(item.getLocalValue().replaceAll("[\\[\\] ]", ""));
        List<String> updatedEntityIds = new ArrayList<>();
        for (String entityId : entityIds) {
            long currentEntityId = Long.parseLong(entityId);
            if (currentEntityId != localEntityId) {
                updatedEntityIds.add(String.valueOf(currentEntityId));
            }
        }
        item.setLocalValue(TextUtils.join(", ", updatedEntityIds));
        item.setDisplayValue(getValue());
        item.saveItem(host.getDatabase());
        host.finishEditing();
    }

    /**
     * Strips brackets and spaces, maps each id to its entity name, and joins the names with ", ".
     */
    @Override
    public String getValue() {
        if (item.isLocalValueEmpty()) {
            return null;
        }
        EntityDao entityDao = EntityDao.getInstance(host.getApplicationContext());
        String[] localValues = AppUtils.splitIds(item.getLocalValue().replaceAll("[\\[\\] ]", ""));
        List<String> entityNames = new ArrayList<>();
        for (String localValue : localValues) {
            entityNames.add(entityDao.getEntityName(Long.parseLong(localValue)));
        }
        return TextUtils.join(", ", entityNames);
    }

    @Override
    public View createView() {
        LinearLayout entitiesView = new LinearLayout(context);
        entitiesView.setOrientation(LinearLayout.VERTICAL);

        LinearLayout entitiesLayout = new LinearLayout(context);
        item.applyViewTags(entitiesLayout, "entities_layout");
        entitiesLayout.setOrientation(LinearLayout.VERTICAL);
        entitiesView.addView(entitiesLayout);

        if (host.isInEditMode()) {
            Button pickButton = new Button(context);
            item.applyViewTags(pickButton, "pick_entities_button");
            host.styleTextView(pickButton);
            // The button label is built from the field spec's label, for example "Pick " followed
            // by that label.
            pickButton.setText("Pick " + item.getFieldSpec(host).getLabel());
            pickButton.setOnClickListener(host);
            applyTextStyleById(pickButton, item.getFieldFontSpecId());
            entitiesView.addView(pickButton);
        }

        updateView(entitiesView);
        return entitiesView;
    }

    /**
     * Keeps only returned ids that are non-zero and exist in this field's entity spec. For
     * example, ["5", "0", "9"] with no entity 9 stores "5". An empty or missing list clears the
     * field; the item is then saved and redrawn.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;
        ArrayList<String> localEntityIds = data.getStringArrayListExtra("localEntityIds");
        if (localEntityIds == null || localEntityIds.isEmpty()) {
            item.setLocalValue(null);
            item.setDisplayValue(null);
        } else {
            List<String> eligibleLocalEntityIds = new ArrayList<>();
            EntityDao entityDao = EntityDao.getInstance(host.getApplicationContext());
             for (String localEntityId : localEntityIds) {
                 long entityId = Long.parseLong(localEntityId);
                 if (entityId != 0 && entityDao.entityExists(Long.parseLong(item.getFieldSpec(host).getEntitySpecId()), entityId)) {
                     eligibleLocalEntityIds.add(String.valueOf(entityId));
                 }
             }
            item.setLocalValue(TextUtils.join(", ", eligibleLocalEntityIds));
            item.setDisplayValue(getValue());
        }
        item.saveItem(host.getDatabase());
        updateView(host.getItemView(item));
    }

    /**
     * The view's tag selects the action: the pick button opens the picker and a remove button
     * removes its entity.
     */
    @Override
    public void onViewBound(View view) {
        super.onViewBound(view);
        String tag = (String)view.getTag();
        if ("pick_entities_button".equalsIgnoreCase(tag)) {
            pickEntities();
        } else if ("remove_entity_button".equalsIgnoreCase(tag)) {
            removeEntity(view);
        }
    }

    /**
     * Remove buttons become INVISIBLE when disabled so rows keep their width. The buttons are
     * looked up only in edit mode, the only mode that creates them.
     */
    @Override
    protected void setViewEnabled(View editor, boolean enabled) {
        LinearLayout entitiesLayout = (LinearLayout) editor.findViewWithTag("entities_layout");
        for (int i=0; i < entitiesLayout.getChildCount(); i++) {
            LinearLayout entityLayout = (LinearLayout) entitiesLayout.getChildAt(i);
            if (host.isInEditMode()) {
                View removeButton = entityLayout.findViewWithTag("remove_entity_button");
                removeButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
            }
        }
        if (host.isInEditMode()) {
            host.setViewEnabled(editor.findViewWithTag("pick_entities_button"), enabled);
        }
    }

    @Override
    public void updateView(View view) {
        super.updateView(view);
        if (view == null) return;
        // The filter is reapplied before the list is drawn, so excluded entities never get a row.
        refreshSelection();
        LinearLayout entitiesLayout = (LinearLayout)view.findViewWithTag("entities_layout");
        // A field blank both remotely and locally hides the list layout rather than drawing it
        // empty.
        if (item.isBlankRemoteAndLocal()) {
            entitiesLayout.setVisibility(View.GONE);
        } else {
            entitiesLayout.setVisibility(View.VISIBLE);
            populateList(entitiesLayout);
        }
    }

    @Override
    public boolean refreshView(View view) {
        return false;
    }

}

/*
 * Entity picker input for a form item: the item's local value holds the local id of the chosen
 * entity, and its display value holds that entity's display name. In edit mode createView builds a
 * pick button and an optional barcode button, both with the host as click listener. onViewBound
 * then starts either the barcode scanner or the entity picker, depending on the tag of the view it
 * receives, for a result keyed by the item's view id. onActivityResult stores the returned entity,
 * or forwards a scanned code to the picker. Every updateView may clear a value that no longer
 * passes the field's filter criteria, then auto-select the entity when exactly one matches, before
 * showing the name or a "Pick <label>" prompt.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFilterFunctionFieldsMappingDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.ListFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.SectionSpec;
import in.dorsanex.siemens.R;

import java.util.ArrayList;
import java.util.List;

public class EntityPickerField extends BaseInputHelper {
    public EntityPickerField(Context context, FormController host, FormItem item) {
        super(context, host, item);
    }

    private void applyLinkIfEnabled(TextView entityLink) {
        // Nothing to link until an entity is chosen; the local value is parsed as the entity's
        // local id.
        if (!item.hasLocalValue()) {
            return;
        }

        long localValue = Long.parseLong(item.getLocalValue());
        linkToEntity(host, entityLink, localValue);
    }

    /**
     * Styles the text view as a link that opens the entity with the given local id.
     */
    public static void linkToEntity(final FormController host, TextView entityLink,
                                    final long localValue) {
        entityLink.setTextColor(0xFF0000EE);
        entityLink.setPaintFlags(entityLink.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);

        // The host receives the touch events and reports through isTouched() whether the focus
        // came from a touch.
        entityLink.setOnTouchListener(host);
        entityLink.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // After a touch, focusing the link counts as a click, so the tap that gives focus also
                // opens the entity.
                if (hasFocus && host.isTouched()) {
                    v.performClick();
                }
            }
        });
        entityLink.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AppUtils.trackEvent("actionClick", "entityView", "From form", EntityPickerField.class.getSimpleName());
                Intent intent = new Intent(host.getContext(), EntityActivity.class);
                intent.putExtra("_id", localValue);
                // Activities above an existing EntityActivity in the task are closed, rather than
                // a new one being stacked on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                host.getHostActivity().startActivity(intent);
            }
        });
    }

    /**
     * Auto-selection happens only while the item is empty and exactly one entity passes the
     * field's filters; zero or several matches leave the item untouched. For a function field
     * named "Discount Filter" with a mapping for its form spec, the value is set to null instead
     * of the match. Other function fields keep their still-empty value.
     */
    private void applySingleEntity() {
        if (!item.hasLocalValue()) {
            List<Long> matchingEntityIds = findMatchingEntityIds(host, item);
            if (matchingEntityIds != null && matchingEntityIds.size() == 1) {
                ListFilteringCriteriaDao listFilteringCriteriaDao = ListFilteringCriteriaDao.getInstance(host
                        .getApplicationContext());

                // Field spec ids of other items whose filter criteria depend on this field.
                List<Long> filterCriteriaFieldSpecIds = listFilteringCriteriaDao.getFieldSpecIds(
                        String.valueOf(host.getFormId()), item.getSelector());

                if (item.getFieldSpec(host).getFunctionField() != null && item.getFieldSpec(host).getFunctionField()) {
                    EntityFilterFunctionFieldsMappingDao entityFilterFunctionFieldsMappingDao = EntityFilterFunctionFieldsMappingDao
                            .getInstance(host.getApplicationContext());
                    FormSpecDao formSpecDao = FormSpecDao.getInstance(host.getApplicationContext());
                    String formSpecUniqueId = formSpecDao.getUniqueId(item.getFieldSpec(host).getFormSpecId());
                    String functionName = item.getFieldSpec(host).getFunctionName();
                    if (functionName.equalsIgnoreCase("Discount Filter")) {
                        if (entityFilterFunctionFieldsMappingDao
                                .existsByFunctionName(formSpecUniqueId, functionName)) {
                            item.setLocalValue(null);
                        }
                    }
                } else {
                    item.setLocalValue(String.valueOf(matchingEntityIds.get(0)));
                }

                // The display value, save and layout refresh happen even when the function-field
                // branch left the value empty.
                item.setDisplayValue(getValue());
                item.saveItem(host.getDatabase());
                host.setLayoutRes(item.getViewId());

                // Resolves each dependent item's criteria again, so that they see the value just
                // saved.
                if (filterCriteriaFieldSpecIds != null && filterCriteriaFieldSpecIds.size() > 0) {
                    List<FormItem> updatableItems = FormItem.findItemsByFieldSpecIds(
                            host.getDatabase(), filterCriteriaFieldSpecIds);
                    for (FormItem filteredItem : updatableItems) {
                        EntityPickerField.buildFilteringCriteria(host, filteredItem);
                    }
                }

            }
        }
    }

    /**
     * The dialog is not cancelable: it is closed only through "Download Now", which opens a market
     * search for the scanner package, or through "Cancel".
     */
    private void showDownloadBarcodeDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Download Now",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("market://search?q=pname:com.google.zxing.client.android"));
                                context.startActivity(intent);
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        builder.create().show();
    }

    private void applyEvaluationFilter() {
        SettingsStore settings = SettingsStore.getInstance(context);
        // Only runs with the "evaluate" setting on and an entity already chosen. Section auto-copy
        // fields and fields whose criteria come back null are left alone.
        if (item.hasLocalValue() && settings.getBoolean("evaluate", false)) {
            // check if this is an auto copy field
            if (item.isSectionAutocopyField())
                return;

            ArrayList<FilterCriteria> filterCriterias = EntityPickerField
                    .buildFilteringCriteria(host, item);

            if (filterCriterias == null)
                return;

            EntityDao entityDao = EntityDao.getInstance(host.getApplicationContext());
            String filterCriteriaString = entityDao.buildFilterQuery(filterCriterias, null, null);

            // An entity that no longer passes the criteria has its value cleared and saved.
            if (entityDao.isEntityFilteredOut(filterCriteriaString,
                    Long.parseLong(item.getLocalValue()))) {
                item.clearValuesAndSave(host.getDatabase());
            }
        }
    }

    /**
     * Loads this field's criteria at its dependency level and fills in each criterion's value in
     * place. It returns null when the DAO returns null. A value source is resolved in this order:
     * a form item with that selector in the same section instance, formatted with the criterion's
     * value format; a source containing "_"; the source "-15", which takes the stored employeeId
     * setting; otherwise the value becomes null.
     */
    public static ArrayList<FilterCriteria> buildFilteringCriteria(FormController host,
                                                                   FormItem item) {
        // Check if we have any filtering criteria associated with this field
        ListFilteringCriteriaDao listFilteringCriteriaDao = ListFilteringCriteriaDao.getInstance(host.getApplicationContext());
        List<FilterCriteria> filterCriterias = listFilteringCriteriaDao
                .getByFormSpecIdTypeAndFieldSpecId(host.getFormId(),
                        item.getFieldSpecId(), item.getDependencyLevel());

        if (filterCriterias != null) {
            // Resolve the value to filter by for each criteria
            for (FilterCriteria criteria : filterCriterias) {
                // Criteria with an empty value source keep whatever value they already had.
                if (!TextUtils.isEmpty(criteria.getValueSource())) {
                    FormItem formItem = FormItem.findItemBySelector(
                            host.getDatabase(), criteria.getValueSource(),
                            item.getSectionInstanceId());
                    String filterValue = null;
                    if (formItem != null) {
                        filterValue = FormItem.formatDisplayValue(
                                host, item, formItem, null, criteria.getValueFormat());
                    } else if (criteria.getValueSource().contains("_")) {
                        // Example: a source "F12_300" with no matching item gives the value "300",
                        // and the display value is taken from selector "F12".
                        filterValue = criteria.getValueSource().split("_")[1];
                        criteria.setDisplayValue(FormItem.findDisplayValueBySelector(host, criteria.getValueSource().split("_")[0]));
                    } else if (!TextUtils.isEmpty(criteria.getValueSource()) &&
                            criteria.getValueSource().equalsIgnoreCase("-15")) {
                        SettingsStore settingsStore = SettingsStore.getInstance(host.getApplicationContext());
                        filterValue = settingsStore.getString("employeeId");
                    }
                    criteria.setValue(filterValue);
                }
            }
        }
        // The cast requires the DAO to have returned an ArrayList.
        return (ArrayList<FilterCriteria>) filterCriterias;
    }

    /**
     * With criteria, an entity spec condition is appended to the DAO's filter query. It is joined
     * with AND when the query already has a WHERE, otherwise it starts one. It uses the e0 alias
     * when the query contains a JOIN. Example: a query with neither WHERE nor JOIN, for field type
     * extra 5, ends in " WHERE entity_spec_id = 5".
     */
    public static List<Long> findMatchingEntityIds(FormController host, FormItem item) {
        EntityDao entityDao = EntityDao.getInstance(host.getApplicationContext());
        ArrayList<FilterCriteria> filterCriterias = EntityPickerField
                .buildFilteringCriteria(host, item);

        if (filterCriterias != null) {
            String filterCriteriaString = entityDao.buildFilterQuery(filterCriterias, null, null);

            if (filterCriteriaString.toUpperCase().contains(" WHERE ")) {
                filterCriteriaString += " AND ";
            } else {
                filterCriteriaString += " WHERE ";
            }

            if (filterCriteriaString.toUpperCase().contains(" JOIN ")) {
                filterCriteriaString += "e0.entity_spec_id = " + item.getFieldSpec(host).getFieldTypeExtra();
            } else {
                filterCriteriaString += "entity_spec_id = " + item.getFieldSpec(host).getFieldTypeExtra();
            }

            List<Long> entityIds = entityDao.getEntityIds(filterCriteriaString);

            // In edit mode the ids also pass through filterEntityIds for this entity spec.
            if (host.isInEditMode()) {
                entityIds = entityDao.filterEntityIds(entityIds, item.getFieldSpec(host).getFieldTypeExtra());
            }

            return entityIds;
        } else {
            // Without filtering criteria, look up the entities by the entity spec alone
            if (item.getFieldSpec(host).getFieldTypeExtra() != null && !item.getFieldSpec(host).getFieldTypeExtra().equalsIgnoreCase("null")) {
                return entityDao.getEntityIdsBySpecId(Long.parseLong(item.getFieldSpec(host).getFieldTypeExtra()));
            }
            // Without criteria, a field type extra that is missing or the text "null" gives null,
            // which applySingleEntity treats as no match.
            return null;
        }
    }

    /**
     * Accepts either the read-only TextView itself or the edit-mode layout, where the pick Button,
     * a TextView subclass, is found by its "text_field" tag. Returns null when neither applies.
     */
    private TextView findTextField(View view) {
        if (view == null) {
            return null;
        }

        if (view instanceof TextView) {
            return (TextView) view;
        }

        return ((TextView) view.findViewWithTag("text_field"));
    }

    @Override
    public String getValue() {
        // Returns null for an empty value. If parsing or the lookup throws, the in-memory local
        // value is reset to null without saving, and null is returned.
        String value = null;
        if (!item.isLocalValueEmpty()) {
            EntityDao entityDao = EntityDao.getInstance(host.getApplicationContext());
            try {
                value = entityDao.getEntityDisplayName(
                        Long.parseLong(item.getLocalValue()));
            } catch (Exception e) {
                item.setLocalValue(null);
            }
        }
        return value;
    }

    @Override
    public View createView() {

        // Edit mode builds a horizontal row: a weighted pick button that fills the width, followed
        // by the barcode button.
        if (host.isInEditMode()) {
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            item.applyViewTags(linearLayout, "text_field_layout");

            SectionSpec sectionSpec = item.getSectionSpec(host);

            Button button = new Button(context);

            host.styleTextView(button);
            item.applyViewTags(button, "text_field");
            // The pick button is disabled when the section spec auto-creates instances and its
            // auto-create field type extra equals this field's, so both name the same entity spec.
            if (sectionSpec != null && sectionSpec.isAutoCreateSectionInstance() && TextUtils.equals(sectionSpec.getAutoCreateFieldTypeExtra(), item.getFieldSpec(host).getFieldTypeExtra())) {
                host.setViewEnabled(button, false);
            } else {
                host.setViewEnabled(button, true);
                button.setOnClickListener(host);
            }
            linearLayout.addView(button, layoutParams);

            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ImageButton barcodeButton = new ImageButton(context);
            barcodeButton.setImageResource(R.drawable.barcode);
            barcodeButton.setBackgroundColor(Color.TRANSPARENT);
            linearLayout.addView(barcodeButton, buttonLayoutParams);

            // This tag is how onViewBound tells the barcode button apart from the pick button.
            item.applyViewTags(barcodeButton, "barcode_scanner_button");
            barcodeButton.setOnClickListener(host);

            if (item.getFieldSpec(host).getBarcodeField()) {
                barcodeButton.setVisibility(View.VISIBLE);
            } else {
                barcodeButton.setVisibility(View.GONE);
            }
            // updateView finds the pick button inside the layout through its "text_field" tag.
            updateView(linearLayout);
            applyTextStyleById(button, item.getFieldFontSpecId());
            return linearLayout;
        } else {
            // Read-only mode shows selectable text, which becomes a link to the entity when a
            // value exists.
            TextView tv = new TextView(context);
            tv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            // setTextIsSelectable is only available from Honeycomb on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                tv.setTextIsSelectable(true);
            }

            updateView(tv);
            applyLinkIfEnabled(tv);
            applyTextStyleById(tv, item.getFieldFontSpecId());

            return tv;
        }
    }

    /**
     * Both the scanner and the picker answer on the item's view id. A SCAN_RESULT extra is
     * forwarded to the picker as its identifiers; any other result is read as a picked
     * localEntityId.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (intent.getStringExtra("SCAN_RESULT") != null) {

            String barcode = intent.getStringExtra("SCAN_RESULT");

            ArrayList<FilterCriteria> filterCriterias = EntityPickerField
                    .buildFilteringCriteria(host, item);

            Intent i = new Intent(context, EntitiesActivity.class);
            i.setAction("pick");
            i.putExtra("isBarcodeEnabled", true);
            i.putExtra("identifiers", barcode);
            i.putExtra("_id",
                    Long.parseLong(item.getFieldSpec(host).getFieldTypeExtra()));
            if (filterCriterias != null) {
                i.putExtra("filteringCriterias", filterCriterias);
            }
            // Using the same request code sends the picker's answer back through this method.
            host.getHostActivity().startActivityForResult(i, item.getViewId());
        } else {
            long localValue = intent.getLongExtra("localEntityId", 0);
            boolean disableSupplementaryItem =
                    intent.getBooleanExtra("disableSupplementaryItem", false);
            EntityDao entityDao = EntityDao.getInstance(host.getApplicationContext());

            // A missing id (0), or an entity that does not exist under this field's entity spec,
            // clears the item.
            if (localValue == 0
                    || !entityDao.entityExists(
                    Long.parseLong(item.getFieldSpec(host).getFieldTypeExtra()),
                    localValue)) {
                item.clearValuesAndSave(host.getDatabase());
            } else {
                if (item.getFieldSpec(host) instanceof SectionFieldSpec) {

                    SectionFieldSpec sectionFieldSpec = (SectionFieldSpec) item.getFieldSpec(host);
                    // Check if the entity has already been picked
                    if (AppUtils.areEqual(SectionFieldSpec.DEFAULT_FILTER_VALUE,
                            sectionFieldSpec.getValuesFilter())) {
                        List<FormItem> formItems = FormItem.findItemsByFieldSpecId(host.getDatabase(), item.getFieldSpecUniqueId());
                        for (FormItem allSectionFieldItem : formItems) {
                            // Filter out the current section instance
                            if (!AppUtils.areEqual(allSectionFieldItem.getSectionInstanceId(),
                                    item.getSectionInstanceId())) {
                                // we have other items associated with the same id
                                if (TextUtils.equals(allSectionFieldItem.getLocalValue(), "" + localValue)) {
                                    String itemName = item.getFieldSpec(host).getFieldLabel().toLowerCase();
                                    Toast.makeText(context, "The " + itemName + " has already been picked. Please pick another " + itemName, Toast.LENGTH_LONG).show();
                                    item.clearValuesAndSave(host.getDatabase());
                                    // Returning here skips the view update at the end, which every
                                    // other outcome reaches.
                                    return;
                                }
                            }
                        }
                    }
                }
                item.setLocalValue("" + localValue);
                item.setDisplayValue(getValue());
                // The flag from the picker makes the item no longer editable through its spec.
                if (disableSupplementaryItem) {
                    item.setEditableThroughSpec(false);
                }
                item.saveItem(host.getDatabase());
            }
        }
        updateView(host.getItemView(item));
    }

    @Override
    public void onViewBound(View view) {
        super.onViewBound(view);
        refresh();
        if ("barcode_scanner_button".equalsIgnoreCase(
                (String) view.getTag())) {
            Intent i = new Intent("com.google.zxing.client.android.SCAN");
            i.setPackage("com.google.zxing.client.android");

            PackageManager packageManager = context.getPackageManager();
            // resolveActivity returns null when no installed app handles the scan intent, in which
            // case the download dialog is shown instead.
            if (packageManager.resolveActivity(i, 0) != null) {
                host.getHostActivity().startActivityForResult(i, item.getViewId());
            } else {
                showDownloadBarcodeDialog(
                        "Need to Install Barcode Scanner",
                        "To use the barcode scanner on " + context.getResources().getString(R.string.app_name) +
                                " App a barcode scanner app has to be installed on " +
                                "your device, please click on " + "\"Download Now\"" + " to Install Barcode Scanner app " + "from " + "\"Play Store\"");
            }
        } else {
            ArrayList<FilterCriteria> filterCriterias = EntityPickerField
                    .buildFilteringCriteria(host, item);

            Intent i = new Intent(context, EntitiesActivity.class);
            i.setAction("pick");
            // The field type extra is parsed as the entity spec id the picker lists.
            i.putExtra("isBarcodeEnabled", item.getFieldSpec(host).getBarcodeField());
            i.putExtra("_id",
                    Long.parseLong(item.getFieldSpec(host).getFieldTypeExtra()));
            if (filterCriterias != null) {
                i.putExtra("filteringCriterias", filterCriterias);
            }

            host.getHostActivity().startActivityForResult(i, item.getViewId());
        }
    }

    @Override
    protected void setViewEnabled(View view, boolean isEnabled) {
        TextView textField = findTextField(view);
        textField.setEnabled(isEnabled);
    }

    @Override
    public void updateView(View view) {
        // The order matters: the evaluation filter may first clear a saved entity, auto-selection
        // may then fill the now-empty item, and only then is the text read. Example: a saved
        // entity that fails the filter is cleared, and if exactly one entity matches, that entity
        // is selected instead.
        super.updateView(view);

        if (view == null) {
            return;
        }

        if (host.isInEditMode()) {
            applyEvaluationFilter();
        }
        applySingleEntity();
        String value = null;
        if (!item.isBlankRemoteAndLocal()) {
            value = getValue();
        }
        TextView textField = findTextField(view);
        // An empty value shows the prompt, e.g. "Pick Customer" for a field labelled "Customer".
        textField.setText(TextUtils.isEmpty(value)
                ? "Pick " + item.getFieldSpec(host).getFieldLabel()
                : value);
    }

    @Override
    public boolean refreshView(View view) {
        return false;
    }
}

/*
 * Form input for choosing an employee: the item's local value holds the chosen employee's row id,
 * and the text shown is the full name looked up from that id. Filters loaded for the field spec
 * tie the choice to other items in the same section instance, by territory for type 1 filters and
 * by one of the employee's field values for other types. Each updateView first clears a choice
 * that breaks a filter. Then, when the field has no filters and no value, it fills in the single
 * employee returned by getUnderEmployeeIds. onViewBound starts the employee picker, and
 * onActivityResult stores its answer.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import in.dorsanex.effortplus.model.EmployeeFieldFilter;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EmployeeFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.EmployeeTerritoryMappingDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EmployeeField extends BaseInputHelper {

    public EmployeeField(Context context, FormController formController, FormItem item) {
        super(context, formController, item);
    }

    /**
     * Resolves the filter's reference expression within this item's section instance and returns
     * that item's remote value as an Integer. Returns null when the item is not found or has no
     * remote value; a non-numeric value makes parseInt throw.
     */
    public static Integer findIntValue(FormController formController, FormItem item, EmployeeFieldFilter filter) {
        String referenceFieldExpressionId = filter.getReferenceFieldExpressionId();
        FormItem territoryField = FormItem.findItemBySelector(formController.getDatabase(), referenceFieldExpressionId, item.getSectionInstanceId());
        if (territoryField != null && territoryField.hasRemoteValue()) {
            return Integer.parseInt(territoryField.getRemoteValue());
        }
        return null;
    }

    /**
     * Only a stored employee gets link styling and handlers. The row id is read once here, so a
     * click opens the employee that was stored when the view was built.
     */
    private void linkEmployeeView(TextView view) {
        if (item.hasLocalValue()) {
            final long employeeId = Long.parseLong(item.getLocalValue());
            view.setTextColor(0xFF0000EE);
            view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            view.setOnTouchListener(host);
            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // After a touch, focusing the text acts as a tap so the employee opens
                    // without a second touch.
                    if (hasFocus && host.isTouched()) {
                        v.performClick();
                    }
                }
            });
            // Opens EmployeeActivity with the row id in the "_id" extra, started from the host
            // activity.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AppUtils.trackEvent("actionClick", "viewEmployee", "From form", EmployeeField.class.getSimpleName());
                    Intent intent = new Intent(context, EmployeeActivity.class);
                    intent.putExtra("_id", employeeId);
                    host.getHostActivity().startActivity(intent);
                }

            });
        }
    }

    /**
     * Returns at once when any filter exists, so only unfiltered fields are auto-filled. With no
     * value yet and exactly one id from getUnderEmployeeIds, that employee id is mapped to its row
     * id and saved. For example, ids [42] give empId 42, and the row id found for 42 becomes the
     * local value.
     */
    private void autoSelectEmployee() {
        EmployeeDao employeeDao = EmployeeDao.getInstance(host.getApplicationContext());
        List<EmployeeFieldFilter> filters = loadEmployeeFilters(host, item);
        if (filters != null && filters.size() != 0) {
            return;
        }
        if (!item.hasLocalValue()) {
            List empIds = EmployeeDao.getUnderEmployeeIds(host, item);
            if (empIds != null && empIds.size() == 1) {
                Long empId = Long.valueOf(String.valueOf(empIds.get(0)));
                Long rowid = employeeDao.getRowIdByEmpId(empId);
                item.setLocalValue(rowid + "");
                item.saveItem(host.getDatabase());
            }
        }
    }

    /**
     * Passes when the reference item gives no value. Otherwise the row id is mapped to an employee
     * id and then to its territory. Condition 0 passes only on equal ids, condition 1 only on
     * different ones, and any other condition fails. With territory 5 and reference value 5,
     * condition 0 gives true and condition 1 gives false.
     */
    public static boolean checkIntegerRule(FormController formController, FormItem item, EmployeeFieldFilter filter, long employeeRowid) {

        Integer remoteValue = findIntValue(formController, item, filter);
        if (remoteValue == null) {
            return true;
        }
        EmployeeTerritoryMappingDao territoryMappingDao = EmployeeTerritoryMappingDao.getInstance(formController.getApplicationContext());
        Integer territoryId = territoryMappingDao.findTerritoryIdByEmployee(EmployeeDao.getInstance(formController.getApplicationContext()).findEmpIdForRow(employeeRowid));
        return (filter.getCondition() == 0 && AppUtils.integersEqual(territoryId, remoteValue)) || (filter.getCondition() == 1 && !AppUtils.integersEqual(territoryId, remoteValue));
    }

    /**
     * Same pattern as checkIntegerRule, but the reference item's local value is compared with the
     * employee's own value, read through FieldsDao, for the field spec named by the filter's
     * unique id.
     */
    public static boolean checkLongRule(FormController formController, FormItem employeeItem, EmployeeFieldFilter filter, long employeeRowid) {
        Long remoteValue = findLongValue(formController, employeeItem, filter);
        if (remoteValue == null) {
            return true;
        }
        EmployeeDao employeeDao = EmployeeDao.getInstance(formController.getApplicationContext());
        FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(formController.getApplicationContext());
        FieldsDao fieldsDao = FieldsDao.getInstance(formController.getApplicationContext());

        FieldSpec fieldSpec = fieldSpecDao.getFieldSpecByUniqueId(filter.getEmployeeFieldSpecUniqueId());
        // A missing field spec leaves nothing to compare against, so the rule passes.
        if (fieldSpec == null) {
            return true;
        }
        Long localValue = fieldsDao.getLocalValueOfField(employeeDao.findEmpIdForRow(employeeRowid), fieldSpec.getFieldSpecId());
        return (filter.getCondition() == 0 && AppUtils.longsEqual(localValue, remoteValue)) || (filter.getCondition() == 1 && !AppUtils.longsEqual(localValue, remoteValue));
    }

    /**
     * Does nothing without a stored value or without filters. Each failing filter clears and saves
     * the item. The row id is read once before the loop, so later filters are still checked
     * against the same employee.
     */
    private void enforceRules() {
        if (item.isLocalValueEmpty()) {
            return;
        }
        List<EmployeeFieldFilter> filters = loadEmployeeFilters(host, item);
        if (filters == null || filters.size() == 0) {
            return;
        }
        long employeeRowid = Long.parseLong(item.getLocalValue());
        for (EmployeeFieldFilter filter : filters) {
            if (filter.getFilterType() == 1) {
                if (!checkIntegerRule(host, item, filter, employeeRowid)) {
                    item.clearValuesAndSave(host.getDatabase());
                }
            } else {
                if (!checkLongRule(host, item, filter, employeeRowid)) {
                    item.clearValuesAndSave(host.getDatabase());
                }
            }
        }
    }



    /**
     * Returns the DAO's filters for the field spec, which may be null. Each filter whose value is
     * empty is first filled from its reference item in the same section instance: the remote value
     * for type 1, the local value otherwise. The filter objects are changed in place, and a filter
     * with no reference item keeps its empty value.
     */
    public static List<EmployeeFieldFilter> loadEmployeeFilters(FormController formController, FormItem field) {
        EmployeeFilteringCriteriaDao employeeFilteringDao = EmployeeFilteringCriteriaDao.getInstance(formController.getApplicationContext());
        List<EmployeeFieldFilter> employeeFilters = employeeFilteringDao.getByFieldSpecId(field.getFieldSpecId());
        if (employeeFilters != null) {
            for (EmployeeFieldFilter filter : employeeFilters) {
                if (TextUtils.isEmpty(filter.getValue())) {
                    String referenceFieldExpressionId = filter.getReferenceFieldExpressionId();
                    FormItem referenceItem = FormItem.findItemBySelector(formController.getDatabase(), referenceFieldExpressionId, field.getSectionInstanceId());
                    if (referenceItem != null && filter.getFilterType() == 1) {
                        filter.setValue(referenceItem.getRemoteValue());
                    } else if (referenceItem != null) {
                        filter.setValue(referenceItem.getLocalValue());
                    }
                }
            }
        }
        return employeeFilters;
    }

    /**
     * Long counterpart of findIntValue that reads the reference item's local value instead of its
     * remote value.
     */
    public static Long findLongValue(FormController formController, FormItem employeeItem, EmployeeFieldFilter filter) {
        String referenceFieldExpressionId = filter.getReferenceFieldExpressionId();
        FormItem referenceItem = FormItem.findItemBySelector(formController.getDatabase(), referenceFieldExpressionId, employeeItem.getSectionInstanceId());
        if (referenceItem != null && referenceItem.hasLocalValue()) {
            return Long.parseLong(referenceItem.getLocalValue());
        }
        return null;
    }

    /**
     * The local value is a row id. Any failure while parsing it or looking up the name clears the
     * local value without calling saveItem and returns null.
     */
    @Override
    public String getValue() {
        if (item.isLocalValueEmpty()) {
            return null;
        }
        EmployeeDao employeeDao = EmployeeDao.getInstance(host.getApplicationContext());
        try {
            return employeeDao.getFullNameByRowId(Long.parseLong(item.getLocalValue()));
        } catch (Exception e) {
            item.setLocalValue(null);
            return null;
        }
    }

    /**
     * Edit mode gives a button whose clicks go to the host. Read mode gives selectable text (API
     * 11 and up) that links to the stored employee.
     */
    @Override
    public View createView() {
        if (host.isInEditMode()) {
            Button button = new Button(context);
            host.styleTextView(button);
            button.setOnClickListener(host);
            updateView(button);
            applyTextStyleById(button, item.getFieldFontSpecId());
            return button;
        }
        TextView text = new TextView(context);
        text.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            text.setTextIsSelectable(true);
        }
        updateView(text);
        linkEmployeeView(text);
        applyTextStyleById(text, item.getFieldFontSpecId());
        return text;
    }

    /**
     * Results other than OK change nothing. An id of 0 or a row id for which existsRowId is false
     * clears both values. Otherwise the local value must be set before getValue runs, because
     * getValue reads it to find the name. In both cases the item is saved and its view redrawn.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        long localEmployeeId = intent.getLongExtra("localEmployeeId", 0L);
        EmployeeDao employeeDao = EmployeeDao.getInstance(host.getApplicationContext());
        if (localEmployeeId != 0L && employeeDao.existsRowId(localEmployeeId)) {
            item.setLocalValue(localEmployeeId + "");
            item.setDisplayValue(getValue());
        } else {
            item.setLocalValue(null);
            item.setDisplayValue(null);
        }
        item.saveItem(host.getDatabase());
        updateView(host.getItemView(item));
    }

    /**
     * Builds the picker intent. Filters go along only when at least one has a value after
     * loadEmployeeFilters fills them. The plain "pick" action is used only when there is no local
     * work id and no employee group list; otherwise the reassignment action carries the group ids.
     * The item's view id is the request code.
     */
    @Override
    public void onViewBound(View view) {
        super.onViewBound(view);
        Intent intent = new Intent(host.getContext(), EmployeesActivity.class);
        List<EmployeeFieldFilter> employeeFilters = loadEmployeeFilters(host, item);
        List<String> filters = new ArrayList<String>();
        for (EmployeeFieldFilter filter : employeeFilters) {
            if (filter.getValue() != null) {
                filters.add(filter.getValue());
            }
        }
        if (employeeFilters.size() != 0 && filters.size() != 0) {
            intent.putExtra("employeeFilteringCriterias", (Serializable) employeeFilters);
        }
        if (host.getLocalWorkId() == null && item.getPickEmpsFromGroups() == null) {
            intent.setAction("pick");
        } else {
            intent.setAction("pick_work_reassignment");
            intent.putExtra("in.dorsanex.effortplus.workCreationEmpGroupIds", item.getPickEmpsFromGroups());
        }
        host.getHostActivity().startActivityForResult(intent, item.getViewId());
    }

    /**
     * Both views from createView are TextViews, since Button extends TextView, so the cast holds.
     * enforceRules acts only when filters exist and autoSelectEmployee only when none exist. A
     * blank item, or a name that cannot be found, shows the "Pick an employee" prompt.
     */
    @Override
    public void updateView(View view) {
        super.updateView(view);
        if (view == null) {
            return;
        }
        enforceRules();
        autoSelectEmployee();
        TextView textView = (TextView) view;
        String val = null;
        if (!item.isBlankRemoteAndLocal()) {
            val = getValue();
        }
        textView.setText(TextUtils.isEmpty(val) ? "Pick an employee" : val);
    }

    @Override
    public boolean refreshView(View view) {
        return false;
    }
}

/*
 * Reacts to a selection in a spinner-backed form field. After recalculating the form's values, it
 * checks the dependent fields against the new choice and clears those that no longer fit. Type
 * code 24 checks links through the fragment's customer store, and type code 31 through the
 * employee and employee-territory stores. Selections are counted on the fragment, and once the
 * count passes the spinner count, a SelectionRefreshRunnable is posted to refresh the form.
 */
package in.dorsanex.effortplus;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import in.dorsanex.effortplus.dao.CustomerFilterStore;
import in.dorsanex.effortplus.dao.EmployeeFilteringCriteriaDao;
import in.dorsanex.effortplus.model.EmployeeFieldFilter;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.FormFieldCondition;

import java.util.Iterator;
import java.util.List;

class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final FormFragment fragment;
    final FormField2 field;

    ItemSelectedListener(FormFragment fragment, FormField2 field) {
        this.fragment = fragment;
        this.field = field;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        fragment.recalculateValues();
        if (field.getType().intValue() == 24) {
            CustomerFilterStore customerFilterStore = CustomerFilterStore.getInstance(fragment.context);
            // For type code 24, criteria are looked up by this field's selector and form spec id;
            // a null list skips the check.
            List criteriaList = customerFilterStore.getCriteriaForReference(field.getSelector(), field.getFormSpecId());
            if (criteriaList != null) {
                Iterator iterator = criteriaList.iterator();
                do {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    FormFieldCondition criteria = (FormFieldCondition) iterator.next();
                    // Only criteria without a fixed value are checked; each names, by field spec
                    // id, a form field whose local value depends on this selection.
                    if (TextUtils.isEmpty(criteria.getValue())) {
                        Long filteringFieldSpecId = criteria.getFieldSpecId();
                        FormField2 filterField = fragment.findFieldById(filteringFieldSpecId);
                        if (filterField != null && filterField.getLocalValue() != null &&
                                !TextUtils.isEmpty(field.getRemoteValue())) {
                            // The filtering field's local value must parse as a long and this
                            // field's remote value as an int; otherwise NumberFormatException
                            // leaves the listener.
                            long filterValue = Long.parseLong(filterField.getLocalValue());
                            int customerId = Integer.parseInt(field.getRemoteValue());
                            boolean isFilteredCustomerLinked = fragment.customerStore.isCustomerLinked(filterValue, customerId);
                            if (!isFilteredCustomerLinked) {
                                // Clearing the local value drops a choice that is not linked to
                                // the newly selected customer.
                                filterField.setLocalValue(null);
                            }
                        }
                    }
                } while (true);
            }
        } else if (field.getType().intValue() == 31) {
            EmployeeFilteringCriteriaDao criteriaDao =
                    EmployeeFilteringCriteriaDao.getInstance(fragment.context);
            List criteriaList = criteriaDao.getByFormAndExpression(field.getSelector(), field.getFormSpecId());
            if (criteriaList != null) {
                Iterator iterator = criteriaList.iterator();
                do {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    EmployeeFieldFilter criteria = (EmployeeFieldFilter) iterator.next();
                    if (TextUtils.isEmpty(criteria.getValue())) {
                        Long filteringFieldId = criteria.getFieldSpecId();
                        FormField2 filterField = fragment.findFieldById(filteringFieldId);
                        if (filterField != null && filterField.getLocalValue() != null &&
                                !TextUtils.isEmpty(field.getRemoteValue())) {
                            long contactId = Long.parseLong(filterField.getLocalValue());
                            int employeeId = Integer.parseInt(field.getRemoteValue());
                            boolean isFilteredEmployeeLinked = fragment.employeeTerritoryStore.isEmployeeLinked(
                                    fragment.employeeStore.findEmployee(contactId), employeeId);
                            // Condition 0 clears the filtering field when the employee is not
                            // linked; any other condition does the reverse and clears it when the
                            // employee is linked.
                            if (criteria.getCondition().intValue() == 0) {
                                if (!isFilteredEmployeeLinked) {
                                    filterField.setLocalValue(null);
                                }
                            } else {
                                if (isFilteredEmployeeLinked) {
                                    filterField.setLocalValue(null);
                                }
                            }

                        }
                    }
                } while (true);
            }
        }
        // The first spinnerCount selections only add to the counter; with spinnerCount 3, calls
        // one to three do nothing more, and the fourth hides the keyboard and posts the refresh.
        fragment.selectionCount++;
        if (fragment.selectionCount > fragment.spinnerCount) {
            AppUtils.hideKeyboard(view, fragment.context);
            // Posting defers the form refresh until after this callback; the runnable zeroes both
            // counters, so counting starts again after each refresh.
            fragment.handler.post(new SelectionRefreshRunnable(this));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}

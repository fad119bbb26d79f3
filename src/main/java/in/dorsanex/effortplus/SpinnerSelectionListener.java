/*
 * Reacts to a spinner choice on the advanced work search form. Two labelled fields map their
 * choice onto remote values and activity filters. Every selection then collects field values and
 * redraws the menu, and type 24 fields clear their dependent fields. Finally, a counter shared
 * with the activity decides when to post a SelectionRefreshTask for the full refresh.
 */
package in.dorsanex.effortplus;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.FormFieldCondition;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.dao.CustomerFilterStore;
import in.dorsanex.effortplus.dao.SectionFieldDao;

import java.util.List;

class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    final AdvancedWorkSearchActivity activity;
    final FormField2 formField;
    final Spinner spinner;

    SpinnerSelectionListener(AdvancedWorkSearchActivity activity, FormField2 formField, Spinner spinner) {
        this.activity = activity;
        this.formField = formField;
        this.spinner = spinner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int item, long i) {
        if (formField.getLabel().equalsIgnoreCase(AdvancedWorkSearchActivity.actionableWorksLabel)) {
            if (spinner instanceof Spinner) {
                // Yes maps to true, No to false and anything else to null; Yes also sets the
                // activity's actionableWork remote value to true, and any other choice leaves
                // actionableFilter unchanged.
                String val = String.valueOf(spinner.getSelectedItem());

                if ("Yes".equals(val)) {
                    formField.setRemoteValue("true");
                    activity.actionableWork.setRemoteValue("true");
                    activity.actionableFilter = "true";
                } else if ("No".equals(val)) {
                    formField.setRemoteValue("false");
                    activity.actionableFilter = "false";
                } else {
                    formField.setRemoteValue(null);
                }
            }
        }
        // Applies the same mapping to the incomplete works field, storing the filter in
        // inCompleteFilter instead.
        if (formField.getLabel().equalsIgnoreCase(AdvancedWorkSearchActivity.incompleteWorksLabel)) {
            if (spinner instanceof Spinner) {
                String val = String.valueOf(spinner.getSelectedItem());

                if ("Yes".equals(val)) {
                    formField.setRemoteValue("true");
                    activity.actionableWork.setRemoteValue("true");
                    activity.inCompleteFilter = "true";
                } else if ("No".equals(val)) {
                    formField.setRemoteValue("false");
                    activity.inCompleteFilter = "false";
                } else {
                    formField.setRemoteValue(null);
                }
            }
        }
        activity.collectFieldValues(false);
        activity.supportInvalidateOptionsMenu();

        // for type 24 fields, reset the dependent fields whose criteria carry no value
        if (formField.getType().intValue() == 24) {
            List<FormFieldCondition> visibilityFilters =
                    CustomerFilterStore.getInstance(activity.context).getCriteriaForReference(formField.getSelector(), formField.getFormSpecId());


            if (visibilityFilters != null) {
                for (FormFieldCondition criteriaSpec : visibilityFilters) {
                    // Only criteria with an empty value are acted on; each criterion's field is
                    // looked up in the form first and otherwise cleared through its section spec.
                    if (TextUtils.isEmpty(criteriaSpec.getValue())) {

                        Long formFieldSpecId = criteriaSpec.getFieldSpecId();
                        FormField2 dependantField = activity.findFieldById(formFieldSpecId);
                        if (dependantField != null) {
                            dependantField.setLocalValue(null);
                        } else {
                            SectionFieldSpec sectionSpec = SectionFieldDao.getInstance(activity.context).getSectionFieldSpec(formFieldSpecId);
                            activity.clearLinkedWorkValue(formFieldSpecId, sectionSpec.getSectionSpecId());
                        }

                    }
                }
            }

        }

        // Every call is counted, but nothing is refreshed until editableSpinnerCount exceeds
        // spinnerCount. Example: with spinnerCount 2, the third call posts the task, which then
        // resets both counters to 0.
        activity.editableSpinnerCount++;
        if (activity.editableSpinnerCount > activity.spinnerCount) {
            AppUtils.hideKeyboard(view, activity.context);
            // Queued on the activity's handler instead of running inside this callback.
            activity.handler.post(new SelectionRefreshTask(this));
        }
    }

    /**
     * Clearing the selection changes nothing.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


}

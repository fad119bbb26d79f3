package in.dorsanex.effortplus;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import in.dorsanex.effortplus.dao.CustomerFilterStore;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.FormFieldCondition;
import in.dorsanex.effortplus.model.SectionFieldSpec;

import java.util.List;

class AdvancedCustomerSearchActivity$SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    final AdvancedCustomerSearchActivity activity;
    final FormField2 field;

    AdvancedCustomerSearchActivity$SpinnerSelectionListener(AdvancedCustomerSearchActivity activity, FormField2 field) {
        this.activity = activity;
        this.field = field;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        this.activity.recalculateFormValues(false);
        this.activity.checkAllFields();

        if (this.field.getType() == 24) {
            List<FormFieldCondition> conditions = CustomerFilterStore.getInstance(this.activity.activityContext).getCriteriaForReference(field.getSelector(), field.getFormSpecId());
            if (conditions != null) {
                for (FormFieldCondition condition : conditions) {
                    // Only conditions without a fixed value depend on this selection; their target
                    // values are cleared.
                    if (!TextUtils.isEmpty(condition.getValue())) continue;
                    Long fieldSpecId = condition.getFieldSpecId();
                    FormField2 f = this.activity.findFieldById(fieldSpecId);
                    if (f != null) {
                        f.setLocalValue(null);
                        continue;
                    }
                    // Fields not found on the form are cleared through their section spec instead.
                    SectionFieldSpec sectionFieldSpec = this.activity.choiceSource.getSectionFieldSpec(fieldSpecId);
                    this.activity.clearLinkedValue(fieldSpecId, sectionFieldSpec.getSectionSpecId());
                }
            }
        }
        // Selections fired while spinners are set up are counted but ignored. Only a selection
        // beyond spinnerSetupCount counts as a user change and triggers a refresh.
        ++this.activity.dropdownSetupCount;
        if (this.activity.dropdownSetupCount > this.activity.spinnerSetupCount) {
            AppUtils.hideKeyboard(view, this.activity.activityContext);
            // Posted so the refresh runs after the current selection callback returns.
            AppUtils.mainHandler.post(new AdvancedCustomerSearchActivity$SpinnerSelectionListener$PostSelectRunnable(this));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}

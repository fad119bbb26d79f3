/*
 * Reacts to spinner selections on the search form. Each selection recalculates values and rechecks
 * fields. For type 24 fields it also clears dependents whose filter criteria have empty values.
 * Heavier work is queued only once the selection count passes bindCount.
 */
package in.dorsanex.effortplus;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import in.dorsanex.effortplus.dao.CustomerFilterStore;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.FormFieldCondition;
import in.dorsanex.effortplus.model.SectionFieldSpec;

import java.util.List;

class AdvancedFormSearchActivity$SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    final AdvancedFormSearchActivity activity;
    final FormField2 field;

    AdvancedFormSearchActivity$SpinnerSelectionListener(AdvancedFormSearchActivity activity, FormField2 field) {
        this.activity = activity;
        this.field = field;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        this.activity.recalculateFormValues(false);
        this.activity.checkAllFields();
        // Only type 24 fields look up filter criteria by the field's selector and form spec.
        if (this.field.getType() == 24) {
            List<FormFieldCondition> conditions = CustomerFilterStore.getInstance(this.activity.context).getCriteriaForReference(field.getSelector(), field.getFormSpecId());
            if (conditions != null) {
                for (FormFieldCondition condition : conditions) {
                    // Criteria with a non-empty value are left alone; only empty ones clear their
                    // target.
                    if (!TextUtils.isEmpty(condition.getValue())) continue;
                    Long fieldSpecId = condition.getFieldSpecId();
                    FormField2 f = this.activity.findFieldById(fieldSpecId);
                    // A field found on the form is cleared in place; otherwise the value is
                    // cleared through its section spec.
                    if (f != null) {
                        f.setLocalValue(null);
                        continue;
                    }
                    SectionFieldSpec sectionFieldSpec = this.activity.dependentValueStore.getSectionFieldSpec(fieldSpecId);
                    this.activity.clearLinkedValue(fieldSpecId, sectionFieldSpec.getSectionSpecId());
                }
            }
        }
        ++this.activity.countrySpinnerCount;
        // For example, with bindCount 2 the first two selections return here and the third posts
        // the runnable.
        if (this.activity.countrySpinnerCount > this.activity.bindCount) {
            AppUtils.hideKeyboard(view, this.activity.context);
            // Posting to the handler defers the reload until this selection callback has returned.
            this.activity.handler.post(new AdvancedFormSearchActivity$SpinnerSelectionListener$PostSelectRunnable(this));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}

/*
 * Reacts to a spinner choice on a form field. It restyles, rereads and validates the form, clears
 * dependent values that no longer fit a type 24 selection, and after enough selection events posts
 * a ShowDataRunnable that reloads the form. The activity's childDepth and spinnerCount are shared
 * with that runnable, which resets them.
 */
package in.dorsanex.effortplus;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import in.dorsanex.effortplus.dao.CustomerFilterStore;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.FormFieldCondition;
import in.dorsanex.effortplus.model.SectionFieldSpec;

import java.util.List;

class ItemSelectionListener implements AdapterView.OnItemSelectedListener {
    final FormActivity activity;
    final FormField2 field;

    ItemSelectionListener(FormActivity activity, FormField2 field) {
        this.activity = activity;
        this.field = field;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        TextView selectedText = (TextView) adapterView.getChildAt(0);
        activity.applyFieldStyle(selectedText, field);
        activity.collectValues(false);
        activity.validateAll();
        if (field.getType() == 24) {
            List<FormFieldCondition> formFieldConditions = CustomerFilterStore.getInstance(activity.context).getCriteriaForReference(field.getSelector(), field.getFormSpecId());
            if (formFieldConditions != null) {
                for (FormFieldCondition condition : formFieldConditions) {
                    if (TextUtils.isEmpty(condition.getValue())) {
                        Long fieldSpecId = condition.getFieldSpecId();
                        FormField2 item = activity.findItemById(fieldSpecId);
                        if (item != null) {
                            // For each condition with an empty value, the field it names loses its
                            // local value when the customer lookup says that value is not allowed
                            // for this field's remote value. Type 30 fields and fields without a
                            // local value are left alone.
                            if (item.getLocalValue() != null
                                    && !TextUtils.isEmpty(field.getRemoteValue())
                                    && item.getType() != 30
                                    && !activity.customerLookup.isAllowedForCustomer(Long.parseLong(item.getLocalValue()), Integer.parseInt(field.getRemoteValue()))) {
                                item.setLocalValue(null);
                            }
                        } else {
                            // A field not found on the form is treated as a section field, and its
                            // stale values are cleared through its section spec.
                            SectionFieldSpec sectionSpec = activity.expandPolicy.findSectionSpec(fieldSpecId);
                            activity.clearStaleValues(fieldSpecId, sectionSpec.getSectionSpecId(), field);
                        }
                    }
                }
            }
        } else {
            field.getType();
        }
        // The reload waits until childDepth exceeds spinnerCount. With spinnerCount 3, the first
        // three calls only update values and the fourth posts the runnable.
        activity.childDepth++;
        if (activity.childDepth > activity.spinnerCount) {
            AppUtils.hideKeyboard(view, activity.context);
            activity.uiHandler.post(new ShowDataRunnable(this));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}

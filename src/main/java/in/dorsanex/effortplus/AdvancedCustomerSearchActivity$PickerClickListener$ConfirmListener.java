package in.dorsanex.effortplus;

import android.content.DialogInterface;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

class AdvancedCustomerSearchActivity$PickerClickListener$ConfirmListener implements DialogInterface.OnClickListener {
    final AdvancedCustomerSearchActivity$PickerClickListener picker;

    AdvancedCustomerSearchActivity$PickerClickListener$ConfirmListener(AdvancedCustomerSearchActivity$PickerClickListener picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < this.picker.checked.length; ++i) {
            if (this.picker.checked[i]) {
                selected.add(this.picker.options[i]);
            }
        }
        // Joins the checked options in list order; for example, A and C checked gives "A, C". With
        // none checked, the placeholder label is shown.
        String value = TextUtils.join(", ", selected);
        if (TextUtils.isEmpty(value)) {
            this.picker.button.setText("Pick " + this.picker.field.getLabel() + "(s)");
        } else {
            this.picker.button.setText(value);
        }
        this.picker.activity.onFieldValueChanged(this.picker.field, false);
        this.picker.activity.resetAndRefresh(this.picker.field);
        // && binds tighter than ||, so each setting triggers a reload only together with its own
        // kind of dependency.
        if (this.picker.activity.autoRefreshOnEdit && this.picker.field.isFilteringOfOtherFieldsDependsOnThis()
                || this.picker.activity.autoRefreshEnabled && this.picker.field.isVisibilityOfOtherFieldsDependsOnThis()) {
            this.picker.activity.showDataAsync(AdvancedCustomerSearchActivity.RefreshSource.FromNormal);
        }
        this.picker.activity.requestFieldFocus();
        this.picker.activity.loadLinkedRecords(this.picker.field);
    }
}

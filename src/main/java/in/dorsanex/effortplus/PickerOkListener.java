/*
 * Handles OK in the value picker dialog. It closes the dialog, joins the checked items into the
 * button label, and has the fragment read the field's value back from the view. It then refreshes
 * the form when other fields depend on this one.
 */
package in.dorsanex.effortplus;

import android.content.DialogInterface;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

class PickerOkListener implements DialogInterface.OnClickListener {
    final ValuePickerClickListener parent;

    PickerOkListener(ValuePickerClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        List values = new ArrayList();
        for (int i = 0; i < parent.checkedItems.length; i++) {
            if (parent.checkedItems[i])
                values.add(parent.items[i]);
        }
        // Items A, B and C with B unchecked give "A, C"; with nothing checked the string is empty,
        // and the button shows the pick prompt instead.
        String textOfSelectedValues = TextUtils.join(", ", values);

        if (TextUtils.isEmpty(textOfSelectedValues)) {
            parent.button.setText("Pick " + parent.field.getLabel() + "(s)");
        } else {
            parent.button.setText(textOfSelectedValues);
        }
        parent.fragment.readValueFromView(parent.field);
        if (((parent.fragment.hasChildren)
                && parent.field.isFilteringOfOtherFieldsDependsOnThis())
                || ((parent.fragment.hasFocusRule)
                && parent.field.isVisibilityOfOtherFieldsDependsOnThis())) {
            parent.fragment.refreshForm(FormFragment.RefreshReason.FromNormal);
        } else if (parent.fragment.filterEnabled &&
                parent.field.isFormFilteringOfOtherFieldsDependsOnThis()) {
            parent.fragment.refreshForm(FormFragment.RefreshReason.FromNormal);
        }
    }
}

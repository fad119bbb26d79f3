/*
 * Applies the OK of the multi-select dialog. It turns the checked options into the button label
 * and reads the field back into the form, then reloads the form when other fields depend on it.
 */
package in.dorsanex.effortplus;

import android.content.DialogInterface;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

class PickOkClickListener implements DialogInterface.OnClickListener {
    final PickValuesClickListener owner;

    PickOkClickListener(PickValuesClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < owner.checked.length; i++) {
            if (owner.checked[i]) {
                selected.add(owner.options[i]);
            }
        }
        // Example: options A, B, C with A and C checked give A, C; with nothing checked the button
        // shows the Pick label(s) prompt.
        String summary = TextUtils.join(", ", selected);
        if (TextUtils.isEmpty(summary)) {
            owner.button.setText("Pick " + owner.field.getLabel() + "(s)");
        } else {
            owner.button.setText(summary);
        }
        owner.activity.readFieldFromView(owner.field, false);
        owner.activity.refreshItemViews(owner.field);
        // A reload is queued only when an enabled activity flag matches a dependency of this
        // field: filtering with focusOnHeaderRule, visibility with focusOnBlurRule, or form
        // filtering with flagged.
        if ((owner.activity.focusOnHeaderRule && owner.field.isFilteringOfOtherFieldsDependsOnThis())
                || (owner.activity.focusOnBlurRule && owner.field.isVisibilityOfOtherFieldsDependsOnThis())) {
            owner.activity.reloadFormDelayed(FormActivity.RefreshSource.FromNormal);
        } else if ((owner.activity.flagged) && (owner.field.isFormFilteringOfOtherFieldsDependsOnThis())) {
            owner.activity.reloadFormDelayed(FormActivity.RefreshSource.FromNormal);
        }
        owner.activity.focusActiveField();
        owner.activity.loadAttachments(owner.field);
    }
}

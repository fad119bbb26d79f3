/*
 * Handles the confirm button of the add-entries dialog. It reads the requested count and checks it
 * against the section's entry limit, then either adds that many section entries through the
 * activity or shows a toast and leaves the dialog open.
 */
package in.dorsanex.effortplus;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import in.dorsanex.effortplus.model.SectionViewField;

class AddEntriesClickListener implements View.OnClickListener {
    final EntryDialogShowListener owner;

    AddEntriesClickListener(EntryDialogShowListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        String countText = owner.countField.getText().toString();
        // An empty count adds nothing and closes both the activity's dialog and this one.
        if (TextUtils.isEmpty(countText)) {
            owner.activity.dismissDialog();
            owner.dialog.dismiss();
            return;
        }
        int existing = owner.section.getInstanceFieldsMap().size();
        int toAdd = Integer.parseInt(countText);
        // A null limit means no cap. Example: with a limit of 5 and 3 existing entries, adding 2
        // is allowed, but adding 3 (total 6) is refused.
        if (owner.section.getMaxEntries() == null || owner.section.getMaxEntries() >= existing + toAdd) {
            owner.dialog.dismiss();
            for (int i = 0; i < toAdd; i++) {
                // Each call gets the total count and a 1-based position, so a count of 3 gives 1,
                // 2 and 3 of 3.
                owner.activity.addSectionDelayed(owner.section, toAdd, i + 1, false, null, null);
            }
            // A count of 0 makes no additions, so only the activity's dialog is closed here.
            if (toAdd == 0) {
                owner.activity.dismissDialog();
            }
        } else {
            Toast.makeText(owner.activity.appContext, "You entered more than maximum section entries: " + owner.section.getMaxEntries(), Toast.LENGTH_LONG).show();
        }
    }
}

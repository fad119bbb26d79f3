/*
 * Closes the instance-number dialog held by its NumberDialogListener when Cancel is clicked,
 * without adding any instance.
 */
package in.dorsanex.effortplus;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final NumberDialogListener parent;

    CancelClickListener(NumberDialogListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View view) {
        parent.dialog.dismiss();
    }
}

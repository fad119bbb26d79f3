/*
 * Dialog button listener that cancels the dialog it belongs to, whichever button was pressed.
 */
package com.evdetra.api;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {
    final Setup setup;

    DialogCancelListener(Setup setup) {
        this.setup = setup;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // cancel() runs the dialog's cancel handling and then dismisses it.
        dialog.cancel();
    }
}

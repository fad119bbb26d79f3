/*
 * When the copy confirmation's Ok is pressed, asks the fragment to clone the work held by the
 * originating CopyClickListener.
 */
package in.dorsanex.effortplus;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final CopyClickListener copyListener;

    ConfirmClickListener(CopyClickListener copyListener) {
        this.copyListener = copyListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        copyListener.adapter.fragment.cloneWork(copyListener.work);
    }
}

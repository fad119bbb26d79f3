/*
 * Asks the user to confirm before copying a work item, and refuses when the fragment requires work
 * to be started first. Ok reaches the fragment's cloneWork with this listener's work through
 * ConfirmClickListener; Cancel only dismisses the dialog.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import in.dorsanex.effortplus.model.Work;

class CopyClickListener implements View.OnClickListener {
    final WorksFragment.WorksAdapter adapter;
    final Work work;

    CopyClickListener(WorksFragment.WorksAdapter adapter, Work work) {
        this.adapter = adapter;
        this.work = work;
    }

    @Override
    public void onClick(View v) {
        if (work == null) {
            return;
        }
        WorksFragment fragment = adapter.fragment;
        // When startWorkMandatory is set and the user is not working, only a toast is shown and no
        // dialog opens.
        if (fragment.startWorkMandatory && !fragment.isWorking) {
            Toast.makeText(fragment.activityContext, "Please start work before doing any activity",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // The builder uses the context from getActivity() rather than activityContext.
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(adapter.fragment.getActivity());

        // ConfirmClickListener reads the adapter and work back from this listener, so both fields
        // must stay set.
        alertBuilder.setPositiveButton("Ok", new ConfirmClickListener(this));
        alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertBuilder.setMessage("Do you really want to copy this application?");
        final AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
        // Applied after show(); a tap outside the dialog does not close it, leaving Ok or Cancel
        // to end it.
        alertDialog.setCanceledOnTouchOutside(false);
    }
}

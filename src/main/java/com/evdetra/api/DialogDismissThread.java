/*
 * Background thread that closes a progress dialog after a fixed wait and logs each stage only when
 * the static Setup.help flag is on.
 */
package com.evdetra.api;

import android.app.Dialog;
import android.os.SystemClock;
import android.util.Log;

// Dismisses the given dialog after a three second delay.
class DialogDismissThread extends Thread {
    final Setup setup;
    private final Dialog progressDialog;

    DialogDismissThread(Setup setup, Dialog progressDialog) {
        this.setup = setup;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        try {
            if(Setup.help) {
                Log.d("Prowess SDK 1.1.9Setup", "Before Sleep 3000");
            }

            // SystemClock.sleep ignores interrupts, so the thread always waits the full 3000 ms
            // before dismissing.
            SystemClock.sleep(3000L);
            if(Setup.help) {
                Log.d("Prowess SDK 1.1.9Setup", "After Sleep 3000");
            }

            this.progressDialog.dismiss();
            if(Setup.help) {
                Log.d("Prowess SDK 1.1.9Setup", "Is it done.....!....?");
            }
        } catch (Exception e) {
            if(Setup.help) {
                Log.e("Prowess SDK 1.1.9Setup", "Oops EXCEPTION ....!");
                e.printStackTrace();
            }
        }

    }
}

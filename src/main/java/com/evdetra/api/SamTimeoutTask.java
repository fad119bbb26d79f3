/*
 * Timer task that marks the SAM as timed out and sets its return code to -1, so code polling those
 * fields sees the failure.
 */
package com.evdetra.api;

import android.util.Log;

import java.util.TimerTask;

class SamTimeoutTask extends TimerTask {
    final SAM sam;

    SamTimeoutTask(SAM sam) {
        this.sam = sam;
    }

    @Override
    public void run() {
        if(SAM.help) {
            Log.d("Prowess SDK 1.1.9Sam", "Timeout Happened..........!");
        }

        sam.timedOut = true;
        sam.returnCode = -1;
    }
}

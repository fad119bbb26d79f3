/*
 * Timer task that sets the static responseTimedOut flag, shared by every Setup, and then cancels
 * the timeout through the given Setup.
 */
package com.evdetra.api;

import android.util.Log;

import java.util.TimerTask;

class SetupTimeoutTask extends TimerTask {
    final Setup setup;

    SetupTimeoutTask(Setup setup) {
        this.setup = setup;
    }

    @Override
    public void run() {
        if(Setup.help) {
            Log.d("Prowess SDK 1.1.9Setup", "<<<<<<<<<<<<<<<< Timeout Happened >>>>>>>>>>>>>>>");
        }

        Setup.responseTimedOut = true;
        setup.cancelTimeout();
    }
}

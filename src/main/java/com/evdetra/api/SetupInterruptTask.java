/*
 * Timer task that interrupts and drops Setup's flush thread, then sets flushDone so the wait ends
 * even though the flush was cut short.
 */
package com.evdetra.api;

import java.util.TimerTask;

class SetupInterruptTask extends TimerTask {
    final Setup setup;

    SetupInterruptTask(Setup setup) {
        this.setup = setup;
    }

    @Override
    public void run() {
        setup.flushThread.setUncaughtExceptionHandler(null);
        setup.flushThread.interrupt();
        setup.flushThread = null;
        setup.flushDone = true;
    }
}

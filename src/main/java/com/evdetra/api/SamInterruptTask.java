package com.evdetra.api;

import java.util.TimerTask;

class SamInterruptTask extends TimerTask {
    final SAM sam;

    SamInterruptTask(SAM sam) {
        this.sam = sam;
    }

    @Override
    public void run() {
        // Clearing the handler first means the interrupt is not reported to it as a failure.
        sam.junkFlushThread.setUncaughtExceptionHandler(null);
        sam.junkFlushThread.interrupt();
        sam.junkFlushThread = null;
        // Waiters see flushStopped as true even when the flush thread was stopped rather than
        // finished.
        sam.flushStopped = true;
    }
}

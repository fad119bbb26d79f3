package com.evdetra.api;

import java.util.TimerTask;

class SmartCardInterruptTask extends TimerTask {
    final SmartCard card;

    SmartCardInterruptTask(SmartCard card) {
        this.card = card;
    }

    @Override
    public void run() {
        // The handler is detached so the interrupt is not reported to it as an uncaught failure.
        card.flushThread.setUncaughtExceptionHandler(null);
        card.flushThread.interrupt();
        card.flushThread = null;
        // flushDone releases the waiter even though the flush was stopped.
        card.flushDone = true;
    }
}

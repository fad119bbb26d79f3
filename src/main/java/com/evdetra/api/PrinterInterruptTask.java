package com.evdetra.api;

import java.util.TimerTask;

class PrinterInterruptTask extends TimerTask {
    final Printer printer;

    PrinterInterruptTask(Printer printer) {
        this.printer = printer;
    }

    @Override
    public void run() {
        // The handler is cleared before interrupting so that an exception raised by the
        // interrupted drainer is not passed to that handler.
        printer.drainer.setUncaughtExceptionHandler(null);
        printer.drainer.interrupt();
        printer.drainer = null;
        // Setting stopped releases whoever is waiting for the flush, even though the drain was
        // cut short.
        printer.stopped = true;
    }
}

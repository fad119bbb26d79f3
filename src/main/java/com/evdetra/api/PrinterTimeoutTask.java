package com.evdetra.api;

import android.util.Log;

import java.util.TimerTask;

class PrinterTimeoutTask extends TimerTask {
    final Printer printer;

    PrinterTimeoutTask(Printer printer) {
        this.printer = printer;
    }

    @Override
    public void run() {
        if(Printer.help) {
            Log.d("Prowess SDK 1.1.9Printer", "<<<<<<<<<<<<<<<<Timeout Happened>>>>>>>>>>>>>>>");
        }

        // The static flag marks the cancel for every Printer, and is set before stopTimeout so
        // the flag is already visible when the timer stops.
        Printer.cancelled = true;
        printer.stopTimeout();
        // -1 is the code callers see for a timed-out print operation.
        printer.status = -1;
    }
}

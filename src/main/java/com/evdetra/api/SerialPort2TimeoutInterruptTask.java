package com.evdetra.api;

import android.util.Log;

import java.util.TimerTask;

class SerialPort2TimeoutInterruptTask extends TimerTask {
    final SerialPort2 port;

    SerialPort2TimeoutInterruptTask(SerialPort2 port) {
        this.port = port;
    }

    @Override
    public void run() {
        if(SerialPort2.help) {
            Log.d("Prowess SDK 1.1.9SerialPort2", "Timer Task to interrupt thread.........");
        }

        // The handler is cleared so the interrupt is not reported to it as an uncaught failure.
        port.availabilityWaiter.setUncaughtExceptionHandler(null);
        port.availabilityWaiter.interrupt();
        port.availabilityWaiter = null;
        // The waiter is released through received, with -6 marking that no data arrived before
        // the timeout.
        port.received = true;
        port.returnCode = -6;
    }
}

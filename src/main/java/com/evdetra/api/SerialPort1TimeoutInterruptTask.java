/*
 * Timer task that stops waiting for serial data by interrupting and dropping the availability
 * checker thread, then setting dataReceived so the waiter is released.
 */
package com.evdetra.api;

import android.util.Log;

import java.util.TimerTask;

class SerialPort1TimeoutInterruptTask extends TimerTask {
    final SerialPort1 port;

    SerialPort1TimeoutInterruptTask(SerialPort1 port) {
        this.port = port;
    }

    @Override
    public void run() {
        if(SerialPort1.help) {
            Log.d("Prowess SDK 1.1.9SerialPort1", "Timer Task to interrupt thread.........");
        }

        port.availabilityChecker.setUncaughtExceptionHandler(null);
        port.availabilityChecker.interrupt();
        port.availabilityChecker = null;
        port.dataReceived = true;
        // -6 marks that the wait ended by timeout, not by data.
        port.returnCode = -6;
    }
}

/*
 * Timer task for the complete timeout. It logs the delay every time, sets the static timedOut flag
 * shared by all SerialPort1 instances, then cancels the port's timeout timer.
 */
package com.evdetra.api;

import android.util.Log;

import java.util.TimerTask;

class SerialPort1TimeoutTask extends TimerTask {
    final SerialPort1 port;

    SerialPort1TimeoutTask(SerialPort1 port) {
        this.port = port;
    }

    @Override
    public void run() {
        Log.v("Prowess SDK 1.1.9SerialPort1", " ### <<<<< <<<< " + SerialPort1.completeTimerDelay + " Complete Timeout Happened >>>> >>>>>");
        SerialPort1.timedOut = true;
        port.cancelTimeoutTimer();
    }
}

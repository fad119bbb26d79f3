package com.evdetra.api;

import android.util.Log;

import java.util.TimerTask;

class SerialPort2TimeoutTask extends TimerTask {
    final SerialPort2 port;

    SerialPort2TimeoutTask(SerialPort2 port) {
        this.port = port;
    }

    @Override
    public void run() {
        Log.v("Prowess SDK 1.1.9SerialPort2", " ### <<<<< <<<< " + SerialPort2.completeTimeout + " Complete Timeout Happened >>>> >>>>>");
        // readTimedOut is static, so a complete timeout is shared by all SerialPort2 instances.
        SerialPort2.readTimedOut = true;
        port.cancelReadTimer();
    }
}

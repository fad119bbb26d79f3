/*
 * Timer task that interrupts and drops the port's flush thread, then sets flushDone so the waiter
 * is released even though the flush was cut short.
 */
package com.evdetra.api;

import java.util.TimerTask;

class SerialPort1InterruptTask extends TimerTask {
    final SerialPort1 port;

    SerialPort1InterruptTask(SerialPort1 port) {
        this.port = port;
    }

    @Override
    public void run() {
        port.flushThread.setUncaughtExceptionHandler(null);
        port.flushThread.interrupt();
        port.flushThread = null;
        port.flushDone = true;
    }
}

package com.evdetra.api;

import java.util.TimerTask;

class SerialPort2InterruptTask extends TimerTask {
    final SerialPort2 port;

    SerialPort2InterruptTask(SerialPort2 port) {
        this.port = port;
    }

    @Override
    public void run() {
        // The handler is removed first, so stopping the flusher is not treated as an uncaught
        // error.
        port.junkFlusher.setUncaughtExceptionHandler(null);
        port.junkFlusher.interrupt();
        port.junkFlusher = null;
        // junkFlushed releases the waiter even though the flush was cut short.
        port.junkFlushed = true;
    }
}

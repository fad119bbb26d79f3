// Stand-in for part of a Bluetooth receipt-printer SDK that no registry serves and whose real
// names the app does not keep (RongtaPrintActivity names it c.d.a.*). No device is reached: a
// connect attempt fails as with no printer in range. Only the members the app calls are here.
package c.d.a.i;

import android.os.Handler;
import android.os.Looper;

/** A connection to a printer over its port. */
public class a_2 {
    private c.d.a.c.b_2 port;

    /** Sets the port to connect over. */
    public void d(c.d.a.c.b_2 port) {
        this.port = port;
    }

    /** The port set by d(...). */
    public c.d.a.c.b_2 c() {
        return port;
    }

    /**
     * Connects to the device. No printer is reached, so the attempt fails: the listeners are told
     * status 0 (not connected) from the main thread, as a failed connect is reported.
     */
    public void a(c.d.a.a.a_2 deviceInfo) {
        final c.d.a.c.b_2 failedPort = port;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                c.d.a.h.b_2.c().notifyStatus(failedPort, 0);
            }
        });
    }

    /** Sends bytes to the printer: never connected, so nothing is sent. */
    public void e(byte[] data) {
    }

    /** Disconnects: never connected, so there is nothing to close. */
    public void b() {
    }
}

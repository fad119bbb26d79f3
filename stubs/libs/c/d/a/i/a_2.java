// Stand-in for part of a Bluetooth receipt-printer SDK that no registry serves and whose real
// names the app does not keep (RongtaPrintActivity names it c.d.a.*). It prints over the paired
// device's serial-port socket, as the app's own Bluetooth transport (app.card) does. Only the
// members the app calls are here.
package c.d.a.i;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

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
     * Connects to the device off the main thread; the listeners are told the state from the main
     * thread: 1 connected, 0 not connected.
     */
    public void a(c.d.a.a.a_2 deviceInfo) {
        final c.d.a.c.b_2 connecting = port;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status;
                try {
                    connecting.open();
                    status = 1;
                } catch (IOException | RuntimeException e) {
                    connecting.close();
                    status = 0;
                }
                final int state = status;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        c.d.a.h.b_2.c().notifyStatus(connecting, state);
                    }
                });
            }
        }).start();
    }

    /** Sends bytes to the printer; a failed write closes the port. */
    public void e(byte[] data) {
        try {
            port.write(data);
        } catch (IOException | RuntimeException e) {
            port.close();
        }
    }

    /** Disconnects. */
    public void b() {
        port.close();
    }
}

// Stand-in for part of a Bluetooth receipt-printer SDK that no registry serves and whose real
// names the app does not keep (RongtaPrintActivity names it c.d.a.*). It prints over the paired
// device's serial-port socket, as the app's own Bluetooth transport (app.card) does. Only the
// members the app calls are here.
package c.d.a.h;

import java.util.ArrayList;
import java.util.List;

/** Holds the listeners told of port states. */
public class b_2 {
    private static final b_2 INSTANCE = new b_2();
    private final List<a_2> listeners = new ArrayList<>();

    public static b_2 c() {
        return INSTANCE;
    }

    /** Adds a listener. */
    public synchronized void a(a_2 listener) {
        listeners.add(listener);
    }

    /** Removes all listeners. */
    public synchronized void b() {
        listeners.clear();
    }

    /** Tells each listener the port's connect state. */
    public void notifyStatus(c.d.a.c.b_2 port, int status) {
        List<a_2> current;
        synchronized (this) {
            current = new ArrayList<>(listeners);
        }
        for (a_2 listener : current) {
            listener.b(port, status);
        }
    }
}

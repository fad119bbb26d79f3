// Stand-in for the Bluetooth connection of the bundled com.evdetra.api printer SDK, whose class
// is not in the tree and whose real name the app does not keep (EvolutePrintActivity names it
// c.b.a.a_2). No device is reached: connecting fails as with no printer in range, so the streams
// that com.evdetra.api.Printer is built over stay null. Only the members the app calls are here.
package c.b.a;

import java.io.InputStream;
import java.io.OutputStream;

/** A Bluetooth serial connection to the printer at an address. */
public class a_2 {
    /** Streams of the open connection; null while none is open. */
    public static InputStream e;
    public static OutputStream f;

    private final String address;
    private boolean connected;

    public a_2(String address) {
        this.address = address;
    }

    /** Connects: no printer is reached, so the connection stays closed. */
    public void b() {
        connected = false;
    }

    /** Whether the connection is open. */
    public boolean c() {
        return connected;
    }

    /** Closes the connection and drops its streams. */
    public void a() {
        connected = false;
        e = null;
        f = null;
    }
}

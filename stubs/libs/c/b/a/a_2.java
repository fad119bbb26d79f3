// Stand-in for the Bluetooth connection of the bundled com.evdetra.api printer SDK, whose class
// is not in the tree and whose real name the app does not keep (EvolutePrintActivity names it
// c.b.a.a_2). It opens the serial-port (RFCOMM) socket of the paired device at the address through
// the app's own Bluetooth transport (app.card), and com.evdetra.api.Printer is built over its
// streams. Only the members the app calls are here.
package c.b.a;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import app.card.transport.bluetooth.RfcommConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A Bluetooth serial connection to the printer at an address. */
public class a_2 {
    /** Streams of the open connection; null while none is open. */
    public static InputStream e;
    public static OutputStream f;

    private final String address;
    private BluetoothSocket socket;

    public a_2(String address) {
        this.address = address;
    }

    /** Connects to the device's serial port; on failure the connection stays closed. */
    public void b() {
        try {
            socket = RfcommConnection.openSocket(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
            e = socket.getInputStream();
            f = socket.getOutputStream();
        } catch (IOException | RuntimeException failed) {
            a();
        }
    }

    /** Whether the connection is open. */
    public boolean c() {
        return socket != null && socket.isConnected();
    }

    /** Closes the connection and drops its streams. */
    public void a() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing a socket that failed: nothing is left open
            }
            socket = null;
        }
        e = null;
        f = null;
    }
}

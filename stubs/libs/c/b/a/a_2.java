// Stand-in for the Bluetooth connection of the bundled com.evdetra.api printer SDK, whose class
// is not in the tree and whose real name the app does not keep (EvolutePrintActivity names it
// c.b.a.a_2). It opens the serial-port (RFCOMM) socket of the paired device at the address, as the
// app's own Bluetooth transport (app.card) does, and com.evdetra.api.Printer is built over its
// streams. Only the members the app calls are here.
package c.b.a;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/** A Bluetooth serial connection to the printer at an address. */
public class a_2 {
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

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
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                    .createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            socket.connect();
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

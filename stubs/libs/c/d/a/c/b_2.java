// Stand-in for part of a Bluetooth receipt-printer SDK that no registry serves and whose real
// names the app does not keep (RongtaPrintActivity names it c.d.a.*). It prints over the paired
// device's serial-port socket, opened by the app's own Bluetooth transport (app.card). Only the
// members the app calls are here.
package c.d.a.c;

import android.bluetooth.BluetoothSocket;

import app.card.transport.bluetooth.RfcommConnection;

import java.io.IOException;

/** The Bluetooth port of a printer: configured with the device, it opens its serial-port socket. */
public class b_2 {
    private c.d.a.a.a_2 deviceInfo;
    private BluetoothSocket socket;

    /** Sets the device this port connects to. */
    public void d(c.d.a.a.a_2 deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /** The connect state. */
    public c.d.a.e.d_2 c() {
        return socket != null && socket.isConnected() ? c.d.a.e.d_2.Connected : c.d.a.e.d_2.Disconnected;
    }

    /** Opens the socket of the device's serial port. */
    public void open() throws IOException {
        socket = RfcommConnection.openSocket(deviceInfo.getDevice());
    }

    public void write(byte[] data) throws IOException {
        socket.getOutputStream().write(data);
        socket.getOutputStream().flush();
    }

    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing a socket that failed: nothing is left open
            }
            socket = null;
        }
    }
}

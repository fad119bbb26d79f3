// Stand-in for part of a Bluetooth receipt-printer SDK that no registry serves and whose real
// names the app does not keep (RongtaPrintActivity names it c.d.a.*). It prints over the paired
// device's serial-port socket, as the app's own Bluetooth transport (app.card) does. Only the
// members the app calls are here.
package c.d.a.a;

import android.bluetooth.BluetoothDevice;

/** The printer to connect to: a paired Bluetooth device. */
public class a_2 {
    private final BluetoothDevice device;

    public a_2(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}

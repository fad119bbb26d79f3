// Stand-in for part of a Bluetooth receipt-printer SDK that no registry serves and whose real
// names the app does not keep (RongtaPrintActivity names it c.d.a.*). No device is reached: a
// connect attempt fails as with no printer in range. Only the members the app calls are here.
package c.d.a.a;

import android.bluetooth.BluetoothDevice;

/** The printer to connect to: a paired Bluetooth device. */
public class a_2 {
    private final BluetoothDevice device;

    public a_2(BluetoothDevice device) {
        this.device = device;
    }
}

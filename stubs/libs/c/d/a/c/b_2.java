// Stand-in for part of a Bluetooth receipt-printer SDK that no registry serves and whose real
// names the app does not keep (RongtaPrintActivity names it c.d.a.*). No device is reached: a
// connect attempt fails as with no printer in range. Only the members the app calls are here.
package c.d.a.c;

/** The Bluetooth port of a printer: configured with the device, it reports its connect state. */
public class b_2 {
    private c.d.a.a.a_2 deviceInfo;

    /** Sets the device this port connects to. */
    public void d(c.d.a.a.a_2 deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /** The connect state: never connected, as no printer is reached. */
    public c.d.a.e.d_2 c() {
        return c.d.a.e.d_2.Disconnected;
    }
}

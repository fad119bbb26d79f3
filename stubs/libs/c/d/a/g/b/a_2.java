// Stand-in for part of a Bluetooth receipt-printer SDK that no registry serves and whose real
// names the app does not keep (RongtaPrintActivity names it c.d.a.*). It prints over the paired
// device's serial-port socket, as the app's own Bluetooth transport (app.card) does. Only the
// members the app calls are here.
package c.d.a.g.b;

/** Makes Bluetooth printer ports. */
public class a_2 {
    public c.d.a.c.b_2 a() {
        return new c.d.a.c.b_2();
    }
}

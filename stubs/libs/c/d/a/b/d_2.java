// Stand-in for part of a Bluetooth receipt-printer SDK that no registry serves and whose real
// names the app does not keep (RongtaPrintActivity names it c.d.a.*). It prints over the paired
// device's serial-port socket, as the app's own Bluetooth transport (app.card) does. Only the
// members the app calls are here.
package c.d.a.b;

/** Makes ESC/POS command builders. */
public class d_2 implements c.d.a.g.a.a_2 {
    @Override
    public a_2 a() {
        return new a_2();
    }
}

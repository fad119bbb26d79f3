// Stand-in for part of a Bluetooth receipt-printer SDK that no registry serves and whose real
// names the app does not keep (RongtaPrintActivity names it c.d.a.*). It prints over the paired
// device's serial-port socket, as the app's own Bluetooth transport (app.card) does. Only the
// members the app calls are here.
package c.d.a.g.a;

/** Makes command builders. */
public interface a_2 {
    c.d.a.b.a_2 a();
}

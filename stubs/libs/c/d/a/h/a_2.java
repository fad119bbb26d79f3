// Stand-in for part of a Bluetooth receipt-printer SDK that no registry serves and whose real
// names the app does not keep (RongtaPrintActivity names it c.d.a.*). It prints over the paired
// device's serial-port socket, as the app's own Bluetooth transport (app.card) does. Only the
// members the app calls are here.
package c.d.a.h;

/** Told of a port's connect state (0 not connected, 1 connected) and of data read from it. */
public interface a_2 {
    void b(c.d.a.c.b_2 port, int status);

    void a(c.d.a.c.b_2 port, byte[] data);
}

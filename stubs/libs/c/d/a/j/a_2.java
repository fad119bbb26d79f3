// Stand-in for part of a Bluetooth receipt-printer SDK that no registry serves and whose real
// names the app does not keep (RongtaPrintActivity names it c.d.a.*). It prints over the paired
// device's serial-port socket, as the app's own Bluetooth transport (app.card) does. Only the
// members the app calls are here.
package c.d.a.j;

/** Settings of a printed image. */
public class a_2 {
    private c.d.a.e.c_2 mode;
    private int width;

    /** Sets the colour mode. */
    public void d(c.d.a.e.c_2 mode) {
        this.mode = mode;
    }

    /** Sets the printed width in dots. */
    public void c(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }
}

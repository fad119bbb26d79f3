// Stand-in for part of a Bluetooth receipt-printer SDK that no registry serves and whose real
// names the app does not keep (RongtaPrintActivity names it c.d.a.*). No device is reached: a
// connect attempt fails as with no printer in range. Only the members the app calls are here.
package c.d.a.j;

/** Text settings, at their defaults. */
public class c_2 {
}

// Stand-in for part of a Bluetooth receipt-printer SDK that no registry serves and whose real
// names the app does not keep (RongtaPrintActivity names it c.d.a.*). No device is reached: a
// connect attempt fails as with no printer in range. Only the members the app calls are here.
package c.d.a.b;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Builds the bytes of one print job: each command method returns its bytes, a(...) appends them
 * and d() returns the job. The stand-in renders no image, as no printer receives one.
 */
public class a_2 {
    private final ByteArrayOutputStream job = new ByteArrayOutputStream();
    private String charset = "UTF-8";

    /** Appends command bytes to the job. */
    public void a(byte[] command) {
        job.write(command, 0, command.length);
    }

    /** Empties the job. */
    public void c() {
        job.reset();
    }

    /** The bytes of the job. */
    public byte[] d() {
        return job.toByteArray();
    }

    /** Image command. */
    public byte[] e(c.d.a.j.a_2 imageSetting, Bitmap image) throws c.d.a.f.a_2 {
        return new byte[0];
    }

    /** Common settings command: the defaults need no bytes. */
    public byte[] g(c.d.a.j.b_2 commonSetting) {
        return new byte[0];
    }

    /** Line feed (LF). */
    public byte[] h() {
        return new byte[]{0x0A};
    }

    /** Printer initialisation (ESC @). */
    public byte[] i() {
        return new byte[]{0x1B, 0x40};
    }

    /** Text command: the text in the job's character set. */
    public byte[] j(c.d.a.j.c_2 textSetting, String text) throws UnsupportedEncodingException {
        return text.getBytes(charset);
    }

    /** Sets the character set of text commands. */
    public void l(String charset) {
        this.charset = charset;
    }
}

// Stand-in for part of a Bluetooth receipt-printer SDK that no registry serves and whose real
// names the app does not keep (RongtaPrintActivity names it c.d.a.*). It prints over the paired
// device's serial-port socket, as the app's own Bluetooth transport (app.card) does. Only the
// members the app calls are here.
package c.d.a.b;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Builds the bytes of one print job: each command method returns its bytes, a(...) appends them
 * and d() returns the job, in ESC/POS.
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

    /**
     * Image command: the image scaled to the setting's width in dots and printed as a raster
     * (GS v 0), a dot black where the pixel is darker than mid grey.
     */
    public byte[] e(c.d.a.j.a_2 imageSetting, Bitmap image) throws c.d.a.f.a_2 {
        if (image == null) {
            throw new c.d.a.f.a_2();
        }
        int width = imageSetting.getWidth() > 0 ? imageSetting.getWidth() : image.getWidth();
        int height = Math.max(1, image.getHeight() * width / image.getWidth());
        Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, true);
        int rowBytes = (width + 7) / 8;
        ByteArrayOutputStream raster = new ByteArrayOutputStream();
        raster.write(new byte[]{0x1D, 0x76, 0x30, 0x00, (byte) rowBytes, (byte) (rowBytes >> 8),
                (byte) height, (byte) (height >> 8)}, 0, 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < rowBytes * 8; x += 8) {
                int dots = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int pixel = x + bit < width ? scaled.getPixel(x + bit, y) : 0xFFFFFFFF;
                    int grey = (((pixel >> 16) & 0xFF) * 30 + ((pixel >> 8) & 0xFF) * 59 + (pixel & 0xFF) * 11) / 100;
                    if (((pixel >>> 24) > 127) && grey < 128) {
                        dots |= 0x80 >> bit;
                    }
                }
                raster.write(dots);
            }
        }
        return raster.toByteArray();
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

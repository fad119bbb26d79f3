package in.dorsanex.effortplus;

import android.util.Base64;

import java.io.IOException;

/**
 * Standard-alphabet Base64 for UrlSigner, which maps to and from the URL-safe alphabet itself.
 */
public class Base64Codec {

    public static byte[] decode(String text) throws IOException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException("Not Base64: " + text, e);
        }
    }

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}

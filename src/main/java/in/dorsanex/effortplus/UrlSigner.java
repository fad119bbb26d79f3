/*
 * Produces an HMAC-SHA1 signature for a URL, encoded as URL-safe Base64. signUrl builds a
 * UrlSigner, whose constructor decodes a key into static storage shared by every instance, and
 * then calls computeSignature on the URL's path and query.
 */
package in.dorsanex.effortplus;

import java.io.IOException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class UrlSigner {
    private static byte[] secretKey;

    /**
     * Maps the URL-safe Base64 characters '-' and '_' back to '+' and '/' before decoding. The
     * result replaces the static key for every instance.
     */
    public UrlSigner(String privateKey) throws IOException {
        privateKey = privateKey.replace('-', '+').replace('_', '/');
        secretKey = Base64Codec.decode(privateKey);
    }

    /**
     * Returns only the signature from computeSignature. Any failure, including a malformed URL or
     * a key error, is rethrown unchanged through rethrowUnchecked.
     */
    public static String signUrl(String urlString, String privateKey, String serverId) {
        try {
            String signedUrl;
            URL url = new URL(urlString);
            UrlSigner signer = new UrlSigner(serverId);
            String pathAndQuery = url.getPath();
            String query = url.getQuery();
            signedUrl = signer.computeSignature(pathAndQuery, query, privateKey, serverId);
            System.out.println("Signed URL :" + signedUrl);
            return signedUrl;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public String computeSignature(String path, String query, String privateKey, String serverId)
            throws InvalidKeyException, NoSuchAlgorithmException {
        // The signed payload is path, query, private key and server id joined in that order. The
        // Base64 output is then made URL-safe by mapping '+' to '-' and '/' to '_'.
        String payload = path + query + privateKey + serverId;
        SecretKeySpec sha1Key = new SecretKeySpec(secretKey, "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(sha1Key);
        byte[] sigBytes = mac.doFinal(payload.getBytes());
        String signature = Base64Codec.encode(sigBytes);
        signature = signature.replace('+', '-');
        signature = signature.replace('/', '_');
        return signature;
    }

    // rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates as-is. The
        // RuntimeException return type lets callers write "throw rethrowUnchecked(t)".
        throw (T) thrown;
    }
}

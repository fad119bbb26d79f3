/*
 * Tests DownloadLatestAPKService.isApkValid, which compares the MD5 of the file at
 * AppUtils.getApkDownloadPath with a hex checksum. It returns false while no file exists, true
 * once the file's digest matches in either letter case, and false for a different checksum or an
 * empty one.
 */
package in.dorsanex.effortplus;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The update screen installs a downloaded APK only when it matches the version's checksum. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadLatestAPKServiceTest {

    @Test
    public void onlyAnApkWithTheExpectedChecksumCountsAsDownloaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] apk = "PK apk bytes of version 312".getBytes(StandardCharsets.UTF_8);
        // Signum 1 keeps the digest positive, and %032x pads it to 32 hex digits, since BigInteger
        // drops leading zeros.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        assertFalse(DownloadLatestAPKService.isApkValid(context, md5));

        File file = new File(AppUtils.getApkDownloadPath(context));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(apk);
        }
        // The upper-case checksum still matches, so the comparison ignores letter case.
        assertTrue(DownloadLatestAPKService.isApkValid(context, md5.toUpperCase()));
        assertFalse(DownloadLatestAPKService.isApkValid(context, "a7f9b3b78f4fc7b4d0ea95710f0a43e3"));
        assertFalse(DownloadLatestAPKService.isApkValid(context, ""));
    }
}

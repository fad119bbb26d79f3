package in.dorsanex.effortplus;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Helpers that only some screens and services call; the shared ones stand in AppUtils.
 */
public class Utils {

    private Utils() {
    }

    /**
     * The integer under key, or defaultValue when the key is missing, JSON null or not a number.
     */
    public static int getIntegerFromJsonOrDefault(JSONObject json, String key, int defaultValue) {
        if (json == null || json.isNull(key)) {
            return defaultValue;
        }
        return json.optInt(key, defaultValue);
    }

    /**
     * A time of day as time fields keep it, "HH:mm" in local time; null gives null.
     */
    public static String formatTime(Date date) {
        return date == null ? null : new SimpleDateFormat("HH:mm", Locale.US).format(date);
    }

    /**
     * "HH:mm" for a message sent today, "MMM dd HH:mm" for an older one.
     */
    public static String formatChatTime(Date date) {
        Calendar sent = Calendar.getInstance();
        sent.setTime(date);
        Calendar now = Calendar.getInstance();
        boolean today = sent.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && sent.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        return new SimpleDateFormat(today ? "HH:mm" : "MMM dd HH:mm", Locale.getDefault()).format(date);
    }

    /**
     * Weekday, date and time, in the device's 12 or 24 hour clock.
     */
    public static SimpleDateFormat getFullDateTimeFormat(Context context) {
        String time = android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm a";
        return new SimpleDateFormat("EEE, dd MMM yyyy " + time, Locale.getDefault());
    }

    /**
     * A new unique name part for a media file.
     */
    public static String newFileId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Before Android 6 permissions are granted at install, so none is asked at run time.
     */
    public static boolean permissionsNotNeeded() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * True when shared storage is mounted for writing; otherwise false, and a toast says so when
     * showWarning is set.
     */
    public static boolean isSdCardMounted(Context context, boolean showWarning) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!mounted && showWarning) {
            Toast.makeText(context, "SD card not mounted", Toast.LENGTH_LONG).show();
        }
        return mounted;
    }

    /**
     * Copies what the Uri points at to the file at destination, creating its folder.
     */
    public static void copyToFile(Context context, Uri source, String destination) throws IOException {
        File target = new File(destination);
        File dir = target.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (InputStream in = context.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                throw new IOException("Cannot read " + source);
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * A file path for a content Uri whose provider gives none: the Uri's own path for a file Uri,
     * else a copy of the content in the app's cache, named after the Uri's last segment.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = uri.getLastPathSegment() == null ? newFileId() : new File(uri.getLastPathSegment()).getName();
        File copy = new File(context.getCacheDir(), name);
        try {
            copyToFile(context, uri, copy.getAbsolutePath());
            return copy.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Keeps text too large for a saved-instance Bundle in a private file; returns the key that
     * readSavedState takes.
     */
    public static long saveState(Context context, String state) {
        long key = System.nanoTime();
        File file = new File(context.getCacheDir(), "saved-state-" + key);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(state.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return -1;
        }
        return key;
    }

    /**
     * The text saveState kept under key, removing it; null when there is none.
     */
    public static String readSavedState(Context context, long key) {
        File file = new File(context.getCacheDir(), "saved-state-" + key);
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            int read;
            while (offset < bytes.length && (read = in.read(bytes, offset, bytes.length - offset)) != -1) {
                offset += read;
            }
            return new String(bytes, 0, offset, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        } finally {
            file.delete();
        }
    }
}

/*
 * Runs as queued background work, so both network calls block on the job's worker thread. It first
 * fetches and stores the latest-version response, then streams the APK named in it to disk,
 * sending a local progress broadcast each time the whole percentage changes. It checks the
 * finished file against the stored checksum before opening the installer. isApkValid and
 * installApk are static, so other screens can check and install an APK already on disk without
 * running the job.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.AppVersion;
import in.dorsanex.siemens.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Downloads the latest app version for AppUpdateActivity: it asks the cloud for the latest
 * AppVersion, downloads its APK to AppUtils.getApkDownloadPath with progress broadcasts, keeps the
 * version's checksum as "latestAPKChecksum" and starts the install once the file matches it.
 */
public class DownloadLatestAPKService extends JobIntentService {

    public static final String PROGRESS_ACTION = "in.dorsanex.effortplus.extra.APK_DOWNLOAD_PERCENTAGE_BROADCAST_ACTION";
    public static final String PROGRESS_EXTRA = "in.dorsanex.effortplus.extra.APK_DOWNLOAD_PERCENTAGE_EXTRA";

    static void startDownload(Context context, Intent intent) {
        // enqueueWork needs the same job id on every call for this service class.
        JobIntentService.enqueueWork(context, DownloadLatestAPKService.class, 1008, intent);
    }

    /** The downloaded APK is there and its MD5 checksum is the expected one (case ignored). */
    public static boolean isApkValid(Context context, String checksum) {
        String path = AppUtils.getApkDownloadPath(context);
        // The file test comes first, so no checksum is computed for a missing file; an empty
        // expected checksum never matches.
        return new File(path).isFile() && !TextUtils.isEmpty(checksum) && checksum.equalsIgnoreCase(AppUtils.computeChecksum(path));
    }

    /** Opens the system installer on the downloaded APK. */
    public static void installApk(Context context) {
        // FileProvider turns the private file into a content Uri the installer may read; the
        // authority must be the one the provider is registered under.
        Uri apk = FileProvider.getUriForFile(context, "in.dorsanex.siemens.fileprovider", new File(AppUtils.getApkDownloadPath(context)));
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(apk, "application/vnd.android.package-archive");
        // NEW_TASK is needed because the context can be the application context, as it is from
        // onHandleWork; the grant lets the installer open the content Uri.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(install);
    }

    private void sendProgress(int percentage) {
        // Receivers registered with LocalBroadcastManager for PROGRESS_ACTION read the percentage
        // as an int extra.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PROGRESS_ACTION).putExtra(PROGRESS_EXTRA, percentage));
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Context context = getApplicationContext();
        SettingsStore settings = SettingsStore.getInstance(context);
        try {
            // The employee id is appended already encoded, as the last path segment.
            Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon()
                    .appendEncodedPath("service/app/latest/" + settings.getString("employeeId"));
            AppUtils.appendCommonParams(context, builder, true);
            String url = AppUtils.signUrl(builder.build().toString(), "");
            okhttp3.OkHttpClient client = AppUtils.getHttpClient(context);
            String response = client.newCall(new okhttp3.Request.Builder().url(url).build()).execute().body().string();
            // The raw response is kept before parsing, so even a response that fails to parse is
            // stored.
            ApiResponseDao.getInstance(context).saveResponse("latest_app_version_response_json", response);
            // A response that is not a JSON object fails the cast and ends in the catch below.
            AppVersion appVersion = AppVersion.fromJson((JSONObject) new JSONTokener(response).nextValue());
            // An empty checksum leaves any checksum stored earlier in place.
            if (!TextUtils.isEmpty(appVersion.getChecksum())) {
                settings.setSetting("latestAPKChecksum", appVersion.getChecksum());
            }

            okhttp3.ResponseBody apkBody = client.newCall(new okhttp3.Request.Builder().url(appVersion.getUrl()).build()).execute().body();
            long length = apkBody.contentLength();
            File apkFile = new File(AppUtils.getApkDownloadPath(context));
            // If the folder can't be made, the FileOutputStream below throws and the job ends in
            // the catch.
            apkFile.getParentFile().mkdirs();
            // Both streams close even when the copy fails; an older APK at the same path is
            // overwritten.
            try (InputStream in = apkBody.byteStream(); OutputStream out = new FileOutputStream(apkFile)) {
                byte[] buffer = new byte[8192];
                long written = 0;
                int lastPercentage = -1;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    written += n;
                    // An unknown length (-1) reports no progress until the end.
                    int percentage = length > 0 ? (int) (written * 100 / length) : 0;
                    // Only changes are broadcast. For 2,000,000 bytes, the first 8192-byte chunk
                    // gives 819200 / 2000000 = 0, so 0 is sent once and 1 waits until 20,000
                    // bytes.
                    if (percentage != lastPercentage) {
                        sendProgress(percentage);
                        lastPercentage = percentage;
                    }
                }
            }
            // With an unknown length the loop sent only 0, so the end is reported here.
            sendProgress(100);
            // The checksum stored in settings is preferred, with the one just fetched as the
            // fallback.
            if (isApkValid(context, settings.getStringOr("latestAPKChecksum", appVersion.getChecksum()))) {
                installApk(context);
            } else {
                EffortApplication.log("DownloadLatestAPKService", "Downloaded APK does not match its checksum.");
                // The mismatched file is removed, so a later isApkValid check can't pass on it.
                apkFile.delete();
            }
        } catch (Throwable t) {
            // Network, parsing and file errors are only logged, and the progress receivers get no
            // failure broadcast.
            EffortApplication.log("DownloadLatestAPKService", "APK download failed: " + t);
        }
    }
}

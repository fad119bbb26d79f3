/*
 * Builds a zip backup of the export folder and the database's folder on a background thread and,
 * unless silent, uploads it as a single part to the server's media upload endpoint. The
 * constructor records the device time zone into settings before the task runs. doInBackground then
 * runs the free-space checks, the zipping and the upload in that order. Every failure posts a
 * Toast through the handler, which was created on the constructing thread. Progress and completion
 * broadcasts go through DebugInfoUploadTask only when not silent, and onPostExecute notifies the
 * listener whatever the result.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.dao.AppFilesInfoDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BackupUploadTask extends AsyncTask<String, Integer, Long> {

    Context context;

    SettingsStore settings;
    private ApiResponseDao apiResponseDao;
    Handler handler = new Handler();
    /**
     * Minimum free space, in megabytes, required in the backup directory before zipping. It is
     * compared against getFreeSpace() divided by 1024*1024, so 300 means 314,572,800 bytes.
     */
    private long minFreeSpaceMb = 300;

    public RefreshCallback listener;
    /**
     * Assigned only when the export directory path is non-empty; the upload step reads it to build
     * the File and compute the checksum.
     */
    private String zipPath;
    String backupName;
    /**
     * When true, no progress or completion broadcasts are sent, and the task stops after creating
     * the zip, telling the user its path instead of uploading it.
     */
    private boolean silent;

    public BackupUploadTask(Context context, String backupName, boolean silent) {
        super();
        this.context = context;
        settings = SettingsStore.getInstance(context);
        apiResponseDao = ApiResponseDao.getInstance(context);
        this.backupName = backupName;
        this.silent = silent;

        // Stores several string forms of the current time zone and clock in settings, so these are
        // captured when the task object is built rather than when the background work runs.
        Calendar cal = Calendar.getInstance();
        settings.setSetting("time_zone", cal.getTimeZone().toString());
        settings.setSetting("time_zone_display_name", cal.getTimeZone().getDisplayName());
        settings.setSetting("time_zone_id", cal.getTimeZone().getID());
        settings.setSetting("time_zone_offset", cal.getTimeZone().getOffset(cal.getTimeInMillis()) + "");
        settings.setSetting("time_zone_rawoffset", cal.getTimeZone().getRawOffset() + "");
        settings.setSetting("time_zone_dstsavings", cal.getTimeZone().getDSTSavings() + "");
        settings.setSetting("time_zone_timeinmillis", System.currentTimeMillis() + "");
        settings.setSetting("time_zone_date", new Date() + "");
    }

    /**
     * Reads the body as one JSON value and returns its mediaId. A body that is not a JSON object,
     * or has no mediaId convertible to a long, yields null instead of an exception.
     */
    private Long parseMediaId(String response) {
        JSONTokener tokener = new JSONTokener(response);
        Long mediaId = null;
        try {
            JSONObject result = (JSONObject) tokener.nextValue();
            mediaId = result.getLong("mediaId");
            return mediaId;
        } catch (JSONException | ClassCastException e) {
        }
        return null;
    }

    @Override
    protected Long doInBackground(String... params) {
        // Stays null on most paths; 0L is set only for the database-space failure and for a
        // non-200 upload response.
        Long returnValue = null;
        if (!silent) {
            DebugInfoUploadTask.sendUploadProgress(context, 0);
        }
        // Empties the backup directory before anything else, so earlier contents are removed
        // before the new zip is written.
        AppUtils.cleanDirectory(context, AppUtils.getBackupDir());
        Uri.Builder urlBuilder;

        final String empId = settings.getString("employeeId");
        String url = context.getString(R.string.server_base_url);
        Uri uri = Uri.parse(url);
        urlBuilder = uri.buildUpon();
        // The employee id becomes the last path segment; appendEncodedPath adds it without
        // percent-encoding.
        urlBuilder.appendEncodedPath("media/file/upload/part/" + empId);
        AppUtils.appendSessionParams(context, urlBuilder, true);

        String dbPath = DatabaseManager.getInstance(context).getDatabase().getPath();

        File file = new File(dbPath);
        // First space check: the volume holding the database must have at least as many free bytes
        // as the database file's size, since the database's folder is zipped below.
        if (file.getFreeSpace() < file.length()) {
            returnValue = 0L;
            if (!silent) {
                DebugInfoUploadTask.sendUploadCompleted(context);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Device has low memory. Please free some memory.",
                            Toast.LENGTH_LONG).show();
                }
            });
        } else {
            AppUtils.ensureDirectory(AppUtils.getBackupDir());
            // Integer division truncates, so 299.9 MB free counts as 299 and fails the 300 MB
            // minimum.
            long availableMemoryMB = new File(AppUtils.getBackupDir()).getFreeSpace() / (1024 * 1024);
            if (availableMemoryMB < minFreeSpaceMb) {
                if (!silent) {
                    DebugInfoUploadTask.sendUploadCompleted(context);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context,
                                "Device needs minimum " + minFreeSpaceMb
                                        + " MB free space, Please free some space and try again.",
                                Toast.LENGTH_LONG).show();
                    }
                });
                returnValue = null;
            } else {
                AppFilesInfoDao.getInstance(context).deleteAll();
                String exportDirPath = AppUtils.getExportDir();
                boolean isSuccess = false;
                AppUtils.createFolder(exportDirPath, context);
                // Makes sure the database's parent folder exists, because it is passed to
                // zipFolder as a second source next to the export folder.
                AppUtils.createFolder(file.getParent(), context);

                if (!TextUtils.isEmpty(exportDirPath)) {
                    // backupName is appended directly to getBackupDir(), so a name "b1" gives that
                    // directory's path followed by "b1.zip".
                    zipPath = AppUtils.getBackupDir() + backupName + ".zip";
                    try {
                        // Any exception from zipping is saved through apiResponseDao under "BACKUP
                        // Exception" and then handled like a false result.
                        isSuccess = AppUtils.zipFolder(zipPath, exportDirPath, file.getParentFile());
                    } catch (Exception e) {
                        apiResponseDao.saveResponse("BACKUP Exception", e.toString());
                    }
                    if (!isSuccess) {
                        if (!silent) {
                            DebugInfoUploadTask.sendUploadCompleted(context);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context,
                                        "Not created back up, please free some space and try again.",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                        return null;
                    }
                }
                // Silent runs end here, leaving the zip in the backup directory and showing its
                // full path instead of uploading.
                if (silent) {
                    String backUpFullPath = AppUtils.getBackupDir() + backupName + ".zip";
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context,
                                    "The backup file is stored in " + backUpFullPath
                                            + ".\nPlease send the backup in a email\nsupport@company.example.",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    return null;
                }

                File zipFile = new File(zipPath);

                // One checksum serves as both part and final checksum, because the whole file is
                // sent as part 1 of 1 with fileId 1.
                String checkSum = AppUtils.computeChecksum(zipPath);

                urlBuilder.appendQueryParameter("fileName", zipFile.getName())
                        .appendQueryParameter("contentType", "application/octet-stream")
                        .appendQueryParameter("partChecksum", checkSum)
                        .appendQueryParameter("finalChecksum", checkSum)
                        .appendQueryParameter("fileId", "1")
                        .appendQueryParameter("partNo", "1")
                        .appendQueryParameter("totalPart", "1");
                String uploadurl = urlBuilder.build().toString();

                String signedUrl = AppUtils.signUrl(uploadurl, "");
                okhttp3.OkHttpClient client = AppUtils.getHttpClient(context);
                // Wraps the file body so each write reports a percentage; for example, 512 of 2048
                // bytes written gives 512*100/2048 = 25.
                BackgroundFileTransferService.ProgressRequestBody progressRequestBody =
                        new BackgroundFileTransferService.ProgressRequestBody(
                        okhttp3.RequestBody.create(octetStreamType, zipFile),
                        new BackgroundFileTransferService.ProgressRequestBody.ProgressListener() {
                            @Override
                            public void onProgress(long bytesWritten, long contentLength) {
                                int progress = (int) (bytesWritten * 100 / contentLength);
                                DebugInfoUploadTask.sendUploadProgress(context, progress);
                            }
                        }
                );

                okhttp3.Request.Builder httpRequestBuilder = new okhttp3.Request.Builder();
                httpRequestBuilder.post(progressRequestBody);
                httpRequestBuilder.url(signedUrl);
                okhttp3.Request httpRequest = httpRequestBuilder.build();
                // try-with-resources closes the response and its body on every exit from this
                // block.
                try (okhttp3.Response response = client.newCall(httpRequest).execute()) {
                    String.valueOf(response.body().contentType());
                    response.body().contentLength();
                    String responseString = response.body().string();
                    int statusCode = response.code();
                    if (statusCode == 200) {
                        // The success toast and log deletion happen only when a mediaId parses,
                        // but the backup directory is cleaned for any 200 response.
                        Long mediaId = parseMediaId(responseString);
                        if (mediaId != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Reported successfully.", Toast.LENGTH_LONG).show();
                                    AppUtils.deleteLogFile("log", context);
                                    AppUtils.deleteLogFile("fieldsDataLog", context);
                                }
                            });
                        }
                        AppUtils.cleanDirectory(context, AppUtils.getBackupDir());
                        returnValue = null;
                    } else {
                        // For a non-200 response, a JSON object body adds its description field to
                        // the message, any other non-empty body adds ": Unknown reason", and an
                        // empty body adds nothing.
                        String error = "";
                        if (!TextUtils.isEmpty(responseString)) {
                            JSONTokener tokener = new JSONTokener(responseString);
                            Object result;
                            try {
                                result = tokener.nextValue();
                            } catch (JSONException e) {
                                result = null;
                            }
                            if (result instanceof JSONObject) {
                                error = new String(": " + AppUtils.getJsonField((JSONObject) result, "description"));
                            } else {
                                error = ": Unknown reason";
                            }
                        }
                        final String message = "File uploading failed" + error;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }
                        });
                        returnValue = 0L;
                    }
                } catch (MalformedURLException e) {
                    returnValue = null;
                } catch (IOException e) {
                    returnValue = null;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context,
                                    "Failed to upload due to network error. Please try again later",
                                    Toast.LENGTH_LONG).show();

                        }
                    });
                } catch (Exception e) {
                    returnValue = null;
                } finally {
                    // Sends completion on every exit from the upload block, including exceptions,
                    // but only for non-silent runs.
                    if (!silent) {
                        DebugInfoUploadTask.sendUploadCompleted(context);
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * Runs on the main thread after doInBackground; the listener is refreshed regardless of the
     * returned value or whether an upload happened.
     */
    @Override
    protected void onPostExecute(Long result) {
        super.onPostExecute(result);
        if (listener != null)
            listener.onRefresh();
    }

    /**
     * Initialised when the object is constructed, so it is ready before doInBackground builds the
     * request body from it.
     */
    final okhttp3.MediaType octetStreamType = okhttp3.MediaType
            .parse("application/octet-stream");
}

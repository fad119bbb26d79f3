/*
 * Sends one local file to the server in a single HTTP POST on a background thread, with the URL
 * built from the server base URL, the employee id, session parameters and a one-part description
 * of the file. While the body is written, a progress listener turns bytes sent into percentage
 * broadcasts, starting from 0 before any work. The HTTP outcome becomes a toast posted to the main
 * thread, and the completion broadcast goes out in a finally block whatever happens. After that,
 * onPostExecute calls the optional listener on the main thread.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import java.io.File;

/**
 * Uploads one debug-info file (sourceFile) to the cloud in a single part, named destinationFile
 * there. Progress goes out as "debugInfoUploadingProgress" broadcasts with the percentage in
 * "percentageOfDataUploadedToServer", and the end as "debugInfoUploadCompleted", which the splash
 * screen turns into its progress dialog; BackupUploadTask reports its upload the same way. The
 * listener is told when the task is done.
 */
public class DebugInfoUploadTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Public so the caller can set it before execute(); when left null, nothing is notified at the
     * end.
     */
    public RefreshCallback listener;
    private final Context context;
    private final String sourceFile;
    private final String destinationFile;

    public DebugInfoUploadTask(Context context, String sourceFile, String destinationFile) {
        this.context = context;
        this.sourceFile = sourceFile;
        this.destinationFile = destinationFile;
    }

    public static void sendUploadProgress(Context context, int percentage) {
        Intent intent = new Intent("debugInfoUploadingProgress");
        intent.putExtra("percentageOfDataUploadedToServer", percentage);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendUploadCompleted(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("debugInfoUploadCompleted"));
    }

    /**
     * doInBackground runs off the main thread, where a Toast cannot be shown, so the message is
     * posted to the main looper.
     */
    private void toast(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        sendUploadProgress(context, 0);
        try {
            File file = new File(sourceFile);
            // The same checksum is sent as both part and final checksum because the whole file
            // goes as its only part.
            String checksum = AppUtils.computeChecksum(sourceFile);
            Uri.Builder builder = Uri.parse(context.getString(R.string.server_base_url)).buildUpon()
                    .appendEncodedPath("media/file/upload/part/" + SettingsStore.getInstance(context).getString("employeeId"));
            AppUtils.appendSessionParams(context, builder, true);
            // Only the last path segment of destinationFile is sent, so "/tmp/debug/info.zip"
            // uploads as "info.zip"; fileId, partNo and totalPart of "1" describe part one of one.
            builder.appendQueryParameter("fileName", new File(destinationFile).getName())
                    .appendQueryParameter("contentType", "application/octet-stream")
                    .appendQueryParameter("partChecksum", checksum)
                    .appendQueryParameter("finalChecksum", checksum)
                    .appendQueryParameter("fileId", "1")
                    .appendQueryParameter("partNo", "1")
                    .appendQueryParameter("totalPart", "1");
            okhttp3.RequestBody body = new BackgroundFileTransferService.ProgressRequestBody(
                    okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/octet-stream"), file),
                    new BackgroundFileTransferService.ProgressRequestBody.ProgressListener() {
                        @Override
                        public void onProgress(long bytesWritten, long contentLength) {
                            // A content length of 0 or an unknown length is skipped to avoid
                            // dividing by zero; multiplying before dividing keeps precision, so
                            // 512 of 2048 bytes gives 51200 / 2048 = 25.
                            if (contentLength > 0) {
                                sendUploadProgress(context, (int) (bytesWritten * 100 / contentLength));
                            }
                        }
                    });
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(AppUtils.signUrl(builder.build().toString(), "")).post(body).build();
            okhttp3.Response response = AppUtils.getHttpClient(context).newCall(request).execute();
            // Only the status code is needed, so the body is closed at once to release the
            // connection.
            response.body().close();
            // Only 200 counts as uploaded; any other code, including other 2xx codes, is reported
            // as a failure with that code.
            boolean uploaded = response.code() == 200;
            toast(uploaded ? "Reported successfully." : "File uploading failed: " + response.code());
            return uploaded;
        } catch (Exception e) {
            toast("Failed to upload due to network error. Please try again later");
            return false;
        } finally {
            // Sent in finally so receivers waiting on the completion broadcast get it after
            // success, failure or exception alike.
            sendUploadCompleted(context);
        }
    }

    @Override
    protected void onPostExecute(Boolean uploaded) {
        if (listener != null) {
            listener.onRefresh();
        }
    }
}

/*
 * Moves media files between the device and the server: it fetches the app logo, banners and
 * pending files for forms, sections, home screen icons, quick links, notes, articles, employee
 * images and MQTT messages, and uploads finalized files of forms, sections, notes, MQTT messages
 * and start/stop work records. onHandleWork loads the store singletons into fields, then runs
 * every queue pass and may repeat the round. Each queue method takes the first pending record from
 * its store, hands it to a per-record transfer method, and checks network and storage before
 * taking the next. Transfer methods write the outcome back to the store and report progress
 * through local broadcasts.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import mqtt.MqttConnectionManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.dao.ArticleDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.HomeScreenIconDao;
import in.dorsanex.effortplus.dao.HomeScreenIconMediaDao;
import in.dorsanex.effortplus.dao.MqttMessagesDao;
import in.dorsanex.effortplus.dao.NoteStore;
import in.dorsanex.effortplus.dao.QuickLinkDao;
import in.dorsanex.effortplus.dao.QuickLinkMediaStore;
import in.dorsanex.effortplus.dao.SectionFileStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.StartWorkStopWorkDao;
import in.dorsanex.effortplus.model.Article;
import in.dorsanex.effortplus.model.ArticleMediaRecord;
import in.dorsanex.effortplus.model.Attachment;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.HomeScreenIconMedia;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.MqttMessageDto;
import in.dorsanex.effortplus.model.QuickLinksCompressedMedia;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import in.dorsanex.siemens.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Uploads send the whole file as part 1 of 1 to media/upload/part/<employeeId>. Queued media
 * downloads are a GET of media/get/<mediaId>/<employeeId>. Both URLs get the common parameters
 * from AppUtils.appendCommonParams and are passed through AppUtils.prepareUrl before the request
 * is built.
 */
public class BackgroundFileTransferService extends androidx.core.app.JobIntentService {

    /**
     * Set to true by every upload progress callback. It goes back to false when a callback finds
     * serviceActive false, or when a computed percentage comes out above 100.
     */
    public static boolean uploadProgressActive = false;

    /**
     * Starts true and is reset to true by enqueue. While it is false, onHandleWork returns before
     * doing any work and upload progress callbacks return without recording a percentage.
     */
    public static boolean serviceActive = true;
    /**
     * Used as the media type of every upload body, whatever kind of file the record holds. The
     * record's own content type reaches the server only as the contentType query parameter.
     */
    final MediaType jpegType = MediaType.parse("image/jpeg");
    /**
     * The stores below are assigned at the start of each onHandleWork run. Every queue and
     * transfer method reads these fields, so none of them may be called before that assignment has
     * happened.
     */
    private FormRepository formRepository;
    private FormFileRepository formFileRepository;
    private SectionFileStore sectionFileStore;
    private NoteStore noteMediaDao;
    private SettingsStore preferences;
    private ApiResponseDao apiResponseDao;
    private ArticleDao articleDao;
    private HomeScreenIconMediaDao homeScreenIconMediaDao;
    private QuickLinkMediaStore quickLinkMediaStore;
    private MqttMessagesDao mqttMessagesDao;
    private EmployeeDao employeeImageDao;
    private StartWorkStopWorkDao startWorkStopWorkDao;

    /**
     * Downloads form files from getFirstPendingDownloadForForm one at a time and returns true once
     * the store has nothing left. A failed record has its failure count raised and turns the
     * result false, but the loop keeps going and asks the store again. A success sends a
     * "download" broadcast with percentage 100 for the record's localId and fieldSpecId.
     */
    private boolean downloadPendingMedia() {
        boolean allPendingDownloadsCompleted = true;
        while (true) {
            MediaValue media = this.formFileRepository.getFirstPendingDownloadForForm();
            if (media == null) {
                return allPendingDownloadsCompleted;
            }

            if (!downloadFormMediaFile(media)) {
                this.formFileRepository.incrementDownloadFailureCount(media.getLocalId(), media.getMediaId());
                allPendingDownloadsCompleted = false;
            } else {
                Intent intent = new Intent();
                intent.setAction("download");
                intent.putExtra("localId", media.getLocalId());
                intent.putExtra("fieldSpecId", media.getFieldSpecId());
                intent.putExtra("percentage", 100);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }

            // Checked after each record rather than before it, so the first record is always
            // tried. onHandleWork has already checked network and storage just before the passes
            // start; losing either one ends this pass with false.
            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                return false;
            }

            if (!AppUtils.isStorageReady(getApplicationContext(), false)) {
                return false;
            }
        }
    }

    /**
     * Uploads finalized form files one per iteration and stops at the first failure. It returns
     * true when the queue is empty, or when the next record belongs to a form not yet on the
     * server while the current form is blocked. It returns false after a failed upload, lost
     * Wi-Fi, lost network or unready storage, and broadcasts MEDIA_UPLOAD_ERROR in each of those
     * cases.
     */
    private boolean uploadFormMediaQueue() {
        String uploadVia = this.preferences.getString("uploadVia");
        boolean changeConnectionWifi = "wifi".equals(uploadVia);
        boolean isConnectedToWifi = AppUtils.isWifiConnected(getApplicationContext());
        // True when the setting is "any", or when it is "wifi" and Wi-Fi is connected right now.
        // For example, "wifi" while on mobile data gives false, "any" gives true on any link, and
        // a missing or unknown value gives false. The flag is passed to the store query, which
        // decides which records qualify.
        boolean runOnlyOnWifi = (changeConnectionWifi && isConnectedToWifi) || ("any".equals(uploadVia));
        boolean allQueuedUploadsCompleted = true;

        while (true) {
            MediaValue media = formFileRepository.getFirstFinalizedFormFile(runOnlyOnWifi);
            if (media == null) {
                return allQueuedUploadsCompleted;
            }

            // For online forms the pass broadcasts MEDIA_UPLOAD_START and MEDIA_UPLOAD_DONE, and
            // uploadFormMedia starts no sync. For any other form there are no start or done
            // broadcasts, and a successful upload starts a sync instead.
            boolean isSingleFormFile = formRepository.isOnlineForm(media.getFormId());
            // A record whose form has no remote id yet is held back while the current form is
            // blocked. The pass then ends with its result so far, which is still true here because
            // a failure returns false at once.
            if (media != null && media.getRemoteFormId() == null && formRepository.isCurrentFormBlocked()) {
                return allQueuedUploadsCompleted;
            }

            boolean connectedToWifiNow = AppUtils.isWifiConnected(getApplicationContext());
            // Only a pass that began on Wi-Fi under the "wifi" setting makes this check. It stops
            // as soon as Wi-Fi is gone, so the next record is not sent after the link has changed.
            if (changeConnectionWifi && isConnectedToWifi && !connectedToWifiNow) {
                String errorMessage = getResources().getString(R.string.network_not_available);
                broadcastUploadError(errorMessage, isSingleFormFile);
                return false;
            }

            if (isSingleFormFile) {
                Intent startIntent = new Intent("in.dorsanex.effortplus.MEDIA_UPLOAD_START");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(startIntent);
            }

            // On failure the item stays queued with a null mediaId and this pass ends, so the
            // same item is not queried and retried again straight away.
            boolean uploadSucceeded = uploadFormMedia(media, runOnlyOnWifi, isSingleFormFile);
            if (uploadSucceeded) {
                if (isSingleFormFile) {
                    Intent doneIntent = new Intent("in.dorsanex.effortplus.MEDIA_UPLOAD_DONE");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(doneIntent);
                }
            } else {
                String errorMessage = getResources().getString(R.string.network_not_available);
                broadcastUploadError(errorMessage, isSingleFormFile);
                allQueuedUploadsCompleted = false;
                return false;
            }

            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                String errorMessage = getResources().getString(R.string.network_not_available);
                broadcastUploadError(errorMessage, isSingleFormFile);
                return false;
            }

            // The storage error text is a fixed English string, while the network error text comes
            // from the app's string resources.
            if (!AppUtils.isStorageReady(getApplicationContext(), false)) {
                String errorMessage = "SD card not mounted";
                broadcastUploadError(errorMessage, isSingleFormFile);
                return false;
            }
        }
    }

    /**
     * Downloads pending home screen icon media through downloadSectionFileContent. A failure
     * raises the record's failure count and makes the result false. onHandleWork ignores this
     * method's result, so these failures never cause another round.
     */
    private boolean downloadSectionFiles() {
        boolean allPendingSectionFilesStarted = true;

        while (true) {
            HomeScreenIconMedia media = this.homeScreenIconMediaDao.findFirstPending();
            if (media == null) {
                return allPendingSectionFilesStarted;
            }

            if (!downloadSectionFileContent(media)) {
                this.homeScreenIconMediaDao.incrementFailureCount(media.getLocalId(), media.getMediaId());
                allPendingSectionFilesStarted = false;
            }

            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                return false;
            }

            if (!AppUtils.isStorageReady(getApplicationContext(), false)) {
                return false;
            }
        }
    }

    /**
     * Downloads media attached to MQTT messages. A failure raises the message's failure count and
     * turns the result false without ending the pass; only lost network or storage ends it early.
     */
    private boolean downloadNoteMediaQueue() {
        boolean allPendingDownloadsCompleted = true;
        while (true) {
            MqttMessageDto media = this.mqttMessagesDao.getFirstMediaPendingDownload();
            if (media == null) {
                return allPendingDownloadsCompleted;
            }

            // The start broadcast carries the whole message with downloadStatus 4. After a
            // successful download, a second broadcast on the same action carries only type 1.
            Intent startIntent = new Intent("test");
            startIntent.putExtra("type", 1);
            startIntent.putExtra("downloadMessage", media);
            startIntent.putExtra("downloadStatus", 4);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(startIntent);

            boolean downloadSucceeded = downloadNoteMediaFile(media);
            if (downloadSucceeded) {
                Intent doneIntent = new Intent("test");
                doneIntent.putExtra("type", 1);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(doneIntent);
            }

            if (!downloadSucceeded) {
                this.mqttMessagesDao.incrementDownloadFailureCount(media.getLocalId(), media.getMediaId());
                allPendingDownloadsCompleted = false;
            }

            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                return false;
            }

            if (!AppUtils.isStorageReady(getApplicationContext(), false)) {
                return false;
            }
        }
    }

    /**
     * Uploads the media of outgoing MQTT messages. Each message is published to its destination
     * only after its media upload succeeds, so the published object already holds the server media
     * id that uploadNoteMedia set on it.
     */
    private boolean uploadNoteMediaQueue() {
        String uploadVia = this.preferences.getString("uploadVia");
        boolean changeConnectionWifi = "wifi".equals(uploadVia);
        boolean isConnectedToWifi = AppUtils.isWifiConnected(getApplicationContext());
        boolean runOnlyOnWifi = (changeConnectionWifi && isConnectedToWifi) || ("any".equals(uploadVia));
        boolean allQueuedUploadsCompleted = true;

        MqttMessagesDao dao = MqttMessagesDao.getInstance(getApplicationContext());
        while (true) {
            MqttMessageDto media = dao.getFirstMediaPendingUpload(runOnlyOnWifi);
            // A locked online form ends the pass with true. onHandleWork checks
            // hasLockedOnlineForm itself when it decides whether to run another round.
            if (media == null || formRepository.hasLockedOnlineForm()) {
                return allQueuedUploadsCompleted;
            }

            boolean connectedToWifiNow = AppUtils.isWifiConnected(getApplicationContext());
            if (changeConnectionWifi && isConnectedToWifi && !connectedToWifiNow) {
                return false;
            }

            // Status 1 marks the start of an upload and status 3 its end. The end broadcast goes
            // out whether the upload succeeded or not, and before the method decides to stop.
            Intent startIntent = new Intent("test");
            startIntent.putExtra("type", 1);
            startIntent.putExtra("uploadMessage", media);
            startIntent.putExtra("uploadStatus", 1);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(startIntent);

            // A message whose media path is empty, or whose file has vanished, also counts as a
            // success in uploadNoteMedia, so it is still published.
            boolean uploadSucceeded = uploadNoteMedia(media, runOnlyOnWifi);
            if (uploadSucceeded) {
                MqttConnectionManager.getInstance(getApplicationContext())
                        .publishMessage(media, media.getDestination(), getApplicationContext());
            }

            Intent doneIntent = new Intent("test");
            doneIntent.putExtra("type", 1);
            doneIntent.putExtra("uploadMessage", media);
            doneIntent.putExtra("uploadStatus", 3);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(doneIntent);

            if (!uploadSucceeded) {
                allQueuedUploadsCompleted = false;
                return false;
            }

            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                return false;
            }
            if (!AppUtils.isStorageReady(getApplicationContext(), false)) {
                return false;
            }
        }
    }

    /**
     * Downloads note files from noteMediaDao, a NoteStore, through downloadNoteFile. Each failure
     * raises the note's failure count and turns the result false, and the loop then asks the store
     * for the next note.
     */
    private boolean downloadArticleMediaQueue() {
        boolean allPendingDownloadsCompleted = true;
        while (true) {
            ArticleMediaRecord media = this.noteMediaDao.getFirstDownloadableNote();
            if (media == null) {
                return allPendingDownloadsCompleted;
            }

            if (!downloadNoteFile(media)) {
                this.noteMediaDao.incrementDownloadFailureCount(media.getLocalId(), media.getMediaId());
                allPendingDownloadsCompleted = false;
            }

            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                return false;
            }

            if (!AppUtils.isStorageReady(getApplicationContext(), false)) {
                return false;
            }

        }
    }

    /**
     * Uploads finalized note files through uploadNoteFile. It stops with true when the queue is
     * empty or a locked online form exists, and with false on the first failure or when Wi-Fi,
     * network or storage is lost. Unlike the form and section upload passes, it sends no error
     * broadcasts.
     */
    private boolean uploadArticleMediaQueue() {
        String uploadVia = this.preferences.getString("uploadVia");

        boolean changeConnectionWifi = "wifi".equals(uploadVia);
        boolean isConnectedToWifi = AppUtils.isWifiConnected(getApplicationContext());
        boolean runOnlyOnWifi = (changeConnectionWifi && isConnectedToWifi) || ("any".equals(uploadVia));
        boolean allQueuedUploadsCompleted = true;

        FormRepository dao = FormRepository.getInstance(getApplicationContext());
        while (true) {
            ArticleMediaRecord media = this.noteMediaDao.getFirstFinalizedNoteForUpload(runOnlyOnWifi);
            if (media == null || dao.hasLockedOnlineForm()) {
                return allQueuedUploadsCompleted;
            }

            boolean connectedToWifiNow = AppUtils.isWifiConnected(getApplicationContext());
            if (changeConnectionWifi && isConnectedToWifi && !connectedToWifiNow) {
                return false;
            }

            boolean uploadSucceeded = uploadNoteFile(media, runOnlyOnWifi);
            if (!uploadSucceeded) {
                allQueuedUploadsCompleted = false;
                return false;
            }

            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                return false;
            }
            if (!AppUtils.isStorageReady(getApplicationContext(), false)) {
                return false;
            }
        }
    }

    /**
     * Downloads pending quick link media through downloadPhotoFile and raises the failure count of
     * each record that fails. onHandleWork ignores the result, so failures here never cause
     * another round.
     */
    private boolean downloadPhotoMediaQueue() {
        boolean allPendingDownloadsCompleted = true;
        while (true) {
            QuickLinksCompressedMedia media = this.quickLinkMediaStore.getFirstPendingDownload();
            if (media == null) {
                return allPendingDownloadsCompleted;
            }

            if (!downloadPhotoFile(media)) {
                this.quickLinkMediaStore.incrementFailureCount(media.getLocalId(), media.getMediaId());
                allPendingDownloadsCompleted = false;
            }

            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                return false;
            }

            if (!AppUtils.isStorageReady(getApplicationContext(), false)) {
                return false;
            }
        }
    }

    /**
     * Downloads pending section attachments through downloadSectionMediaFile. Each success sends
     * the same "download" broadcast with percentage 100 that form files get, keyed by localId and
     * fieldSpecId.
     */
    private boolean downloadSectionMediaQueue() {
        boolean allPendingDownloadsCompleted = true;
        while (true) {
            Attachment media = this.sectionFileStore.getFirstPendingDownload();
            if (media == null) {
                return allPendingDownloadsCompleted;
            }

            if (!downloadSectionMediaFile(media)) {
                this.sectionFileStore.incrementDownloadFailure(media.getLocalId(), media.getMediaId());
                allPendingDownloadsCompleted = false;
            } else {
                Intent intent = new Intent();
                intent.setAction("download");
                intent.putExtra("localId", media.getLocalId());
                intent.putExtra("fieldSpecId", media.getFieldSpecId());
                intent.putExtra("percentage", 100);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }

            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                return false;
            }

            if (!AppUtils.isStorageReady(getApplicationContext(), false)) {
                return false;
            }
        }
    }

    /**
     * Mirrors uploadFormMediaQueue for section attachments. It takes records from sectionFileStore
     * and sends them through uploadSectionMedia, with the same start, done and error broadcasts.
     */
    private boolean uploadSectionMediaQueue() {
        String uploadVia = this.preferences.getString("uploadVia");
        boolean changeConnectionWifi = "wifi".equals(uploadVia);
        boolean isConnectedToWifi = AppUtils.isWifiConnected(getApplicationContext());
        boolean runOnlyOnWifi = (changeConnectionWifi && isConnectedToWifi) || ("any".equals(uploadVia));
        boolean allQueuedUploadsCompleted = true;

        while (true) {
            Attachment media = this.sectionFileStore.getFirstFinalizedUpload(runOnlyOnWifi);
            if (media == null) {
                return allQueuedUploadsCompleted;
            }

            boolean isSingleFormFile = this.formRepository.isOnlineForm(media.getFormId());
            // Records of a form with no remote id are held back while isCurrentFormLocked is true.
            // The form pass makes the same check with isCurrentFormBlocked.
            if (media != null && media.getRemoteFormId() == null && this.formRepository.isCurrentFormLocked()) {
                return allQueuedUploadsCompleted;
            }

            boolean connectedToWifiNow = AppUtils.isWifiConnected(getApplicationContext());
            if (changeConnectionWifi && isConnectedToWifi && !connectedToWifiNow) {
                String errorMessage = getResources().getString(R.string.network_not_available);
                broadcastUploadError(errorMessage, isSingleFormFile);
                return false;
            }

            if (isSingleFormFile) {
                Intent startIntent = new Intent("in.dorsanex.effortplus.MEDIA_UPLOAD_START");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(startIntent);
            }

            boolean uploadSucceeded = uploadSectionMedia(media, runOnlyOnWifi, isSingleFormFile);
            if (uploadSucceeded) {
                if (isSingleFormFile) {
                    Intent doneIntent = new Intent("in.dorsanex.effortplus.MEDIA_UPLOAD_DONE");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(doneIntent);
                }
            } else {
                String errorMessage = getResources().getString(R.string.network_not_available);
                broadcastUploadError(errorMessage, isSingleFormFile);
                allQueuedUploadsCompleted = false;
                return false;
            }

            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                String errorMessage = getResources().getString(R.string.network_not_available);
                broadcastUploadError(errorMessage, isSingleFormFile);
                return false;
            }

            if (!AppUtils.isStorageReady(getApplicationContext(), false)) {
                String errorMessage = "SD card not mounted";
                broadcastUploadError(errorMessage, isSingleFormFile);
                return false;
            }
        }
    }

    /**
     * Uploads media attached to start/stop work records, stopping with false at the first failure.
     * When the queue is empty the result also depends on the device: no network or unready storage
     * gives false, otherwise the result so far. For example, an empty queue with storage not ready
     * makes onHandleWork end the run without another round.
     */
    private boolean uploadArticleFiles() {
        String uploadVia = this.preferences.getString("uploadVia");
        boolean changeConnectionWifi = "wifi".equals(uploadVia);
        boolean isConnectedToWifi = AppUtils.isWifiConnected(getApplicationContext());
        boolean runOnlyOnWifi = (changeConnectionWifi && isConnectedToWifi) || ("any".equals(uploadVia));
        boolean allQueuedUploadsCompleted = true;

        while (true) {
            StartWorkStopWorkLocation media = this.startWorkStopWorkDao.getFirstMediaPendingRecord(runOnlyOnWifi);
            if (media == null) {
                if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                    return false;
                }
                if (AppUtils.isStorageReady(getApplicationContext(), false)) {
                    return allQueuedUploadsCompleted;
                }
                return false;
            }

            boolean connectedToWifiNow = AppUtils.isWifiConnected(getApplicationContext());
            boolean uploadSucceeded = uploadArticleFile(media, runOnlyOnWifi);
            if (!uploadSucceeded) {
                allQueuedUploadsCompleted = false;
                return false;
            }

            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                return false;
            }
            if (!AppUtils.isStorageReady(getApplicationContext(), false)) {
                return false;
            }
        }
    }

    /**
     * Sends MEDIA_UPLOAD_ERROR to local receivers, with the message text in the "error" extra.
     */
    private void broadcastUploadError(String message, boolean isSingleFormFile) {
        Intent errorIntent = new Intent("in.dorsanex.effortplus.MEDIA_UPLOAD_ERROR");
        errorIntent.putExtra("error", message);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(errorIntent);
    }

    /**
     * Uploads one form file as a single-part POST and records the result on the record. It returns
     * true when there is nothing to send, when the file is missing, empty or has no checksum, or
     * when the server answers 200 with a mediaId. Otherwise it returns false with mediaId and
     * percentage cleared. The form is marked dirty after every attempt that reaches the request.
     */
    private boolean uploadFormMedia(final MediaValue media, boolean runOnlyOnWifi, boolean isSingleFormFile) {
        final String mediaFilePath = media.getLocalMediaPath();
        // A record without a local path counts as done, and the store is not touched.
        if (TextUtils.isEmpty(mediaFilePath)) {
            return true;
        }

        File file = new File(mediaFilePath);
        if (!file.exists()) {
            // file has been deleted, or is unavailable due to SD card issue.
            media.setLocalMediaPath(null);
            // The value -2 is stored in place of a server id for a file that can no longer be
            // sent. The cleared path and this marker are saved together.
            media.setMediaId(-2L);
            this.formFileRepository.saveFormFile(media);
            return true;
        }

        String employeeId = this.preferences.getString("employeeId");
        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon()
                .appendEncodedPath("media/upload/part" + "/" + employeeId);
        AppUtils.appendCommonParams(getApplicationContext(), builder, true);

        String fileName = file.getName();
        String checksum = AppUtils.computeChecksum(mediaFilePath);
        // A checksum that AppUtils could not compute, or a zero-length file, gets the same -2
        // handling as a missing file. The user is also shown a notification.
        if (TextUtils.isEmpty(checksum) || (file.exists() && file.length() == 0)) {
            media.setLocalMediaPath(null);
            media.setMediaId(-2L);
            this.formFileRepository.saveFormFile(media);

            // Show a warning message
            AppUtils.showNotification(getApplicationContext(), "Media Issue",
                    "Media file is corrupted");
            return true;
        }

        // The whole file goes as part 1 of 1, so the part checksum and the final checksum are the
        // same value. fileId is the record's local id; for example, localId 57 gives fileId=57.
        builder.appendQueryParameter("fileName", fileName)
                .appendQueryParameter("contentType", media.getContentType())
                .appendQueryParameter("partChecksum", checksum)
                .appendQueryParameter("finalChecksum", checksum)
                .appendQueryParameter("fileId", "" + media.getLocalId())
                .appendQueryParameter("partNo", "1")
                .appendQueryParameter("totalPart", "1");

        String url = builder.build().toString();
        url = AppUtils.prepareUrl(url, "");
        // The final URL is stored under a fixed key in apiResponseDao, and the response body is
        // stored under a matching key after the call.
        this.apiResponseDao.saveResponse("media_upload_form_url", url);

        okhttp3.OkHttpClient client = AppUtils.getHttpClient(getBaseContext());
        // The listener keeps the shared flags current and writes the percentage onto the record
        // passed in. It never calls the store; the percentage is cleared again before each save
        // below.
        ProgressRequestBody.ProgressListener progressListener = new ProgressRequestBody.ProgressListener() {
            @Override
            public void onProgress(long progress, long total) {
                uploadProgressActive = true;

                if (!serviceActive) {
                    uploadProgressActive = false;
                    return;
                }

                // The percentage is bytes written times 100 divided by the total, truncated. For
                // example, 512 of 2,048 bytes gives 25, and 2,047 of 2,048 gives 99.
                int percentage = (int) (progress * 100 / total);
                if (percentage > 100) {
                    uploadProgressActive = false;
                    percentage = 100;
                }

                media.setTransferPercentage(percentage);
            }
        };
        // Wraps the file body so that each chunk passing through the request sink reports its
        // running byte count to the listener.
        ProgressRequestBody body = new ProgressRequestBody(RequestBody.create(jpegType, file), progressListener);
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        requestBuilder.post(body);
        requestBuilder.url(url);

        okhttp3.Request request = requestBuilder.build();
        Response response;
        try {
            response = client.newCall(request).execute();
            // ResponseBody.string reads the whole body and closes it. An I/O error while reading
            // takes the IOException branch below.
            String json = response.body().string();
            this.apiResponseDao.saveResponse("media_upload_form_response_json", json);
            int statusCode = response.code();
            // Success needs both status 200 and a numeric mediaId in the JSON. For example, 200
            // with {"mediaId":9051} gives 9051, while 200 with an object lacking mediaId, or any
            // 500 answer, gives null and the failure branch.
            Long mediaId = statusCode == 200 ? parseMediaId(json) : null;
            if (mediaId == null) {
                media.setTransferPercentage(null);
                media.setMediaId(null);

                // The form is marked dirty on failure as well as on success.
                formRepository.setDirty(media.getFormId(), true);

                this.formFileRepository.saveFormFile(media);
                return false;
            } else {
                // upload success
                media.setTransferPercentage(null);
                media.setMediaId(mediaId);

                formRepository.setDirty(media.getFormId(), true);

                this.formFileRepository.saveFormFile(media);
                // Online forms skip the sync here; the queue pass broadcasts MEDIA_UPLOAD_DONE for
                // them instead.
                if (!isSingleFormFile) {
                    String service = "SyncService calling from BFTS. ";
                    EffortApplication.log("sync_log: ", service + "uploadformFile");
                    AppUtils.startSync(getApplicationContext(), "BftsUploadFormFile");
                }
            }
        } catch (java.io.IOException e) {
            media.setMediaId(null);
            media.setTransferPercentage(null);

            formRepository.setDirty(media.getFormId(), true);

            this.formFileRepository.saveFormFile(media);
            return false;
        } catch (IllegalStateException e) {
            media.setMediaId(null);
            media.setTransferPercentage(null);

            formRepository.setDirty(media.getFormId(), true);

            this.formFileRepository.saveFormFile(media);
            return false;
        } finally {
            // System.gc runs after every upload attempt that reached the request, whatever its
            // outcome.
            System.gc();
        }
        return true;
    }

    /**
     * Performs the same single-part upload for an MQTT message's media. The server id is stored as
     * a string, so 9051 becomes "9051", and every success starts a sync. An answer without a
     * mediaId sets uploaded to null and writes with updateTransferProgress, while an exception
     * sets uploaded to false and writes with save.
     */
    private boolean uploadNoteMedia(final MqttMessageDto media, boolean runOnlyOnWifi) {
        final String mediaFilePath = media.getLocalMediaPath();
        if (TextUtils.isEmpty(mediaFilePath)) {
            return true;
        }

        File file = new File(mediaFilePath);
        // A missing file only loses its path; no -2 marker is stored, unlike form files. The call
        // still counts as a success, so the caller goes on to publish the message.
        if (!file.exists()) {
            // file has been deleted, or is unavailable due to SD card issue.
            media.setLocalMediaPath(null);
            this.mqttMessagesDao.save(media);
            return true;
        }

        String employeeId = this.preferences.getString("employeeId");
        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon()
                .appendEncodedPath("media/upload/part" + "/" + employeeId);
        AppUtils.appendCommonParams(getApplicationContext(), builder, true);

        String fileName = file.getName();
        String checksum = AppUtils.computeChecksum(mediaFilePath);
        // A failed checksum or a zero-length file also only clears the path, shows the
        // corrupted-media notification and returns true.
        if (TextUtils.isEmpty(checksum) || (file.exists() && file.length() == 0)) {
            media.setLocalMediaPath(null);
            this.mqttMessagesDao.save(media);

            // Show a warning message
            AppUtils.showNotification(getApplicationContext(), "Media Issue",
                    "Media file is corrupted");
            return true;
        }

        builder.appendQueryParameter("fileName", fileName)
                .appendQueryParameter("contentType", media.getContentType())
                .appendQueryParameter("partChecksum", checksum)
                .appendQueryParameter("finalChecksum", checksum)
                .appendQueryParameter("fileId", "" + media.getLocalId())
                .appendQueryParameter("partNo", "1")
                .appendQueryParameter("totalPart", "1");

        String url = builder.build().toString();
        url = AppUtils.prepareUrl(url, "");
        this.apiResponseDao.saveResponse("media_upload_note_url", url);

        okhttp3.OkHttpClient client = AppUtils.getHttpClient(getBaseContext());
        ProgressRequestBody.ProgressListener progressListener = new ProgressRequestBody.ProgressListener() {
            @Override
            public void onProgress(long progress, long total) {
                uploadProgressActive = true;

                if (!serviceActive) {
                    uploadProgressActive = false;
                    return;
                }

                int percentage = (int) (progress * 100 / total);
                if (percentage > 100) {
                    uploadProgressActive = false;
                    percentage = 100;
                }
                media.setTransferPercentage(percentage);
                formFileRepository.getFirstFinalizedFormFile(runOnlyOnWifi);
            }
        };
        ProgressRequestBody body = new ProgressRequestBody(RequestBody.create(jpegType, file), progressListener);
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        requestBuilder.post(body);
        requestBuilder.url(url);

        okhttp3.Request request = requestBuilder.build();
        Response response;
        try {
            response = client.newCall(request).execute();
            String json = response.body().string();
            this.apiResponseDao.saveResponse("media_upload_note_response_json", json);
            int statusCode = response.code();
            Long mediaId = statusCode == 200 ? parseMediaId(json) : null;
            if (mediaId == null) {
                media.setTransferPercentage(null);
                media.setMediaId(null);
                media.setUploaded(null);
                this.mqttMessagesDao.updateTransferProgress(media);
                return false;
            } else {
                // upload success
                media.setTransferPercentage(null);
                // The message type holds its media id as a string, hence the concatenation with an
                // empty string.
                media.setMediaId("" + mediaId);
                media.setUploaded(true);
                this.mqttMessagesDao.updateTransferProgress(media);
                String service = "SyncService calling from BFTS. ";
                EffortApplication.log("sync_log: ", service + "uploadMqttFile");
                AppUtils.startSync(getApplicationContext(), "BftsUploadMqttFile");
            }
        } catch (java.io.IOException e) {
            media.setMediaId(null);
            media.setTransferPercentage(null);
            media.setUploaded(false);
            this.mqttMessagesDao.save(media);
            return false;
        } catch (IllegalStateException e) {
            media.setMediaId(null);
            media.setTransferPercentage(null);
            media.setUploaded(false);
            this.mqttMessagesDao.save(media);
            return false;
        } finally {
            System.gc();
        }
        return true;
    }

    /**
     * Uploads one note's file with the same single-part request. Its note_upload_started broadcast
     * goes out before any check, so it is sent even for a note with no local path. A success sets
     * uploaded to true, stores the server id and starts a sync.
     */
    private boolean uploadNoteFile(final ArticleMediaRecord note, boolean runOnlyOnWifi) {
        Intent startIntent = new Intent("in.dorsanex.effortplus.note_upload_started");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(startIntent);

        final String mediaFilePath = note.getLocalMediaPath();
        if (TextUtils.isEmpty(mediaFilePath)) {
            return true;
        }

        File file = new File(mediaFilePath);
        if (!file.exists()) {
            // file has been deleted, or is unavailable due to SD card issue.
            note.setLocalMediaPath(null);
            this.noteMediaDao.saveNote(note, null);
            return true;
        }

        String employeeId = this.preferences.getString("employeeId");
        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon()
                .appendEncodedPath("media/upload/part" + "/" + employeeId);
        AppUtils.appendCommonParams(getApplicationContext(), builder, true);

        String fileName = file.getName();
        String checksum = AppUtils.computeChecksum(mediaFilePath);
        if (TextUtils.isEmpty(checksum) || (file.exists() && file.length() == 0)) {
            note.setLocalMediaPath(null);
            this.noteMediaDao.saveNote(note, null);

            // Show a warning message
            AppUtils.showNotification(getApplicationContext(), "Media Issue",
                    "Media file is corrupted");
            return true;
        }

        builder.appendQueryParameter("fileName", fileName)
                .appendQueryParameter("contentType", note.getContentType())
                .appendQueryParameter("partChecksum", checksum)
                .appendQueryParameter("finalChecksum", checksum)
                .appendQueryParameter("fileId", "" + note.getLocalId())
                .appendQueryParameter("partNo", "1")
                .appendQueryParameter("totalPart", "1");

        String url = builder.build().toString();
        url = AppUtils.prepareUrl(url, "");
        this.apiResponseDao.saveResponse("media_upload_note_url", url);

        okhttp3.OkHttpClient client = AppUtils.getHttpClient(getBaseContext());
        ProgressRequestBody.ProgressListener progressListener = new ProgressRequestBody.ProgressListener() {
            @Override
            public void onProgress(long progress, long total) {
                uploadProgressActive = true;

                if (!serviceActive) {
                    uploadProgressActive = false;
                    return;
                }

                int percentage = (int) (progress * 100 / total);
                if (percentage > 100) {
                    uploadProgressActive = false;
                    percentage = 100;
                }
                note.setTransferPercentage(percentage);
                formFileRepository.getFirstFinalizedFormFile(runOnlyOnWifi);
            }
        };
        ProgressRequestBody body = new ProgressRequestBody(RequestBody.create(jpegType, file), progressListener);
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        requestBuilder.post(body);
        requestBuilder.url(url);

        okhttp3.Request request = requestBuilder.build();
        Response response;
        try {
            response = client.newCall(request).execute();
            String json = response.body().string();
            this.apiResponseDao.saveResponse("media_upload_note_response_json", json);
            int statusCode = response.code();
            Long mediaId = statusCode == 200 ? parseMediaId(json) : null;
            if (mediaId == null) {
                note.setTransferPercentage(null);
                note.setMediaId(null);
                // A server answer without a mediaId leaves uploaded as null and saves through
                // updateTransferState. The exception branches below set uploaded to false and call
                // saveNote instead.
                note.setUploaded(null);
                this.noteMediaDao.updateTransferState(note);
                return false;
            } else {
                // upload success
                note.setTransferPercentage(null);
                note.setMediaId(mediaId);
                note.setUploaded(true);
                this.noteMediaDao.updateTransferState(note);
                String service = "SyncService calling from BFTS. ";
                EffortApplication.log("sync_log: ", service + "uploadNoteFile");
                AppUtils.startSync(getApplicationContext(), "BftsUploadNoteFile");
            }
        } catch (java.io.IOException e) {
            note.setMediaId(null);
            note.setTransferPercentage(null);
            note.setUploaded(false);
            this.noteMediaDao.saveNote(note, null);
            return false;
        } catch (IllegalStateException e) {
            note.setMediaId(null);
            note.setTransferPercentage(null);
            note.setUploaded(false);
            this.noteMediaDao.saveNote(note, null);
            return false;
        } finally {
            System.gc();
        }
        return true;
    }

    /**
     * Mirrors uploadFormMedia for section attachments. It writes through sectionFileStore, marks
     * the owning form dirty after every attempt, and stores -2 for files that cannot be sent.
     */
    private boolean uploadSectionMedia(final Attachment media, boolean runOnlyOnWifi, boolean isSingleFormFile) {
        final String mediaFilePath = media.getLocalMediaPath();
        if (TextUtils.isEmpty(mediaFilePath)) {
            return true;
        }

        File file = new File(mediaFilePath);
        if (!file.exists()) {
            // file has been deleted, or is unavailable due to SD card issue.
            media.setLocalMediaPath(null);
            media.setMediaId(-2L);
            this.sectionFileStore.saveSectionFile(media);
            return true;
        }

        String employeeId = this.preferences.getString("employeeId");
        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon()
                .appendEncodedPath("media/upload/part" + "/" + employeeId);
        AppUtils.appendCommonParams(getApplicationContext(), builder, true);

        String fileName = file.getName();
        String checksum = AppUtils.computeChecksum(mediaFilePath);
        if (TextUtils.isEmpty(checksum) || (file.exists() && file.length() == 0)) {
            media.setLocalMediaPath(null);
            media.setMediaId(-2L);
            this.sectionFileStore.saveSectionFile(media);

            // Show a warning message
            AppUtils.showNotification(getApplicationContext(), "Media Issue",
                    "Media file is corrupted");
            return true;
        }

        builder.appendQueryParameter("fileName", fileName)
                .appendQueryParameter("contentType", media.getContentType())
                .appendQueryParameter("partChecksum", checksum)
                .appendQueryParameter("finalChecksum", checksum)
                .appendQueryParameter("fileId", "" + media.getLocalId())
                .appendQueryParameter("partNo", "1")
                .appendQueryParameter("totalPart", "1");

        String url = builder.build().toString();
        url = AppUtils.prepareUrl(url, "");
        this.apiResponseDao.saveResponse("media_upload_section_url", url);

        okhttp3.OkHttpClient client = AppUtils.getHttpClient(getBaseContext());
        ProgressRequestBody.ProgressListener progressListener = new ProgressRequestBody.ProgressListener() {
            @Override
            public void onProgress(long progress, long total) {
                uploadProgressActive = true;

                if (!serviceActive) {
                    uploadProgressActive = false;
                    return;
                }

                int percentage = (int) (progress * 100 / total);
                if (percentage > 100) {
                    uploadProgressActive = false;
                    percentage = 100;
                }

                media.setTransferPercentage(percentage);
            }
        };
        ProgressRequestBody body = new ProgressRequestBody(RequestBody.create(jpegType, file), progressListener);
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        requestBuilder.post(body);
        requestBuilder.url(url);

        okhttp3.Request request = requestBuilder.build();
        Response response;
        try {
            response = client.newCall(request).execute();
            String json = response.body().string();
            this.apiResponseDao.saveResponse("media_upload_section_response_json", json);
            int statusCode = response.code();
            Long mediaId = statusCode == 200 ? parseMediaId(json) : null;
            if (mediaId == null) {
                media.setTransferPercentage(null);
                media.setMediaId(null);

                formRepository.setDirty(media.getFormId(), true);

                this.sectionFileStore.saveSectionFile(media);
                return false;
            } else {
                // upload success
                media.setTransferPercentage(null);
                media.setMediaId(mediaId);

                formRepository.setDirty(media.getFormId(), true);

                this.sectionFileStore.saveSectionFile(media);
                // As with form files, only attachments of forms that are not online start a sync
                // after upload.
                if (!isSingleFormFile) {
                    String service = "SyncService calling from BFTS. ";
                    EffortApplication.log("sync_log: ", service + "uploadSectionFile");
                    AppUtils.startSync(getApplicationContext(), "BftsUploadSectionFile");
                }
            }
        } catch (java.io.IOException e) {
            media.setMediaId(null);
            media.setTransferPercentage(null);
            formRepository.setDirty(media.getFormId(), true);
            this.sectionFileStore.saveSectionFile(media);
            return false;
        } catch (IllegalStateException e) {
            media.setMediaId(null);
            media.setTransferPercentage(null);
            formRepository.setDirty(media.getFormId(), true);
            this.sectionFileStore.saveSectionFile(media);
            return false;
        } finally {
            System.gc();
        }
        return true;
    }

    /**
     * Uploads the media of a start/stop work record. A success stores the server id, the current
     * time as upload time and uploaded=true, and starts no sync. A bad answer or an I/O failure
     * clears mediaId and saves, while an IllegalStateException returns false without writing the
     * record.
     */
    private boolean uploadArticleFile(final StartWorkStopWorkLocation note, boolean runOnlyOnWifi) {
        final String mediaFilePath = note.getLocalMediaPath();
        if (TextUtils.isEmpty(mediaFilePath)) {
            return true;
        }

        File file = new File(mediaFilePath);
        if (!file.exists()) {
            // file has been deleted, or is unavailable due to SD card issue.
            note.setLocalMediaPath(null);
            this.startWorkStopWorkDao.saveStartWork(note, null);
            return true;
        }

        String employeeId = this.preferences.getString("employeeId");
        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon()
                .appendEncodedPath("media/upload/part" + "/" + employeeId);
        AppUtils.appendCommonParams(getApplicationContext(), builder, true);

        String fileName = file.getName();
        String checksum = AppUtils.computeChecksum(mediaFilePath);
        if (TextUtils.isEmpty(checksum) || (file.exists() && file.length() == 0)) {
            note.setLocalMediaPath(null);
            this.startWorkStopWorkDao.saveStartWork(note, null);

            // Show a warning message
            AppUtils.showNotification(getApplicationContext(), "Media Issue",
                    "Media file is corrupted");
            return true;
        }

        // contentType is passed as null and fileId as an empty string; the remaining parameters
        // match the other uploads.
        builder.appendQueryParameter("fileName", fileName)
                .appendQueryParameter("contentType", null)
                .appendQueryParameter("partChecksum", checksum)
                .appendQueryParameter("finalChecksum", checksum)
                .appendQueryParameter("fileId", "")
                .appendQueryParameter("partNo", "1")
                .appendQueryParameter("totalPart", "1");

        String url = builder.build().toString();
        url = AppUtils.prepareUrl(url, "");
        this.apiResponseDao.saveResponse("media_upload_form_url", url);

        okhttp3.OkHttpClient client = AppUtils.getHttpClient(getBaseContext());
        ProgressRequestBody.ProgressListener progressListener = new ProgressRequestBody.ProgressListener() {
            @Override
            public void onProgress(long progress, long total) {
                // This listener only maintains the shared flags and records no percentage on the
                // record.
                uploadProgressActive = true;

                if (!serviceActive) {
                    uploadProgressActive = false;
                    return;
                }

                if ((int) (progress * 100 / total) > 100) {
                    uploadProgressActive = false;
                }
            }
        };
        ProgressRequestBody body = new ProgressRequestBody(RequestBody.create(jpegType, file), progressListener);
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        requestBuilder.post(body);
        requestBuilder.url(url);

        okhttp3.Request request = requestBuilder.build();
        Response response;
        try {
            response = client.newCall(request).execute();
            String json = response.body().string();
            this.apiResponseDao.saveResponse("media_upload_form_response_json", json);
            int statusCode = response.code();
            Long mediaId = statusCode == 200 ? parseMediaId(json) : null;
            if (mediaId == null) {
                note.setMediaId(null);
                this.startWorkStopWorkDao.saveStartWork(note, null);
                return false;
            } else {
                // upload success
                Date date = new Date();
                note.setMediaId(mediaId);
                note.setUploadedTime(date);
                note.setUploaded(true);
                this.startWorkStopWorkDao.saveStartWork(note, null);
            }
            // Returned inside the try block, so the finally block runs before the caller sees the
            // result.
            return true;
        } catch (java.io.IOException e) {
            note.setMediaId(null);
            this.startWorkStopWorkDao.saveStartWork(note, null);
            return false;
        } catch (IllegalStateException e) {
            return false;
        } finally {
            System.gc();
        }
    }

    /**
     * Downloads an article's media into the path that Utils.getArticleFilePath builds from the
     * media id, subtype and article name. The data is copied in chunks, and once more than a
     * second has passed since lastupdate, the article is re-read to check whether its download is
     * still requested. Completion saves the path, size and mime type and clears the request.
     */
    private boolean downloadArticle(Article article) {
        Intent startIntent = new Intent("in.dorsanex.effortplus.article_download_started");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(startIntent);

        String employeeId = this.preferences.getString("employeeId");
        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon()
                .appendEncodedPath("media/get" + "/" + article.getMediaId() + "/" + employeeId);
        AppUtils.appendCommonParams(getApplicationContext(), builder, true);
        String url = AppUtils.prepareUrl(builder.build().toString(), "");

        okhttp3.OkHttpClient client = AppUtils.getHttpClient(getBaseContext());
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        requestBuilder.url(url);
        okhttp3.Request request = requestBuilder.build();

        Response response = null;
        // Each read takes at most 65,536 bytes.
        final int responseMaxLength = 65536;
        final int progressUpdateInterval = 1000;

        InputStream in = null;
        OutputStream out = null;
        String uploadedFilePath = null;
        try {
            response = client.newCall(request).execute();
            // A non-200 answer closes the response to release the connection and returns false, so
            // downloadArticles raises the article's failure count.
            if (response.code() != 200) {
                response.close();
                return false;
            }

            in = response.body().byteStream();

            MediaType mediaType = response.body().contentType();
            // The mime type is built from the type and subtype only, so parameters are dropped:
            // "image/png; q=1" becomes "image/png".
            String mimeType = mediaType.type() + "/" + mediaType.subtype();
            long contentLength = response.body().contentLength();

            uploadedFilePath = Utils.getArticleFilePath(article.getMediaId(), mediaType.subtype(), getApplicationContext(), article.getName());
            String directoryPath = (new File(uploadedFilePath)).getParent();
            File destinationFile = new File(directoryPath);
            // If the directories cannot be created, opening the FileOutputStream below throws
            // FileNotFoundException, an IOException, which takes the failure branch.
            if (!destinationFile.exists()) {
                destinationFile.mkdirs();
            }
            out = new FileOutputStream(uploadedFilePath);
            byte[] buf = new byte[responseMaxLength];
            long lastupdate = System.currentTimeMillis();

            int c = 0;
            int len = 0;
            boolean deleteExisting = false;
            while ((c = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, c);
                len += c;
                long now = System.currentTimeMillis();
                if (now - lastupdate > progressUpdateInterval) {
                    // The article is reloaded so that a change made elsewhere during the copy,
                    // such as a withdrawn download request, is seen.
                    article = articleDao.getById(article.getLocalId());
                    // stop when the download is no longer requested
                    if (article.getDownloadRequested() == null || !article.getDownloadRequested()) {
                        deleteExisting = true;
                        break;
                    }
                    // len counts the bytes copied so far; for example, 3,276,800 of 6,553,600
                    // gives 50. Converting to double before multiplying keeps len * 100 from
                    // overflowing an int.
                    int percentage = (int) ((double) len * 100 / contentLength);
                    article.setTransferPercentage(percentage);
                    articleDao.update(article);
                }
            }
            // On a withdrawn download only the in-memory path is cleared and nothing is saved, so
            // the store keeps what the last progress update wrote.
            if (deleteExisting) {
                article.setLocalMediaPath(null);
            } else {
                article.setLocalMediaPath(uploadedFilePath);
                article.setMediaSize(contentLength);
                article.setMimeType(mimeType);
                article.setDownloadRequested(null);
                article.setTransferPercentage(null);

                articleDao.save(article);
            }
            // A withdrawn download also returns true, so downloadArticles does not raise the
            // failure count for it.
            return true;
        } catch (java.io.IOException e) {
            // The article here is the last copy read from the store, or the original object if no
            // progress step ran.
            article.setTransferPercentage(null);
            article.setLocalMediaPath(null);

            articleDao.save(article);

            if (uploadedFilePath != null) {
                // delete the target file if it exists
                File file = new File(uploadedFilePath);
                // The partial file is deleted, so a later attempt does not find a truncated file
                // at the target path.
                file.delete();
            }
            return false;
        } finally {
            // The streams are closed here whether the copy finished, broke off or failed. Errors
            // from close are swallowed so they cannot replace the method's result.
            if (in != null) {
                try {
                    in.close();
                } catch (java.io.IOException e) {
                    // ignored
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (java.io.IOException e) {
                    // ignored
                }
            }
            System.gc();
        }
    }

    /**
     * Downloads an employee's image by imageMediaId into the path that
     * AppUtils.getMediaPathForMediaId builds from the media id and subtype. Progress steps re-read
     * the employee and write the percentage with updateProgress. Completion saves the path, size
     * and mime type, and an I/O failure clears the path and deletes the partial file.
     */
    private boolean downloadEmployeeImage(Employee employee) {
        Intent startIntent = new Intent("in.dorsanex.effortplus.emp_image_started");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(startIntent);

        String employeeId = this.preferences.getString("employeeId");
        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon()
                .appendEncodedPath("media/get" + "/" + employee.getImageMediaId() + "/" + employeeId);
        AppUtils.appendCommonParams(getApplicationContext(), builder, true);
        String url = AppUtils.prepareUrl(builder.build().toString(), "");

        okhttp3.OkHttpClient client = AppUtils.getHttpClient(getBaseContext());
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();

        // Unlike the other downloads, the URL is passed through HttpUrl.parse before being set. There is
        // no cancellation check in this loop.
        requestBuilder.url(okhttp3.HttpUrl.parse(url));
        okhttp3.Request request = requestBuilder.build();

        Response response = null;
        final int responseMaxLength = 1024 * 64;
        final int progressUpdateInterval = 1000;

        InputStream in = null;
        OutputStream out = null;
        String uploadedFilePath = null;
        try {
            response = client.newCall(request).execute();

            if (response.code() != 200) {
                response.close();
                return false;
            }

            in = response.body().byteStream();
            MediaType mediaType = response.body().contentType();
            String mimeType = mediaType.type() + "/" + mediaType.subtype();
            long contentLength = response.body().contentLength();

            // The file is named from the media id and the response's subtype, so an image/png
            // answer uses the subtype "png".
            uploadedFilePath = AppUtils.getMediaPathForMediaId(getApplicationContext(), employee.getImageMediaId(), mediaType.subtype());
            File destinationFile = new File(uploadedFilePath);
            String directoryPath = destinationFile.getParent();

            File emp = new File(directoryPath);
            if (!emp.exists()) {
                emp.mkdirs();
            }
            out = new FileOutputStream(uploadedFilePath);
            byte[] buf = new byte[responseMaxLength];
            long lastupdate = System.currentTimeMillis();

            int c = 0;
            int len = 0;
            while ((c = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, c);
                len += c;
                long now = System.currentTimeMillis();
                if (now - lastupdate > progressUpdateInterval) {
                    // Re-reading replaces the local reference, so the final save writes onto the
                    // most recently stored copy of the employee.
                    employee = this.employeeImageDao.getById(employee.getLocalId());

                    // The percentage is computed as in the other downloads; for example, 32,768 of
                    // 131,072 bytes gives 25.
                    int percentage = (int) ((double) len * 100 / contentLength);

                    employee.setTransferPercentage(percentage);
                    this.employeeImageDao.updateProgress(employee);
                }
            }

            employee.setImagePath(uploadedFilePath);
            employee.setImageSize(contentLength);
            employee.setImageMimeType(mimeType);
            employee.setTransferPercentage(null);

            this.employeeImageDao.save(employee);

            return true;
        } catch (java.io.IOException e) {
            employee.setTransferPercentage(null);
            employee.setImagePath(null);

            this.employeeImageDao.save(employee);

            if (uploadedFilePath != null) {
                // delete the target file if it exists
                File file = new File(uploadedFilePath);
                file.delete();
            }
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (java.io.IOException e) {
                    // ignored
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (java.io.IOException e) {
                    // ignored
                }
            }
            System.gc();
        }
    }

    /**
     * Static variant that does not depend on service fields. A non-200 status returns false
     * without writing target. It also returns false on IOException, and in that case the partial
     * target file is deleted.
     */
    public static boolean downloadFile(Context context, String url, String target) {
        // Logs the URL under "file_download_url" exactly as given. Unlike downloadUrlToFile, this
        // method does not pass it through AppUtils.prepareUrl.
        ApiResponseDao apiResponseDao = ApiResponseDao.getInstance(
                context.getApplicationContext());
        apiResponseDao.saveResponse("file_download_url", url);

        okhttp3.OkHttpClient client = AppUtils.getHttpClient(
                context.getApplicationContext());
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        // HttpUrl.parse returns null for a URL it cannot parse, and Request.Builder.url then
        // throws NullPointerException, which is not caught in this method.
        requestBuilder.url(okhttp3.HttpUrl.parse(url));
        okhttp3.Request request = requestBuilder.build();

        Response response = null;
        final int responseMaxLength = 65536;

        InputStream in = null;
        OutputStream out = null;
        try {
            response = client.newCall(request).execute();
            if (response.code() != 200) {
                response.close();
                return false;
            }
            in = response.body().byteStream();
            String mediaType = response.body().contentType().toString();
            long contentLength = response.body().contentLength();

            String directoryPath = (new File(target)).getParent();
            File destinationFile = new File(directoryPath);
            if (!destinationFile.exists()) {
                destinationFile.mkdirs();
            }
            // The target file is created or overwritten, and bytes are copied until end of stream
            // with no progress reporting.
            out = new FileOutputStream(target);
            byte[] buf = new byte[responseMaxLength];

            int c = 0;
            while ((c = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, c);
            }
            return true;
        } catch (java.io.IOException e) {
            if (target != null) {
                // delete the target file if it exists
                File file = new File(target);
                file.delete();
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (java.io.IOException e) {
                    // ignored
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (java.io.IOException e) {
                    // ignored
                }
            }
            System.gc();
        }
        // Reached only after the IOException branch, whose catch block does not return.
        return false;
    }

    /**
     * Instance counterpart of downloadFile. The URL first passes through AppUtils.prepareUrl and
     * is logged through the service's apiResponseDao. onHandleWork uses this method for the logo
     * and the banners.
     */
    private boolean downloadUrlToFile(String url, String target) {
        url = AppUtils.prepareUrl(url, "");
        this.apiResponseDao.saveResponse("file_download_url", url);

        okhttp3.OkHttpClient client = AppUtils.getHttpClient(getBaseContext());
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        requestBuilder.url(okhttp3.HttpUrl.parse(url));
        okhttp3.Request request = requestBuilder.build();

        Response response = null;
        final int responseMaxLength = 65536;

        InputStream in = null;
        OutputStream out = null;
        try {
            response = client.newCall(request).execute();
            if (response.code() != 200) {
                response.close();
                return false;
            }
            in = response.body().byteStream();
            String mediaType = response.body().contentType().toString();
            long contentLength = response.body().contentLength();

            String directoryPath = (new File(target)).getParent();
            File destinationFile = new File(directoryPath);
            if (!destinationFile.exists()) {
                destinationFile.mkdirs();
            }
            out = new FileOutputStream(target);
            byte[] buf = new byte[responseMaxLength];

            int c = 0;
            while ((c = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, c);
            }
            return true;
        } catch (java.io.IOException e) {
            if (target != null) {
                // delete the target file if it exists
                File file = new File(target);
                file.delete();
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (java.io.IOException e) {
                    // ignored
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (java.io.IOException e) {
                    // ignored
                }
            }
            System.gc();
        }
        return false;
    }

    /**
     * Downloads one form file. If the server sends a Content-FileName header, its base name is
     * used for the local file; otherwise the path comes from the media id and subtype. Each
     * progress step re-reads the record, stops if the download was withdrawn, stores the
     * percentage and broadcasts "download_progress". Completion sends a final progress broadcast
     * and saves the path, size and mime type.
     */
    private boolean downloadFormMediaFile(MediaValue media) {
        String employeeId = this.preferences.getString("employeeId");
        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon()
                .appendEncodedPath("media/get" + "/" + media.getMediaId() + "/" + employeeId);
        AppUtils.appendCommonParams(getApplicationContext(), builder, true);
        String url = AppUtils.prepareUrl(builder.build().toString(), "");
        this.apiResponseDao.saveResponse("media_download_form_url", url);

        okhttp3.OkHttpClient client = AppUtils.getHttpClient(getBaseContext());
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        requestBuilder.url(url);
        okhttp3.Request request = requestBuilder.build();

        Response response = null;
        final int responseMaxLength = 65536;
        final int progressUpdateInterval = 1000;

        InputStream in = null;
        OutputStream out = null;
        String uploadedFilePath = null;
        try {
            response = client.newCall(request).execute();
            if (response.code() != 200) {
                response.close();
                return false;
            }
            in = response.body().byteStream();

            String mimeType = null;
            long contentLength = 0;

            MediaType mediaType = response.body().contentType();
            mimeType = mediaType.type() + "/" + mediaType.subtype();
            contentLength = response.body().contentLength();

            // plainFileName keeps only the last path element, so a header of "../../x/report.pdf"
            // becomes "report.pdf". No directory part from the header reaches
            // getMediaPathForFileName.
            String filename = plainFileName(response.header("Content-FileName"));
            if (filename == null || filename.isEmpty()) {
                uploadedFilePath = AppUtils.getMediaPathForMediaId(getApplicationContext(), media.getMediaId(), mediaType.subtype());
            } else {
                uploadedFilePath = AppUtils.getMediaPathForFileName(getApplicationContext(), filename);
            }
            String directoryPath = (new File(uploadedFilePath)).getParent();

            File destinationFile = new File(directoryPath);
            if (!destinationFile.exists()) {
                destinationFile.mkdirs();
            }
            out = new FileOutputStream(uploadedFilePath);
            byte[] buf = new byte[responseMaxLength];
            long lastupdate = System.currentTimeMillis();

            int c = 0;
            int len = 0;
            boolean mediaInvalidated = false;
            while ((c = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, c);
                len += c;
                long now = System.currentTimeMillis();
                if (now - lastupdate > progressUpdateInterval) {
                    // The record is reloaded by local id, so a withdrawn download request made
                    // elsewhere is seen during the copy.
                    media = this.formFileRepository.getById(media.getLocalId());
                    // stop when the download is no longer requested
                    if (media.getDownloadRequested() == null || !media.getDownloadRequested()) {
                        mediaInvalidated = true;
                        break;
                    }

                    // The same percentage goes to the store and to the broadcast; for example,
                    // 1,048,576 of 4,194,304 bytes gives 25.
                    int percentage = (int) ((double) len * 100 / contentLength);
                    media.setTransferPercentage(percentage);
                    this.formFileRepository.updateProgress(media);
                    Intent intent = new Intent();
                    intent.setAction("download_progress");
                    intent.putExtra("localId", media.getLocalId());
                    intent.putExtra("fieldSpecId", media.getFieldSpecId());
                    intent.putExtra("percentage", percentage);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            }
            if (!mediaInvalidated) {

                Intent intent = new Intent();
                intent.setAction("download_progress");
                intent.putExtra("localId", media.getLocalId());
                intent.putExtra("fieldSpecId", media.getFieldSpecId());
                // This sends the last percentage stored on the record, which is that of the latest
                // progress step if one ran. A file copied within the first second sends whatever
                // the record held before the copy.
                intent.putExtra("percentage", media.getTransferPercentage());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                media.setLocalMediaPath(uploadedFilePath);
                media.setMediaSize(contentLength);
                media.setMimeType(mimeType);
                media.setDownloadRequested(null);
                media.setTransferPercentage(null);
                this.formFileRepository.saveFormFile(media);
            } else {
                // A withdrawn download clears only the in-memory path and still returns true. Its
                // caller therefore sends its 100 percent "download" broadcast for it.
                media.setLocalMediaPath(null);
            }
            return true;
        } catch (java.io.IOException e) {
            media.setTransferPercentage(null);
            media.setLocalMediaPath(null);
            this.formFileRepository.saveFormFile(media);
            if (uploadedFilePath != null) {
                // delete the target file if it exists
                File file = new File(uploadedFilePath);
                file.delete();
            }
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (java.io.IOException e) {
                    // ignored
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (java.io.IOException e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Downloads home screen icon media. The data is copied in chunks, and once more than a second
     * has passed the record is re-read by home item id; if its download is no longer requested the
     * copy stops. Completion saves the path, size and mime type.
     */
    private boolean downloadSectionFileContent(HomeScreenIconMedia media) {
        String employeeId = this.preferences.getString("employeeId");
        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon()
                .appendEncodedPath("media/get" + "/" + media.getMediaId() + "/" + employeeId);
        AppUtils.appendCommonParams(getApplicationContext(), builder, true);
        String url = AppUtils.prepareUrl(builder.build().toString(), "");

        okhttp3.OkHttpClient client = AppUtils.getHttpClient(getBaseContext());
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        requestBuilder.url(url);
        okhttp3.Request request = requestBuilder.build();

        Response response = null;
        final int responseMaxLength = 65536;
        final int progressUpdateInterval = 1000;

        InputStream in = null;
        OutputStream out = null;
        String uploadedFilePath = null;
        try {
            response = client.newCall(request).execute();
            if (response.code() != 200) {
                response.close();
                return false;
            }
            in = response.body().byteStream();

            MediaType mediaType = response.body().contentType();
            String mimeType = mediaType.type() + "/" + mediaType.subtype();
            long contentLength = response.body().contentLength();

            // Utils.getHomeScreenIconFilePath receives the full mime type, such as "image/png",
            // rather than just the subtype.
            uploadedFilePath = Utils.getHomeScreenIconFilePath(media.getMediaId(), mimeType, getApplicationContext());

            File destinationFile = new File(uploadedFilePath);
            String directoryPath = destinationFile.getParent();

            File target = new File(directoryPath);
            if (!target.exists()) {
                target.mkdirs();
            }
            out = new FileOutputStream(uploadedFilePath);
            byte[] buf = new byte[responseMaxLength];
            long lastupdate = System.currentTimeMillis();

            int c = 0;
            int len = 0;
            boolean mediaInvalidated = false;
            while ((c = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, c);
                len += c;
                long now = System.currentTimeMillis();
                if (now - lastupdate > progressUpdateInterval) {
                    media = this.homeScreenIconMediaDao.findByHomeItemId(media.getHomeItemId());
                    // stop when the download is no longer requested
                    if (media.getDownloadRequested() == null || !media.getDownloadRequested()) {
                        mediaInvalidated = true;
                        break;
                    }

                    int percentage = (int) ((double) len * 100 / contentLength);
                    media.setTransferPercentage(percentage);
                    this.homeScreenIconMediaDao.updateProgress(media);
                }
            }
            if (!mediaInvalidated) {
                media.setLocalMediaPath(uploadedFilePath);
                media.setMediaSize(contentLength);
                media.setMimeType(mimeType);
                media.setDownloadRequested(null);
                media.setTransferPercentage(null);
                this.homeScreenIconMediaDao.save(media);
            } else {
                // Nothing is saved on a withdrawn download, and the method still returns true.
                media.setLocalMediaPath(null);
            }
            return true;
        } catch (java.io.IOException e) {
            media.setTransferPercentage(null);
            media.setLocalMediaPath(null);
            this.homeScreenIconMediaDao.save(media);
            if (uploadedFilePath != null) {
                // delete the target file if it exists
                File file = new File(uploadedFilePath);
                file.delete();
            }
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (java.io.IOException e) {
                    // ignored
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (java.io.IOException e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Downloads an MQTT message's media. There is no cancellation check: progress steps write the
     * percentage onto the object that was passed in. Completion saves the path, size and mime
     * type; an I/O failure clears the path and deletes the partial file.
     */
    private boolean downloadNoteMediaFile(final MqttMessageDto media) {
        String employeeId = this.preferences.getString("employeeId");
        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon()
                .appendEncodedPath("media/get" + "/" + media.getMediaId() + "/" + employeeId);
        AppUtils.appendCommonParams(getApplicationContext(), builder, true);
        String url = AppUtils.prepareUrl(builder.build().toString(), "");

        okhttp3.OkHttpClient client = AppUtils.getHttpClient(getBaseContext());
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        requestBuilder.url(url);
        okhttp3.Request request = requestBuilder.build();

        Response response = null;
        final int responseMaxLength = 65536;
        final int progressUpdateInterval = 1000;

        InputStream in = null;
        OutputStream out = null;
        String uploadedFilePath = null;
        try {
            response = client.newCall(request).execute();
            if (response.code() != 200) {
                response.close();
                return false;
            }
            in = response.body().byteStream();

            String mimeType = null;
            long contentLength = 0;

            MediaType mediaType = response.body().contentType();
            mimeType = mediaType.type() + "/" + mediaType.subtype();
            contentLength = response.body().contentLength();
            // The string media id is parsed with Long.parseLong. A non-numeric id throws
            // NumberFormatException, which is not an IOException, so it leaves this method and
            // ends the whole onHandleWork run in its Throwable handler.
            uploadedFilePath = AppUtils.getMediaPathForMediaId(getApplicationContext(), Long.parseLong(media.getMediaId()), mediaType.subtype());
            String directoryPath = (new File(uploadedFilePath)).getParent();

            File destinationFile = new File(directoryPath);
            if (!destinationFile.exists()) {
                destinationFile.mkdirs();
            }
            out = new FileOutputStream(uploadedFilePath);
            byte[] buf = new byte[responseMaxLength];
            long lastupdate = System.currentTimeMillis();

            int c = 0;
            int len = 0;
            while ((c = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, c);
                len += c;
                long now = System.currentTimeMillis();
                if (now - lastupdate > progressUpdateInterval) {
                    // For example, 16,384 of 65,536 bytes gives 25, which updateTransferProgress
                    // then stores on the message.
                    int percentage = (int) ((double) len * 100 / contentLength);
                    media.setTransferPercentage(percentage);
                    this.mqttMessagesDao.updateTransferProgress(media);
                }
            }

            media.setLocalMediaPath(uploadedFilePath);
            media.setMediaSize(contentLength);
            media.setMimeType(mimeType);
            media.setTransferPercentage(null);
            this.mqttMessagesDao.save(media);

            return true;
        } catch (java.io.IOException e) {
            media.setTransferPercentage(null);
            media.setLocalMediaPath(null);
            this.mqttMessagesDao.save(media);
            if (uploadedFilePath != null) {
                // delete the target file if it exists
                File file = new File(uploadedFilePath);
                file.delete();
            }
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (java.io.IOException e) {
                    // ignored
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (java.io.IOException e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Downloads one note's file to the path built from its media id. On progress steps it re-reads
     * the note by local id and stops if the note's download is no longer requested. The download
     * URL is logged under its own key.
     */
    private boolean downloadNoteFile(ArticleMediaRecord note) {
        String employeeId = this.preferences.getString("employeeId");
        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon()
                .appendEncodedPath("media/get" + "/" + note.getMediaId() + "/" + employeeId);
        AppUtils.appendCommonParams(getApplicationContext(), builder, true);
        String url = AppUtils.prepareUrl(builder.build().toString(), "");
        this.apiResponseDao.saveResponse("media_download_note_url", url);

        okhttp3.OkHttpClient client = AppUtils.getHttpClient(getBaseContext());
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        requestBuilder.url(url);
        okhttp3.Request request = requestBuilder.build();

        Response response = null;
        final int responseMaxLength = 65536;
        final int progressUpdateInterval = 1000;

        InputStream in = null;
        OutputStream out = null;
        String uploadedFilePath = null;
        try {
            response = client.newCall(request).execute();
            if (response.code() != 200) {
                response.close();
                return false;
            }
            in = response.body().byteStream();

            String mimeType = null;
            long contentLength = 0;

            MediaType mediaType = response.body().contentType();
            mimeType = mediaType.type() + "/" + mediaType.subtype();
            contentLength = response.body().contentLength();

            uploadedFilePath = AppUtils.getMediaPathForMediaId(getApplicationContext(), note.getMediaId(), mediaType.subtype());
            File destinationFile = new File(uploadedFilePath);

            String directoryPath = destinationFile.getParent();

            File target = new File(directoryPath);
            if (!target.exists()) {
                target.mkdirs();
            }
            out = new FileOutputStream(uploadedFilePath);
            byte[] buf = new byte[responseMaxLength];
            long lastupdate = System.currentTimeMillis();

            int c = 0;
            int len = 0;
            boolean mediaInvalidated = false;
            while ((c = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, c);
                len += c;
                long now = System.currentTimeMillis();
                if (now - lastupdate > progressUpdateInterval) {
                    note = this.noteMediaDao.getNoteById(note.getLocalId());
                    // stop when the download is no longer requested
                    if (note.getDownloadRequested() == null || !note.getDownloadRequested()) {
                        mediaInvalidated = true;
                        break;
                    }

                    int percentage = (int) ((double) len * 100 / contentLength);
                    note.setTransferPercentage(percentage);
                    this.noteMediaDao.updateTransferState(note);
                }
            }
            if (!mediaInvalidated) {
                note.setLocalMediaPath(uploadedFilePath);
                note.setMediaSize(contentLength);
                note.setMimeType(mimeType);
                note.setDownloadRequested(null);
                note.setTransferPercentage(null);
                this.noteMediaDao.saveNote(note, null);
            } else {
                // On a withdrawn download the note is not saved and the method returns true, so
                // downloadArticleMediaQueue does not raise the failure count.
                note.setLocalMediaPath(null);
            }
            return true;
        } catch (java.io.IOException e) {
            note.setTransferPercentage(null);
            note.setLocalMediaPath(null);
            this.noteMediaDao.saveNote(note, null);

            if (uploadedFilePath != null) {
                // delete the target file if it exists
                File file = new File(uploadedFilePath);
                file.delete();
            }
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (java.io.IOException e) {
                    // ignored
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (java.io.IOException e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Downloads quick link media into the path that Utils.getQuickLinkFilePath builds from the
     * media id and the full mime type. On progress steps it re-reads the record by quick link id
     * and stops if its download is no longer requested.
     */
    private boolean downloadPhotoFile(QuickLinksCompressedMedia media) {
        String employeeId = this.preferences.getString("employeeId");
        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon()
                .appendEncodedPath("media/get" + "/" + media.getMediaId() + "/" + employeeId);
        AppUtils.appendCommonParams(getApplicationContext(), builder, true);
        String url = AppUtils.prepareUrl(builder.build().toString(), "");

        okhttp3.OkHttpClient client = AppUtils.getHttpClient(getBaseContext());
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        requestBuilder.url(url);
        okhttp3.Request request = requestBuilder.build();

        Response response = null;
        final int responseMaxLength = 65536;
        final int progressUpdateInterval = 1000;

        InputStream in = null;
        OutputStream out = null;
        String uploadedFilePath = null;
        try {
            response = client.newCall(request).execute();
            if (response.code() != 200) {
                response.close();
                return false;
            }
            in = response.body().byteStream();

            String mimeType = null;
            long contentLength = 0;

            MediaType mediaType = response.body().contentType();
            mimeType = mediaType.type() + "/" + mediaType.subtype();
            contentLength = response.body().contentLength();


            uploadedFilePath = Utils.getQuickLinkFilePath(media.getMediaId(), mimeType, getApplicationContext());
            String directoryPath = (new File(uploadedFilePath)).getParent();

            File destinationFile = new File(directoryPath);
            if (!destinationFile.exists()) {
                destinationFile.mkdirs();
            }
            out = new FileOutputStream(uploadedFilePath);
            byte[] buf = new byte[responseMaxLength];
            long lastupdate = System.currentTimeMillis();

            int c = 0;
            int len = 0;
            boolean mediaInvalidated = false;
            while ((c = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, c);
                len += c;
                long now = System.currentTimeMillis();
                if (now - lastupdate > progressUpdateInterval) {
                    // The record is looked up by quick link id rather than local id.
                    media = this.quickLinkMediaStore.getByQuickLinkId(media.getQuickLinkId());
                    // stop when the download is no longer requested
                    if (media.getDownloadRequested() == null || !media.getDownloadRequested()) {
                        mediaInvalidated = true;
                        break;
                    }

                    int percentage = (int) ((double) len * 100 / contentLength);
                    media.setTransferPercentage(percentage);
                    this.quickLinkMediaStore.updateProgress(media);
                }
            }
            if (!mediaInvalidated) {
                media.setLocalMediaPath(uploadedFilePath);
                media.setMediaSize(contentLength);
                media.setMimeType(mimeType);
                media.setDownloadRequested(null);
                media.setTransferPercentage(null);
                this.quickLinkMediaStore.save(media);
            } else {
                media.setLocalMediaPath(null);
            }
            return true;
        } catch (java.io.IOException e) {
            media.setTransferPercentage(null);
            media.setLocalMediaPath(null);
            this.quickLinkMediaStore.save(media);
            if (uploadedFilePath != null) {
                // delete the target file if it exists
                File file = new File(uploadedFilePath);
                file.delete();
            }
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (java.io.IOException e) {
                    // ignored
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (java.io.IOException e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Mirrors downloadFormMediaFile for section attachments, including the Content-FileName
     * handling, the "download_progress" broadcasts and the final broadcast of the stored
     * percentage. It writes through sectionFileStore.
     */
    private boolean downloadSectionMediaFile(Attachment media) {
        String employeeId = this.preferences.getString("employeeId");
        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon()
                .appendEncodedPath("media/get" + "/" + media.getMediaId() + "/" + employeeId);
        AppUtils.appendCommonParams(getApplicationContext(), builder, true);
        String url = AppUtils.prepareUrl(builder.build().toString(), "");
        this.apiResponseDao.saveResponse("media_download_section_url", url);

        okhttp3.OkHttpClient client = AppUtils.getHttpClient(getBaseContext());
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        requestBuilder.url(url);
        okhttp3.Request request = requestBuilder.build();

        Response response = null;
        final int responseMaxLength = 65536;
        final int progressUpdateInterval = 1000;

        InputStream in = null;
        OutputStream out = null;
        String uploadedFilePath = null;
        try {
            response = client.newCall(request).execute();
            if (response.code() != 200) {
                response.close();
                return false;
            }
            in = response.body().byteStream();

            String mimeType = null;
            long contentLength = 0;

            MediaType mediaType = response.body().contentType();
            mimeType = mediaType.type() + "/" + mediaType.subtype();
            contentLength = response.body().contentLength();

            // A missing header, or one that reduces to nothing, "." or "..", falls back to the
            // media-id path.
            String filename = plainFileName(response.header("Content-FileName"));
            if (filename == null || filename.isEmpty()) {
                uploadedFilePath =
                        AppUtils.getMediaPathForMediaId(getApplicationContext(), media.getMediaId(), mediaType.subtype());
            } else {
                uploadedFilePath = AppUtils.getMediaPathForFileName(getApplicationContext(), filename);
            }
            String directoryPath = (new File(uploadedFilePath)).getParent();

            File destinationFile = new File(directoryPath);
            if (!destinationFile.exists()) {
                destinationFile.mkdirs();
            }
            out = new FileOutputStream(uploadedFilePath);
            byte[] buf = new byte[responseMaxLength];
            long lastupdate = System.currentTimeMillis();

            int c = 0;
            int len = 0;
            boolean mediaInvalidated = false;
            while ((c = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, c);
                len += c;
                long now = System.currentTimeMillis();
                if (now - lastupdate > progressUpdateInterval) {
                    // The attachment is reloaded by local id so that a withdrawn download is seen
                    // during the copy.
                    media = this.sectionFileStore.getById(media.getLocalId());
                    // stop when the download is no longer requested
                    if (media.getDownloadRequested() == null || !media.getDownloadRequested()) {
                        mediaInvalidated = true;
                        break;
                    }

                    int percentage = (int) ((double) len * 100 / contentLength);
                    media.setTransferPercentage(percentage);
                    this.sectionFileStore.updateProgress(media);
                    Intent intent = new Intent();
                    intent.setAction("download_progress");
                    intent.putExtra("localId", media.getLocalId());
                    intent.putExtra("fieldSpecId", media.getFieldSpecId());
                    intent.putExtra("percentage", percentage);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            }
            if (!mediaInvalidated) {
                Intent intent = new Intent();
                intent.setAction("download_progress");
                intent.putExtra("localId", media.getLocalId());
                intent.putExtra("fieldSpecId", media.getFieldSpecId());
                intent.putExtra("percentage", media.getTransferPercentage());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                media.setLocalMediaPath(uploadedFilePath);
                media.setMediaSize(contentLength);
                media.setMimeType(mimeType);
                media.setDownloadRequested(null);
                media.setTransferPercentage(null);
                this.sectionFileStore.saveSectionFile(media);
            } else {
                // A withdrawn download returns true without saving, so downloadSectionMediaQueue
                // sends its 100 percent broadcast for it.
                media.setLocalMediaPath(null);
            }
            return true;
        } catch (java.io.IOException e) {
            media.setTransferPercentage(null);
            media.setLocalMediaPath(null);
            this.sectionFileStore.saveSectionFile(media);

            if (uploadedFilePath != null) {
                // delete the target file if it exists
                File file = new File(uploadedFilePath);
                file.delete();
            }
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (java.io.IOException e) {
                    // ignored
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (java.io.IOException e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Sets serviceActive back to true before handing the intent to JobIntentService with job
     * id 1002. Without this, a service that was switched off would return at the top of g right
     * away. A pass of BackgroundFileEditService is queued too: only the files whose edit it has
     * finalized are uploaded.
     */
    static void enqueue(Context ctx, Intent intent) {
        serviceActive = true;
        BackgroundFileEditService.enqueue(ctx);
        // JobIntentService.enqueueWork expects the same job id on every call for a given service
        // class.
        androidx.core.app.JobIntentService.enqueueWork(ctx, BackgroundFileTransferService.class, 1002, intent);
    }

    /**
     * Builds the media/get URL for a numeric media id without AppUtils.prepareUrl;
     * downloadUrlToFile applies that when the URL is fetched. onHandleWork uses this for the
     * banner settings, which hold media ids rather than URLs.
     */
    private String buildMediaUrl(int mediaId) {
        String employeeId = this.preferences.getString("employeeId");
        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon()
                .appendEncodedPath("media/get" + "/" + mediaId + "/" + employeeId);
        AppUtils.appendCommonParams(getApplicationContext(), builder, true);
        return builder.build().toString();
    }

    /**
     * Reduces a server-supplied name to its last path element: "a/b/c.jpg" gives "c.jpg". Null, an
     * empty result, "." and ".." give null, so callers fall back to the media-id path.
     */
    private static String plainFileName(String name) {
        if (name == null) {
            return null;
        }
        // File.getName drops every directory part, so ".." segments earlier in the name cannot
        // survive.
        String base = new File(name).getName();
        if (base.isEmpty() || ".".equals(base) || "..".equals(base)) {
            return null;
        }
        return base;
    }

    /**
     * Returns null when the body is not a JSON object with a numeric "mediaId". A non-object value
     * also returns null.
     */
    private Long parseMediaId(String json) {
        // For example, {"mediaId":9051} gives 9051, and getLong also accepts a numeric string as
        // in {"mediaId":"9051"}. [9051] throws ClassCastException and {"id":9051} throws
        // JSONException, and both give null.
        JSONTokener jsonTokener = new JSONTokener(json);
        try {
            JSONObject getJsonObject = (JSONObject) jsonTokener.nextValue();
            return getJsonObject.getLong("mediaId");
        } catch (JSONException | ClassCastException e) {
            // ignore
        }
        return null;
    }

    /**
     * Downloads pending article media one by one through downloadArticle. A failure raises the
     * article's failure count and sets the result to false but does not stop the pass; only lost
     * network or storage does.
     */
    private boolean downloadArticles() {
        boolean success = true;
        while (true) {
            Article media = this.articleDao.getFirstPendingMediaDownload();
            if (media == null) {
                return success;
            }

            if (!downloadArticle(media)) {
                this.articleDao.incrementMediaFailureCount(media.getLocalId(), media.getMediaId());
                success = false;
            }

            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                return false;
            }

            if (!AppUtils.isStorageReady(getApplicationContext(), false)) {
                return false;
            }
        }
    }

    /**
     * Downloads pending employee images through downloadEmployeeImage. Each failure raises the
     * employee's image failure count, keyed by local id only, and sets the result to false.
     */
    private boolean downloadEmployeeImages() {
        boolean success = true;
        while (true) {
            Employee employee = this.employeeImageDao.getFirstPendingMediaEmployee();
            if (employee == null) {
                return success;
            }

            if (!downloadEmployeeImage(employee)) {
                this.employeeImageDao.incrementImageFailureCount(employee.getLocalId());
                success = false;
            }

            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                return false;
            }

            if (!AppUtils.isStorageReady(getApplicationContext(), false)) {
                return false;
            }
        }
    }

    /**
     * Works like downloadPendingMedia, but draws records from getFirstPendingDownload instead of
     * getFirstPendingDownloadForForm. Both use downloadFormMediaFile and send the same "download"
     * broadcast on success.
     */
    private boolean downloadFormMedia() {
        boolean success = true;
        while (true) {
            MediaValue media = this.formFileRepository.getFirstPendingDownload();
            if (media == null) {
                return success;
            }

            Intent intent = new Intent();

            if (!downloadFormMediaFile(media)) {
                this.formFileRepository.incrementDownloadFailureCount(media.getLocalId(), media.getMediaId());
                success = false;
            } else {
                intent.setAction("download");
                intent.putExtra("localId", media.getLocalId());
                intent.putExtra("fieldSpecId", media.getFieldSpecId());
                intent.putExtra("percentage", 100);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }

            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                return false;
            }

            if (!AppUtils.isStorageReady(getApplicationContext(), false)) {
                return false;
            }
        }
    }

    /**
     * Entry point for each enqueued intent. It returns at once when background transfer is
     * disabled (automatic sync stopped) or serviceActive is false, and any Throwable is only
     * logged, so a failure never leaves this method.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        if (!AppUtils.isBackgroundSyncEnabled(getApplicationContext()) || !serviceActive) {
            return;
        }

        try {
            boolean allMediaUploadsDone;
            // The stores are fetched at the start of every run, before any queue method reads
            // these fields.
            this.formRepository = FormRepository.getInstance(getApplicationContext());
            this.formFileRepository = FormFileRepository.getInstance(getApplicationContext());
            this.sectionFileStore = SectionFileStore.getInstance(getApplicationContext());
            this.noteMediaDao = NoteStore.getInstance(getApplicationContext());
            this.preferences = SettingsStore.getInstance(getApplicationContext());
            this.apiResponseDao = ApiResponseDao.getInstance(getApplicationContext());
            this.articleDao = ArticleDao.getInstance(getApplicationContext());
            this.homeScreenIconMediaDao = HomeScreenIconMediaDao.getInstance(getApplicationContext());
            QuickLinkDao.getInstance(getApplicationContext());
            this.mqttMessagesDao = MqttMessagesDao.getInstance(getApplicationContext());
            this.employeeImageDao = EmployeeDao.getInstance(getApplicationContext());
            this.startWorkStopWorkDao = StartWorkStopWorkDao.getInstance(getApplicationContext());
            HomeScreenIconDao.getInstance(getApplicationContext());
            this.quickLinkMediaStore = QuickLinkMediaStore.getInstance(getApplicationContext());
            // Repeats every queue pass until all of them report success. The loop ends early
            // whenever the network drops or the SD card is not mounted, and after a pass in which
            // an upload failed: that item stays queued for the next run.
            do {
                // Checked at the top of every round, so a round that would repeat first confirms
                // the network is still there.
                if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                    return;
                }

                if (AppUtils.isStorageReady(getApplicationContext(), false)) {
                    // The logo setting holds a full URL. A success clears it, so the logo is not
                    // fetched again. Each failure raises logoDownloadFailureCount; for example, a
                    // count of 4 still allows one more try, and a failure then stores 5 and stops
                    // further tries.
                    String logoUrl = preferences.getString("appLogoUrl");

                    int failureCount = preferences.getInt("logoDownloadFailureCount", 0);
                    final int maxFailures = 5;

                    if (!TextUtils.isEmpty(logoUrl) && failureCount < maxFailures) {
                        String downloadLocation = Utils.getAppLogoFilePath(getApplicationContext());
                        String url = logoUrl + "?width=144&height=144";

                        boolean done = downloadUrlToFile(url, downloadLocation);
                        if (done) {
                            preferences.setSetting("appLogoUrl", "");
                        } else {
                            preferences.setSetting("logoDownloadFailureCount",
                                    String.valueOf(failureCount + 1));
                        }
                    }

                    // The banner setting holds a media id rather than a URL. Integer.parseInt
                    // turns it into a media/get URL, so a non-numeric value throws
                    // NumberFormatException and ends the run through the Throwable handler.
                    String bannerUrl = preferences.getString("appBannerUrl");

                    failureCount = preferences.getInt("bannerDownloadFailureCount", 0);

                    if (!TextUtils.isEmpty(bannerUrl) && failureCount < maxFailures) {
                        String downloadLocation = Utils.getAppBannerFilePath(getApplicationContext());
                        // The width and height parameters are appended to the built URL: 1080 by
                        // 812 for this banner and 1080 by 525 for the drawer banner.
                        String url = buildMediaUrl(Integer.parseInt(bannerUrl)) + "?width=1080&height=812";

                        boolean done = downloadUrlToFile(url, downloadLocation);
                        if (done) {
                            preferences.setSetting("appBannerUrl", "");
                        } else {
                            preferences.setSetting("bannerDownloadFailureCount",
                                    String.valueOf(failureCount + 1));
                        }
                    }

                    // The drawer banner follows the same pattern as the banner, with its own
                    // setting key and failure counter key.
                    String drwaerBannerUrl = preferences.getString("appDrawerBannerUrl");

                    failureCount = preferences.getInt("drawerBannerlogoDownloadFailureCount", 0);

                    if (!TextUtils.isEmpty(drwaerBannerUrl) && failureCount < maxFailures) {
                        String downloadLocation = Utils.getDrawerBannerFilePath(getApplicationContext());
                        String url = buildMediaUrl(Integer.parseInt(drwaerBannerUrl)) + "?width=1080&height=525";

                        boolean done = downloadUrlToFile(url, downloadLocation);
                        if (done) {
                            preferences.setSetting("appDrawerBannerUrl", "");
                        } else {
                            preferences.setSetting("drawerBannerlogoDownloadFailureCount",
                                    String.valueOf(failureCount + 1));
                        }
                    }
                    // These two passes run first, and their results are ignored, so their failures
                    // never force another round.
                    downloadSectionFiles();
                    downloadPhotoMediaQueue();
                    // Every pass is called before any result is checked, so an upload pass that
                    // stops early does not keep the later passes in the same round from running.
                    boolean articleMediaDone = downloadArticleMediaQueue();
                    boolean articleMediaUploadDone = uploadArticleMediaQueue();
                    boolean formMediaQueueDownloadDone = downloadFormMedia();
                    boolean formMediaQueueDone = uploadFormMediaQueue();
                    boolean sectionDownloadDone = downloadSectionMediaQueue();
                    boolean sectionUploadDone = uploadSectionMediaQueue();
                    boolean articleDownloadDone = downloadArticles();
                    boolean empImageDownloadDone = downloadEmployeeImages();
                    boolean downloadPendingMediaDone = downloadPendingMedia();
                    boolean noteMediaDone = uploadNoteMediaQueue();
                    boolean noteMediaDownloadDone = downloadNoteMediaQueue();
                    boolean articleFileDone = uploadArticleFiles();

                    // A round counts as done only when every tracked pass succeeded and no online
                    // form is locked. For example, if all uploads finished but one article
                    // download failed, the result is false and the round repeats after a second.
                    allMediaUploadsDone = articleMediaDone
                            && articleMediaUploadDone
                            && formMediaQueueDone
                            && formMediaQueueDownloadDone
                            && sectionDownloadDone
                            && sectionUploadDone
                            && articleDownloadDone
                            && !formRepository.hasLockedOnlineForm()
                            && noteMediaDownloadDone
                            && noteMediaDone
                            && empImageDownloadDone
                            && articleFileDone
                            && downloadPendingMediaDone;
                    // If any of the five upload passes did not finish, the run ends here without
                    // sleeping or repeating. Only download failures or a locked online form lead
                    // to another round.
                    if (!(formMediaQueueDone && articleMediaUploadDone && sectionUploadDone && noteMediaDone && articleFileDone)) {
                        return;
                    }
                } else {
                    return;
                }
                // A pass that must be repeated waits a second first, so a locked online form does
                // not run the passes back to back.
                if (!allMediaUploadsDone) {
                    Thread.sleep(1000);
                }
            } while (!allMediaUploadsDone);

            String from = "SyncService calling from BFTS. ";
            EffortApplication.log("sync_log: ", from+"doWakefulIntentService");

            // A caller that set syncAllMediasFirst gets UPLOADING_FILES_DONE once every round has
            // finished. The second of sleep afterwards delays the end of onHandleWork.
            if(intent != null && intent.getBooleanExtra("syncAllMediasFirst",false)) {
                Intent mediaIntent = new Intent("in.dorsanex.effortplus.UPLOADING_FILES_DONE");
                mediaIntent.putExtra("msg", "File uploads done...");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(mediaIntent);
                Thread.sleep(1000);
            }

        } catch (Throwable t) {
            // Any Throwable, including a NumberFormatException from a banner id or a message media
            // id, ends the current run here with a log entry.
            String DEVICE_TEAM_APP_TAG = "BFTS";
            EffortApplication.log(DEVICE_TEAM_APP_TAG, "Caught throwable in thread: " + t.toString());
        }
    }

    /**
     * Class to allow progress reports for outgoing data. Inserted between original RequestBody and
     * the actual source, pipes data through in a buffered manner, allowing onProgress() method to
     * report on the triggering of events.
     */
    public static class ProgressRequestBody extends RequestBody {

        /**
         * The wrapped body, which supplies the content type, the length and the bytes.
         */
        protected okhttp3.RequestBody delegate;
        /**
         * Receives the running byte count and the total after each chunk reaches the counting
         * sink.
         */
        protected ProgressListener listener;
        /**
         * Replaced on each writeTo call, so a body written a second time counts from zero again.
         */
        protected CountingSink countingSink;


        /**
         * The delegate and listener are kept as given; nothing is written until OkHttp calls
         * writeTo.
         */
        public ProgressRequestBody(okhttp3.RequestBody delegate, ProgressListener listener) {
            super();
            this.delegate = delegate;
            this.listener = listener;
        }


        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        /**
         * Returns 0 when the wrapped body cannot tell its length. This value is passed as the
         * total to every progress call.
         */
        @Override
        public long contentLength() {
            try {
                return delegate.contentLength();
            } catch (java.io.IOException e) {}
            return 0;
        }

        @Override
        public void writeTo(okio.BufferedSink sink) throws IOException {
            // The counting sink sits between the buffer and OkHttp's sink, so it sees each chunk
            // as the buffer emits it.
            countingSink = new CountingSink(sink);
            okio.BufferedSink bufferedSink = okio.Okio.buffer(countingSink);

			/* Write original request body to counting sink */
            delegate.writeTo(bufferedSink);
            // Pushes the bytes still held in the buffer through the counting sink. Without this
            // flush the tail of the body would be neither written nor counted before writeTo
            // returns.
            bufferedSink.flush();
        }


        /**
         * Listener for request progress.
         *
         */
        public interface ProgressListener {
            /**
             * bytesTotal is the value of contentLength at the time of the call.
             */
            void onProgress(long bytesWritten, long bytesTotal);
        }

        /**
         * Wrapper class to allow onProgress() method to be wired in
         *
         */
        protected final class CountingSink extends okio.ForwardingSink {

            /**
             * Running total for one writeTo call, starting at zero.
             */
            private long bytesWritten = 0;

            public CountingSink(okio.Sink delegate) {
                super(delegate);
            }

            @Override
            public void write(okio.Buffer source, long byteCount) throws IOException {
                // The count is added only after the delegate write returns, so a write that throws
                // is not reported. For example, a first write of 8,192 bytes of a 150,000-byte
                // file reports (8192, 150000), which the upload listeners turn into 5 percent.
                super.write(source, byteCount);
                bytesWritten += byteCount;
                // The total is fetched again on every call through the outer body's contentLength.
                listener.onProgress(bytesWritten, ProgressRequestBody.this.contentLength());
            }
        }
    }

}

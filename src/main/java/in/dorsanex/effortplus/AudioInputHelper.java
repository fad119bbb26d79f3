/*
 * Builds an audio form field with capture, pick, play and delete buttons, and keeps the FormItem's
 * proposed and local media paths in step with what the user records or picks. Button taps arrive
 * through onViewBound and lead to recording in AudioCaptureActivity, a system content picker,
 * playback in a viewing app, or the inherited delete and download calls. Capture and pick both
 * start an activity whose request code is the item's view id. onActivityResult first checks the
 * proposed path that was written before capture, and otherwise copies the file behind the returned
 * content URI. A missing record permission is requested after the tapped button's tag is stored on
 * the host, so onPermissionResult can restart capture once every permission is granted.
 */
package in.dorsanex.effortplus;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import java.io.File;

public class AudioInputHelper extends MediaCaptureActivity {

    public AudioInputHelper(Context context, FormController formController, FormItem item) {
        super(context, formController, item);
    }

    /**
     * RECORD_AUDIO is requested only when the host lacks capture access and the device is not
     * capable. Otherwise AppUtils.checkAudioPermission decides, and a false result returns here
     * without launching anything.
     */
    private void startCapture() {
        if (!AppUtils.hasCaptureAccess(EffortProvider.CAPTURE_ACCESS, context) && !AppUtils.isDeviceCapable()) {
            // The tag string is stored so onPermissionResult can tell that this request came from
            // the capture button and retry the capture.
            requestRecordPermission("capture_button");
        } else if (!AppUtils.checkAudioPermission(context, true)) {
            return;
        } else {
            startCaptureActivity();
        }
    }

    /**
     * Creates and saves a fresh .amr target path before launching, so the recorder writes to
     * item.getProposedMediaPath() and tryUseExistingFile can find the file there when the result
     * comes back.
     */
    private void startCaptureActivity() {
        AppUtils.ensureStorageReady(context.getApplicationContext());
        prepareOutputFile(".amr");
        File capturedAudio = new File(item.getProposedMediaPath());
        Intent intent = new Intent(context, AudioCaptureActivity.class);
        intent.setAction("capture");
        intent.putExtra("audioPath", item.getProposedMediaPath());
        // The view id doubles as the request code, which ties the result back to this field.
        host.getHostActivity().startActivityForResult(intent,
                item.getViewId());
    }

    /**
     * Opens a chooser limited to audio types, and the picked URI is read later in
     * onActivityResult.
     */
    private void pickAudio() {
        AppUtils.ensureStorageReady(context.getApplicationContext());
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("audio/*");
        host.getHostActivity().startActivityForResult(Intent.createChooser(i, "Pick audio from"),
                item.getViewId());
    }

    /**
     * Saves the tapped button's tag on the host first, then asks the system for RECORD_AUDIO using
     * the view id as the request code.
     */
    private void requestRecordPermission(String message) {
        host.setLastButtonTag(message);

        String permissions[] = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                ? new String[]{Manifest.permission.RECORD_AUDIO}
                : new String[]{Manifest.permission.RECORD_AUDIO};
        ActivityCompat.requestPermissions(host.getHostActivity(), permissions, item.getViewId());
    }

    /**
     * Builds a new file path for the given extension, such as ".amr" or ".mp3", and creates its
     * parent folders if they are missing. It then marks the item as captured and saves the
     * proposed path at once, so the path is still there when the activity result arrives.
     */
    private void prepareOutputFile(String extension) {
        String audioPath = AppUtils.buildFilePath(extension, context);
        File auditFile = new File(audioPath);
        File auditDir = new File(auditFile.getParent());
        if (!auditDir.exists()) {
            auditDir.mkdirs();
        }
        item.setCaptured(true);
        item.setProposedMediaPath(audioPath);
        item.saveItem(host.getDatabase());
    }

    /**
     * Returns true only when a proposed path is set and a file already exists there. In that case
     * the MIME type is derived from the path, and the path becomes the item's local value.
     */
    private boolean tryUseExistingFile() {
        if (item.getProposedMediaPath() == null) {
            return false;
        }

        File proposed = new File(item.getProposedMediaPath());
        if (proposed.exists()) {
            item.setMimeType(FormItem.getMimeTypeFromUrl(item.getProposedMediaPath()));
            commitAudio();
            return true;
        }
        return false;
    }

    private boolean importFromUri(Uri uri) {
        if (uri == null) {
            return false;
        }

        String scheme = uri.getScheme();
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return false;
        }

        Cursor cursor = null;
        try {
            // Column 0 is the file system path and column 1 is the MIME type, which the
            // getString(0) and getString(1) calls below rely on.
            String[] columns = new String[]{
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.MIME_TYPE
            };
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(uri, columns, null, null, null);
            // Only the first row is read. An empty cursor or a null query result throws, lands in
            // the catch block and returns false.
            cursor.moveToFirst();

            if (TextUtils.isEmpty(cursor.getString(0))) {
                return false;
            }

            if (TextUtils.isEmpty(cursor.getString(1))) {
                Toast.makeText(context, "MimeType is Empty", Toast.LENGTH_LONG).show();
                return false;
            }

            String path = cursor.getString(0);
            // The extension keeps its dot, so /sdcard/Music/a.mp3 gives ".mp3". For a path with no
            // dot, lastIndexOf returns -1 and substring throws, which the catch turns into false.
            String extension = path.substring(path.lastIndexOf("."));
            prepareOutputFile(extension);
            // prepareOutputFile has just stored the new destination, so the copy lands at
            // item.getProposedMediaPath().
            AppUtils.copyFile(context, path, item.getProposedMediaPath(), true);

            // Sizes stay 0 for a file that does not exist, so a missing source and a missing
            // destination compare equal on size.
            long sourceSize = 0;
            long destSize = 0;
            File source = new File(path);
            if (source.exists()) {
                sourceSize = source.length();
            }

            File dest = new File(item.getProposedMediaPath());
            if (dest.exists()) {
                destSize = dest.length();
            }

            String sourceMd5 = AppUtils.computeMd5(source.getAbsolutePath());
            String destMd5 = AppUtils.computeMd5(dest.getAbsolutePath());

            // The copy is rejected on a size mismatch, or when both hashes exist and differ
            if (sourceSize != destSize || (!TextUtils.isEmpty(sourceMd5) && !TextUtils.isEmpty(destMd5) && !sourceMd5.equals(destMd5))) {
                EffortApplication.M("AudioInputHelper",
                        "MD5 hash didn't match; Source size: " + sourceSize + " ; Dest size: " + destSize);
                return false;
            }

            // The MIME type here comes from the provider, while tryUseExistingFile derives it from
            // the file path.
            item.setMimeType(cursor.getString(1));
            commitAudio();
        } catch (Exception ex) {
            return false;
        } finally {
            // The cursor is closed on every path, including the early false returns inside the try
            // block.
            if (cursor != null) {
                cursor.close();
            }
        }

        return true;
    }

    /**
     * Promotes the proposed path to the local value and clears any error before saving, so the
     * field counts as filled.
     */
    private void commitAudio() {
        item.setLocalValue(item.getProposedMediaPath());
        item.setError(null);
        item.saveItem(host.getDatabase());
    }

    /**
     * Plays item.getLocalValue() rather than the proposed path, so only a committed recording can
     * be played.
     */
    private void playAudio() {
        if (item.isLocalValueEmpty()) {
            Toast.makeText(context, "Oops! There is no audio to listen.", Toast.LENGTH_LONG).show();

            return;
        }

        File file = new File(item.getLocalValue());
        if (!file.exists()) {
            Toast.makeText(context, "Oops! There is no audio at " + item.getLocalValue() + ".", Toast.LENGTH_LONG).show();

            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "in.dorsanex.siemens.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, item.getMimeType());
        // resolveActivity returns null when no installed app handles this MIME type; without this
        // check startActivity would throw ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "Oops! No app found to listen to audios.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View createView() {
        // The four buttons are added under the tags that onViewBound and updateView look up, and
        // updateView then sets their first visibility and labels.
        LinearLayout mediaLayout = new LinearLayout(context);
        item.applyViewTags(mediaLayout, "audio_field_layout");

        LinearLayout.LayoutParams buttonParams;
        // When the host has unsaved changes, the buttons share one row at half weight each;
        // otherwise each button fills the width in a vertical stack.
        if (host.hasUnsavedChanges()) {
            buttonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
            mediaLayout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mediaLayout.setOrientation(LinearLayout.VERTICAL);
        }

        addButton(mediaLayout, buttonParams, "capture_button", "CAPTURE");
        addButton(mediaLayout, buttonParams, "pick_button", "PICK");
        addButton(mediaLayout, buttonParams, "play_button", "PLAY");
        addButton(mediaLayout, buttonParams, "delete_button", "DELETE");

        updateView(mediaLayout);
        return mediaLayout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Non-OK results are ignored. A recording already sits at the proposed path, so that check
        // comes first, and the returned URI is imported only when no file is there.
        if (resultCode == Activity.RESULT_OK) {
            if (tryUseExistingFile()) {
                updateView(host.getItemView(item));
                return;
            }

            // A null intent at this point means there is neither a recorded file nor a picked URI.
            if (intent == null) {
                Toast.makeText(context, "No file found at " + item.getProposedMediaPath(), Toast.LENGTH_LONG).show();
                return;
            }

            if (importFromUri(intent.getData())) {
                updateView(host.getItemView(item));
            } else {
                Toast.makeText(context, context.getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onViewBound(View view) {
        super.onViewBound(view);

        // Dispatches on the tag set in createView. The play button also serves as a download
        // button once updateView has relabelled it "Download".
        String tag = (String) view.getTag();
        if ("capture_button".equalsIgnoreCase(tag)) {
            startCapture();
        } else if ("pick_button".equalsIgnoreCase(tag)) {
            pickAudio();
        } else if ("play_button".equalsIgnoreCase(tag)) {
            if ("Download".equalsIgnoreCase(getViewText(view))) {
                downloadMedia();
            } else {
                playAudio();
            }
        } else if ("delete_button".equalsIgnoreCase(tag)) {
            deleteMedia();
        } else if ("download_button".equalsIgnoreCase(tag)) {
            downloadMedia();
        }
    }

    @Override
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // The system returns an empty result array when the request is interrupted. That case, and
        // any single denial, stops the flow with a message.
        if (grantResults.length == 0) {
            Toast.makeText(context, "Permissions denied. Cannot continue.", Toast.LENGTH_LONG).show();
            return;
        }

        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(context, "App needs the requested permissions to continue.", Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The capture retry depends on host.getLastButtonTag() matching the tag string that was passed
        // to setLastButtonTag.
        if ("capture_button".equalsIgnoreCase(host.getLastButtonTag())) {
            startCapture();
        }
    }

    @Override
    public void updateView(View view) {
        super.updateView(view);
        if(view == null) {
            return;
        }

        Button captureButton = (Button) view.findViewWithTag("capture_button");
        Button pickButton = (Button) view.findViewWithTag("pick_button");
        Button playButton = (Button) view.findViewWithTag("play_button");
        Button deleteButton = (Button) view.findViewWithTag("delete_button");
        // A static field first restores its value from the auto copy. An item that has no local
        // value and whose play button reads Download then refreshes its media path.
        if(item.isStaticField()) {
            restoreFromAutoCopy();
        }
        if(item.isLocalValueEmpty() && "Download".equalsIgnoreCase(getViewText(playButton))) {
            updateMediaPath();
        }

        // With remote and local both blank, an editable field in edit mode shows capture, and pick
        // when allowed, while a static field shows play or Download instead. In the else branch at
        // least one value exists, so only play or download and, for non-static fields in edit
        // mode, delete are shown.
        if (item.isBlankRemoteAndLocal()) {
            if (host.isInEditMode()) {
                if(item.isStaticField()) {
                    captureButton.setVisibility(View.GONE);
                    pickButton.setVisibility(View.GONE);
                    if(item.isLocalValueEmpty()) {
                        playButton.setText("Download");
                    } else {
                        playButton.setText("PLAY");
                    }
                    playButton.setVisibility(View.VISIBLE);
                    if(item.isStaticField()) {
                        deleteButton.setVisibility(View.GONE);
                    }else {
                        deleteButton.setVisibility(host.isInEditMode() ? View.VISIBLE : View.GONE);
                    }
                } else {
                    captureButton.setVisibility(View.VISIBLE);
                    if (item.isCanPickFromGallery()) {
                        pickButton.setVisibility(View.VISIBLE);
                    } else {
                        pickButton.setVisibility(View.GONE);
                    }
                }
            } else {
                captureButton.setVisibility(View.GONE);
                pickButton.setVisibility(View.GONE);
            }
            if(!item.isStaticField()) {
                playButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            }
        } else {
            captureButton.setVisibility(View.GONE);
            pickButton.setVisibility(View.GONE);
            // The value exists remotely but no local file has been fetched yet, so the button
            // offers a download.
            if (item.isLocalValueEmpty()) {
                playButton.setText("Download");
            } else {
                playButton.setText("PLAY");
            }
            playButton.setVisibility(View.VISIBLE);
            if(item.isStaticField()) {
                deleteButton.setVisibility(View.GONE);
            }else {
                deleteButton.setVisibility(host.isInEditMode() ? View.VISIBLE : View.GONE);
            }
        }

        host.setViewEnabled(captureButton, item.isEditableItem());
        host.setViewEnabled(pickButton, item.isEditableItem());
        // Play stays enabled whatever the editability, so read-only forms can still listen to or
        // download the audio.
        host.setViewEnabled(playButton, true);
        host.setViewEnabled(deleteButton, item.isEditableItem());
    }
}

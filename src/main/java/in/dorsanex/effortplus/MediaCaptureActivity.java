/*
 * Base for input helpers that manage captured media for a form field. It reads capture settings,
 * finds the field's stored media record and keeps the item's local path and mime type in line with
 * whether that file exists. Items without a section spec keep media in FormFileRepository; section
 * items use SectionFileStore, keyed also by section instance id. downloadMedia flags a record for
 * download and starts sync, and deleteMedia clears the item's values and removes the file from
 * disk when nothing else refers to it.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.SectionFileStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.Attachment;

import java.io.File;

public abstract class MediaCaptureActivity extends BaseInputHelper {


  protected FormFileRepository mediaRepository;
  protected SectionFileStore downloadManager;

  public MediaCaptureActivity(Context context, FormController host, FormItem item) {
    super(context, host, item);
    mediaRepository = FormFileRepository.getInstance(host.getApplicationContext());
    downloadManager = SectionFileStore.getInstance(host.getApplicationContext());
  }

  /**
   * Returns "N/A" for a null location, else latitude and longitude to five decimals; 12.345678 and
   * 77.1 give "12.34568,77.10000".
   */
  static String formatLocation(Location location) {
    Double latitude = location == null ? null : location.getLatitude();
    if (location == null || latitude == null) {
      return "N/A";
    }

    return String.format("%.5f,%.5f", location.getLatitude(), location.getLongitude());
  }

  /**
   * Each overlay setting defaults to true, so the result is false only when all three are stored
   * as false.
   */
  protected boolean hasProofOverlay() {
    SettingsStore settings = SettingsStore.getInstance(host.getApplicationContext());
    boolean employeenameoncapturedproof = settings.getBoolean(
            "employeenameoncapturedproof",
            true);
    boolean timestamponcapturedproof = settings.getBoolean(
            "timestamponcapturedproof", true);
    boolean locationoncapturedproof = settings.getBoolean(
            "locationoncapturedproof",
            true);
    return employeenameoncapturedproof ||
            timestamponcapturedproof ||
            locationoncapturedproof;
  }

  protected boolean shouldCompressMedia() {
    SettingsStore settings = SettingsStore.getInstance(host.getApplicationContext());
    return settings.getBoolean("compressMedias", false);
  }

  protected boolean shouldCaptureLocation() {
    SettingsStore settings = SettingsStore.getInstance(host.getApplicationContext());
    boolean captureLocationInFormMedia = settings.getBoolean(
            "captureLocationInFormMedia", false);
    return captureLocationInFormMedia;
  }

  protected void updateMediaPath() {
    // Without a local form id nothing is done, unlike findMedia, which falls back to the last id.
    if (host.getLocalFormId() == null) {
      return;
    }
    MediaValue formMedia = findMedia();
    if (formMedia == null) {
      return;
    }
    String currentPath = formMedia.getPath();
    // An empty path leaves the item untouched; an existing file copies path and mime type in, a
    // missing file clears both, and either way the item is saved.
    if (!TextUtils.isEmpty(currentPath)) {
      File currentFile = new File(currentPath);
      if (currentFile.exists()) {
        item.setMimeType(formMedia.getMimeType());
        item.setLocalValue(currentPath);
        item.saveItem(host.getDatabase());
      } else {
        item.setMimeType(null);
        item.setLocalValue(null);
        item.saveItem(host.getDatabase());
      }
    }
  }

  protected void restoreFromAutoCopy() {
    // Looks up the record by field spec alone, with no form id, as an auto copy for this field.
    MediaValue formMedia = mediaRepository.getFormFileByFieldSpec(item.getFieldSpecId());
     if (formMedia == null) {
      return;
    }
    String currentPath = formMedia.getPath();
    if (!TextUtils.isEmpty(currentPath)) {
      File currentFile = new File(currentPath);
      if (currentFile.exists()) {

        item.setMimeType(formMedia.getMimeType());
        item.setLocalValue(currentPath);
        item.saveItem(host.getDatabase());
        // After the path is copied into the item, the auto-copy record is fetched again and
        // removed by id, so it is applied once.
        MediaValue autoCopy = mediaRepository.getFormFileByFieldSpec(item.getFieldSpecId());
        mediaRepository.deleteFormFile(autoCopy.getId());
      } else {
        item.setMimeType(null);
        item.setLocalValue(null);
        item.saveItem(host.getDatabase());
      }
    }
  }

  protected void addButton(LinearLayout buttonBar, LinearLayout.LayoutParams layoutParams, String action, String caption) {
    Button button = new Button(context);
    this.host.styleTextView(button);
    button.setText(caption);
    // The action string is applied to the button as its view tag, and the host handles its clicks.
    this.item.applyViewTags(button, action);
    button.setOnClickListener(host);
    applyTextStyleById(button, item.getFieldFontSpecId());
    buttonBar.addView(button, layoutParams);
  }

  protected void deleteMedia() {
    String currentFilePath = item.getLocalValue();
    item.setLocalValue(null);
    item.setRemoteValue(null);
    // The item is cleared and saved before the file is touched, so it no longer references the
    // path even if deletion fails.
    item.saveItem(host.getDatabase());
    updateView(host.getItemView(item));
    // only files inside the app's own media folder are removed from disk
    if (!TextUtils.isEmpty(currentFilePath) && currentFilePath.startsWith(AppUtils.getMediaFolderPath())) {
      // This runs after the item's own value was cleared, so a match means another value still
      // uses the same path.
      final boolean inUse = host.hasValue(currentFilePath);
      if (inUse) {
        Toast.makeText(context, "Media is not deleted since it is in use.", Toast.LENGTH_SHORT).show();
      } else {
        File f = new File(currentFilePath);
        if (f.delete()) {
          Toast.makeText(context, "Deleted ", Toast.LENGTH_SHORT).show();
        } else {
          Toast.makeText(context, "Could not delete ", Toast.LENGTH_LONG).show();
        }
      }
    }

  }

  protected void downloadMedia() {
    MediaValue saved = findMedia();
    MediaValue autoCopy = mediaRepository.getFormFileByFieldSpec(item.getFieldSpecId());
    // Prefers the record for this form; falls back to the field-spec auto copy, and stops with a
    // message when neither exists.
    if (saved == null && autoCopy == null) {
      Toast.makeText(context,"It seems source media file(auto copy) is not downloaded, please download and try again.",Toast.LENGTH_SHORT).show();
      return;
    }
    if (saved == null && autoCopy != null) {
      saved = autoCopy;
    }
    String remoteUrl = saved.getRemoteUrl();
    // A null remote URL means nothing to fetch, so nothing is saved or synced. Otherwise the URL
    // is cleared and a download flag is set before saving.
    if (remoteUrl != null) {
      saved.setRemoteUrl(null);
      saved.setDownloadRequested(Boolean.TRUE);
      // Plain form items, or any record that is not an Attachment, go back to the form repository;
      // section attachments go to the section store.
      if (item.hasNoSectionSpec() || !(saved instanceof Attachment)) {
        mediaRepository.saveFormFile(saved);
      } else {
        // Section items hold an Attachment here; a plain value (the field-spec copy) is saved
        // back to the form repository above.
        downloadManager.saveSectionFile((Attachment) saved);
      }
      this.host.startSync();
      Toast.makeText(context, "The download has been initiated. The screen will automatically refresh when the download is complete.", Toast.LENGTH_SHORT).show();
    }

  }

  protected MediaValue findMedia() {
    if (item.hasNoSectionSpec()) {
      // The form id used is the local form id, else the last id, else 0; with no local id and a
      // last id of 42, 42 is used.
      return mediaRepository.findFormFileByFieldSpec(item.getFieldSpecId(),
              (host.getLocalFormId() == null ? (host.getLastId() == null ? 0 : host.getLastId()) : host.getLocalFormId()));
    } else {
      return downloadManager.findFieldValue(item.getFieldSpecId(),
              (host.getLocalFormId() == null ? (host.getLastId() == null ? 0 : host.getLastId()) : host.getLocalFormId()),
              item.getSectionInstanceId());
    }
  }

}

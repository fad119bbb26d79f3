/*
 * Form field that attaches a document to a FormItem: the user can pick a file through the system
 * chooser, scan pages into a PDF with ScanActivity, view the stored file, or pass taps to the
 * inherited downloadMedia and deleteMedia. createView builds four buttons identified by tag, and
 * onViewBound dispatches taps by those tags. Both the chooser and the scanner start with the
 * item's view id as request code, so their results come back through onActivityResult. Each
 * accepted file's path, MIME type and cleared error are saved on the item through the host's
 * database. updateView then picks which buttons are visible and enabled from edit mode,
 * static-field status and whether a local or remote value exists.
 */
package in.dorsanex.effortplus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.scanlibrary.ScanActivity;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import java.io.File;

public class DocumentField extends MediaCaptureActivity {
    public DocumentField(Context context, FormController host, FormItem item) {
        super(context, host, item);
    }

    /**
     * Cleared by handleSelectedUri once it has shown the size-limit toast, so onActivityResult
     * skips its generic pick-failed toast; reset to true before each picker result.
     */
    private boolean showFallbackToast = true;

    @Override
    public View createView() {
        LinearLayout topContainer = new LinearLayout(context);
        item.applyViewTags(topContainer, "docuemnt_field_layout");

        LinearLayout.LayoutParams rowLayoutParams;
        // In a horizontal section each button gets zero base width and weight 0.5, so the visible
        // buttons share the row equally.
        if (item.isHorizontalSection(host)) {
            rowLayoutParams = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
            topContainer.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            topContainer.setOrientation(LinearLayout.VERTICAL);
        }
        // These tags are how onViewBound and updateView find the buttons, and the "Download" label
        // is compared later to choose between downloading and viewing.
        addButton(topContainer, rowLayoutParams, "pick_button", "PICK");
        addButton(topContainer, rowLayoutParams, "download_button", "Download");
        addButton(topContainer, rowLayoutParams, "delete_button", "DELETE");
        addButton(topContainer, rowLayoutParams, "capture_button", "CAPTURE");
        // Visibility and enabled state are set before the view is handed back, so the buttons
        // never show in their default state.
        updateView(topContainer);
        return topContainer;
    }


    /**
     * Without the required permissions, and unless AppUtils says to skip the check, this asks for
     * them; onPermissionResult calls back here once everything is granted.
     */
    private void startCapture() {
        if (!AppUtils.hasPermissions(EffortProvider.requiredPermissions, context) && !AppUtils.shouldSkipPermissions()) {
            requestCapturePermissions("capture_button");
        }else {
            // If storage is not ready, this returns without launching anything.
            if(!AppUtils.isStorageReady(context,true)) return;
            launchScanner();
        }
    }
    /**
     * Maps EffortApplication.themeName case-insensitively to a primary colour resource, falling
     * back to dorsanex_primary_color. The colour is read with getString, which is why the
     * ResourceType lint check is suppressed, and the text goes to the scanner as BACKGROUND_COLOR.
     */
    @SuppressLint("ResourceType")
    private String getThemeColor() {
        if (EffortApplication.themeName.equalsIgnoreCase("BlueGray")) {
            return context.getResources().getString(R.color.primary_blueGray);
        } else if (EffortApplication.themeName.equalsIgnoreCase("purple")) {
            return context.getResources().getString(R.color.primary_purple);
        } else if (EffortApplication.themeName.equalsIgnoreCase("Green")) {
            return context.getResources().getString(R.color.primary_green);
        } else if (EffortApplication.themeName.equalsIgnoreCase("Indigo")) {
            return context.getResources().getString(R.color.primary_indigo);
        } else if (EffortApplication.themeName.equalsIgnoreCase("Red")) {
            return context.getResources().getString(R.color.primary_red);
        }
        return context.getResources().getString(R.color.dorsanex_primary_color);
    }

    private void launchScanner() {
        AppUtils.prepareMediaStorage(context.getApplicationContext());
        // The scan target is a new uniquely suffixed PDF path under the app's private files
        // directory.
        String imagePath = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/doc-" + AppUtils.getUniqueFileSuffix() + ".pdf";
        File file = new File(imagePath);
        File dir = new File(file.getParent());
        if (!dir.exists()) dir.mkdirs();
        // The captured flag and pending path are saved before ScanActivity starts, so they are
        // already stored while the other activity runs.
        item.setCaptured(true);
        item.setProposedMediaPath(imagePath);
        item.saveItem(host.getDatabase());
        Intent intent = new Intent(context, ScanActivity.class);
        intent.putExtra("selectContent", 4);
        intent.putExtra("DESTINATION_FILE_PATH", imagePath);
        intent.putExtra("BACKGROUND_COLOR", getThemeColor());
        // The view id is the request code, so the host can route the result back to this field.
        host.getHostActivity().startActivityForResult(intent, item.getViewId());
    }

    private void pickDocument() {
        AppUtils.prepareMediaStorage(host.getApplicationContext());
        String[] mimetypes = {
                "application/msword",
                "application/vnd" +
                        ".openxmlformats-officedocument.wordprocessingml.document", //.doc & .docx
                "application/vnd.ms-powerpoint",
                "application/vnd" +
                        ".openxmlformats-officedocument.presentationml.presentation", //.ppt & .pptx
                "application/vnd.ms-excel",
                "application/vnd" +
                        ".openxmlformats-officedocument.spreadsheetml.sheet", //.xls & .xlsx
                "text/plain",
                ".ppa",  //.ppa
                ".pps",  //.pps
                "application/pdf",
                "application/zip",     //.zip
                "application/vnd.oasis.opendocument.spreadsheet", //.ods
                "application/vnd.oasis.opendocument.presentation"}; //.odp

        // CATEGORY_OPENABLE limits the chooser to content that can be opened as a stream, which
        // the later copy needs.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // From KitKat the type is left wide open and the allowed types travel in EXTRA_MIME_TYPES;
        // older versions get one type string made by joining the list with "|".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        } else {
            StringBuilder builder = new StringBuilder();
            for (String part : mimetypes) {
                builder.append(part).append("|");
            }
            String mimeTypes = builder.toString();
            // Drops the trailing "|", so "a|b|" becomes "a|b"; the array is fixed and non-empty,
            // so there is always one to drop.
            mimeTypes = mimeTypes.substring(0, mimeTypes.length() - 1);
            intent.setType(mimeTypes);
        }

        host.getHostActivity().startActivityForResult(Intent.createChooser(intent, "Pick document from"), item.getViewId());
    }

    /**
     * Saves the button tag on the host so the permission callback knows which action to resume.
     * READ_EXTERNAL_STORAGE is asked for only from Jelly Bean on, and the view id serves as
     * request code.
     */
    private void requestCapturePermissions(String buttonTag) {
        host.setLastButtonTag(buttonTag);
        String[] permissionList;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            permissionList = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            permissionList = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        ActivityCompat.requestPermissions(host.getHostActivity(), permissionList, item.getViewId());
    }

    /**
     * Returns true only when the picked file was copied into app storage and the item saved. A
     * null URI, or a scheme other than content or file, gives false without a toast.
     */
    private boolean handleSelectedUri(Uri selected) {
        if (selected == null) {
            return false;
        }

        final String scheme = selected.getScheme();
        if (!"content".equals(scheme) && !"file".equals(scheme)) {
            return false;
        }

        String mimeType = "";
        long fileSize = 0;
        String filePath = "";
        Cursor cursor = null;

        try {
            if ("content".equals(scheme)) {
                // For content URIs the provider is asked for the data path, MIME type and size; an
                // empty data path falls back to AppUtils.getPath.
                cursor = context.getContentResolver().query(selected, new String[]
                        {MediaStore.MediaColumns.DATA, MediaStore.Images.Media.MIME_TYPE, OpenableColumns.SIZE}, null, null, null);
                // Any exception in this block, such as an empty result, a null size or a
                // non-numeric size, makes the method return false through the catch below.
                cursor.moveToFirst();
                if (cursor.getString(0) == null || cursor.getString(0).isEmpty()) {
                    filePath = AppUtils.getPath(context, selected);
                } else {
                    filePath = cursor.getString(0);
                }
                mimeType = cursor.getString(1);
                fileSize = Long.parseLong(cursor.getString(2));
            } else if ("file".equals(scheme)) {
                // For file URIs the size comes from File.length and the MIME type from
                // AppUtils.getMimeType on the URI string.
                filePath = AppUtils.getPath(context, selected);
                File file = new File(selected.getPath());
                fileSize = file.length();
                Uri file_uri = Uri.fromFile(file);
                mimeType = AppUtils.getMimeType(file_uri.toString());
            }

            if (TextUtils.isEmpty(filePath)) {
                return false;
            }

            // The field spec's limit is in KB, so 500 becomes 512000 bytes; without a limit the
            // cap is 2097152 bytes, which is 2 MB.
            long acceptableFileSize = item.getFieldSpec(host).hasFileSizeLimit() ? item.getFieldSpec(host).getFileSizeLimitKb() * 1024 : 2097152l;

            // A file exactly at the limit is accepted.
            if (fileSize <= acceptableFileSize) {
                if (TextUtils.isEmpty(mimeType)) {
                    Toast.makeText(context, "MimeType is Empty", Toast.LENGTH_LONG).show();
                    return false;
                }
                String destination = context.getApplicationContext().getFilesDir().getAbsolutePath();
                // The stored file's extension is the MIME subtype, so "application/pdf" gives
                // ".pdf"; a type without "/" throws here and the catch returns false.
                String[] mediaMimeType = mimeType.split("/");
                destination = destination + "/doc-" + AppUtils.getUniqueFileSuffix() + "." + mediaMimeType[1];
                item.setProposedMediaPath(destination);
                // The item's local value points at the destination before the copy runs.
                item.setLocalValue(item.getProposedMediaPath());
                Utils.copyToFile(context, selected, destination);
                item.setMimeType(mimeType);
                item.setError(null);
                item.saveItem(host.getDatabase());
                return true;
            } else {
                Toast.makeText(context, "File size is more than acceptable size limit.", Toast.LENGTH_LONG).show();
                // The size-limit toast has been shown, so this suppresses the generic pick-failed
                // toast.
                showFallbackToast = false;
            }
        } catch (Exception ex) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Shows a toast when there is no local value or the file is gone; otherwise opens the file
     * with an ACTION_VIEW intent using the item's stored MIME type.
     */
    private void viewDocument() {
        if (item.isLocalValueEmpty()) {
            Toast.makeText(context, "Oops! There is no document to view.", Toast.LENGTH_LONG).show();
        } else {
            File file = new File(item.getLocalValue());
            if (!file.exists()) {
                Toast.makeText(context, "Oops! There is no document at " + item.getLocalValue() + ".", Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri mediaUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mediaUri = FileProvider.getUriForFile(context, "in.dorsanex.siemens.fileprovider", file);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    mediaUri = Uri.fromFile(file);
                }
                intent.setDataAndType(mediaUri, item.getMimeType());
                // Checks for a matching app first, so startActivity is not called when nothing can
                // open the type.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, "Oops! No app found to view document.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled. A result carrying "scannedResult" came from the
        // scanner; any other result is treated as a file pick.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("scannedResult")) { //Camera Scanner
                try {
                    String filePath = data.getStringExtra("scannedResult");
                    item.setProposedMediaPath(filePath);
                    item.setLocalValue(item.getProposedMediaPath());
                    // Scanner output is always a PDF, so the MIME type is fixed rather than
                    // detected.
                    item.setMimeType("application/pdf");
                    item.setError(null);
                    item.saveItem(host.getDatabase());
                    updateView(host.getItemView(item));
                } catch (Exception ex) {
                }
            } else {
                // A pick result without data leaves nothing to copy, so the user is shown the
                // pending path instead.
                if (data == null) {
                    Toast.makeText(context, "No file found at " + item.getProposedMediaPath(), Toast.LENGTH_LONG).show();
                    return;
                }

                showFallbackToast = true;
                if (handleSelectedUri(data.getData())) {
                    updateView(host.getItemView(item));
                } else if (showFallbackToast) {
                    Toast.makeText(context, context.getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Runs the action that matches the tapped button's tag. For the download button, the label
     * updateView set decides between downloadMedia and viewDocument.
     */
    @Override
    public void onViewBound(View view) {
        super.onViewBound(view);
        String tag = (String) view.getTag();
        if ("capture_button".equalsIgnoreCase(tag)) {
            startCapture();
        } else if ("pick_button".equalsIgnoreCase(tag)) {
            pickDocument();
        } else if ("delete_button".equalsIgnoreCase(tag)) {
            deleteMedia();
        } else if ("download_button".equalsIgnoreCase(tag)) {
            Button downloadButton = (Button) view.findViewWithTag("download_button");
            if (downloadButton.getText().toString().equalsIgnoreCase("Download")) {
                downloadMedia();
            } else if (downloadButton.getText().toString().equalsIgnoreCase("VIEW")) {
                viewDocument();
            }
        }
    }

    @Override
    public void onPermissionResult(int permissionRequestId, String[] requestedPermissions, int[] grantResults) {
        // An empty result array means the request was interrupted, so nothing is granted.
        if (grantResults.length == 0) {
            Toast.makeText(context, "Permissions denied. Cannot continue.", Toast.LENGTH_LONG).show();
        } else {
            boolean allAccepted = true;
            for (int i : grantResults) {
                // A single denial makes the whole request count as refused.
                allAccepted = allAccepted && i != PackageManager.PERMISSION_DENIED;
            }
            if (!allAccepted) {
                Toast.makeText(context, "App needs the requested permissions to continue.", Toast.LENGTH_LONG).show();
            } else if ("capture_button".equalsIgnoreCase(host.getLastButtonTag())) {
                startCapture();
            }
        }
    }

    @Override
    public void updateView(View view) {
        super.updateView(view);

        // The inherited update still runs on a null view; only the button handling below is
        // skipped.
        if (view == null) return;

        Button pickButton = (Button) view.findViewWithTag("pick_button");
        Button downloadButton = (Button) view.findViewWithTag("download_button");
        Button deleteButton = (Button) view.findViewWithTag("delete_button");
        Button captureButton = (Button) view.findViewWithTag("capture_button");

        if (item.isStaticField()) {
            restoreFromAutoCopy();
        }

        // With no local file and the button still reading Download, updateMediaPath is given a
        // chance to fill in the path first.
        if (item.isLocalValueEmpty() && "Download".equalsIgnoreCase(getViewText(downloadButton))) {
            updateMediaPath();
        }

        // With no value either remote or local, pick and capture are offered only in edit mode,
        // and a static field shows only its download or view button.
        if (item.isBlankRemoteAndLocal()) {
            if (host.isInEditMode()) {
                if (item.isStaticField()) {
                    if (item.isLocalValueEmpty()) {
                        downloadButton.setText("Download");
                    } else {
                        //just changing button text to VIEW
                        String fileName = item.getLocalValue();
                        File f = new File(fileName);
                        fileName = f.getName();
                        downloadButton.setText("VIEW");
                        LinearLayout parentLayout = (LinearLayout) downloadButton.getParent();
                        try {
                            // For type 33, the sibling whose id is the view id plus the type, for
                            // example 1000 + 33 = 1033, is removed once a local file exists.
                            if (item.getType() != null && item.getType() == 33) {
                                int viewId = item.getViewId() + item.getType();
                                parentLayout.removeView(parentLayout.findViewById(viewId));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    downloadButton.setVisibility(View.VISIBLE);
                    pickButton.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                } else {
                    SettingsStore settingsStore = SettingsStore.getInstance(context);
                    // The capture button appears only on Android N and later when the
                    // enableCamScanner setting is on.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && settingsStore.getBoolean("enableCamScanner", false)) {
                        captureButton.setVisibility(View.VISIBLE);
                    } else {
                        captureButton.setVisibility(View.GONE);
                    }
                    pickButton.setVisibility(View.VISIBLE);
                }
            } else {
                pickButton.setVisibility(View.GONE);
                captureButton.setVisibility(View.GONE);
            }
            // A non-static field with no value has nothing to download or delete.
            if (!item.isStaticField()) {
                downloadButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            }
        } else {
            // Once a value exists, the field offers no new pick or capture; the download button
            // reads VIEW when a local copy is present.
            pickButton.setVisibility(View.GONE);
            captureButton.setVisibility(View.GONE);
            if (item.isLocalValueEmpty()) {
                downloadButton.setText("Download");
            } else {
                //just changing button text to VIEW
                String fileName = item.getLocalValue();
                File f = new File(fileName);
                fileName = f.getName();
                downloadButton.setText("VIEW");
                LinearLayout parentLayout = (LinearLayout) downloadButton.getParent();
                try {
                    if (item.getType() != null && item.getType() == 33) {
                        int viewId = item.getViewId() + item.getType();
                        parentLayout.removeView(parentLayout.findViewById(viewId));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            downloadButton.setVisibility(View.VISIBLE);
            if (item.isStaticField()) {
                deleteButton.setVisibility(View.GONE);
            } else {
                // A non-static field can be deleted only in edit mode.
                deleteButton.setVisibility(host.isInEditMode() ? View.VISIBLE : View.GONE);
            }
        }
        host.setViewEnabled(pickButton, item.isEditableItem());
        // The download button stays enabled even for read-only items so the document can still be
        // fetched or viewed.
        host.setViewEnabled(downloadButton, true);
        host.setViewEnabled(deleteButton, item.isEditableItem());
        host.setViewEnabled(captureButton, item.isEditableItem());
    }
}

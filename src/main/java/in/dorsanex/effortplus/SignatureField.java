/*
 * Provides a form field that captures a signature image, either by drawing it in
 * SignatureCaptureActivity or by picking an image, then stores, processes and shows it. In edit
 * mode onViewBound dispatches taps by view tag to capture, pick, view, delete or download. Both
 * capture paths first persist a proposed file path on the item and launch an activity with the
 * item's view id as request code. onActivityResult then runs ImageProcessTask, which commits that
 * path as the item's local value and processes the file. When location capture is on, a second
 * round through LocationCaptureActivity runs LocationTask to stamp the location onto the committed
 * file. updateView sets which buttons or image are shown from the item's local and remote values.
 */
package in.dorsanex.effortplus;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import java.io.File;

public class SignatureField extends MediaCaptureActivity {

    public SignatureField(Context context, FormController screenController, FormItem item) {
        super(context, screenController, item);
    }

    /**
     * Goes straight to capture when the camera-permission feature flag is set or the app is
     * offline, but still stops if the storage check (called with true) fails. Otherwise it asks
     * for permissions under the "capture_button" tag, which lets onPermissionResult restart this
     * method once all are granted.
     */
    private void startCapture() {
        if (AppUtils.isFeatureEnabled(EffortProvider.CAMERA_PERMISSIONS, context) || AppUtils.isOfflineMode()) {
            if (!AppUtils.checkStoragePermission(context, true)) {
                return;
            } else {
                launchCameraCapture();
            }
        } else {
            requestPermissionsFor("capture_button");
        }
    }

    /**
     * Names the output file "sign-<timestamp>.png" in the app's files directory and stores it as
     * the item's proposed path before launching. After the result, loadExistingFile looks for the
     * file at that saved path.
     */
    private void launchCameraCapture() {
        AppUtils.prepareStorage(host.getApplicationContext());
        final String outputMediaFileUri = host.getApplicationContext().getFilesDir().getAbsolutePath() + "/sign-" + AppUtils.getTimestamp() + ".png";
        File sourceFile = new File(outputMediaFileUri);
        // The parent directory is created if missing so the capture activity can write the file.
        File sourceDir = new File(sourceFile.getParent());
        if (!sourceDir.exists()) sourceDir.mkdirs();
        Intent intent = new Intent(context, SignatureCaptureActivity.class);
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= 24) {
            imageUri = androidx.core.content.FileProvider.getUriForFile(context, "in.dorsanex.siemens.fileprovider", new File(outputMediaFileUri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            imageUri = Uri.fromFile(new File(outputMediaFileUri));
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Marks the item as captured (the pick path sets false) and saves it to the database so
        // the proposed path is still there after the other activity returns.
        item.setCaptured(true);
        item.setProposedMediaPath(outputMediaFileUri);
        item.saveItem(host.getDatabase());
        // The item's view id is the request code here, and the same code is used for permission
        // and location requests.
        host.getHostActivity().startActivityForResult(intent, item.getViewId());
    }

    /**
     * Prepares the same kind of timestamped target path as capture, but marks the item as not
     * captured. The picked content is copied into this path later by copyFromContentUri. The
     * generic GET_CONTENT intent is wrapped in a chooser so the user picks the source app.
     */
    private void pickFromGallery() {
        AppUtils.prepareStorage(host.getApplicationContext());
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("image/*");
        String imageFilePath = host.getApplicationContext().getFilesDir().getAbsolutePath() + "/sign-" + AppUtils.getTimestamp() + ".png";
        item.setCaptured(false);
        item.setProposedMediaPath(imageFilePath);
        item.saveItem(host.getDatabase());
        File sourceFile = new File(imageFilePath);
        File sourceDir = new File(sourceFile.getParent());
        if (!sourceDir.exists()) sourceDir.mkdirs();
        Intent chooserIntent = Intent.createChooser(pickIntent, "Pick signature from");
        host.getHostActivity().startActivityForResult(chooserIntent, item.getViewId());
    }

    /**
     * Runs on ImageProcessTask's background thread, so any toast is posted with runOnUiThread. It
     * does nothing when no local value was committed. Otherwise the file is prepared, compressed
     * if configured, and geo-stamped when a proof overlay is set. The size limit is applied last.
     */
    private void saveSignature(final Boolean isTakenWithCamera) {
        if (item.isLocalValueEmpty()) return;
        String imageFilePath = item.getLocalValue();
        AppUtils.prepareFile(imageFilePath, context);
        if (shouldCompressMedia()) AppUtils.compressImage(imageFilePath, context);
        Bitmap bitmap = null;
        if (hasProofOverlay()) {
            bitmap = AppUtils.loadBitmap(imageFilePath, host.getApplicationContext());
            final String p = imageFilePath;
            // A bitmap that could not be loaded stops all later processing, including the size
            // limit below.
            if (bitmap == null) {
                host.getHostActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, "Bitmap is null: " + p, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
            // Stamping here needs the camera flag and location capture both set. In the location
            // flow onActivityResult passes false, so the stamp with location text is left to
            // LocationTask.
            if (isTakenWithCamera && shouldCaptureLocation()) {
                // The "geoTagUsingSeparateBitmap" setting (false when unset) picks which stamping
                // helper runs. Both get the same arguments: no location text and the item's
                // orientation.
                if (SettingsStore.getInstance(context).getBoolean("geoTagUsingSeparateBitmap", false)) {
                    AppUtils.stampGeoTagSeparate(bitmap, host.getApplicationContext(), imageFilePath, false, null, 1, item.getOrientation());
                } else {
                    AppUtils.stampGeoTag(bitmap, host.getApplicationContext(), imageFilePath, false, null, 1, item.getOrientation());
                }
            }
        }
        FieldSpec fieldSpec = item.getFieldSpec(host);
        if (fieldSpec.hasImageSizeLimit()) {
            // The limit is given in kilobytes and converted to bytes. For example, an image size of 200
            // becomes 204800 bytes.
            AppUtils.compressToLimit(context, imageFilePath, fieldSpec.getImageSize() * 1024);
        }
    }

    /**
     * Shows the display-mode download button only while the item has no local file, checked after
     * updateMediaPath runs.
     */
    private void updateDownloadButton(Button button) {
        if (button == null) return;
        updateMediaPath();
        if (item.isLocalValueEmpty()) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Loads a preview bitmap into the image view when a local path exists; otherwise it clears and
     * hides the view.
     */
    private void updateImageView(ImageView imageView) {
        if (imageView == null) return;
        updateMediaPath();
        if (item.hasLocalValue()) {
            String imageFilePath = item.getLocalValue();
            Bitmap bitmap = AppUtils.loadPreview(imageFilePath, context);
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setImageBitmap(null);
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public View createView() {
        // Edit mode builds a row or column of action buttons; otherwise it builds an image view
        // plus an optional download button.
        if (host.isInEditMode()) {
            //Edit View
            LinearLayout layout = new LinearLayout(context);
            item.applyViewTags(layout, "signature_field_layout");

            LinearLayout.LayoutParams params;
            // With unsaved changes the buttons sit side by side at weight 0.5 each. updateView
            // shows at most two of them at once (capture+pick or view+delete), so, for example,
            // two visible buttons each take half the row. Without unsaved changes they stack at
            // full width.
            if (host.hasUnsavedChanges()) {
                params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
                layout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.setOrientation(LinearLayout.VERTICAL);
            }

            // The tags passed here are the keys that updateView and onViewBound use to find and
            // dispatch these buttons.
            addButton(layout, params, "capture_button", "CAPTURE");
            addButton(layout, params, "pick_button", "PICK");
            addButton(layout, params, "view_button", "VIEW");
            addButton(layout, params, "delete_button", "DELETE");
            updateView(layout);
            return layout;
        } else {
            //UI View
            LinearLayout layout = new LinearLayout(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            item.applyViewTags(layout, "signature_field_layout");
            layout.setOrientation(LinearLayout.VERTICAL);

            ImageView imageView = new ImageView(context);
            item.applyViewTags(imageView, "image_view");
            // Adds an 8-pixel inset when the item has indirect background-color criteria.
            if (item.hasIndirectBackgroundColorCriteria()) imageView.setPadding(8, 8, 8, 8);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setAdjustViewBounds(true);
            // Taps go to the host listener; onViewBound handles the "image_view" tag by opening
            // the signature.
            imageView.setOnClickListener(host);
            layout.addView(imageView, params);

            // A download button is only offered when there is no local file but a remote value
            // exists.
            if (item.isLocalValueEmpty() && item.hasRemoteValue()) {
                Button downloadButton = new Button(context);
                // setAllCaps exists only from API 14, hence the version guard.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    downloadButton.setAllCaps(true);
                }
                host.styleTextView(downloadButton);
                downloadButton.setText("Download");
                item.applyViewTags(downloadButton, "download_button");
                downloadButton.setOnClickListener(host);
                applyTextStyleById(downloadButton, item.getFieldFontSpecId());
                layout.addView(downloadButton, params);
            }
            updateView(layout);
            return layout;
        }
    }

    /**
     * Saves the tag as the host's last button tag so onPermissionResult knows what to resume.
     * READ_EXTERNAL_STORAGE is only requested from API 16, the level where that permission was
     * added.
     */
    private void requestPermissionsFor(String actionFormName) {
        String message = actionFormName;
        host.setLastButtonTag(message);
        String[] permissions;
        if (Build.VERSION.SDK_INT < 16) {
            permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        androidx.core.app.ActivityCompat.requestPermissions(host.getHostActivity(), permissions, item.getViewId());
    }

    /**
     * Unescapes HTML entities in the terms text and shows it in a WebView dialog. Accept dismisses
     * the dialog and runs capture for "CAPTURE" and pick for any other action. Decline only
     * dismisses, so nothing starts.
     */
    private void showTermsDialog(String term, final String action) {
        String data = "<html><body>" + org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(term) + "</body></html>";
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);
        dialog.setCancelable(true);
        Button buttonAccept = (Button) dialog.findViewById(R.id.buttonAccept);
        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (action.equals("CAPTURE")) {
                    startCapture();
                } else {
                    pickFromGallery();
                }
            }
        });
        Button buttonDecline = (Button) dialog.findViewById(R.id.buttonDecline);
        buttonDecline.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        WebView webView = (WebView) dialog.findViewById(R.id.wb_webview);
        webView.setScrollbarFadingEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // JavaScript in the terms page follows the app-wide flag, and the cache is cleared so the
        // content is always loaded fresh.
        webView.getSettings().setJavaScriptEnabled(!AppUtils.isJavaScriptDisabled());
        webView.getSettings().setUserAgentString("AndroidWebView");
        webView.clearCache(true);
        webView.loadData(data, "text/html", "UTF-8");
        dialog.show();
    }

    /**
     * Handles the capture case where the activity wrote directly to the proposed path. If that
     * file exists, its MIME type is derived from the path and the path is committed. Returns false
     * when no such file exists, which makes the caller try the result intent instead.
     */
    private boolean loadExistingFile() {
        File sourceFile = new File(item.getProposedMediaPath());
        if (sourceFile.exists()) {
            item.setMimeType(FormItem.getMimeTypeFromUrl(item.getProposedMediaPath()));
            commitSignature();
            return true;
        }
        return false;
    }

    // copy signature from gallery app
    private boolean copyFromContentUri(Uri selectedImageUri) {
        if (selectedImageUri == null) return false;
        String imageFilePath = null;
        if ("content".equals(selectedImageUri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(selectedImageUri, new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.MIME_TYPE}, null, null, null);
                cursor.moveToFirst();
                imageFilePath = cursor.getString(0);
                if (TextUtils.isEmpty(imageFilePath)) {
                    return false;
                } else {
                    String mimeType = cursor.getString(1);
                    if (TextUtils.isEmpty(mimeType)) {
                        host.getHostActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(context, "MimeType is Empty", Toast.LENGTH_LONG).show();
                            }
                        });
                        return false;
                    }
                    AppUtils.copyFile(context, imageFilePath, item.getProposedMediaPath());
                    item.setMimeType(mimeType);
                    commitSignature();
                    return true;
                }
            } catch (Exception e) {
                return false;
            } finally {
                if (cursor != null) cursor.close();
            }
        } else {
            return false;
        }
    }

    /**
     * Takes the "orientation" extra from the result when present and defaults to "portrait". The
     * value is stored on the item for the stamping calls.
     */
    private void readOrientation(Intent data) {
        String orientation = "portrait";
        if (data != null && data.hasExtra("orientation")) {
            Bundle bundle = data.getExtras();
            orientation = bundle.getString("orientation");
        }
        item.setOrientation(orientation);
    }

    /**
     * Processes a capture or pick result off the UI thread behind a non-cancelable progress dialog
     * that is registered with the host. The camera-written file is tried first, then the intent's
     * content URI. Each failure only shows a toast.
     */
    private class ImageProcessTask extends AsyncTask<Void, String, Void> {

        private ProgressDialog progressDialog;
        private Intent data;
        private Boolean isTakenWithCamera;

        public ImageProcessTask(Intent data, Boolean taken) {
            this.data = data;
            progressDialog = new ProgressDialog(host.getHostActivity());
            progressDialog.setCancelable(false);
            isTakenWithCamera = taken;
        }

        @Override
        protected Void doInBackground(Void... params) {
            readOrientation(data);
            if (loadExistingFile()) {
                saveSignature(isTakenWithCamera);
            } else if (data == null) {
                host.getHostActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "No file found at " + item.getProposedMediaPath(), Toast.LENGTH_LONG).show();
                    }
                });
                return null;
            } else if (copyFromContentUri(data.getData())) {
                saveSignature(isTakenWithCamera);
            } else {
                host.getHostActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Refreshes the field, then dismisses the dialog only if its base context is still the
            // current host activity. A dialog created for an activity that has since been replaced
            // is left alone.
            updateView(host.getItemView(item));
            if (progressDialog.isShowing()) {
                Context context = ((ContextWrapper) progressDialog.getContext()).getBaseContext();
                if (host.getHostActivity() == context) {
                    progressDialog.dismiss();
                    host.unregisterDialog(progressDialog);
                }
            }
            initLinearLayout();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.setMessage(values[0]);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing image...");
            host.registerDialog(progressDialog);
            progressDialog.show();
        }
    }

    /**
     * Handles the second round of the location flow: it stamps location text onto the file already
     * committed as the local value. Each failure shows its own toast: code 1 for a null intent, 2
     * for no location in the intent, and 3 when extraction returns null.
     */
    private class LocationTask extends AsyncTask<Void, String, Void> {

        private ProgressDialog progressDialog;
        private Intent intent;

        public LocationTask(Intent intent) {
            this.intent = intent;
            progressDialog = new ProgressDialog(host.getHostActivity());
            progressDialog.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (intent == null) {
                host.getHostActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Did not get location (error code 1).", Toast.LENGTH_LONG).show();
                    }
                });
                return null;
            } else if (LocationCaptureActivity.hasLocation(intent)) {
                LocationRecord record = LocationCaptureActivity.extractLocation(intent);
                if (record == null) {
                    host.getHostActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Did not get location (error code 3).", Toast.LENGTH_LONG).show();
                        }
                    });
                    return null;
                }
                record.setSource(11);
                // The formatted location becomes the stamp text; unlike saveSignature, the
                // stamping call here passes true and this text.
                String text = formatLocation(record.getLocation());
                String imageFilePath = item.getLocalValue();
                Bitmap bitmap = AppUtils.loadBitmap(imageFilePath, context);
                final String p = imageFilePath;
                // The stamp is skipped when the stored image cannot be loaded or location capture
                // has been turned off; both cases show the same "Bitmap is null" toast.
                if (bitmap == null || !shouldCaptureLocation()) {
                    host.getHostActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, "Bitmap is null: " + p, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return null;
                } else {
                    if (SettingsStore.getInstance(context).getBoolean("geoTagUsingSeparateBitmap", false)) {
                        AppUtils.stampGeoTagSeparate(bitmap, host.getApplicationContext(), imageFilePath, true, text, 1, item.getOrientation());
                    } else {
                        AppUtils.stampGeoTag(bitmap, host.getApplicationContext(), imageFilePath, true, text, 1, item.getOrientation());
                    }
                }
            } else {
                host.getHostActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Did not get location (error code 2).", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            updateView(host.getItemView(item));
            if (progressDialog.isShowing()) {
                Context context = ((ContextWrapper) progressDialog.getContext()).getBaseContext();
                if (host.getHostActivity() == context) {
                    progressDialog.dismiss();
                    host.unregisterDialog(progressDialog);
                }
            }
            initLinearLayout();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.setMessage(values[0]);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing image...");
            host.registerDialog(progressDialog);
            progressDialog.show();
        }
    }

    /**
     * Promotes the proposed path to the committed local value, clears any field error and saves
     * the item. Views and later tasks read the image from this local value.
     */
    private void commitSignature() {
        item.setLocalValue(item.getProposedMediaPath());
        item.setError(null);
        item.saveItem(host.getDatabase());
    }

    /**
     * Checks that a local value exists and that its file is on disk before opening it. It then
     * builds a VIEW intent with the same per-version URI handling as capture and the item's MIME
     * type. resolveActivity is checked first so a device with no viewer gets a toast instead of an
     * ActivityNotFoundException.
     */
    private void viewSignature() {
        if (item.isLocalValueEmpty()) {
            String message = "Oops! There is no signature to view.";
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        File imageFile = new File(item.getLocalValue());
        if (!imageFile.exists()) {
            String message = "Oops! There is no signature at " + item.getLocalValue() + ".";
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= 24) {
            imageUri = androidx.core.content.FileProvider.getUriForFile(context, "in.dorsanex.siemens.fileprovider", imageFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            imageUri = Uri.fromFile(imageFile);
        }
        intent.setDataAndType(imageUri, item.getMimeType());
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "Oops! No app found to view signature images.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ignores any result other than RESULT_OK. With location capture on, a result carrying a
     * location is treated as the return from LocationCaptureActivity. Any other result is the
     * image, which is processed and followed by a location request. Without location capture the
     * image is processed with the camera flag set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (shouldCaptureLocation()) {
                // no location yet: process the image, then ask for a location
                if (LocationCaptureActivity.hasLocation(data)) {
                    LocationTask task = new LocationTask(data);
                    task.execute();
                } else {
                    // The image task commits the file asynchronously while the location activity
                    // opens. LocationTask in the next round reads the local value that this task
                    // committed.
                    ImageProcessTask task = new ImageProcessTask(data, false);
                    task.execute();

                    Intent intent = LocationCaptureActivity.createIntent(context);
                    Bundle extras = new Bundle();
                    boolean mandateLocation = false;
                    boolean showDialog = true;
                    boolean captureSelfie = false;
                    // Location is not mandatory, a dialog is shown and no selfie is taken. The
                    // same request code brings that result back to this method.
                    extras.putBoolean("isLocationCheckMandatory", mandateLocation);
                    extras.putBoolean("showDialog", showDialog);
                    extras.putBoolean("captureSelfie", captureSelfie);
                    intent.putExtras(extras);

                    host.getHostActivity().startActivityForResult(intent, item.getViewId());
                }
            } else {
                ImageProcessTask task = new ImageProcessTask(data, true);
                task.execute();
            }
        }
    }

    /**
     * Dispatches taps by the view's tag; tag matching ignores case. When the field spec has terms
     * text, capture and pick are shown only after the terms are accepted.
     */
    @Override
    public void onViewBound(View view) {
        super.onViewBound(view);
        String name = (String) view.getTag();
        String term = item.getFieldSpec(host).getTermsText();
        String captureAction = "CAPTURE";
        String pickAction = "PICK";
        if ("capture_button".equalsIgnoreCase(name)) {
            if (!TextUtils.isEmpty(term))
                showTermsDialog(term, captureAction);
            else
                startCapture();
        } else if ("pick_button".equalsIgnoreCase(name)) {
            if (!TextUtils.isEmpty(term))
                showTermsDialog(term, pickAction);
            else
                pickFromGallery();
        } else if ("view_button".equalsIgnoreCase(name)) {
            String text = getViewText(view);
            // updateView relabels the view button "Download" when there is no local file, so its
            // text decides between fetching and viewing.
            if ("Download".equalsIgnoreCase(text)) {
                downloadMedia();
            } else {
                viewSignature();
            }
        } else if ("image_view".equalsIgnoreCase(name)) {
            viewSignature();
        } else if ("delete_button".equalsIgnoreCase(name)) {
            deleteMedia();
        } else if ("download_button".equalsIgnoreCase(name)) {
            downloadMedia();
        }
    }

    /**
     * An empty result array (for example an interrupted request) and any single denied permission
     * both stop with a toast.
     */
    @Override
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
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
        // Only the capture path is resumed after a grant, and only when the host's last button tag
        // matches the capture button tag passed to requestPermissionsFor.
        if ("capture_button".equalsIgnoreCase(host.getLastButtonTag())) {
            startCapture();
        }
    }

    /**
     * Edit mode shows capture and pick only while both remote and local values are blank. Pick
     * also needs gallery picking to be allowed. Otherwise view and delete are shown, with view
     * labeled "Download" until a local file exists. View stays enabled for non-editable items; the
     * other buttons follow editability. Display mode only refreshes the image and download button.
     */
    @Override
    public void updateView(View view) {
        super.updateView(view);
        if (view == null) return;
        if (host.isInEditMode()) {
            Button captureButton = (Button) view.findViewWithTag("capture_button");
            Button pickButton = (Button) view.findViewWithTag("pick_button");
            Button viewButton = (Button) view.findViewWithTag("view_button");
            Button deleteButton = (Button) view.findViewWithTag("delete_button");
            boolean lvEmpty = item.isLocalValueEmpty();
            String text = getViewText(viewButton);
            // The "Download" label comes from the previous update; seeing it with no local value
            // triggers updateMediaPath before visibility is recalculated.
            if (lvEmpty && "Download".equalsIgnoreCase(text)) {
                updateMediaPath();
            }

            if (item.isBlankRemoteAndLocal()) {
                captureButton.setVisibility(View.VISIBLE);
                pickButton.setVisibility((item.isCanPickFromGallery()) ? View.VISIBLE : View.GONE);
                viewButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            } else {
                captureButton.setVisibility(View.GONE);
                pickButton.setVisibility(View.GONE);
                if (item.isLocalValueEmpty()) {
                    viewButton.setText("Download");
                } else {
                    viewButton.setText("VIEW");
                }
                viewButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
            }
            host.setViewEnabled(captureButton, item.isEditableItem());
            host.setViewEnabled(pickButton, item.isEditableItem());
            host.setViewEnabled(viewButton, true);
            host.setViewEnabled(deleteButton, item.isEditableItem());
        } else {
            updateImageView((ImageView) view.findViewWithTag("image_view"));
            updateDownloadButton((Button) view.findViewWithTag("download_button"));
        }
    }
}

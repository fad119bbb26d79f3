/*
 * Drives an image form field: in edit mode it offers capture, pick, view and delete buttons, and
 * in read mode it shows a thumbnail with an optional Download button. Capture and pick both
 * reserve a destination path from AppUtils.getMediaPath, save it on the item as the proposed media
 * path and start an activity with the item's view id as request code. onActivityResult then runs
 * ImageProcessTask, which adopts the file at that path or copies the picked content and
 * post-processes it. When location is required but missing, LocationCaptureActivity is started and
 * LocationImageTask later stamps the returned location onto the image.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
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
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import java.io.File;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Each instance works on one FormItem through the inherited item, host and context. The item's
 * proposed path, local value, orientation and mime type are the state shared between the launch
 * methods, the background tasks and updateView.
 */
public class ImageField extends MediaCaptureActivity {

    public ImageField(Context context, FormController host, FormItem item) {
        super(context, host, item);
    }

    /**
     * Starts a camera capture. If the camera permissions are missing and
     * AppUtils.isCameraAvailable is false, it asks for permissions under the trigger tag
     * capture_button and returns. onPermissionResult calls this method again once every permission
     * is granted. Otherwise AppUtils.requestCameraAccess must return true before the camera is
     * launched.
     */
    private void startCapture() {
        if (!AppUtils.hasPermissionFor(EffortProvider.CAMERA_PERMISSIONS, context)) {
            if (!AppUtils.isCameraAvailable()) {
                requestPermissions("capture_button");
                return;
            }
        }

        if (!AppUtils.requestCameraAccess(context, true)) {
            return;
        }

        launchCamera();
    }

    /**
     * Launches the camera app so it writes the photo to a fresh path from AppUtils.getMediaPath,
     * exposed through the FileProvider authority with read and write grants.
     */
    private void launchCamera() {
        AppUtils.prepareMediaDirectory(context.getApplicationContext());
        String imagePath = AppUtils.getMediaPath(context);
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File f = new File(imagePath);

        Uri photoURI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoURI = FileProvider.getUriForFile(context, "in.dorsanex.siemens.fileprovider", f);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            photoURI = FileProvider.getUriForFile(context, "in.dorsanex.siemens.fileprovider", f);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        // The camera app writes straight to this file, so its directory has to exist before the
        // intent is sent.
        File parentDir = new File(f.getParent());
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        i.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

        // The item is saved with the path before the camera starts, so the path is already in the
        // database when the result returns. LocationImageTask reloads the item by view id when its
        // in-memory local value is empty. captured is set true here and false in launchPicker.
        item.setCaptured(true);
        // The stored value is the file path from getMediaPath, where the camera writes the photo.
        item.setProposedMediaPath(imagePath);
        item.saveItem(host.getDatabase());

        // The item's view id is the request code; the permission request and the location activity
        // use it too.
        host.getHostActivity().startActivityForResult(i, item.getViewId());
    }

    /**
     * Lets the user choose an existing image. The reserved path is the destination that
     * readFromContentUri copies the chosen image into. It is saved before the chooser opens, for
     * the same reason as in launchCamera.
     */
    private void launchPicker() {
        AppUtils.prepareMediaDirectory(host.getApplicationContext());
        String mediaPath = AppUtils.getMediaPath(context);

        item.setCaptured(false);
        item.setProposedMediaPath(mediaPath);
        item.saveItem(host.getDatabase());

        File mediaFile = new File(mediaPath);
        File parentDir = new File(mediaFile.getParent());

        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        // only image files
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent chooserIntent = Intent.createChooser(intent, "Pick image from");

        host.getHostActivity().startActivityForResult(chooserIntent, item.getViewId());
    }

    /**
     * Post-processes the committed image at the item's local value, on the task's background
     * thread. The order is media scan, optional compression, optional geotag overlay, then the
     * size limit, so the limit applies to the final file. An existing zero-length file stops
     * processing with an error dialog. geotag is false when onActivityResult has started the
     * location activity instead.
     */
    private void handleSelectedFile(Boolean geotag) {
        if (item.isLocalValueEmpty()) {
            // there is no value in the field.
            return;
        }

        final String path = item.getLocalValue();
        File file = new File(path);


        if (file.exists()) {
            if (file.length() == 0) {
                AppUtils.showErrorDialog(context, "Media Issue", "Media file is corrupted");
                return;
            }
        }

        AppUtils.scanMediaFile(path, context);

        if (shouldCompressMedia()) {
            AppUtils.compressMedia(path, context);
        }

        // The bitmap is decoded only when a proof overlay is configured. A null decode shows the
        // path in a toast on the UI thread and returns, which also skips the size limit.
        if (hasProofOverlay()) {
            Bitmap bitmap = AppUtils.decodeBitmap(path, this.host.getApplicationContext());

            if (bitmap == null) {
                this.host.getHostActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Bitmap is null: " + path, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }

            if (geotag) {
                if (shouldCaptureLocation()) {
                    boolean geoTagUsingSeparateBitmap = SettingsStore.getInstance(context).getBoolean("geoTagUsingSeparateBitmap", false);

                    if (geoTagUsingSeparateBitmap) {
                        AppUtils.applyGeoTagSeparateBitmap(bitmap, this.host.getApplicationContext(), path, false, null, 1, item.getOrientation());
                    } else {
                        AppUtils.applyGeoTagToBitmap(bitmap, this.host.getApplicationContext(), path, false, null, 1, item.getOrientation());
                    }
                }
            }
        }

        // The field's image size is multiplied by 1024 before being passed, so a size of 200
        // becomes a limit of 204800.
        if (item.getFieldSpec(host).hasImageSizeLimit()) {
            AppUtils.compressToMaxSize(context, path, item.getFieldSpec(host).getImageSize() * 1024);
        }
    }

    /**
     * Shows the read-mode Download button only while the item has no local value, checked after
     * updateMediaPath has run.
     */
    private void updateDownloadButton(Button downloadButton) {
        if (downloadButton == null)
            return;

        updateMediaPath();

        if (item.isLocalValueEmpty()) {
            downloadButton.setVisibility(View.VISIBLE);
        } else {
            downloadButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a thumbnail decoded from the local path, or clears the bitmap and hides the image view
     * when there is no local value.
     */
    private void updateImageView(ImageView imageView) {
        if (imageView == null)
            return;

        updateMediaPath();

        if (item.hasLocalValue()) {
            imageView.setImageBitmap(AppUtils.decodeThumbnail(item.getLocalValue(), context));
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setImageBitmap(null);
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the triggering button's tag on the host so onPermissionResult can resume that action.
     * READ_EXTERNAL_STORAGE is added only from API 16, where that permission was introduced.
     */
    private void requestPermissions(String trigger) {
        host.setLastButtonTag(trigger);
        String[] permissions = Build.VERSION.SDK_INT < 16? new String[] {
                CAMERA,
                WRITE_EXTERNAL_STORAGE
        } : new String[] {
                CAMERA,
                WRITE_EXTERNAL_STORAGE,
                READ_EXTERNAL_STORAGE
        };

        ActivityCompat.requestPermissions(host.getHostActivity(), permissions, item.getViewId());
    }

    /**
     * Covers the camera case: if a file already exists at the proposed path, its mime type is
     * derived from the path and the path is committed as the value. When nothing exists there, it
     * returns false and ImageProcessTask falls back to the result intent's URI.
     */
    private boolean useExistingFile() {
        File file = new File(item.getProposedMediaPath());
        if (file.exists()) {
            item.setMimeType(FormItem.getMimeTypeFromUrl(item.getProposedMediaPath()));
            commitImage();
            return true;
        }

        return false;
    }

    /**
     * Covers the picker case: it resolves a content URI to a file path and mime type, copies that
     * file to the proposed path and commits it. A non-content URI, an empty mime type or any
     * exception gives false.
     */
    private boolean readFromContentUri(Uri uri) {
        if (uri == null)
            return false;
        if (!"content".equals(uri.getScheme()))
            return false;

        Cursor cursor = null;
        try {
            String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.MediaColumns.MIME_TYPE};
            cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
            cursor.moveToFirst();
            // Check if the file path is valid
            String filePath = cursor.getString(0);
            if (TextUtils.isEmpty(filePath)) {

                // When the DATA column is empty, the URI is treated as a document URI whose id has
                // the form type:number. For an id of image:42, the part after the colon, 42, is
                // looked up as the _ID in the external images table. An id without a colon throws
                // and ends in the catch, returning false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    final String[] split = docId.split(":");
                    final String id = split[1];

                    final String selection = MediaStore.Images.Media._ID + "=?";
                    final String[] selectionArgs = new String[]{
                            id
                    };

                    final String column = "_data";
                    final String[] projection = {
                            column,
                            MediaStore.MediaColumns.MIME_TYPE
                    };

                    cursor = context.getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                    final int column_index = cursor.getColumnIndex(column);

                    if (cursor.moveToFirst()) {
                        filePath = cursor.getString(column_index);
                        if (TextUtils.isEmpty(filePath)) {
                            return false;
                        } else {
                            // The second column holds the mime type. An empty one stops the copy
                            // with a toast posted to the UI thread, since this code runs inside
                            // the background task.
                            if (TextUtils.isEmpty(cursor.getString(1))) {
                                host.getHostActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(context, "MimeType is Empty", Toast.LENGTH_LONG).show();
                                    }
                                });
                                return false;
                            }
                            AppUtils.copyFileTo(context, filePath, item.getProposedMediaPath());
                            item.setMimeType(cursor.getString(1));
                            commitImage();
                            return true;
                        }
                    }
                }
            } else {
                // Check if the mime type is provided
                if (TextUtils.isEmpty(cursor.getString(1))) {
                    host.getHostActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, "MimeType is Empty", Toast.LENGTH_LONG).show();
                        }
                    });
                    return false;
                }
                // Here the DATA column already held a path, so that file is copied directly to the
                // proposed path.
                AppUtils.copyFileTo(context, cursor.getString(0), item.getProposedMediaPath());
                item.setMimeType(cursor.getString(1));
                commitImage();
                return true;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Orientation defaults to portrait and is replaced only by an orientation extra on the result
     * intent. The stored value is later passed to the geotag calls.
     */
    private void readOrientation(Intent intent) {
        String orientation = "portrait";

        if (intent != null) {
            if (intent.hasExtra("orientation")) {
                orientation = intent.getExtras().getString("orientation");
            }
        }

        item.setOrientation(orientation);
    }

    /**
     * Makes the reserved proposed path the field's value, clears any validation error and persists
     * the item. Both the camera and picker routes end here before post-processing.
     */
    private void commitImage() {
        item.setLocalValue(item.getProposedMediaPath());
        item.setError(null);
        item.saveItem(host.getDatabase());
    }

    /**
     * Opens the local image in an external viewer through its FileProvider URI, using the item's
     * mime type. resolveActivity is checked first, so a device with no matching app gets a toast
     * instead of a failed startActivity.
     */
    private void viewImage() {
        if (item.isLocalValueEmpty()) {
            Toast.makeText(context, "Oops! There is no image to view.", Toast.LENGTH_LONG).show();
            return;
        }

        File imageFile = new File(item.getLocalValue());


        if (!imageFile.exists()) {
            Toast
                    .makeText(
                            context,
                            "Oops! There is no image at "
                                    + item.getLocalValue() + ".",
                            Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            Uri photoURI;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                photoURI = FileProvider.getUriForFile(context, "in.dorsanex.siemens.fileprovider", imageFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                photoURI = FileProvider.getUriForFile(context, "in.dorsanex.siemens.fileprovider", imageFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            intent.setDataAndType(photoURI, item.getMimeType());

            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                Toast.makeText(context, "Oops! No app found to view images.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public View createView() {
        if (host.isInEditMode()) {
            LinearLayout layout = new LinearLayout(context);
            LinearLayout.LayoutParams params;
            item.applyViewTags(layout, "image_field_layout");

            // buttons side by side, or stacked one per line
            if (host.hasUnsavedChanges()) {
                // With zero width and equal weights the buttons split the row. Buttons that
                // updateView sets to GONE take no space, so the visible ones share the full width.
                params = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
                layout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.setOrientation(LinearLayout.VERTICAL);
            }

            // These tags are the ones onViewBound, onPermissionResult and updateView look up.
            addButton(layout, params, "capture_button",
                    "CAPTURE");
            addButton(layout, params, "pick_button", "PICK");
            addButton(layout, params, "view_button", "VIEW");
            addButton(layout, params, "delete_button", "DELETE");

            updateView(layout);

            return layout;
        } else {
            LinearLayout layout = new LinearLayout(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            item.applyViewTags(layout, "image_field_layout");
            layout.setOrientation(LinearLayout.VERTICAL);

            ImageView imageView = new ImageView(context);

            item.applyViewTags(imageView, "image_view");
            if (item.hasIndirectBackgroundColorCriteria()) {
                imageView.setPadding(8, 8, 8, 8);
            }
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setAdjustViewBounds(true);
            imageView.setOnClickListener(host);

            layout.addView(imageView, params);

            // Download is added only when the image exists remotely but has no local copy.
            // updateDownloadButton hides it again once a local value is present.
            if (item.isLocalValueEmpty() && item.hasRemoteValue()) {
                Button button = new Button(context);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    button.setAllCaps(true);
                }

                host.styleTextView(button);
                button.setText("Download");
                item.applyViewTags(button, "download_button");
                button.setOnClickListener(host);
                applyTextStyleById(button, item.getFieldFontSpecId());

                layout.addView(button, params);
            }

            updateView(layout);

            return layout;
        }
    }

    /**
     * Handles results from the camera, the picker and the location activity, all sent with the
     * item's view id; results other than RESULT_OK are ignored. When location capture is required
     * and the intent carries none, the image is processed without the stamp and the location
     * activity is started. Its result comes back here with a location and goes to
     * LocationImageTask. Without location capture, processing runs with geotag set to true.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {

        if (resultCode == Activity.RESULT_OK) {

            if (shouldCaptureLocation()) {

                if (LocationCaptureActivity.hasLocation(intent)) {
                    new LocationImageTask(intent).execute();
                } else {
                    new ImageProcessTask(intent, false).execute();

                    Intent locationIntent = LocationCaptureActivity.createIntent(context);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isLocationCheckMandatory", false);
                    bundle.putBoolean("showDialog", true);
                    bundle.putBoolean("captureSelfie", false);
                    locationIntent.putExtras(bundle);
                    this.host.getHostActivity().startActivityForResult(locationIntent, item.getViewId());
                }
            } else {
                new ImageProcessTask(intent, true).execute();
            }
        }
    }

    /**
     * Dispatches clicks by the view's string tag, case-insensitively. The view button doubles as a
     * download action when updateView has labelled it Download, which happens whenever the local
     * value is empty.
     */
    @Override
    public void onViewBound(View view) {
        super.onViewBound(view);

        String tag = (String) view.getTag();

        if ("capture_button".equalsIgnoreCase(tag)) {
            startCapture();
        } else if ("pick_button".equalsIgnoreCase(tag)) {
            launchPicker();
        } else if ("view_button".equalsIgnoreCase(tag)) {
            String text = getViewText(view);
            if ("Download".equalsIgnoreCase(text)) {
                downloadMedia();
            } else {
                viewImage();
            }
        } else if ("image_view".equalsIgnoreCase(tag)) {
            viewImage();
        } else if ("delete_button".equalsIgnoreCase(tag)) {
            deleteMedia();
        } else if ("download_button".equalsIgnoreCase(tag)) {
            downloadMedia();
        }
    }

    /**
     * An empty result array shows a denial toast and stops, and a single denied entry stops with a
     * different toast. Capture restarts only when every permission is granted and the last trigger
     * stored by requestPermissions was the capture button.
     */
    @Override
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean allResultsOK = true;

        if (grantResults.length == 0) {
            Toast.makeText(this.context, "Permissions denied. Cannot continue.", Toast.LENGTH_LONG).show();
            return;
        }

        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                allResultsOK = false;
                break;
            }
        }

        if (!allResultsOK) {
            Toast.makeText(this.context, "App needs the requested permissions to continue.", Toast.LENGTH_LONG).show();
            return;
        }

        if ("capture_button".equalsIgnoreCase(host.getLastButtonTag())) {
            startCapture();
        }

    }

    /**
     * In edit mode, a field with neither a remote nor a local value shows capture, and also pick
     * if gallery picking is allowed. A static field in that state, and any field with a value,
     * instead shows the view button, labelled Download without a local copy and VIEW otherwise,
     * plus delete unless the field is static. Read mode refreshes the image view and the Download
     * button.
     */
    @Override
    public void updateView(View view) {

        super.updateView(view);

        if (view == null)
            return;

        if (host.isInEditMode()) {
            // show the appropriate buttons
            Button capture = (Button) view
                    .findViewWithTag("capture_button");
            Button pick = (Button) view
                    .findViewWithTag("pick_button");
            Button preview = (Button) view
                    .findViewWithTag("view_button");
            Button delete = (Button) view
                    .findViewWithTag("delete_button");

            // restoreFromAutoCopy runs before the checks below read the item's values.
            if (item.isStaticField()) {
                restoreFromAutoCopy();
            }

            String text = getViewText(preview);

            if (item.isLocalValueEmpty() && "Download".equalsIgnoreCase(text)) {
                updateMediaPath();
            }

            if (item.isBlankRemoteAndLocal()) {
                if (item.isStaticField()) {
                    capture.setVisibility(View.GONE);
                    pick.setVisibility(View.GONE);
                    if (item.isLocalValueEmpty()) {
                        preview.setText("Download");
                    } else {
                        preview.setText("VIEW");
                    }

                    preview.setVisibility(View.VISIBLE);

                    if (item.isStaticField()) {
                        delete.setVisibility(View.GONE);
                    } else {
                        delete.setVisibility(View.VISIBLE);
                    }
                } else {
                    capture.setVisibility(View.VISIBLE);
                    pick.setVisibility(item.isCanPickFromGallery() ? View.VISIBLE : View.GONE);
                    preview.setVisibility(View.GONE);
                    delete.setVisibility(View.GONE);
                }
            } else {
                capture.setVisibility(View.GONE);
                pick.setVisibility(View.GONE);

                if (item.isLocalValueEmpty()) {
                    preview.setText("Download");
                } else {
                    preview.setText("VIEW");
                }

                preview.setVisibility(View.VISIBLE);

                if (item.isStaticField()) {
                    delete.setVisibility(View.GONE);
                } else {
                    delete.setVisibility(View.VISIBLE);
                }
            }

            // The view button stays enabled even on non-editable items, so existing images can
            // still be opened or downloaded.
            host.setViewEnabled(capture, item.isEditableItem());
            host.setViewEnabled(pick, item.isEditableItem());
            host.setViewEnabled(preview, true);
            host.setViewEnabled(delete, item.isEditableItem());
        } else {
            updateImageView((ImageView) view
                    .findViewWithTag("image_view"));

            updateDownloadButton((Button) view
                    .findViewWithTag("download_button"));
        }
    }

    /**
     * Runs when the location activity returns a location: it stamps the location onto the
     * committed image off the UI thread while a non-cancellable progress dialog is shown. Three
     * missing-location cases are reported with error codes 1 to 3: no intent, no location extra,
     * and an extraction that yields null.
     */
    private class LocationImageTask extends AsyncTask<Void, String, Void> {

        private Intent intent;

        private ProgressDialog progressDialog;

        public LocationImageTask(Intent intent) {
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
                        Toast
                                .makeText(
                                        context,
                                        "Did not get location (error code 1).",
                                        Toast.LENGTH_LONG).show();
                    }
                });
                return null;
            }

            if (!LocationCaptureActivity.hasLocation(intent)) {

                host.getHostActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast
                                .makeText(
                                        context,
                                        "Did not get location (error code 2).",
                                        Toast.LENGTH_LONG).show();
                    }
                });
                return null;
            }

            LocationRecord locationRecord = LocationCaptureActivity
                    .extractLocation(intent);

            if (locationRecord == null) {

                host.getHostActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast
                                .makeText(
                                        context,
                                        "Did not get location (error code 3).",
                                        Toast.LENGTH_LONG).show();
                    }
                });
                return null;
            }

            // if we reach here, then we have a valid location.
            locationRecord.setPurposeId(11);
            final String formattedLocation = formatLocation(locationRecord.getLocation());

            // When the in-memory item has no local value, the item is reloaded from the database
            // by view id, where commitImage saved the committed path.
            if (TextUtils.isEmpty(item.getLocalValue())) {
                item = FormItem.findItemByViewId(host.getDatabase(), item.getViewId());
            }

            final String path = item.getLocalValue();
            Bitmap bitmap = AppUtils.decodeBitmap(path, context);
            // With a decoded bitmap and location capture still required, the formatted location is
            // drawn on the image. The separate-bitmap method is used when the
            // geoTagUsingSeparateBitmap setting is true, and the size limit is applied after
            // stamping.
            if (bitmap != null && shouldCaptureLocation()) {

                boolean geoTagUsingSeparateBitmap = SettingsStore.getInstance(context).getBoolean("geoTagUsingSeparateBitmap", false);

                if (geoTagUsingSeparateBitmap) {
                    AppUtils.applyGeoTagSeparateBitmap(bitmap, host.getApplicationContext(), path, true, formattedLocation, 1, item.getOrientation());
                } else {
                    AppUtils.applyGeoTagToBitmap(bitmap, host.getApplicationContext(), path, true, formattedLocation, 1, item.getOrientation());
                }
                if (item.getFieldSpec(host).hasImageSizeLimit()) {
                    AppUtils.compressToMaxSize(context, path, item.getFieldSpec(host).getImageSize() * 1024);
                }
            } else {
                host.getHostActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Bitmap is null: " + path, Toast.LENGTH_SHORT).show();
                    }
                });
            }


            return null;
        }

        /**
         * Refreshes the field view, then dismisses and unregisters the dialog only when the
         * dialog's base context is the current host activity.
         */
        @Override
        protected void onPostExecute(Void result) {
            updateView(host.getItemView(item));

            if (progressDialog.isShowing()) {
                ContextWrapper contextWrapper = (ContextWrapper) progressDialog
                        .getContext();
                Context context = contextWrapper.getBaseContext();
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

        /**
         * The dialog is registered with the host before it is shown, and unregistered when it is
         * dismissed in onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing image...");
            host.registerDialog(progressDialog);
            progressDialog.show();
        }
    }

    /**
     * Processes a camera or picker result off the UI thread. It reads the orientation, then tries
     * the file already at the proposed path, then the intent's content URI, and post-processes
     * whichever succeeds with handleSelectedFile. If neither gives an image, a toast asks the user
     * to pick from another source.
     */
    private class ImageProcessTask extends AsyncTask<Void, String, Void> {
        private Intent intent;

        private ProgressDialog progressDialog;

        private Boolean applyGeotag;

        public ImageProcessTask(Intent intent, Boolean geotag) {
            this.intent = intent;
            progressDialog = new ProgressDialog(host.getHostActivity());
            progressDialog.setCancelable(false);
            this.applyGeotag = geotag;
        }

        @Override
        protected Void doInBackground(Void... params) {

            readOrientation(intent);

            if (useExistingFile()) {
                handleSelectedFile(applyGeotag);
                return null;
            }

            // A null intent counts as a failure only after no file was found at the proposed path,
            // since a camera writing to EXTRA_OUTPUT may return no data intent.
            if (intent == null) {
                host.getHostActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(
                                context,
                                "No file found at " + item.getProposedMediaPath(),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });
                return null;
            }

            if (readFromContentUri(intent.getData())) {
                handleSelectedFile(applyGeotag);
                return null;
            }

            host.getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(
                            context,
                            context.getString(R.string.pick_from_other_source),
                            Toast.LENGTH_LONG
                    ).show();
                }
            });

            return null;
        }

        /**
         * Same cleanup as in LocationImageTask: refresh the view, dismiss and unregister the
         * dialog only when its base context is the host activity, then call initLinearLayout.
         */
        @Override
        protected void onPostExecute(Void result) {
            updateView(host.getItemView(item));

            if (progressDialog.isShowing()) {
                ContextWrapper contextWrapper = (ContextWrapper) progressDialog
                        .getContext();
                Context context = contextWrapper.getBaseContext();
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
}

/*
 * Takes the results returned by picker, camera and scanner activities and writes each one into the
 * form field that is currently active, then refreshes the field views or reloads the fields so
 * that dependent fields follow the change. The activity keeps state between calls. activeField
 * must point at the field whose picker was launched, and mediaPath must hold the capture or
 * compression target, because onActivityResult reads both. Clicks move between tabs, reload
 * fields, start workflow actions or mark the stored form as cancelled. A text watcher collects
 * field values on every edit unless a camera capture is pending.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.dao.AutoFillMappingStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldSpecDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkActionAssignmentDao;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.siemens.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends BaseActivity
        implements View.OnFocusChangeListener, TimePickerDialog.OnTimeSetListener, TabLayout.c_2, View.OnClickListener, DatePickerDialog.OnDateSetListener, androidx.core.app.a_2.c_2 {

    // Read in onActivityResult for the "compressMedias", "empTrackTypeId" and
    // "label_customer_singular" keys, each with a default used when the key is absent.
    private SettingsStore preferences;
    // Looks up the display name of a picked employee id for the field's button.
    private EmployeeDao choiceRepo;
    // Looks up the display name of a picked customer id for the field's button.
    private CustomerRepository dateFormatter;
    // Gives both the display name and the full record of a picked entity; the record's spec id
    // decides whether fields reload.
    private EntityDao dateTimeFormatter;
    // Loads and rewrites the stored form when the cancel button marks it cancelled.
    private FormRepository draftRepository;
    private AutoFillMappingStore formStore;
    private WorkActionAssignmentDao assignmentDao;
    // Reports whether an entity spec has auto-fill fields; when it does, picking such an entity
    // forces a field reload.
    private EntityFieldSpecDao entityRuleChecker;

    // Id of the stored form. Zero means there is none, and the cancel button then skips the
    // repository. Case 31 declares a local of the same name, so that case does not change this
    // field.
    private long localFormId;
    // Together with focusRequiredFields, this decides whether a pick triggers reloadFields. A
    // trigger field reloads when focusRequiredFields is set, and a field with dependents reloads
    // when this flag is set.
    boolean extraFieldsEnabled;
    boolean focusRequiredFields;

    private Integer defaultGroupId = 2;
    private TabLayout tabLayout;
    // The field that every result is written into. It has to be set before the picker or camera is
    // launched, because onActivityResult has no other way of knowing the target.
    FormField2 activeField;
    // Target path of a camera capture, and also the destination of the compressed JPEG copy of a
    // picked image when compression is on.
    private String mediaPath;
    private TextView progressTextView;
    // Cancelled by onCancelButtonClick when it is present; a null value is skipped.
    private ProgressDialog progressDialog;
    // If any of cropImage, isFormOpen or changesPending is true, a captured photo is loaded and
    // saved again through saveProcessedBitmap before it is stored in the field.
    private boolean cropImage;
    private boolean changesPending;
    private boolean isFormOpen;
    // Checked together with a non-zero localFormId before the cancel button marks the stored form
    // cancelled.
    private boolean canCancelWorkflow;
    // While this is true the text watcher skips collecting values. Case 12 clears it and case 13
    // does not.
    private boolean capturePending;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared first, for every request code and every result code, before any result is
        // handled.
        EffortApplication.setPendingRequest(null);
        super.onActivityResult(requestCode, resultCode, data);

        final boolean compressMedias = preferences.getBoolean("compressMedias", false);
        // Defaults to 2. Only the value 3 makes a camera photo ready for upload at once; 2, or any
        // other value, leaves it not ready.
        final int empTrackType = preferences.getInt("empTrackTypeId", 2);

        // Stays "portrait" unless the returned intent carries an "orientation" extra, which is
        // then applied to every media value set below.
        String orientation = "portrait";
        if (resultCode == RESULT_OK) {
            if (data != null) {
                if (data.hasExtra("orientation")) {
                    orientation = data.getExtras().getString("orientation");
                }
            }

            // Reached only on RESULT_OK. A cancelled or failed result goes to the else branch
            // instead, which only re-notifies the active field.
            switch (requestCode) {
                // image picked for a photo field, compressed when enabled
                case 3:
                    // A result without a data URI is ignored: the field is left unchanged, but
                    // updateScreenState still runs.
                    if (data != null && data.getData() != null) {
                        // These flags are set before the source is checked, so they stay set even
                        // when a later check returns early.
                        final MediaValue mediaValue = activeField.getMediaValue();
                        mediaValue.setModified(true);
                        mediaValue.setFromCamera(false);
                        mediaValue.setOrientation(orientation);

                        Uri fileUri = data.getData();

                        // A content URI is resolved through MediaStore. Column 0 gives the file
                        // path and column 1 gives the MIME type, and only the first row is read.
                        if (fileUri != null && ContentResolver.SCHEME_CONTENT.equals(fileUri.getScheme())) {
                            final String[] filePathColumn = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE};

                            final Cursor cursor = getContentResolver()
                                    .query(fileUri, filePathColumn, null, null, null);
                            cursor.moveToFirst();

                            // An empty path shows a toast and returns after closing the cursor.
                            // That return skips the refresh and updateScreenState.
                            if (TextUtils.isEmpty(cursor.getString(0))) {
                                Toast.makeText(this, "Could not get the local media path. Please pick another image, or use another image source.", Toast.LENGTH_LONG).show();
                                cursor.close();
                                return;
                            }

                            // Compression writes a JPEG copy to mediaPath, so the stored path and
                            // MIME type describe the copy rather than the picked original.
                            if (compressMedias) {
                                AppUtils.compressImage(this, cursor.getString(0), mediaPath);
                                mediaValue.setLocalPath(mediaPath);
                                mediaValue.setMimeType("image/jpeg");

                                AppUtils.processImageFile(mediaPath, this);
                            } else {
                                mediaValue.setLocalPath(cursor.getString(0));
                                mediaValue.setMimeType(cursor.getString(1));
                            }

                            cursor.close();
                        } else if (fileUri != null && ContentResolver.SCHEME_FILE.equals(fileUri.getScheme())) {

                            // For a file URI the path is used directly. Without compression the
                            // MIME type comes from the intent's type, not from a query.
                            if (compressMedias) {
                                AppUtils.compressImage(this, fileUri.getPath(), mediaPath);
                                mediaValue.setLocalPath(mediaPath);
                                mediaValue.setMimeType("image/jpeg");

                                AppUtils.processImageFile(mediaPath, this);
                            } else {
                                mediaValue.setMimeType(data.getType());
                                mediaValue.setLocalPath(fileUri.getPath());
                            }
                        } else {
                            Toast.makeText(this,
                                    "The item you picked is not a valid image. Please pick another image.", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The MIME check runs after the path has been stored, so a non-image pick
                        // leaves the new path in place but returns before the change notification.
                        // An accepted image gets its size read from disk and its remote id
                        // cleared, so the value no longer points at an earlier remote copy.
                        if (mediaValue.getMimeType().startsWith("image/")) {
                            mediaValue.setReadyForUpload(true);
                            mediaValue.setFileSize(new File((mediaValue.getLocalPath())).length());
                            mediaValue.setRemoteMediaId(null);
                        } else {
                            Toast.makeText(this,
                                    "The item you picked is not an image. Please pick an image.", Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }

                        onFieldValueChanged(activeField);

                        // The choice between the two flag combinations of refreshFieldViews
                        // depends on whether the field has been laid out into either its own view
                        // or a parent view.
                        if (activeField != null && activeField.getView() == null && activeField.getParentView() == null) {

                            refreshFieldViews(false, true, RefreshSource.FromNormal, false);
                        } else {

                            refreshFieldViews(true, false, RefreshSource.FromNormal, false);
                        }
                    }
                    break;
                // image picked from media storage
                case 4:
                    // Follows the same steps as case 3 except that it never compresses: the
                    // original path and the queried or intent MIME type are always kept.
                    if (data != null && data.getData() != null) {
                        MediaValue mediaValue = activeField.getMediaValue();
                        mediaValue.setModified(true);
                        mediaValue.setFromCamera(false);
                        mediaValue.setOrientation(orientation);

                        final Uri fileUri = data.getData();

                        if (fileUri != null && ContentResolver.SCHEME_CONTENT.equals(fileUri.getScheme())) {
                            final String[] filePathColumn = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE};

                            final Cursor cursor = getContentResolver()
                                    .query(fileUri, filePathColumn, null, null, null);
                            cursor.moveToFirst();

                            if (TextUtils.isEmpty(cursor.getString(0))) {
                                Toast.makeText(this, "Could not get the local media path. Please pick another image, or use another image source.", Toast.LENGTH_LONG).show();
                                cursor.close();
                                return;
                            }

                            mediaValue.setLocalPath(cursor.getString(0));
                            mediaValue.setMimeType(cursor.getString(1));

                            cursor.close();
                        } else if (fileUri != null && ContentResolver.SCHEME_FILE.equals(fileUri.getScheme())) {

                            mediaValue.setMimeType(data.getType());
                            mediaValue.setLocalPath(fileUri.getPath());
                        } else {
                            Toast.makeText(this,
                                    "The item you picked is not a valid image. Please pick another image.", Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (mediaValue.getMimeType().startsWith("image/")) {
                            mediaValue.setReadyForUpload(true);
                            mediaValue.setFileSize(new File((mediaValue.getLocalPath())).length());
                            mediaValue.setRemoteMediaId(null);
                        } else {
                            Toast.makeText(this,
                                    "The item you picked is not an image. Please pick an image.", Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }

                        onFieldValueChanged(activeField);

                        if (activeField != null && activeField.getView() == null && activeField.getParentView() == null) {

                            refreshFieldViews(false, true, RefreshSource.FromNormal, false);
                        } else {

                            refreshFieldViews(true, false, RefreshSource.FromNormal, false);
                        }
                    }
                    break;
                // photo taken with the camera
                case 12:
                    // Cleared before the mediaPath check, so the text watcher resumes even when no
                    // path was recorded.
                    capturePending = false;
                    if (mediaPath != null) {

                        // The image is normalized only in this JPEG capture path; case 13 has no
                        // such step.
                        AppUtils.normalizeImage(mediaPath, this);

                        if (compressMedias) {
                            AppUtils.processImageFile(mediaPath, this);
                        }

                        // A bitmap that loads as null shows a toast and returns before the field
                        // is updated. The saved copy overwrites mediaPath in place.
                        if (isFormOpen || cropImage || changesPending) {
                            Bitmap originalBitmap = AppUtils.loadBitmap(mediaPath, getApplicationContext());

                            if (originalBitmap == null) {
                                Toast.makeText(this, "Bitmap is null: " + mediaPath, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            AppUtils.saveProcessedBitmap(originalBitmap, getApplicationContext(), mediaPath, false, null, 1, orientation);
                        }

                        // Process the captured image.
                        MediaValue mediaValue = activeField.getMediaValue();
                        mediaValue.setModified(true);
                        // With the default track type of 2 this is false, so the photo is stored
                        // but not yet marked ready for upload.
                        if (empTrackType == 3) {
                            mediaValue.setReadyForUpload(true);
                        } else {
                            mediaValue.setReadyForUpload(false);
                        }
                        mediaValue.setOrientation(orientation);
                        mediaValue.setFromCamera(true);
                        mediaValue.setMimeType("image/jpeg");
                        mediaValue.setLocalPath(mediaPath);
                        mediaValue.setRemoteMediaId(null);
                        mediaValue.setFileSize(new File(mediaPath).length());
                        onFieldValueChanged(activeField);

                        if (activeField != null && activeField.getView() == null && activeField.getParentView() == null) {

                            refreshFieldViews(false, true, RefreshSource.FromNormal, false);
                        } else {

                            refreshFieldViews(true, false, RefreshSource.FromNormal, false);
                        }
                    }
                    break;
                // photo taken with the camera, stored as png
                case 13:

                    // Matches case 12, with three differences: it does not normalize, it passes a
                    // different numeric argument to saveProcessedBitmap, and it stores the MIME
                    // type "image/png".
                    if (mediaPath != null) {
                        if (compressMedias) {
                            AppUtils.processImageFile(mediaPath, this);
                        }

                        if (isFormOpen || cropImage || changesPending) {
                            Bitmap originalBitmap = AppUtils.loadBitmap(mediaPath, getApplicationContext());

                            if (originalBitmap == null) {
                                Toast.makeText(this, "Bitmap is null: " + mediaPath, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            AppUtils.saveProcessedBitmap(originalBitmap, getApplicationContext(), mediaPath, false, null, 4, orientation);
                        }

                        // Process the captured image.
                        final MediaValue mediaValue = activeField.getMediaValue();
                        mediaValue.setModified(true);
                        if (empTrackType == 3) {
                            mediaValue.setReadyForUpload(true);
                        } else {
                            mediaValue.setReadyForUpload(false);
                        }
                        mediaValue.setFromCamera(true);
                        mediaValue.setOrientation(orientation);
                        mediaValue.setMimeType("image/png");
                        mediaValue.setLocalPath(mediaPath);
                        mediaValue.setRemoteMediaId(null);
                        mediaValue.setFileSize(new File(mediaPath).length());
                        onFieldValueChanged(activeField);

                        if (activeField != null && activeField.getView() == null && activeField.getParentView() == null) {

                            refreshFieldViews(false, true, RefreshSource.FromNormal, false);
                        } else {

                            refreshFieldViews(true, false, RefreshSource.FromNormal, false);
                        }
                    }
                    break;
                // work created
                case 31:
                    // Returns the new form's id to the caller and finishes; the id defaults to 0
                    // when the extra is missing.
                    final long localFormId = data.getLongExtra("localFormId", 0);

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("localFormId", localFormId);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                    break;
                // Forwards the returned intent unchanged as this activity's result, then finishes.
                case 2:
                    setResult(Activity.RESULT_OK, data);
                    finish();
                    break;
                // customer picked
                case 1:
                    // 0 is also the default for a missing extra, and it is treated as a cleared
                    // pick that resets both the local and the remote value.
                    long localCustomerID = data.getLongExtra("localCustomerId", 0);
                    if (localCustomerID != 0) {
                        // The id is stored as its decimal text in the local value; 42 becomes
                        // "42".
                        String remoteCustomerId = localCustomerID + "";
                        activeField.setLocalValue(remoteCustomerId);
                        // The label, change notification and reload only happen when the field's
                        // view is a Button; otherwise the value is stored silently.
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText(dateFormatter.getCustomerName(localCustomerID));
                            onFieldValueChanged(activeField);

                            // Reloads only when this field can change others: either it is a
                            // trigger field and focusRequiredFields is set, or it has dependents
                            // and extraFieldsEnabled is set.
                            if ((focusRequiredFields && activeField.isTriggerField())
                                    || (extraFieldsEnabled && activeField.hasDependentFields())) {
                                reloadFields(RefreshSource.FromOnActivityResult);
                            }
                        }
                    } else {
                        activeField.setLocalValue(null);
                        activeField.setRemoteValue(null);
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText("Pick a " + preferences.getString("label_customer_singular", "Customer").toLowerCase());
                        }
                        onFieldValueChanged(activeField);
                    }
                    break;
                // entity picked
                case 5:
                    // Like the customer case, but here a spec with auto-fill fields also forces a
                    // reload, and handleEntityPicked runs for every non-zero pick whatever the
                    // view type is.
                    long localEntityID = data.getLongExtra("localEntityId", 0);
                    if (localEntityID != 0) {
                        String remoteEntityId = localEntityID + "";
                        activeField.setLocalValue(remoteEntityId);
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText(dateTimeFormatter.getEntityName(localEntityID));
                            onFieldValueChanged(activeField);

                            EntityRecord entityObject = dateTimeFormatter.getEntity(localEntityID);
                            boolean autoFillPerformedRule = entityRuleChecker.hasAutoFillFields(entityObject.getEntitySpecId());

                            if ((focusRequiredFields && activeField.isTriggerField())
                                    || (extraFieldsEnabled && activeField.hasDependentFields())
                                    || (autoFillPerformedRule)) {
                                reloadFields(RefreshSource.FromOnActivityResult);
                            }
                        }
                        handleEntityPicked(activeField);
                    } else {
                        activeField.setLocalValue(null);
                        activeField.setRemoteValue(null);
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText("Pick " + activeField.getLabel());
                        }
                        onFieldValueChanged(activeField);
                    }
                    break;
                // several entities picked
                case 9:
                    // The returned ids are copied and joined with ", ", so ["3", "7"] becomes "3,
                    // 7". A missing or empty list clears the field and reloads.
                    ArrayList<String> localEntityIDs = data.getStringArrayListExtra("localEntityIds");
                    List<String> localEntityName = new ArrayList<String>();
                    if (localEntityIDs != null && localEntityIDs.size() > 0) {
                        for (int i = 0; i < localEntityIDs.size(); i++) {
                            localEntityName.add(localEntityIDs.get(i));
                        }
                        String commaList = TextUtils.join(", ", localEntityName);
                        activeField.setLocalValue(commaList);
                        // Unlike single pickers, a multi-pick always reloads fields when the view
                        // is a LinearLayout, with no trigger or dependency check.
                        if (activeField.getView() instanceof LinearLayout) {
                            onFieldValueChanged(activeField);

                            reloadFields(RefreshSource.FromOnActivityResult);
                        }

                        handleEntityPicked(activeField);
                    } else {
                        activeField.setLocalValue(null);
                        activeField.setRemoteValue(null);
                        onFieldValueChanged(activeField);
                        reloadFields(RefreshSource.FromOnActivityResult);
                    }
                    break;
                // employee picked
                case 11:
                    // Matches the customer case. In the cleared branch, though,
                    // onFieldValueChanged runs only when the view is a Button.
                    long localEmployeeID = data.getLongExtra("localEmployeeId", 0);
                    if (localEmployeeID != 0) {
                        String remoteEmployeeId = localEmployeeID + "";
                        activeField.setLocalValue(remoteEmployeeId);
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText(choiceRepo.getEmployeeName(localEmployeeID));
                            onFieldValueChanged(activeField);

                            if ((focusRequiredFields && activeField.isTriggerField())
                                    || (extraFieldsEnabled && activeField.hasDependentFields())) {
                                reloadFields(RefreshSource.FromOnActivityResult);
                            }
                        }
                    } else {
                        activeField.setLocalValue(null);
                        activeField.setRemoteValue(null);
                        if (activeField.getView() instanceof Button) {
                            ((Button) activeField.getView()).setText("Pick a Employee");
                            onFieldValueChanged(activeField);
                        }
                    }
                    break;
                // location picked
                case 7:
                    String latitude = data.getStringExtra("latitude");
                    String longitude = data.getStringExtra("longitude");

                    // Stored as "latitude,longitude" in the remote value; "12.9" and "77.6" become
                    // "12.9,77.6".
                    activeField.setRemoteValue(latitude + "," + longitude);

                    // The text is shown only when the view is a LinearLayout whose first child is
                    // an EditText. The notification and reload are limited to that layout.
                    if (activeField.getView() instanceof LinearLayout && ((LinearLayout) activeField.getView()).getChildAt(0) instanceof EditText) {
                        ((EditText) ((LinearLayout) activeField.getView()).getChildAt(0)).setText(latitude + "," + longitude);
                        onFieldValueChanged(activeField);

                        if ((focusRequiredFields && activeField.isTriggerField())
                                || (extraFieldsEnabled && activeField.hasDependentFields())) {
                            reloadFields(RefreshSource.FromOnActivityResult);
                        }
                    }
                    break;
                // barcode scanned
                case 6:
                    // This repeats the outer RESULT_OK check. The scanned text goes into the field
                    // only when its view is an EditText, but the change is notified in either
                    // case.
                    if (resultCode == RESULT_OK) {
                        String storeScanResult = data.getStringExtra("SCAN_RESULT");

                        if (activeField.getView() instanceof EditText) {
                            EditText editText = (EditText) activeField.getView();
                            editText.setText(storeScanResult);
                        }

                        onFieldValueChanged(activeField);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // A non-OK result from any request re-notifies the active field with its current
            // value, when a field is set.
            if (activeField != null) {
                onFieldValueChanged(activeField);
            }
        }

        // Runs after every path that reaches a break. The early returns above skip it.
        updateScreenState();
    }

    // Only onTextChanged acts: each keystroke triggers a full collection of field values, called
    // with false.
    class SearchTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable editable) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Skipped while a camera capture is pending, so typing during that time does not
            // collect values.
            if (!capturePending) {
                collectFieldValues(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.previousTabButton:
                // Bounds keep navigation inside the tab range; with 3 tabs, the next button does
                // nothing at position 2 and the previous button does nothing at position 0.
                if (tabLayout.getSelectedTabPosition() > 0) {
                    tabLayout.v(tabLayout.getSelectedTabPosition() - 1).j();
                }
                break;
            case R.id.nextTabButton:
                if (tabLayout.getSelectedTabPosition() < tabLayout.getTabCount() - 1) {
                    tabLayout.v(tabLayout.getSelectedTabPosition() + 1).j();
                }
                break;
            case R.id.refreshButton:
                // Reloads the fields first and then calls afterRefresh, in that order.
                reloadFields(RefreshSource.FromNormal);
                afterRefresh();
                break;
        }
    }

    public void onApproveWorkflowButtonClick(View view) {
        // Approve passes 1 to performWorkflowAction, and the cancel handler below passes 3.
        performWorkflowAction(1);
    }

    public void onCancelWorkflowButtonClick(View view) {
        performWorkflowAction(3);
    }

    @Override
    public void onBackPressed() {
        // prepareToLeave runs before the default back handling.
        prepareToLeave();
        super.onBackPressed();
    }

    // Cancels any progress dialog. When canCancelWorkflow is set and a form id is known, it marks
    // the stored form cancelled, stamps the current time and writes it back. Any exception from
    // these steps is caught and ignored.
    public void onCancelButtonClick(View view) {
        try {
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            if (canCancelWorkflow && localFormId != 0) {
                Form form = draftRepository.getForm(localFormId);
                if (form != null) {
                    form.setCancelled(true);
                    form.setModifiedAt(new Date());
                    draftRepository.updateForm(form, false, null);
                }

            }
        } catch (Exception e) {

        }
    }

    // Passed to reloadFields and refreshFieldViews to tell them where a refresh came from. The
    // shown code uses only FromNormal and FromOnActivityResult.
    enum RefreshSource {FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll}

}

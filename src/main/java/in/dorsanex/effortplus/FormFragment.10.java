package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.interfaces.TrackingController;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomEntitySpecStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSubmissionDependencyDao;
import in.dorsanex.effortplus.dao.FormSubmissionStatusDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkSubTaskAutoFillStore;
import in.dorsanex.effortplus.model.CustomEntitySpec;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.siemens.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class FormFragment extends Fragment implements
        View.OnFocusChangeListener,
        TrackingController, DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener,
        androidx.core.app.a_2.c_2 {

    private String capturedFilePath;
    FormField2 focusedItem;
    boolean hasFocusRule;
    boolean hasChildren;
    Context context;
    boolean customerSummaryActive;
    CustomerRepository customerStore;
    CustomEntitySpecStore entityTypeStore;
    EmployeeDao employeeStore;
    private HashMap<Long, MediaValue> attachmentsByLocalId = new HashMap<>();
    private CustomEntityDao amountFormatter;
    private boolean capturePending;
    private EntityDao choiceLookup;
    private SettingsStore settings;
    private FormSubmissionStatusDao fileStore;
    private FormRepository formStore2;
    private String placeholderText = "";
    private String lastQuery;
    private ArrayList<String> choiceList;
    private String contactPhone;
    private WorkSubTaskAutoFillStore progressDialog;
    private boolean validationEnabled;
    private FormSubmissionDependencyDao commentStore;

    // Writes the result of a picker, camera, scanner or contact activity into the focused field.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        long localId;
        EffortApplication.setPendingRequest(null);
        super.onActivityResult(requestCode, resultCode, data);
        File file;
        Cursor cursor;
        MediaValue formFile;

        final boolean compressMedias = settings.getBoolean("compressMedias", false);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 3: {
                    if (data == null || data.getData() == null) {
                        break;
                    }
                    formFile = focusedItem.getFile();
                    formFile.setModified(true);
                    Uri uri = data.getData();
                    if (uri != null && "content".equals(uri.getScheme())) {
                        try {
                            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
                            cursor.moveToFirst();
                            if (!TextUtils.isEmpty(cursor.getString(0)) && !isInsideAppData(cursor.getString(0))) {
                                AppUtils.copyFile(context, cursor.getString(0), capturedFilePath);
                                if (compressMedias) {
                                    formFile.setPath(capturedFilePath);
                                    formFile.setMimeType("image/jpeg");
                                    AppUtils.compressImage(capturedFilePath, context);
                                } else {
                                    formFile.setPath(capturedFilePath);
                                    formFile.setMimeType(cursor.getString(1));
                                }
                                cursor.close();
                            } else {
                                Toast.makeText(context, t1(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                cursor.close();
                                return;
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, t1(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else if (uri != null && "file".equals(uri.getScheme()) && !isInsideAppData(uri.getPath())) {
                        AppUtils.copyFile(context, uri.getPath(), capturedFilePath);
                        if (compressMedias) {
                            formFile.setPath(capturedFilePath);
                            formFile.setMimeType("image/jpeg");
                            AppUtils.compressImage(capturedFilePath, context);
                        } else {
                            formFile.setMimeType(data.getType());
                            formFile.setPath(capturedFilePath);
                        }
                    } else {
                        Toast.makeText(context, t1(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (formFile.getMimeType() != null && formFile.getMimeType().startsWith("image/")) {
                        if (compressMedias) {
                            new FileSaveTask(capturedFilePath, focusedItem).execute();
                        } else {
                            File file2 = new File(formFile.getPath());
                            if (file2.length() == 0L || !file2.exists()) {
                                formFile.setPath(null);
                                formFile.setLocalAvailable(false);
                            } else {
                                formFile.setSize(file2.length());
                            }
                            formFile.setRemoteUrl(null);
                            if (focusedItem != null && focusedItem.getView() == null && focusedItem.getSectionView() == null) {
                                rebuildForm(false, true, RefreshReason.FromNormal);
                            } else {
                                rebuildForm(true, false, RefreshReason.FromNormal);
                            }
                        }
                    } else {
                        Toast.makeText(context, t1(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                }
                case 4: {
                    if (data == null || data.getData() == null) {
                        break;
                    }
                    formFile = focusedItem.getFile();
                    formFile.setModified(true);
                    Uri uri = data.getData();
                    if (uri != null && "content".equals(uri.getScheme())) {
                        try {
                            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
                            cursor.moveToFirst();
                            if (!TextUtils.isEmpty(cursor.getString(0)) && !isInsideAppData(cursor.getString(0))) {
                                AppUtils.copyFile(context, cursor.getString(0), capturedFilePath);
                                formFile.setPath(capturedFilePath);
                                formFile.setMimeType(cursor.getString(1));
                                cursor.close();
                            } else {
                                Toast.makeText(context, t1(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                cursor.close();
                                return;
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, t1(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else if (uri != null && "file".equals(uri.getScheme()) && !isInsideAppData(uri.getPath())) {
                        AppUtils.copyFile(context, uri.getPath(), capturedFilePath);
                        formFile.setMimeType(data.getType());
                        formFile.setPath(capturedFilePath);
                    } else {
                        Toast.makeText(context, t1(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (formFile.getMimeType() != null && formFile.getMimeType().startsWith("image/")) {
                        File file2 = new File(formFile.getPath());
                        if (file2.length() == 0L || !file2.exists()) {
                            formFile.setPath(null);
                            formFile.setLocalAvailable(false);
                        } else {
                            formFile.setSize(file2.length());
                        }
                        formFile.setRemoteUrl(null);
                        if (focusedItem != null && focusedItem.getView() == null && focusedItem.getSectionView() == null) {
                            rebuildForm(false, true, RefreshReason.FromNormal);
                        } else {
                            rebuildForm(true, false, RefreshReason.FromNormal);
                        }
                    } else {
                        Toast.makeText(context, t1(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                }
                case 13: {
                    String str = capturedFilePath;
                    if (str == null) {
                        break;
                    }
                    if (compressMedias) {
                        AppUtils.compressImage(str, context);
                    }
                    MediaValue bvar = focusedItem.getFile();
                    bvar.setModified(true);
                    bvar.setMimeType("image/png");
                    bvar.setPath(capturedFilePath);
                    bvar.setRemoteUrl(null);
                    File file3 = new File(capturedFilePath);
                    if (file3.length() == 0L || !file3.exists()) {
                        bvar.setPath(null);
                        bvar.setLocalAvailable(false);
                    } else {
                        bvar.setSize(file3.length());
                    }
                    if (focusedItem != null && focusedItem.getView() == null && focusedItem.getSectionView() == null) {
                        rebuildForm(false, true, RefreshReason.FromNormal);
                        break;
                    } else {
                        rebuildForm(true, false, RefreshReason.FromNormal);
                        break;
                    }
                }
                case 6: {
                    String scanResult = data.getStringExtra("SCAN_RESULT");
                    if (!(focusedItem.getView() == null || !(focusedItem.getView() instanceof EditText))) {
                        ((EditText) focusedItem.getView()).setText(scanResult);
                    }
                    break;
                }
                case 1:
                    localId = data.getLongExtra("localCustomerId", 0L);
                    if (localId != 0L && customerStore.exists(localId)) {
                        focusedItem.setValue(localId + "");
                        if ((focusedItem.getView() instanceof Button)) {
                            ((Button) focusedItem.getView()).setText(customerStore.getName(localId));
                            refreshForm(RefreshReason.FromOnActivityResult);

                            if (focusedItem.getIdentifier() != null && focusedItem.getIdentifier().equals(EffortProvider.FormFieldIdentifiers.CUSTOMER)) {
                                prefillFormFields();
                            }
                        }
                    } else {
                        focusedItem.setValue(null);
                        if ((focusedItem.getView() instanceof Button)) {
                            ((Button) focusedItem.getView()).setText("Pick a " + settings.getString("label_customer_singular", "Customer").toLowerCase());
                        }
                    }
                    updateDependentLists(focusedItem, localId);
                    recalculateValues();
                    break;
                case 31:
                    localId = data.getLongExtra("localFormId", 0L);
                    if (localId != 0L) {
                        focusedItem.setValue(localId + "");
                        if ((focusedItem.getView() instanceof Button)) {
                            ((Button) focusedItem.getView()).setText(formStore2.getName(localId));
                            refreshForm(RefreshReason.FromOnActivityResult);
                        }
                    } else {
                        focusedItem.setValue(null);
                        if ((focusedItem.getView() instanceof Button)) {
                            ((Button) focusedItem.getView()).setText("Pick a " + settings.getString("label_form_singular", "Form").toLowerCase());
                        }
                    }
                    break;
                case 35:
                    localId = data.getLongExtra("localCustomEntityId", 0L);
                    if (localId != 0L && amountFormatter.exists(localId)) {
                        focusedItem.setValue(localId + "");
                        if ((focusedItem.getView() instanceof Button)) {
                            ((Button) focusedItem.getView()).setText(amountFormatter.getName(localId));
                            refreshForm(RefreshReason.FromOnActivityResult);
                        }
                    } else {
                        CustomEntitySpec entityType = entityTypeStore.get(Long
                                .parseLong(focusedItem.getCustomEntitySpecId()));
                        focusedItem.setValue(null);
                        if ((focusedItem.getView() instanceof Button)) {
                            ((Button) focusedItem.getView()).setText("Pick a " + entityType.getName());
                        }
                    }
                    recalculateValues();
                    break;
                case 5:
                    localId = data.getLongExtra("localEntityId", 0L);
                    if (localId != 0L && choiceLookup.exists(Long.parseLong(focusedItem.getEntitySpecId()), localId)) {
                        focusedItem.setValue(localId + "");
                        if ((focusedItem.getView() instanceof Button)) {
                            ((Button) focusedItem.getView()).setText(choiceLookup.getName(localId));
                            refreshForm(RefreshReason.FromOnActivityResult);

                        }
                    } else {
                        focusedItem.setValue(null);
                        if ((focusedItem.getView() instanceof Button)) {
                            ((Button) focusedItem.getView()).setText("Pick " + focusedItem.getLabel());
                        }
                    }
                    recalculateValues();
                    break;
                case 9: {
                    capturePending = true;
                    ArrayList<String> localIds = data.getStringArrayListExtra("localEntityIds");
                    ArrayList<String> localidsSelected = new ArrayList<String>();
                    if (localIds != null && localIds.size() > 0) {
                        for (int i = 0; i < localIds.size(); i++) {
                            localidsSelected.add(localIds.get(i));
                        }
                        String selected = TextUtils.join(", ", localidsSelected);
                        focusedItem.setValue(selected);
                        if ((focusedItem.getView() instanceof LinearLayout)) {
                            refreshForm(RefreshReason.FromOnActivityResult);

                        }
                    } else {
                        focusedItem.setValue(null);
                        refreshForm(RefreshReason.FromOnActivityResult);
                    }
                    recalculateValues();
                    break;
                }
                case 20: {
                    Uri contact = data.getData();
                    String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
                    Cursor cursor1 = context.getContentResolver().query(contact,
                            projection, null, null, null);
                    if (cursor1 != null && cursor1.moveToFirst()) {
                        cursor1.moveToFirst();
                        contactPhone = cursor1.getString(cursor1.getColumnIndex(projection[0]));
                    } else {
                        Toast.makeText(context,
                                context.getResources().getString(R.string.pick_contact_error), Toast.LENGTH_SHORT).show();
                    }
                    if (cursor1 != null) {
                        cursor1.close();
                    }

                    if (!(focusedItem.getView() == null || !(focusedItem.getView() instanceof EditText))) {
                        ((EditText) focusedItem.getView()).setText(contactPhone);
                    }
                    break;
                }
                case 7: {
                    String lat = data.getStringExtra("latitude");
                    String lng = data.getStringExtra("longitude");
                    focusedItem.setLocation(lat + "," + lng);
                    if (!(focusedItem.getView() instanceof LinearLayout && ((LinearLayout) focusedItem.getView()).getChildAt(0) instanceof LinearLayout)) {
                        break;
                    }
                    LinearLayout geoView = ((LinearLayout) ((LinearLayout) focusedItem.getView()).getChildAt(0));
                    ((TextInputLayout) (geoView).getChildAt(0)).getEditText().setText(lat + "," + lng);
                    if ((!hasChildren || !focusedItem.isParentField()) && (!hasFocusRule || !focusedItem.isFocusRuleSource())) {
                        break;
                    }
                    refreshForm(RefreshReason.FromOnActivityResult);
                    break;
                }
                case 11:
                    localId = data.getLongExtra("localEmployeeId", 0L);
                    if (data.hasExtra("in.dorsanex.effortplus.workSharingEmpIds")) {
                        choiceList = data.getStringArrayListExtra("in.dorsanex.effortplus.workSharingEmpIds");
                        lastQuery = TextUtils.join(",", choiceList);
                        placeholderText = employeeStore.getNames(lastQuery);
                    }
                    if (localId != 0L && employeeStore.exists(localId)) {
                        if (focusedItem.getValidationEnabled() != null && focusedItem.getValidationEnabled()) {
                            validationEnabled = true;
                        } else {
                            validationEnabled = false;
                        }
                        focusedItem.setValue(localId + "");
                        if ((focusedItem.getView() instanceof Button)) {
                            ((Button) focusedItem.getView()).setText(employeeStore.getName(localId) + (focusedItem.getIdentifier() == null ? "" : placeholderText));
                            refreshForm(RefreshReason.FromOnActivityResult);

                        }
                    } else {
                        focusedItem.setValue(null);
                        if ((focusedItem.getView() instanceof Button)) {
                            ((Button) focusedItem.getView()).setText("Pick a Employee");
                        }
                    }
                    recalculateValues();
                    break;
                case 21: {
                    if (data == null || data.getData() == null) {
                        break;
                    }
                    cursor = null;
                    try {
                        long sizeOfFile = 0;
                        String filePath = "";
                        String mimeType = "";
                        Uri uri = data.getData();
                        String scheme = uri.getScheme();
                        if (!ContentResolver.SCHEME_CONTENT.equals(scheme) && !ContentResolver.SCHEME_FILE.equals(scheme)) {
                            Toast.makeText(context, t1(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                            return;
                        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, OpenableColumns.SIZE}, null, null, null);
                            cursor.moveToFirst();

                            filePath = cursor.getString(0) != null && !cursor.getString(0).isEmpty() ? cursor.getString(0) : AppUtils.getPath(context, uri);
                            mimeType = cursor.getString(1);
                            sizeOfFile = Long.parseLong(cursor.getString(2));
                        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                            if (isInsideAppData(uri.getPath())) {
                                Toast.makeText(context, t1(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                return;
                            }
                            filePath = AppUtils.getPath(context, uri);
                            File inputFile = new File(uri.getPath());
                            sizeOfFile = inputFile.length();
                            mimeType = AppUtils.getMimeType(Uri.fromFile(inputFile).toString());
                        }

                        MediaValue fileStorage = focusedItem.getFile();
                        fileStorage.setModified(true);
                        fileStorage.setCaptured(false);
                        if (TextUtils.isEmpty(filePath)) {
                            Toast.makeText(context, t1(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();

                            return;
                        }
                        int defaultSize = 1024 * 1024 * 10;
                        if (sizeOfFile > (focusedItem.getSizeRestricted() ? focusedItem.getMaxSizeKb() * 1024 : (long) defaultSize)) {
                            Toast.makeText(context, "File size is more than acceptable size limit.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        File folder = context.getApplicationContext().getFilesDir();
                        String[] separated = mimeType.split("/");
                        String fileName = folder.getAbsolutePath() + "/doc-" + AppUtils.getUniqueFileSuffix() + "." + separated[1];

                        AppUtils.copyUriToFile(context, uri, fileName);
                        fileStorage.setPath(fileName);
                        fileStorage.setMimeType(mimeType);

                        fileStorage.setLocalAvailable(true);

                        file = new File(fileStorage.getPath());
                        if (file.length() == 0 || !file.exists()) {
                            fileStorage.setPath(null);
                            fileStorage.setLocalAvailable(false);
                        } else {
                            fileStorage.setSize(file.length());
                        }
                        fileStorage.setRemoteUrl(null);
                        if (focusedItem != null && focusedItem.getView() == null && focusedItem.getSectionView() == null) {
                            rebuildForm(false, true, RefreshReason.FromNormal);
                        } else {
                            rebuildForm(true, false, RefreshReason.FromNormal);
                        }

                    } catch (Exception e) {
                        Toast.makeText(context, t1(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                        return;
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    break;
                }
                case 17: {
                    if (data == null || data.getData() == null) {
                        break;
                    }
                    try {
                        MediaValue attachment = focusedItem.getFile();
                        attachment.setModified(true);
                        attachment.setCaptured(false);
                        Uri uri = data.getData();
                        String scheme = uri.getScheme();
                        if (!ContentResolver.SCHEME_CONTENT.equals(scheme) && !ContentResolver.SCHEME_FILE.equals(scheme)) {
                            Toast.makeText(context, t1(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                            return;

                        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, OpenableColumns.SIZE}, null, null, null);
                            cursor.moveToFirst();
                            if (!TextUtils.isEmpty(cursor.getString(0)) && !isInsideAppData(cursor.getString(0))) {
                                int defaultStorageValueVideo = settings.getInt("pickVideoFileSizeRestriction", 20);
                                long sizeOfFile = Long.parseLong(cursor.getString(2));
                                if (sizeOfFile > defaultStorageValueVideo * 1024 * 1024) {
                                    Toast.makeText(context, "File size exceeds,should be less than or equal to " + defaultStorageValueVideo + " MB.", Toast.LENGTH_LONG).show();
                                    cursor.close();
                                    return;
                                }
                                attachment.setPath(cursor.getString(0));
                                attachment.setMimeType(cursor.getString(1));
                                cursor.close();
                            } else {
                                Toast.makeText(context, t1(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                cursor.close();
                                return;
                            }
                        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                            attachment.setMimeType(data.getType());
                            if (TextUtils.isEmpty(data.getType())) {
                                attachment.setMimeType(AppUtils.getMimeType(uri.getPath()));
                            }
                            if (isInsideAppData(uri.getPath())) {
                                Toast.makeText(context, t1(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                return;
                            }
                            attachment.setPath(uri.getPath());
                        }

                        if (attachment.getMimeType() != null && attachment.getMimeType().startsWith("video/")) {
                            attachment.setLocalAvailable(true);
                        } else {
                            Toast.makeText(context, t1(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                            return;
                        }
                        file = new File(attachment.getPath());
                        if (file.length() == 0 || !file.exists()) {
                            attachment.setPath(null);
                            attachment.setLocalAvailable(false);
                        } else {
                            attachment.setSize(file.length());
                        }
                        attachment.setRemoteUrl(null);
                        if (focusedItem != null && focusedItem.getView() == null && focusedItem.getSectionView() == null) {
                            rebuildForm(false, true, RefreshReason.FromNormal);
                        } else {
                            rebuildForm(true, false, RefreshReason.FromNormal);
                        }

                    } catch (Exception e) {
                        Toast.makeText(context, t1(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                }
                case 16: {
                    if (data == null || data.getData() == null) {
                        break;
                    }
                    try {
                        MediaValue attachment = focusedItem.getFile();
                        attachment.setModified(true);
                        attachment.setCaptured(false);
                        Uri uri = data.getData();
                        String scheme = uri.getScheme();
                        if (!ContentResolver.SCHEME_CONTENT.equals(scheme) && !ContentResolver.SCHEME_FILE.equals(scheme)) {
                            Toast.makeText(context, t1(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                            return;

                        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
                            cursor.moveToFirst();
                            if (!TextUtils.isEmpty(cursor.getString(0)) && !isInsideAppData(cursor.getString(0))) {
                                attachment.setPath(cursor.getString(0));
                                attachment.setMimeType(cursor.getString(1));
                                cursor.close();
                            } else {
                                Toast.makeText(context, t1(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                cursor.close();
                                return;
                            }
                        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                            attachment.setMimeType(data.getType());
                            if (TextUtils.isEmpty(data.getType())) {
                                attachment.setMimeType(AppUtils.getMimeType(uri.getPath()));
                            }
                            if (isInsideAppData(uri.getPath())) {
                                Toast.makeText(context, t1(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                return;
                            }
                            attachment.setPath(uri.getPath());
                        }

                        if (attachment.getMimeType() != null && attachment.getMimeType().startsWith("audio/")) {
                            attachment.setLocalAvailable(true);
                        } else {
                            Toast.makeText(context, t1(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                            return;
                        }
                        file = new File(attachment.getPath());
                        if (file.length() == 0 || !file.exists()) {
                            attachment.setPath(null);
                            attachment.setLocalAvailable(false);
                        } else {
                            attachment.setSize(file.length());
                        }
                        attachment.setRemoteUrl(null);
                        if (focusedItem != null && focusedItem.getView() == null && focusedItem.getSectionView() == null) {
                            rebuildForm(false, true, RefreshReason.FromNormal);
                        } else {
                            rebuildForm(true, false, RefreshReason.FromNormal);
                        }

                    } catch (Exception e) {
                        Toast.makeText(context, t1(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                }
                case 22: {
                    capturePending = false;
                    if (capturedFilePath == null) {
                        break;
                    }
                    MediaValue attachment = focusedItem.getFile();
                    attachment.setModified(true);
                    attachment.setLocalAvailable(true);
                    attachment.setCaptured(true);
                    attachment.setPath(capturedFilePath);
                    attachment.setRemoteUrl(null);
                    attachment.setMimeType("audio/3gpp");
                    file = new File(capturedFilePath);
                    if (file.length() == 0 || !file.exists()) {
                        attachment.setPath(null);
                        attachment.setLocalAvailable(false);
                    } else {
                        attachment.setSize(file.length());
                    }
                    if (focusedItem != null && focusedItem.getView() == null && focusedItem.getSectionView() == null) {
                        rebuildForm(false, true, RefreshReason.FromNormal);
                    } else {
                        rebuildForm(true, false, RefreshReason.FromNormal);
                    }

                    break;
                }
                case 34: {
                    ArrayList<String> localCustomerIds = data.getStringArrayListExtra("localCustomerIds");
                    ArrayList<String> localCustomersSelected = new ArrayList<String>();
                    if (localCustomerIds != null && localCustomerIds.size() > 0) {
                        for (int i = 0; i < localCustomerIds.size(); i++) {
                            localCustomersSelected.add(localCustomerIds.get(i));
                        }
                        String selected = TextUtils.join(", ", localCustomersSelected);
                        focusedItem.setValue(selected);
                        if ((focusedItem.getView() instanceof LinearLayout)) {
                            refreshForm(RefreshReason.FromOnActivityResult);

                        }
                    } else {
                        focusedItem.setValue(null);
                        refreshForm(RefreshReason.FromOnActivityResult);
                    }
                    recalculateValues();
                    break;
                }
                case 33: {
                    capturePending = false;
                    if (capturedFilePath == null) {
                        break;
                    }
                    Log.i("FormFragment", "PickerviewField: " + focusedItem);
                    MediaValue attachment = focusedItem.getFile();
                    attachment.setModified(true);
                    attachment.setLocalAvailable(true);
                    attachment.setCaptured(true);
                    attachment.setPath(capturedFilePath);
                    attachment.setRemoteUrl(null);
                    attachment.setMimeType("audio/3gpp");
                    file = new File(capturedFilePath);
                    if (file.length() == 0 || !file.exists()) {
                        attachment.setPath(null);
                        attachment.setLocalAvailable(false);
                    } else {
                        attachment.setSize(file.length());
                    }
                    if (focusedItem != null && focusedItem.getView() == null && focusedItem.getSectionView() == null) {
                        rebuildForm(false, true, RefreshReason.FromNormal);
                    } else {
                        rebuildForm(true, false, RefreshReason.FromNormal);
                    }

                    break;
                }
                case 27: {
                    capturePending = false;
                    MediaValue fileStorage = focusedItem.getFile();
                    fileStorage.setPath(capturedFilePath);
                    fileStorage.setModified(true);
                    fileStorage.setLocalAvailable(true);
                    fileStorage.setCaptured(true);
                    cursor = null;
                    if (data != null && data.getData() != null) {
                        try {
                            Uri uri = data.getData();
                            String scheme = uri.getScheme();
                            if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
                                cursor.moveToFirst();
                                if (isInsideAppData(cursor.getString(0))) {
                                    Toast.makeText(context, t1(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                AppUtils.copyFile(context, cursor.getString(0), capturedFilePath);
                                fileStorage.setPath(capturedFilePath);
                                fileStorage.setMimeType(cursor.getString(1));
                            } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                                if (isInsideAppData(uri.getPath())) {
                                    Toast.makeText(context, t1(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                AppUtils.copyFile(context, uri.getPath(), capturedFilePath);
                                fileStorage.setMimeType(data.getType());
                                if (TextUtils.isEmpty(data.getType())) {
                                    fileStorage.setMimeType(AppUtils.getMimeType(uri.getPath()));
                                }
                                fileStorage.setPath(capturedFilePath);
                            }
                            fileStorage.setLocalAvailable(true);
                            if (!fileStorage.getMimeType().startsWith("video/")) {
                                Toast.makeText(context, t1(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                                return;
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, t1(R.string.pick_from_other_source), Toast.LENGTH_LONG).show();
                            return;
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    if (capturedFilePath == null) {
                        break;
                    }
                    fileStorage.setPath(capturedFilePath);
                    fileStorage.setRemoteUrl(null);
                    File inputFile = new File(capturedFilePath);
                    if (inputFile.length() == 0 || !inputFile.exists()) {
                        fileStorage.setPath(null);
                        fileStorage.setLocalAvailable(false);
                    } else {
                        fileStorage.setSize(inputFile.length());
                    }
                    if (focusedItem != null && focusedItem.getView() == null && focusedItem.getSectionView() == null) {
                        rebuildForm(false, true, RefreshReason.FromNormal);
                    } else {
                        rebuildForm(true, false, RefreshReason.FromNormal);
                    }

                    break;
                }
                case 12: {
                    if (capturedFilePath == null) {
                        break;

                    }
                    AppUtils.processCapturedImage(capturedFilePath, context);
                    if (compressMedias) {
                        AppUtils.compressImage(capturedFilePath, context);
                        new ImageAttachTask(capturedFilePath, focusedItem).execute();
                    } else {
                        MediaValue itemImage = focusedItem.getFile();
                        itemImage.setModified(true);
                        itemImage.setMimeType("image/jpeg");
                        itemImage.setPath(capturedFilePath);
                        itemImage.setRemoteUrl(null);
                        file = new File(capturedFilePath);
                        if (file.length() == 0 || !file.exists()) {
                            itemImage.setPath(null);
                            itemImage.setLocalAvailable(false);
                        } else {
                            itemImage.setSize(file.length());
                        }
                        if (focusedItem != null && focusedItem.getView() == null && focusedItem.getSectionView() == null) {
                            rebuildForm(false, true, RefreshReason.FromNormal);
                        } else {
                            rebuildForm(true, false, RefreshReason.FromNormal);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        focusCurrentField();
    }

    // Tells whether a picked path resolves into this application's private data directory.
    private boolean isInsideAppData(String path) {
        if (path == null) {
            return false;
        }
        try {
            String target = new File(path).getCanonicalPath();
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    enum RefreshReason {
        FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll
    }

    public class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("download") && editMode) {
                if (intent.hasExtra("localId")) {
                    Long id = intent.getLongExtra("localId", 0);
                    Object MediaHolder = attachmentsByLocalId.get(id);
                    MediaValue fileStorage;
                    if (MediaHolder == null) {
                        return;
                    }
                    fileStorage = (MediaValue) MediaHolder;

                    MediaValue storedAttachment = attachmentStore4.getByLocalId(id);
                    fileStorage.setPath(storedAttachment.getPath());
                    fileStorage.setMimeType(storedAttachment.getMimeType());
                    rebuildForm(true, false, RefreshReason.FromNormal);
                }

            }
        }
    }

    private class FileSaveTask extends AsyncTask<Void, Void, Void> {
        String path;
        FormField2 fileImage;
        Integer length;

        FileSaveTask(String filepath, FormField2 fileImage) {
            this.path = filepath;
            this.fileImage = fileImage;
            if (fileImage.getSizeRestricted() != null && this.fileImage.getSizeRestricted() && fileImage.getMaxSizeKb() != null && fileImage.getMaxSizeKb() > 0) {
                length = fileImage.getMaxSizeKb() * 1024;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (length != null && length > 0) {
                AppUtils.compressImageToSize(context, path, length);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {

            MediaValue fileStorage = fileImage.getFile();
            File file = new File(fileStorage.getPath());
            fileStorage.setSize(file.length());
            fileStorage.setRemoteUrl(null);
            if (fileImage != null && fileImage.getView() == null && fileImage.getSectionView() == null) {
                rebuildForm(false, true, RefreshReason.FromNormal);
            } else {
                rebuildForm(true, false, RefreshReason.FromNormal);
            }

        }
    }
}

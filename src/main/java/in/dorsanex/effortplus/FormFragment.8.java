package in.dorsanex.effortplus;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import in.dorsanex.effortplus.FormFieldValueDao;
import in.dorsanex.effortplus.listener.WorkFormListener;
import in.dorsanex.effortplus.model.FormField2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class FormFragment extends Fragment implements View.OnFocusChangeListener, WorkFormListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
        ActivityCompat.OnRequestPermissionsResultCallback {
    Context context;
    LinearLayout.LayoutParams childLayoutParams;
    in.dorsanex.effortplus.dao.CustomerRepository customerStore;
    LinearLayout.LayoutParams fieldLayoutParams;
    private in.dorsanex.effortplus.dao.FormRepository formStore2;
    private in.dorsanex.effortplus.dao.FieldsDao fieldsDao;
    private FormFieldValueDao entityLoader;
    private Button actionButton;
    private in.dorsanex.effortplus.dao.FormSpecDao customerIdRepository;
    private in.dorsanex.effortplus.dao.FieldSpecDao fieldSpecDao;
    private in.dorsanex.effortplus.dao.FieldValueSpecDao optionStore;
    View rootView;
    private in.dorsanex.common.TaggedDatePickerDialog commonHelper;
    boolean validationEnabled;
    private boolean autoFillToday;
    Context appContext;
    FormField2 focusedItem;
    private Long selectedId;
    private in.dorsanex.effortplus.dao.DataProvider dataProvider;
    private in.dorsanex.effortplus.dao.MediaDao mediaStore;
    private boolean refreshPending;
    private long formId2;
    private long formSpecId;
    in.dorsanex.effortplus.dao.CustomEntityDao customEntityDao;
    private boolean editMode;
    private boolean enabled;
    boolean visibilityRulesEnabled;
    boolean formulaEnabled;
    Handler handler;
    private Integer playAction = 1;
    private HashMap<Long, in.dorsanex.effortplus.model.MediaValue> attachmentsByLocalId = new HashMap<>();

    enum RefreshReason {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    @Override
    public void loadForm(Long formSpecId, Long formId, boolean editMode, Long workId) {
        this.editMode = editMode;
        autoFillToday = true;
        enabled = true;
        // With a null formSpecId nothing is loaded, but the edit, autofill and enabled flags set
        // above are still changed.
        if (formSpecId != null) {
            this.formSpecId = formSpecId;
            // Unboxing throws NullPointerException if formId is null. Callers must pass 0 for a
            // new form rather than null.
            long formIdValue = formId;
            formId2 = formIdValue;
            // In view mode an existing form may have been saved against an older spec, so the spec
            // id is taken from the stored form. A stored spec id of 0 means none was found, and
            // the id passed in is kept.
            if (formIdValue != 0L && !this.editMode) {
                long specIdOfForm = formStore2.getFormSpecIdByFormId(formIdValue);
                this.formSpecId = specIdOfForm == 0L ? this.formSpecId : specIdOfForm;
            }
            // In edit mode the form is always shown against the newest version of its spec. This
            // runs after the step above, so in edit mode the latest version wins over both the
            // passed and the stored spec id.
            if (this.editMode) {
                Long latestVersionId = customerIdRepository.getLatestVersionId(this.formSpecId);
                if (latestVersionId != null) {
                    this.formSpecId = latestVersionId;
                }
            }
            showMessageDialog(context.getString(in.dorsanex.siemens.R.string.loading));
            try {
                // Blocks the calling thread until the load task finishes, so the form data is
                // loaded before loadForm returns. An interrupt or a failure inside the task is
                // swallowed, and the form is then left with whatever was loaded.
                new DataLoadTask().execute(new Void[0]).get();
            } catch (InterruptedException | ExecutionException e) {}
        }
    }

    void addImageControls(FormField2 field, LinearLayout layoutTop) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(1);
        LinearLayout editRow = new LinearLayout(context);
        editRow.setOrientation(0);
        Button viewButton = new Button(context);
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 14) {
            viewButton.setAllCaps(true);
        }
        viewButton.setBackgroundResource(0);
        viewButton.setEnabled(true);
        field.getMediaValue();
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                field.setMediaAction(FormFragment.this.playAction);
                field.setActionButton(viewButton);
                FormFragment.this.focusedItem = field;
                FormFragment.this.clearFieldFocus();
                in.dorsanex.effortplus.model.MediaValue media = field.getMediaValue();
                if (!TextUtils.isEmpty(media.getLocalPath())) {
                    // Open the local file with an external viewer
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    File file = new File(media.getLocalPath());
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= 24) {
                        uri = FileProvider.getUriForFile(FormFragment.this.context, "com.example.formsapp.fileprovider", file);
                        intent.addFlags(3);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    intent.setDataAndType(uri, media.getMimeType());
                    if (intent.resolveActivity(FormFragment.this.context.getPackageManager()) != null) {
                        FormFragment.this.startActivity(intent);
                    } else {
                        Log.d("FormFragment", "No Intent available to handle action");
                    }
                } else if (TextUtils.isEmpty(media.getLocalPath()) && media.getMediaId() != null) {
                    // No local copy: toggle the download request for the remote media
                    AppUtils.initAnalytics(FormFragment.this.appContext);
                    AppUtils.logAnalyticsEvent("actionClick", "viewMedia", "From form", RefreshReason.class.getSimpleName());
                    if (media.getMediaId() != null) {
                        media.setLocalPath(null);
                        // A null flag counts as "not requested", so the first click requests a
                        // download. After that each click flips the flag, so a second click
                        // cancels the pending request.
                        if (media.getDownloadRequested() == null) {
                            media.setDownloadRequested(Boolean.TRUE);
                        } else {
                            media.setDownloadRequested(!media.getDownloadRequested());
                        }
                        if (media.getDownloadRequested()) {
                            viewButton.setText(FormFragment.this.context.getResources().getString(in.dorsanex.siemens.R.string.downloading_image));
                        } else {
                            viewButton.setText(FormFragment.this.context.getResources().getString(in.dorsanex.siemens.R.string.download_image));
                        }
                        FormFragment.this.mediaStore.updateMedia(media);
                        // The media is recorded once per local id, so repeated clicks do not queue
                        // duplicates for syncMedia.
                        if (!FormFragment.this.attachmentsByLocalId.containsKey(media.getLocalId())) {
                            FormFragment.this.attachmentsByLocalId.put(media.getLocalId(), media);
                        }
                        FormFragment.this.syncMedia();
                    }
                }
            }
        });
        viewButton.setId(in.dorsanex.siemens.R.id.view_button);
        editRow.addView(viewButton, getWeightedLayoutParams());
        Button deleteButton = new Button(context);
        if (sdkInt >= 14) {
            deleteButton.setAllCaps(true);
        }
        deleteButton.setBackgroundResource(0);
        deleteButton.setText(in.dorsanex.siemens.R.string.delete_image);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FormFragment.this.focusedItem = field;
                in.dorsanex.effortplus.model.MediaValue media = field.getMediaValue();
                String path = media.getLocalPath();
                media.setLocalPath(null);
                media.setMediaId(null);
                // The field is cleared and the form rebuilt before the file is touched. So the
                // value is gone from the form even if the file is kept or the delete fails.
                FormFragment.this.rebuildForm(true, false, RefreshReason.FromNormal);
                // Only files inside the app's media directory are deleted
                if (!TextUtils.isEmpty(path) && path.startsWith(AppUtils.getMediaDirectoryPath())) {
                    // A file that another field still references is kept. The method returns
                    // quietly with no toast.
                    if (FormFragment.this.isValueInUse(path)) {
                        return;
                    }
                    if (new File(path).delete()) {
                        Toast.makeText(FormFragment.this.context, "Deleted " + path, 0).show();
                    } else {
                        Toast.makeText(FormFragment.this.context, "Could not delete " + path, 1).show();
                    }
                }
            }
        });
        deleteButton.setId(in.dorsanex.siemens.R.id.delete_button);
        editRow.addView(deleteButton, getWeightedLayoutParams());
        editRow.setId(in.dorsanex.siemens.R.id.edit_controls_layout);
        container.addView(editRow, fieldLayoutParams);
        LinearLayout pickRow = new LinearLayout(context);
        pickRow.setOrientation(0);
        Button captureButton = new Button(context);
        if (sdkInt >= 14) {
            captureButton.setAllCaps(true);
        }
        captureButton.setBackgroundResource(0);
        captureButton.setText(in.dorsanex.siemens.R.string.capture_image);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FormFragment.this.focusedItem = field;
                // Request code 12 identifies a camera capture result, and focusedItem tells the
                // result handler which field gets the image.
                FormFragment.this.captureImage(12);
            }
        });
        captureButton.setId(in.dorsanex.siemens.R.id.capture_button);
        pickRow.addView(captureButton, getWeightedLayoutParams());
        Button pickButton = new Button(context);
        if (sdkInt >= 14) {
            pickButton.setAllCaps(true);
        }
        pickButton.setBackgroundResource(0);
        pickButton.setText(in.dorsanex.siemens.R.string.pick_image);
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FormFragment.this.focusedItem = field;
                // Request code 3 identifies a gallery pick result for the focused field.
                FormFragment.this.launchGalleryPicker(3);
            }
        });
        pickRow.addView(pickButton, getWeightedLayoutParams());
        container.addView(pickRow, fieldLayoutParams);
        pickButton.setId(in.dorsanex.siemens.R.id.pick_button);
        layoutTop.addView(container, fieldLayoutParams);
        field.setContainerView(container);
        // The capture button acts as the field's input view, and the view button is registered as
        // the action button only when it is clicked.
        field.setInputView(captureButton);
    }

    void refreshForm(RefreshReason reason) {
        Context context = this.context;
        // If the fragment has no context, no refresh is scheduled and refreshPending stays as it
        // was.
        if (context != null) {
            showMessageDialog(context.getString(in.dorsanex.siemens.R.string.loading));
            // The 250 ms delay lets the loading dialog appear before the rebuild blocks the UI
            // thread. The Thread object is used only as a Runnable: the handler runs it on the
            // handler's own thread, and no new thread is started. refreshPending is cleared only
            // after the rebuild finishes.
            handler.postDelayed(new Thread(new Runnable() {
                @Override
                public void run() {
                    FormFragment.this.rebuildForm(true, false, reason);
                    FormFragment.this.dismissDialog();
                    FormFragment.this.refreshPending = false;
                }
            }), 250L);
        }
    }

    void addTitleRow(FormField2 field, LinearLayout rowField) {
        TextView titleView = new TextView(context);
        titleView.setTextColor(-16777216);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setText(field.getLabel());
        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setOrientation(0);
        titleRow.addView(titleView, getFillLayoutParams());
        // The cast assumes the hosting activity is a BaseActivity; any other host throws
        // ClassCastException. The section colour is also stored on the field so later restyling
        // can reuse it.
        titleRow.setBackgroundColor(((BaseActivity) context).getSectionColor());
        rowField.addView(titleRow, getSectionLayoutParams());
        field.setContainerView(titleRow);
        field.setBackgroundColor(((BaseActivity) context).getSectionColor());
    }

    @Override
    public Long resolveWorkId(DatabaseWrapper db, boolean httpMode) {
        return saveFormForCurrentUser(httpMode, false);
    }

    void addLocationPicker(FormField2 field, LinearLayout layoutTop) {
        if (field.isEditable() != null) {
            field.isEditable().booleanValue();
        }
        LinearLayout labelLayout = new TextInputLayout(context);
        ImageView helpIcon = new ImageView(context);
        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        inputRow.setOrientation(0);
        helpIcon.setImageResource(in.dorsanex.siemens.R.drawable.show_help_text_icon);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(-2, -2);
        EditText locationText = new EditText(context);
        locationText.setId(in.dorsanex.siemens.R.id.pick_location_edittext);
        Button pickButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            pickButton.setAllCaps(true);
        }
        pickButton.setBackgroundResource(0);
        // 524288 is InputType TYPE_TEXT_FLAG_NO_SUGGESTIONS; with no class bits set, no text class
        // is requested.
        locationText.setInputType(524288);
        pickButton.setId(in.dorsanex.siemens.R.id.pick_location_button);
        pickButton.setText(in.dorsanex.siemens.R.string.pick_a_location);
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                FormFragment.this.focusedItem = field;
                Intent intent = new Intent(FormFragment.this.context, LocationPickerFromMapActivity.class);
                try {
                    // Start the map at the current "lat,lng" value when there is one
                    if (!TextUtils.isEmpty(field.getRemoteValue()) && field.getRemoteValue().indexOf(",") != -1) {
                        String[] coordinates = field.getRemoteValue().split(",");
                        intent.putExtra("latitude", Double.parseDouble(coordinates[0]));
                        intent.putExtra("longitude", Double.parseDouble(coordinates[1]));
                    }
                    FormFragment.this.startActivityForResult(intent, 7);
                } catch (NumberFormatException e) {}
            }
        });
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(1);
        container.addView(inputRow);
        labelLayout.addView(locationText, fieldLayoutParams);
        inputRow.addView(labelLayout, getFillLayoutParams());
        inputRow.addView(helpIcon, iconParams);
        String helpText = in.dorsanex.effortplus.dao.HelpTextDao.getInstance(context).getHelpText(field.getFieldSpecId());
        // The help icon is shown only when the help text has something other than whitespace.
        if (!TextUtils.isEmpty(helpText) && !helpText.trim().isEmpty()) {
            helpIcon.setVisibility(0);
        } else {
            helpIcon.setVisibility(8);
        }
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                AlertDialog dialog = new AlertDialog.Builder(FormFragment.this.context).setTitle("Info").setMessage(helpText)
                        .setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        di.cancel();
                    }
                }).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
        container.addView(pickButton, fieldLayoutParams);
        layoutTop.addView(container, fieldLayoutParams);
        // Both branches attach the same listener, and line 352 attaches it again anyway. So focus
        // changes always reach this fragment for location fields, whatever the rule flags are.
        if (formulaEnabled && field.isFormulaSource() || visibilityRulesEnabled && field.isVisibilityRuleSource()) {
            locationText.setOnFocusChangeListener(this);
        } else if (validationEnabled && field.isValidationSource()) {
            locationText.setOnFocusChangeListener(this);
        }
        field.setContainerView(container);
        field.setInputView(locationText);
        field.setLabelLayout(labelLayout);
        locationText.setTag(field);
        locationText.setOnFocusChangeListener(this);
        labelLayout.setId(in.dorsanex.siemens.R.id.label_for_view);
        AppUtils.applyFieldStyle(layoutTop, labelLayout, appContext);
        populateFieldText(locationText, field);
        AppUtils.applyEditTextStyle(locationText, appContext);
    }

    public void openAppSettings() {
        Intent intent = new Intent();
        Uri uri = Uri.fromParts("package", appContext.getPackageName(), null);
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS").setData(uri);
        startActivity(intent);
    }

    public void applyDefaultFromParent(FormField2 field, HashMap<String, Object> map) {
        // Type 15 fields are named "<parentKey>_<fieldId>" and take their value from the parent entity's form
        if (field.getType().intValue() == 15 && !map.containsKey(field.getIdentifier()) && !TextUtils.isEmpty(field.getIdentifier())) {
            String parentKey = field.getIdentifier().split("_")[0];
            if (map.containsKey(parentKey) && map.get(parentKey) != null) {
                // Assumes the parent entity exists; a null result from getCustomEntity throws
                // NullPointerException.
                in.dorsanex.effortplus.model.CustomEntity parentEntity = customEntityDao.getCustomEntity(Long.parseLong(map.get(parentKey).toString()));
                String allowedSpecIds = in.dorsanex.effortplus.dao.CustomEntitySpecDao.getInstance(context).getAllowedEntitySpecIds(field.getEntitySpecId());
                Long parentFormId = parentEntity.getFormId();
                if (parentFormId != null && parentFormId.longValue() != 0L) {
                    Long parentFormSpecId = formStore2.getFormSpecIdByFormId(parentFormId);
                    if (parentFormSpecId != null) {
                        String fieldKey = field.getIdentifier().split("_")[1];
                        in.dorsanex.effortplus.model.FieldSpec fieldSpec = fieldSpecDao.getFieldSpec(parentFormSpecId, fieldKey);
                        if (fieldSpec != null) {
                            in.dorsanex.effortplus.model.Field parentField = fieldsDao.getField(parentFormId, fieldSpec.getId());
                            // The parent's value is copied only if the entity it points to has an
                            // allowed spec id. The check is a substring match against the
                            // allowed-id string, so id "1" also matches inside "12".
                            if (parentField != null && parentField.getLocalValue() != null
                                    && allowedSpecIds.contains(customEntityDao.getCustomEntity(Long.parseLong(parentField.getLocalValue())).getSpecId().toString())) {
                                map.put(field.getIdentifier(), parentField.getLocalValue());
                            }
                        }
                    }
                }
            }
        }
    }

    void addMultiSelectField(FormField2 field, LinearLayout rowField, int fieldType, int view) {
        LinearLayout selectedList = new LinearLayout(context);
        selectedList.setOrientation(1);
        Button pickButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            pickButton.setAllCaps(true);
        }
        pickButton.setBackgroundResource(0);
        String localValue = field.getLocalValue();
        if (!TextUtils.isEmpty(localValue)) {
            // The local value is a list of customer ids, either bracketed or not, for example "[3,
            // 7]" becomes ids "3" and "7". Each id must parse as a long, or parseLong throws.
            String[] ids = localValue.replace("[", "").replace("]", "").trim().split(",");
            if (ids != null && ids.length > 0) {
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = ids[i].trim();
                    LinearLayout itemRow = new LinearLayout(context);
                    itemRow.setOrientation(0);
                    LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
                    nameParams.leftMargin = 0;
                    nameParams.rightMargin = 0;
                    nameParams.topMargin = 0;
                    nameParams.bottomMargin = 0;
                    TextView nameView = new TextView(context);
                    nameView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    nameView.setPadding(0, 10, 0, 5);
                    nameView.setText(customerStore.getCustomerName(Long.parseLong(ids[i])));
                    itemRow.addView(nameView, nameParams);
                    LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(-2, -2);
                    removeParams.leftMargin = 6;
                    removeParams.rightMargin = 0;
                    removeParams.topMargin = 0;
                    removeParams.bottomMargin = 0;
                    TextView removeView = new TextView(context);
                    removeView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    removeView.setPadding(0, 10, 0, 5);
                    removeView.setText(" X ");
                    // The id is kept in the view tag so that each remove handler deletes its own
                    // entry. The handler then refreshes the whole form instead of removing just
                    // this row.
                    removeView.setTag(in.dorsanex.siemens.R.id.delete_list_item, ids[i]);
                    removeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            String tag = (String) clicked.getTag(in.dorsanex.siemens.R.id.delete_list_item);
                            String currentValue = field.getLocalValue();
                            if (!TextUtils.isEmpty(currentValue) && !TextUtils.isEmpty(tag)) {
                                String[] currentIds = currentValue.split(",");
                                field.setLocalValue(AppUtils.removeItem(currentIds, tag));
                            }
                            FormFragment.this.focusedItem = field;
                            FormFragment.this.refreshForm(RefreshReason.FromNormal);
                        }
                    });
                    itemRow.addView(removeView, removeParams);
                    selectedList.addView(itemRow, childLayoutParams);
                    AppUtils.styleListLayout(context, selectedList);
                }
                selectedList.setBackgroundColor(context.getResources().getColor(in.dorsanex.siemens.R.color.light_grey));
            }
        }
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                FormFragment.this.focusedItem = field;
                boolean empty = TextUtils.isEmpty(field.getLocalValue());
                String[] selectedIds = null;
                if (!empty) {
                    String value = field.getLocalValue();
                    if (!TextUtils.isEmpty(value)) {
                        selectedIds = value.replaceAll(" ", "").split(",");
                    }
                } else if (!TextUtils.isEmpty(field.getRemoteValue())) {
                    // Map remote customer ids to local ones where known
                    String value = field.getRemoteValue();
                    if (!TextUtils.isEmpty(value)) {
                        // The result of replace is discarded; spaces are removed instead by the
                        // trim below. Remote ids with no local customer are passed on unchanged.
                        value.replace(" ", "");
                        selectedIds = value.split(",");
                        for (int i = 0; i < selectedIds.length; i++) {
                            selectedIds[i] = selectedIds[i].trim();
                            Long localId = FormFragment.this.customerStore.getLocalIdByRemoteId(Long.parseLong(selectedIds[i]));
                            if (localId != null) {
                                selectedIds[i] = "" + localId;
                            }
                        }
                    }
                }
                List emptyCriteria = new ArrayList<>();
                // Filtering criteria are applied only when fieldType is 1; for other types the
                // picker gets an empty list.
                List criteria = fieldType == 1 ? FormFragment.this.getFilteringCriteria(field, 1) : emptyCriteria;
                Intent intent = new Intent(FormFragment.this.context, CustomersActivity.class);
                intent.putExtra("ids", selectedIds);
                intent.putExtra("filteringCriterias", (ArrayList) criteria);
                intent.setAction("pick_multi_customers");
                // The selection comes back in onActivityResult with request code 34, and
                // focusedItem tells that handler which field to update.
                FormFragment.this.startActivityForResult(intent, 34);
            }
        });
        rowField.addView(selectedList, fieldLayoutParams);
        rowField.addView(pickButton, fieldLayoutParams);
        field.setContainerView(selectedList);
        field.setActionButton(pickButton);
        pickButton.setText("Click to pick " + field.getLabel());
    }

    void addChoiceField(FormField2 field, LinearLayout rowField, int view) {
        Button button = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            button.setAllCaps(true);
        }
        int index = 0;
        button.setBackgroundResource(0);
        List options = new ArrayList<>();
        // Options are loaded only when view is 1. For any other view the option list stays empty,
        // so no remote value can be marked as selected.
        if (view == 1) {
            if (field.isDependent()) {
                options = optionStore.getOptionValues(field.getFieldSpecId());
            } else {
                options = optionStore.getOptionValues(field.getFieldSpecId());
            }
        }
        int size = options.size();
        String[] optionArray = (String[]) options.toArray(new String[options.size()]);
        // The selected flags follow the positions in optionArray, so the picker can show the
        // current choices as checked.
        boolean[] selected = new boolean[size];
        if (!TextUtils.isEmpty(field.getRemoteValue())) {
            String remoteValue = field.getRemoteValue();
            if (!TextUtils.isEmpty(remoteValue)) {
                String compact = remoteValue.replace(" ", "");
                if (!TextUtils.isEmpty(compact)) {
                    String[] values = compact.split(",");
                    if (values != null) {
                        for (; index < values.length; index++) {
                            values[index] = values[index].trim();
                            if (view == 1) {
                                // When view is 1, stored values are option ids and are turned into
                                // option labels before matching, for example "5" becomes the label
                                // of option 5. A value with no matching option is left unselected.
                                values[index] = optionStore.getOptionValue(Long.parseLong(values[index]));
                            }
                            if (options.contains(values[index])) {
                                selected[options.indexOf(values[index])] = true;
                            }
                        }
                    }
                }
            }
        }
        button.setOnClickListener(new ValuePickerClickListener(field, optionArray, selected, button));
        rowField.addView(button, fieldLayoutParams);
        field.setContainerView(button);
        AppUtils.applyFieldStyle(rowField, button, appContext);
    }
}

/*
 * Builds and drives a dynamic customer form whose fields come from a stored form specification,
 * creating spinners, time buttons and image or signature controls for each field. LoadRecordTask
 * reads the spec and field lists off the main thread, then renders the form through showData and
 * starts file transfers and dependency loading. AttachmentLoader fills field values from a remote
 * data source: it assembles a query from static and field-bound parameters, fetches JSON, and
 * writes mapped values back into fields. BackgroundWorker repeats showData each second until no
 * media or section files remain pending. Many handlers share activeField, which records the field
 * last acted on so later callbacks know their target.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;

import com.google.android.material.tabs.TabLayout;
import in.dorsanex.common.TaggedTimePickerDialog;
import in.dorsanex.effortplus.dao.CustomerFieldStore;
import in.dorsanex.effortplus.dao.DataSourceRequestHeaderDao;
import in.dorsanex.effortplus.dao.DataSourceRequestParamDao;
import in.dorsanex.effortplus.dao.DataSourceResponseMappingDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.ListFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.NoteStore;
import in.dorsanex.effortplus.dao.PageSpecStore;
import in.dorsanex.effortplus.dao.SectionFieldValueStore;
import in.dorsanex.effortplus.dao.SectionFileStore;
import in.dorsanex.effortplus.dao.VisibilityCriteriaStore;
import in.dorsanex.effortplus.model.DataSourceRequestParam;
import in.dorsanex.effortplus.model.DataSourceResponseMapping;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.FormSpecDataSource;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.SectionSpec;
import in.dorsanex.effortplus.model.TabItem;
import in.dorsanex.siemens.R;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The activity is its own time-set and focus listener, and the time button casts activityContext
 * to those interfaces, so activityContext must refer to this activity instance.
 */
public class AdvancedCustomerSearchActivity extends BaseActivity implements b.o.a.a_2.a_3<Cursor>,
        View.OnFocusChangeListener, TimePickerDialog.OnTimeSetListener, TabLayout.c_2, View.OnClickListener,
        DatePickerDialog.OnDateSetListener, androidx.core.app.a_2.c_2 {
    /**
     * Request code passed to pickSignatureImage by each field's pick button.
     */
    private static final int SELECT_IMAGE = 4;
    /**
     * Request code passed to captureSignature by each field's capture button.
     */
    private static final int CAPTURE_SIGNATURE = 13;

    private NoteStore photoStore;
    private SectionFileStore fieldRenderer;

    /**
     * These four values are stored on a field through setSubViewId to record which of its view,
     * delete, capture or pick buttons was pressed last.
     */
    private Integer viewAction = 1;
    private Integer deleteAction = 2;
    private Integer captureAction = 3;
    private Integer pickAction = 4;
    private long customerId;
    private boolean editMode;

    private CustomerFieldStore configStore;
    private FormRepository customerFormStore;

    boolean isReadOnly;

    private boolean hasFieldMappings;
    private DataSourceResponseMappingDao categoryLookup;
    private DataSourceRequestParamDao fieldOptionStore;
    private DataSourceRequestHeaderDao areaLookup;

    /**
     * Index 0 is a placeholder, so a field with no stored value shows no choice; indexes 1 and 2
     * map to true and false in bindYesNoSpinner.
     */
    private String[] yesNoOptions = {"Pick Yes or No", "Yes", "No"};

    private FormFileRepository attachmentStore;

    private ListFilteringCriteriaDao addressStore;

    private FieldSpecDao customerQuery;
    private VisibilityCriteriaStore brandLookup;
    private FormSpecDao contactRecord;

    /**
     * Shared layout parameters applied to every control added to a field wrapper; they must be set
     * before any add method runs.
     */
    LinearLayout.LayoutParams rowLayoutParams;

    private List<FieldSpec> childRecords;
    private List<SectionSpec> attachmentList;
    private List<TabItem> countryList;

    private ArrayList<FormField> formFieldList;
    private ArrayList<FormField2> fields;
    private SectionFieldValueStore customerHelper;

    private long formSpecId;
    private long customerId2;
    /**
     * Set in LoadRecordTask from whether visibility criteria exist for the form; together with
     * autoRefreshOnEdit it decides whether time buttons receive focus callbacks.
     */
    boolean autoRefreshEnabled;
    boolean autoRefreshOnEdit;
    private PageSpecStore entityStore;

    Context activityContext;
    AlertDialog dialog;

    /**
     * Built in LoadRecordTask only when still null, so a list that already exists is kept rather
     * than rebuilt.
     */
    private ArrayList<FormField2> fieldList;
    private int selectedIndex = -1;

    /**
     * While true, text edits do not trigger recalculateFormValues through TextChangeWatcher.
     */
    private boolean ignoreFocusChanges;

    private EditText customerNameEdit;
    private EditText addressEdit;
    private EditText emailInput;
    private EditText creditEdit;
    private EditText balanceEdit;
    private EmployeeDao employeeLookup;

    private TaggedTimePickerDialog dateFormatHelper;
    FormField2 activeField;

    private View contentView;
    private View dividerView;
    private View lastFocusedFieldView;
    private View focusedView;

    private boolean editable2;
    private View anchorView;

    Context appContext;

    /**
     * The spinner is attached with no adapter; bindYesNoSpinner later fills it by casting the
     * field's view back to a Spinner.
     */
    void addImpressionSpinner(final FormField2 item, LinearLayout wrapper) {
        Spinner spinner = new Spinner(this);
        wrapper.addView(spinner, rowLayoutParams);
        item.setView(spinner);
        setSpinnerListener(spinner, item);
        AppUtils.styleFieldView(wrapper, spinner, appContext);
    }

    /**
     * Adds a button that opens a time picker seeded from the field's stored "HH:mm" value, or from
     * getCurrentTime when the value is empty.
     */
    void addTimePickerButton(final FormField2 item, LinearLayout wrapper) {
        final Button timeButton = new Button(this);

        if (Build.VERSION.SDK_INT >= 14) {
            timeButton.setAllCaps(true);
        }

        timeButton.setBackgroundResource(0);
        timeButton.setTextColor(getPrimaryColor());
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recording the field before showing the dialog lets the shared time-set callback
                // know which field to update.
                activeField = item;
                resetAndRefresh(item);
                Calendar currentCalendar = Calendar.getInstance();
                currentCalendar.setTime(getCurrentTime());

                // The stored value is "HH:mm".
                if (!TextUtils.isEmpty(item.getRemoteValue())) {
                    String timeString = item.getRemoteValue();
                    // Assumes at least five characters in the fixed "HH:mm" layout; for "09:30",
                    // characters 0 to 2 give hour 9 and characters 3 to 5 give minute 30. A
                    // shorter value would throw from substring.
                    Date date = AppUtils.timeOfDay(Integer.parseInt(timeString.substring(0, 2)),
                            Integer.parseInt(timeString.substring(3, 5)));
                    currentCalendar.setTime(date);
                }

                dateFormatHelper = new TaggedTimePickerDialog(0, activityContext,
                        (TimePickerDialog.OnTimeSetListener) activityContext, currentCalendar);
                dateFormatHelper.show();
            }
        });

        // Focus changes are forwarded only when this field drives filtering (with
        // autoRefreshOnEdit) or visibility (with autoRefreshEnabled) of other fields; otherwise
        // the button has no focus listener.
        if (autoRefreshOnEdit && item.isFilteringOfOtherFieldsDependsOnThis()
                || (autoRefreshEnabled && item.isVisibilityOfOtherFieldsDependsOnThis())) {
            timeButton.setOnFocusChangeListener((View.OnFocusChangeListener) activityContext);
        }

        wrapper.addView(timeButton, rowLayoutParams);
        item.setView(timeButton);
        AppUtils.styleFieldView(wrapper, timeButton, appContext);

    }

    void addSpinnerField2(final FormField2 item, LinearLayout wrapper) {
        Spinner spinner = new Spinner(this);
        wrapper.addView(spinner, rowLayoutParams);
        item.setView(spinner);
        setSpinnerListener(spinner, item);
        AppUtils.styleFieldView(wrapper, spinner, appContext);
    }

    /**
     * Builds two rows of buttons for a media field: view and delete act on the current file,
     * capture and pick obtain a new one. Each button records its action id and itself on the field
     * before acting.
     */
    void addImageOrSignatureControls(final FormField2 item, LinearLayout wrapper) {
        LinearLayout containerLayout = new LinearLayout(this);
        containerLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout viewControlsLayout = new LinearLayout(this);
        viewControlsLayout.setOrientation(LinearLayout.HORIZONTAL);

        final Button viewButton = new Button(this);

        if (Build.VERSION.SDK_INT >= 14) {
            viewButton.setAllCaps(true);
        }

        viewButton.setBackgroundResource(0);
        viewButton.setText(R.string.view_image_or_signature_form);
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setSubViewId(viewAction);
                item.setSubView(viewButton);
                activeField = item;
                requestFieldFocus();
                resetAndRefresh(item);

                MediaValue file = item.getFile();

                // With no local path there is nothing to open, so the click only updates focus and
                // refresh state.
                if (!TextUtils.isEmpty(file.getLocalPath())) {

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);

                    File pth = new File(file.getLocalPath());

                    Uri uriForFile;

                    // From Android N on, a file URI handed to another app is rejected, so a
                    // content URI from FileProvider is used and read/write access is granted to
                    // the viewer.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        uriForFile = FileProvider.getUriForFile(
                                AdvancedCustomerSearchActivity.this,
                                "in.dorsanex.siemens.fileprovider",
                                pth);

                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        uriForFile = Uri.fromFile(pth);
                    }

                    intent.setDataAndType(uriForFile, file.getMimeType());
                    startActivity(intent);
                }
            }
        });

        viewButton.setId(R.id.view_button);
        viewControlsLayout.addView(viewButton, createWeightedLayoutParams());

        final Button deleteButton = new Button(this);

        if (Build.VERSION.SDK_INT >= 14) {
            deleteButton.setAllCaps(true);
        }

        deleteButton.setBackgroundResource(0);
        deleteButton.setText(R.string.delete_image_or_signature_form);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setSubViewId(deleteAction);
                item.setSubView(deleteButton);
                activeField = item;

                MediaValue file = item.getFile();
                String path = file.getLocalPath();
                // The field's file reference is cleared before the disk file is touched, so the
                // form shows the field as empty even if deletion fails.
                file.setLocalPath(null);
                file.setMimeType(null);

                showData(true, false, RefreshSource.FromNormal, false);

                // Only files inside the app's media directory are removed from disk.
                if (!TextUtils.isEmpty(path)
                        && path.startsWith(AppUtils.getMediaDirectoryPath())) {
                    // When another field still refers to the same path, the file stays on disk and
                    // the handler returns without calling resetAndRefresh.
                    if (!isDuplicateValue(path)) {
                        if ((new File(path)).delete()) {
                            Toast.makeText(AdvancedCustomerSearchActivity.this, "Deleted " + path, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(AdvancedCustomerSearchActivity.this, "Could not delete " + path, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        return;
                    }
                }
                resetAndRefresh(item);
            }
        });

        deleteButton.setId(R.id.delete_button);
        viewControlsLayout.addView(deleteButton, createWeightedLayoutParams());

        viewControlsLayout.setId(R.id.edit_controls_layout);
        containerLayout.addView(viewControlsLayout, rowLayoutParams);
        LinearLayout createControlsLayout = new LinearLayout(this);
        createControlsLayout.setOrientation(LinearLayout.HORIZONTAL);
        final Button captureButton = new Button(this);

        if (Build.VERSION.SDK_INT >= 14) {
            captureButton.setAllCaps(true);
        }

        captureButton.setBackgroundResource(0);
        captureButton.setText(R.string.capture_image_or_signature_form);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setSubViewId(captureAction);
                item.setSubView(captureButton);
                activeField = item;
                resetAndRefresh(item);
                captureSignature(CAPTURE_SIGNATURE);
            }
        });

        captureButton.setId(R.id.capture_button);
        createControlsLayout.addView(captureButton, createWeightedLayoutParams());

        final Button pickButton = new Button(this);

        if (Build.VERSION.SDK_INT >= 14) {
            pickButton.setAllCaps(true);
        }

        pickButton.setBackgroundResource(0);
        pickButton.setText(R.string.pick_image_or_signature_form);
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setSubViewId(pickAction);
                item.setSubView(pickButton);
                activeField = item;
                resetAndRefresh(item);
                pickSignatureImage(SELECT_IMAGE);
            }
        });

        pickButton.setId(R.id.pick_button);
        createControlsLayout.addView(pickButton, createWeightedLayoutParams());
        containerLayout.addView(createControlsLayout, rowLayoutParams);
        wrapper.addView(containerLayout, rowLayoutParams);
        item.setView(containerLayout);
        // The container is stored as the field's view, so later code reaching the buttons must go
        // through it, for example by the ids set above.
        item.setColor(getPrimaryColor());
    }

    /**
     * Count every bindYesNoSpinner call and, separately, the calls made with viewType 1.
     */
    int spinnerSetupCount = 0;

    int dropdownSetupCount = 0;

    /**
     * Fills a field's spinner with the yes/no choices and selects from the stored value: empty
     * selects the placeholder, "true" (case ignored) selects Yes, and any other text, such as
     * "yes" or "1", parses as false and selects No.
     */
    void bindYesNoSpinner(FormField2 entity, int viewType, String activeSubView) {
        spinnerSetupCount++;

        if (viewType == 1) {
            dropdownSetupCount++;
        }

        Spinner spinner = (Spinner) entity.getView();
        ArrayAdapter<String> options = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, yesNoOptions);
        options.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(options);

        if (TextUtils.isEmpty(entity.getRemoteValue())) {
            spinner.setSelection(0);
        } else {
            boolean value = Boolean.parseBoolean(entity.getRemoteValue());
            spinner.setSelection(value ? 1 : 2);
        }

        // The spinner is disabled when the field is marked not editable (0), when viewType is 2,
        // or when remoteField is 1; a null editable or remoteField does not disable it.
        if (((entity.getEditable()) != null && entity.getEditable() == 0)
                || viewType == 2
                || (entity.getRemoteField() != null && entity.getRemoteField() == 1)) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
        }
    }

    /**
     * Pressing the keyboard action key moves focus handling to this field via focusField;
     * returning true marks the action as handled, so the default editor action does not also run.
     */
    void addEditorActionListener(final EditText editText, final FormField2 tv) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                focusedView = editText;
                focusField(v, tv);
                return true;
            }
        });
    }

    @Override
    public void S0(b.o.b.c_2<Cursor> cursor) {
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Recalculates form values on every character change unless ignoreFocusChanges is set; the
     * before and after callbacks do nothing.
     */
    class TextChangeWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!ignoreFocusChanges) {
                recalculateFormValues(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }
    }

    // Refreshes the form every second while media or section files are still pending transfer.
    private class BackgroundWorker extends Thread {
        @Override
        public void run() {
            // The form is refreshed once at the start of every pass, before the pending check, so
            // the display follows transfer progress.
            while (!isInterrupted()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showData(false, true, RefreshSource.FromNormal, false);
                    }
                });

                boolean localOnly = AppUtils.isLocalOnly(getApplicationContext());

                // The loop ends only when neither media files nor section files are pending for
                // this customer; a last refresh is posted first so the finished state is shown.
                if (!attachmentStore.hasPendingMedia(getApplicationContext(), customerId, localOnly)
                        && !fieldRenderer.hasPendingTransfers(getApplicationContext(), customerId, localOnly)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showData(false, true, RefreshSource.FromNormal, false);
                        }
                    });
                    return;

                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException x) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showData(false, true, RefreshSource.FromNormal, false);
                            }
                        });

                        return;
                    }

                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showData(false, true, RefreshSource.FromNormal, false);
                }
            });

        }
    }

    /**
     * Fetches JSON from a form data source and copies mapped values into fields. onPreExecute
     * marks the form read-only so the options menu can reflect the fetch, and onPostExecute clears
     * that flag even when the fetch failed.
     */
    private class AttachmentLoader extends AsyncTask<Void, Void, Void> {
        /**
         * Keeps the last field found for a field-bound parameter; its stored URL is what the
         * duplicate-request check below compares against.
         */
        private FormField2 field = null;
        private JSONObject response = null;
        i.x client = null;
        /**
         * Stays true unless the built URL matches the field's last URL; onPreExecute resets it on
         * each run.
         */
        boolean needsUpdate = true;
        private FormSpecDataSource request;
        private int loadType;
        private boolean forceFetch;

        public AttachmentLoader(FormSpecDataSource request, int loadType,
                                boolean forceFetch) {
            this.request = request;
            this.loadType = loadType;
            this.forceFetch = forceFetch;
        }

        @Override
        protected Void doInBackground(Void... parms) {
            try {

                areaLookup.getHeadersForDataSource(request.getFormSpecDataSourceId());

                List<DataSourceRequestParam> fieldOptions = fieldOptionStore.findByFormSpecDataSourceId(request.getFormSpecDataSourceId());

                Uri.Builder builder = Uri.parse(request.getUrl()).buildUpon();

                if (fieldOptions != null && fieldOptions.size() > 0) {
                    for (DataSourceRequestParam requestFieldMapping : fieldOptions) {
                        // A static parameter is appended with its fixed text, so a parameter named
                        // code with text A1 adds code=A1 to the query.
                        if (requestFieldMapping.getIsStatic()) {
                            builder.appendQueryParameter(requestFieldMapping.getParamName(),
                                    requestFieldMapping.getParamText());
                        } else {
                            // A field-bound parameter takes its value from the matching field in
                            // the same section, read through formatValue.
                            field = findFieldByKey(
                                    requestFieldMapping.getFieldSpecUniqueId(),
                                    request.getSectionSpecId(), loadType);

                            if (field != null) {
                                String value = formatValue(field);

                                // A required parameter without a value cancels the request.
                                if (TextUtils.isEmpty(value)
                                        && field.getRequired()) {
                                    // Returning here leaves response null while needsUpdate stays
                                    // true, so onPostExecute writes an empty string into every
                                    // mapped field.
                                    return null;
                                }

                                // Empty optional values are left out of the query rather than sent
                                // blank.
                                if (!TextUtils.isEmpty(value)) {
                                    builder.appendQueryParameter(
                                            requestFieldMapping.getParamName(), value);
                                }

                            }
                        }
                    }
                }

                String mUrl = builder.build().toString();

                // Skip the request when the URL is unchanged and no refetch is forced.
                if (!((field != null)
                        && (field.getDataSourceUrl() != null)
                        && !forceFetch && mUrl.equalsIgnoreCase(field.getDataSourceUrl()))) {
                    if (field != null) {
                        // The new URL is stored before fetching, so a repeat run with the same
                        // inputs is skipped even if this fetch fails.
                        field.setDataSourceUrl(mUrl);
                    }

                    if (mUrl == null) {
                        return null;
                    }

                    // The full URL is signed with UrlSigner and the signature is added as a query
                    // parameter named signature before the request is sent.
                    String signature = UrlSigner.signUrl(mUrl, "", "YOUR_URL_SIGNING_SECRET");

                    i.t.a_2 newBuilder = i.t.r(mUrl).p();
                    newBuilder.b("signature", signature);
                    mUrl = newBuilder.c().toString();
                    client = AppUtils.getHttpClient(getApplicationContext());
                    i.a0.a_2 requestBuilder = new i.a0.a_2();
                    requestBuilder.j(mUrl);
                    i.a0 httpRequest = requestBuilder.b();
                    String response = client.y(httpRequest).o().a().i();
                    // The body must parse as a JSON object; any other top-level value fails the
                    // cast and is swallowed by the generic catch, leaving response null.
                    this.response = (JSONObject) new JSONTokener(response).nextValue();
                } else {
                    needsUpdate = false;
                }
            } catch (MalformedURLException x) {
            } catch (IOException x) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Fetch failed due to network error.", Toast.LENGTH_LONG).show();
                    }
                });

            } catch (Exception x) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            try {
                List<DataSourceResponseMapping> responseMappings = categoryLookup.getMappingsForDataSource(request.getFormSpecDataSourceId());

                if (responseMappings != null && responseMappings.size() > 0) {
                    for (DataSourceResponseMapping responseMapping : responseMappings) {

                        // Each mapping names a path into the response JSON and the unique id of
                        // the field that receives the value found there.
                        String valuePath = responseMapping.getValuePath();

                        Object value = null;
                        if (response != null) {
                            value = AppUtils.getValueAtPath(response, valuePath);
                        }

                        // A missing response or a path with no value yields an empty string, which
                        // still overwrites the field when needsUpdate is true.
                        String valueText = "";
                        if (value != null) {
                            valueText = value.toString();
                        }

                        if (needsUpdate) {
                            setFieldValueByName(responseMapping.getFieldSpecUniqueId(),
                                    valueText, request.getSectionSpecId(), loadType);
                        }
                    }
                }
            } catch (Exception x) {
            }

            isReadOnly = false;
            refreshOptionsMenu();
        }

        @Override
        protected void onPreExecute() {
            isReadOnly = true;
            refreshOptionsMenu();

            needsUpdate = true;
            super.onPreExecute();
        }
    }

    /**
     * Loads the form specification off the main thread, then renders the form and starts follow-up
     * work. The bundle passed to the constructor is not used.
     */
    class LoadRecordTask extends AsyncTask<Void, Void, Void> {

        public LoadRecordTask(Bundle savedParams2) {
        }

        @SuppressLint("UseSparseArrays")
        @Override
        protected Void doInBackground(Void... params) {
            // The active form spec is chosen by purpose 4; every later lookup in this task is
            // keyed by the resulting formSpecId.
            formSpecId = contactRecord.getActiveIdByPurpose(4);
            autoRefreshEnabled = brandLookup.hasCriteriaForForm(formSpecId);
            autoRefreshOnEdit = addressStore.existsByFormSpecId(formSpecId);
            // childRecords feeds both fieldList and fields, so each list gets its own items built
            // from the same field specs.
            childRecords = customerQuery.getFormFields(formSpecId, false, true);

            // Reset to an empty list on every load; nothing in this task fills it.
            attachmentList = new ArrayList<SectionSpec>();

            countryList = entityStore.getPageSpecsForForm(formSpecId);

            if (fieldList == null) {
                fieldList = createItems(childRecords);
            }

            contactRecord.getUniqueId(formSpecId);

            if (fields == null) {
                fields = createItems(childRecords);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // The customer id is written back into the launching intent under "_id" before the
            // menu is refreshed.
            if (AdvancedCustomerSearchActivity.this.getIntent() != null) {
                AdvancedCustomerSearchActivity.this.getIntent().putExtra("_id", customerId);
                refreshOptionsMenu();
            }

            showData(false, true, RefreshSource.FromNormal, false);

            // File transfers start only when the form is not in edit mode.
            if (!editMode) {
                startFileTransferIfNeeded();
            }

            // Runs after showData so the form is rendered before the customer's cached flag is
            // cleared; the progress dialog is dismissed before dependencies start loading.
            customerFormStore.setCached(customerId, false);

            editable2 = false;

            refreshOptionsMenu();
            dismissDialog();
            loadDependencies();

        }
    }

    /**
     * Distinguishes work done before a save button click from work done after it.
     */
    public enum SaveTiming {
        AfterSaveButtonClick, BeforeSaveButtonClick
    }

    /**
     * Tells showData what triggered a refresh; every call shown here passes FromNormal.
     */
    enum RefreshSource {FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll}
}

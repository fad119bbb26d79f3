/*
 * Runs a multi-tab form screen whose field answers live in a local SQLite database and are read
 * through FormItem. It validates those answers and turns them into printer output. Printing takes
 * a text template and replaces each <identifier> placeholder with a field's display value, or with
 * an employee or entity name found through the DAOs. The filled text is then streamed line by line
 * into a ByteArrayOutputStream by the column and line writers. Data-source requests take their
 * header and parameter values from stored constants or live answers. formUuid selects the
 * form-specific identifiers that several helpers use.
 */
package in.dorsanex.effortplus;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.DataSourceRequestHeaderDao;
import in.dorsanex.effortplus.dao.DataSourceRequestParamDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldDao;
import in.dorsanex.effortplus.dao.OfflineCustomEntityUpdateDao;
import in.dorsanex.effortplus.dao.OfflineListUpdateDao;
import in.dorsanex.effortplus.dao.PromotionDiscountStore;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFieldStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.Answer;
import in.dorsanex.effortplus.model.DataSourceRequestHeader;
import in.dorsanex.effortplus.model.DataSourceRequestParam;
import in.dorsanex.effortplus.model.FormSpecDataSource;
import in.dorsanex.effortplus.model.OfflineCustomEntityUpdateConfiguration;
import in.dorsanex.effortplus.model.SectionSpec;
import in.dorsanex.effortplus.model.StringFieldsHolder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Screen controller that also serves as the FormController passed to field helpers, so views and
 * cached lookups are resolved through this instance.
 */
public class AdvancedFormActivity extends BaseActivity implements FormController, TabLayout.c_2, WorkSyncListener {

    private Context context;

    /**
     * Every FormItem query in this class reads from this handle, so it must be open before any
     * helper runs.
     */
    private SQLiteDatabase database;

    private Button actionButton;
    private Button nextButton;
    private LinearLayout footerLayout;

    /**
     * Id of the locally stored form; when null, getLinkedIds returns an empty list without
     * touching the store.
     */
    private Long localFormId;

    Menu optionsMenu;

    private SectionFieldDao fieldIdMapper;

    private SettingsStore preferences;

    private EntityFieldDao amountDao;
    private EntityDao actionHandler;

    /**
     * Working value for loadFormValues2: the last number parsed from a non-section field, which is
     * appended to historyTotals.
     */
    private Double lastValue;
    /**
     * Rebuilt for each section configuration in loadFormValues2; keys are instance positions as
     * strings, values are parsed answers.
     */
    HashMap<String, Double> numericValues;

    private PromotionDiscountStore actionHelper;

    private LinearLayout formContainer;

    private Long customerId;

    private ProgressDialog progressDialog;

    /**
     * When true, validateAllForms adds a stock check after the field checks pass.
     */
    private boolean isCancelling;

    /**
     * Selects which form-specific identifiers loadFormLists and validatePrices use; forms not
     * listed there leave their state unchanged.
     */
    private String formUuid;

    private int activeTabIndex;

    private OfflineListUpdateDao fieldManager;

    private HashMap<Integer, Long> childFormIds;

    /**
     * Value sent for data-source parameters whose source type is -100; "-1" is sent instead while
     * it is null.
     */
    private Long fallbackEmployeeId;

    List<Double> amounts = new ArrayList<>();
    private Long activityId;

    private boolean isSyncing = false;
    private boolean isSyncing2 = false;

    /**
     * Filled only by loadFormLists for its two recognised forms; it stays null for every other
     * form.
     */
    List<StringFieldsHolder> bulkRecords = null;
    List<StringFieldsHolder> secondaryRecords = null;

    /**
     * Memo used by resolveText, keyed prefix + "_" + field, so each distinct pair is looked up
     * once per activity instance.
     */
    HashMap<String, String> errorsByKey = new HashMap<>();

    /**
     * Keyed by a field id rendered as a string; validatePrices treats a missing key as visible, so
     * only entries set to false exclude a row.
     */
    HashMap<String, Boolean> visibilityMap = new HashMap<>();

    /**
     * Replaced on every computeLineAmount call with the map for the current form spec, then passed
     * to the conversion lookups.
     */
    private HashMap<Integer, Long> fieldSpecIds;

    /**
     * Relays progress broadcasts to onDownloadProgress, passing the fieldSpecId extra as a long
     * and the percentage as an int.
     */
    public class DownloadProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is compared without regard to case, and only intents that also carry a
            // percentage extra are forwarded; all others are ignored.
            if (action.equalsIgnoreCase("download_progress")) {
                if (intent.hasExtra("percentage")) {
                    onDownloadProgress(intent.getExtras().getLong("fieldSpecId"), intent.getExtras().getInt("percentage"));
                }
            }
        }
    }

    /**
     * For each section instance of the given spec, fills one copy of the template and writes its
     * lines to the buffer. Example: a spec with three instances can produce three filled blocks.
     * An instance whose copy ends up identical to the template, because no placeholder matched,
     * writes nothing.
     */
    private void writeFormTemplate(String templateName, ByteArrayOutputStream buffer, long formSpecId, boolean hideTotal) throws IOException {
        EmployeeDao employeeDao = EmployeeDao.getInstance(getApplicationContext());
        EntityDao entityDao = EntityDao.getInstance(getApplicationContext());
        List<FormItem> sections = FormItem.getSectionInstances(database, formSpecId, true);
        for (FormItem section : sections) {
            List<FormItem> children = FormItem.getSectionFields(database, formSpecId, section.getSectionInstanceId());
            // The placeholders come from the template, not from the filled copy, so the same list
            // is used for every instance.
            List<String> matches = AppUtils.extractPlaceholders(templateName);
            // Each section instance fills its own copy of the template
            String filled = templateName;
            if (matches != null && matches.size() > 0) {
                for (String match : matches) {
                    // Underscore placeholders are read as identifier_format_extra. Example:
                    // "<abc_x_y>" gives match1 "abc_x_y" and the parts "abc", "x" and "y". A match
                    // with fewer than two underscores makes the [2] index throw.
                    if (match.contains("_")) {
                        String match1 = match.substring(1, match.length() - 1);
                        String formUuid = match1.split("_")[0];
                        String dateFormat = match1.split("_")[1];
                        String size = match1.split("_")[2];
                        FormItem io = FormItem.getFieldByIdentifier(database, formUuid, section.getSectionInstanceId());
                        if (io != null && io.getRemoteValue() != null) {
                            // The current time, the field's remote value and the two placeholder
                            // parts are handed to resolvePlaceholder, and its result replaces the
                            // whole bracketed token.
                            String formDate = AppUtils.resolvePlaceholder(getCurrentTime(), io.getRemoteValue(), formUuid, dateFormat, size);
                            filled = filled.replace("<" + match1 + ">", formDate);
                        }
                    }
                }
            }
            for (FormItem io : children) {
                if (!TextUtils.isEmpty(io.getIdentifier())) {
                    String formValue = io.getDisplayValue();
                    // For type 15 the remote value is treated as an employee row id and replaced
                    // by that employee's full name; type 14 likewise maps to an entity name. An
                    // empty remote value keeps the display value.
                    if (io.getType().intValue() == 15) {
                        if (!TextUtils.isEmpty(io.getRemoteValue())) {
                            formValue = employeeDao.getFullNameByRowId(Long.parseLong(io.getRemoteValue()));
                        }
                    } else if (io.getType().intValue() == 14) {
                        if (!TextUtils.isEmpty(io.getRemoteValue())) {
                            formValue = entityDao.getName(Long.parseLong(io.getRemoteValue()));
                        }
                    }
                    // For type 19 the raw stored value is parsed and reformatted with the app date
                    // format, overriding any name found above.
                    if (io.getType().intValue() == 19 && io.getValue() != null) {
                        formValue = AppUtils.getDateFormat(context).format(DateUtils2.parseDate(io.getValue()));
                    }
                    // A missing value becomes an empty string so the placeholder is still removed.
                    // Types 2 and 16 get a "{number}," prefix unless hideTotal is set or the
                    // configured printer model matches the excluded string.
                    if (null == formValue) {
                        formValue = "";
                    } else if (!hideTotal && (io.getType().intValue() == 2 || io.getType().intValue() == 16) && !"Rongta".equalsIgnoreCase(preferences.getString("printerModel"))) {
                        formValue = "{number}," + formValue;
                    }
                    filled = filled.replace("<" + io.getIdentifier() + ">", formValue);
                }
            }
            // Comparing against the original template means the block is skipped when none of this
            // instance's fields matched.
            if (filled != null && !filled.equals(templateName)) {
                BufferedReader reader = new BufferedReader(new StringReader(filled));
                String temp = null;
                while ((temp = reader.readLine()) != null) {
                    // hideTotal also decides the writer: wrapped columns when set, plain printer
                    // lines otherwise.
                    if (hideTotal) {
                        writeWrappedColumns(temp, buffer);
                    } else {
                        writePrinterLine(temp, buffer);
                    }
                }
            }
        }
    }

    /**
     * Chooses which pair of record lists to load from the current form's identifier. Each list is
     * queried with a spec id resolved by getIdByName. Other forms leave both lists as they were.
     */
    private void loadFormLists() {
        if (formUuid.equalsIgnoreCase("e2e67f58-bdcf-4eb5-8d14-6edc3ca91a0d")) {
            bulkRecords = FormItem.getBulkRecords(database, getIdByName("110de3a5-2b3d-46bc-aa05-53821f2222d8"));
            secondaryRecords = FormItem.getSecondaryRecords(database, getIdByName("bf3f71a8-760c-4509-8057-1a3740f00d74"));
        } else if (formUuid.equalsIgnoreCase("06bf87f5-8366-4d42-ab3a-dbdbae0d0000")) {
            bulkRecords = FormItem.getGroupedBulkRecords(database, getIdByName("98e87053-cfeb-4422-ba5e-4c895012a872"));
            secondaryRecords = FormItem.getGroupedSecondaryRecords(database, getIdByName("38eb6606-be2a-4946-95f5-3823e1cdd022"));
        }
    }

    /**
     * Pairs each stored header of the data source with a value and hands key and value to the
     * builder. Constant headers use their stored value. The others use the display value of the
     * matching field in the instance given by fieldId. Returns true when no headers exist.
     */
    private boolean fillFieldValues(FormSpecDataSource dataSource, Integer fieldId, i.a0.a_2 httpRequestBuilder) {
        List<DataSourceRequestHeader> headers = DataSourceRequestHeaderDao.getInstance(getApplicationContext()).getHeaders(dataSource.getId());
        if (headers == null) {
            return true;
        }
        for (DataSourceRequestHeader header : headers) {
            String key = header.getName();
            if (header.isConstant()) {
                httpRequestBuilder.a(key, header.getValue());
            } else {
                FormItem field = FormItem.getField(database, header.getFieldUniqueId(), fieldId);
                // A header whose field cannot be found stops the loop with false; headers handed
                // over before it are not taken back.
                if (field == null) {
                    return false;
                }
                httpRequestBuilder.a(key, field.getDisplayValue());
            }
        }
        return true;
    }

    /**
     * Collects the ids stored as answers for the given spec in the local form. Each answer value
     * must parse as a long, or Long.parseLong throws.
     */
    private List<Long> getLinkedIds(SectionSpec fieldSpec) {
        SectionFieldStore store = SectionFieldStore.getInstance(getApplicationContext());
        List<Long> ids = new ArrayList<>();
        if (localFormId != null) {
            List<Answer> answers = store.getFieldsBySpec(localFormId, getRecordId(fieldSpec));
            for (Answer answer : answers) {
                ids.add(Long.parseLong(answer.getValue()));
            }
        }
        return ids;
    }

    /**
     * Checks that each visible line of the two price-checked forms has a defined price and that
     * stock can be allocated for it. Messages go into error. Any other form returns true straight
     * away.
     */
    private boolean validatePrices(HashMap<Long, Double> allocStock, StringBuilder error) {
        // Database logging is switched on for the duration of the check when enableLogs is set,
        // and switched off again at the end.
        if (preferences.getBoolean("enableLogs", false)) {
            preferences.setSetting("dbLoggingEnabled", "true");
        }

        Long formSpecId = null;
        String itemField = "";
        String priceField = "";
        String quantityField = "";
        boolean batch = false;

        if (formUuid.equalsIgnoreCase("306df11d-967e-46c3-ae98-cb48a42bd307")) {
            formSpecId = getIdByName("62fc7cbe-b347-4c15-9ea8-45b0879e74c5");
            priceField = "37d280ee-ea7c-4fb4-98ff-e61a64316727";
            quantityField = "62fc7cbe-b347-4c15-9ea8-45b0879e74c5";
            itemField = "e61181f0-56f4-4dab-9ff1-21e726015d88";
        } else if (formUuid.equalsIgnoreCase("a3334edd-1884-4601-be10-43c232e3ceff")) {
            // Only the second form runs in batch mode, which changes how product and price ids are
            // looked up through amountDao.
            batch = true;
            formSpecId = getIdByName("c1436ab4-663f-4bad-b359-8b2f1ce0289f");
            priceField = "2dae9013-e4c4-4f0e-abea-d5bb3a647d80";
            quantityField = "c1436ab4-663f-4bad-b359-8b2f1ce0289f";
            itemField = "7990d7d4-b73e-45fb-b3b1-d51551221642";
        }

        if (formSpecId == null) {
            return true;
        }

        boolean valid1 = true;
        boolean valid2 = true;

        List<FormItem> fields = FormItem.getSectionInstances(database, formSpecId, false);
        for (FormItem field : fields) {
            // A row is checked unless visibilityMap holds false for its id; ids never recorded
            // count as visible.
            boolean isVisible = visibilityMap.containsKey(field.getId() + "") ? visibilityMap.get(field.getId() + "") : true;

            if (isVisible) {
                FormItem quantityItem = FormItem.getField(database, quantityField, field.getSectionInstanceId());
                FormItem priceItem = FormItem.getField(database, priceField, field.getSectionInstanceId());
                FormItem unitItem = FormItem.getField(database, itemField, field.getSectionInstanceId());

                // Rows missing the product remote value, the unit remote value or the price value
                // are skipped rather than counted as failures.
                if (quantityItem != null && quantityItem.getRemoteValue() != null && unitItem != null && unitItem.getRemoteValue() != null && priceItem != null && priceItem.getValue() != null) {
                    // The product id is derived from quantityItem's remote value and then combined
                    // with the unit to find a price id.
                    String priceId = amountDao.getPriceId(batch, amountDao.getProductId(batch, Long.parseLong(quantityItem.getRemoteValue())), unitItem.getRemoteValue());

                    if (formUuid.equalsIgnoreCase("306df11d-967e-46c3-ae98-cb48a42bd307") ||
                            formUuid.equalsIgnoreCase("a3334edd-1884-4601-be10-43c232e3ceff")) {
                        if (priceId == null) {
                            Long itemId = Long.parseLong(amountDao.getProductId(batch, Long.parseLong(quantityItem.getRemoteValue())));
                            String err = actionHandler.getName(itemId) + ", " + unitItem.getDisplayValue() + " product price not defined";
                            // The same product and unit message is added only once, even when
                            // several rows repeat the pair. Each message is followed by a blank
                            // line.
                            if (!error.toString().contains(err)) {
                                error.append(err).append("\n\n");
                            }
                            valid1 = false;
                        } else {
                            // allocateStockForPrice receives the allocStock map shared across
                            // rows, so earlier rows' allocations can affect later ones.
                            valid1 = allocateStockForPrice(batch, priceId, priceItem.getValue(), unitItem.getRemoteValue(), allocStock, error);
                        }
                    }

                    // valid2 becomes false once any row fails and never turns back to true, while
                    // valid1 reflects only the latest checked row.
                    if (valid2 && valid1) {
                        valid2 = true;
                    } else {
                        valid2 = false;
                    }
                }
            }
        }

        if (preferences.getBoolean("enableLogs", false)) {
            preferences.setSetting("dbLoggingEnabled", "false");
        }

        return valid2;
    }

    /**
     * Renders the template once for each section spec whose identifiers appear in it as
     * <identifier>. printColumn is passed on as writeFormTemplate's hideTotal flag.
     */
    private void writeFormsForTemplate(String templateBody, ByteArrayOutputStream buffer, boolean printColumn) throws IOException {
        List<FormItem> allSections = FormItem.getSections(database);
        for (FormItem section : allSections) {
            List<String> formUuids = FormItem.getIdentifiers(database, section.getSectionSpecId());
            String containsKey = "";
            List<String> matches = AppUtils.extractPlaceholders(templateBody);
            // After the loop containsKey holds the inner text of the last placeholder only; it
            // stays empty when the template has none.
            for (String match : matches) {
                containsKey = match.substring(1, match.length() - 1);
            }
            for (String formUuid : formUuids) {
                if (containsKey.contains("<" + formUuid + ">") || templateBody.contains("<" + formUuid + ">")) {
                    writeFormTemplate(templateBody, buffer, section.getSectionSpecId(), printColumn);
                    // One matching identifier is enough; the break stops the same spec from being
                    // rendered twice.
                    break;
                }
            }
        }
    }

    @Override
    public View getItemView(FormItem field) {
        // Finds the field's container by its view id, then the child tagged "input". Returns null
        // if either lookup fails.
        View view = formContainer.findViewById(field.getViewId());
        if (view != null) {
            view = view.findViewWithTag("input");
        }
        return view;
    }

    /**
     * Appends each stored request parameter of the data source to the URI. Values come from
     * constants, the employee id setting, the fallback employee id or a field answer. Returns
     * false when a field-based value cannot be resolved.
     */
    private boolean appendQueryParameters(FormSpecDataSource dataSource, Integer fieldId, Uri.Builder uriBuilder) {
        List<DataSourceRequestParam> params = DataSourceRequestParamDao.getInstance(getApplicationContext()).getParams(dataSource.getId());
        if (params == null) {
            return true;
        }
        for (DataSourceRequestParam param : params) {
            String key = param.getName();
            if (param.isConstant()) {
                uriBuilder.appendQueryParameter(key, param.getValue());
            } else {
                // The field is first looked up without an instance. If it turns out to belong to a
                // section instance, it is fetched again from the instance given by fieldId.
                FormItem field = FormItem.findField(database, param.getFieldUniqueId(), null);
                Long employeeSourceType = -15L;
                String value = "";
                if (field != null && field.getSectionInstanceId() != null) {
                    field = FormItem.getField(database, param.getFieldUniqueId(), fieldId);
                }
                // Source type -15 always takes the employeeId setting, and -100 takes
                // fallbackEmployeeId, or "-1" when that is null; neither needs a field.
                if (TextUtils.equals("" + param.getSourceType(), "" + employeeSourceType)) {
                    value = preferences.getString("employeeId");
                } else if (TextUtils.equals("" + param.getSourceType(), "" + -100)) {
                    value = fallbackEmployeeId != null ? "" + fallbackEmployeeId : "-1";
                } else if (field != null && field.getType() != null) {
                    // Types 11 and 3 send the raw stored value, while every other type sends the
                    // display value.
                    if (field.getType().intValue() == 11) {
                        value = field.getValue();
                    } else if (field.getType().intValue() == 3) {
                        value = field.getValue();
                    } else {
                        value = field.getDisplayValue();
                    }
                }

                // With no field, only -15 and -100 can still produce a value. Any other source
                // type returns false, and parameters already appended stay on the builder.
                if (field == null && !TextUtils.equals("" + param.getSourceType(), "" + employeeSourceType)) {
                    if (TextUtils.equals("" + param.getSourceType(), "" + -100)) {
                        value = fallbackEmployeeId != null ? "" + fallbackEmployeeId : "-1";
                    } else {
                        return false;
                    }
                }
                uriBuilder.appendQueryParameter(key, value);
            }
        }
        return true;
    }

    /**
     * Validates every field with mandatory checks on and draft mode off. The loop does not stop at
     * the first failure, so each field's validate runs.
     */
    private boolean validateAllForms() {
        List<FormItem> items = FormItem.getFields(database, null);
        boolean isValid = true;

        for (FormItem item : items) {
            FormField field = ItemHelperFactory.create(this, this, formContainer, item);
            VisibilityState state = new VisibilityState();
            state.setMandatoryCheck(true);
            state.setDraftMode(false);

            if (!field.validate(state)) {
                isValid = false;
            }
        }

        // The stock check runs only after all fields pass and only while isCancelling is set.
        if (isValid && isCancelling) {
            return checkStockAvailable();
        }

        return isValid;
    }

    /**
     * Reads the localFormId extra with 0L passed as the default.
     */
    public static Long getLocalFormId(Intent intent) {
        return IntentExtras.getLong(intent, "localFormId", 0L);
    }

    public static Long getLocalWorkId(Intent intent) {
        return IntentExtras.getLong(intent, "localWorkId", 0L);
    }

    /**
     * Writes each line of the content as wrapped columns; an exception during writing is
     * swallowed, leaving whatever was already written.
     */
    private void writeLines(String content, ByteArrayOutputStream buffer) {
        try {
            BufferedReader reader = new BufferedReader(new StringReader(content));
            String temp = null;
            while ((temp = reader.readLine()) != null) {
                writeWrappedColumns(temp, buffer);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Acts only when a sync is running or an upload is flagged. It clears the static run flags of
     * the file, SMS and track services and empties syncStartedAtMillis.
     */
    private void resetSyncState() {
        if (AppUtils.isSyncRunning(getApplicationContext()) || BackgroundFileTransferService.uploadProgressActive) {
            BackgroundSmsSendService.enabled = false;
            SendTracksService.sendEnabled = false;
            BackgroundFileTransferService.serviceActive = false;
            BackgroundFileTransferService.uploadProgressActive = false;
            BackgroundFileEditService.enabled = false;
            androidx.work.t.f().a(SyncService.TAG);
            preferences.setSetting("syncStartedAtMillis", "");
        }
    }

    /**
     * Writes each line using the template's column widths. An exception is only logged, so output
     * up to that point remains in the buffer.
     */
    private void writeTemplateLines(String template, String content, ByteArrayOutputStream buffer) {
        try {
            BufferedReader reader = new BufferedReader(new StringReader(content));
            String temp = null;
            while ((temp = reader.readLine()) != null) {
                writeColumnsWithWidths(true, template, temp, buffer);
            }
        } catch (Exception e) {
            Log.d("Exce", e.toString());
        }
    }

    /**
     * Enables actionButton only when a later tab exists and nextButton only when an earlier one
     * does. Example: with 3 tabs and index 0, actionButton is enabled and nextButton disabled; at
     * index 2 it is the reverse.
     */
    private void updateTabButtons() {
        TabLayout tabLayout = (TabLayout) findViewById(in.dorsanex.siemens.R.id.tabs);
        int tabCount = tabLayout.getTabCount();
        int tabIndex = tabLayout.getSelectedTabPosition();

        actionButton.setEnabled(tabIndex < tabCount - 1);
        nextButton.setEnabled(tabIndex > 0);
    }

    /**
     * For each offline update configuration of this form, gathers numeric answers into the history
     * lists. Section fields yield one map per configuration, and plain fields yield one total.
     */
    private void loadFormValues2() {
        List<OfflineCustomEntityUpdateConfiguration> configs = OfflineCustomEntityUpdateDao.getInstance(getApplicationContext()).getConfigurations(formUuid);
        if (configs == null || configs.size() == 0) {
            return;
        }
        for (OfflineCustomEntityUpdateConfiguration config : configs) {
            if (config.isSectionField()) {
                long formSpecId = fieldIdMapper.getSectionSpecId(config.getSectionUniqueId());
                List<FormItem> items = FormItem.getSectionInstances(database, formSpecId, false);
                numericValues = new HashMap<>();
                // index counts every instance, including ones with no value. Example: values "5",
                // null, "2" give keys "0" and "2" only.
                int index = 0;
                for (FormItem item : items) {
                    FormItem field = FormItem.getField(database, config.getFieldUniqueId(), item.getSectionInstanceId());
                    if (field.getValue() != null) {
                        numericValues.put(index + "", Double.parseDouble(field.getValue()));
                    }
                    index++;
                }
                historyRows.add(numericValues);
            } else {
                FormItem field = FormItem.getField(database, config.getFieldUniqueId(), null);
                if (field != null && field.getValue() != null) {
                    lastValue = Double.parseDouble(field.getValue());
                }
                historyTotals.add(lastValue);
            }
        }
    }

    List<HashMap> historyRows;
    List<Double> historyTotals;

    /**
     * Builds the submission URL from the server base URL, the submission path and the employeeId
     * setting. Common parameters are added, and the body returned by getResponse is passed back.
     */
    private String fetchSubmission() {
        SettingsStore preferences = SettingsStore.getInstance(context);
        Uri.Builder uriBuilder = Uri.parse(context.getString(in.dorsanex.siemens.R.string.server_base_url)).buildUpon()
                .appendEncodedPath("service/online/form/submission/" + preferences.getString("employeeId"));
        AppUtils.appendCommonParams(context, uriBuilder, true);
        String url = uriBuilder.build().toString();
        return AppUtils.getResponse(url, "");
    }

    /**
     * Loads fresh data when there is no saved state or the screen is not in edit mode; otherwise
     * answers are restored from the bundle.
     */
    private void restoreState(Bundle state) {
        if (null == state || !isInEditMode()) {
            loadFormData();
        } else {
            FormItem.restoreFromBundle(getApplicationContext(), database, state);
        }
    }

    /**
     * Same section-by-section filling as writeFormTemplate, but the template text comes from
     * value. When printColumn is set, templateName supplies the column widths for
     * writeColumnsWithWidths. printColumn also suppresses the "{number}," prefix.
     */
    private void writeFormTemplateWithSource(String templateName, String value, ByteArrayOutputStream buffer, long entityId2, boolean printColumn) throws IOException {
        EmployeeDao employeeDao = EmployeeDao.getInstance(getApplicationContext());
        EntityDao entityDao = EntityDao.getInstance(getApplicationContext());
        List<FormItem> templateFields = FormItem.getSectionInstances(database, entityId2, true);
        for (FormItem field : templateFields) {
            List<FormItem> subFields = FormItem.getSectionFields(database, entityId2, field.getSectionInstanceId());
            List<String> matches = AppUtils.extractPlaceholders(value);
            // Each section instance fills its own copy of the template
            String filled = value;
            if (matches != null && matches.size() > 0) {
                for (String match : matches) {
                    // Placeholders containing "size" are left for the column writer, so they are
                    // not treated as identifier_format_extra tokens.
                    if (match.contains("_") && !match.contains("size")) {
                        String match1 = match.substring(1, match.length() - 1);
                        String formUuid = match1.split("_")[0];
                        String dateFormat = match1.split("_")[1];
                        String type = match1.split("_")[2];
                        FormItem io = FormItem.getFieldByIdentifier(database, formUuid, field.getSectionInstanceId());

                        if (io != null && io.getRemoteValue() != null) {
                            String formDate = AppUtils.resolvePlaceholder(getCurrentTime(), io.getRemoteValue(), formUuid, dateFormat, type);
                            filled = filled.replace("<" + match1 + ">", formDate);
                        }
                    }
                }
            }

            for (FormItem io : subFields) {
                if (TextUtils.isEmpty(io.getIdentifier())) {
                    continue;
                }
                String formValue = io.getDisplayValue();
                if (io.getType().intValue() == 15) {
                    if (!TextUtils.isEmpty(io.getRemoteValue())) {
                        formValue = employeeDao.getFullNameByRowId(Long.parseLong(io.getRemoteValue()));
                    }
                } else if (io.getType().intValue() == 14) {
                    if (!TextUtils.isEmpty(io.getRemoteValue())) {
                        formValue = entityDao.getName(Long.parseLong(io.getRemoteValue()));
                    }
                }

                if (io.getType().intValue() == 19 && io.getValue() != null) {
                    formValue = AppUtils.getDateFormat(context).format(DateUtils2.parseDate(io.getValue()));
                }

                if (null == formValue) {
                    formValue = "";
                } else if (!printColumn && (io.getType().intValue() == 2 || io.getType().intValue() == 16) && !"Rongta".equalsIgnoreCase(preferences.getString("printerModel"))) {
                    formValue = "{number}," + formValue;
                }

                filled = filled.replace("<" + io.getIdentifier() + ">", formValue);
            }

            if (filled != null && !filled.equals(value)) {
                BufferedReader reader = new BufferedReader(new StringReader(filled));
                String temp = null;
                while ((temp = reader.readLine()) != null) {
                    if (printColumn) {
                        writeColumnsWithWidths(false, templateName, temp, buffer);
                    } else {
                        writePrinterLine(temp, buffer);
                    }
                }
            }
        }
    }

    /**
     * Converts the holder's quantity with a factor looked up for its product, unit and value. The
     * result is stored as the converted quantity. Returns false, with the product name appended to
     * error, when neither lookup finds a factor.
     */
    private boolean computeLineAmount(HashMap<Integer, Long> fieldIds, boolean batch, StringFieldsHolder holder, String value, StringBuilder error) {
        String itemId = amountDao.getProductAnswer(Long.parseLong(holder.getEntityId()), fieldIds.get(13).longValue()).getValue();
        Long formSpecId = 0L;

        // formSpecId stays 0 when no spec id is stored for the form, and that 0 is used for the
        // field spec map lookup.
        String fileId = actionHelper.getFormSpecId(formUuid);
        if (!TextUtils.isEmpty(fileId)) {
            formSpecId = Long.parseLong(fileId);
        }

        fieldSpecIds = actionHelper.getFieldSpecMap(formSpecId, 7);

        // A factor from the first lookup divides the quantity: quantity "10" with factor "2"
        // stores "5.0".
        String amountText = amountDao.getConversionFactor(fieldSpecIds, itemId, holder.getUnit(), value, true);
        if (amountText == null) {
            // Only when the first lookup fails is the second tried, and its factor multiplies
            // instead: quantity "10" with factor "12" stores "120.0".
            String amount = amountDao.getConversionFactor(fieldSpecIds, itemId, holder.getUnit(), value, false);
            if (amount != null) {
                holder.setConvertedQuantity(Double.parseDouble(holder.getQuantity()) * Double.parseDouble(amount) + "");
            } else {
                // The name is appended with no separator, so repeated failures run together in the
                // same builder.
                error.append(actionHandler.getName(Long.parseLong(itemId)));
                return false;
            }
        } else {
            holder.setConvertedQuantity(Double.parseDouble(holder.getQuantity()) / Double.parseDouble(amountText) + "");
        }
        return true;
    }

    /**
     * Fills every <identifier> in the text with values from all fields of the form, whatever their
     * section. Employee, entity and date handling match the per-section writers. The "{number},"
     * prefix test compares templateUuid against the excluded printer model string instead of
     * reading the setting.
     */
    public String replacePlaceholders(String form, String templateUuid, EmployeeDao employeeDao, EntityDao entityDao) {
        List<FormItem> formItems = FormItem.getAllFields(database);

        for (FormItem item : formItems) {
            if (!TextUtils.isEmpty(item.getIdentifier())) {
                String fieldValue = item.getDisplayValue();
                if (item.getType().intValue() == 15) {
                    if (!TextUtils.isEmpty(item.getRemoteValue())) {
                        fieldValue = employeeDao.getFullNameByRowId(Long.parseLong(item.getRemoteValue()));
                    }
                } else if (item.getType().intValue() == 14) {
                    if (!TextUtils.isEmpty(item.getRemoteValue())) {
                        fieldValue = entityDao.getName(Long.parseLong(item.getRemoteValue()));
                    }
                } else if (item.getType().intValue() == 19 && !TextUtils.isEmpty(item.getValue())) {
                    fieldValue = AppUtils.getDateFormat(this.context).format(DateUtils2.parseDate(item.getValue()));
                }

                if (fieldValue == null) {
                    fieldValue = "";
                } else if ((item.getType().intValue() == 2 || item.getType().intValue() == 16) && !"Rongta".equalsIgnoreCase(templateUuid)) {
                    fieldValue = "{number}," + fieldValue;
                }

                form = form.replace("<" + item.getIdentifier() + ">", fieldValue);
            }
        }
        return form;
    }

    /**
     * Returns the memoised lookup for the field and prefix pair. A null result is stored as well,
     * and because containsKey is true for it, later calls return null without repeating the
     * lookup.
     */
    @Override
    public String resolveText(String field, String prefix) {
        String fieldValue;
        String key = prefix + "_" + field;
        if (errorsByKey.containsKey(key)) {
            fieldValue = errorsByKey.get(key);
        } else {
            fieldValue = amountDao.lookupValue(field, prefix);
            errorsByKey.put(key, fieldValue);
        }
        return fieldValue;
    }
}

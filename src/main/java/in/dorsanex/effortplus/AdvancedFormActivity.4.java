/*
 * Turns the data of an advanced form into printable receipt templates, stored entity records and
 * cleaned-up form sections, and builds the intents that open the screen. buildReceiptData resolves
 * each field's display value into a map for buildPrintOutput, and fillTemplateTags replaces the
 * selector tags in a template with prefix and value text. saveFieldValues writes one calculated
 * line as a new entity record plus its field assignments, all through the caller's
 * DatabaseWrapper. applyMatchedFields and removeChildFields change the form database and the views
 * in formContainer together, and copyDatabasesToGroups builds groups_ tables by attaching the user
 * database.
 */
package in.dorsanex.effortplus;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import com.google.android.material.tabs.TabLayout;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.data.AmountDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SectionSpecDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.AssignmentRecord;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.SectionSpec;
import in.dorsanex.effortplus.model.StringFieldsHolder;
import in.dorsanex.effortplus.provider.EffortProvider;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class AdvancedFormActivity extends BaseActivity implements FormController, TabLayout.c_2, WorkSyncListener {

    HashMap<Long, Long> fieldIdMapping;
    private Context context;
    private long formId;
    private SQLiteDatabase database;
    private Long localFormId;
    private Long localWorkId;
    private String formUuid;
    private DatabaseWrapper dbTransaction;
    private FormController.FormAction actionMode;
    private FormSpec formSpec;
    private LinearLayout formContainer;
    private EmployeeDao employeeDao;
    private FormRepository formRepository;
    private AmountDao amountDao;
    /**
     * EntityDao used by saveFieldValues to insert entity records, look up entity names and supply
     * the current section instance id.
     */
    private EntityDao actionHandler;

    private Double fieldSpecId;
    private ProgressDialog progressDialog;
    /**
     * When true, captureLocationIfNeeded starts location capture whatever the action mode is.
     */
    private boolean discardPending = false;
    private boolean isSyncing = false;
    private ArrayList<Dialog> registeredDialogs;


    /**
     * Forwards broadcasts whose action equals "download_progress" (ignoring case) and that carry a
     * "percentage" extra to onDownloadProgress, together with the "fieldSpecId" extra;
     * Bundle.getLong returns 0 when that extra is absent.
     */
    public class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("download_progress") && intent.hasExtra("percentage")) {
                onDownloadProgress(intent.getExtras().getLong("fieldSpecId"), intent.getExtras().getInt("percentage"));

            }
        }
    }


    /**
     * Builds a map from form item to printable text for every item that has a selector, then hands
     * it with the resolved display name and type to buildPrintOutput.
     */
    private void buildReceiptData(String type, String displayName) {
        HashMap<FormItem, String> template = new HashMap<>();
        Form form = formRepository.getForm(localFormId);
        if (form != null) {
            // Placeholders in the display name are replaced only when the form exists; otherwise
            // the name is used as passed in.
            displayName = replacePlaceholders(displayName, form);
        }
        ArrayList<FormItem> items = FormItem.findFieldsAndGroups(database);
        EmployeeDao employeeDao = EmployeeDao.getInstance(getApplicationContext());
        EntityDao entityDao = EntityDao.getInstance(getApplicationContext());
        CustomerRepository customerRepository = CustomerRepository.getInstance(getApplicationContext());
        for (FormItem item : items
        ) {
            if (!TextUtils.isEmpty(item.getSelector())) {
                String displayValue = item.getDisplayValue();
                // Types 7, 15 and 14 keep a local id, which is parsed with Long.parseLong (throws
                // on non-numeric text) and swapped for the customer, employee or entity name.
                if (item.getType() == 7) {
                    if (!TextUtils.isEmpty(item.getLocalValue())) {
                        displayValue = customerRepository.getCustomerName(Long.parseLong(item.getLocalValue()));

                    }
                } else if (item.getType() == 15) {
                    if (!TextUtils.isEmpty(item.getLocalValue())) {
                        displayValue = employeeDao.getEmployeeName(Long.parseLong(item.getLocalValue()));

                    }
                } else if (item.getType() == 14) {
                    if (!TextUtils.isEmpty(item.getLocalValue())) {
                        displayValue = entityDao.getEntityName(Long.parseLong(item.getLocalValue()));

                    }
                } else if (item.getType() == 19) {
                    // Type 19 keeps its remote value as a date string, which is parsed and
                    // reformatted with the app's date format.
                    if (!TextUtils.isEmpty(item.getRemoteValue())) {
                        Date date = DateUtils2.parseDate(item.getRemoteValue());
                        displayValue = AppUtils.getDateFormat(context).format(date);
                    }
                }
                // A null value becomes an empty string and so never gets the number prefix below.
                if (displayValue == null) {
                    displayValue = "";
                } else {
                    // Types 2 and 16 get a marker prefix unless the type is the one compared here,
                    // e.g. "12.5" becomes "{number},12.5".
                    if (item.getType() == 2 || item.getType() == 16) {
                        if (!"Rongta".equalsIgnoreCase(type)) {
                            displayValue = "{number}," + displayValue;
                        }
                    }
                }
                // The display value is used for every other receipt type and for items with a
                // section spec; only section-less items of the special type take the branch below.
                if (!"Rongta".equalsIgnoreCase(type) || item.hasSectionSpec()) {
                    template.put(item, displayValue);
                } else {
                    // Rongta printers take image fields by their local path
                    if (item.getType() == 13 || item.getType() == 12) {
                        template.put(item, item.getLocalValue());
                    } else {
                        template.put(item, displayValue);
                    }
                }
            }
        }

        buildPrintOutput(template, displayName, type);
    }


    /**
     * Stores calculation result i as a new local, selected entity record under the child spec id,
     * then inserts assignments for fieldIdMapping keys 13, 19, 5 and 25 every time, and for keys
     * 20, 16 and 2 only when a value is found; every insert goes through dbWrapper.
     */
    private void saveFieldValues(Long parentRecordId, HashMap<Integer, Long> fieldIdMapping, HashMap<Integer,
            Long> fieldIdMapping2, String selector, List<StringFieldsHolder> calculationResults, String childFieldUniqueId, int i, DatabaseWrapper dbWrapper, HashMap<Integer, Long> uomFieldMapping) {
        AssignmentRecord fieldValueRecord;
        String idOrCode;
        Long entityId = Long.parseLong(calculationResults.get(i).getEntityId());
        // The entity id from the result can be remapped: when a code exists, findEntityId looks it
        // up by selector, code and line number, and the original id is used again when that lookup
        // gives null.
        idOrCode = amountDao.getEntityCode(fieldIdMapping2, false, String.valueOf(entityId));
        if (idOrCode != null) {
            Long id = amountDao.findEntityId(fieldIdMapping2, selector, idOrCode, calculationResults.get(i).getLineNumber());
            if (id == null) {
                id = Long.parseLong(calculationResults.get(i).getEntityId());
            }
            entityId = id;
        }
        EntityRecord entityRecord = new EntityRecord();
        entityRecord.setId(null);
        entityRecord.setEntitySpecId(Long.parseLong(childFieldUniqueId));
        entityRecord.setParentRecordId(parentRecordId);
        entityRecord.setDeleted(false);
        entityRecord.setStatus(0);
        entityRecord.setLocal(true);
        // The name comes from the remapped entity id, so the record and the key-13 assignment
        // refer to the same entity.
        entityRecord.setName(actionHandler.getEntityName(entityId));
        entityRecord.setSelected(true);

        actionHandler.insertEntityRecord(entityRecord, dbWrapper, null);

        fieldValueRecord = new AssignmentRecord();
        fieldValueRecord.setRecordId(parentRecordId);
        // Section id and section instance id are both set to the current instance id, read after
        // the entity record insert.
        fieldValueRecord.setSectionId(actionHandler.getCurrentInstanceId());
        fieldValueRecord.setFieldSpecId(fieldIdMapping.get(13));
        fieldValueRecord.setSectionInstanceId(actionHandler.getCurrentInstanceId());
        fieldValueRecord.setLocalValue("" + entityId);
        amountDao.insertAssignment(fieldValueRecord, dbWrapper);

        fieldValueRecord = new AssignmentRecord();
        fieldValueRecord.setRecordId(parentRecordId);
        fieldValueRecord.setSectionId(actionHandler.getCurrentInstanceId());
        fieldValueRecord.setFieldSpecId(fieldIdMapping.get(19));
        fieldValueRecord.setSectionInstanceId(actionHandler.getCurrentInstanceId());
        // The amount is written with two decimals, e.g. 12.345 becomes "12.35"; String.format uses
        // the default locale, so the decimal separator follows the device.
        fieldValueRecord.setRemoteValue(String.format("%.2f", calculationResults.get(i).getAmount()));
        amountDao.insertAssignment(fieldValueRecord, dbWrapper);

        fieldValueRecord = new AssignmentRecord();
        fieldValueRecord.setRecordId(parentRecordId);
        fieldValueRecord.setSectionId(actionHandler.getCurrentInstanceId());
        fieldValueRecord.setFieldSpecId(fieldIdMapping.get(5));
        fieldValueRecord.setSectionInstanceId(actionHandler.getCurrentInstanceId());
        // Local value is the server id found for the child spec id; the remote value keeps the
        // child spec id text itself.
        fieldValueRecord.setLocalValue("" + employeeDao.getServerId(Long.parseLong(childFieldUniqueId)));
        fieldValueRecord.setRemoteValue(childFieldUniqueId);
        amountDao.insertAssignment(fieldValueRecord, dbWrapper);

        fieldValueRecord = new AssignmentRecord();
        fieldValueRecord.setRecordId(parentRecordId);
        fieldValueRecord.setSectionId(actionHandler.getCurrentInstanceId());
        fieldValueRecord.setFieldSpecId(fieldIdMapping.get(25));
        fieldValueRecord.setSectionInstanceId(actionHandler.getCurrentInstanceId());
        fieldValueRecord.setLocalValue("" + Long.valueOf(calculationResults.get(i).getLineNumber()));
        amountDao.insertAssignment(fieldValueRecord, dbWrapper);

        // A date assignment (key 20) is added only when the parent record yields a non-empty date.
        String date = amountDao.getDateValue(parentRecordId, fieldIdMapping);
        if (!TextUtils.isEmpty(date)) {
            fieldValueRecord = new AssignmentRecord();
            fieldValueRecord.setRecordId(parentRecordId);
            fieldValueRecord.setSectionId(actionHandler.getCurrentInstanceId());
            fieldValueRecord.setFieldSpecId(fieldIdMapping.get(20));
            fieldValueRecord.setSectionInstanceId(actionHandler.getCurrentInstanceId());
            fieldValueRecord.setRemoteValue(date);
            amountDao.insertAssignment(fieldValueRecord, dbWrapper);
        }

        // The comment is looked up with the field id under key 16 of fieldIdMapping2 and the
        // remapped entity id.
        String comment = amountDao.getCommentValue(fieldIdMapping2.get(16), String.valueOf(entityId));
        if (comment != null) {
            fieldValueRecord = new AssignmentRecord();
            fieldValueRecord.setRecordId(parentRecordId);
            fieldValueRecord.setSectionId(actionHandler.getCurrentInstanceId());
            fieldValueRecord.setFieldSpecId(fieldIdMapping.get(16));
            fieldValueRecord.setSectionInstanceId(actionHandler.getCurrentInstanceId());
            fieldValueRecord.setRemoteValue(comment);
            amountDao.insertAssignment(fieldValueRecord, dbWrapper);
        }

        // The unit value, if any, is stored under key 2 of fieldIdMapping.
        String uom = amountDao.getUomValue(uomFieldMapping, fieldIdMapping2, false, String.valueOf(entityId));
        if (uom != null) {
            fieldValueRecord = new AssignmentRecord();
            fieldValueRecord.setRecordId(parentRecordId);
            fieldValueRecord.setSectionId(actionHandler.getCurrentInstanceId());
            fieldValueRecord.setFieldSpecId(fieldIdMapping.get(2));
            fieldValueRecord.setSectionInstanceId(actionHandler.getCurrentInstanceId());
            fieldValueRecord.setRemoteValue(uom);
            amountDao.insertAssignment(fieldValueRecord, dbWrapper);
        }
    }


    /**
     * Acts only for the one form uuid compared below; the id resolved by name defaults to 0 when
     * the lookup returns null.
     */
    private void applyMatchedFields(String operator) {
        long aFixedIdSetG = 0;
        Long idByName = getIdByName("317fdc09-152f-411c-af6c-125f9137e38d");
        if (idByName != null) {
            aFixedIdSetG = idByName;
        }

        if (formUuid.equalsIgnoreCase("5e9a4b8d-4e9b-4d4a-9350-e879e482c056")) {


            String op21Field = "ad966d7d-279c-495a-ae7a-51eef22f82bd";
            String op22Field = "61a87dfa-2af2-453a-9b80-b55f0632de3e";
            List<StringFieldsHolder> fixedIdSetG = FormItem.loadRecordsByFixedIdSetG(database, aFixedIdSetG);
            // The two fields are found by unique id, and their selectors are then used to fetch
            // the items that hold the match value (local) and the filter value (remote).
            FormItem formItem21 = FormItem.findItemByFieldUniqueIdOrInstance(database, op21Field, null);
            FormItem formItem22 = FormItem.findItemByFieldUniqueIdOrInstance(database, op22Field, null);

            FormItem matchFormItem = FormItem.findItemBySelector(database, formItem21.getSelector(), null);
            FormItem filterFormItem = FormItem.findItemBySelector(database, formItem22.getSelector(), null);


            // All items, both values and a non-empty record list are required; otherwise the form
            // is left unchanged.
            if (matchFormItem != null && filterFormItem != null && matchFormItem.getLocalValue() != null && filterFormItem.getRemoteValue() != null && fixedIdSetG != null && fixedIdSetG.size() > 0) {
                List<Long> matchedId = AppUtils.findMatchingIds(operator, matchFormItem.getLocalValue(), filterFormItem.getRemoteValue(), fixedIdSetG);
                // Matching ids go to pruneFilterItems; an empty or null result clears the section
                // instead.
                if (matchedId != null && matchedId.size() > 0) {
                    pruneFilterItems(matchedId);
                } else {
                    // nothing matched: drop the child fields of every item in the section
                    for (FormItem item : FormItem.findPageItemsInSection(database, getIdByName("62fc7cbe-b347-4c15-9ea8-45b0879e74c5"))) {
                        removeChildFields(item);
                    }
                }
            }
        }
    }


    /**
     * For every instance of the item's section spec, deletes the stored items for its view id and
     * removes that view from its parent, which must be a LinearLayout or the cast throws.
     */
    private void removeChildFields(FormItem item) {
        ArrayList<FormItem> formItems = FormItem.findItemsByInstance(database, item.getSectionSpecId(), true);
        for (FormItem formItem : formItems
        ) {
            FormItem.deleteItemsByInstanceView(database, formItem.getViewId());
            View view = formContainer.findViewById(formItem.getViewId());
            LinearLayout parent = (LinearLayout) ((LinearLayout) view.getParent());
            parent.removeView(view);
        }
    }


    /**
     * Returns false once any stock conversion has returned false; later mismatches are still
     * converted but cannot turn the result back to true, e.g. results giving true, false, true
     * return false. A null list returns true.
     */
    private boolean updateFieldValues(String selector, List<StringFieldsHolder> calculationResults, StringBuilder displayName) {
        boolean panaltyCheck = true;
        if (calculationResults == null || calculationResults.size() < 0) {
            return true;
        }
        boolean advancedProductMode = false;

        // Only the first two selectors switch on advanced mode; the other two branches keep the
        // default false.
        if ((selector.equalsIgnoreCase("a3334edd-1884-4601-be10-43c232e3ceff")
                || selector.equalsIgnoreCase("06bf87f5-8366-4d42-ab3a-dbdbae0d0000")
        )) {
            advancedProductMode = true;
        } else if (selector.equalsIgnoreCase("306df11d-967e-46c3-ae98-cb48a42bd307")) {
            advancedProductMode = false;
        } else if (selector.equalsIgnoreCase("e2e67f58-bdcf-4eb5-8d14-6edc3ca91a0d")) {
            advancedProductMode = false;
        }

        for (StringFieldsHolder calculationResult : calculationResults
        ) {
            // Results missing amount, entity id or stock quantity are skipped and keep their
            // current stock unset.
            if (calculationResult.getAmount() != null && calculationResult.getEntityId() != null
                    && calculationResult.getStockQuantity() != null) {

                // Advanced mode reads the advanced remaining-quantity column; otherwise the plain
                // one.
                String qtyStr = amountDao.getRemainingQuantity(advancedProductMode ? EffortProvider.ColumnIds.MobileAdvancedRemainingQuantity : EffortProvider.ColumnIds.MobileRemainingQuantity, Long.parseLong(calculationResult.getEntityId()));
                // String concatenation stores the text "null" when no quantity is found.
                calculationResult.setCurrentStock("" + qtyStr);
                if (qtyStr != null) {
                    // Comparison is on text, so "5" and "5.0" count as different and trigger a
                    // conversion.
                    if (!qtyStr.equals(calculationResult.getStockQuantity())) {
                        if (panaltyCheck) {
                            panaltyCheck = convertStockQuantity(advancedProductMode, calculationResult, qtyStr, displayName);
                        } else {
                            convertStockQuantity(advancedProductMode, calculationResult, qtyStr, displayName);
                        }
                    }
                }

            }
        }
        return panaltyCheck;
    }

    /**
     * Returns true when location capture was started: first if the captureLocationInFormUpdate
     * setting is on, else for a pending discard or the three fill and new-form action modes.
     */
    private boolean captureLocationIfNeeded(boolean continueLater) {
        if (SettingsStore.getInstance(getApplicationContext()).getBoolean("captureLocationInFormUpdate", false)) {
            startLocationCapture(continueLater);
            return true;
        } else if (discardPending || actionMode == FormAction.FILL_ACTION_FORM || actionMode == FormAction.NEW_FORM || actionMode == FormAction.FILL_CUSTOMER_FORM) {
            startLocationCapture(continueLater);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces every tag named by the item's selector in the template with prefix and value text,
     * and returns the rewritten template.
     */
    public static String fillTemplateTags(String reportTemplate, FormItem formItem, LinkedHashMap<AppUtils.InputField, Boolean> inInputValid, HashMap<FormItem, String> formFieldLocalValues, String type) {
        // Pipes already in the template become "{pipe}", so they stay apart from the " | "
        // separators this method inserts.
        reportTemplate = reportTemplate.replace("|", "{pipe}");
        String prefix;
        StringBuilder reportString = new StringBuilder(reportTemplate);
        String value = "";
        int start = 0;
        int end = 0;
        //select the sections based upon selectors
        Element doc = null;
        // Matches "<selector>" or "<selector attrs>", e.g. "<qty>" and "<qty prefix=Qty:
        // skip=yes>"; the selector goes into the regex unquoted.
        String patternTag = "(<" + formItem.getSelector() + ">" + "|" + "<" + formItem.getSelector() + " [^<]*>)";
        Pattern p = Pattern.compile(patternTag);
        Matcher matcher = p.matcher(reportString.toString());

        //while template with selector is found
        while (matcher.find()) {
            // The matched tag text is parsed with Jsoup, and the result decides whether the prefix
            // branch runs.
            doc = Jsoup.a(matcher.group());
            String prefixHtml = doc.i0("body").get(0).p().get(0).f().u("prefix") ? "yes" : "no";
            if ("yes".equals(prefixHtml)) {
                StringBuilder template = new StringBuilder(matcher.group());
                String patternPrefix = "(prefix[^<]*>)";
                Pattern pattern2 = Pattern.compile(patternPrefix);
                Matcher matcher2 = pattern2.matcher(template.toString());
                // The prefix is the text after "="; text from "skip" on is cut first, e.g.
                // "prefix=Qty: skip=yes>" gives "Qty: ".
                if (matcher2.find()) {
                    prefix = matcher2.group();
                    if (prefix.contains("skip")) {
                        String[] prefix2 = prefix.split("skip", 2);
                        prefix = prefix2[0].split("=")[1];
                    } else
                        prefix = prefix.split("=")[1];
                } else {
                    // With no prefix text found, only the matched tag text is returned and the
                    // scan ends.
                    return template.toString();
                }
            } else {
                prefix = "";
            }
            value = formFieldLocalValues.get(formItem);
            // An empty value on a tag whose skip attribute is "yes" turns the tag into "{Skip
            // Line}".
            if ((value == null || value.isEmpty() || TextUtils.isEmpty(value)) && "yes".equalsIgnoreCase(doc.i0("body").get(0).p().get(0).f().u("skip") ? doc.i0("body").get(0).p().get(0).f().s("skip") : "no")) {
                start = matcher.start();
                end = matcher.end();
                reportString.replace(start, end, "{Skip Line}");
            } else if ("Rongta".equalsIgnoreCase(type) && (formItem.getType() == 13 || formItem.getType() == 12)) {
                if (value != null) {
                    value = value.replace(" ", "{Image}");
                }
                prefix = prefix.replace(" ", "{prefix}");
                start = matcher.start();
                end = matcher.end();
                reportString.replace(start, end, "<F1000 prefix =" + prefix + " path" + (value != null ? "=" + value : "") + ">");

            } else {
                start = matcher.start();
                end = matcher.end();
                // Otherwise the tag becomes prefix plus " | " and the value, e.g. "Qty: " and "5"
                // give "Qty:  | 5"; a null value leaves only the prefix.
                reportString.replace(start, end, prefix + (value != null ? (" | " + value) : ""));
            }

            // Each replacement shifts offsets, so the search restarts over the new text and ends
            // once no selector tag remains.
            matcher = p.matcher(reportString.toString());
        }
        return reportString.toString();
    }

    /**
     * In EDIT mode the form's stored spec id is mapped to the current spec id and the action is
     * FILL_ACTION_FORM; in any other mode the stored spec id is used with OPEN_ACTION_FORM.
     */
    public static Intent createIntent(Context context, long localFormId, long specId, long taskRecordId, boolean isWorkCompleted, boolean fillAction, ViewMode mode, boolean isWorkDone, Long specformId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        long formSpecId = 0;
        long formTaskId = FormRepository.getInstance(context.getApplicationContext()).getFormSpecId(localFormId);
        if (mode == ViewMode.EDIT) {
            formSpecId = FormSpecDao.getInstance(context.getApplicationContext()).getCurrentSpecId(formTaskId);
            intent.putExtra("action_mode", FormAction.FILL_ACTION_FORM);
        } else {
            formSpecId = formTaskId;
            intent.putExtra("action_mode", FormAction.OPEN_ACTION_FORM);
        }
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("localWorkId", taskRecordId);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("action_spec_id", specId);
        intent.putExtra("isWorkComplete", isWorkCompleted);
        intent.putExtra("allowEdit", fillAction);
        intent.putExtra("mode", mode);
        intent.putExtra("is_forced", isWorkDone);
        // The work spec extra is added only when an id is given.
        if (specformId != null) {
            intent.putExtra("work_spec_id", specformId);
        }

        return intent;
    }


    /**
     * The intent carries only the current spec id resolved from localFormId, the EDIT mode and the
     * given action, with no form id extra.
     */
    public static Intent createEditIntent(Context context, long localFormId, FormAction editFormAction) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        long formSpecId = FormSpecDao.getInstance(context.getApplicationContext()).getCurrentSpecId(localFormId);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("mode", ViewMode.EDIT);
        intent.putExtra("action_mode", editFormAction);
        return intent;
    }

    /**
     * Same as createEditIntent, plus the work record id under "localWorkId".
     */
    public static Intent createEditIntentForWork(Context context, long localFormId, FormAction editFormAction, long taskRecordId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        long formSpecId = FormSpecDao.getInstance(context.getApplicationContext()).getCurrentSpecId(localFormId);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("localWorkId", taskRecordId);
        intent.putExtra("mode", ViewMode.EDIT);
        intent.putExtra("action_mode", editFormAction);
        return intent;
    }


    // Builds the local groups_ tables of grouped sections from the active user database
    private void copyDatabasesToGroups() {
        Context docContext = getApplicationContext();
        // All app databases live in the databases folder under the app data dir; listFiles returns
        // null if it cannot be listed, hence the check.
        String databasePath = docContext.getApplicationInfo().dataDir + "/databases/";
        File folder = new File(databasePath);
        // Starts from the path of the database named by the db_name resource; a .sqlite file whose
        // path contains the stored "activeDB" name replaces it, and the last match wins.
        String userDbName = docContext.getDatabasePath(docContext.getString(in.dorsanex.siemens.R.string.db_name)).getAbsolutePath();
        if (folder.listFiles() != null) {
            for (File eachFile : folder.listFiles()) {
                if (!eachFile.isDirectory() && eachFile.getName().endsWith(".sqlite")) {
                    // Every .sqlite file found is opened through DatabaseFactory2 while scanning.
                    DatabaseFactory2.openNamedDatabase(getApplicationContext(), eachFile.getPath());
                    SharedPreferences pref = getApplicationContext().getSharedPreferences("myPreferences", MODE_PRIVATE);
                    String value = pref.getString("activeDB", "");
                    if (eachFile.getPath().contains(value)) {
                        userDbName = eachFile.getAbsolutePath();
                    }
                }
            }
        }


        // Each section spec with group-by categories gets its own table, built from the query that
        // EntityDao builds for the categories and a newly inserted record.
        List<SectionSpec> sectionSpecsForForm = SectionSpecDao.getInstance(getApplicationContext()).getSectionSpecsForForm(formId);
        for (SectionSpec sectionSpec : sectionSpecsForForm) {
            if (!TextUtils.isEmpty(sectionSpec.getGroupByCategories())) {
                // The user database is attached as "effort" and detached again after each table,
                // so the alias is free for the next section.
                database.execSQL("ATTACH DATABASE '" + userDbName + "' AS effort");
                Long entityRecordId = insertRecord(sectionSpec);
                EntityDao entityDao = EntityDao.getInstance(getApplicationContext());
                String groupCategories = sectionSpec.getGroupByCategories();
                String groupTableName = "main.groups_" + sectionSpec.getSectionSpecId();
                String finalSelect;
                finalSelect = entityDao.buildGroupQuery(
                        groupCategories, entityRecordId);


                // The table is created in the main database as groups_ plus the section spec id;
                // SQLite raises an error if that table already exists.
                database.execSQL("CREATE TABLE " + groupTableName + " AS " + finalSelect);
                database.execSQL("DETACH DATABASE effort");
            }
        }
    }
}

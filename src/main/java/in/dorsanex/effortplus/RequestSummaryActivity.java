/*
 * Shows the request summary for one work item's tool, sends requests to the tool's endpoints, and
 * displays the input and response already stored in tool history. On each creation,
 * SubmitToolRequestTask builds the request JSON from the work's form, section and attachment
 * values and posts it to the tool's service URL. It then keeps the reply's response member in
 * responseJson and renders it into the summary area. Initiate runs ToolApiCallTask, which posts
 * responseJson to the tool URL and then, depending on tool type and summary screen type, opens
 * another screen or saves a history row and re-renders. Rendering is driven by request and
 * response param summaries through the shared sectionRows field. Button states follow work
 * completion, edit rights, the tool lock and the latest history status, and sync broadcasts
 * received while resumed refresh all of them.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.dao.DbQueryHelper;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldSpecDao;
import in.dorsanex.effortplus.dao.EntitySpecDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.MobileAppToolDao;
import in.dorsanex.effortplus.dao.MobileAppToolRequestHeaderDao;
import in.dorsanex.effortplus.dao.MobileAppToolRequestParamSummaryDao;
import in.dorsanex.effortplus.dao.SectionFieldStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.ToolResponseParamStore;
import in.dorsanex.effortplus.dao.WorkSpecToolConfigStore;
import in.dorsanex.effortplus.dao.WorkAttachmentFormMappingDao;
import in.dorsanex.effortplus.dao.ToolRequestParamDao;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.dao.ToolHistoryDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFieldValueStore;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.JsonFieldExtractor;
import in.dorsanex.effortplus.model.JsonParamMapper;
import in.dorsanex.effortplus.model.MobileAppToolRequestParamSummary;
import in.dorsanex.effortplus.model.Answer;
import in.dorsanex.effortplus.model.MobileAppToolResponseParamSummary;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.WorkSpecToolRequestParamsDto;
import in.dorsanex.effortplus.model.WorkStatusHistoryDto;
import in.dorsanex.effortplus.model.ToolHistoryDto;
import in.dorsanex.effortplus.model.MobileAppTool;
import in.dorsanex.effortplus.model.MobileAppToolRequestHeader;
import in.dorsanex.siemens.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RequestSummaryActivity extends BaseActivity
{

    private Toolbar toolbar;
    private Context activityContext;
    private LinearLayout rootLayout;
    private LinearLayout previousInputLayout;
    private LinearLayout previousResponseLayout;
    private ToolRequestParamDao toolFormRepository;
    private WorkStatusHistoryDao workStatusHistoryDao;
    private FormRepository workItemRepository;
    private in.dorsanex.effortplus.dao.FieldsDao formValueRepository;
    private in.dorsanex.effortplus.dao.SectionFieldStore sectionValueRepository;
    private in.dorsanex.effortplus.dao.WorkSpecToolConfigStore toolConfigRepository;
    private MobileAppToolRequestParamSummaryDao toolSectionRepository;
    private ToolResponseParamStore toolFieldRepository;
    private RequestSummaryFragment summaryFragment;
    private Button initiateButton;
    /**
     * Set once SubmitToolRequestTask succeeds. SyncDoneReceiver passes its negation to
     * updateButtonStates, so a sync that finishes before that success leaves both buttons
     * disabled.
     */
    private boolean responseReceived;
    private Long toolId;
    private ToolHistoryDao toolResponseRepository;
    private WorksDao workRepository;
    private Long workToolConfigId;
    private Long localWorkId;
    private Long workTypeId;
    private Long workSpecId;
    private List<MobileAppToolRequestParamSummary> sectionList;
    private List<MobileAppToolResponseParamSummary> fieldList;
    /**
     * Row maps for repeated params from the most recent render call. Each render method assigns
     * this field before calling addSectionRows or addFieldRows, which read it by index rather than
     * taking the rows as a parameter. Rendering previous input and previous response overwrite it
     * in turn, so a row index is only meaningful inside the render call that set it.
     */
    private List<Map<String, String>> sectionRows;
    private Button showResultButton;
    private ImageView collapseExpandImage;
    private LinearLayout previousInputContainer;
    /**
     * The reply's response member, stored as text by SubmitToolRequestTask. ToolApiCallTask posts
     * it as its body, and history rows saved here record it as the request. Both task classes
     * declare their own responseJson field, so they reach this one through
     * RequestSummaryActivity.this.
     */
    private String responseJson;
    /**
     * Shown in onPreExecute of both tasks and cancelled in their onPostExecute. progressDialog
     * below is a separate dialog, used only while waiting for a sync after Show Result.
     */
    private ProgressDialog taskProgressDialog;
    private ProgressDialog progressDialog;
    private AlertDialog confirmDialog;
    /**
     * Filled in onCreate from getIdByAppAndTool, or null when the work has no application number.
     * It is only used to fetch the client request time shown beside the previous input label.
     */
    private Long previousInputTime;
    /**
     * The work's application number as text. History lookups either use it as is or parse it with
     * Long.parseLong, so an empty value skips the lookup and a non-numeric value throws at each
     * parse site.
     */
    private String toolIdText;
    /**
     * Set by showPreviousResponse when the tool config is inactive and the history status is 2.
     * Once true, updateButtonStates keeps both buttons disabled for the rest of this activity's
     * life.
     */
    private boolean toolLocked = false;
    /**
     * Read from toolConfigRepository.isEnabled. In ToolApiCallTask it chooses between saving a
     * history row built locally and one parsed from the reply's response object.
     */
    private Boolean offlineTool;
    private MobileAppTool tool;
    private SyncDoneReceiver syncDoneReceiver;
    private SyncProgressReceiver syncProgressReceiver;
    private TextView previousInputLabel;
    private String previousInputJson;
    private TextView previousResultLabel;
    /**
     * Last stored response text. The Initiate button asks for confirmation only when this is
     * non-empty.
     */
    private String previousResponseJson;

    /**
     * Fills one card body for row sectionRowId of sectionRows. A repeated param gets a name/value
     * row only when the last dot-separated segment of its request path is a key of the row's
     * instanceJson. For example, the path items.qty checks for the key qty. Any exception, such as
     * one from parsing instanceJson, ends the method before rowsLayout is attached, so the card
     * stays empty.
     */
    private void addSectionRows(LinearLayout sectionLayout, List<MobileAppToolRequestParamSummary> sectionList, int sectionRowId) {
        try {
            Map<String, String> rowDataMap = sectionRows.get(sectionRowId);
            LinearLayout rowsLayout = new LinearLayout(activityContext);
            rowsLayout.setOrientation(LinearLayout.VERTICAL);

            rowsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rowsLayout.setId(R.id.rows_layout_id);


            for (int i = 0; i < sectionList.size(); i++) {

                MobileAppToolRequestParamSummary param = sectionList.get(i);
                // Each param gets its own horizontal row. Its two cells are the param name (j = 0)
                // and its value (j = 1).
                LinearLayout linearLayout = createRowLayout(activityContext, i, 351);
                // The row map keys values by the param id in text form. A missing value stays
                // null, and bindSectionValue then leaves the value cell blank.
                String fieldValue = rowDataMap.get(param.getId() + "");
                String itemArray[] = new String[]{sectionList.get(i).getParamName(), fieldValue};

                String instanceJson = rowDataMap.get("instanceJson");
                JSONObject jsonObject = new JSONObject(instanceJson);
                // split takes a regex, so the dot is escaped. A path with no dot yields one
                // element, and that whole path is then the key checked.
                String paramArr[] = sectionList.get(i).getParamValuePathInRequest().split("\\.");
                if (jsonObject.has(paramArr[paramArr.length - 1])) {
                    for (int j = 0; j < itemArray.length; j++) {
                        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                        cellParams.setMargins(10, 0, 12, 0);
                        String cellData = itemArray[j];
                        // Double quotes are stripped and outer whitespace trimmed, so the text
                        // "42" with its quotes and a trailing space becomes 42.
                        if (!TextUtils.isEmpty(cellData))
                            cellData = cellData.replace("\"", "").trim();


                        TextView cellView = new TextView(activityContext);
                        cellView.setId(R.id.cell_view_id + i + j);
                        bindSectionValue(param, j, cellData, cellView);
                        cellView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        linearLayout.addView(cellView, cellParams);
                    }
                    rowsLayout.addView(linearLayout);
                }
            }
            sectionLayout.addView(rowsLayout);
        } catch (Exception e) {

        }
    }

    /**
     * Response-side counterpart of addSectionRows. Values are keyed by the param summary id, and
     * the presence check uses the last segment of the response path. An empty or absent
     * instanceJson is replaced by an empty object, so the card simply gets no rows instead of the
     * method failing.
     */
    private void addFieldRows(LinearLayout sectionLayout, List<MobileAppToolResponseParamSummary> sectionList, int sectionRowId) {
        try {
            Map<String, String> rowDataMap = sectionRows.get(sectionRowId);
            LinearLayout rowsLayout = new LinearLayout(activityContext);
            rowsLayout.setOrientation(LinearLayout.VERTICAL);
            rowsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rowsLayout.setId(R.id.rows_layout_id);


            for (int i = 0; i < sectionList.size(); i++) {

                MobileAppToolResponseParamSummary param = sectionList.get(i);
                LinearLayout linearLayout = createRowLayout(activityContext, i, 351);
                String fieldValue = rowDataMap.get(param.getSummaryId() + "");
                String itemArray[] = new String[]{sectionList.get(i).getParamName(), fieldValue};

                String instanceJson = rowDataMap.get("instanceJson");
                JSONObject jsonObject = new JSONObject();
                if (!TextUtils.isEmpty(instanceJson))
                    jsonObject = new JSONObject(instanceJson);
                String paramArr[] = sectionList.get(i).getParamValuePathInResponse().split("\\.");
                if (jsonObject.has(paramArr[paramArr.length - 1])) {
                    for (int j = 0; j < itemArray.length; j++) {
                        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                        cellParams.setMargins(10, 0, 12, 0);
                        String cellData = itemArray[j];
                        if (!TextUtils.isEmpty(cellData))
                            cellData = cellData.replace("\"", "").trim();


                        TextView cellView = new TextView(activityContext);
                        cellView.setId(R.id.cell_view_id + i + j);
                        // The tag keeps the cleaned text even when bindFieldValue returns early
                        // and shows nothing.
                        cellView.setTag(cellData);
                        bindFieldValue(param, j, cellData, cellView);
                        cellView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        linearLayout.addView(cellView, cellParams);

                    }
                    rowsLayout.addView(linearLayout);
                }
            }
            sectionLayout.addView(rowsLayout);
        } catch (Exception e) {
        }
    }

    private void loadCachedItems(okhttp3.Request.Builder httpRequestBuilder, Long id) {

        List<MobileAppToolRequestHeader> cacheItemList = MobileAppToolRequestHeaderDao.getInstance(getApplicationContext()).findByToolId(id);
        if (cacheItemList == null || cacheItemList.isEmpty()) {
            return;
        }
    }

    /**
     * Nulling the field makes repeated calls no-ops and lets showLoadingDialog create a fresh
     * dialog. Any exception thrown by dismiss is dropped.
     */
    private void dismissLoadingDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
        }

    }


    /**
     * Resolved from resources on each call through the application context. updateButtonStates
     * uses this colour and the disabled one below to mark the two buttons.
     */
    @Override
    public int getBlackTextColor() {
        return ContextCompat.getColor(getApplicationContext(), R.color.black_text);
    }

    @Override
    public int getDisabledTextColor() {
        return ContextCompat.getColor(getApplicationContext(), R.color.disabled_text);
    }


    /**
     * Returns an HTML page whose onload submits a POST form to action, with one hidden input per
     * key of formInfo. The action, keys and values are HTML-encoded, so quotes cannot end the
     * single-quoted attributes early; for example, the value a'b is written as a&#39;b. Non-string
     * values come through getString as their text form. A null formInfo gives a form with no
     * inputs, and any exception returns null.
     */
    public static String buildIrrHtmlForm(String action, JSONObject formInfo) {
        String formHtml = "<html><body onload='document.forms[\"irrForm\"].submit()'><form method= 'POST' id ='irrForm' name ='irrForm' action='" + TextUtils.htmlEncode(action) + "'>";
        try {
            if (formInfo != null) {
                Iterator<String> keys = formInfo.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (formInfo.has(key)) {
                        String encodedKey = TextUtils.htmlEncode(key);
                        formHtml += "<input type='hidden' id='" + encodedKey + "' name='" + encodedKey + "' value='" + TextUtils.htmlEncode(formInfo.getString(key)) + "' />";
                    }
                }
            }
            formHtml += "</form></body></html>";
            return formHtml;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Packs the two ids that onCreate reads back. Every lookup on that screen starts from these
     * ids.
     */
    public static Intent createIntent(Context context, Long workToolConfigId, Long localWorkId) {
        Intent intent = new Intent(context, RequestSummaryActivity.class);
        intent.putExtra("workToolConfigId", workToolConfigId);
        intent.putExtra("localWorkId", localWorkId);
        return intent;
    }


    /**
     * Builds the request body posted by SubmitToolRequestTask, with three objects: form_fields,
     * section_fields and attachment_fields. Each source param first picks a form: source type 1
     * uses the form linked to the work, and type 2 uses the form on the latest status history
     * entry for the param's action spec. Non-section params are keyed by unique id, and the paths
     * below write an empty string rather than omit the key when no value is found. Section values
     * are keyed uniqueId##fieldIndex_sectionInstanceId and are left out when empty.
     */
    public JSONObject buildRequestJson(Long workToolConfigId, Long localWorkId) throws JSONException {
        JSONObject sectionJson = new JSONObject();
        JSONObject fieldJson = new JSONObject();

        List<WorkSpecToolRequestParamsDto> params = toolFormRepository.findSourceParams(workToolConfigId);

        for (WorkSpecToolRequestParamsDto param : params) {

            Long localFormId = null;
            if (param.getSourceFieldType() == 1) {
                WorksDao workRepo = WorksDao.getInstance(getApplicationContext());
                localFormId = workRepo.getFormIdOf(localWorkId);
            } else if (param.getSourceFieldType() == 2) {
                Long actionSpecId = param.getActionSpecId();
                WorkStatusHistoryDto workStatusHistoryDto = workStatusHistoryDao.findLatestByWorkActionDefault(localWorkId, actionSpecId);
                if (workStatusHistoryDto == null || workStatusHistoryDto.getLocalFormId() == null) {
                    // When there is no history entry, or the entry has no form, a non-section
                    // param still gets an empty value so its key is present. A section param adds
                    // nothing.
                    if (!param.getSectionField()) {
                        fieldJson.put(param.getFieldSpecUniqueId(), "");
                    }
                    continue;
                }
                localFormId = workStatusHistoryDto.getLocalFormId();
            }

            Form form = workItemRepository.getForm(localFormId);

            // A form id with no stored form is handled the same way as a missing history entry.
            if (form == null) {
                if (!param.getSectionField())
                    fieldJson.put(param.getFieldSpecUniqueId(), "");
                continue;
            }

            if (!param.getSectionField()) {
                in.dorsanex.effortplus.model.FormField formValue = formValueRepository.getFieldByUniqueId(form.getLocalId(), param.getFieldSpecUniqueId());
                if (formValue != null) {
                    FieldSpec fieldSpec = FieldSpecDao.getInstance(getApplicationContext()).getCachedFieldSpec(formValue.getFieldSpecId());
                    // Field type 14 keeps a local value, which is resolved through
                    // EntityDao.resolveEntityName before it is sent.
                    if (fieldSpec.getFieldType() == 14) {
                        if (!TextUtils.isEmpty(formValue.getLocalValue())) {
                            String value = EntityDao.getInstance(getApplicationContext()).resolveEntityName(formValue.getLocalValue());
                            fieldJson.put(param.getFieldSpecUniqueId(), value);
                        } else {
                            fieldJson.put(param.getFieldSpecUniqueId(), "");
                        }
                    } else if (fieldSpec.getFieldType() == 5) {
                        if (!formValue.hasRemoteValue()) {
                            fieldJson.put(param.getFieldSpecUniqueId(), "");
                            continue;
                        }
                        String value;
                        if (fieldSpec instanceof SectionFieldSpec) {
                            value = SectionFieldValueStore.getInstance(getApplicationContext()).getValue(Long.parseLong(formValue.getRemoteValue()));
                        } else {
                            value = FieldValueSpecDao.getInstance(getApplicationContext()).getValueById(Long.valueOf(Long.parseLong(formValue.getRemoteValue())));
                        }
                        fieldJson.put(param.getFieldSpecUniqueId(), value);
                    } else if (fieldSpec.getFieldType() == 15) {
                        String value = EmployeeDao.getInstance(getApplicationContext()).getEmployeeNoOrId(formValue.getLocalValue());
                        if (!TextUtils.isEmpty(value)) {
                            fieldJson.put(param.getFieldSpecUniqueId(), value);
                        } else {
                            fieldJson.put(param.getFieldSpecUniqueId(), "");
                        }
                    } else {
                        if (TextUtils.isEmpty(formValue.getRemoteValue())) {
                            if (!TextUtils.isEmpty(formValue.getLocalValue())) {
                                fieldJson.put(param.getFieldSpecUniqueId(), formValue.getLocalValue());
                            } else {
                                fieldJson.put(param.getFieldSpecUniqueId(), "");
                            }
                        } else {
                            fieldJson.put(param.getFieldSpecUniqueId(), formValue.getRemoteValue());
                        }
                    }
                } else {
                    fieldJson.put(param.getFieldSpecUniqueId(), "");
                }
            } else {
                // A section param can have several answers for one unique id, one for each section
                // instance and field index.
                List<Answer> sectionValues = sectionValueRepository.getFieldsByUniqueId(form.getLocalId(), param.getFieldSpecUniqueId());
                for (Answer sectionValue : sectionValues) {
                    if (sectionValue != null) {
                        FieldSpec fieldSpec = SectionFieldDao.getInstance(getApplicationContext()).getFieldSpecById(sectionValue.getFieldSpecId());
                        if (fieldSpec.getFieldType() == 14) {
                            if (!TextUtils.isEmpty(sectionValue.getLocalValue())) {
                                String value = EntityDao.getInstance(getApplicationContext()).resolveEntityName(sectionValue.getLocalValue());
                                // Key example: unique id qty, field index 2 and section instance 7
                                // give qty##2_7.
                                sectionJson.put(param.getFieldSpecUniqueId() + "##" + sectionValue.getFieldIndex() + "_" + sectionValue.getSectionInstanceId(), value);
                            }
                        } else if (fieldSpec.getFieldType() == 5) {
                            if (!sectionValue.hasRemoteValue()) {
                                continue;
                            }
                            String value;
                            if (fieldSpec instanceof SectionFieldSpec) {
                                value = SectionFieldValueStore.getInstance(getApplicationContext()).getValue(Long.parseLong(sectionValue.getRemoteValue()));
                            } else {
                                value = FieldValueSpecDao.getInstance(getApplicationContext()).getValueById(Long.valueOf(Long.parseLong(sectionValue.getRemoteValue())));
                            }
                            sectionJson.put(param.getFieldSpecUniqueId() + "##" + sectionValue.getFieldIndex() + "_" + sectionValue.getSectionInstanceId(), value);
                        } else if (fieldSpec.getFieldType() == 15) {
                            String value = EmployeeDao.getInstance(getApplicationContext()).getEmployeeNoOrId(sectionValue.getLocalValue());
                            if (!TextUtils.isEmpty(value)) {
                                sectionJson.put(param.getFieldSpecUniqueId() + "##" + sectionValue.getFieldIndex() + "_" + sectionValue.getSectionInstanceId(), value);
                            }
                        } else {
                            if (TextUtils.isEmpty(sectionValue.getRemoteValue())) {
                                if (!TextUtils.isEmpty(sectionValue.getLocalValue())) {
                                    sectionJson.put(param.getFieldSpecUniqueId() + "##" + sectionValue.getFieldIndex() + "_" + sectionValue.getSectionInstanceId(), sectionValue.getLocalValue());
                                }
                            } else {
                                sectionJson.put(param.getFieldSpecUniqueId() + "##" + sectionValue.getFieldIndex() + "_" + sectionValue.getSectionInstanceId(), sectionValue.getRemoteValue());
                            }
                        }
                    }
                }
            }
        }

        // Attachment values are gathered separately and nested under their own form_fields and
        // section_fields keys.
        JSONObject customJson = buildAttachmentFields();

        JSONObject rootJson = new JSONObject();
        rootJson.put("form_fields", fieldJson);
        rootJson.put("section_fields", sectionJson);
        rootJson.put("attachment_fields", customJson);

        return rootJson;
    }

    /**
     * Collects the custom params from every form mapped to the work as an attachment. Keys carry
     * the form id, which is the remote id when present and the local id otherwise. Form fields use
     * uniqueId##formId and section values use uniqueId##formId_fieldIndex_sectionInstanceId.
     * Unlike buildRequestJson, a missing field row, or a fallback-type value empty on both sides,
     * adds no key.
     */
    private JSONObject buildAttachmentFields() throws JSONException {
        JSONObject fieldJson = new JSONObject();
        JSONObject sectionJson = new JSONObject();
        List<WorkSpecToolRequestParamsDto> customFields = toolFormRepository.findCustomParams(workToolConfigId);
        for (WorkSpecToolRequestParamsDto customField : customFields) {
            List<Long> formIds = WorkAttachmentFormMappingDao.getInstance(getApplicationContext()).getFormIdsForWork(localWorkId);
            for (Long localFormId : formIds) {
                Form form = workItemRepository.getForm(localFormId);

                if (form == null) {
                    continue;
                }
                // Example: a form with remote id 900 and local id 12 gives the key ref##900.
                // Before the form has a remote id, the same field is keyed ref##12.
                Long formId = form.getRemoteId() == null ? form.getLocalId() : form.getRemoteId();
                if (!customField.getSectionField()) {
                    in.dorsanex.effortplus.model.FormField formValue = formValueRepository.getFieldByUniqueId(form.getLocalId(), customField.getFieldSpecUniqueId());
                    if (formValue != null) {
                        FieldSpec fieldSpec = FieldSpecDao.getInstance(getApplicationContext()).getCachedFieldSpec(formValue.getFieldSpecId());
                        if (fieldSpec.getFieldType() == 14) {
                            if (!TextUtils.isEmpty(formValue.getLocalValue())) {
                                String value = EntityDao.getInstance(getApplicationContext()).resolveEntityName(formValue.getLocalValue());
                                fieldJson.put(customField.getFieldSpecUniqueId() + "##" + formId, value);
                            } else {
                                fieldJson.put(customField.getFieldSpecUniqueId() + "##" + formId, "");
                            }
                        } else if (fieldSpec.getFieldType() == 5) {
                            if (!formValue.hasRemoteValue()) {
                                fieldJson.put(customField.getFieldSpecUniqueId() + "##" + formId, "");
                                // This continue moves on to the next mapped form for the same
                                // custom param.
                                continue;
                            }
                            String value;
                            if (fieldSpec instanceof SectionFieldSpec) {
                                value = SectionFieldValueStore.getInstance(getApplicationContext()).getValue(Long.parseLong(formValue.getRemoteValue()));
                            } else {
                                value = FieldValueSpecDao.getInstance(getApplicationContext()).getValueById(Long.valueOf(Long.parseLong(formValue.getRemoteValue())));
                            }
                            fieldJson.put(customField.getFieldSpecUniqueId() + "##" + formId, value);
                        } else if (fieldSpec.getFieldType() == 15) {
                            String value = EmployeeDao.getInstance(getApplicationContext()).getEmployeeNoOrId(formValue.getLocalValue());
                            if (!TextUtils.isEmpty(value)) {
                                fieldJson.put(customField.getFieldSpecUniqueId() + "##" + formId, value);
                            } else {
                                fieldJson.put(customField.getFieldSpecUniqueId() + "##" + formId, "");
                            }
                        } else {
                            if (TextUtils.isEmpty(formValue.getRemoteValue())) {
                                if (!TextUtils.isEmpty(formValue.getLocalValue())) {
                                    fieldJson.put(customField.getFieldSpecUniqueId() + "##" + formId, formValue.getLocalValue());
                                }
                            } else {
                                fieldJson.put(customField.getFieldSpecUniqueId() + "##" + formId, formValue.getRemoteValue());
                            }
                        }
                    }
                } else {
                    List<Answer> sectionValues = sectionValueRepository.getFieldsByUniqueId(form.getLocalId(), customField.getFieldSpecUniqueId());
                    for (Answer sectionValue : sectionValues) {
                        if (sectionValue != null) {
                            FieldSpec fieldSpec = SectionFieldDao.getInstance(getApplicationContext()).getFieldSpecById(sectionValue.getFieldSpecId());
                            if (fieldSpec.getFieldType() == 14) {
                                if (!TextUtils.isEmpty(sectionValue.getLocalValue())) {
                                    String value = EntityDao.getInstance(getApplicationContext()).resolveEntityName(sectionValue.getLocalValue());
                                    // Example: unique id qty, form id 900, field index 1 and
                                    // section instance 4 give qty##900_1_4.
                                    sectionJson.put(customField.getFieldSpecUniqueId() + "##" + formId + "_" + sectionValue.getFieldIndex() + "_" + sectionValue.getSectionInstanceId(), value);
                                }
                            } else if (fieldSpec.getFieldType() == 5) {
                                if (!sectionValue.hasRemoteValue()) {
                                    continue;
                                }
                                String value;
                                if (fieldSpec instanceof SectionFieldSpec) {
                                    value = SectionFieldValueStore.getInstance(getApplicationContext()).getValue(Long.parseLong(sectionValue.getRemoteValue()));
                                } else {
                                    value = FieldValueSpecDao.getInstance(getApplicationContext()).getValueById(Long.valueOf(Long.parseLong(sectionValue.getRemoteValue())));
                                }
                                sectionJson.put(customField.getFieldSpecUniqueId() + "##" + formId + "_" + sectionValue.getFieldIndex() + "_" + sectionValue.getSectionInstanceId(), value);
                            } else if (fieldSpec.getFieldType() == 15) {
                                String value = EmployeeDao.getInstance(getApplicationContext()).getEmployeeNoOrId(sectionValue.getLocalValue());
                                if (!TextUtils.isEmpty(value)) {
                                    sectionJson.put(customField.getFieldSpecUniqueId() + "##" + formId + "_" + sectionValue.getFieldIndex() + "_" + sectionValue.getSectionInstanceId(), value);
                                }
                            } else {
                                if (TextUtils.isEmpty(sectionValue.getRemoteValue())) {
                                    if (!TextUtils.isEmpty(sectionValue.getLocalValue())) {
                                        sectionJson.put(customField.getFieldSpecUniqueId() + "##" + formId + "_" + sectionValue.getFieldIndex() + "_" + sectionValue.getSectionInstanceId(), sectionValue.getLocalValue());
                                    }
                                } else {
                                    sectionJson.put(customField.getFieldSpecUniqueId() + "##" + formId + "_" + sectionValue.getFieldIndex() + "_" + sectionValue.getSectionInstanceId(), sectionValue.getRemoteValue());
                                }
                            }
                        }
                    }
                }
            }
        }
        JSONObject rootJson = new JSONObject();
        rootJson.put("form_fields", fieldJson);
        rootJson.put("section_fields", sectionJson);
        return rootJson;
    }

    /**
     * Sets the four edit margin dimensions on the given params in place and returns that same
     * object, so createRowLayout can apply it inline.
     */
    public LinearLayout.LayoutParams applyEditMargins(Context context, LinearLayout.LayoutParams params) {
        params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
        params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
        params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_top);
        params.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_bottom);
        return params;
    }

    /**
     * Appends a card with a single row: the label STATUS and the message, both in red.
     * showPreviousResponse uses it for history statuses that have no response to render.
     */
    public void showStatusCard(String message, LinearLayout requestLayout) {
        CardView cardView = new CardView(getApplicationContext());
        LinearLayout.LayoutParams cardViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cardViewLayoutParams.setMargins(16, 8, 16, 8);
        cardView.setLayoutParams(cardViewLayoutParams);

        LinearLayout fieldsLayout = new LinearLayout(getApplicationContext());
        fieldsLayout.setOrientation(LinearLayout.VERTICAL);
        fieldsLayout.setLayoutParams(cardViewLayoutParams);

        LinearLayout linearLayout = createRowLayout(this, 0, 351);
        String itemArray[] = new String[]{"STATUS ", message};
        cardView.setRadius(9);
        cardView.setContentPadding(15, 15, 15, 15);
        cardView.setMaxCardElevation(15);
        cardView.setCardElevation(9);
        cardView.setCardBackgroundColor(Color.WHITE);

        for (int j = 0; j < itemArray.length; j++) {
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            cellParams.setMargins(10, 0, 12, 0);
            String cellData = itemArray[j];
            if (!TextUtils.isEmpty(cellData)) {
                cellData = cellData.replace("\"", "").trim();
            }

            TextView cellView = new TextView(this);
            // The id is a fixed base plus the cell index, so the label and message cells differ by
            // one.
            cellView.setId(2131297457 + j);
            cellView.setTag(cellData);
            cellView.setText(cellData);
            cellView.setTextColor(Color.RED);
            cellView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            linearLayout.addView(cellView, cellParams);

        }

        fieldsLayout.addView(linearLayout);
        cardView.addView(fieldsLayout);

        requestLayout.addView(cardView);

    }

    /**
     * Same card layout as showStatusCard, labelled ERROR. The message is read from the key named
     * by the tool's error message response key. If that key is absent, getString throws
     * JSONException before any view is created, so nothing is appended.
     */
    public void showErrorCard(JSONObject jsonObject, MobileAppTool mobileAppTool, LinearLayout requestLayout) throws JSONException {
        String message = jsonObject.getString(mobileAppTool.getErrorMessageResponseKey());
        CardView cardView = new CardView(getApplicationContext());
        LinearLayout.LayoutParams cardViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cardViewLayoutParams.setMargins(16, 8, 16, 8);
        cardView.setLayoutParams(cardViewLayoutParams);

        LinearLayout fieldsLayout = new LinearLayout(getApplicationContext());
        fieldsLayout.setOrientation(LinearLayout.VERTICAL);
        fieldsLayout.setLayoutParams(cardViewLayoutParams);

        LinearLayout linearLayout = createRowLayout(this, 0, 351);
        String itemArray[] = new String[]{"ERROR ", message};
        cardView.setRadius(9);
        cardView.setContentPadding(15, 15, 15, 15);
        cardView.setMaxCardElevation(15);
        cardView.setCardElevation(9);
        cardView.setCardBackgroundColor(Color.WHITE);

        for (int j = 0; j < itemArray.length; j++) {
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            cellParams.setMargins(10, 0, 12, 0);
            String cellData = itemArray[j];
            if (!TextUtils.isEmpty(cellData)) {
                cellData = cellData.replace("\"", "").trim();
            }

            TextView cellView = new TextView(this);
            cellView.setId(2131297457 + j);
            cellView.setTag(cellData);
            cellView.setText(cellData);
            cellView.setTextColor(Color.RED);
            cellView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            linearLayout.addView(cellView, cellParams);

        }

        fieldsLayout.addView(linearLayout);
        cardView.addView(fieldsLayout);

        requestLayout.addView(cardView);

    }

    /**
     * Returns a horizontal row with the edit margins. Its id is a fixed base plus index plus
     * defaultId, and every caller here passes 351 as defaultId.
     */
    public LinearLayout createRowLayout(Context context, int index, int defaultId) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setId(2131297844 + index + defaultId);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams addLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        applyEditMargins(context, addLayoutParams);
        linearLayout.setLayoutParams(addLayoutParams);
        return linearLayout;
    }

    /**
     * Renders a request-side JSON object from the tool's request param summaries.
     * JsonParamMapper.extractValues fills jsonValues: String entries are plain values keyed by
     * param id, and List entries are rows for repeated params. Plain values go into one card,
     * which is added only when at least one was found. Each non-empty row map then gets its own
     * card, filled by addSectionRows.
     */
    public void renderSectionResponse(Context context, JSONObject jsonObject, LinearLayout requestLayout) throws JSONException {

        List<MobileAppToolRequestParamSummary> requestParamsList = new ArrayList<>();
        Map<String, Object> jsonValues = new HashMap<>();

        requestParamsList = toolSectionRepository.findByToolId(toolId);
        List<MobileAppToolRequestParamSummary> nonRepeatedParamsList = new ArrayList<>();
        List<MobileAppToolRequestParamSummary> repeatedParamsList = new ArrayList<>();

        for (MobileAppToolRequestParamSummary fields : requestParamsList) {
            if (fields.getRepetitive()) {
                repeatedParamsList.add(fields);
            } else {
                nonRepeatedParamsList.add(fields);
            }
        }

        Map<String, String> normalValues = new HashMap<>();

        JsonParamMapper.extractValues(jsonObject, requestParamsList, jsonValues, true);

        List<Map<String, String>> sectionValueRows = null;
        for (Map.Entry<String, Object> entry : jsonValues.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // If several List values are present, each one replaces the previous, and HashMap
            // iteration order is unspecified, so only one list is rendered. renderFieldResponse
            // concatenates them instead.
            if (value instanceof String) {
                // It's a normal parameter
                normalValues.put(key, value.toString());
            } else if (value instanceof List) {
                // It's a list of section values
                sectionValueRows = (List<Map<String, String>>) value;
            }
        }

        if (!normalValues.isEmpty()) {
            CardView cardView = new CardView(context);
            LinearLayout.LayoutParams cardViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            cardViewLayoutParams.setMargins(16, 8, 16, 8);
            cardView.setLayoutParams(cardViewLayoutParams);

            LinearLayout fieldsLayout = new LinearLayout(context);
            fieldsLayout.setOrientation(LinearLayout.VERTICAL);

            fieldsLayout.setLayoutParams(cardViewLayoutParams);
            // Every non-repeated param gets a row even when it has no value; bindSectionValue then
            // leaves the value cell blank.
            for (int i = 0; i < nonRepeatedParamsList.size(); i++) {

                MobileAppToolRequestParamSummary param = nonRepeatedParamsList.get(i);
                LinearLayout linearLayout = createRowLayout(this, i, 351);
                String fieldValue = normalValues.get(param.getId() + "");
                String itemArray[] = new String[]{nonRepeatedParamsList.get(i).getParamName(), fieldValue};
                cardView.setRadius(9);
                cardView.setContentPadding(15, 15, 15, 15);
                cardView.setMaxCardElevation(15);
                cardView.setCardElevation(9);

                for (int j = 0; j < itemArray.length; j++) {
                    LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                    cellParams.setMargins(10, 0, 12, 0);
                    String cellData = itemArray[j];
                    if (!TextUtils.isEmpty(cellData))
                        cellData = cellData.replace("\"", "").trim();


                    TextView cellView = new TextView(this);
                    cellView.setId(R.id.cell_view_id + i + j);
                    bindSectionValue(param, j, cellData, cellView);
                    cellView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    linearLayout.addView(cellView, cellParams);

                }
                fieldsLayout.addView(linearLayout);

            }

            cardView.addView(fieldsLayout);

            requestLayout.addView(cardView);
        }

        // Stored in the field because addSectionRows reads rows by index from sectionRows rather
        // than from a parameter.
        sectionRows = sectionValueRows;
        if (sectionRows == null) {
            return;
        }
        for (int i = 0; i < sectionRows.size(); i++) {

            Map<String, String> rowDataMap = sectionRows.get(i);

            // Empty row maps are skipped, so they produce no empty card.
            if (rowDataMap == null || rowDataMap.size() == 0) {
                continue;
            }
            CardView cardView = new CardView(context);
            LinearLayout.LayoutParams cardViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            cardViewLayoutParams.setMargins(16, 8, 16, 8);
            cardView.setLayoutParams(cardViewLayoutParams);
            cardView.setRadius(9);
            cardView.setContentPadding(15, 15, 15, 15);
            cardView.setMaxCardElevation(15);
            cardView.setCardElevation(9);

            LinearLayout sectionLayout = new LinearLayout(context);
            sectionLayout.setLayoutParams(cardViewLayoutParams);
            sectionLayout.setOrientation(LinearLayout.VERTICAL);

            cardView.addView(sectionLayout);
            addSectionRows(sectionLayout, repeatedParamsList, i);

            requestLayout.addView(cardView);

        }

    }

    /**
     * Renders a response object. The main card is built from top-level keys of jsonObject rather
     * than from extracted values: each non-repeated param reads the key named by its
     * filtered-response path when that is set, and otherwise its response path. A param's row is
     * dropped when its key is absent, but the main card is added even with no rows. Repeated
     * params are then rendered per extracted row through addFieldRows.
     */
    public void renderFormResponse(Context context, JSONObject jsonObject, LinearLayout requestLayout) throws JSONException {

        List<MobileAppToolResponseParamSummary> responseParamList = new ArrayList<>();
        Map<String, Object> jsonValues = new HashMap<>();

        responseParamList = toolFieldRepository.getResponseParams(toolId);
        List<MobileAppToolResponseParamSummary> nonRepeatedParamsList = new ArrayList<>();
        List<MobileAppToolResponseParamSummary> repeatedParamsList = new ArrayList<>();

        // Repetitive params feed the section cards below, and the rest fill the main card.
        for (MobileAppToolResponseParamSummary fields : responseParamList) {
            if (fields.getRepetitive()) {
                repeatedParamsList.add(fields);
            } else {
                nonRepeatedParamsList.add(fields);
            }
        }

        Map<String, String> normalValues = new HashMap<>();

        JsonFieldExtractor.extractValues(jsonObject, responseParamList, jsonValues, true, null, null);

        List<Map<String, String>> sectionValueRows = null;
        for (Map.Entry<String, Object> entry : jsonValues.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (value instanceof String) {
                // It's a normal parameter
                normalValues.put(key, value.toString());
            } else if (value instanceof List) {
                // It's a list of section values
                sectionValueRows = (List<Map<String, String>>) value;
            }
        }

        CardView cardView = new CardView(context);
        LinearLayout.LayoutParams cardViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cardViewLayoutParams.setMargins(16, 8, 16, 8);
        cardView.setLayoutParams(cardViewLayoutParams);

        LinearLayout fieldsLayout = new LinearLayout(context);
        fieldsLayout.setOrientation(LinearLayout.VERTICAL);
        fieldsLayout.setLayoutParams(cardViewLayoutParams);

        for (int i = 0; i < nonRepeatedParamsList.size(); i++) {

            MobileAppToolResponseParamSummary param = nonRepeatedParamsList.get(i);
            LinearLayout linearLayout = createRowLayout(this, i, 351);
            String paramValue;
            boolean shouldAddView = true;
            if (!TextUtils.isEmpty(param.getParamValuePathInFilteredResponse())) {
                // The path is used as a single top-level key, so a dotted path such as data.amount
                // matches only a key literally named data.amount.
                if (jsonObject.has(param.getParamValuePathInFilteredResponse())) {
                    paramValue = jsonObject.getString(param.getParamValuePathInFilteredResponse());
                } else {
                    shouldAddView = false;
                    paramValue = "";
                }
            } else {
                if (jsonObject.has(param.getParamValuePathInResponse())) {
                    // getString returns the text form of non-string values, so a nested object
                    // comes back as its JSON text.
                    paramValue = jsonObject.getString(param.getParamValuePathInResponse());
                } else {
                    shouldAddView = false;
                    paramValue = "";
                }
            }
            String itemArray[] = new String[]{nonRepeatedParamsList.get(i).getParamName(), paramValue};
            cardView.setRadius(9);
            cardView.setContentPadding(15, 15, 15, 15);
            cardView.setMaxCardElevation(15);
            cardView.setCardElevation(9);

            for (int j = 0; j < itemArray.length; j++) {
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                cellParams.setMargins(10, 0, 12, 0);
                String cellData = itemArray[j];
                if (!TextUtils.isEmpty(cellData))
                    cellData = cellData.replace("\"", "").trim();


                TextView cellView = new TextView(this);
                cellView.setId(R.id.cell_view_id + i + j);
                cellView.setTag(cellData);
                bindFieldValue(param, j, cellData, cellView);
                cellView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                linearLayout.addView(cellView, cellParams);

            }
            // The row is always built, but it is only attached when the key was found.
            if (shouldAddView) {
                fieldsLayout.addView(linearLayout);
            }

        }

        cardView.addView(fieldsLayout);

        requestLayout.addView(cardView);

        // Unlike renderSectionResponse, empty row maps still get a card here. addFieldRows then
        // adds no rows to it.
        sectionRows = sectionValueRows;
        if (sectionRows == null) {
            return;
        }
        for (int i = 0; i < sectionRows.size(); i++) {

            cardView = new CardView(context);
            cardViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            cardViewLayoutParams.setMargins(16, 8, 16, 8);
            cardView.setLayoutParams(cardViewLayoutParams);
            cardView.setRadius(9);
            cardView.setContentPadding(15, 15, 15, 15);
            cardView.setMaxCardElevation(15);
            cardView.setCardElevation(9);

            fieldsLayout = new LinearLayout(context);
            fieldsLayout.setLayoutParams(cardViewLayoutParams);
            fieldsLayout.setOrientation(LinearLayout.VERTICAL);

            cardView.addView(fieldsLayout);
            addFieldRows(fieldsLayout, repeatedParamsList, i);

            requestLayout.addView(cardView);

        }

    }

    /**
     * Used when the tool's response summary screen type is 2. Values come from JsonFieldExtractor:
     * plain values, keyed by param summary id, fill one card that is added only when at least one
     * exists. Every List found is appended to one row list, so rows from several lists are all
     * rendered, each in its own card via addFieldRows.
     */
    public void renderFieldResponse(Context context, JSONObject jsonObject, LinearLayout requestLayout) throws JSONException {

        List<MobileAppToolResponseParamSummary> responseParamList = new ArrayList<>();
        Map<String, Object> jsonValues = new HashMap<>();

        responseParamList = toolFieldRepository.getResponseParams(toolId);
        List<Map<String, String>> sectionValueRows = new ArrayList<>();
        List<MobileAppToolResponseParamSummary> nonRepeatedParamsList = new ArrayList<>();
        List<MobileAppToolResponseParamSummary> repeatedParamsList = new ArrayList<>();

        for (MobileAppToolResponseParamSummary fields : responseParamList) {
            if (fields.getRepetitive()) {
                repeatedParamsList.add(fields);
            } else {
                nonRepeatedParamsList.add(fields);
            }
        }

        Map<String, String> normalValues = new HashMap<>();

        JsonFieldExtractor.extractValues(jsonObject, responseParamList, jsonValues, true, null, null);

        for (Map.Entry<String, Object> entry : jsonValues.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (value instanceof String) {
                // It's a normal parameter
                normalValues.put(key, value.toString());
            } else if (value instanceof List) {
                // It's a list of section values
                sectionValueRows.addAll((List<Map<String, String>>) value);
            }
        }

        if (!normalValues.isEmpty()) {
            CardView cardView = new CardView(context);
            LinearLayout.LayoutParams cardViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            cardViewLayoutParams.setMargins(16, 8, 16, 8);
            cardView.setLayoutParams(cardViewLayoutParams);

            LinearLayout fieldsLayout = new LinearLayout(context);
            fieldsLayout.setOrientation(LinearLayout.VERTICAL);

            fieldsLayout.setLayoutParams(cardViewLayoutParams);
            for (int i = 0; i < nonRepeatedParamsList.size(); i++) {

                MobileAppToolResponseParamSummary param = nonRepeatedParamsList.get(i);
                LinearLayout linearLayout = createRowLayout(this, i, 351);
                String fieldValue = normalValues.get(param.getSummaryId() + "");
                String itemArray[] = new String[]{nonRepeatedParamsList.get(i).getParamName(), fieldValue};
                cardView.setRadius(9);
                cardView.setContentPadding(15, 15, 15, 15);
                cardView.setMaxCardElevation(15);
                cardView.setCardElevation(9);

                for (int j = 0; j < itemArray.length; j++) {
                    LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                    cellParams.setMargins(10, 0, 12, 0);
                    String cellData = itemArray[j];
                    if (!TextUtils.isEmpty(cellData))
                        cellData = cellData.replace("\"", "").trim();


                    TextView cellView = new TextView(this);
                    cellView.setId(R.id.cell_view_id + i + j);
                    cellView.setTag(cellData);
                    bindFieldValue(param, j, cellData, cellView);
                    cellView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    linearLayout.addView(cellView, cellParams);

                }
                fieldsLayout.addView(linearLayout);

            }

            cardView.addView(fieldsLayout);

            requestLayout.addView(cardView);
        }

        // sectionValueRows starts as an empty list here, so sectionRows cannot be null after this
        // assignment and the loop needs no null check.
        sectionRows = sectionValueRows;
        for (int i = 0; i < sectionRows.size(); i++) {

            CardView cardView = new CardView(context);
            LinearLayout.LayoutParams cardViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            cardViewLayoutParams.setMargins(16, 8, 16, 8);
            cardView.setLayoutParams(cardViewLayoutParams);
            cardView.setRadius(9);
            cardView.setContentPadding(15, 15, 15, 15);
            cardView.setMaxCardElevation(15);
            cardView.setCardElevation(9);

            LinearLayout sectionLayout = new LinearLayout(context);
            sectionLayout.setLayoutParams(cardViewLayoutParams);
            sectionLayout.setOrientation(LinearLayout.VERTICAL);

            cardView.addView(sectionLayout);

            addFieldRows(sectionLayout, repeatedParamsList, i);

            requestLayout.addView(cardView);

        }

    }


    /**
     * Decides whether Initiate and Show Result are enabled and colours their text to match. Both
     * are disabled when forced, when the work is completed, when the tool is locked, when the work
     * cannot be edited, or when the config is inactive and the latest history status is 2.
     * Otherwise, a history row with status 0 enables only Show Result. Any other status, or no
     * history row at all, enables only Initiate.
     */
    private void updateButtonStates(boolean forceDisable) {
        WorkStatusStore workStatusHistoryRepo = WorkStatusStore.getInstance(getApplicationContext());
        boolean isCompleted = workStatusHistoryRepo.isCompleted(localWorkId);
        boolean canEditWork = WorkActivity.canEditWorkById(getApplicationContext(), localWorkId, workTypeId);
        if (isCompleted || toolLocked || !canEditWork || forceDisable) {
            forceDisable = true;

        }


        // Without an application number there is no history row to look up.
        ToolHistoryDto toolHistoryDto = TextUtils.isEmpty(toolIdText) ? null : toolResponseRepository.getToolHistoryByAppId(toolIdText, toolId);
        // The && short-circuit loads the tool config only when a history row exists.
        if (toolHistoryDto != null && !toolConfigRepository.getToolConfig(workToolConfigId).isActive() && toolHistoryDto.getToolStatus() == 2) {
            forceDisable = true;
        }

        if (forceDisable) {
            initiateButton.setEnabled(false);
            showResultButton.setEnabled(false);
            initiateButton.setTextColor(getDisabledTextColor());
            showResultButton.setTextColor(getDisabledTextColor());
        } else {
            if (toolHistoryDto != null) {
                // Status 0 is the state that showPreviousResponse reports as waiting for a
                // response, so only Show Result is offered then.
                boolean isTool = toolHistoryDto.getToolStatus() != 0;
                if (!isTool) {
                    initiateButton.setEnabled(false);
                    showResultButton.setEnabled(true);
                    initiateButton.setTextColor(getDisabledTextColor());
                    showResultButton.setTextColor(getBlackTextColor());
                } else {
                    initiateButton.setEnabled(true);
                    showResultButton.setEnabled(false);
                    initiateButton.setTextColor(getBlackTextColor());
                    showResultButton.setTextColor(getDisabledTextColor());
                }
            } else {
                initiateButton.setEnabled(true);
                showResultButton.setEnabled(false);
                initiateButton.setTextColor(getBlackTextColor());
                showResultButton.setTextColor(getDisabledTextColor());
            }
        }
    }

    /**
     * Appends the client request time in brackets when the history store returns one; otherwise
     * the label is shown without a time.
     */
    private void showPreviousInputLabel() {
        String clientTime = toolResponseRepository.getClientRequestTime(previousInputTime);
        if (TextUtils.isEmpty(clientTime)) {
            previousInputLabel.setText("PREVIOUS INPUT ");
        } else {
            previousInputLabel.setText("PREVIOUS INPUT (" + clientTime + ")");
        }
    }

    /**
     * Loads the stored request for this application number and tool, and renders it with
     * renderSectionResponse into previousInputLayout, replacing earlier views. With no application
     * number or no stored request, the label is hidden and the layout is left as it is. A stored
     * request that is not valid JSON is only logged.
     */
    private void showPreviousInput() {
        previousInputJson = TextUtils.isEmpty(toolIdText) ? null : toolResponseRepository.getRequest(toolIdText, toolId);

        if (TextUtils.isEmpty(previousInputJson) && !TextUtils.isEmpty(toolIdText)) {
            previousInputJson = toolResponseRepository.getRequest(toolIdText, toolId);
        }

        if (TextUtils.isEmpty(previousInputJson)) {
            previousInputLabel.setVisibility(View.GONE);
            return;
        }

        previousInputLabel.setVisibility(View.VISIBLE);
        showPreviousInputLabel();
        previousInputLayout.removeAllViews();

        try {
            JSONObject jsonObject = new JSONObject(previousInputJson);
            renderSectionResponse(this, jsonObject, previousInputLayout);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the stored response for this application number and tool, or a status card. Status -2
     * shows the invalidated card and then still renders any stored response below it. Status 0
     * shows only the waiting card. On other paths, previousResponseLayout is not cleared before
     * rendering, so callers that refresh remove its views first. Initiate's caption becomes
     * Reinitiate once a stored response exists.
     */
    private void showPreviousResponse() {
        // A missing application number means there is no history row. Long.parseLong throws when
        // toolIdText is non-numeric, because the try block begins after this line.
        ToolHistoryDto toolHistory = TextUtils.isEmpty(toolIdText) ? null : toolResponseRepository.findByAppAndToolId(Long.parseLong(toolIdText), toolId);

        if (toolHistory == null) {
            return;
        }

        try {
            if (toolHistory.getToolStatus() == -2) {
                previousResponseLayout.removeAllViews();
                showStatusCard("Tool response is invalidated. Please reinitiate... ", previousResponseLayout);
            } else if (toolHistory.getToolStatus() == 0) {
                previousResponseLayout.removeAllViews();
                showStatusCard("Your tool request is initiated. Waiting for response...", previousResponseLayout);
                return;
            }

            previousResponseJson = toolResponseRepository.getResponse(toolIdText, toolId);

            if (TextUtils.isEmpty(previousResponseJson)) {
                previousResponseJson = toolResponseRepository.getResponse(toolIdText, toolId);
            }

            // With no stored response, the result label is hidden and the caption is reset; any
            // status card drawn above stays.
            if (TextUtils.isEmpty(previousResponseJson)) {
                initiateButton.setText("Initiate");
                previousResultLabel.setVisibility(View.GONE);
                return;
            }
            initiateButton.setText("Reinitiate");

            MobileAppToolDao toolRepo = MobileAppToolDao.getInstance(getApplicationContext());
            MobileAppTool appTool = toolRepo.getToolById(toolId);

            previousResultLabel.setVisibility(View.VISIBLE);
            JSONObject previousResponse = new JSONObject(previousResponseJson);


            // The checks below use the tool loaded in onCreate. Without it nothing more is drawn,
            // although the result label is already visible.
            if (tool == null) {
                return;
            }


            // A response counts as failed when its success key does not hold the expected value,
            // or when the history status is -1. The error card is then shown instead of the
            // response.
            if (!isResponseSuccessful(previousResponse, tool.getSuccessResponseKeyPath(), tool.getSuccessResponseValue())
                    || toolHistory.getToolStatus() == -1) {
                showErrorCard(previousResponse, tool, previousResponseLayout);
                return;
            }

            // An inactive config combined with a status-2 history row locks the tool for this
            // activity. The response is still rendered below.
            if (!toolConfigRepository.getToolConfig(workToolConfigId).isActive() && toolHistory.getToolStatus() == 2) {
                toolLocked = true;
                updateButtonStates(true);
            }


            // A response member holding an object is rendered once, and one holding an array is
            // rendered per element. A response member of any other type renders nothing. Without
            // that member, the whole stored object is rendered. Screen type 2 selects
            // renderFieldResponse; any other value selects renderFormResponse.
            if (previousResponse.has("response")) {
                Object response = previousResponse.get("response");
                if (response instanceof JSONObject) {
                    if (appTool.getResponseSummaryScreenType() == 2) {
                        renderFieldResponse(this, (JSONObject) response, previousResponseLayout);
                    } else {
                        renderFormResponse(this, (JSONObject) response, previousResponseLayout);
                    }
                }

                if (response instanceof JSONArray) {
                    for (int i = 0; i < ((JSONArray) response).length(); i++) {
                        // An element that is not an object throws JSONException, which stops
                        // rendering at that element.
                        JSONObject responseObject = ((JSONArray) response).getJSONObject(i);
                        if (appTool.getResponseSummaryScreenType() == 2) {
                            renderFieldResponse(this, responseObject, previousResponseLayout);
                        } else {
                            renderFormResponse(this, responseObject, previousResponseLayout);
                        }
                    }
                }
            } else {
                if (appTool.getResponseSummaryScreenType() == 2) {
                    renderFieldResponse(this, previousResponse, previousResponseLayout);
                } else {
                    renderFormResponse(this, previousResponse, previousResponseLayout);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * The key is looked up directly on jsonObject, not as a nested path, and the value is compared
     * as text with equals, so case matters. Example: {"status": "OK"} with key status and value OK
     * gives true; the value ok, or a missing key, gives false. getString turns numbers and
     * booleans into text, so true matches the expected value "true".
     */
    private boolean isResponseSuccessful(JSONObject jsonObject, String successResponseKey, String successResponseValue) {
        if (!jsonObject.has(successResponseKey))
            return false;
        try {
            String value = jsonObject.getString(successResponseKey);
            if (value.equals(successResponseValue)) {
                return true;
            }
        } catch (JSONException e) {

        }
        return false;
    }


    /**
     * Handles the result of DynamicToolResponseActivity, which ToolApiCallTask starts with request
     * code 100. On RESULT_OK it saves a new dirty history row with status 2, using the returned
     * TOOL_SELECT_RESPONSE as the response and responseJson as the request, with both times set to
     * now. It then refreshes the buttons, the previous input and the previous response.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        if (responseCode == Activity.RESULT_OK && requestCode == 100) {
            String response = intent.getStringExtra("TOOL_SELECT_RESPONSE");

            ToolHistoryDto latestTool = new ToolHistoryDto();

            latestTool.setWorkSpecId(workTypeId);
            latestTool.setMobileAppToolId(toolId);
            latestTool.setRequest(responseJson);
            latestTool.setResponse(response);
            latestTool.setWorkId(workSpecId);
            latestTool.setClientSideWorkId(localWorkId);
            latestTool.setDirty(true);
            latestTool.setClientRequestTime(new Date());
            latestTool.setClientResponseTime(new Date());
            if (!TextUtils.isEmpty(toolIdText)) {
                // Long.parseLong throws here if the application number is not numeric.
                latestTool.setApplicationId(Long.parseLong(toolIdText));
            }
            latestTool.setToolStatus(2);
            toolResponseRepository.save(latestTool);
            updateButtonStates(false);
            showPreviousInput();
            previousResponseLayout.removeAllViews();
            showPreviousResponse();


        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_summary);

        activityContext = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // getSupportActionBar is assumed to be non-null here, which relies on the layout providing
        // the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        summaryFragment = (RequestSummaryFragment) getSupportFragmentManager().findFragmentById(R.id.RequestSummaryFragment);
        androidx.fragment.app.FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.show(summaryFragment);
        mFragmentTransaction.commit();

        rootLayout = (LinearLayout) findViewById(R.id.toolRequestSummaryRootLayout);
        previousInputLayout = (LinearLayout) findViewById(R.id.toolFormerRequestSummaryRootLayout);
        previousResponseLayout = (LinearLayout) findViewById(R.id.toolFormerResponseSummaryRootLayout);
        previousInputLabel = (TextView) findViewById(R.id.previousInput);
        previousResultLabel = (TextView) findViewById(R.id.previousResult);

        toolFormRepository = ToolRequestParamDao.getInstance(getApplicationContext());
        workStatusHistoryDao = WorkStatusHistoryDao.getInstance(getApplicationContext());
        workItemRepository = FormRepository.getInstance(getApplicationContext());
        formValueRepository = FieldsDao.getInstance(getApplicationContext());
        sectionValueRepository = SectionFieldStore.getInstance(getApplicationContext());
        toolConfigRepository = WorkSpecToolConfigStore.getInstance(getApplicationContext());
        toolSectionRepository = MobileAppToolRequestParamSummaryDao.getInstance(getApplicationContext());
        toolFieldRepository = ToolResponseParamStore.getInstance(getApplicationContext());
        toolResponseRepository = ToolHistoryDao.getInstance(getApplicationContext());
        workRepository = WorksDao.getInstance(getApplicationContext());

        Intent intent = getIntent();
        // Both ids default to 0 when their extra is missing.
        workToolConfigId = intent.getLongExtra("workToolConfigId", 0L);
        localWorkId = intent.getLongExtra("localWorkId", 0L);
        // The tool id, its param summaries and the tool itself all derive from workToolConfigId,
        // so every later lookup depends on this line running first.
        toolId = toolConfigRepository.getToolId(workToolConfigId);
        sectionList = toolSectionRepository.findByToolId(toolId);
        fieldList = toolFieldRepository.getResponseParams(toolId);
        offlineTool = toolConfigRepository.isEnabled(workToolConfigId);
        // workTypeId holds the work's spec id and workSpecId its remote id. They are passed to
        // setWorkSpecId and setWorkId respectively when history rows are saved.
        workTypeId = workRepository.getWorkSpecIdFor(localWorkId);
        workSpecId = workRepository.getRemoteIdById(localWorkId);
        toolIdText = workRepository.getApplicationNumber(localWorkId);
        previousInputTime = TextUtils.isEmpty(toolIdText) ? null : toolResponseRepository.getIdByAppAndTool(toolIdText, toolId);
        MobileAppToolDao tooltypeRepo = MobileAppToolDao.getInstance(getApplicationContext());
        tool = tooltypeRepo.getToolById(toolId);
        syncDoneReceiver = new SyncDoneReceiver();
        syncProgressReceiver = new SyncProgressReceiver();


        showResultButton = (Button) findViewById(R.id.showResult);

        collapseExpandImage = (ImageView) findViewById(R.id.collapseExpandCompletedAcivitiesImg);
        previousInputContainer = (LinearLayout) findViewById(R.id.previousInputLayout);

        // Show Result sets SyncService.sendEnabled, which onStart cleared, and shows the blocking
        // progress dialog. SyncDoneReceiver later dismisses the dialog and reloads the stored
        // input and response.
        showResultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SyncService.sendEnabled = true;

                showLoadingDialog();
                AppUtils.trackScreen(getApplicationContext(), "RequestSummaryAct");
            }
        });

        getSupportActionBar().setTitle(tool.getToolName());

        initiateButton = (Button) findViewById(R.id.intiate);
        initiateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Confirmation is asked only when a previous response has been loaded; otherwise
                // the request starts at once.
                if (TextUtils.isEmpty(previousResponseJson)) {
                    startToolRequest();
                } else {
                    confirmDialog = new AlertDialog.Builder(RequestSummaryActivity.this)
                            .setTitle("Confirmation")
                            .setMessage("Do you really want to reinitiate?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startToolRequest();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    confirmDialog.dismiss();
                                }
                            })
                            .show();

                }
            }


        });

        collapseExpandImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isShown also checks ancestors, so the container counts as hidden whenever one of
                // its parents is hidden.
                if (previousInputContainer.isShown()) {

                    previousInputContainer.setVisibility(View.GONE);
                    collapseExpandImage.setImageResource(R.drawable.ic_navigation_expand_inverse);

                } else {
                    AppUtils.animateExpand(previousInputContainer, getApplicationContext());
                    collapseExpandImage.setImageResource(R.drawable.ic_navigation_collapse_inverse);

                }
            }
        });

        // This runs after both buttons are looked up, because updateButtonStates changes them.
        WorkStatusStore workStatusHistoryRepo = WorkStatusStore.getInstance(getApplicationContext());
        boolean isCompleted = workStatusHistoryRepo.isCompleted(localWorkId);
        if (isCompleted) {
            updateButtonStates(true);
        } else {
            updateButtonStates(false);
        }

        // Rendered after the buttons are set up, because showPreviousResponse changes the Initiate
        // caption and may lock the tool. The input container then starts collapsed.
        showPreviousInput();
        showPreviousResponse();
        previousInputContainer.setVisibility(View.GONE);
        collapseExpandImage.setImageResource(R.drawable.ic_navigation_expand_inverse);

        // Runs on every creation: builds and posts the request, then fills rootLayout with the
        // current summary.
        SubmitToolRequestTask submitToolRequestTask = new SubmitToolRequestTask();
        submitToolRequestTask.execute();
    }

    /**
     * Starts the tool. If the latest history row is unsynced while a sync is running, it only
     * shows a toast. A tool with an advanced form URL opens AdvancedFormActivity and closes this
     * screen; any other tool runs ToolApiCallTask.
     */
    private void startToolRequest() {
        String appId = workRepository.getApplicationNumber(localWorkId);
        // The application number is parsed as a long. A missing value means no history row, and a
        // non-numeric value throws here.
        ToolHistoryDto toolHistoryDto = TextUtils.isEmpty(appId) ? null : toolResponseRepository.findByAppAndToolId(Long.parseLong(appId), tool.getToolId());
        if (toolHistoryDto != null) {
            if (toolHistoryDto.getDirty() && SyncService.isSyncRunning()) {
                Toast.makeText(RequestSummaryActivity.this, "Sync is in progress, please retry after sometime", Toast.LENGTH_LONG).show();
                return;
            }
        }
        if (!TextUtils.isEmpty(tool.getAdvancedFormUrl())) {
            startActivity(AdvancedFormActivity.createAppToolFormIntent(RequestSummaryActivity.this, tool.getAdvancedFormUrl(), tool.getToolId(), localWorkId));
            finish();
        } else {
            ToolApiCallTask toolApiCallTask = new ToolApiCallTask();
            toolApiCallTask.execute();
        }
    }

    /**
     * Fills one cell for param: index 0 is the name label and index 1 the value, styled by the
     * param's display type. Empty text or the literal text null leaves the cell blank, including
     * the label.
     */
    private void bindSectionValue(MobileAppToolRequestParamSummary param, int index, String cellData, TextView cellView) {
        if (TextUtils.isEmpty(cellData) || cellData.trim().equalsIgnoreCase("null")) {
            return;
        }

        if (index == 0) {
            cellView.setText(cellData);
            return;
        }

        // A value starting with # is shown as a colour swatch whatever the configured type. The
        // type is written onto the param object, which is reused for every row of the same list,
        // so later rows of that param keep type 2.
        if (cellData != null && cellData.startsWith("#")) {
            param.setParamValueDisplayType(2);
        }


        cellView.setTag(cellData);

        if (param.getParamValueDisplayType() == 1) {
            cellView.setText(cellData);
        } else if (param.getParamValueDisplayType() == 2) {
            if (index == 1) {
                // Color.parseColor accepts forms such as #RRGGBB and throws
                // IllegalArgumentException otherwise. The run of spaces gives the swatch its
                // width.
                cellView.setBackgroundColor(Color.parseColor(cellData));
                cellView.setText("                ");
            } else {
                cellView.setText(cellData);
            }
        } else if (param.getParamValueDisplayType() == 3
                || param.getParamValueDisplayType() == 4) {
            if (index == 1) {
                cellView.setClickable(true);
                // Types 3 and 4 show a link whose text is the display extra when set, and
                // otherwise the value itself. The value stays the link target either way.
                bindLinkAction(cellView, cellData, param.getDisplayTypeExtra(), param.getParamValueDisplayType());
                if (TextUtils.isEmpty(param.getDisplayTypeExtra())) {
                    cellView.setText(cellData);
                } else {
                    cellView.setText(param.getDisplayTypeExtra());
                }
            } else {
                cellView.setText(cellData);
            }
        } else if (param.getParamValueDisplayType() == 5) {
            cellView.setText(cellData);
            if (index == 1) {
                // Type 5 keeps the current typeface and adds bold to the value cell.
                cellView.setTypeface(cellView.getTypeface(), Typeface.BOLD);
            }
        } else if (param.getParamValueDisplayType() == 6) {
            cellView.setText(cellData);
            // For type 6, the display extra must be a numeric entity field spec id. The value is
            // looked up against that entity's stored label and replaced when a match comes back.
            // Any failure, such as a non-numeric extra, keeps the raw value.
            if (!TextUtils.isEmpty(param.getDisplayTypeExtra())) {
                try {
                    Long entityFieldSpecId = Long.valueOf(param.getDisplayTypeExtra());
                    EntityFieldSpecDao entityFieldSpecDao = EntityFieldSpecDao.getInstance(getApplicationContext());
                    DbQueryHelper dbQueryHelper = DbQueryHelper.getInstance(getApplicationContext());
                    EntitySpecDao entitySpecDao = EntitySpecDao.getInstance(getApplicationContext());
                    String lookupField = entityFieldSpecDao.getIdentifierLabels(entityFieldSpecId);
                    cellData = dbQueryHelper.lookupValue(entitySpecDao.getTitle(entityFieldSpecId), lookupField, null, cellData, entityFieldSpecDao.getStoredLabel(entityFieldSpecId));
                    if (!TextUtils.isEmpty(cellData)) {
                        cellView.setText(cellData);
                    }
                } catch (Exception ex) {

                }
            }
        } else if (param.getParamValueDisplayType() == 7) {
            cellView.setText(cellData);
            if (index == 1) {
                if (!TextUtils.isEmpty(param.getDisplayTypeExtra())) {
                    // Type 7 takes the value's text colour from the display extra, parsed the same
                    // way as a swatch colour.
                    cellView.setTextColor(Color.parseColor(param.getDisplayTypeExtra()));
                }
            }
        } else if (param.getParamValueDisplayType() == 8) {
            cellView.setText(cellData);
        } else if (param.getParamValueDisplayType() == 9) {
            cellView.setText(cellData);
        } else if (param.getParamValueDisplayType() == 10) {
            cellView.setText(cellData);
            if (index == 1) {
                if (!TextUtils.isEmpty(param.getDisplayTypeExtra())) {
                    // Type 10 parses the value with the pattern held in the display extra and
                    // reformats it with the app's date format. A value that does not match the
                    // pattern keeps its raw text.
                    SimpleDateFormat inputFormat = new SimpleDateFormat(param.getDisplayTypeExtra());
                    try {
                        Date inputDate = inputFormat.parse(cellData);
                        String newDate = AppUtils.getDateFormat(getApplicationContext()).format(inputDate);
                        if (!TextUtils.isEmpty(newDate)) {
                            cellView.setText(newDate);
                        }
                    } catch (ParseException e) {

                    }
                }
            }
        }

    }


    /**
     * Response-side twin of bindSectionValue, with the same display-type rules, reading the same
     * settings from a MobileAppToolResponseParamSummary.
     */
    private void bindFieldValue(MobileAppToolResponseParamSummary param, int index, String cellData, TextView cellView) {
        if (TextUtils.isEmpty(cellData) || cellData.trim().equalsIgnoreCase("null")) {
            return;
        }

        if (index == 0) {
            cellView.setText(cellData);
            return;
        }

        // As in bindSectionValue, the switch to type 2 is stored on the shared param object.
        if (cellData != null && cellData.startsWith("#")) {
            param.setParamValueDisplayType(2);
        }


        cellView.setTag(cellData);

        if (param.getParamValueDisplayType() == 1) {
            cellView.setText(cellData);
        } else if (param.getParamValueDisplayType() == 2) {
            if (index == 1) {
                cellView.setBackgroundColor(Color.parseColor(cellData));
                cellView.setText("                ");
            } else {
                cellView.setText(cellData);
            }
        } else if (param.getParamValueDisplayType() == 3
                || param.getParamValueDisplayType() == 4) {
            if (index == 1) {
                cellView.setClickable(true);
                bindLinkAction(cellView, cellData, param.getDisplayTypeExtra(), param.getParamValueDisplayType());
                if (TextUtils.isEmpty(param.getDisplayTypeExtra())) {
                    cellView.setText(cellData);
                } else {
                    cellView.setText(param.getDisplayTypeExtra());
                }
            } else {
                cellView.setText(cellData);
            }
        } else if (param.getParamValueDisplayType() == 5) {
            cellView.setText(cellData);
            if (index == 1) {
                cellView.setTypeface(cellView.getTypeface(), Typeface.BOLD);
            }
        } else if (param.getParamValueDisplayType() == 6) {
            cellView.setText(cellData);
            if (!TextUtils.isEmpty(param.getDisplayTypeExtra())) {
                try {
                    Long entityFieldSpecId = Long.valueOf(param.getDisplayTypeExtra());
                    EntityFieldSpecDao entityFieldSpecDao = EntityFieldSpecDao.getInstance(getApplicationContext());
                    DbQueryHelper dbQueryHelper = DbQueryHelper.getInstance(getApplicationContext());
                    EntitySpecDao entitySpecDao = EntitySpecDao.getInstance(getApplicationContext());
                    String lookupField = entityFieldSpecDao.getIdentifierLabels(entityFieldSpecId);
                    cellData = dbQueryHelper.lookupValue(entitySpecDao.getTitle(entityFieldSpecId), lookupField, null, cellData, entityFieldSpecDao.getStoredLabel(entityFieldSpecId));
                    if (!TextUtils.isEmpty(cellData)) {
                        cellView.setText(cellData);
                    }
                } catch (Exception ex) {

                }
            }
        } else if (param.getParamValueDisplayType() == 7) {
            cellView.setText(cellData);
            if (index == 1) {
                if (!TextUtils.isEmpty(param.getDisplayTypeExtra())) {
                    cellView.setTextColor(Color.parseColor(param.getDisplayTypeExtra()));
                }
            }
        } else if (param.getParamValueDisplayType() == 8) {
            cellView.setText(cellData);
        } else if (param.getParamValueDisplayType() == 9) {
            cellView.setText(cellData);
        } else if (param.getParamValueDisplayType() == 10) {
            cellView.setText(cellData);
            if (index == 1) {
                if (!TextUtils.isEmpty(param.getDisplayTypeExtra())) {
                    SimpleDateFormat inputFormat = new SimpleDateFormat(param.getDisplayTypeExtra());
                    try {
                        Date inputDate = inputFormat.parse(cellData);
                        String newDate = AppUtils.getDateFormat(getApplicationContext()).format(inputDate);
                        if (!TextUtils.isEmpty(newDate)) {
                            cellView.setText(newDate);
                        }
                    } catch (ParseException e) {

                    }
                }
            }
        }


    }

    /**
     * Styles the cell as an underlined link in a fixed colour and opens it on click or when the
     * view gains focus. Type 3 opens MobileReportsActivity with the URL and a title that defaults
     * to PDF. Type 4 builds its intent through IntentFactory, with the tool name as the default
     * title.
     */
    private void bindLinkAction(TextView linkView, String quickLinkUrl, String itemTitle, int linkDisplayType) {
        linkView.setTextColor(0xFF0000EE);
        linkView.setPaintFlags(linkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        linkView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Gaining focus triggers the click handler, so focus alone opens the link.
                    view.performClick();

                }
            }
        });
        linkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.trackEvent("actionClick", "entityView", "From form", getClass().getSimpleName());
                if (linkDisplayType == 3) {
                    Intent intent = new Intent(RequestSummaryActivity.this, MobileReportsActivity.class);
                    if (quickLinkUrl != null) {
                        intent.putExtra("quickLinkUrl", quickLinkUrl);
                    } else {
                        // Falls back to the shown text when no URL was passed in.
                        intent.putExtra("quickLinkUrl", linkView.getText().toString());
                    }
                    intent.putExtra("itemTitle", itemTitle == null ? "PDF" : itemTitle);
                    intent.setAction("action_quick_link");
                    // FLAG_ACTIVITY_NEW_TASK is set on the report intent before it is started.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else if (linkDisplayType == 4) {
                    Intent intent = IntentFactory.createIntent(RequestSummaryActivity.this, quickLinkUrl, itemTitle == null ? tool.getToolName() : itemTitle);

                    startActivity(intent);
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregisters the two receivers registered in onResume, so sync broadcasts reach this screen
     * only while it is resumed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.onActivityPaused(this);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(syncProgressReceiver);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(syncDoneReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Progress broadcasts update the dialog text, and done broadcasts refresh the screen.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(syncProgressReceiver, new IntentFilter("in.dorsanex.effortplus.SYNC_PROCESS"));

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(syncDoneReceiver, new IntentFilter("in.dorsanex.effortplus.SYNC_DONE"));

        AppUtils.setupSync(this);

        EffortApplication.onActivityResumed();

        AppUtils.refreshAppState(getApplicationContext());

        AppUtils.checkForUpdates(getApplicationContext());
    }

    @Override
    protected void onStart()

    {
        super.onStart();
        // sendEnabled is cleared while this activity is started and set again in onStop. The Show
        // Result click also sets it.
        SyncService.sendEnabled = false;

    }

    @Override
    protected void onStop() {
        super.onStop();
        SyncService.sendEnabled = true;
    }


    /**
     * Dismisses any earlier dialog first, so progressDialog refers to a single dialog. The dialog
     * cannot be cancelled by the user; it stays up until a done broadcast or another dismiss call.
     */
    private void showLoadingDialog() {
        try {
            dismissLoadingDialog();
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
        }
    }


    /**
     * Reacts to the end of a sync by dismissing the wait dialog, clearing both history layouts,
     * re-reading the stored input and response, and recomputing the button states.
     */
    class SyncDoneReceiver extends BroadcastReceiver {
        @SuppressLint("LongLogTag")
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                dismissLoadingDialog();
                previousResponseLayout.removeAllViews();
                previousInputLayout.removeAllViews();
                showPreviousInput();
                showPreviousResponse();
                // Until SubmitToolRequestTask has succeeded, responseReceived is false and both
                // buttons are forced off.
                updateButtonStates(!responseReceived);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Copies the broadcast's msg extra into the sync wait dialog, or a default text when the extra
     * is absent. Without an open dialog it does nothing.
     */
    class SyncProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.hasExtra("msg")) {
                    String msg = intent.getStringExtra("msg");
                    if (progressDialog != null) {
                        progressDialog.setMessage(msg);
                    }
                } else {
                    if (progressDialog != null) {
                        progressDialog.setMessage("Please wait...");
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Posts the activity's responseJson to the tool URL and acts on the reply. doInBackground runs
     * off the main thread and only records its outcome in fields. onPostExecute runs on the main
     * thread and shows errors, opens the next screen or saves history. The task keeps its own tool
     * and responseJson; tool is set whenever the result is true, and onPostExecute relies on that.
     */
    public class ToolApiCallTask extends AsyncTask<Void, Void, Boolean> {
        private String responseJson;
        private String errorMessage;
        private MobileAppTool tool;
        private String applicationId;


        @Override
        protected Boolean doInBackground(Void... voids) {
            try {

                ApiResponseDao apiResponseRepo = ApiResponseDao.getInstance(activityContext.getApplicationContext());
                MobileAppToolDao toolRepo = MobileAppToolDao.getInstance(getApplicationContext());
                tool = toolRepo.getToolById(toolId);

                if (tool == null) {
                    errorMessage = "Tools is not found!!";
                    return false;
                }

                SettingsStore settings = SettingsStore.getInstance(getApplicationContext());
                WorksDao workRepo = WorksDao.getInstance((getApplicationContext()));
                Long workId = workRepo.getRemoteIdById(localWorkId);

                String urlString = tool.getToolUrl();

                if (TextUtils.isEmpty(urlString)) {
                    errorMessage = "No Tool Api url found...";
                    return false;
                }

                // Query parameters are the employee id, the tool id, the work's remote id (or an
                // empty string when there is none) and the config id. applicationId is added only
                // when the work has one.
                Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon()
                        .appendQueryParameter("empId", settings.getString("employeeId"))
                        .appendQueryParameter("toolId", tool.getToolId() + "")
                        .appendQueryParameter("workId", workId != null ? String.valueOf(workId) : "")
                        .appendQueryParameter("workSpecToolConfigId", String.valueOf(workToolConfigId));
                applicationId = workRepo.getApplicationNumber(localWorkId);
                if (!TextUtils.isEmpty(applicationId)) {
                    uriBuilder.appendQueryParameter("applicationId", applicationId);
                }

                AppUtils.appendAuthParams(getApplicationContext(), uriBuilder, true);

                Uri uri = uriBuilder.build();

                // The reply kept by SubmitToolRequestTask; the same text is handed to signUrl and
                // posted as the body.
                String jsonData = RequestSummaryActivity.this.responseJson;
                String unsignedUrl = uri.toString();

                String signedUrl = AppUtils.signUrl(unsignedUrl, jsonData);
                // The signed URL is saved under a fixed key, and a successful body is saved the
                // same way below.
                apiResponseRepo.saveResponse("key_mf_user_request_service_url", signedUrl);

                okhttp3.OkHttpClient client = AppUtils.createHttpClient(activityContext.getApplicationContext());
                okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
                builder.url(signedUrl);

                loadCachedItems(builder, toolId);

                okhttp3.RequestBody apiBody = okhttp3.RequestBody.create(SyncService.JSON, jsonData);
                builder.post(apiBody);
                okhttp3.Request request = builder.build();

                okhttp3.Response response = client.newCall(request).execute();

                if (response.code() == 200) {
                    // string() reads the whole body and closes it, so the body cannot be read a
                    // second time.
                    responseJson = response.body().string();
                    apiResponseRepo.saveResponse("key_mf_user_request_service_response_json", responseJson);

                    JSONTokener tokenizer = new JSONTokener(responseJson);
                    // nextValue allows the reply to be an array or a plain value. Only a JSON
                    // object can count as success; anything else falls through to false with no
                    // error message.
                    Object responseObject = tokenizer.nextValue();

                    if (responseObject instanceof JSONObject) {
                        JSONObject jsonResponse = (JSONObject) responseObject;

                        if (!isResponseSuccessful(jsonResponse, tool.getSuccessResponseKeyPath(), tool.getSuccessResponseValue())) {
                            // If the error key is missing, getString throws, and the catch below
                            // turns the exception text into the message.
                            errorMessage = jsonResponse.getString(tool.getErrorMessageResponseKey());
                            return false;
                        }

                        return true;


                    }


                } else {
                    // A non-200 reply is closed, and the task returns false with neither
                    // errorMessage nor responseJson set, so onPostExecute shows the generic
                    // message.
                    response.close();
                }
            } catch (Throwable e) {
                // Any failure, including network errors, becomes a false result whose message is
                // the throwable's text.
                errorMessage = e.toString();
                return false;
            }

            return false;
        }


        @Override
        protected void onPostExecute(Boolean success) {


            if (taskProgressDialog != null && taskProgressDialog.isShowing()) {
                taskProgressDialog.cancel();
                taskProgressDialog = null;
            }

            // An error message is shown without touching the buttons; the other two cases refresh
            // them with updateButtonStates(false). A 200 reply that is not a JSON object reaches
            // the second branch and is shown raw.
            if (!success) {
                if (!TextUtils.isEmpty(errorMessage)) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                } else if (!TextUtils.isEmpty(responseJson)) {
                    Toast.makeText(getApplicationContext(), responseJson, Toast.LENGTH_LONG).show();
                    updateButtonStates(false);
                } else {
                    Toast.makeText(getApplicationContext(), "Some unexpected error occurred. Please contact technical support", Toast.LENGTH_LONG).show();
                    updateButtonStates(false);
                }
            } else {
                if (tool.getToolType() == 4) {

                    String redirectUrl = "";
                    String paramString = "";

                    try {
                        JSONObject jsonResponse = new JSONObject(responseJson);

                        // Both url and paramString are required. If either is missing, getString
                        // throws, the catch returns, and nothing more happens after the dialog was
                        // closed.
                        redirectUrl = jsonResponse.getString("url");
                        paramString = jsonResponse.getString("paramString");

                        Boolean shouldUseHtmlPage = SettingsStore.getInstance(getApplicationContext())
                                .getBoolean("key_should_load_irr_using_html", false);

                        String htmlFormCode = "";
                        if (shouldUseHtmlPage) {
                            // The HTML page needs paramJson. Without it the flag passed on is
                            // false and htmlFormCode stays empty.
                            if (jsonResponse.has("paramJson")) {

                                JSONObject jsonParams = jsonResponse.getJSONObject("paramJson");
                                htmlFormCode = buildIrrHtmlForm(redirectUrl, jsonParams);
                            } else {
                                shouldUseHtmlPage = false;
                            }
                        }

                        // An existing history row for this application number gets setProcessTool
                        // with 0, and its dirty flag is cleared if set.
                        if (!TextUtils.isEmpty(applicationId)) {
                            ToolHistoryDto toolHistoryDto = toolResponseRepository.findByAppAndToolId(Long.parseLong(applicationId), tool.getToolId());
                            if (toolHistoryDto != null) {
                                toolResponseRepository.setProcessTool(toolHistoryDto.getLocalId(), 0);
                            }
                            if (toolHistoryDto != null && toolHistoryDto.getDirty() != null && toolHistoryDto.getDirty()) {
                                toolResponseRepository.setDirty(toolHistoryDto.getLocalId(), false);
                            }
                        }

                        Intent intent = new Intent(RequestSummaryActivity.this, MobileReportsActivity.class);
                        intent.putExtra("quickLinkUrl", redirectUrl);
                        intent.putExtra("postData", paramString);
                        intent.putExtra("itemTitle", "IRR Calculator");
                        intent.putExtra("htmlCode", htmlFormCode);
                        intent.putExtra("shouldLoadIRRUsingHtmlPage", shouldUseHtmlPage);
                        intent.setAction("action_irr");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(intent);
                        // This screen closes once the report screen is started.
                        finish();
                    } catch (Exception e) {
                        return;
                    }


                } else if (tool.getResponseSummaryScreenType() == 3) {
                    // Screen type 3 hands the reply, the request and the success rule to
                    // DynamicToolResponseActivity. Its result comes back through onActivityResult
                    // with request code 100.
                    Intent fallbackFormFillingIntent = DynamicToolResponseActivity.newIntent(RequestSummaryActivity.this, toolId, null,
                            responseJson, workTypeId, localWorkId, workSpecId, RequestSummaryActivity.this.responseJson,
                            tool.getSuccessResponseKeyPath(),
                            tool.getSuccessResponseValue());
                    startActivityForResult(fallbackFormFillingIntent, 100);
                } else {
                    // When offlineTool is false, a dirty history row with status 2 is built here
                    // from the request and the reply. Otherwise the row is parsed from the reply's
                    // response object.
                    if (!offlineTool) {
                        ToolHistoryDto latestTool = new ToolHistoryDto();

                        latestTool.setWorkSpecId(workTypeId);
                        latestTool.setMobileAppToolId(toolId);
                        latestTool.setRequest(RequestSummaryActivity.this.responseJson);
                        latestTool.setResponse(responseJson);
                        latestTool.setWorkId(workSpecId);
                        latestTool.setClientSideWorkId(localWorkId);
                        latestTool.setDirty(true);
                        latestTool.setClientRequestTime(new Date());
                        if (!TextUtils.isEmpty(toolIdText)) {
                            latestTool.setApplicationId(Long.parseLong(toolIdText));
                        }
                        latestTool.setToolStatus(2);
                        toolResponseRepository.save(latestTool);
                    } else {
                        try {
                            JSONObject toolJsonObject = new JSONObject(responseJson);
                            // A reply without a response object throws here; nothing is saved, but
                            // the refresh below still runs.
                            JSONObject toolResponseJson = toolJsonObject.getJSONObject("response");
                            ToolHistoryDto latestTool = null;
                            latestTool = ToolHistoryDto.fromJson(toolResponseJson, getApplicationContext());
                            if (latestTool != null) {
                                toolResponseRepository.save(latestTool);
                            }

                        } catch (Exception e) {

                        }
                    }


                    // The buttons are refreshed first, then the stored input and response are
                    // re-read. The response layout is cleared because showPreviousResponse appends
                    // to it.
                    updateButtonStates(false);

                    showPreviousInput();
                    previousResponseLayout.removeAllViews();
                    showPreviousResponse();
                }


            }
        }

        /**
         * Runs on the main thread before doInBackground, so the blocking dialog is up before any
         * network work starts. It overwrites taskProgressDialog, so only the latest task's dialog
         * is tracked.
         */
        @Override
        protected void onPreExecute() {
            taskProgressDialog = new ProgressDialog(RequestSummaryActivity.this);
            taskProgressDialog.setMessage("Please wait...");
            taskProgressDialog.setCancelable(false);
            taskProgressDialog.setCanceledOnTouchOutside(false);
            taskProgressDialog.show();
        }
    }

    /**
     * Builds the request with buildRequestJson and posts it to the tool's service URL. On success
     * it keeps the reply's response member in the activity's responseJson and renders it into
     * rootLayout. Unlike ToolApiCallTask, workId falls back to the local work id when there is no
     * remote id, and failures are reported only as a network issue or an unknown issue.
     */
    public class SubmitToolRequestTask extends AsyncTask<Void, Void, Boolean> {
        private String responseJson;
        private String errorMessage;
        private MobileAppTool tool;

        private JSONArray sectionsArray;

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                ApiResponseDao apiResponseRepo = ApiResponseDao.getInstance(activityContext.getApplicationContext());

                MobileAppToolDao toolRepo = MobileAppToolDao.getInstance(getApplicationContext());
                tool = toolRepo.getToolById(toolId);

                if (tool == null) {
                    errorMessage = "Tools is not found!!";
                    return false;
                }

                SettingsStore settings = SettingsStore.getInstance(getApplicationContext());
                WorksDao workRepo = WorksDao.getInstance((getApplicationContext()));
                Long workId = workRepo.getRemoteIdById(localWorkId);

                Uri.Builder uriBuilder = Uri.parse(tool.getServiceUrl()).buildUpon()
                        .appendQueryParameter("empId", settings.getString("employeeId"))
                        .appendQueryParameter("toolId", tool.getToolId() + "")
                        .appendQueryParameter("workId", workId != null ? String.valueOf(workId) : String.valueOf(localWorkId))
                        .appendQueryParameter("workSpecToolConfigId", String.valueOf(workToolConfigId));
                if (!TextUtils.isEmpty(workRepo.getApplicationNumber(localWorkId))) {
                    uriBuilder.appendQueryParameter("applicationId", workRepo.getApplicationNumber(localWorkId));
                }

                AppUtils.appendAuthParams(getApplicationContext(), uriBuilder, true);

                Uri uri = uriBuilder.build();

                // buildRequestJson performs its database lookups here, on the background thread.
                String requestJson = buildRequestJson(workToolConfigId, localWorkId).toString();

                String unsignedUrl = uri.toString();

                String signedUrl = AppUtils.signUrl(unsignedUrl, requestJson);
                apiResponseRepo.saveResponse("key_mf_user_request_service_url", signedUrl);

                // Make the http request
                okhttp3.OkHttpClient client = AppUtils.createHttpClient(activityContext.getApplicationContext());
                okhttp3.Request.Builder builder = new okhttp3.Request.Builder();

                builder.url(signedUrl);

                loadCachedItems(builder, toolId);

                okhttp3.RequestBody apiBody = okhttp3.RequestBody.create(SyncService.JSON, requestJson);
                builder.post(apiBody);

                okhttp3.Request request = builder.build();

                okhttp3.Response response = client.newCall(request).execute();

                if (response.code() == 200) {
                    responseJson = response.body().string();
                    apiResponseRepo.saveResponse("key_mf_user_request_service_response_json", responseJson);
                    JSONTokener tokenizer = new JSONTokener(responseJson);
                    Object responseObject = tokenizer.nextValue();


                    if (responseObject instanceof JSONObject) {
                        JSONObject jsonResponse = (JSONObject) responseObject;

                        if (!isResponseSuccessful(jsonResponse, tool.getSuccessResponseKeyPath(), tool.getSuccessResponseValue())) {
                            errorMessage = jsonResponse.getString(tool.getErrorMessageResponseKey());
                            return false;
                        }


                        return true;
                    }


                } else {
                    response.close();
                }
            } catch (IOException e) {
                // An IOException from the call or the body read maps to the network message.
                // Everything else, including a NumberFormatException from buildRequestJson, maps
                // to the unknown one.
                errorMessage = "Failed due to network issue";
                return false;
            } catch (Throwable e) {
                errorMessage = "Failed due to unknown issue";
                return false;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            if (taskProgressDialog != null && taskProgressDialog.isShowing()) {
                taskProgressDialog.cancel();
                taskProgressDialog = null;
            }

            if (!success) {
                if (!TextUtils.isEmpty(errorMessage)) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                    // Every failure path disables both buttons, so Initiate cannot run without a
                    // reply to post.
                    updateButtonStates(true);
                } else if (!TextUtils.isEmpty(responseJson)) {
                    Toast.makeText(getApplicationContext(), responseJson, Toast.LENGTH_LONG).show();
                    updateButtonStates(true);
                } else {
                    Toast.makeText(getApplicationContext(), "Some unexpected error occurred. Please contact technical support", Toast.LENGTH_LONG).show();
                    updateButtonStates(true);
                }
            } else {

                responseReceived = true;
                try {
                    JSONObject jsonObject = new JSONObject(responseJson);
                    // get throws when response is absent, which skips the rest of this block.
                    // Otherwise the member's text becomes the body for ToolApiCallTask and is
                    // parsed again as the object to render.
                    RequestSummaryActivity.this.responseJson = jsonObject.get("response").toString();
                    jsonObject = new JSONObject(RequestSummaryActivity.this.responseJson);


                    // getString throws when sections is absent, so renderSectionResponse runs only
                    // for replies that carry a sections member.
                    String sectionsString = jsonObject.getString("sections");
                    JSONTokener tokenizer = new JSONTokener(sectionsString);
                    Object sectionObject = tokenizer.nextValue();
                    if (sectionObject instanceof JSONArray) {
                        sectionsArray = (JSONArray) sectionObject;
                    }
                    renderSectionResponse(RequestSummaryActivity.this, jsonObject, rootLayout);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                for (MobileAppToolRequestParamSummary param : sectionList) {
                    try {
                        JSONObject requestJsonObject = new JSONObject(RequestSummaryActivity.this.responseJson);
                        String paramName = param.getParamName();
                        String paramJson = param.getParamValuePathInRequest();

                        String paramValue = null;
                        if (requestJsonObject.has(paramJson))
                            paramValue = requestJsonObject.has(paramJson) ? requestJsonObject.getString(paramJson) : null;


                        if (TextUtils.isEmpty(paramValue)) {
                            if (!TextUtils.isEmpty(param.getParamDefaultValue())) {
                                paramValue = param.getParamDefaultValue();

                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Without a non-empty sections array, the method stops here.
                if (sectionsArray == null || sectionsArray.length() == 0) {
                    return;
                }
                for (int j = 0; j < sectionsArray.length(); j++) {
                    for (MobileAppToolRequestParamSummary param : sectionList) {
                        try {
                            JSONObject jsonObject = sectionsArray.getJSONObject(j);
                            String paramName = param.getParamName();
                            String[] paramJsonArray = param.getParamValuePathInRequest().split("\\.");

                            // Params whose request path has no dot are skipped for every section.
                            if (paramJsonArray.length == 1) {
                                continue;
                            }

                            String paramValue = null;
                            // Only the second segment of the request path is used as the key
                            // inside each section object; for example, sections.qty reads qty.
                            if (jsonObject.has(paramJsonArray[1]))
                                paramValue = jsonObject.has(paramJsonArray[1]) ? jsonObject.getString(paramJsonArray[1]) : null;


                            if (TextUtils.isEmpty(paramValue)) {
                                if (!TextUtils.isEmpty(param.getParamDefaultValue())) {
                                    paramValue = param.getParamDefaultValue();

                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }


            }
        }


        /**
         * Same dialog setup as in ToolApiCallTask, sharing the taskProgressDialog field with it.
         */
        @Override
        protected void onPreExecute() {
            taskProgressDialog = new ProgressDialog(RequestSummaryActivity.this);
            taskProgressDialog.setMessage("Please wait...");
            taskProgressDialog.setCancelable(false);
            taskProgressDialog.setCanceledOnTouchOutside(false);
            taskProgressDialog.show();
        }
    }

}

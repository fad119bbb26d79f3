/*
 * Shows the JSON response of a mobile app tool, passed in through the launching intent, and lets
 * the user pick a result, save it as a tool history record and optionally open a work form.
 * onCreate reads the extras, loads the tool settings and work spec, and checks the response
 * against the tool's success key. A JSON array under "response" is listed by EntryResponseAdapter.
 * A JSON object goes to renderTable, which adds single-value fields as fixed rows and hands one
 * repeated group to MapResponseAdapter. Both adapters, in radio mode, write the chosen row's JSON
 * into the shared selectedValue field. The proceed and create buttons read selectedValue and pass
 * it to saveResponse.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.dao.EntityFieldSpecDao;
import in.dorsanex.effortplus.dao.DbQueryHelper;
import in.dorsanex.effortplus.dao.EntitySpecDao;
import in.dorsanex.effortplus.dao.MobileAppToolDao;
import in.dorsanex.effortplus.dao.ToolHistoryDao;
import in.dorsanex.effortplus.dao.ToolResponseParamStore;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorkSpecToolConfigStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.JsonFieldExtractor;
import in.dorsanex.effortplus.model.MobileAppTool;
import in.dorsanex.effortplus.model.MobileAppToolResponseParamSummary;
import in.dorsanex.effortplus.model.ToolHistoryDto;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.siemens.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A screen for one tool response. Callers should build its intent with newIntent so that every
 * extra key matches what onCreate reads.
 */
public class DynamicToolResponseActivity extends AppCompatActivity {

    private static final String TAG = DynamicToolResponseActivity.class.getSimpleName();
    /**
     * The extra keys below are written by newIntent and read back in onCreate under the same
     * names.
     */
    public static final String TOOL_ID_EXTRA = "DynamicToolResponseActivity.TOOL_ID_EXTRA";
    public static final String TOOL_RESPONSE_ID_EXTRA = "DynamicToolResponseActivity.TOOL_RESPONSE_ID_EXTRA";
    public static final String TOOL_RESPONSE_JSON_EXTRA = "DynamicToolResponseActivity.TOOL_RESPONSE_JSON_EXTRA";

    public static final String WORK_SPEC_ID_EXTRA = "DynamicToolResponseActivity.WORK_SPEC_ID_EXTRA";

    public static final String LOCAL_WORK_ID_EXTRA = "DynamicToolResponseActivity.LOCAL_WORK_ID_EXTRA";

    public static final String REMOTE_WORK_ID_EXTRA = "DynamicToolResponseActivity.REMOTE_WORK_ID_EXTRA";

    /**
     * These three keys carry no class prefix. They must still match between newIntent and
     * onCreate.
     */
    public static final String REQUEST_JSON_EXTRA = "REQUEST_JSON_EXTRA";

    public static final String SUCCESS_RESPONSE_KEY_PATH_EXTRA = "SUCCESS_RESPONSE_KEY_PATH_EXTRA";
    public static final String SUCCESS_RESPONSE_VALUE_EXTRA = "SUCCESS_RESPONSE_VALUE_EXTRA";

    /**
     * The responseSummaryScreenType value that makes both adapters show a radio button on each
     * row, so that the user can choose one row.
     */
    private static final int displayResponseFilterRadioButton =3;
    /**
     * The display type that bindCell switches a field summary to when a value parses as a colour.
     * It matches the "== 2" branch there.
     */
    private static final int DISPLAY_COLUMN_COLOUR = 2;


    private Long toolId;
    private Long toolResponseId;
    /**
     * The raw response text from the intent. onCreate parses it once.
     */
    private String responseJson;
    /**
     * This is 0 when the caller gave no work spec. onCreate then falls back to the spec configured
     * for the tool.
     */
    private Long workSpecId;
    /**
     * 0 means no existing local work. This decides which button layout onCreate shows, and whether
     * saveResponse links the history record to a work.
     */
    private Long localWorkId;
    private MobileAppTool toolSettings;
    /**
     * requestJson is stored as the request of the saved history record. successKeyPath and
     * successValue are passed on to JsonFieldExtractor in renderTable.
     */
    private String requestJson, successKeyPath, successValue;

    private ToolResponseParamStore toolResponseParamStore;

    private Context appContext;

    private Button proceedButton;

    private LinearLayout titlesLayout;
    private MobileAppToolDao mobileAppToolDao;
    private RecyclerView recyclerView;
    private TextView emptyText;

    /**
     * The JSON text of the row the user chose. It is set by parseResponseRows for summary type 1,
     * or by an adapter's radio listener. While it is empty, both action buttons only show a toast.
     */
    private String selectedValue;

    private Button createLeadButton, cancelButton, reApplyButton;
    private LinearLayout buttonLayout, createLeadLayout;

    /**
     * Opens WorkActivity in edit mode for a new work (_id 0, written as a long literal so the
     * extra is stored as a long). It passes the work spec and the history row id that saveResponse
     * returned.
     */
    private void openEditWork(long toolHistoryId){
        Intent intent = new Intent(this, WorkActivity.class);
        intent.putExtra("_id", 0l);
        intent.putExtra("workSpecId", workSpecId);
        intent.putExtra("editMode", true);
        intent.putExtra("toolHistoryId", toolHistoryId);
        // By default open workActivity with global search
        intent.putExtra("globalSearchEnabled", true);
        startActivity(intent);
    }

    /**
     * Wraps one element of the response array together with the tool id and the history id, so
     * that the adapter can resolve titles and the selected JSON.
     */
    private DynamicToolResponse buildResponseRow(Long mobileAppToolId, JSONObject jsonObject, Long toolHistoryId) {
        DynamicToolResponse response = new DynamicToolResponse();
        response.setMobileAppToolId(mobileAppToolId);
        response.setResponseJson(jsonObject);
        response.setToolHistoryId(toolHistoryId);
        return response;
    }

    /**
     * Reads the error message from the response at the key path the tool configures. onCreate
     * shows it in emptyText when the success check fails.
     */
    private String getResponseSummary(JSONObject errorResponse, MobileAppTool toolSettings) {
        return AppUtils.getJsonString(errorResponse, toolSettings.getErrorMessageResponseKey());
    }

    /**
     * Throws IllegalArgumentException when the response text is empty or the tool id is null, so
     * the screen always has something to parse. Other ids may be null. Such an id is stored as a
     * null extra, and getLongExtra in onCreate then returns its default of 0.
     */
    public static Intent newIntent(Context packageContext, Long mobileAppToolId, Long toolResponseId,
                                   String toolResponseJson, Long workSpecId, Long localWorkId, Long remoteWorkId,
                                   String requestJson, String successKeyPath, String successValue) {
        if (TextUtils.isEmpty(toolResponseJson) || mobileAppToolId == null)
            throw new IllegalArgumentException("Invalid parms mobileAppToolId: " + mobileAppToolId +
                    ", responseJson: " + toolResponseJson);

        Intent intent = new Intent(packageContext, DynamicToolResponseActivity.class);
        intent.putExtra(TOOL_ID_EXTRA, mobileAppToolId);
        intent.putExtra(TOOL_RESPONSE_ID_EXTRA, toolResponseId);
        intent.putExtra(TOOL_RESPONSE_JSON_EXTRA, toolResponseJson);
        intent.putExtra(WORK_SPEC_ID_EXTRA, workSpecId);
        intent.putExtra(LOCAL_WORK_ID_EXTRA, localWorkId);
        intent.putExtra(REMOTE_WORK_ID_EXTRA, remoteWorkId);
        intent.putExtra(REQUEST_JSON_EXTRA, requestJson);
        intent.putExtra(SUCCESS_RESPONSE_KEY_PATH_EXTRA, successKeyPath);
        intent.putExtra(SUCCESS_RESPONSE_VALUE_EXTRA, successValue);
        return intent;
    }

    /**
     * Builds one row per array element, each tagged with toolId and toolResponseId. When the
     * screen type is 1, it stops after the first element and stores that element in selectedValue,
     * so the buttons work without a radio choice. Example: three elements with type 1 give a
     * one-item list and the first element's JSON. An empty array gives an empty list and leaves
     * selectedValue as it was.
     */
    private List<DynamicToolResponse> parseResponseRows(JSONArray responseArray) throws JSONException {
        List<DynamicToolResponse> responseList = new ArrayList<>();
        JSONObject responseJsonObject;
        Integer summaryType = toolSettings.getResponseSummaryScreenType();
        for (int index = 0; index < responseArray.length(); index += 1) {
            responseJsonObject = responseArray.getJSONObject(index);
            DynamicToolResponse response = buildResponseRow(toolId, responseJsonObject, toolResponseId);
            responseList.add(response);
            if (summaryType == 1) {
                selectedValue = response.getResponseJson().toString();
                break;
            }
        }
        return responseList;
    }

    /**
     * Treats keyPath as a single top-level key, not a nested path. A missing key gives false. The
     * org.json getString call coerces non-string values, so {"status":1} matches an expected value
     * of "1".
     */
    private static boolean hasJsonValue(JSONObject jsonObject, String keyPath, String expectedValue) throws JSONException {
        return jsonObject.has(keyPath) && jsonObject.getString(keyPath).equals(expectedValue);
    }

    /**
     * Makes a value cell look and act like a link. It must run after the cell's tag is set,
     * because the click handler reads the target from the tag.
     */
    private void styleAsLink(final TextView textView) {
        textView.setTextColor(0xFF0000EE);
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Gaining focus clicks the view, so moving focus onto the link opens it at once.
                if(hasFocus) {
                    view.performClick();
                }
            }
        });

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.trackAction("actionClick", "entityView", "From form",
                        getClass().getSimpleName());
                Intent intent = new Intent(DynamicToolResponseActivity.this, MobileReportsActivity.class);
                // The tag holds the raw cell value that bindCell stored. The link therefore opens
                // that value even when the visible text is the field's displayTypeExtra label.
                intent.putExtra("quickLinkUrl", textView.getTag().toString());
                intent.putExtra("itemTitle", "PDF");
                intent.setAction("action_quick_link");
                // The intent is started with FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

    }
    
    /**
     * Fills one cell of a label/value row. Index 0 is the label and index 1 is the value. The
     * value's look is chosen by the summary's display type: 1 plain, 2 colour swatch, 3 or 4 link,
     * 5 bold, 6 entity lookup, 7 coloured text, 8 or 9 plain, 10 reformatted date. renderTable and
     * MapResponseAdapter share this method.
     */
    private void bindCell(MobileAppToolResponseParamSummary fieldSummary, int cellIndex, String cellText, TextView cellView) {

        // Empty text, or the word null in any letter case after trimming, leaves the view blank
        // with no tag or formatting.
        if (TextUtils.isEmpty(cellText) || cellText.trim().equalsIgnoreCase("null")){
            return;
        }
        // The label column is shown as it is, whatever the display type.
        if (cellIndex == 0){
            cellView.setText(cellText);
            return;
        }
        // Any value that starts with "#" and parses as a colour switches this field summary to
        // colour display. The change is made on the shared object, so it also applies to the
        // field's later cells and rows.
        if (cellText != null && cellText.startsWith("#")){
            try {
                Color.parseColor(cellText);
                fieldSummary.setParamValueDisplayType(DISPLAY_COLUMN_COLOUR);
            } catch (IllegalArgumentException e) {
            }
        }
        // Stores the raw value before any branch changes the visible text. styleAsLink later reads
        // it from here.
        cellView.setTag(cellText);
        if (fieldSummary.getParamValueDisplayType() == 1) {
            cellView.setText(cellText);
        } else if (fieldSummary.getParamValueDisplayType() == 2) {
            // Color.parseColor throws IllegalArgumentException on a value it cannot read. Such a
            // value is shown as plain text. The blank text gives the coloured cell some width.
            try {
                cellView.setBackgroundColor(Color.parseColor(cellText));
                cellView.setText("                ");
            } catch (IllegalArgumentException e) {
                cellView.setText(cellText);
            }
        } else if (fieldSummary.getParamValueDisplayType() == 3 || fieldSummary.getParamValueDisplayType() == 4) {
            // Only the value column becomes a link. Example: type 3 with extra "View PDF" and
            // value "rep-17" shows "View PDF" and opens "rep-17". With no extra, the value itself
            // is shown.
            if (cellIndex == 1) {
                cellView.setClickable(true);
                styleAsLink(cellView);
                String newCellText = TextUtils.isEmpty(fieldSummary.getDisplayTypeExtra()) ?
                        cellText : fieldSummary.getDisplayTypeExtra();
                cellView.setText(newCellText);
            } else {
                cellView.setText(cellText);
            }
        } else if (fieldSummary.getParamValueDisplayType() == 5) {
            cellView.setText(cellText);
            // Only the value column is bolded. The label keeps its typeface.
            if (cellIndex == 1) {
                cellView.setTypeface(cellView.getTypeface(), Typeface.BOLD);
            }
        } else if (fieldSummary.getParamValueDisplayType() == 6) {
            cellView.setText(cellText);
            // The extra holds an entity spec id. A non-numeric extra makes Long.valueOf throw. The
            // catch below absorbs that, and the raw value set just above stays.
            if (!TextUtils.isEmpty(fieldSummary.getDisplayTypeExtra())) {
                try {
                    Long entitySpecId = Long.valueOf(fieldSummary.getDisplayTypeExtra());
                    EntityFieldSpecDao entityFieldSpecRepo = EntityFieldSpecDao.getInstance(getApplicationContext());
                    DbQueryHelper dbQueryHelper = DbQueryHelper.getInstance(getApplicationContext());
                    EntitySpecDao entitySpecRepo = EntitySpecDao.getInstance(getApplicationContext());

                    String identifierLabels = entityFieldSpecRepo.getIdentifierLabels(entitySpecId);
                    String entityTableName = entitySpecRepo.getTitle(entitySpecId);
                    String filterClause = null;
                    String fieldName = entityFieldSpecRepo.getStoredLabel(entitySpecId);
                    String value = cellText;

                    // Passes the entity title as the table name, the identifier labels, no filter,
                    // the cell value and the stored label. The result replaces the text only when
                    // it is non-empty.
                    String mapValue = dbQueryHelper.lookupValue(entityTableName, identifierLabels, filterClause, value, fieldName);
                    if (!TextUtils.isEmpty(mapValue)) {
                        cellView.setText(mapValue);
                    }
                } catch (Exception e) {

                }
            }
        } else if (fieldSummary.getParamValueDisplayType() == 7) {
            cellView.setText(cellText);
            // The extra is a colour string that Color.parseColor reads, such as #RRGGBB. It sets
            // only the value column's text colour.
            if (cellIndex == 1 && !TextUtils.isEmpty(fieldSummary.getDisplayTypeExtra())) {
                cellView.setTextColor(Color.parseColor(fieldSummary.getDisplayTypeExtra()));
            }
        } else if (fieldSummary.getParamValueDisplayType() == 8) {
            cellView.setText(cellText);
        } else if (fieldSummary.getParamValueDisplayType() == 9) {
            cellView.setText(cellText);
        } else if (fieldSummary.getParamValueDisplayType() == 10) {
            cellView.setText(cellText);
            // The extra is the SimpleDateFormat pattern of the incoming value. Example: with extra
            // "yyyy-MM-dd", a value in that form is parsed and re-shown in the app's date format
            // from AppUtils. A value that does not match throws ParseException, and the raw text
            // stays.
            if (cellIndex == 1 && !TextUtils.isEmpty(fieldSummary.getDisplayTypeExtra())) {
                SimpleDateFormat df = new SimpleDateFormat(fieldSummary.getDisplayTypeExtra());
                try {
                    Date date = df.parse(cellText);
                    DateFormat appFormat = AppUtils.getDateFormat(getApplicationContext());
                    String newCellText = appFormat.format(date);
                    if (!TextUtils.isEmpty(newCellText)) {
                        cellView.setText(newCellText);
                    }
                } catch (ParseException e) {
                }
            }
        }
    }

    /**
     * Saves the chosen JSON to history, then opens the work form with the new history id. If the
     * text is not a JSON object, saveResponse throws, the trace is printed and no form opens.
     */
    private void saveAndOpenWork(String successJson){
        JSONObject workJsonObj = new JSONObject();
        try {
            // Save in history
            Long historyId = saveResponse(successJson);
            openEditWork(historyId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the chosen row under "response". When the tool defines a success key path, it also
     * adds that key with the configured success value, so the stored object passes
     * isSuccessResponse. Example: key "status", value "ok" and row {"id":5} give
     * {"response":{"id":5},"status":"ok"}. Throws JSONException when successJson is not a JSON
     * object.
     */
    private Long saveResponse(String successJson) throws JSONException {
        JSONObject body = new JSONObject(successJson);

        JSONObject responseJson = new JSONObject();
        responseJson.put("response", body);

        if(!TextUtils.isEmpty(toolSettings.getSuccessResponseKeyPath())) {
            responseJson.put(toolSettings.getSuccessResponseKeyPath(),
                    toolSettings.getSuccessResponseValue());
        }

        ToolHistoryDao toolHistoryStore = ToolHistoryDao.getInstance(appContext);
        ToolHistoryDto response = new ToolHistoryDto();
        response.setResponse(responseJson.toString());
        response.setMobileAppToolId(toolId);
        response.setRequest(requestJson);
        // The request and response times are both set to now.
        response.setClientRequestTime(new Date());
        response.setClientResponseTime(new Date());
        response.setWorkSpecId(workSpecId);
        response.setToolStatus(2);
        // Runs only when the screen was opened for an existing local work. The record is then
        // linked to the local id, to the remote id when one exists, and to the application number
        // when it parses.
        if (localWorkId != null && localWorkId > 0) {
            response.setClientSideWorkId(localWorkId);
            WorksDao workStore = WorksDao.getInstance(appContext);
            Long remoteId = workStore.getRemoteIdById(localWorkId);
            if (remoteId != null) {
                response.setWorkId(remoteId);
            }
            String applicationNumSt = workStore.getApplicationNumber(localWorkId);
            // A null or non-numeric application number makes parseLong throw. The catch leaves the
            // application id unset.
            try {
                response.setApplicationId(Long.parseLong(applicationNumSt));
            } catch (Exception e) {

            }
            // The dirty flag is set only on this branch. Records without a local work are saved
            // without it.
            response.setDirty(true);
        }
        // The id returned by save becomes the toolHistoryId that openEditWork passes on.
        return toolHistoryStore.save(response);
    }


    /**
     * Applies the tool's success key and value to a top-level response object. See hasJsonValue
     * for the matching rule.
     */
    public static boolean isSuccessResponse(JSONObject resObject, MobileAppTool toolSettings) throws JSONException {
        return hasJsonValue(resObject, toolSettings.getSuccessResponseKeyPath(), toolSettings.getSuccessResponseValue());
    }

    /**
     * Changes the given params in place with the four edit margins from resources, and returns the
     * same object.
     */
    public LinearLayout.LayoutParams applyMargins(Context context, LinearLayout.LayoutParams layoutParams) {
        layoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
        layoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
        layoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_top);
        layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_bottom);
        return layoutParams;
    }

    /**
     * Builds a horizontal, full-width row with the edit margins. Its id is index plus a fixed base
     * plus forId. Example: index 2 with forId 351 gives base + 353. renderTable and
     * MapResponseAdapter pass 351, and EntryResponseAdapter passes 180.
     */
    public LinearLayout createRowLayout(Context context, int index, int forId) {
        LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setId(index + 2131297844 + forId);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLayoutParams = applyMargins(context, rowLayoutParams);
        rowLayout.setLayoutParams(rowLayoutParams);
        return rowLayout;
    }

    /**
     * Renders a response whose "response" value is an object. Fields that occur once become
     * label/value rows added directly to titlesLayout. One repeated group becomes cards in the
     * RecyclerView. Every row is added with addView, so calling this twice would append a second
     * set of rows.
     */
    public void renderTable(Context context, JSONObject resBody) throws JSONException {
        Map<String, Object> finalMap=new HashMap<>();
        List<MobileAppToolResponseParamSummary> toolFieldSummary = toolResponseParamStore.getResponseParams(toolId);
        List<MobileAppToolResponseParamSummary> nonRepetitiveFieldSummary=new ArrayList<>();
        List<MobileAppToolResponseParamSummary> repetitiveFieldSummary=new ArrayList<>();
        // The repetitive flag decides where a field goes. Non-repetitive fields become fixed rows
        // here, and repetitive ones become the per-entry field list of MapResponseAdapter.
        for(MobileAppToolResponseParamSummary eachSummary : toolFieldSummary){
            if(eachSummary.getRepetitive()){
                repetitiveFieldSummary.add(eachSummary);
            }else{
                nonRepetitiveFieldSummary.add(eachSummary);
            }
        }
        Map<String,String> regularMap=new HashMap<>();
        // The extractor fills finalMap. The loop below reads String values, keyed by the summary
        // id as text, as single fields, and List values as a repeated group.
        JsonFieldExtractor.extractFields(resBody, toolFieldSummary, finalMap, true, successKeyPath, successValue);
        List<Map<String,String>> repetitiveList = null;
        // Only one List is kept. If finalMap held several, the one iterated last would win, and
        // HashMap iteration order is unspecified.
        for(Map.Entry<String, Object> entry : finalMap.entrySet()) {
            Object value = entry.getValue();
            if(value instanceof String) {
                regularMap.put(entry.getKey(),value.toString());
            }else if(value instanceof List){
                // The cast is unchecked. Each entry is read later as a map from a summary id, or
                // from "instanceJson", to text.
                repetitiveList= (List<Map<String,String>>)entry.getValue();
            }
        }
        // This counts only rows that are actually added. Cell ids are base + sequence + column, so
        // sequence 0 gives base+0 and base+1, and sequence 1 gives base+1 and base+2.
        int cellIdSequence = 0;
        for (int rowId=0;rowId<nonRepetitiveFieldSummary.size();rowId++){
            MobileAppToolResponseParamSummary fieldSummary = nonRepetitiveFieldSummary.get(rowId);
            // A field the response did not supply gets no row. rowId still advances, so the row's
            // layout id reflects its position in the full non-repetitive list.
            if(regularMap.containsKey(fieldSummary.getSummaryId()+"")){
                LinearLayout rowLayout = createRowLayout(this, rowId, 351);
                String[] rowValues = new String[]{fieldSummary.getParamName(), regularMap.get(fieldSummary.getSummaryId() + "")};
                for (int index = 0; index < rowValues.length; index += 1) {
                    LinearLayout.LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                    cellLayoutParams.setMargins(10, 0, 12, 0);

                    String cellText = rowValues[index];
                    // Double quotes are removed and spaces trimmed before binding. For example,
                    // "\"ABC \"" becomes ABC.
                    if (!TextUtils.isEmpty(cellText)) cellText = cellText.replace("\"", "").trim();
                    TextView cellView = new TextView(this);
                    cellView.setId(2131297276 + cellIdSequence + index);
                    bindCell(fieldSummary, index, cellText, cellView);
                    cellView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    rowLayout.addView(cellView, cellLayoutParams);
                }
                titlesLayout.addView(rowLayout);
                cellIdSequence = cellIdSequence + 1;
            }
        }

        // Without a repeated group, only the fixed rows are shown, and the list and empty text
        // keep their layout defaults.
        if (repetitiveList == null) return;
        LinearLayoutManager caseLayoutManager = new LinearLayoutManager(this);
        caseLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(caseLayoutManager);

        // The repetitive summaries are passed as the adapter's field list. The adapter uses them
        // as the rows of each card.
        MapResponseAdapter adapter = new MapResponseAdapter(this, toolSettings.getResponseSummaryScreenType(), repetitiveList, repetitiveFieldSummary);

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // An empty group hides the list and shows the empty text instead.
        if (repetitiveList != null && repetitiveList.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_tool_response);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appContext = getApplicationContext();
        // getLongExtra returns 0 for an absent or null extra, so 0 stands for "not given" for
        // every id read here.
        toolId = getIntent().getLongExtra(TOOL_ID_EXTRA, 0);
        toolResponseId = getIntent().getLongExtra(TOOL_RESPONSE_ID_EXTRA, 0);
        responseJson = getIntent().getStringExtra(TOOL_RESPONSE_JSON_EXTRA);

        workSpecId = getIntent().getLongExtra(WORK_SPEC_ID_EXTRA, 0);
        localWorkId = getIntent().getLongExtra(LOCAL_WORK_ID_EXTRA, 0);

        requestJson = getIntent().getStringExtra(REQUEST_JSON_EXTRA);
        successKeyPath = getIntent().getStringExtra(SUCCESS_RESPONSE_KEY_PATH_EXTRA);
        successValue = getIntent().getStringExtra(SUCCESS_RESPONSE_VALUE_EXTRA);

        proceedButton = (Button) findViewById(R.id.proceed);
        reApplyButton = (Button) findViewById(R.id.reApply);
        titlesLayout = (LinearLayout) findViewById(R.id.titlesLayout);
        buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);
        createLeadLayout = (LinearLayout) findViewById(R.id.createLeadLayout);
        recyclerView = (RecyclerView) findViewById(R.id.dynamic_tool_response_recycler_view);
        emptyText = (TextView) findViewById(R.id.empty_textView);
        mobileAppToolDao = MobileAppToolDao.getInstance(appContext);
        toolResponseParamStore = ToolResponseParamStore.getInstance(appContext);
        ToolHistoryDao.getInstance(appContext);
        // The tool settings must be loaded before the title is set and the response is parsed,
        // because both read them.
        toolSettings = mobileAppToolDao.getToolById(toolId);
        WorkSpecToolConfigStore workSpecToolConfigRepo = WorkSpecToolConfigStore.getInstance(appContext);

        // A missing work spec falls back to the one configured for this tool.
        if (workSpecId == null || workSpecId == 0) {
            workSpecId = workSpecToolConfigRepo.getWorkSpecId(toolId);
        }
        WorkSpecRepository workSpecRepo = WorkSpecRepository.getInstance(appContext);
        WorkSpec workSpec = workSpecRepo.getWorkSpec(workSpecId);
        createLeadButton = (Button) findViewById(R.id.createlead);
        cancelButton = (Button) findViewById(R.id.cancel);

        // Example: workSpecId 12 with localWorkId 0 shows the create layout, labelled "Create "
        // plus the spec name. A screen opened for an existing local work shows the other button
        // layout.
        if (workSpecId != null && workSpecId > 0 && (localWorkId == null || localWorkId == 0)) {
            createLeadLayout.setVisibility(View.VISIBLE);
            if (workSpec != null) {
                createLeadButton.setText("Create " + workSpec.getName());
            }
            buttonLayout.setVisibility(View.GONE);
        } else {
            createLeadLayout.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.VISIBLE);
        }

        getSupportActionBar().setTitle(toolSettings.getToolName() + " Response");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        createLeadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create needs a chosen row. It saves and starts WorkActivity before finishing, so
                // back from the form skips this screen.
                if (TextUtils.isEmpty(selectedValue)) {
                    Toast.makeText(appContext, "Please select a value", Toast.LENGTH_LONG).show();
                } else {
                    saveAndOpenWork(selectedValue);
                    finish();
                }

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Proceed saves the history record without opening a form. On a JSONException the
                // screen stays open with no message.
                if (TextUtils.isEmpty(selectedValue)) {
                    Toast.makeText(appContext, "Please select a value", Toast.LENGTH_LONG).show();
                } else {
                    int rowDisplayType = toolSettings.getResponseSummaryScreenType();

                    try {
                        Long historyId = saveResponse(selectedValue);
                        // The toast names the tool by its description, or by its name when the
                        // description is empty.
                        String dataFormName = !TextUtils.isEmpty(toolSettings.getToolDescription()) ? toolSettings.getToolDescription() :
                                toolSettings.getToolName();
                        Toast.makeText(getApplicationContext(), dataFormName + " response saved ", Toast.LENGTH_LONG).show();
                        finish();
                    } catch (JSONException e) {
                    }
                }
            }
        });
        reApplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        try {
            // The response text must be a JSON object. Malformed text throws JSONException, which
            // the catch below turns into the re-launch message.
            JSONObject responseObject = (JSONObject) new JSONTokener(responseJson).nextValue();
            if (isSuccessResponse(responseObject, toolSettings)) {
                // The type of the "response" value chooses the layout: an array goes to the entry
                // list, an object to renderTable, and anything else only shows a toast.
                Object resObject = AppUtils.getJsonValue(responseObject, "response");
                List<DynamicToolResponse> responseList;
                if(resObject instanceof JSONArray){
                    responseList = parseResponseRows((JSONArray) resObject);
                    LinearLayoutManager caseLayoutManager = new LinearLayoutManager(this);
                    caseLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                    recyclerView.setLayoutManager(caseLayoutManager);

                    EntryResponseAdapter adapter = new EntryResponseAdapter(this, toolSettings.getResponseSummaryScreenType(), responseList);

                    recyclerView.setHasFixedSize(true);
                    recyclerView.setAdapter(adapter);
                    // Example: an empty array gives an empty list, so the empty text is shown.
                    if (responseList != null && responseList.size() > 0) {
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.GONE);
                    } else {
                        recyclerView.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                    }
                }else if(resObject instanceof JSONObject){
                    JSONObject actualJsonObject= (JSONObject) resObject;
                    renderTable(getApplicationContext(), actualJsonObject);
                }else{
                    Toast.makeText(this, "Unexpected Response receive from server" ,Toast.LENGTH_SHORT).show();
                }
            } else {
                // A failed success check shows the error message configured for the tool instead
                // of any rows.
                recyclerView.setVisibility(View.GONE);
                emptyText.setText(getResponseSummary(responseObject, toolSettings));
                emptyText.setVisibility(View.VISIBLE);
            }
        } catch (JSONException exception) {
            Log.e(TAG, "Got Exception ",exception);
            recyclerView.setVisibility(View.GONE);
            emptyText.setText("Error occurred please re-launch tool again.");
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The toolbar's up arrow acts like the back key.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows one card per entry of the repeated group. Each card lists the entry's values as
     * label/value rows formatted by bindCell. In radio mode, choosing a card stores that entry's
     * instanceJson value in selectedValue.
     */
    private  class MapResponseAdapter extends RecyclerView.Adapter<MapResponseAdapter.MapRowHolder> {

        private Context context;
        private int displayMode;
        private List<Map<String,String>> items;
        /**
         * -1 means nothing is chosen. The position is kept across binds, so a recycled holder is
         * shown with the right check state.
         */
        private int selectedPosition = -1;
        private List<MobileAppToolResponseParamSummary> titles;
        /**
         * The most recently checked radio button. It is unchecked when another is chosen, so at
         * most one visible button stays checked.
         */
        private CompoundButton selectedButton;


        public MapResponseAdapter(Context context, int displayMode, List<Map<String,String>> items,
                                  List<MobileAppToolResponseParamSummary> nonRepetitiveFields) {
            this.context = context;
            this.items = items;
            // Titles are set only for a non-empty list. With no items getItemCount is 0, so
            // fillRow never reads them.
            if(!items.isEmpty()) {
                this.titles = nonRepetitiveFields;
            }
            this.displayMode = displayMode;
        }


        /**
         * Any exception is swallowed. Since the new rows are attached only at the end, a failure
         * leaves the card without rows after the old ones were removed.
         */
        private void fillRow(LinearLayout cellRowLayout, int index) {
            try {
                // Fill data in cell for the given row (index)
                Map<String,String> item = items.get(index);
                View oldRows = cellRowLayout.findViewById(R.id.rows_layout_id);
                if (oldRows != null) cellRowLayout.removeView(oldRows);
                LinearLayout rowLayout = new LinearLayout(context);
                rowLayout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                rowLayout.setLayoutParams(rowLayoutParams);
                // fillRow removes the rows left by an earlier bind before appending, so the root
                // layout holds only the rows of this position.
                rowLayout.setId(R.id.rows_layout_id);
                for (int itemIndex = 0; itemIndex<titles.size(); itemIndex++) {
                    final MobileAppToolResponseParamSummary fieldSummary = titles.get(itemIndex);
                    // Fields that this entry lacks are skipped, so cards in the same list can show
                    // different rows.
                    if(!item.containsKey(fieldSummary.getSummaryId()+"")) continue;
                    LinearLayout shortRowLayout = createRowLayout(context, itemIndex, 351);
                    String[] rowValues = new String[]{fieldSummary.getParamName(), item.get(fieldSummary.getSummaryId()+"")};
                    for (int rowIndex = 0; rowIndex < rowValues.length; rowIndex += 1) {
                        LinearLayout.LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                        cellLayoutParams.setMargins(10, 0, 12, 0);

                        String cellText = rowValues[rowIndex];
                        if (!TextUtils.isEmpty(cellText))
                            cellText = cellText.replace("\"", "")
                                    .trim();
                        TextView cellView = new TextView(context);
                        // Cell ids are base + field index + column.
                        cellView.setId(2131297276 + itemIndex + rowIndex);
                        // Because a colour value switches the shared summary's display type, later
                        // cards also show that field as a colour.
                        bindCell(fieldSummary, rowIndex, cellText, cellView);
                        cellView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        shortRowLayout.addView(cellView, cellLayoutParams);
                    }
                    rowLayout.addView(shortRowLayout);
                }
                cellRowLayout.addView(rowLayout);
            } catch (Exception e) {
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(MapRowHolder holder, int position) {
            // Fill the row, then the selection radio button for the given row (position)
            fillRow(holder.rootLayout, position);

            // The radio button appears only in selection mode. Otherwise it is hidden.
            if (displayMode == displayResponseFilterRadioButton) {
                holder.radioButton.setVisibility(View.VISIBLE);
                holder.radioButton.setTag(position);
                // The listener is cleared before setChecked. Restoring the check on a recycled
                // holder would otherwise fire the listener left from the previous position and
                // change the selection.
                holder.radioButton.setOnCheckedChangeListener(null);
                holder.radioButton.setChecked(position == selectedPosition);
                if (position == selectedPosition) {
                    // Remembers the button now showing the chosen position, so the next choice can
                    // uncheck it.
                    selectedButton = holder.radioButton;
                }
                holder.radioButton.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                // Unchecking the previous button fires its own listener with
                                // isChecked false. That call only reassigns selectedButton, which
                                // the next line then overwrites.
                                if (selectedButton != null && selectedButton.isChecked()) {
                                    selectedButton.setChecked(false);
                                }
                                selectedButton = compoundButton;
                                if (isChecked) {
                                    // The position comes from the tag set at bind time, not from
                                    // the adapter position at click time.
                                    int index = Integer.parseInt(compoundButton.getTag().toString());
                                    // The whole entry's JSON, as stored under "instanceJson" in
                                    // the entry map, becomes the text that the action buttons
                                    // save.
                                    selectedValue = items.get(index).get("instanceJson");
                                    selectedPosition = index;
                                }
                            }
                        });
            } else {
                holder.radioButton.setVisibility(View.GONE);
            }
        }

        @Override
        public MapRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Both adapters inflate the same row layout: a root layout for the cells and one radio
            // button.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.content_dynamic_tool_response, parent, false);
            return new MapRowHolder(view);
        }

        /**
         * Holds the root layout that fillRow rebuilds on each bind, and the selection radio
         * button.
         */
        public class MapRowHolder extends RecyclerView.ViewHolder {

            private final RadioButton radioButton;
            private final LinearLayout rootLayout;

            public MapRowHolder(View view) {
                super(view);
                rootLayout = (LinearLayout) view.findViewById(R.id.toolResponseSummaryRootLayout);
                radioButton = (RadioButton) view.findViewById(R.id.selectResponseRB);
            }

        }
    }


    /**
     * Shows one card per element of the response array. Each card has a row for every configured
     * response param of the tool. Values come from getCellValues and are shown as plain text
     * without bindCell formatting. In radio mode, choosing a card stores the element's JSON in
     * selectedValue.
     */
    private class EntryResponseAdapter extends RecyclerView.Adapter<EntryResponseAdapter.EntryRowHolder> {

        private Context context;
        private int displayMode;
        private List<DynamicToolResponse> items;
        private int selectedPosition = -1;
        private List<MobileAppToolResponseParamSummary> titles;
        private CompoundButton selectedButton;


        public EntryResponseAdapter(Context context, int displayMode, List<DynamicToolResponse> items) {
            this.context = context;
            this.items = items;
            // Column titles come from the response params of the first item's tool
            if(!items.isEmpty()) {
                this.titles = toolResponseParamStore.getResponseParams(items.get(0).getMobileAppToolId());
            }
            this.displayMode = displayMode;
        }


        /**
         * Returns the label and the value for one param. The value is read at the param's path in
         * the element. A missing element, or an empty value, falls back to the param's default
         * value, which may itself be empty.
         */
        private String[] getCellValues(DynamicToolResponse item, MobileAppToolResponseParamSummary fieldSummary) {
            // get value for cell
            String[] rowValues = new String[]{fieldSummary.getParamName(), ""};
            JSONObject jsonObject = item.getResponseJson();
            if(jsonObject != null) {
                String value = AppUtils.getJsonString(jsonObject, fieldSummary.getParamValuePathInResponse());
                if (TextUtils.isEmpty(value)) {
                    rowValues[1] = fieldSummary.getParamDefaultValue();
                } else {
                    rowValues[1] = value;
                }
            } else {
                rowValues[1] = fieldSummary.getParamDefaultValue();
            }
            return rowValues;

        }


        /**
         * Like MapResponseAdapter.fillRow, this removes the rows of an earlier bind first. It
         * swallows any exception, leaving the card without rows.
         */
        private void fillRow(LinearLayout cellRowLayout, int index) {
            try {
                // Fill data in cell for the given row (index)
                DynamicToolResponse item = items.get(index);
                View oldRows = cellRowLayout.findViewById(R.id.rows_layout_id);
                if (oldRows != null) cellRowLayout.removeView(oldRows);
                LinearLayout rowLayout = new LinearLayout(context);
                rowLayout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                rowLayout.setLayoutParams(rowLayoutParams);
                rowLayout.setId(R.id.rows_layout_id);

                // Every configured param gets a row, even when the element has no value for it.
                for (int rowIndex = 0; rowIndex < titles.size(); rowIndex += 1) {
                    // get value for cell
                    LinearLayout shortRowLayout = createRowLayout(context, rowIndex, 180);
                    MobileAppToolResponseParamSummary fieldSummary = titles.get(rowIndex);
                    String[] rowValues = getCellValues(item, fieldSummary);
                    int len = rowValues.length;
                    // The two columns each have weight 1 against a weight sum of 2, so the label
                    // and the value split the row width equally.
                    shortRowLayout.setWeightSum(len);
                    // The row's tag holds its column count, which is always 2 here.
                    shortRowLayout.setTag(rowValues.length);
                    for (int columnIndex = 0; columnIndex < len; columnIndex += 1) {
                        LinearLayout.LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                        cellLayoutParams.setMargins(10, 0, 12, 0);

                        String cellText = rowValues[columnIndex];
                        if (!TextUtils.isEmpty(cellText)) cellText = cellText.replace("\"", "").trim();
                        TextView cellView = new TextView(context);
                        cellView.setId(2131297276 + rowIndex + columnIndex);
                        // Stores the cleaned text as the tag, as bindCell does for the other
                        // adapter.
                        cellView.setTag(cellText);
                        cellView.setText(cellText);
                        cellView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        shortRowLayout.addView(cellView, cellLayoutParams);
                    }
                    rowLayout.addView(shortRowLayout);
                }
                cellRowLayout.addView(rowLayout);
            } catch (Exception e) {
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(EntryRowHolder holder, int position) {
            // Fill the row, then the selection radio button for the given row (position)
            fillRow(holder.rootLayout, position);

            if (displayMode == displayResponseFilterRadioButton) {
                holder.radioButton.setVisibility(View.VISIBLE);
                holder.radioButton.setTag(position);
                holder.radioButton.setOnCheckedChangeListener(null);
                holder.radioButton.setChecked(position == selectedPosition);
                if (position == selectedPosition) {
                    selectedButton = holder.radioButton;
                }
                holder.radioButton.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                if (selectedButton != null && selectedButton.isChecked()) {
                                    selectedButton.setChecked(false);
                                }
                                selectedButton = compoundButton;
                                if (isChecked) {
                                    int index = Integer.parseInt(compoundButton.getTag().toString());
                                    // The whole array element, as text, becomes the value that the
                                    // action buttons save.
                                    selectedValue = items.get(index).getResponseJson().toString();
                                    selectedPosition = index;
                                }
                            }
                        });
            } else {
                holder.radioButton.setVisibility(View.GONE);
            }
        }

        @Override
        public EntryRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.content_dynamic_tool_response, parent, false);
            return new EntryRowHolder(view);
        }

        /**
         * Holds the root layout that fillRow rebuilds on each bind, and the selection radio
         * button.
         */
        public class EntryRowHolder extends RecyclerView.ViewHolder {

            private final RadioButton radioButton;
            private final LinearLayout rootLayout;

            public EntryRowHolder(View view) {
                super(view);
                rootLayout = (LinearLayout) view.findViewById(R.id.toolResponseSummaryRootLayout);
                radioButton = (RadioButton) view.findViewById(R.id.selectResponseRB);
            }

        }
    }
}

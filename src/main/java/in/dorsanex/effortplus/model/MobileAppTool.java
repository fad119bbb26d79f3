/*
 * Describes one configurable app tool: the URL and method it is configured with, the keys used to
 * read a success or error from a response, button text, and a form spec id. fromJson maps a server
 * object, toContentValues writes a local row keyed by the tool id, and readFromCursor reads that
 * row back by column position. Booleans are written through AppUtils.putBoolean and read back by
 * parsing the column's text.
 */
package in.dorsanex.effortplus.model;

import static android.provider.BaseColumns._ID;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.common.DateUtils;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.Utils;

public class MobileAppTool implements Serializable {
    /**
     * Server id of the tool, also written as the local _ID.
     */
    private Long toolId;
    private String toolName;
    private String toolDescription;
    private Integer toolType;
    private String toolUrl;
    private String toolUrlMethodType;
    private String responseSampleData;
    private Boolean internalApi;
    private String formSpecUniqueId;
    private String actionButtonText;
    private Date createdTime;
    /**
     * These three response settings are stored and returned as given; this class does not
     * interpret them.
     */
    private String successResponseKeyPath;
    private String successResponseValue;
    private String errorMessageResponseKey;
    private Boolean deleted;
    private Integer responseSummaryScreenType;
    /**
     * Read from the JSON key serviceUrl but stored in the request_url column, and printed as
     * requestUrl by toString.
     */
    private String serviceUrl;

    public static MobileAppTool fromJson(JSONObject jsonObject, Context context) {
        MobileAppTool mobileAppTool = new MobileAppTool();
        mobileAppTool.toolId = AppUtils.getLongFromJson(jsonObject, "toolId");
        mobileAppTool.toolName = AppUtils.getStringFromJson(jsonObject, "toolName");
        mobileAppTool.toolDescription = AppUtils.getStringFromJson(jsonObject, "toolDescription");
        mobileAppTool.toolType = AppUtils.getIntegerFromJson(jsonObject, "toolType");
        // JSON keys here spell URL in capitals (toolURL, toolURLMethodType) while the columns use
        // tool_url; renaming either side breaks the mapping.
        mobileAppTool.toolUrl = AppUtils.getStringFromJson(jsonObject, "toolURL");
        mobileAppTool.toolUrlMethodType = AppUtils.getStringFromJson(jsonObject, "toolURLMethodType");
        mobileAppTool.responseSampleData = AppUtils.getStringFromJson(jsonObject, "responseSampleData");
        mobileAppTool.internalApi = AppUtils.getBooleanFromJson(jsonObject, "internalApi");
        mobileAppTool.formSpecUniqueId = AppUtils.getStringFromJson(jsonObject, "formSpecUniqueId");
        mobileAppTool.actionButtonText = AppUtils.getStringFromJson(jsonObject, "actionButtonText");
        mobileAppTool.successResponseKeyPath = AppUtils.getStringFromJson(jsonObject, "successResponseKeyPath");
        mobileAppTool.successResponseValue = AppUtils.getStringFromJson(jsonObject, "successResponseValue");
        mobileAppTool.errorMessageResponseKey = AppUtils.getStringFromJson(jsonObject, "errorMessageResponseKey");
        mobileAppTool.deleted = AppUtils.getBooleanFromJson(jsonObject, "deleted");
        mobileAppTool.responseSummaryScreenType = AppUtils.getIntegerFromJson(jsonObject, "responseSummaryScreenType");
        mobileAppTool.serviceUrl = AppUtils.getStringFromJson(jsonObject, "serviceUrl");
        return mobileAppTool;
    }

    /**
     * Reuses the caller's ContentValues when given, otherwise creates one, and returns whichever
     * was filled.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (null == contentValues) {
            contentValues = new ContentValues();
        }

        // _ID is set only when the tool id is known, so a tool without one gets no _ID entry.
        if (null != toolId) {
            contentValues.put(_ID, toolId);
        }
        AppUtils.putString(contentValues, "tool_name", toolName);
        AppUtils.putString(contentValues, "tool_description", toolDescription);
        AppUtils.putInteger(contentValues, "tool_type", toolType);
        AppUtils.putString(contentValues, "tool_url", toolUrl);
        AppUtils.putString(contentValues, "tool_url_method_type", toolUrlMethodType);
        AppUtils.putString(contentValues, "response_sample_data", responseSampleData);
        AppUtils.putBoolean(contentValues, "internal_api", internalApi);
        AppUtils.putString(contentValues, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putString(contentValues, "action_button_text", actionButtonText);
        // createdTime is never set from JSON, so a tool built by fromJson writes whatever
        // AppUtils.putDate does for a null date here.
        AppUtils.putDate(contentValues, "created_time", createdTime);
        AppUtils.putString(contentValues, "success_response_key_path", successResponseKeyPath);
        AppUtils.putString(contentValues, "success_response_value", successResponseValue);
        AppUtils.putString(contentValues, "error_message_response_key", errorMessageResponseKey);
        AppUtils.putBoolean(contentValues, "deleted", deleted);
        AppUtils.putInteger(contentValues, "response_summary_screen_type", responseSummaryScreenType);
        // The serviceUrl field goes into request_url; readFromCursor takes it back from column 16.
        AppUtils.putString(contentValues, "request_url", serviceUrl);
        return contentValues;
    }

    public String getErrorMessageResponseKey() {
        return errorMessageResponseKey;
    }

    public String getFormSpecUniqueId() {
        return formSpecUniqueId;
    }

    public Long getToolId() {
        return toolId;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public Integer getResponseSummaryScreenType() {
        return responseSummaryScreenType;
    }

    public String getSuccessResponseKeyPath() {
        return successResponseKeyPath;
    }

    public String getSuccessResponseValue() {
        return successResponseValue;
    }

    public String getToolDescription() {
        return toolDescription;
    }

    public String getToolName() {
        return toolName;
    }

    public Integer getToolType() {
        return toolType;
    }

    public String getToolUrl() {
        return toolUrl;
    }

    /**
     * Positional read: the projection must list the seventeen columns in the order toContentValues
     * writes them, with _ID first and request_url last.
     */
    public void readFromCursor(Cursor cursor) {
        toolId = cursor.isNull(0) ? null : cursor.getLong(0);
        // String columns are read without a null check; the integer and boolean ones are checked
        // because getInt would turn SQL NULL into 0.
        toolName = cursor.getString(1);
        toolDescription = cursor.getString(2);
        toolType = cursor.isNull(3) ? null : cursor.getInt(3);
        toolUrl = cursor.getString(4);
        toolUrlMethodType = cursor.getString(5);
        responseSampleData = cursor.getString(6);
        // Boolean.parseBoolean gives true only for the text "true" in any letter case; any other
        // non-null text gives false.
        internalApi = cursor.isNull(7) ? null : Boolean.parseBoolean(cursor.getString(7));
        formSpecUniqueId = cursor.getString(8);
        actionButtonText = cursor.getString(9);
        // A non-null column is passed straight to DateUtils.parseDate, so its text must be in the
        // format that parser accepts.
        createdTime = cursor.isNull(10) ? null : DateUtils.parseDate(cursor.getString(10));
        successResponseKeyPath = cursor.getString(11);
        successResponseValue = cursor.getString(12);
        errorMessageResponseKey = cursor.getString(13);
        deleted = cursor.isNull(14) ? null : Boolean.parseBoolean(cursor.getString(14));
        responseSummaryScreenType = cursor.isNull(15) ? null : cursor.getInt(15);
        serviceUrl = cursor.getString(16);
    }

    @Override
    public String toString() {
        return "MobileAppTool{" +
                "id=" + toolId +
                ", toolName='" + toolName + '\'' +
                ", toolDescription='" + toolDescription + '\'' +
                ", toolType=" + toolType +
                ", toolUrl='" + toolUrl + '\'' +
                ", toolUrlMethodType='" + toolUrlMethodType + '\'' +
                ", responseSampleData='" + responseSampleData + '\'' +
                ", internalApi=" + internalApi +
                ", formSpecUniqueId='" + formSpecUniqueId + '\'' +
                ", actionButtonText='" + actionButtonText + '\'' +
                ", remoteCreationTime=" + createdTime +
                ", successResponseKeyPath='" + successResponseKeyPath + '\'' +
                ", successResponseValue='" + successResponseValue + '\'' +
                ", errorMessageResponseKey='" + errorMessageResponseKey + '\'' +
                ", deleted=" + deleted +
                ", responseSummaryScreenType=" + responseSummaryScreenType +
                ", requestUrl='" + serviceUrl + '\'' +
                '}';
    }

    /** The form a tool opens instead of calling its API: the tool's form spec. */
    public String getAdvancedFormUrl() {
        // Same value as getFormSpecUniqueId.
        return formSpecUniqueId;
    }
}

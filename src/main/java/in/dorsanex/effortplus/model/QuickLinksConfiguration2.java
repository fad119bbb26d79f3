/*
 * Maps one quick-link configuration record between a server JSON object, an Android ContentValues
 * row and a database Cursor. fromJson fills the fields from JSON, toContentValues writes them to
 * snake_case columns, and readCursor reads them back by column position in the same order those
 * columns are written. localMediaPath is set only through its setter and never goes to JSON,
 * ContentValues or the cursor.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

/**
 * Serializable, so all the fields listed below, localMediaPath included, are carried along when an
 * instance is serialized.
 */
public class QuickLinksConfiguration2 implements Serializable {
	

    /**
     * Row key: it is not read from JSON, only from cursor column 0 or setLocalId, and it is
     * written as "_id" only when non-null.
     */
    private Long localId;
    private Long quickLinkId;
    private Long companyId;
    private Long appId;
    private String quickLinkName;
    private String quickLinkUrl;
    private Long mediaId;
    private Integer method;
    private Integer requestBodyType;
    private Integer sourceType;
    private String sourceId;
    private Boolean deleted;
    private Long createdBy;
    private Long modifiedBy;
    private Date createdTime;
    private Date modifiedTime;
    /**
     * Held only in memory (and in serialized form): no method here reads it from JSON, writes it
     * to ContentValues or reads it from the cursor.
     */
    private String localMediaPath;
    private Boolean allowGlobalParameters;
    private Integer customerParameterValue;
    private Boolean visibilityInFormApprovals;
    private Boolean filledByAsParam;
    private String sourceUniqueId;

    /**
     * Returns null for a null object; otherwise each field is taken from the JSON key of the same
     * name through AppUtils, while localId and localMediaPath are left unset.
     */
    public static QuickLinksConfiguration2 fromJson(JSONObject jsonObject, Context context) {
        if (jsonObject == null) {
            return null;
        }
        QuickLinksConfiguration2 dto = new QuickLinksConfiguration2();
        dto.quickLinkId = AppUtils.getLong(jsonObject,"quickLinkId");
        dto.companyId = AppUtils.getLong(jsonObject,"companyId");
        dto.appId = AppUtils.getLong(jsonObject,"appId");
        dto.quickLinkName = AppUtils.getString(jsonObject,"quickLinkName");
        dto.quickLinkUrl = AppUtils.getString(jsonObject,"quickLinkUrl");
        dto.mediaId = AppUtils.getLong(jsonObject,"mediaId");
        dto.method = AppUtils.getInteger(jsonObject,"method");
        dto.requestBodyType = AppUtils.getInteger(jsonObject,"requestBodyType");
        dto.sourceType = AppUtils.getInteger(jsonObject,"sourceType");
        dto.sourceId = AppUtils.getString(jsonObject,"sourceId");
        dto.deleted = AppUtils.getBoolean(jsonObject,"deleted");
        dto.createdBy = AppUtils.getLong(jsonObject,"createdBy");
        dto.modifiedBy = AppUtils.getLong(jsonObject,"modifiedBy");
        dto.createdTime = AppUtils.getDate(jsonObject,"createdTime");
        dto.modifiedTime = AppUtils.getDate(jsonObject,"modifiedTime");
        dto.allowGlobalParameters = AppUtils.getBoolean(jsonObject,"allowGlobalParameters");
        dto.customerParameterValue = AppUtils.getInteger(jsonObject,"customerParameterValue");
        dto.visibilityInFormApprovals = AppUtils.getBoolean(jsonObject,"visibilityInFormApprovals");
        dto.filledByAsParam = AppUtils.getBoolean(jsonObject,"filledByAsParam");
        dto.sourceUniqueId = AppUtils.getString(jsonObject,"sourceUniqueId");
        return dto;
    }

    public Boolean getAllowGlobalParameters() {
        return allowGlobalParameters;
    }


    /**
     * Fills the caller's ContentValues, or a new one if null, and returns that same instance; keys
     * that are already present under the same name are replaced.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // When localId is null the "_id" key is left out entirely instead of being written as
        // null.
        if (localId != null) values.put("_id", localId);
        AppUtils.putLong(values,"quick_link_id",quickLinkId);
        AppUtils.putLong(values,"company_id",companyId);
        AppUtils.putLong(values,"app_id",appId);
        AppUtils.putString(values,"quick_link_name",quickLinkName);
        AppUtils.putString(values,"quick_link_url",quickLinkUrl);
        AppUtils.putLong(values,"media_id",mediaId);
        AppUtils.putInteger(values,"method",method);
        AppUtils.putInteger(values,"request_body_type",requestBodyType);
        AppUtils.putInteger(values,"source_type",sourceType);
        AppUtils.putString(values,"source_id",sourceId);
        AppUtils.putBoolean(values,"deleted",deleted);
        AppUtils.putLong(values,"created_by",createdBy);
        AppUtils.putLong(values,"modified_by",modifiedBy);
        AppUtils.putDate(values,"created_time",createdTime);
        AppUtils.putDate(values,"modified_time",modifiedTime);
        AppUtils.putBoolean(values,"allow_global_parameters",allowGlobalParameters);
        AppUtils.putInteger(values,"customer_parameter_value",customerParameterValue);
        AppUtils.putBoolean(values,"visibility_in_form_approvals",visibilityInFormApprovals);
        AppUtils.putBoolean(values,"filled_by_as_param",filledByAsParam);
        AppUtils.putString(values,"source_unique_id",sourceUniqueId);
        return values;
    }

    public Boolean getFilledByAsParam() {
        return filledByAsParam;
    }

    public String getLocalMediaPath() {
        return localMediaPath;
    }

    public Long getQuickLinkId() {
        return quickLinkId;
    }

    public String getQuickLinkName() {
        return quickLinkName;
    }

    public String getQuickLinkUrl() {
        return quickLinkUrl;
    }

    /**
     * Reads by position, not by column name, so the query must return _id first and then the
     * columns in the order toContentValues writes them, 21 in all (indexes 0 to 20).
     * localMediaPath is not part of this order. Each column is checked with isNull first, so a SQL
     * NULL becomes a null field and not 0 or false.
     */
    public void readCursor(Cursor cursor) {
        localId = (cursor.isNull(0)) ? null : cursor.getLong(0);
        quickLinkId = (cursor.isNull(1)) ? null : cursor.getLong(1);
        companyId = (cursor.isNull(2)) ? null : cursor.getLong(2);
        appId = (cursor.isNull(3)) ? null : cursor.getLong(3);
        quickLinkName = (cursor.isNull(4)) ? null : cursor.getString(4);
        quickLinkUrl = (cursor.isNull(5)) ? null : cursor.getString(5);
        mediaId = (cursor.isNull(6)) ? null : cursor.getLong(6);
        method = cursor.isNull(7) ? null : cursor.getInt(7);
        requestBodyType = cursor.isNull(8) ? null : cursor.getInt(8);
        sourceType = cursor.isNull(9) ? null : cursor.getInt(9);
        sourceId = cursor.isNull(10) ? null : cursor.getString(10);
        // Boolean.parseBoolean yields true only for the text "true" in any case: a stored "TRUE"
        // reads as true, while "1" or "yes" read as false.
        deleted = cursor.isNull(11) ? null : Boolean.parseBoolean(cursor.getString(11));
        createdBy = cursor.isNull(12) ? null : cursor.getLong(12);
        modifiedBy = cursor.isNull(13) ? null : cursor.getLong(13);
        // Dates are read as text and parsed with DateUtils2.parseDate, so the stored text must be
        // in the form that parser accepts.
        createdTime = cursor.isNull(14) ? null : DateUtils2.parseDate(cursor.getString(14));
        modifiedTime = cursor.isNull(15) ? null : DateUtils2.parseDate(cursor.getString(15));
        allowGlobalParameters = cursor.isNull(16) ? null : Boolean.parseBoolean(cursor.getString(16));
        customerParameterValue = cursor.isNull(17) ? null : cursor.getInt(17);
        visibilityInFormApprovals = cursor.isNull(18) ? null : Boolean.parseBoolean(cursor.getString(18));
        filledByAsParam = cursor.isNull(19) ? null : Boolean.parseBoolean(cursor.getString(19));
        sourceUniqueId = cursor.isNull(20) ? null : cursor.getString(20);
    }


    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    /**
     * The only way this field gets a value, since none of the mapping methods touch it.
     */
    public void setLocalMediaPath(String localMediaPath) {
        this.localMediaPath = localMediaPath;
    }

    /**
     * Prints every field, localMediaPath included, with the name and URL values shown in single
     * quotes.
     */
    public String toString() {
        return "QuickLinksConfigurations{" +
                "localId=" + localId +
                ", quickLinkId=" + quickLinkId +
                ", companyId=" + companyId +
                ", appId=" + appId +
                ", quickLinkName='" + quickLinkName + '\'' +
                ", quickLinkUrl='" + quickLinkUrl + '\'' +
                ", mediaId=" + mediaId +
                ", method=" + method +
                ", requestBodyType=" + requestBodyType +
                ", sourceType=" + sourceType +
                ", sourceId=" + sourceId +
                ", deleted=" + deleted +
                ", createdBy=" + createdBy +
                ", modifiedBy=" + modifiedBy +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", localMediaPath='" + localMediaPath + '\'' +
                ", allowGlobalParameters=" + allowGlobalParameters +
                ", customerParameterValue=" + customerParameterValue +
                ", visibilityInFormApprovals=" + visibilityInFormApprovals +
                ", filledByAsParam=" + filledByAsParam +
                ", sourceUniqueId=" + sourceUniqueId +
                '}';
    }
}

/*
 * Holds the attachment display settings of a mobile app tool: which field unique ids supply the
 * grouping, title and subtitle of each item. fromJson reads them from a JSON object, and
 * toContentValues writes them as a table row. readFromCursor rebuilds an instance from a row whose
 * columns come in the order toContentValues writes them. The request param id also serves as the
 * row key, because it is written as _id.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class MobileAppToolAttachmentConfiguration implements Serializable{

    private Long mobileAppToolRequestParamId;

    private Long mobileAppToolId;

    private String groupByFieldUid;

    private String titleFieldUid;

    private String subTitleFieldUid;

    /**
     * The JSON keys are read exactly as spelled here, including MobileAppToolRequestParamId and
     * subTitileFieldSpecUniqueId, so they must match the payload's keys letter for letter.
     */
    public static MobileAppToolAttachmentConfiguration fromJson(JSONObject json, Context context) {
        MobileAppToolAttachmentConfiguration mobileAppToolAttachmentConfiguration = new MobileAppToolAttachmentConfiguration();
        mobileAppToolAttachmentConfiguration.mobileAppToolRequestParamId = AppUtils.getLongFromJson(json, "MobileAppToolRequestParamId");
        mobileAppToolAttachmentConfiguration.mobileAppToolId = AppUtils.getLongFromJson(json, "mobileAppToolId");
        mobileAppToolAttachmentConfiguration.groupByFieldUid = AppUtils.getStringFromJson(json, "groupByFieldSpecUniqueId");
        mobileAppToolAttachmentConfiguration.titleFieldUid = AppUtils.getStringFromJson(json, "titleFieldSpecUniqueId");
        mobileAppToolAttachmentConfiguration.subTitleFieldUid = AppUtils.getStringFromJson(json, "subTitileFieldSpecUniqueId");
        return mobileAppToolAttachmentConfiguration;
    }

    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null) {
            cv = new ContentValues();
        }
        // _id is added only when the request param id is known, so a row built without it carries
        // no explicit key.
        if (mobileAppToolRequestParamId != null)
            cv.put("_id", mobileAppToolRequestParamId);
        AppUtils.putLong(cv, "mobile_app_tool_id", mobileAppToolId);
        AppUtils.putString(cv, "group_by_fieldSpec_unique_id", groupByFieldUid);
        AppUtils.putString(cv, "title_fieldSpec_unique_id", titleFieldUid);
        AppUtils.putString(cv, "sub_title_fieldSpec_unique_id", subTitleFieldUid);
        return cv;
    }

    public String getGroupByFieldUid() {
        return groupByFieldUid;
    }

    public Long getMobileAppToolRequestParamId() {
        return mobileAppToolRequestParamId;
    }

    public String getSubTitleFieldUid() {
        return subTitleFieldUid;
    }

    public String getTitleFieldUid() {
        return titleFieldUid;
    }

    /**
     * Columns 0 and 1 are the numeric ids and are checked with isNull so a missing id stays null;
     * columns 2 to 4 hold the group-by, title and subtitle unique ids in that order.
     */
    public void readFromCursor(Cursor cursor) {
        mobileAppToolRequestParamId = cursor.isNull(0) ? null : cursor.getLong(0);
        mobileAppToolId = cursor.isNull(1) ? null : cursor.getLong(1);
        groupByFieldUid = cursor.getString(2);
        titleFieldUid = cursor.getString(3);
        subTitleFieldUid = cursor.getString(4);
    }

    /**
     * Labels the request param id as id, matching its role as the row's _id.
     */
    @Override
    public String toString() {
        return "MobileAppToolAttachmentConfiguration{" +
                "id=" + mobileAppToolRequestParamId +
                ", mobileAppToolId=" + mobileAppToolId +
                ", groupByFieldUid='" + groupByFieldUid + '\'' +
                ", titleFieldUid='" + titleFieldUid + '\'' +
                ", subTitleFieldUid='" + subTitleFieldUid + '\'' +
                '}';
    }
}

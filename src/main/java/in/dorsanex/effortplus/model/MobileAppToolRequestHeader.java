/*
 * Holds one request header of a mobile app tool and moves it between three forms: a server JSON
 * object read by fromJson, a ContentValues row built by toContentValues, and a Cursor row read
 * back by fillFromCursor.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * MobileAppToolRequestHeader model class
 */
public class MobileAppToolRequestHeader implements Serializable {

    /**
     * Read from the JSON key mobileAppToolRequestHeaderId and stored as the _id column.
     */
    private Long requestHeaderId;
    private Long mobileAppToolId;
    private String headerName;
    private String headerText;
    private String fieldSpecUniqueId;

    public static MobileAppToolRequestHeader fromJson(JSONObject json, Context context){
        MobileAppToolRequestHeader requestHeader = new MobileAppToolRequestHeader();

        requestHeader.requestHeaderId = AppUtils.optLong(json, "mobileAppToolRequestHeaderId");
        requestHeader.mobileAppToolId = AppUtils.optLong(json, "mobileAppToolId");
        requestHeader.headerName = AppUtils.optString(json, "headerName");
        requestHeader.headerText = AppUtils.optString(json, "headerText");
        requestHeader.fieldSpecUniqueId = AppUtils.optString(json, "fieldSpecUniqueId");

        return requestHeader;
    }

    /**
     * Fills the given ContentValues, or a new one when null is passed, and returns it, so one
     * object can be reused across rows.
     */
    public ContentValues toContentValues(ContentValues contentValues){
        if (contentValues == null){
            contentValues = new ContentValues();
        }
        // _id is put only when an id is known, so a header without one leaves _id out of the row.
        if (requestHeaderId != null){
            contentValues.put("_id", requestHeaderId);
        }
        AppUtils.putLong(contentValues, "mobile_app_tool_id", mobileAppToolId);
        AppUtils.putString(contentValues, "header_name", headerName);
        AppUtils.putString(contentValues, "header_text", headerText);
        AppUtils.putString(contentValues, "field_spec_unique_id", fieldSpecUniqueId);

        return contentValues;
    }

    public Long getRequestHeaderId(){
        return requestHeaderId;
    }

    /**
     * Reads by position, so the query must select _id, mobile_app_tool_id, header_name,
     * header_text and field_spec_unique_id in that order; a different order silently fills the
     * wrong fields.
     */
    public void fillFromCursor(Cursor cursor){
        requestHeaderId = cursor.isNull(0) ? null : cursor.getLong(0);
        mobileAppToolId = cursor.isNull(1) ? null : cursor.getLong(1);
        headerName = cursor.getString(2);
        headerText = cursor.getString(3);
        fieldSpecUniqueId = cursor.getString(4);
    }

    @Override
    public String toString() {
        return "MobileAppToolRequestHeader{" +
                "id=" + requestHeaderId +
                ", mobileAppToolId=" + mobileAppToolId +
                ", headerName='" + headerName + '\'' +
                ", headerText='" + headerText + '\'' +
                ", fieldSpecUniqueId='" + fieldSpecUniqueId + '\'' +
                '}';
    }
}

/*
 * Describes one request parameter of a mobile app tool as shown in a summary: its name, type,
 * default value, the path to its value, its place in the summary order, whether it repeats, and
 * how its value is displayed. Instances come from server JSON through fromJson, are stored through
 * toContentValues, and are restored with loadFromCursor; getContentValues and load are plain
 * aliases for the last two. The display type is a primitive int and can be changed afterwards
 * through its setter. Every other field is set only by the loaders.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class MobileAppToolRequestParamSummary implements Serializable {

    /**
     * Read from the JSON key mobileAppToolRequestParamSummaryId, not plain id.
     */
    private Long id;
    private Long mobileAppToolId;
    private Integer paramType;
    private String paramName;
    private String paramDefaultValue;
    /**
     * Stored in the column param_value_path_in_response, and toString labels it
     * paramValuePathInResponse, so search for those names too when tracing this value through the
     * database or logs.
     */
    private String paramValuePathInRequest;
    private Integer summaryParamOrder;
    private Boolean repetitive;
    /**
     * Primitive, so it has no null state; loadFromCursor maps a null column to 0.
     */
    private int paramValueDisplayType;
    private String displayTypeExtra;

    public static MobileAppToolRequestParamSummary fromJson(JSONObject jo, Context context) {
        MobileAppToolRequestParamSummary dto = new MobileAppToolRequestParamSummary();
        //Map json values to dto fields
        dto.id = AppUtils.optLong(jo, MobileAppToolRequestParamSummary.JSON_ID);
        dto.mobileAppToolId = AppUtils.optLong(jo, MobileAppToolRequestParamSummary.JSON_MOBILE_APP_TOOL_ID);
        dto.paramType = AppUtils.optInteger(jo, MobileAppToolRequestParamSummary.JSON_PARAM_TYPE);
        dto.paramName = AppUtils.optString(jo, MobileAppToolRequestParamSummary.JSON_PARAM_NAME);
        dto.paramDefaultValue = AppUtils.optString(jo, MobileAppToolRequestParamSummary.JSON_PARAM_DEFAULT_VALUE);
        dto.paramValuePathInRequest = AppUtils.optString(jo, MobileAppToolRequestParamSummary.JSON_PARAM_VALUE_PATH_IN_REQUEST);
        dto.summaryParamOrder = AppUtils.optInteger(jo, MobileAppToolRequestParamSummary.JSON_SUMMARY_PARAM_ORDER);
        dto.repetitive = AppUtils.optBoolean(jo, MobileAppToolRequestParamSummary.JSON_REPETITIVE);
        dto.paramValueDisplayType = AppUtils.optInteger(jo,MobileAppToolRequestParamSummary.JSON_PARAM_VALUE_DISPLAY_TYPE);
        dto.displayTypeExtra = AppUtils.optString(jo,MobileAppToolRequestParamSummary.JSON_DISPLAY_TYPE_EXTRA);
        return dto;
    }

    //Keys for json
    private static final String JSON_ID = "mobileAppToolRequestParamSummaryId";
    private static final String JSON_MOBILE_APP_TOOL_ID = "mobileAppToolId";
    private static final String JSON_PARAM_TYPE = "paramType";
    private static final String JSON_PARAM_NAME = "paramName";
    private static final String JSON_PARAM_DEFAULT_VALUE = "paramDefaultValue";
    private static final String JSON_PARAM_VALUE_PATH_IN_REQUEST = "paramValuePathInRequest";
    private static final String JSON_SUMMARY_PARAM_ORDER = "summaryParamOrder";
    private static final String JSON_REPETITIVE = "repetitive";
    private static final String JSON_PARAM_VALUE_DISPLAY_TYPE="paramValueDisplayType";
    private static final String JSON_DISPLAY_TYPE_EXTRA="displayTypeExtra";

    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null) {
            cv = new ContentValues();
        }

        // As in the other models, _id is written only when id is set, here through cv.put directly
        // with the Long value.
        if (id != null) {
            cv.put("_id", id);
        }
        AppUtils.putLong(cv, "mobile_app_tool_id", mobileAppToolId);
        AppUtils.putInteger(cv, "param_type", paramType);
        AppUtils.putString(cv, "param_name", paramName);
        AppUtils.putString(cv, "param_default_value", paramDefaultValue);
        AppUtils.putString(cv, "param_value_path_in_response", paramValuePathInRequest);
        // These key strings are the database column names and must stay exactly as written,
        // including summery_param_order and is_repetititve. loadFromCursor does not use them,
        // since it reads by position.
        AppUtils.putInteger(cv, "summery_param_order", summaryParamOrder);
        AppUtils.putBoolean(cv, "is_repetititve", repetitive);
        AppUtils.putInteger(cv, "param_value_display_type", paramValueDisplayType);
        AppUtils.putString(cv, "display_type_extra", displayTypeExtra );

        return cv;
    }

    public String getDisplayTypeExtra() {
        return displayTypeExtra;
    }

    public Long getId() {
        return id;
    }

    public String getParamDefaultValue() {
        return paramDefaultValue;
    }

    public String getParamName() {
        return paramName;
    }

    public Integer getParamType() {
        return paramType;
    }

    public int getParamValueDisplayType() {
        return paramValueDisplayType;
    }

    public String getParamValuePathInRequest() {
        return paramValuePathInRequest;
    }

    public Boolean getRepetitive() {
        return repetitive;
    }

    /**
     * Columns are read by position, in the same order as the keys in toContentValues. The text
     * columns at positions 3, 4, 5 and 9 are read with getString without an isNull check.
     */
    public void loadFromCursor(Cursor cursor) {
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        mobileAppToolId = cursor.isNull(1) ? null : cursor.getLong(1);
        paramType = cursor.isNull(2) ? null : cursor.getInt(2);
        paramName = cursor.getString(3);
        paramDefaultValue = cursor.getString(4);
        paramValuePathInRequest = cursor.getString(5);
        summaryParamOrder = cursor.isNull(6) ? null : cursor.getInt(6);
        // A null column leaves repetitive null, unlike the CustomerSort flags, which become false.
        // Otherwise parseBoolean yields true only for the text "true" in any letter case.
        repetitive = cursor.isNull(7) ? null : Boolean.parseBoolean(cursor.getString(7));
        // A null column gives 0, the same value an unset primitive field holds.
        paramValueDisplayType = cursor.isNull(8) ? 0 : cursor.getInt(8);
        displayTypeExtra = cursor.getString(9);
    }

    /**
     * The only setter in the class. It lets a caller override the display type after loading, and
     * the new value is what toContentValues writes next.
     */
    public void setParamValueDisplayType(int paramValueDisplayType) {
        this.paramValueDisplayType = paramValueDisplayType;
    }

    @Override
    public String toString() {
        return "MobileAppToolRequestParamSummaryDto{" +
                "id=" + id +
                ", mobileAppToolId=" + mobileAppToolId +
                ", paramType=" + paramType +
                ", paramName='" + paramName + '\'' +
                ", paramDefaultValue='" + paramDefaultValue + '\'' +
                ", paramValuePathInResponse='" + paramValuePathInRequest + '\'' +
                ", summaryParamOrder=" + summaryParamOrder +
                ", repetitive=" + repetitive +
                ", paramValueDisplayType=" + paramValueDisplayType +
                ", displayTypeExtra=" + displayTypeExtra +
                '}';
    }

    /**
     * Gives the same result as toContentValues, including reuse of the passed instance, or a new
     * one when null is passed.
     */
    public ContentValues getContentValues(ContentValues cv) {
        return toContentValues(cv);
    }

    /**
     * Delegates to loadFromCursor, so the same positional column order applies.
     */
    public void load(Cursor cursor) {
        loadFromCursor(cursor);
    }
}

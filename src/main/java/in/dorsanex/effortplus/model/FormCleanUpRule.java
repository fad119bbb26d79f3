/*
 * Carries one form clean-up rule: a condition and conjunction tested against a target field
 * expression, with a clean-up type, a value and the owning form spec id. fromJson builds it from a
 * server object, toContentValues writes it as a local row, and readFromCursor rebuilds it from
 * that row by position. The integer codes and the timestamps are kept exactly as received: codes
 * as Integers and times as the server's text, with no parsing.
 */
package in.dorsanex.effortplus.model;

import static android.provider.BaseColumns._ID;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class FormCleanUpRule implements Serializable {
    /**
     * Local database row id; fromJson does not set it, and no setter exists, so only
     * readFromCursor fills it.
     */
    private Long localId;
    /**
     * Kept apart from value below: each has its own JSON key and its own column.
     */
    private String values;
    private String createdTime;
    private String modifiedTime;
    private String formSpecUniqueId;
    private Integer condition;
    private Integer conjunction;
    private String targetFieldExpression;
    private Integer targetFieldDataType;
    private Integer cleanUpType;
    private String value;

    public static FormCleanUpRule fromJson(JSONObject json, Context context) {
        // A null JSON object gives a null rule rather than an empty one, so callers must
        // null-check the result.
        if (json == null) {
            return null;
        }

        FormCleanUpRule formCleanUpRule = new FormCleanUpRule();
        formCleanUpRule.values = AppUtils.getStringFromJson(json, "values");
        formCleanUpRule.createdTime = AppUtils.getStringFromJson(json, "createdTime");
        formCleanUpRule.modifiedTime = AppUtils.getStringFromJson(json, "modifiedTime");
        formCleanUpRule.formSpecUniqueId = AppUtils.getStringFromJson(json, "formSpecUniqueId");
        formCleanUpRule.condition = AppUtils.getIntegerFromJson(json, "condition");
        formCleanUpRule.conjunction = AppUtils.getIntegerFromJson(json, "conjunction");
        formCleanUpRule.targetFieldExpression = AppUtils.getStringFromJson(json, "targetFieldExpression");
        formCleanUpRule.targetFieldDataType = AppUtils.getIntegerFromJson(json, "targetFieldDataType");
        formCleanUpRule.cleanUpType = AppUtils.getIntegerFromJson(json, "cleanUpType");
        formCleanUpRule.value = AppUtils.getStringFromJson(json, "value");
        return formCleanUpRule;
    }

    /**
     * Condition and conjunction are integer codes passed through unchanged from the server.
     */
    public Integer getCondition() {
        return condition;
    }

    public Integer getConjunction() {
        return conjunction;
    }

    /**
     * Fills the given ContentValues, or a new one when null, so a caller can combine these columns
     * with ones it has already set.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (null == contentValues) {
            contentValues = new ContentValues();
        }
        // _ID is written only for a rule loaded from the database; a rule built by fromJson adds
        // no _ID entry.
        if (null != localId) {
            contentValues.put(_ID, localId);
        }
        // column name is quoted because VALUES is an SQL keyword
        AppUtils.putString(contentValues, "'values'", values);
        AppUtils.putString(contentValues, "created_time", createdTime);
        AppUtils.putString(contentValues, "modified_time", modifiedTime);
        AppUtils.putString(contentValues, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putInteger(contentValues, "condition", condition);
        AppUtils.putInteger(contentValues, "conjunction", conjunction);
        AppUtils.putString(contentValues, "target_field_expression", targetFieldExpression);
        AppUtils.putInteger(contentValues, "target_field_data_type", targetFieldDataType);
        AppUtils.putInteger(contentValues, "clean_up_type", cleanUpType);
        AppUtils.putString(contentValues, "value", value);
        return contentValues;
    }

    public Long getLocalId() {
        return localId;
    }

    public Integer getTargetFieldDataType() {
        return targetFieldDataType;
    }

    public String getTargetFieldExpression() {
        return targetFieldExpression;
    }

    public String getValue() {
        return value;
    }

    /**
     * Column order must match toContentValues, with _ID first and value last. Every column is
     * null-checked, so integer columns holding SQL NULL stay null instead of reading as 0.
     */
    public void readFromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        values = cursor.isNull(1) ? null : cursor.getString(1);
        createdTime = cursor.isNull(2) ? null : cursor.getString(2);
        modifiedTime = cursor.isNull(3) ? null : cursor.getString(3);
        formSpecUniqueId = cursor.isNull(4) ? null : cursor.getString(4);
        condition = cursor.isNull(5) ? null : cursor.getInt(5);
        conjunction = cursor.isNull(6) ? null : cursor.getInt(6);
        targetFieldExpression = cursor.isNull(7) ? null : cursor.getString(7);
        targetFieldDataType = cursor.isNull(8) ? null : cursor.getInt(8);
        cleanUpType = cursor.isNull(9) ? null : cursor.getInt(9);
        value = cursor.isNull(10) ? null : cursor.getString(10);
    }

    @Override
    public String toString() {
        return "FormCleanUpRules{" +
                "localId=" + localId +
                ", values='" + values + '\'' +
                ", createdTime='" + createdTime + '\'' +
                ", modifiedTime='" + modifiedTime + '\'' +
                ", formSpecUniqueId='" + formSpecUniqueId + '\'' +
                ", condition=" + condition +
                ", conjunction=" + conjunction +
                ", targetFieldExpression='" + targetFieldExpression + '\'' +
                ", targetFieldDataType=" + targetFieldDataType +
                ", cleanUpType=" + cleanUpType +
                ", value='" + value + '\'' +
                '}';
    }
}

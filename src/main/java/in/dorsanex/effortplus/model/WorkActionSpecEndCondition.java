/*
 * Maps one end-condition record, tied to a work action spec and a work spec, between server JSON,
 * a local table row and a cursor. It holds a target field expression, a value, and integer codes
 * for data type, condition, conjunction and section-field. Unlike the other models here, the
 * server's "id" is used directly as the local "_id", so the same key appears on both sides. The
 * getters expose these parts to code that evaluates the condition.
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

public class WorkActionSpecEndCondition implements Serializable {
    private Long localId;
    private Long workActionSpecId;
    private Long workSpecId;
    private String targetFieldExpression;
    private String value;
    private Integer fieldDataType;
    private Integer condition;
    private Integer conjunction;
    private Date createdTime;
    private Date modifiedTime;
    private Integer isSectionField;

    /**
     * The server "id" becomes localId, and the JSON key "fieldType" fills fieldDataType.
     * createdTime and modifiedTime are not read from JSON, so on this path they stay null.
     */
    public static WorkActionSpecEndCondition fromJson(JSONObject json, Context context) {
        WorkActionSpecEndCondition spec = new WorkActionSpecEndCondition();
        spec.localId = AppUtils.getJsonLong(json, "id");
        spec.workActionSpecId = AppUtils.getJsonLong(json, "workActionSpecId");
        spec.workSpecId = AppUtils.getJsonLong(json, "workSpecId");
        spec.targetFieldExpression = AppUtils.getJsonString(json, "targetFieldExpression");
        spec.value = AppUtils.getJsonString(json, "value");
        spec.fieldDataType = AppUtils.getJsonInteger(json, "fieldType");
        spec.condition = AppUtils.getJsonInteger(json, "condition");
        spec.conjunction = AppUtils.getJsonInteger(json, "conjunction");
        spec.isSectionField = AppUtils.getJsonInteger(json, "isSectionField");

        return spec;
    }

    public Integer getCondition() {
        return condition;
    }

    public Integer getConjunction() {
        return conjunction;
    }

    /**
     * Fills the ContentValues passed in, or a new one when null is passed, and returns it. "_id"
     * goes through AppUtils.putLong like any other column, with no separate null guard, because
     * the id comes from the server.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", localId);
        AppUtils.putLong(values, "work_action_spec_id", workActionSpecId);
        AppUtils.putLong(values, "work_spec_id", workSpecId);
        AppUtils.putString(values, "target_field_expression", targetFieldExpression);
        AppUtils.putString(values, "value", value);
        // The value read from JSON key "fieldType" is stored in column field_data_type, and
        // loadFromCursor reads it back into the same field.
        AppUtils.putInteger(values, "field_data_type", fieldDataType);
        AppUtils.putInteger(values, "condition", condition);
        AppUtils.putInteger(values, "conjunction", conjunction);
        AppUtils.putDate(values, "created_time", createdTime);
        AppUtils.putDate(values, "modified_time", modifiedTime);
        AppUtils.putInteger(values, "is_section_field", isSectionField);
        return values;
    }

    public Integer getFieldDataType() {
        return fieldDataType;
    }

    public Long getLocalId() {
        return localId;
    }

    public Integer getIsSectionField() {
        return isSectionField;
    }

    public String getTargetFieldExpression() {
        return targetFieldExpression;
    }

    public String getValue() {
        return value;
    }

    public Long getWorkActionSpecId() {
        return workActionSpecId;
    }

    /**
     * Columns are read by position, 0 through 10, in the same order toContentValues writes them,
     * from _id to is_section_field. The query projection must keep that order.
     * targetFieldExpression and value are read without an isNull check, unlike the numeric and
     * date columns.
     */
    public void loadFromCursor(Cursor cursor, Context context) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        workActionSpecId = cursor.isNull(1) ? null : cursor.getLong(1);
        workSpecId = cursor.isNull(2) ? null : cursor.getLong(2);
        targetFieldExpression = cursor.getString(3);
        value = cursor.getString(4);
        fieldDataType = cursor.isNull(5) ? null : cursor.getInt(5);
        condition = cursor.isNull(6) ? null : cursor.getInt(6);
        conjunction = cursor.isNull(7) ? null : cursor.getInt(7);
        // Dates are stored as text and turned back into Date objects by DateUtils2.parseDate. The
        // text format is whatever that helper accepts.
        createdTime = cursor.isNull(8) ? null : DateUtils2.parseDate(cursor.getString(8));
        modifiedTime = cursor.isNull(9) ? null : DateUtils2.parseDate(cursor.getString(9));
        isSectionField = cursor.isNull(10) ? null : cursor.getInt(10);
    }

    /**
     * localId is printed under the label "id", matching the JSON key it came from.
     */
    @Override
    public String toString() {
        return "WorkActionSpecEndCondition{" +
                "id=" + localId +
                ", workActionSpecId=" + workActionSpecId +
                ", workSpecId=" + workSpecId +
                ", targetFieldExpression='" + targetFieldExpression + '\'' +
                ", value='" + value + '\'' +
                ", fieldDataType=" + fieldDataType +
                ", condition=" + condition +
                ", conjunction=" + conjunction +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", isSectionField=" + isSectionField +
                '}';
    }
}

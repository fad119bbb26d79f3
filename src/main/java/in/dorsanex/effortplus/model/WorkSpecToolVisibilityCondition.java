/*
 * One visibility condition of a work-spec tool, filled only from a database Cursor row and read
 * through getters. readFromCursor reads fifteen columns by fixed position, from column 0 to column
 * 14.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;

import java.util.Date;

import in.dorsanex.common.DateUtils2;

public class WorkSpecToolVisibilityCondition {
    private Long id;
    private Long workSpecToolId;
    private Long workSpecId;
    private Long fieldConditionSourceActionSpecId;
    private Integer fieldType;
    private String targetFieldExpression;
    private String valueIds;
    private String value;
    private Integer fieldDataType;
    private Integer condition;
    private Integer visibilityType;
    private Integer conjunction;
    private Date createdTime;
    private Date modifiedTime;
    private String errorMessage;

    /**
     * Like the other int getters here, this unboxes an Integer field, so it throws
     * NullPointerException when the column was NULL; call it only on rows where the value is set.
     */
    public int getCondition() {
        return condition;
    }

    public int getConjunction() {
        return conjunction;
    }

    public Long getFieldConditionSourceActionSpecId() {
        return fieldConditionSourceActionSpecId;
    }

    public int getFieldDataType() {
        return fieldDataType;
    }

    public int getFieldType() {
        return fieldType;
    }

    public String getTargetFieldExpression() {
        return targetFieldExpression;
    }

    public String getValue() {
        return value;
    }

    public int getVisibilityType() {
        return visibilityType;
    }

    /**
     * Column positions are fixed: 0 id, 1 tool id, 2 work spec id, 3 source action spec id, 4
     * field type, 5 target expression, 6 value ids, 7 value, 8 data type, 9 condition, 10
     * visibility type, 11 conjunction, 12 created, 13 modified, 14 error message; the query's
     * column order must match.
     */
    public void readFromCursor(Cursor c) {
        int i = 0;
        id = c.isNull(i) ? null : c.getLong(i);
        i++;
        workSpecToolId = c.isNull(i) ? null : c.getLong(i);
        i++;
        workSpecId = c.isNull(i) ? null : c.getLong(i);
        i++;
        fieldConditionSourceActionSpecId = c.isNull(i) ? null : c.getLong(i);
        i++;
        fieldType = c.isNull(i) ? null : c.getInt(i);
        i++;
        // Text columns are read straight with getString, without the isNull check used for the
        // number columns.
        targetFieldExpression = c.getString(i);
        i++;
        valueIds = c.getString(i);
        i++;
        value = c.getString(i);
        i++;
        fieldDataType = c.isNull(i) ? null : c.getInt(i);
        i++;
        condition = c.isNull(i) ? null : c.getInt(i);
        i++;
        visibilityType = c.isNull(i) ? null : c.getInt(i);
        i++;
        conjunction = c.isNull(i) ? null : c.getInt(i);
        i++;
        // Both times are stored as text and parsed by DateUtils2; NULL stays null.
        createdTime = c.isNull(i) ? null : DateUtils2.parseDate(c.getString(i));
        i++;
        modifiedTime = c.isNull(i) ? null : DateUtils2.parseDate(c.getString(i));
        i++;
        errorMessage = c.getString(i);
    }

    @Override
    public String toString() {
        return "WorkSpecToolVisibilityCondition{" +
                "id=" + id +
                ", workSpecToolId=" + workSpecToolId +
                ", workSpecId=" + workSpecId +
                ", fieldCondtionSourceActionSpecId=" + fieldConditionSourceActionSpecId +
                ", fieldType=" + fieldType +
                ", targetFieldExpression='" + targetFieldExpression + '\'' +
                ", valueIds='" + valueIds + '\'' +
                ", value='" + value + '\'' +
                ", fieldDataType=" + fieldDataType +
                ", condition=" + condition +
                ", visibilityType=" + visibilityType +
                ", conjunction=" + conjunction +
                ", createdTime='" + createdTime + '\'' +
                ", modifiedTime='" + modifiedTime + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }
}

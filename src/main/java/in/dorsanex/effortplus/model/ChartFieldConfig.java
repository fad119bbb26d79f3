package in.dorsanex.effortplus.model;

import java.io.Serializable;

/**
 * One chart field of a form, from chart_field_configurations: the field shown, and for a field
 * inside a table the table field that holds it.
 */
public class ChartFieldConfig implements Serializable {
    private String fieldUniqueId;
    private String tableFieldUniqueId;
    private boolean tableField;

    public String getFieldUniqueId() {
        return fieldUniqueId;
    }

    public void setFieldUniqueId(String fieldUniqueId) {
        this.fieldUniqueId = fieldUniqueId;
    }

    public String getTableFieldUniqueId() {
        return tableFieldUniqueId;
    }

    public void setTableFieldUniqueId(String tableFieldUniqueId) {
        this.tableFieldUniqueId = tableFieldUniqueId;
    }

    public boolean isTableField() {
        return tableField;
    }

    public void setTableField(boolean tableField) {
        this.tableField = tableField;
    }
}

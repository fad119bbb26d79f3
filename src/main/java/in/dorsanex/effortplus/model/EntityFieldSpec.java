/*
 * Converts an entity_field_specs row between server JSON, ContentValues and a Cursor. The server's
 * entityFieldSpecId becomes id, which toContentValues writes as _id, so the row key here is the
 * server id and getLocalId and getFieldSpecId return the same value. fromJson reads all thirteen
 * stored fields, so a spec goes from JSON to a row and back without any setter. Several getters
 * share one field: getType, getFieldType and getEntityFieldType return type, and getTypeExtra and
 * getFieldTypeExtra return typeExtra.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * Local model of one field spec of an entity spec (a list), stored in entity_field_specs. The
 * JSON keys follow those of SectionFieldSpec2: "fieldLabel" is label, "computedField" is computed.
 * Columns are read by position in the order of toContentValues.
 */
public class EntityFieldSpec implements Serializable {
    /**
     * Row key and server field spec id at once; it is put as _id only when non-null and read back
     * from position 0.
     */
    private Long id;
    private Long entitySpecId;
    private String label;
    private Integer type;
    private Boolean identifier;
    private Boolean required;
    private Integer displayOrder;
    private String typeExtra;
    private String selector;
    private Boolean computed;
    private String formula;
    private String uniqueId;
    private Boolean barcodeField;

    /**
     * Every key here maps to exactly one field, though the JSON names differ from the columns: for
     * example, fieldTypeExtra goes to type_extra and barcodeField to barcode.
     */
    public static EntityFieldSpec fromJson(JSONObject jsonObject, Context context) {
        EntityFieldSpec fieldSpec = new EntityFieldSpec();
        fieldSpec.id = AppUtils.optLong(jsonObject, "entityFieldSpecId");
        fieldSpec.entitySpecId = AppUtils.optLong(jsonObject, "entitySpecId");
        fieldSpec.label = AppUtils.optString(jsonObject, "fieldLabel");
        fieldSpec.type = AppUtils.optInteger(jsonObject, "fieldType");
        fieldSpec.identifier = AppUtils.optBoolean(jsonObject, "identifier");
        fieldSpec.required = AppUtils.optBoolean(jsonObject, "required");
        fieldSpec.displayOrder = AppUtils.optInteger(jsonObject, "displayOrder");
        fieldSpec.typeExtra = AppUtils.optString(jsonObject, "fieldTypeExtra");
        fieldSpec.selector = AppUtils.optString(jsonObject, "fieldSelector");
        fieldSpec.computed = AppUtils.optBoolean(jsonObject, "computedField");
        fieldSpec.formula = AppUtils.optString(jsonObject, "formula");
        fieldSpec.uniqueId = AppUtils.optString(jsonObject, "uniqueId");
        fieldSpec.barcodeField = AppUtils.optBoolean(jsonObject, "barcodeField");
        return fieldSpec;
    }

    /**
     * Fills the given ContentValues, or a new one when values is null, and returns it, so one
     * instance can be passed in and reused.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        if (id != null) values.put("_id", id);
        AppUtils.putLong(values, "entity_spec_id", entitySpecId);
        AppUtils.putString(values, "label", label);
        AppUtils.putInteger(values, "type", type);
        AppUtils.putBoolean(values, "identifier", identifier);
        AppUtils.putBoolean(values, "required", required);
        AppUtils.putInteger(values, "display_order", displayOrder);
        AppUtils.putString(values, "type_extra", typeExtra);
        AppUtils.putString(values, "selector", selector);
        AppUtils.putBoolean(values, "computed", computed);
        AppUtils.putString(values, "formula", formula);
        AppUtils.putString(values, "unique_id", uniqueId);
        // The barcode flag is stored under the column barcode, read back at position 12 and
        // returned by getEnabledBarcode.
        AppUtils.putBoolean(values, "barcode", barcodeField);
        return values;
    }

    public void loadFromCursor(Cursor cursor) {
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        entitySpecId = cursor.isNull(1) ? null : cursor.getLong(1);
        // Text columns skip the isNull check because getString already yields null for a NULL
        // column.
        label = cursor.getString(2);
        type = cursor.isNull(3) ? null : cursor.getInt(3);
        // parseBoolean is true only for the text "true" in any case, so identifier, required,
        // computed and barcode come back true only when their stored column reads that way; a NULL
        // column stays null.
        identifier = cursor.isNull(4) ? null : Boolean.parseBoolean(cursor.getString(4));
        required = cursor.isNull(5) ? null : Boolean.parseBoolean(cursor.getString(5));
        displayOrder = cursor.isNull(6) ? null : cursor.getInt(6);
        typeExtra = cursor.getString(7);
        selector = cursor.getString(8);
        computed = cursor.isNull(9) ? null : Boolean.parseBoolean(cursor.getString(9));
        formula = cursor.getString(10);
        uniqueId = cursor.getString(11);
        barcodeField = cursor.isNull(12) ? null : Boolean.parseBoolean(cursor.getString(12));
    }

    public Long getLocalId() {
        return id;
    }

    public Long getFieldSpecId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public Integer getType() {
        return type;
    }

    public Integer getFieldType() {
        return type;
    }

    public Integer getEntityFieldType() {
        return type;
    }

    public Boolean getIdentifier() {
        return identifier;
    }

    public Boolean getRequired() {
        return required;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public String getTypeExtra() {
        return typeExtra;
    }

    public String getFieldTypeExtra() {
        return typeExtra;
    }

    public String getSelector() {
        return selector;
    }

    public Boolean getComputed() {
        return computed;
    }

    public String getFormula() {
        return formula;
    }

    public Boolean getEnabledBarcode() {
        return barcodeField;
    }
}

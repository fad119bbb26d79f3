/*
 * SectionFieldSpec2 describes one field inside a section of an entity spec. It holds the label,
 * type code, flags, ordering, value limits, formula, validation expression, and links to the
 * initial and skeleton field specs. fromJson maps server JSON keys, several of which differ from
 * the field names, onto these fields. toContentValues writes a row keyed by column name, and
 * readFromCursor restores it by column index 0 to 26. The cursor layout must follow the exact
 * order of the keys in toContentValues, otherwise every later field is read from the wrong column.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class SectionFieldSpec2 implements Serializable {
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
    private Long sectionSpecId;
    private String uniqueId;
    private Boolean barcodeField;
    /**
     * visible and editable are integer codes rather than booleans. After readFromCursor they are
     * never null, because they are read with getInt directly.
     */
    private Integer visible;
    private Integer editable;
    private Long minValue;
    private Long maxValue;
    private Boolean defaultField;
    private Long initialEntitySectionFieldSpecId;
    private Long skeletonEntitySectionFieldSpecId;
    /**
     * remoteField is filled from the JSON key "isRemoteField" and is stored as an integer code.
     */
    private Integer remoteField;
    private String fieldTypeExtraForm;
    /**
     * This field is filled from the JSON key "mediaPickCondition" and written to the column
     * media_pick_from_gallery.
     */
    private Integer mediaPickFromGallery;
    private Integer locationPickCondition;
    private String validationExpr;
    private String validationErrorMsg;

    /**
     * Server keys and field names differ in several places: fieldLabel maps to label, fieldType to
     * type, fieldTypeExtra to typeExtra, fieldSelector to selector, computedField to computed, and
     * min and max to minValue and maxValue. A maintainer renaming a field must keep these JSON
     * keys. The context argument is not read here.
     */
    public static SectionFieldSpec2 fromJson(JSONObject jsonObject, Context context) {
        SectionFieldSpec2 fieldSpec = new SectionFieldSpec2();

        fieldSpec.id = AppUtils.optLong(jsonObject, "sectionFieldSpecId");

        fieldSpec.entitySpecId = AppUtils.optLong(jsonObject, "entitySpecId");

        fieldSpec.label = AppUtils.optString(jsonObject, "fieldLabel");

        fieldSpec.type = AppUtils.optInteger(jsonObject, "fieldType");

        fieldSpec.identifier = AppUtils.optBoolean(jsonObject, "identifier");

        fieldSpec.required = AppUtils.optBoolean(jsonObject, "required");

        fieldSpec.displayOrder = AppUtils.optInteger(jsonObject, "displayOrder");

        fieldSpec.typeExtra = AppUtils.optString(jsonObject, "fieldTypeExtra");

        fieldSpec.selector = AppUtils.optString(jsonObject, "fieldSelector");

        fieldSpec.computed = AppUtils.optBoolean(jsonObject, "computedField");
        // Set through the setter, which has the same effect as assigning the field directly.
        fieldSpec.setBarcodeField(AppUtils.optBoolean(jsonObject, "barcodeField"));

        fieldSpec.formula = AppUtils.optString(jsonObject, "formula");

        fieldSpec.sectionSpecId = AppUtils.optLong(jsonObject, "sectionSpecId");

        fieldSpec.uniqueId = AppUtils.optString(jsonObject, "uniqueId");

        fieldSpec.visible = AppUtils.optInteger(jsonObject, "visible");

        fieldSpec.editable = AppUtils.optInteger(jsonObject, "editable");

        // The limits are parsed as Long, so a fractional limit sent by the server would not keep
        // its decimal part through optLong.
        fieldSpec.minValue = AppUtils.optLong(jsonObject, "min");

        fieldSpec.maxValue = AppUtils.optLong(jsonObject, "max");

        fieldSpec.defaultField = AppUtils.optBoolean(jsonObject, "defaultField");

        fieldSpec.initialEntitySectionFieldSpecId = AppUtils.optLong(jsonObject, "initialEntitySectionFieldSpecId");

        fieldSpec.skeletonEntitySectionFieldSpecId = AppUtils.optLong(jsonObject, "skeletonEntitySectionFieldSpecId");

        fieldSpec.remoteField = AppUtils.optInteger(jsonObject, "isRemoteField");

        fieldSpec.fieldTypeExtraForm = AppUtils.optString(jsonObject, "fieldTypeExtraForm");

        fieldSpec.mediaPickFromGallery = AppUtils.optInteger(jsonObject, "mediaPickCondition");

        fieldSpec.locationPickCondition = AppUtils.optInteger(jsonObject, "locationPickCondition");

        fieldSpec.validationExpr = AppUtils.optString(jsonObject, "validationExpr");

        fieldSpec.validationErrorMsg = AppUtils.optString(jsonObject, "validationErrorMsg");

        return fieldSpec;
    }

    /**
     * Column layout follows toContentValues: 0 _id, 1 entity_spec_id, 2 label, 3 type, 4
     * identifier, 5 required, 6 display_order, 7 type_extra, 8 selector, 9 computed, 10 formula,
     * 11 section_spec_id, 12 unique_id, 13 barcode, 14 visible, 15 editable, 16 min_value, 17
     * max_value, 18 default_field, 19 and 20 the initial and skeleton spec ids, 21 remote_field,
     * 22 field_type_extra_form, 23 media_pick_from_gallery, 24 location_pick_condition, 25
     * validation_expr, 26 validation_error_msg.
     */
    public void readFromCursor(Cursor cursor) {
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        entitySpecId = cursor.isNull(1) ? null : cursor.getLong(1);
        label = cursor.getString(2);
        type = cursor.isNull(3) ? null : cursor.getInt(3);
        // Flags are stored as text, and only "true" in any letter case reads back as true. A SQL
        // null stays null rather than becoming false.
        identifier = cursor.isNull(4) ? null : Boolean.parseBoolean(cursor.getString(4));
        required = cursor.isNull(5) ? null : Boolean.parseBoolean(cursor.getString(5));
        displayOrder = cursor.isNull(6) ? null : cursor.getInt(6);
        typeExtra = cursor.getString(7);
        selector = cursor.getString(8);
        computed = cursor.isNull(9) ? null : Boolean.parseBoolean(cursor.getString(9));
        // barcode sits at index 13, after unique_id. It is assigned before formula here, but each
        // line reads its own index, so the order of the assignments does not matter.
        barcodeField = cursor.isNull(13) ? null : Boolean.parseBoolean(cursor.getString(13));
        formula = cursor.getString(10);
        sectionSpecId = cursor.isNull(11) ? null : cursor.getLong(11);
        uniqueId = cursor.getString(12);
        // Unlike the neighbouring columns, visible and editable skip the isNull check and are
        // boxed from getInt, so they always hold a number after this call.
        visible = cursor.getInt(14);
        editable = cursor.getInt(15);
        minValue = cursor.isNull(16) ? null : cursor.getLong(16);
        maxValue = cursor.isNull(17) ? null : cursor.getLong(17);
        defaultField = cursor.isNull(18) ? null : Boolean.parseBoolean(cursor.getString(18));
        initialEntitySectionFieldSpecId = cursor.isNull(19) ? null : cursor.getLong(19);
        skeletonEntitySectionFieldSpecId = cursor.isNull(20) ? null : cursor.getLong(20);
        // remoteField is read the same way, without a null check, so it is never null after a
        // cursor read.
        remoteField = cursor.getInt(21);
        fieldTypeExtraForm = cursor.getString(22);
        mediaPickFromGallery = cursor.isNull(23) ? null : cursor.getInt(23);
        locationPickCondition = cursor.isNull(24) ? null : cursor.getInt(24);
        validationExpr = cursor.getString(25);
        validationErrorMsg = cursor.getString(26);
    }

    public void setBarcodeField(Boolean barcodeField) {
        this.barcodeField = barcodeField;
    }

    public Boolean getBarcodeField() {
        return barcodeField;
    }

    /**
     * Returns the stored Boolean as it is, so the result is null when neither JSON nor the cursor
     * supplied a value. There is no default to false, and callers that unbox the result must
     * handle null.
     */
    public Boolean isComputed() {
        return computed;
    }

    /**
     * Fills the passed ContentValues, or a new one if it is null. The key order here defines the
     * column indexes that readFromCursor relies on.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) contentValues = new ContentValues();

        // When id is null, the _id key is omitted rather than written as null.
        if (id != null) contentValues.put("_id", id);
        AppUtils.putLong(contentValues, "entity_spec_id", entitySpecId);
        AppUtils.putString(contentValues, "label", label);
        AppUtils.putInteger(contentValues, "type", type);
        AppUtils.putBoolean(contentValues, "identifier", identifier);
        AppUtils.putBoolean(contentValues, "required", required);
        AppUtils.putInteger(contentValues, "display_order", displayOrder);
        AppUtils.putString(contentValues, "type_extra", typeExtra);
        AppUtils.putString(contentValues, "selector", selector);
        AppUtils.putBoolean(contentValues, "computed", computed);
        AppUtils.putString(contentValues, "formula", formula);
        AppUtils.putLong(contentValues, "section_spec_id", sectionSpecId);
        AppUtils.putString(contentValues, "unique_id", uniqueId);
        // The barcode flag is stored under the column name "barcode", not "barcode_field".
        AppUtils.putBoolean(contentValues, "barcode", barcodeField);
        AppUtils.putInteger(contentValues, "visible", visible);
        AppUtils.putInteger(contentValues, "editable", editable);
        AppUtils.putLong(contentValues, "min_value", minValue);
        AppUtils.putLong(contentValues, "max_value", maxValue);
        AppUtils.putBoolean(contentValues, "default_field", defaultField);
        AppUtils.putLong(contentValues, "initial_entity_section_field_spec_id", initialEntitySectionFieldSpecId);
        AppUtils.putLong(contentValues, "skeleton_entity_section_field_spec_id", skeletonEntitySectionFieldSpecId);
        AppUtils.putInteger(contentValues, "remote_field", remoteField);
        AppUtils.putString(contentValues, "field_type_extra_form", fieldTypeExtraForm);
        AppUtils.putInteger(contentValues, "media_pick_from_gallery", mediaPickFromGallery);
        AppUtils.putInteger(contentValues, "location_pick_condition", locationPickCondition);
        AppUtils.putString(contentValues, "validation_expr", validationExpr);
        AppUtils.putString(contentValues, "validation_error_msg", validationErrorMsg);

        return contentValues;
    }

    public Boolean getDefaultField() {
        return defaultField;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public Integer getEditable() {
        return editable;
    }

    public Long getEntitySpecId() {
        return entitySpecId;
    }

    public String getFieldTypeExtraForm() {
        return fieldTypeExtraForm;
    }

    public String getFormula() {
        return formula;
    }

    public Long getId() {
        return id;
    }

    public Boolean getIdentifier() {
        return identifier;
    }

    public String getLabel() {
        return label;
    }

    public Integer getLocationPickCondition() {
        return locationPickCondition;
    }

    public Long getMaxValue() {
        return maxValue;
    }

    public Integer getMediaPickFromGallery() {
        return mediaPickFromGallery;
    }

    public Long getMinValue() {
        return minValue;
    }

    public Integer getRemoteField() {
        return remoteField;
    }

    public Boolean getRequired() {
        return required;
    }

    public String getSelector() {
        return selector;
    }

    public Integer getType() {
        return type;
    }

    public String getTypeExtra() {
        return typeExtra;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getValidationErrorMsg() {
        return validationErrorMsg;
    }

    public String getValidationExpr() {
        return validationExpr;
    }

    public Integer getVisible() {
        return visible;
    }

    /**
     * The text labels entitySpecId as formSpecId and the two linked spec ids as Form spec ids, so
     * log searches must use these labels rather than the field names.
     */
    @Override
    public String toString() {
        return "SectionFieldSpec{" +
                "id=" + id +
                ", formSpecId=" + entitySpecId +
                ", label='" + label + '\'' +
                ", type=" + type +
                ", identifier=" + identifier +
                ", required=" + required +
                ", displayOrder=" + displayOrder +
                ", typeExtra='" + typeExtra + '\'' +
                ", selector='" + selector + '\'' +
                ", computed=" + computed +
                ", formula='" + formula + '\'' +
                ", sectionSpecId=" + sectionSpecId +
                ", uniqueId='" + uniqueId + '\'' +
                ", barcodeField=" + barcodeField +
                ", visible=" + visible +
                ", editable=" + editable +
                ", minValue=" + minValue +
                ", maxValue=" + maxValue +
                ", defaultField=" + defaultField +
                ", initialFormSectionFieldSpecId=" + initialEntitySectionFieldSpecId +
                ", skeletonFormSectionFieldSpecId=" + skeletonEntitySectionFieldSpecId +
                ", remoteField=" + remoteField +
                ", fieldTypeExtraForm='" + fieldTypeExtraForm + '\'' +
                ", mediaPickFromGallery=" + mediaPickFromGallery +
                ", locationPickCondition=" + locationPickCondition +
                ", validationExpr='" + validationExpr + '\'' +
                ", validationErrorMsg='" + validationErrorMsg + '\'' +
                '}';
    }
}

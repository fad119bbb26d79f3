/*
 * Holds the definition of one form field as a flat set of nullable properties, filled either from
 * a server JSON object or from a local database row, and written back out as ContentValues for
 * storage. fromJson creates an instance and hands it to populateFromJson. populateFromCursor reads
 * the row by fixed column position, and toContentValues writes the same properties under column
 * names. Most boolean checks read a null flag as off, but isVisible, isEditable and
 * hasNoLocationPickCondition read null as true. Static helpers sort numeric field-type codes into
 * sets, and many getters are aliases that return the same field under another name.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;

import in.dorsanex.common.DateParser;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import org.json.JSONException;
import org.json.JSONObject;
import java.text.ParseException;
import lombok.SneakyThrows;

/**
 * Instances are mutable and filled in place, and every field is part of the Serializable form.
 * populateFromCursor assigns every field. populateFromJson assigns every field except
 * serverModificationTime and groupIdentifier, which it leaves unchanged when the JSON has no value
 * for them.
 */
public class FieldSpec implements Serializable {

    /**
     * fieldSpecId is the row's own id, written as _id and returned by getId, getLocalId and
     * getFieldSpecId. The other two ids come from the JSON keys of the same names.
     */
    protected Long fieldSpecId, initialFormFieldSpecId, skeletonFormFieldSpecId;
    protected Long formSpecId;
    protected Long formFieldGroupSpecId;
    protected String fieldLabel;
    protected Integer fieldType;
    protected Boolean identifier;
    protected Boolean required;
    protected Integer displayOrder;
    protected String fieldTypeExtra;
    protected String fieldTypeExtraCustomEntity;
    protected String fieldSelector;
    protected Boolean computedField;
    protected Boolean barcodeField;
    protected String formula;
    protected Integer pageId;
    protected String uniqueId;
    /**
     * These two Integer flags count as on only when null or 1, through isVisible and isEditable. A
     * 0 or any other number turns them off.
     */
    protected Integer visible;
    protected Integer editable;
    /**
     * Filled from the JSON keys min and max and stored as min_value and max_value. The int getters
     * further down narrow them with intValue.
     */
    protected Long minValue;
    protected Long maxValue;
    protected Boolean defaultField;
    protected Boolean visibleForClient;
    protected Integer remoteField;
    protected String fieldTypeExtraForm;
    protected Boolean searchableField;
    protected Integer mediaPickCondition;
    protected Integer locationPickCondition;
    protected String validationExpr;
    protected String validationErrorMsg;
    protected Boolean imageSizeEnabled;
    protected Integer imageSize;
    protected Boolean visibleForCreation;
    /**
     * Read from the is_group_field_spec column, where a null column becomes 0 rather than null.
     */
    protected Integer isGroupFieldSpec;
    protected String groupExpression;
    protected Integer radioButtonCondition;
    protected String radioButtonDefaultValue;
    protected Integer enableSpinnerCondition;
    /**
     * Parsed from the JSON key modifiedTime by DateParser, and from the database column by
     * DateUtils2.parseDate.
     */
    protected Date serverModificationTime;
    protected Integer textFieldMultiLineValue;
    protected Integer decimalValueLimit;
    protected Integer reminderConfigEnabled;
    protected String reminderRemarksFields;
    protected Integer updateFormAsProcessed;
    protected Integer restrictToCaps;
    protected Integer otpExpiryTimeInSeconds;
    protected Integer noOfOtpDigits;
    protected Integer readOnlyCondition;
    protected Boolean pickDiffCustomer;
    protected Boolean simpleSearch;
    protected String pickEmployeesFromGroupIds;
    protected Long fieldLabelFontId;
    protected Long fieldValueFontId;
    protected Integer guidField;
    /**
     * Set to 0 when the JSON has no readDataFrom value. getReadDataFrom and getWeighingFlag both
     * return it.
     */
    protected Integer readDataFromBluetoothWeight;

    public Integer getIsGroupFieldSpec() {
        return isGroupFieldSpec;
    }

    /**
     * groupIdentifier is set from JSON only when its key has a non-null value, and written to
     * ContentValues only when non-null. A missing value therefore leaves this field as it was and
     * keeps group_identifier out of the map.
     */
    protected Boolean groupIdentifier;
    protected Boolean functionField;
    protected String functionName;
    protected Boolean restrictDataFromMobile;

    /**
     * Any JSONException from populateFromJson propagates out of this method, and the partly filled
     * instance is dropped.
     */
    public static FieldSpec fromJson(JSONObject json, Context context) throws JSONException {
        FieldSpec fieldSpec = new FieldSpec();
        fieldSpec.populateFromJson(json, context);
        return fieldSpec;
    }

    @SneakyThrows(ParseException.class)
    public void populateFromJson(JSONObject json, Context context) throws JSONException {
        fieldSpecId = AppUtils.getLongOrNull(json, "fieldSpecId");
        formSpecId = AppUtils.getLongOrNull(json, "formSpecId");
        fieldLabel = AppUtils.getStringOrNull(json, "fieldLabel");
        fieldType = AppUtils.getIntegerOrNull(json, "fieldType");
        identifier = AppUtils.getBooleanOrNull(json, "identifier");
        required = AppUtils.getBooleanOrNull(json, "required");
        displayOrder = AppUtils.getIntegerOrNull(json, "displayOrder");
        fieldTypeExtra = AppUtils.getStringOrNull(json, "fieldTypeExtra");
        fieldTypeExtraCustomEntity = AppUtils.getStringOrNull(json, "fieldTypeExtraCustomEntity");
        fieldSelector = AppUtils.getStringOrNull(json, "fieldSelector");
        computedField = AppUtils.getBooleanOrNull(json, "computedField");
        barcodeField = AppUtils.getBooleanOrNull(json, "barcodeField");
        formula = AppUtils.getStringOrNull(json, "formula");
        pageId = AppUtils.getIntegerOrNull(json, "pageId");
        uniqueId = AppUtils.getStringOrNull(json, "uniqueId");
        visible = AppUtils.getIntegerOrNull(json, "visible");
        editable = AppUtils.getIntegerOrNull(json, "editable");
        // The JSON keys are the short names min and max, not the field names.
        minValue = AppUtils.getLongOrNull(json, "min");
        maxValue = AppUtils.getLongOrNull(json, "max");
        defaultField = AppUtils.getBooleanOrNull(json, "defaultField");
        initialFormFieldSpecId = AppUtils.getLongOrNull(json, "initialFormFieldSpecId");
        skeletonFormFieldSpecId = AppUtils.getLongOrNull(json, "skeletonFormFieldSpecId");
        // Here the JSON names differ from the fields: isVisible fills visibleForClient and
        // isRemoteField fills remoteField.
        visibleForClient = AppUtils.getBooleanOrNull(json, "isVisible");
        remoteField = AppUtils.getIntegerOrNull(json, "isRemoteField");
        searchableField = AppUtils.getBooleanOrNull(json, "searchableField");
        fieldTypeExtraForm = AppUtils.getStringOrNull(json, "fieldTypeExtraForm");
        mediaPickCondition = AppUtils.getIntegerOrNull(json, "mediaPickCondition");
        locationPickCondition = AppUtils.getIntegerOrNull(json, "locationPickCondition");
        validationExpr = AppUtils.getStringOrNull(json, "validationExpr");
        validationErrorMsg = AppUtils.getStringOrNull(json, "validationErrorMsg");
        imageSizeEnabled = AppUtils.getBooleanOrNull(json, "imageSizeEnabled");
        imageSize = AppUtils.getIntegerOrNull(json, "imageSize");
        visibleForCreation = AppUtils.getBooleanOrNull(json, "visibleForCreation");
        isGroupFieldSpec = AppUtils.getIntegerOrNull(json, "isGroupFieldSpec");
        formFieldGroupSpecId = AppUtils.getLongOrNull(json, "formFieldGroupSpecId");
        groupExpression = AppUtils.getStringOrNull(json, "groupExpression");
        visibleForCreation = AppUtils.getBooleanOrNull(json, "visibleForCreation");
        radioButtonCondition = AppUtils.getIntegerOrNull(json, "radioButtonCondition");
        radioButtonDefaultValue = AppUtils.getStringOrNull(json, "radioButtonDefaultValue");
        enableSpinnerCondition = AppUtils.getIntegerOrNull(json, "enableSpinnerCondition");
        searchableField = AppUtils.getBooleanOrNull(json, "searchableField");
        textFieldMultiLineValue = AppUtils.getIntegerOrNull(json, "textFieldMultiLineValue");
        decimalValueLimit = AppUtils.getIntegerOrNull(json, "decimalValueLimit");
        reminderConfigEnabled = AppUtils.getIntegerOrNull(json, "reminderConfigEnabled");
        // The value comes from the key remainderRemarksFields and is stored by toContentValues
        // under the column reminder_remarks_field.
        reminderRemarksFields = AppUtils.getStringOrNull(json, "remainderRemarksFields");
        updateFormAsProcessed = AppUtils.getIntegerOrNull(json, "updateFormAsProcessed");
        restrictToCaps = AppUtils.getIntegerOrNull(json, "restrictToCaps");
        otpExpiryTimeInSeconds = AppUtils.getIntegerOrNull(json, "otpExpiryTimeInSeconds");
        noOfOtpDigits = AppUtils.getIntegerOrNull(json, "noOfOtpDigits");
        readOnlyCondition = AppUtils.getIntegerOrNull(json, "readOnlyCondition");
        pickDiffCustomer = AppUtils.getBooleanOrNull(json, "pickDiffCustomer");
        simpleSearch = AppUtils.getBooleanOrNull(json, "simpleSearch");
        pickEmployeesFromGroupIds = AppUtils.getStringOrNull(json, "pickEmployeesFromGroupIds");
        // org.json isNull is true both for an absent key and for a JSON null. In either case
        // serverModificationTime keeps the value it had before this call, which is null on a fresh
        // instance.
        if (!json.isNull("modifiedTime")) {
            String strModifiedTime = json.getString("modifiedTime");
            serverModificationTime = DateParser.parse(strModifiedTime);
        }
        fieldLabelFontId = AppUtils.getLongOrNull(json, "fieldLabelFontId");
        fieldValueFontId = AppUtils.getLongOrNull(json, "fieldValueFontId");
        guidField = AppUtils.getIntegerOrNull(json, "guidField");
        // Unlike most properties, this one falls back to 0 rather than null. A spec whose JSON
        // omits readDataFrom therefore reports 0 from getReadDataFrom, and toContentValues writes
        // 0.
        if (!json.isNull("readDataFrom")){
            readDataFromBluetoothWeight = AppUtils.getIntegerOrNull(json,"readDataFrom");
        }
        else {
            readDataFromBluetoothWeight =0;
        }
        // When the key is absent or null, groupIdentifier keeps its previous value instead of
        // being reset.
        if (! json.isNull("groupIdentifier")){
            groupIdentifier = AppUtils.getBooleanOrNull(json,"groupIdentifier");
        }
        functionField = AppUtils.getBooleanOrNull(json, "functionField");
        functionName = AppUtils.getStringOrNull(json, "functionName");
        restrictDataFromMobile = AppUtils.getBooleanOrNull(json, "restrictDataFromMobile");
    }

    public String getFieldLabel() {
        return fieldLabel;
    }

    public void setComputedField(Boolean computedField) {
        this.computedField = computedField;
    }

    public Long getFieldLabelFontId() {
        return fieldLabelFontId;
    }

    /**
     * Only the code 1 turns the condition on; null, 0 or 2 all give false.
     */
    public boolean isRadioButtonConditionOn(){
        return radioButtonCondition!=null && radioButtonCondition==1;
    }

    /**
     * Example: label "Qty" with required true gives "Qty*", while required null or false returns
     * "Qty" unchanged. With a null label and required true, string concatenation yields "null*".
     */
    public String getLabelWithRequiredMark() {
        return isRequired() ? (fieldLabel + "*") : fieldLabel;
    }

    public boolean isRestrictToCaps() {
        return restrictToCaps != null && restrictToCaps == 1;
    }

    public Integer getLocationPickCondition() {
        return locationPickCondition;
    }

    public Long getMaxValue() {
        return maxValue;
    }

    public Integer getMediaPickCondition() {
        return mediaPickCondition;
    }

    public Long getMinValue() {
        return minValue;
    }

    public Integer getNoOfOtpDigits() {
        return noOfOtpDigits;
    }

    public Integer getOtpExpiryTimeInSeconds() {
        return otpExpiryTimeInSeconds;
    }

    public Integer getPageId() {
        return pageId;
    }

    public String getPickEmployeesFromGroupIds() {
        return pickEmployeesFromGroupIds;
    }

    public Integer getRadioButtonCondition() {
        return radioButtonCondition;
    }

    public String getRadioButtonDefaultValue() {
        return radioButtonDefaultValue;
    }

    public Integer getReadDataFrom(){
        return readDataFromBluetoothWeight;
    }

    public Integer getRemoteField() {
        return remoteField;
    }

    public Boolean getRequired() {
        return required;
    }

    public Integer getRestrictToCaps() {
        return restrictToCaps;
    }

    public Boolean getSearchableField() {
        return searchableField;
    }

    public String getSelector() {
        return fieldSelector;
    }

    public Long getSkeletonFormFieldSpecId() {
        return skeletonFormFieldSpecId;
    }

    public Integer getTextFieldMultiLineValue() {
        return textFieldMultiLineValue;
    }

    public Integer getFieldType() {
        return fieldType;
    }

    public String getFieldTypeExtra() {
        return fieldTypeExtra;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public Integer getUpdateFormAsProcessed() {
        return updateFormAsProcessed;
    }

    /**
     * This is the reverse of the other flag checks: null or 0 gives true, and any other code, such
     * as 1 or 2, gives false.
     */
    public boolean hasNoLocationPickCondition() {
        return locationPickCondition == null || locationPickCondition == 0;
    }

    public String getValidationErrorMsg() {
        return validationErrorMsg;
    }

    /**
     * Null reads as false. isRelatedActivityField and isSelectable give the same answer from the
     * same field.
     */
    public boolean isPickDiffCustomer() {
        return this.pickDiffCustomer != null && this.pickDiffCustomer;
    }

    public String getValidationExpr(){
        return validationExpr;
    }

    public Boolean getBarcodeField() {
        return barcodeField;
    }

    public Integer getVisible() {
        return visible;
    }

    public Boolean getComputedField() {
        return computedField;
    }

    public Boolean getVisibleForClient() {
        return visibleForClient;
    }

    /**
     * Fills the map passed in, or a new one when null is given, and returns it so calls can chain.
     * Column names differ from JSON keys, for example mediaPickCondition goes to
     * media_pick_from_gallery and otpExpiryTimeInSeconds to otp_validity_seconds. The nullable
     * values are passed to the AppUtils put helpers, which decide how a null is stored.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (null == values) {
            values = new ContentValues();
        }
        // _id is put only when an id is known, so a spec without one leaves _id out of the map
        // instead of writing a null.
        if (null != fieldSpecId) {
            values.put("_id", fieldSpecId);
        }
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putString(values, "label", fieldLabel);
        AppUtils.putInteger(values, "type", fieldType);
        AppUtils.putBoolean(values, "identifier", identifier);
        AppUtils.putBoolean(values, "required", required);
        AppUtils.putInteger(values, "display_order", displayOrder);
        AppUtils.putString(values, "type_extra", fieldTypeExtra);
        AppUtils.putString(values, "custom_entity_type_extra", fieldTypeExtraCustomEntity);
        AppUtils.putString(values, "selector", fieldSelector);
        AppUtils.putBoolean(values, "computed", computedField);
        AppUtils.putBoolean(values, "barcode", barcodeField);
        AppUtils.putString(values, "formula", formula);
        AppUtils.putInteger(values, "page_id", pageId);
        AppUtils.putString(values, "unique_id", uniqueId);
        AppUtils.putInteger(values, "visible", visible);
        AppUtils.putInteger(values, "editable", editable);
        AppUtils.putLong(values, "min_value", minValue);
        AppUtils.putLong(values, "max_value", maxValue);
        AppUtils.putBoolean(values, "default_field", defaultField);
        AppUtils.putLong(values, "initial_form_field_spec_id", initialFormFieldSpecId);
        AppUtils.putLong(values, "skeleton_form_field_spec_id", skeletonFormFieldSpecId);
        AppUtils.putBoolean(values, "visible_for_client", visibleForClient);
        AppUtils.putInteger(values, "remote_field", remoteField);
        AppUtils.putString(values, "field_type_extra_form", fieldTypeExtraForm);
        AppUtils.putInteger(values, "media_pick_from_gallery", mediaPickCondition);
        AppUtils.putInteger(values, "location_pick_condition", locationPickCondition);
        AppUtils.putString(values, "validation_expr", validationExpr);
        AppUtils.putString(values, "validation_error_msg", validationErrorMsg);
        AppUtils.putBoolean(values, "image_size_enabled", imageSizeEnabled);
        AppUtils.putInteger(values, "image_size", imageSize);
        AppUtils.putBoolean(values, "visible_for_creation", visibleForCreation);
        AppUtils.putInteger(values, "is_group_field_spec", isGroupFieldSpec);
        AppUtils.putLong(values, "form_field_group_spec_id", formFieldGroupSpecId);
        AppUtils.putString(values, "group_expression", groupExpression);
        AppUtils.putInteger(values, "radioButton_condition", radioButtonCondition);
        AppUtils.putString(values, "radioButton_default_value", radioButtonDefaultValue);
        AppUtils.putInteger(values, "enable_spinner_condition", enableSpinnerCondition);
        AppUtils.putBoolean(values, "searchable_field", searchableField);
        // populateFromCursor reads this column back as a string through DateUtils2.parseDate, so
        // whatever form putDate writes is what that parser receives.
        AppUtils.putDate(values, "server_modification_time", serverModificationTime);
        AppUtils.putInteger(values, "textfield_multiline_value", textFieldMultiLineValue);
        AppUtils.putInteger(values, "decimal_value_limit", decimalValueLimit);
        AppUtils.putInteger(values, "reminder_config_enabled", reminderConfigEnabled);
        AppUtils.putString(values, "reminder_remarks_field", reminderRemarksFields);
        AppUtils.putInteger(values, "update_form_as_processed", updateFormAsProcessed);
        AppUtils.putInteger(values, "restrict_to_caps", restrictToCaps);
        AppUtils.putInteger(values, "otp_validity_seconds", otpExpiryTimeInSeconds);
        AppUtils.putInteger(values, "otp_length", noOfOtpDigits);
        AppUtils.putInteger(values, "read_only", readOnlyCondition);
        AppUtils.putBoolean(values, "pick_different_customer", pickDiffCustomer);
        AppUtils.putBoolean(values, "simple_search", simpleSearch);
        AppUtils.putString(values, "pick_emps_from_groupids", pickEmployeesFromGroupIds);
        AppUtils.putLong(values, "field_label_fontId", fieldLabelFontId);
        AppUtils.putLong(values, "field_value_fontId", fieldValueFontId);
        AppUtils.putInteger(values, "guid_field", guidField);
        AppUtils.putInteger(values, "read_data_from_bluetooth_weight",readDataFromBluetoothWeight);
        // Unlike the other nullable properties, this one is skipped when null, so the map then has
        // no group_identifier key at all.
        if (groupIdentifier!=null){
            AppUtils.putBoolean(values,"group_identifier",groupIdentifier);
        }
        AppUtils.putBoolean(values, "is_function_field", functionField);
        AppUtils.putString(values, "function_name", functionName);
        AppUtils.putBoolean(values, "restrict_data_from_mobile", restrictDataFromMobile);
        return values;
    }

    public Boolean getVisibleForCreation() {
        return visibleForCreation;
    }

    public String getFieldTypeExtraCustomEntity() {
        return fieldTypeExtraCustomEntity;
    }

    /**
     * True when the field is computed or a default field and also has a non-empty formula.
     * Example: computedField true with formula "A+B" gives true. computedField true with formula
     * "" or null gives false. Both flags null gives false whatever the formula is.
     */
    public boolean isFormulaField(){
        return (isComputed() || isDefaultField())
                && !TextUtils.isEmpty(formula);
    }

    public Integer getDecimalValueLimit() {
        return decimalValueLimit;
    }

    /**
     * A null type gives false. Otherwise the check is delegated to the static int check, so
     * unboxing never sees a null.
     */
    public boolean isNotesField() {
        if (fieldType == null) {
            return false;
        }
        return isNotesFieldType(fieldType);
    }

    /**
     * True only for the code 28.
     */
    public static boolean isNotesFieldType(int fieldType) {
        return fieldType == 28;
    }

    public Boolean getDefaultField() {
        return defaultField;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    /**
     * Null reads as false, as do the other Boolean-backed is checks below.
     */
    public boolean isComputed() {
        return computedField != null && computedField;
    }

    public Integer getEditable() {
        return editable;
    }

    public boolean isDefaultField() {
        return defaultField != null && defaultField;
    }

    /**
     * A spec that never received an editable value stays editable. Only a stored 0 or another
     * number other than 1 makes this false.
     */
    public boolean isEditable() {
        return editable == null || editable == 1;
    }

    public Integer getEnableSpinnerCondition() {
        return enableSpinnerCondition;
    }

    public Long getFieldValueFontId() {
        return fieldValueFontId;
    }

    public boolean isFunctionField() {
        return functionField != null && functionField;
    }

    public String getFieldTypeExtraForm() {
        return fieldTypeExtraForm;
    }

    /**
     * Only the code 1 gives true; isAutoGenerated makes the same check.
     */
    public boolean isGuidField() {
        return (guidField != null && guidField == 1);
    }

    public Long getFormFieldGroupSpecId() {
        return formFieldGroupSpecId;
    }

    public boolean isIdentifier() {
        return identifier != null && identifier;
    }

    public Long getFormSpecId() {
        return formSpecId;
    }

    /**
     * Requires imageSizeEnabled true and an imageSize above 0. Enabled with a size of 0 or null
     * gives false, and hasFileSizeLimit applies the identical test.
     */
    public boolean hasImageSizeLimit() {
        return imageSizeEnabled != null && imageSizeEnabled && imageSize != null && imageSize > 0;
    }

    public String getFormula() {
        return formula;
    }

    public Boolean getFunctionField() {
        return functionField;
    }

    /**
     * A null type gives false before isMediaFieldType is reached, which guards the int unboxing.
     */
    public boolean hasMediaFieldType() {
        if (fieldType == null) {
            return false;
        }
        return isMediaFieldType(fieldType);
    }

    /**
     * Seven codes: 5, 7, 14, 15, 17, 25 and 32. Compared with isIdType, this set includes 5 and
     * lacks 30. The parameter is an int, so passing a null Integer throws NullPointerException on
     * unboxing.
     */
    public static boolean isFieldTypeGroupA(int fieldType) {
        return fieldType == 5
                || fieldType == 7
                || fieldType == 17
                || fieldType == 25
                || fieldType == 32
                || fieldType == 14
                || fieldType == 15;
    }

    /**
     * The same five codes as isMediaType, but it takes an int, so null must be ruled out first, as
     * hasMediaFieldType does.
     */
    public static boolean isMediaFieldType(int fieldType) {
        return fieldType == 12
                || fieldType == 13
                || fieldType == 22
                || fieldType == 27
                || fieldType == 33;
    }

    /**
     * True for the codes 2 and 16 only.
     */
    public static boolean isFieldTypeGroupC(int fieldType) {
        return fieldType == 2
                || fieldType == 16;
    }

    public String getFunctionName() {
        return functionName;
    }

    public String getGroupExpression() {
        return groupExpression;
    }

    /**
     * Lists every field, some under labels that differ from the field names, for example
     * mediaPickCondition as mediaPickFromGallery and groupIdentifier as groupFieldIdentifier. Null
     * values print as the text null.
     */
    @Override
    public String toString() {
        return "FieldSpec{" +
                "id=" + fieldSpecId +
                ", formSpecId=" + formSpecId +
                ", label='" + fieldLabel + '\'' +
                ", type=" + fieldType +
                ", identifier=" + identifier +
                ", required=" + required +
                ", displayOrder=" + displayOrder +
                ", typeExtra='" + fieldTypeExtra + '\'' +
                ", customEntityTypeExtra='" + fieldTypeExtraCustomEntity + '\'' +
                ", selector='" + fieldSelector + '\'' +
                ", computed=" + computedField +
                ", barcodeField=" + barcodeField +
                ", formula='" + formula + '\'' +
                ", pageId=" + pageId +
                ", uniqueId='" + uniqueId + '\'' +
                ", visible=" + visible +
                ", editable=" + editable +
                ", minValue=" + minValue +
                ", maxValue=" + maxValue +
                ", defaultField=" + defaultField +
                ", initialFormFieldSpecId=" + initialFormFieldSpecId +
                ", skeletonFormFieldSpecId=" + skeletonFormFieldSpecId +
                ", visibleForClient=" + visibleForClient +
                ", remoteField=" + remoteField +
                ", fieldTypeExtraForm='" + fieldTypeExtraForm + '\'' +
                ", mediaPickFromGallery=" + mediaPickCondition +
                ", locationPickCondition=" + locationPickCondition +
                ", validationExpr='" + validationExpr + '\'' +
                ", validationErrorMsg='" + validationErrorMsg + '\'' +
                ", imageSizeEnabled=" + imageSizeEnabled +
                ", imageSize=" + imageSize +
                ", searchableField=" + searchableField +
                ", isSimpleSearch=" + simpleSearch +
                ", visibleForCreation=" + visibleForCreation +
                ", isGroupFieldSpec=" + isGroupFieldSpec +
                ", formFieldGroupSpecId=" + formFieldGroupSpecId +
                ", groupExpression='" + groupExpression + '\'' +
                ", radioButtonCondition=" + radioButtonCondition +
                ", radioButtonDefaultValue='" + radioButtonDefaultValue + '\'' +
                ", enableSpinnerCondition=" + enableSpinnerCondition +
                ", serverModificationTime=" + serverModificationTime +
                ", textFieldMultiLineValue=" + textFieldMultiLineValue +
                ", decimalValueLimit=" + decimalValueLimit +
                ", reminderConfigEnabled=" + reminderConfigEnabled +
                ", updateFormAsProcessed=" + updateFormAsProcessed +
                ", reminderRemarksField='" + reminderRemarksFields + '\'' +
                ", restrictCaps=" + restrictToCaps +
                ", otpValiditySeconds=" + otpExpiryTimeInSeconds +
                ", otpLength=" + noOfOtpDigits +
                ", readOnly=" + readOnlyCondition +
                ", pickDifferentCustomer=" + pickDiffCustomer +
                ", pickEmpFromGroupIds='" + pickEmployeesFromGroupIds + '\'' +
                ", labelFontSpecId=" + fieldLabelFontId +
                ", fieldFontSpecId=" + fieldValueFontId +
                ", guidField=" + guidField +
                ", readDataFromBluetoothWeight=" + readDataFromBluetoothWeight +
                ", groupFieldIdentifier=" + groupIdentifier +
                ", isFunctionField=" + functionField +
                ", functionName=" + functionName +
                ", restrictDataFromMobile=" + restrictDataFromMobile +
                '}';
    }

    public Boolean getGroupIdentifier() {
        return groupIdentifier;
    }

    /**
     * Only the code 1 makes the field read-only; null and any other number give false.
     */
    public boolean isReadOnly() {
        return readOnlyCondition != null && readOnlyCondition == 1;
    }

    public Long getFieldSpecId() {
        return fieldSpecId;
    }

    /**
     * Only the code 1 gives true. After populateFromCursor remoteField is never null, so a null
     * column is read as 0 and this returns false.
     */
    public boolean isRemoteField() {
        return remoteField != null && remoteField == 1;
    }

    public Boolean getIdentifier() {
        return identifier;
    }

    /**
     * Null reads as false. isMandatory gives the same result, and getLabelWithRequiredMark relies
     * on this check for its asterisk.
     */
    public boolean isRequired() {
        return required != null && required;
    }

    public Integer getImageSize() {
        return imageSize;
    }

    /**
     * Null or 1 counts as visible; 0 or any other number hides the field.
     */
    public boolean isVisible() {
        return visible == null || visible == 1;
    }

    public Boolean getImageSizeEnabled() {
        return imageSizeEnabled;
    }

    /**
     * Reads the row by fixed column position, not by name, so the query's projection must list
     * columns in exactly this order, from index 0 to 59. Some are read out of sequence, such as 49
     * between 7 and 8, and 42 before 41. Boolean columns are read as text through
     * Boolean.parseBoolean, which gives true only for "true" in any letter case, so text such as
     * "1" yields false.
     */
    public void populateFromCursor(Cursor cursor) {
        fieldSpecId = (cursor.isNull(0) ? null : cursor.getLong(0));
        formSpecId = cursor.isNull(1) ? null : cursor.getLong(1);
        fieldLabel = cursor.getString(2);
        fieldType = (cursor.isNull(3) ? null : cursor.getInt(3));
        identifier = cursor.isNull(4) ? null : Boolean.parseBoolean(cursor.getString(4));
        required = cursor.isNull(5) ? null : Boolean.parseBoolean(cursor.getString(5));
        displayOrder = (cursor.isNull(6) ? null : cursor.getInt(6));
        fieldTypeExtra = cursor.getString(7);
        fieldTypeExtraCustomEntity = cursor.getString(49);
        fieldSelector = cursor.getString(8);
        // Selector and formula are upper-cased when loaded from the database, for example "a+b"
        // becomes "A+B". populateFromJson keeps their case as received. Null or empty values are
        // left untouched.
        if (!TextUtils.isEmpty(fieldSelector)) {
            fieldSelector = fieldSelector.toUpperCase();
        }
        computedField = cursor.isNull(9) ? null : Boolean.parseBoolean(cursor.getString(9));
        barcodeField = cursor.isNull(13) ? null : Boolean.parseBoolean(cursor.getString(13));
        formula = cursor.getString(10);
        if (!TextUtils.isEmpty(formula)) {
            formula = formula.toUpperCase();
        }
        pageId = (cursor.isNull(11) ? null : cursor.getInt(11));
        uniqueId = cursor.getString(12);
        // remoteField, imageSize, guidField and readDataFromBluetoothWeight are
        // read with getInt and no isNull check. They never end up null here, although other code
        // paths allow null.
        visible = (cursor.isNull(14) ? null : cursor.getInt(14));
        editable = (cursor.isNull(15) ? null : cursor.getInt(15));
        minValue = (cursor.isNull(16) ? null : cursor.getLong(16));
        maxValue = (cursor.isNull(17) ? null : cursor.getLong(17));
        defaultField = cursor.isNull(18) ? null : Boolean.parseBoolean(cursor.getString(18));
        initialFormFieldSpecId = cursor.isNull(19) ? null : cursor.getLong(19);
        skeletonFormFieldSpecId = cursor.isNull(20) ? null : cursor.getLong(20);
        visibleForClient = cursor.isNull(21) ? null : Boolean.parseBoolean(cursor.getString(21));
        remoteField = cursor.getInt(22);
        fieldTypeExtraForm = cursor.getString(23);
        mediaPickCondition = cursor.isNull(24) ? null : cursor.getInt(24);
        locationPickCondition = cursor.isNull(25) ? null : cursor.getInt(25);
        validationExpr = cursor.getString(26);
        validationErrorMsg = cursor.getString(27);
        imageSizeEnabled = cursor.isNull(28) ? null : Boolean.parseBoolean(cursor.getString(28));
        imageSize = cursor.getInt(29);
        visibleForCreation = cursor.isNull(30) ? null : Boolean.parseBoolean(cursor.getString(30));
        // A null column becomes 0 here, not null, so getIsGroupFieldSpec never returns null after
        // loading from the database.
        isGroupFieldSpec = cursor.isNull(31) ? 0 : cursor.getInt(31);
        formFieldGroupSpecId = cursor.isNull(32) ? null : cursor.getLong(32);
        groupExpression = cursor.getString(33);
        radioButtonCondition = cursor.isNull(34) ? null : cursor.getInt(34);
        radioButtonDefaultValue = cursor.getString(35);
        enableSpinnerCondition = cursor.isNull(36) ? null : cursor.getInt(36);
        searchableField = cursor.isNull(37) ? null : Boolean.parseBoolean(cursor.getString(37));
        serverModificationTime = cursor.isNull(38) ? null : DateUtils2.parseDate(cursor.getString(38));
        textFieldMultiLineValue = cursor.isNull(39) ? null : cursor.getInt(39);
        decimalValueLimit = cursor.isNull(40) ? null : cursor.getInt(40);
        // reminderConfigEnabled comes from column 42, and the remarks text below from column 41.
        reminderConfigEnabled = cursor.isNull(42) ? null : cursor.getInt(42);
        reminderRemarksFields = cursor.isNull(41) ? null : cursor.getString(41);
        updateFormAsProcessed = cursor.isNull(43) ? null : cursor.getInt(43);
        restrictToCaps = cursor.isNull(44) ? null : cursor.getInt(44);
        otpExpiryTimeInSeconds = cursor.isNull(45) ? null : cursor.getInt(45);
        noOfOtpDigits = cursor.isNull(46) ? null : cursor.getInt(46);
        readOnlyCondition = cursor.isNull(47) ? null : cursor.getInt(47);
        // Both pickDiffCustomer and restrictDataFromMobile fall back to false on a null column
        // rather than to null.
        pickDiffCustomer = cursor.isNull(48) ? false : Boolean.parseBoolean(cursor.getString(48));
        simpleSearch = cursor.isNull(50) ? null : Boolean.parseBoolean(cursor.getString(50));
        pickEmployeesFromGroupIds = cursor.getString(51);
        fieldLabelFontId = cursor.isNull(52) ? null : cursor.getLong(52);
        fieldValueFontId = cursor.isNull(53) ? null : cursor.getLong(53);
        guidField = cursor.getInt(54);
        readDataFromBluetoothWeight = cursor.getInt(55);
        groupIdentifier = cursor.isNull(56)? null : Boolean.parseBoolean(cursor.getString(56));
        functionField = cursor.isNull(57) ? null : Boolean.parseBoolean(cursor.getString(57));
        functionName = cursor.isNull(58) ? null : cursor.getString(58);
        restrictDataFromMobile = cursor.isNull(59) ? false : Boolean.parseBoolean(cursor.getString(59));
    }

    public Long getInitialFormFieldSpecId() {
        return initialFormFieldSpecId;
    }

    public Long getId() {
        return fieldSpecId;
    }

    public String getLabel() {
        return fieldLabel;
    }

    public String getTitle() {
        return fieldLabel;
    }

    public Integer getType() {
        return fieldType;
    }

    public String getTypeExtra() {
        return fieldTypeExtra;
    }

    public Long getSkeletonFieldSpecId() {
        return skeletonFormFieldSpecId;
    }

    /** The spec this field spec was first created from. */
    public Long getReferenceFieldSpecId() {
        return initialFormFieldSpecId;
    }

    /** A form field spec belongs to no section; SectionFieldSpec gives its section. */
    public Long getSectionSpecId() {
        return null;
    }

    /** The list (entity spec) that a list field picks from, its type extra as stored. */
    public String getEntitySpecId() {
        return fieldTypeExtra;
    }

    /** The custom entity spec that a custom entity field picks from, as stored. */
    public String getCustomEntitySpecId() {
        return fieldTypeExtraCustomEntity;
    }

    public Integer getDigitsAfterDecimal() {
        return decimalValueLimit;
    }

    /**
     * intValue keeps the low 32 bits, so for example a maxValue of 5000000000 gives 705032704.
     * getMaxLength returns the same number from the same field.
     */
    public Integer getMaxCount() {
        return maxValue == null ? null : maxValue.intValue();
    }

    public Integer getMaxLength() {
        return maxValue == null ? null : maxValue.intValue();
    }

    /**
     * Narrowed the same way as the max getters, and null stays null.
     */
    public Integer getMinLength() {
        return minValue == null ? null : minValue.intValue();
    }

    /**
     * Returns textFieldMultiLineValue as is, so null when it was never set.
     */
    public Integer getMinLines() {
        return textFieldMultiLineValue;
    }

    /** A file field with an image size limit takes files up to that many KB. */
    public boolean hasFileSizeLimit() {
        return imageSizeEnabled != null && imageSizeEnabled && imageSize != null && imageSize > 0;
    }

    public Integer getFileSizeLimitKb() {
        return imageSize;
    }

    public Integer getNumberPickerFlag() {
        return enableSpinnerCondition;
    }

    /** The number picker's choices, the default values of the field. */
    public String getPickerConfig() {
        return radioButtonDefaultValue;
    }

    public Integer getWeighingFlag() {
        return readDataFromBluetoothWeight;
    }

    public String getPickEmpsFromGroups() {
        return pickEmployeesFromGroupIds;
    }

    /** The text shown with a signature field, its validation message. */
    public String getTermsText() {
        return validationErrorMsg;
    }

    /**
     * Delegates to isRestrictToCaps, so only restrictToCaps equal to 1 gives true.
     */
    public boolean isAllCaps() {
        return isRestrictToCaps();
    }

    public boolean isBarcodeEnabled() {
        return barcodeField != null && barcodeField;
    }

    public boolean isMandatory() {
        return required != null && required;
    }

    /** A customer field that picks among the customers of related activities. */
    public boolean isRelatedActivityField() {
        return pickDiffCustomer != null && pickDiffCustomer;
    }

    /** Types whose local value is the local id of a record: customer, list, employee, form, custom entity. */
    public static boolean isIdType(Integer type) {
        // A null type gives false. Unlike the int-taking static checks above, these Integer
        // versions accept null.
        if (type == null) return false;
        int t = type;
        // Seven codes: 7, 14, 15, 17, 25, 30 and 32.
        return t == 7 || t == 14 || t == 15 || t == 17 || t == 25 || t == 30 || t == 32;
    }

    /** File types: image, signature, video, audio and document fields. */
    public static boolean isMediaType(Integer type) {
        if (type == null) return false;
        int t = type;
        // The same five codes as isMediaFieldType.
        return t == 12 || t == 13 || t == 22 || t == 27 || t == 33;
    }

    /** Types whose value is the text itself, neither a record id nor a file. */
    public static boolean isTextType(Integer type) {
        // Example: 28 gives true, while 12 (a media code) and 7 (an id code) give false, and null
        // gives false.
        return type != null && !isIdType(type) && !isMediaType(type);
    }


    /**
     * Same value as getId and getFieldSpecId.
     */
    public Long getLocalId() {
        return fieldSpecId;
    }

    public String getDefaultValue() {
        return radioButtonDefaultValue;
    }

    public Long getLabelFontSpecId() {
        return fieldLabelFontId;
    }

    public Long getFieldFontSpecId() {
        return fieldValueFontId;
    }

    /**
     * Returns the value font id, the same as getFieldFontSpecId and getFieldValueFontId. The label
     * font id is available only through getFieldLabelFontId and getLabelFontSpecId.
     */
    public Long getFontSpecId() {
        return fieldValueFontId;
    }

    /** The key under which a form field's locking is kept: its unique id. */
    public String getLockKey() {
        return uniqueId;
    }

    /** A text field whose value the device generates (a GUID field). */
    public boolean isAutoGenerated() {
        return guidField != null && guidField == 1;
    }

    /** A customer field lets another customer be picked only when it allows a different one. */
    public boolean isSelectable() {
        return isRelatedActivityField();
    }

    public String getTypeExtraForm() {
        return fieldTypeExtraForm;
    }

    /** The work spec whose work form holds this field; null for the fields of other forms. */
    public Long getWorkSpecId() {
        // Each call looks up the WorkSpecRepository instance from the application context and asks
        // it for the id by formSpecId. Nothing is cached on this object, so the result follows
        // whatever the repository holds at call time.
        return WorkSpecRepository.getInstance(EffortApplication.getInstance().getApplicationContext())
                .getWorkSpecIdByFormSpecId(formSpecId);
    }
}

/*
 * Holds one filled-in value of a form field and converts it between server JSON (fromJson/toJson),
 * a database row (toContentValues/readFromCursor) and the getters the screens use. toJson looks up
 * the field spec through FieldSpecDao to learn the type. It then validates the value or swaps
 * local row ids for server ids using the repository that matches that type. It writes the results
 * back into remoteValue, so calling toJson changes the object. It returns null whenever the field
 * has no sendable value or a check fails.
 */
package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateParser;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormToWorkAutoFillMappingDao;
import in.dorsanex.effortplus.dao.OfflineListUpdateDao;
import in.dorsanex.effortplus.dao.WorkFormAutoFillMappingStore;

public class FormField implements Serializable {
    /**
     * Row id in the local table; toContentValues writes it as _id only when it is set.
     */
    private Long localId;
    private Long formSpecId;
    private Long fieldSpecId;
    private Long localFormId;
    private Long remoteFormId;
    /**
     * Value as captured on the device. For reference types it holds a local row id, or
     * comma-separated ids, that toJson maps to server ids.
     */
    private String localValue;
    /**
     * Value in server terms; toJson overwrites it while resolving file uploads and reference ids.
     */
    private String remoteValue;
    private String fieldSpecUniqueId;
    private Integer fieldType;
    private String extraValue;
    private String displayValue;
    private String groupExpression;
    private String fieldLabel;
    private Integer displayOrder;
    private Integer identifier;
    private Long initialFormFieldSpecId;
    private Long skeletonFormFieldSpecId;
    private Integer visible;
    // set while the field is saved, for the screens that read them from this object
    private Integer computed;
    private String selector;
    private Long workSpecId;
    private Long referenceFieldSpecId;
    // the customer whose form a search criterion was taken from
    private Long customerId;

    /**
     * Builds a field from a JSON object. The local form id comes from clientFormId when present.
     * Otherwise, if only the server formId is known, it is taken from the localFormId argument, or
     * looked up by remote id in FormRepository when that argument is null. Example: {formId: 900}
     * with localFormId 12 gives localFormId 12 and remoteFormId 900. fieldValueSubstitute becomes
     * localValue and fieldValue becomes remoteValue.
     */
    public static FormField fromJson(JSONObject jsonObject, Context context, Long localFormId) {
        FormField field = new FormField();
        field.formSpecId = AppUtils.getJsonLong(jsonObject, "formSpecId");
        field.fieldSpecId = AppUtils.getJsonLong(jsonObject, "fieldSpecId");
        field.localFormId = AppUtils.getJsonLong(jsonObject, "clientFormId");
        field.remoteFormId = AppUtils.getJsonLong(jsonObject, "formId");
        field.localValue = AppUtils.getJsonString(jsonObject, "fieldValueSubstitute");
        field.remoteValue = AppUtils.getJsonString(jsonObject, "fieldValue");

        if (field.localFormId == null && field.remoteFormId != null) {
            if (localFormId == null) {
                field.localFormId = FormRepository.getInstance(context).getIdByRemoteId(field.remoteFormId);
            } else {
                field.localFormId = localFormId;
            }
        }

        field.groupExpression = AppUtils.getJsonString(jsonObject, "groupExpression");
        field.displayValue = AppUtils.getJsonString(jsonObject, "displayValue");
        field.fieldLabel = AppUtils.getJsonString(jsonObject, "fieldLabel");
        field.fieldType = AppUtils.getJsonInt(jsonObject, "fieldType");
        field.displayOrder = AppUtils.getJsonInt(jsonObject, "displayOrder");
        field.identifier = AppUtils.getJsonInt(jsonObject, "identifier");
        field.displayValue = AppUtils.getJsonString(jsonObject, "displayValue");
        field.fieldSpecUniqueId = AppUtils.getJsonString(jsonObject, "uniqueId");
        field.initialFormFieldSpecId = AppUtils.getJsonLong(jsonObject, "initialFormFieldSpecId");
        field.skeletonFormFieldSpecId = AppUtils.getJsonLong(jsonObject, "skeletonFormFieldSpecId");
        field.visible = AppUtils.getJsonInt(jsonObject, "isVisible");

        return field;
    }

    public void setFormSpecId(Long formSpecId) {
        this.formSpecId = formSpecId;
    }

    public void setGroupExpression(String groupExpression) {
        this.groupExpression = groupExpression;
    }

    public void setIdentifier(Integer identifer) {
        this.identifier = identifer;
    }

    public void setInitialFormFieldSpecId(Long initialFormFieldSpecId) {
        this.initialFormFieldSpecId = initialFormFieldSpecId;
    }

    public void setLocalFormId(Long localFormId) {
        this.localFormId = localFormId;
    }

    public void setLocalId(Long clientId) {
        this.localId = clientId;
    }

    public void setLocalValue(String localValue) {
        this.localValue = localValue;
    }

    public void setRemoteValue(String remoteValue) {
        this.remoteValue = remoteValue;
    }

    public void setSkeletonFormFieldSpecId(Long skeletonFormFieldSpecId) {
        this.skeletonFormFieldSpecId = skeletonFormFieldSpecId;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public void setVisible(Integer visible) {
        this.visible = visible;
    }

    /**
     * Writes the persisted columns into the given ContentValues, or a new one if null, and returns
     * it. remoteFormId has no column here, which is why readFromCursor looks it up again from the
     * form table.
     */
    public android.content.ContentValues toContentValues(android.content.ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new android.content.ContentValues();
        }

        // _id is put only for a row that already has an id, so a new field is inserted without
        // one.
        if (this.localId != null) {
            contentValues.put("_id", this.localId);
        }

        AppUtils.putLong(contentValues, "form_spec_id", this.formSpecId);
        AppUtils.putLong(contentValues, "field_spec_id", this.fieldSpecId);
        AppUtils.putLong(contentValues, "local_form_id", this.localFormId);
        AppUtils.putString(contentValues, "local_value", this.localValue);
        AppUtils.putString(contentValues, "remote_value", this.remoteValue);
        AppUtils.putString(contentValues, "field_spec_unique_id", this.fieldSpecUniqueId);
        AppUtils.putString(contentValues, "group_expression", this.groupExpression);
        AppUtils.putString(contentValues, "display_vale", this.displayValue);
        AppUtils.putString(contentValues, "field_label", this.fieldLabel);
        AppUtils.putInt(contentValues, "field_type", this.fieldType);
        AppUtils.putInt(contentValues, "field_display_order", this.displayOrder);
        AppUtils.putInt(contentValues, "field_identifier", this.identifier);
        AppUtils.putLong(contentValues, "field_initial_form_field_spec_id", this.initialFormFieldSpecId);
        AppUtils.putLong(contentValues, "field_skeleton_form_field_spec_id", this.skeletonFormFieldSpecId);
        AppUtils.putInt(contentValues, "field_visible", this.visible);

        return contentValues;
    }

    public String getDisplayValue() {
        return this.displayValue;
    }

    public String getExtraValue() {
        return this.extraValue;
    }

    public Long getFieldSpecId() {
        return this.fieldSpecId;
    }

    public String getFieldSpecUniqueId() {
        return this.fieldSpecUniqueId;
    }

    public Long getFormSpecId() {
        return this.formSpecId;
    }

    /**
     * Builds the upload JSON for this field. The type comes from the cached field spec, not from
     * the stored fieldType, and stays 0 when no spec is cached, which skips every type-specific
     * step below. compactFormat keeps fieldValue plus the common keys. The full format adds the
     * form reference, the formSpecId, a fieldValueSubstitute fallback and canIgnoreUpdate. A
     * JSONException gives null.
     */
    public JSONObject toJson(Context context, boolean compactFormat) {
        JSONObject jsonObject = new JSONObject();

        try {
            FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
            WorkFormAutoFillMappingStore workFormAutoFillMappingStore = WorkFormAutoFillMappingStore.getInstance(context);
            FormToWorkAutoFillMappingDao formToWorkAutoFillMappingDao = FormToWorkAutoFillMappingDao.getInstance(context);

            FieldSpec fieldSpec = fieldSpecDao.getCachedFieldSpec(this.fieldSpecId);
            int type = 0;

            if (fieldSpec != null) {
                type = fieldSpec.getFieldType();
            }

            // file-backed fields send the uploaded media id, "-1" while only a local file exists, "-2" without a file
            if (type == 12 || type == 13 || type == 22 || type == 27 || type == 33) {
                FormFileRepository formFileRepository = FormFileRepository.getInstance(context);
                // Finds the file record attached to this field on this local form.
                MediaValue formFile = formFileRepository.findFormFileByFieldSpec(this.fieldSpecId, this.localFormId);

                // For required and optional specs alike, a field with no file record returns null.
                // When a record exists, the server media id is sent if known; otherwise "-1" is
                // sent when a local path exists and "-2" when none does.
                if (fieldSpec.getRequired()) {
                    if (formFile == null) {
                        return null;
                    } else if (formFile.getRemoteMediaId() != null) {
                        this.remoteValue = formFile.getRemoteMediaId() + "";
                    } else {
                        // required but not uploaded yet
                        if (!TextUtils.isEmpty(formFile.getLocalPath())) {
                            this.remoteValue = "-1";
                        } else {
                            this.remoteValue = "-2";
                        }
                    }
                } else {
                    if (formFile == null) {
                        return null;
                    } else if (formFile.getRemoteMediaId() != null) {
                        this.remoteValue = formFile.getRemoteMediaId() + "";
                    }  else if (!TextUtils.isEmpty(formFile.getLocalPath())) {
                        this.remoteValue = "-1";
                    } else if (!TextUtils.isEmpty(formFile.getLocalPath())) {
                        return null;
                    } else {
                        this.remoteValue = "-2";
                    }
                }
            }

            FieldValueSpecDao fieldValueSpecDao = FieldValueSpecDao.getInstance(context);

            // Runs only for a non-empty remote value: it normalises date types and checks that
            // choice types hold a value id belonging to this field.
            if (!TextUtils.isEmpty(this.remoteValue)) {
                if (type == 19) {
                    // Type 19 is passed through DateParser.normalizeDate.
                    this.remoteValue = DateParser.normalizeDate(this.remoteValue);
                } else if (type == 3) {
                    // Type 3 is parsed and re-formatted as yyyy-MM-dd, so a single-digit month or
                    // day gains a leading zero.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        this.remoteValue = format.format(format.parse(this.remoteValue));
                    } catch (ParseException e) {
                        // an unparseable date is sent unchanged
                    }
                } else if (type == 5) {
                    try {
                        // The value must parse as a long value id whose owning field spec passes
                        // AppUtils.isValidFieldValue for this field; a non-numeric value or a
                        // failed check returns null.
                        Long spec = fieldValueSpecDao.getFieldSpecId(Long.parseLong(this.remoteValue));

                        if (!AppUtils.isValidFieldValue(this.fieldSpecId, spec)) {
                            return null;
                        }
                    } catch (NumberFormatException e) {
                        return null;
                    }
                } else if (type == 6) {
                    // Type 6 holds comma-separated ids. Spaces are removed and only the first id
                    // is checked, so "4, 7" checks id 4 alone.
                    String value = this.remoteValue;
                    value = value.replace(" ", "");

                    if (!TextUtils.isEmpty(value)) {
                        String[] values = value.split(",");

                        if (values != null && values.length > 0) {

                            try {
                                Long spec = fieldValueSpecDao.getFieldSpecId(Long.parseLong(values[0]));

                                if (!AppUtils.isValidFieldValue(this.fieldSpecId, spec)) {
                                    return null;
                                }
                            } catch (NumberFormatException e) {
                                return null;
                            }
                        }
                    }
                }
            }

            // Reference types keep a local row id in localValue. Each single-id branch sets
            // remoteValue to the server id from the matching repository, and leaves the earlier
            // remoteValue in place when no server id is known yet.
            if (this.localValue != null && !TextUtils.isEmpty(this.localValue)) {
                if (type == 7) {
                    CustomerRepository employeeRepository = CustomerRepository.getInstance(context);

                    Long remoteId = employeeRepository.getRemoteIdOf(Long.parseLong(this.localValue));
                    if (remoteId != null) {
                        this.remoteValue = remoteId + "";
                    }
                } else if (type == 25) {
                    FormRepository formRepository = FormRepository.getInstance(context);

                    Long remoteId = formRepository.getRemoteId(Long.parseLong(this.localValue));
                    if (remoteId != null) {
                        this.remoteValue = remoteId + "";
                    }
                } else if (type == 14) {
                    EntityDao entityRepository = EntityDao.getInstance(context);

                    Long remoteId = entityRepository.getEntityRemoteId(Long.parseLong(this.localValue));
                    if (remoteId != null) {
                        this.remoteValue = remoteId + "";
                    }
                } else if (type == 15) {
                    EmployeeDao employeeRepository = EmployeeDao.getInstance(context);

                    Long remoteId = employeeRepository.getEmpIdByRowId(Long.parseLong(this.localValue));
                    if (remoteId != null) {
                        this.remoteValue = remoteId + "";
                    }
                } else if (type == 17) {
                    EntityDao entityRepository = EntityDao.getInstance(context);
                    // Type 17 holds comma-separated local entity ids. remoteValue is reset and
                    // rebuilt as their server ids joined by commas, skipping blank items and the
                    // text "null". For example, "3, null, 5" maps ids 3 and 5.
                    String valueText = this.localValue;
                    ArrayList<String> items = new ArrayList<>();
                    this.remoteValue = null;

                    if (valueText != null) {
                        String[] remoteValues = valueText.split(",");
                        for (int i = 0; i < remoteValues.length; i++) {
                            remoteValues[i] = remoteValues[i].trim();
                            if (!remoteValues[i].equals("null") && !TextUtils.isEmpty(remoteValues[i])) {
                                Long remoteId = entityRepository.getEntityRemoteId(Long.parseLong(remoteValues[i]));
                                items.add(remoteId + "");
                            }
                            this.remoteValue = TextUtils.join(",", items);
                        }
                    }
                } else if (type == 30) {
                    CustomerRepository employeeRepository = CustomerRepository.getInstance(context);
                    // Type 30 rebuilds the list the same way through CustomerRepository, skipping
                    // only blank items.
                    String valueText = this.localValue;
                    ArrayList<String> items = new ArrayList<>();
                    this.remoteValue = null;

                    if (valueText != null) {
                        String[] remoteValues = valueText.split(",");

                        for (int i = 0; i < remoteValues.length; i++) {
                            remoteValues[i] = remoteValues[i].trim();
                            if (!TextUtils.isEmpty(remoteValues[i])) {
                                Long remoteId = employeeRepository.getRemoteIdOf(Long.parseLong(remoteValues[i]));
                                items.add(remoteId + "");
                            }
                            this.remoteValue = TextUtils.join(",", items);
                        }
                    }
                } else if (type == 32) {
                    CustomEntityDao customEntityRepository = CustomEntityDao.getInstance(context);
                    Long remoteId = customEntityRepository.getRemoteId(Long.parseLong(this.localValue));
                    if (remoteId != null) {
                        this.remoteValue = remoteId + "";
                    }
                }
            }

            // After the mapping above, a field with neither a local nor a remote value is not
            // sent.
            if (TextUtils.isEmpty(this.localValue) && TextUtils.isEmpty(this.remoteValue)) {
                return null;
            }

            if (compactFormat) {
                if (this.remoteValue != null) {
                    jsonObject.put("fieldValue", this.remoteValue);
                }
            } else {
                // The form is referenced by its server id once known, otherwise by its local id
                // under clientFormId.
                if (this.remoteFormId != null) {
                    jsonObject.put("formId", this.remoteFormId);
                } else {
                    AppUtils.putJsonLong(jsonObject, "clientFormId", this.localFormId);
                }

                AppUtils.putJsonLong(jsonObject, "formSpecId", this.formSpecId);

                // A value that has no remote form is sent as fieldValueSubstitute, the key
                // fromJson reads back into localValue.
                if (this.remoteValue != null) {
                    jsonObject.put("fieldValue", this.remoteValue);
                } else {
                    AppUtils.putJsonString(jsonObject, "fieldValueSubstitute", this.localValue);
                }

                // Checks both auto-fill mapping tables for this field's unique id; either match
                // keeps the field from being marked ignorable.
                boolean isFieldSpecUniqueIdAutoFillMappingExists = workFormAutoFillMappingStore.existsForFieldSpec(fieldSpecUniqueId);

                isFieldSpecUniqueIdAutoFillMappingExists |= formToWorkAutoFillMappingDao.existsByFieldUniqueId(fieldSpecUniqueId);

                OfflineListUpdateDao offlineListUpdateDao = OfflineListUpdateDao.getInstance(context);
                boolean hasListOrTargetField = offlineListUpdateDao.hasListOrTargetField(fieldSpecUniqueId);

                // canIgnoreUpdate is 1 only for a cached spec that is hidden (visible 0), not type
                // 23, not computed and not a default field. The field must also have no auto-fill
                // mapping and no offline list or target use. Every other case, including a missing
                // spec, gives 0.
                if (!hasListOrTargetField && !isFieldSpecUniqueIdAutoFillMappingExists && fieldSpec != null && fieldSpec.getVisible() != null && fieldSpec.getVisible() == 0 && fieldSpec.getFieldType() != 23 && !fieldSpec.getComputedField() && !fieldSpec.getDefaultField()) {
                    jsonObject.put("canIgnoreUpdate", 1);
                } else {
                    jsonObject.put("canIgnoreUpdate", 0);
                }
            }
            AppUtils.putJsonLong(jsonObject, "fieldSpecId", this.fieldSpecId);
            AppUtils.putJsonString(jsonObject, "groupExpression", this.groupExpression);
            AppUtils.putJsonString(jsonObject, "fieldLabel", this.fieldLabel);
            // Written from the spec lookup, so it is 0 when no spec is cached, whatever fieldType
            // holds.
            AppUtils.putJsonInt(jsonObject, "fieldType", type);
            AppUtils.putJsonInt(jsonObject, "displayOrder", this.displayOrder);
            AppUtils.putJsonInt(jsonObject, "identifier", this.identifier);
            AppUtils.putJsonString(jsonObject, "displayValue", this.displayValue);
            AppUtils.putJsonString(jsonObject, "uniqueId", this.fieldSpecUniqueId);
            AppUtils.putJsonLong(jsonObject, "initialFormFieldSpecId", this.initialFormFieldSpecId);
            AppUtils.putJsonLong(jsonObject, "skeletonFormFieldSpecId", this.skeletonFormFieldSpecId);
            AppUtils.putJsonInt(jsonObject, "isVisible", this.visible);

            // True only when all seven descriptive fields are non-null; one missing value makes
            // the whole flag false.
            boolean hasAdditionalFieldsInfo = this.fieldLabel != null && this.displayOrder != null && this.identifier != null &&
                this.displayValue != null && this.skeletonFormFieldSpecId != null && this.initialFormFieldSpecId != null && visible != null;
            AppUtils.putJsonBoolean(jsonObject, "additionalFieldsInfo", hasAdditionalFieldsInfo);

            return jsonObject;
        } catch (JSONException e) {
            return null;
        }
    }

    public Long getLocalFormId() {
        return this.localFormId;
    }

    public Long getLocalId() {
        return this.localId;
    }

    public String getLocalValue() {
        return this.localValue;
    }

    public Long getRemoteFormId() {
        return this.remoteFormId;
    }

    public String getRemoteValue() {
        return this.remoteValue;
    }

    /**
     * Returns 0 for a missing type, while getType returns the raw Integer, which can be null.
     */
    public int getFieldType() {
        return this.fieldType == null ? 0 : this.fieldType;
    }

    public boolean hasDisplayValue() {
        return !TextUtils.isEmpty(this.displayValue);
    }

    public boolean hasLocalValue() {
        return !TextUtils.isEmpty(this.localValue);
    }

    public boolean hasRemoteValue() {
        return !TextUtils.isEmpty(this.remoteValue);
    }

    /**
     * Empty strings count as no value, the same as null.
     */
    public boolean hasValue() {
        return this.hasRemoteValue() || this.hasLocalValue();
    }

    /**
     * Reads columns by position: id, form spec, field spec, local form, local value, remote value
     * and unique id, then columns 7 to 15. The query's projection must follow this order.
     * remoteFormId has no column and is looked up from the local form id, through the given
     * database when one is passed and through the repository otherwise.
     */
    public void readFromCursor(Cursor cursor, Context context, SQLiteDatabase database) {
        FormRepository formRepository = FormRepository.getInstance(context);
        this.localId = cursor.isNull(0) ? null : cursor.getLong(0);
        this.formSpecId = cursor.isNull(1) ? null : cursor.getLong(1);
        this.fieldSpecId = cursor.isNull(2) ? null : cursor.getLong(2);
        this.localFormId = cursor.isNull(3) ? null : cursor.getLong(3);
        this.localValue = cursor.getString(4);
        this.remoteValue = cursor.getString(5);
        this.fieldSpecUniqueId = cursor.getString(6);

        if (database != null) {
            this.remoteFormId = formRepository.getRemoteIdWithDb(localFormId, database);
        } else {
            this.remoteFormId = formRepository.getRemoteId(this.localFormId);
        }
        this.groupExpression = cursor.getString(7);
        this.displayValue = cursor.getString(8);
        this.fieldLabel = cursor.getString(9);
        this.fieldType = cursor.isNull(10) ? null : cursor.getInt(10);
        this.displayOrder = cursor.isNull(11) ? null : cursor.getInt(11);
        this.identifier = cursor.isNull(12) ? null : cursor.getInt(12);
        this.initialFormFieldSpecId = cursor.isNull(13) ? null : cursor.getLong(13);
        this.skeletonFormFieldSpecId = cursor.isNull(14) ? null : cursor.getLong(14);
        this.visible = cursor.getInt(15);
    }

    @Override
    public String toString() {
        return "Field{" +
                "localId=" + localId +
                ", formSpecId=" + formSpecId +
                ", fieldSpecId=" + fieldSpecId +
                ", localFormId=" + localFormId +
                ", remoteFormId=" + remoteFormId +
                ", localValue='" + localValue + '\'' +
                ", remoteValue='" + remoteValue + '\'' +
                ", fieldSpecUniqueId='" + fieldSpecUniqueId + '\'' +
                ", type=" + fieldType +
                ", extraValue='" + extraValue + '\'' +
                ", displayValue='" + displayValue + '\'' +
                ", groupExpression='" + groupExpression + '\'' +
                ", fieldLabel='" + fieldLabel + '\'' +
                ", displayOrder='" + displayOrder + '\'' +
                ", identifer='" + identifier + '\'' +
                ", initialFormFieldSpecId='" + initialFormFieldSpecId + '\'' +
                ", skeletonFormFieldSpecId='" + skeletonFormFieldSpecId + '\'' +
                ", visible='" + visible + '\'' +
                '}';
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public void setExtraValue(String extraValue) {
        this.extraValue = extraValue;
    }

    public void setFieldLabel(String fieldLabel) {
        this.fieldLabel = fieldLabel;
    }

    public void setFieldSpecId(Long fieldSpecId) {
        this.fieldSpecId = fieldSpecId;
    }

    public void setFieldSpecUniqueId(String fieldSpecUniqueId) {
        this.fieldSpecUniqueId = fieldSpecUniqueId;
    }

    /**
     * Same value as getLocalId.
     */
    public Long getId() {
        return localId;
    }

    public Integer getType() {
        return fieldType;
    }

    public void setType(int fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * Delegates to readFromCursor with the same arguments.
     */
    public void load(Cursor cursor, Context context, SQLiteDatabase database) {
        readFromCursor(cursor, context, database);
    }

    public void setLabel(String fieldLabel) {
        this.fieldLabel = fieldLabel;
    }

    public void setSkeletonFieldSpecId(Long skeletonFormFieldSpecId) {
        this.skeletonFormFieldSpecId = skeletonFormFieldSpecId;
    }

    public Integer getComputed() {
        return computed;
    }

    public void setComputed(int computed) {
        this.computed = computed;
    }

    public String getSelector() {
        return selector;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public Long getWorkSpecId() {
        return workSpecId;
    }

    public void setWorkSpecId(Long workSpecId) {
        this.workSpecId = workSpecId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public Long getReferenceFieldSpecId() {
        return referenceFieldSpecId;
    }

    public void setReferenceFieldSpecId(Long referenceFieldSpecId) {
        this.referenceFieldSpecId = referenceFieldSpecId;
    }

    /** The value as the server knows it. */
    public String getValue() {
        return remoteValue;
    }

    /** Sets both the local and the remote value; null clears the field. */
    public void setValue(String value) {
        this.localValue = value;
        this.remoteValue = value;
    }

    /**
     * For a file field the server's media id: its remote value, or its display value once the
     * sync has moved the value into the file table (FieldsDao.upsertField); null otherwise.
     */
    public Long getMediaId() {
        String id = !TextUtils.isEmpty(remoteValue) ? remoteValue : displayValue;
        // Example: an empty remote value with display value "845" gives 845. A value such as
        // "abc", or empty text in both, gives null.
        return !TextUtils.isEmpty(id) && TextUtils.isDigitsOnly(id) ? Long.valueOf(id) : null;
    }

    /** A field with a value but no display text yet needs its display value built. */
    public boolean needsDisplayValue() {
        return TextUtils.isEmpty(displayValue) && (!TextUtils.isEmpty(localValue) || !TextUtils.isEmpty(remoteValue));
    }

    /** The text to show: the display value, else the remote value, else the local one. */
    public String getFormattedValue() {
        if (!TextUtils.isEmpty(displayValue)) return displayValue;
        return !TextUtils.isEmpty(remoteValue) ? remoteValue : localValue;
    }
}

/*
 * Holds one section-field value and converts it between three shapes: server JSON (fromJson), a
 * section_fields row (toContentValues and loadFromCursor) and upload JSON (toJson). fromJson fills
 * the remote side and works out the local form id. toJson goes the other way: it asks
 * SectionFileStore for file fields, and the customer, list, employee and form stores to turn local
 * row ids into server ids. toJson writes the resolved remote value back into this object, so a
 * later toContentValues stores it. The many extra getters and setters are further names for the
 * same fields.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.SectionFileStore;

/**
 * The value of one field in one instance of a form section, stored in section_fields: the
 * section-field counterpart of FormField. Like FormField it keeps a local value (local row ids for
 * referenced records) and a remote value, and turns the local ids into server ids when it is sent.
 * The field index is the section instance the value belongs to. Columns are read by position in
 * the order of toContentValues.
 */
public class Answer implements Serializable {
    private Long id;
    private Long formSpecId;
    private Long fieldSpecId;
    private Long localFormId;
    private Long sectionSpecId;
    private Integer sectionInstanceId;
    private String localValue;
    private String remoteValue;
    private String fieldSpecUniqueId;
    private Date localCreationTime;
    private Date localModificationTime;
    private Long remoteFormId;
    /**
     * Field type code. toJson and getFieldType read null as 0, which matches none of the special
     * cases.
     */
    private Integer type;
    private String displayValue;
    private String label;
    private Integer displayOrder;
    private Integer computed;
    private String formula;

    /**
     * Builds a section value from server JSON. As in FormField, the given local form id is used
     * when the JSON names only the server form, and a lookup is made when none is given.
     */
    public static Answer fromJson(JSONObject jsonObject, Context context, Long localFormId) {
        Answer answer = new Answer();
        // The server names the field spec "sectionFieldSpecId". It is kept in fieldSpecId and sent
        // back under the same key by toJson.
        answer.formSpecId = AppUtils.optLong(jsonObject, "formSpecId");
        answer.fieldSpecId = AppUtils.optLong(jsonObject, "sectionFieldSpecId");
        answer.sectionSpecId = AppUtils.optLong(jsonObject, "sectionSpecId");
        answer.sectionInstanceId = AppUtils.optInteger(jsonObject, "instanceId");
        answer.localFormId = AppUtils.optLong(jsonObject, "clientFormId");
        answer.remoteFormId = AppUtils.optLong(jsonObject, "formId");
        // The server's substitute value becomes the local value and its fieldValue the remote one.
        // toJson reverses this, sending fieldValue whenever a remote value is set.
        answer.localValue = AppUtils.optString(jsonObject, "fieldValueSubstitute");
        answer.remoteValue = AppUtils.optString(jsonObject, "fieldValue");
        answer.displayValue = AppUtils.optString(jsonObject, "displayValue");
        answer.fieldSpecUniqueId = AppUtils.optString(jsonObject, "uniqueId");
        // Runs only when the JSON names the server form but not the device's form. The caller's id
        // takes priority, and the FormRepository lookup is made only when the caller passed null.
        if (answer.localFormId == null && answer.remoteFormId != null) {
            answer.localFormId = localFormId != null ? localFormId
                    : FormRepository.getInstance(context).getIdByRemoteId(answer.remoteFormId);
        }
        return answer;
    }

    public ContentValues toContentValues(ContentValues values) {
        // With null a fresh set is made; otherwise the caller's set is filled and returned, so one
        // set can be reused across rows.
        if (values == null) values = new ContentValues();
        // "_id" is left out while id is null, so an unsaved value does not name a row.
        if (id != null) values.put("_id", id);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putLong(values, "field_spec_id", fieldSpecId);
        AppUtils.putLong(values, "local_form_id", localFormId);
        AppUtils.putLong(values, "section_spec_id", sectionSpecId);
        AppUtils.putInteger(values, "section_instance_id", sectionInstanceId);
        AppUtils.putString(values, "local_value", localValue);
        AppUtils.putString(values, "remote_value", remoteValue);
        AppUtils.putString(values, "field_spec_unique_id", fieldSpecUniqueId);
        AppUtils.putDate(values, "local_creation_time", localCreationTime);
        AppUtils.putDate(values, "local_modification_time", localModificationTime);
        AppUtils.putLong(values, "remote_form_id", remoteFormId);
        AppUtils.putInteger(values, "type", type);
        AppUtils.putString(values, "display_value", displayValue);
        AppUtils.putString(values, "label", label);
        AppUtils.putInteger(values, "display_order", displayOrder);
        AppUtils.putInteger(values, "computed", computed);
        AppUtils.putString(values, "formula", formula);
        return values;
    }

    public void loadFromCursor(Cursor cursor, Context context, SQLiteDatabase database) {
        // Positions 0 to 17 follow the put order in toContentValues. A query with another
        // projection or column order would fill the wrong fields.
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        formSpecId = cursor.isNull(1) ? null : cursor.getLong(1);
        fieldSpecId = cursor.isNull(2) ? null : cursor.getLong(2);
        localFormId = cursor.isNull(3) ? null : cursor.getLong(3);
        sectionSpecId = cursor.isNull(4) ? null : cursor.getLong(4);
        sectionInstanceId = cursor.isNull(5) ? null : cursor.getInt(5);
        // Text columns are read without an isNull check, since getString already gives null for an
        // SQL NULL.
        localValue = cursor.getString(6);
        remoteValue = cursor.getString(7);
        fieldSpecUniqueId = cursor.getString(8);
        // Dates are stored as text and turned back into Date values by DateUtils2.
        localCreationTime = cursor.isNull(9) ? null : DateUtils2.parseDate(cursor.getString(9));
        localModificationTime = cursor.isNull(10) ? null : DateUtils2.parseDate(cursor.getString(10));
        remoteFormId = cursor.isNull(11) ? null : cursor.getLong(11);
        type = cursor.isNull(12) ? null : cursor.getInt(12);
        displayValue = cursor.getString(13);
        label = cursor.getString(14);
        displayOrder = cursor.isNull(15) ? null : cursor.getInt(15);
        computed = cursor.isNull(16) ? null : cursor.getInt(16);
        formula = cursor.getString(17);
    }

    /**
     * The upload JSON of this value, or null when it is to be left out: a value with neither a
     * local nor a remote value, or a file field whose file is not stored. File fields send the
     * media id, "-1" while only the device has the file. Local ids of customers (7), lists (14),
     * employees (15) and forms (25) are sent as the server's ids when these are known.
     */
    public JSONObject toJson(Context context) {
        // A null type becomes 0, which falls through both branches below, so such a value is sent
        // as stored.
        int fieldType = type == null ? 0 : type;
        if (fieldType == 12 || fieldType == 13 || fieldType == 22 || fieldType == 27 || fieldType == 33) {
            // The file lookup needs the field spec, local form and instance ids; if any of them is
            // null the value is treated as having no stored file.
            Attachment file = fieldSpecId == null || localFormId == null || sectionInstanceId == null ? null
                    : SectionFileStore.getInstance(context).findFieldValue(fieldSpecId, localFormId, sectionInstanceId);
            if (file == null) {
                return null;
            }
            // Overwrites remoteValue in place: a file with media id 42 sends "42", and a file not
            // yet uploaded sends "-1".
            remoteValue = file.getMediaId() != null ? String.valueOf(file.getMediaId()) : "-1";
        } else if (!TextUtils.isEmpty(localValue) && TextUtils.isDigitsOnly(localValue)) {
            // A digit string beyond the long range makes parseLong throw NumberFormatException,
            // which this method does not catch.
            long local = Long.parseLong(localValue);
            Long remoteId = null;
            if (fieldType == 7) {
                remoteId = CustomerRepository.getInstance(context).getRemoteIdOf(local);
            } else if (fieldType == 14) {
                remoteId = EntityDao.getInstance(context).getEntityRemoteId(local);
            } else if (fieldType == 15) {
                remoteId = EmployeeDao.getInstance(context).getEmpIdByRowId(local);
            } else if (fieldType == 25) {
                remoteId = FormRepository.getInstance(context).getRemoteId(local);
            }
            // When no server id is found (another type, or an unknown row), remoteValue keeps its
            // old value, which may be null. In that case localValue goes up as
            // fieldValueSubstitute.
            if (remoteId != null) {
                remoteValue = String.valueOf(remoteId);
            }
        }
        // Checked after the mapping, so a file field that reached this point has remoteValue set
        // and always passes.
        if (TextUtils.isEmpty(localValue) && TextUtils.isEmpty(remoteValue)) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            // The server form id takes priority. Without it, the device's form id goes as
            // clientFormId, the key fromJson reads back.
            if (remoteFormId != null) {
                json.put("formId", remoteFormId);
            } else {
                AppUtils.putJsonLong(json, "clientFormId", localFormId);
            }
            AppUtils.putJsonLong(json, "formSpecId", formSpecId);
            AppUtils.putJsonLong(json, "sectionSpecId", sectionSpecId);
            AppUtils.putJsonLong(json, "sectionFieldSpecId", fieldSpecId);
            AppUtils.putJsonInteger(json, "instanceId", sectionInstanceId);
            // Only one of the two value keys is sent. The remote value, possibly just set above,
            // outranks the local one.
            if (remoteValue != null) {
                json.put("fieldValue", remoteValue);
            } else {
                AppUtils.putJsonString(json, "fieldValueSubstitute", localValue);
            }
            AppUtils.putJsonString(json, "displayValue", displayValue);
            json.put("canIgnoreUpdate", 0);
        } catch (JSONException e) {
            // A JSON error drops the whole value, the same as an empty one.
            return null;
        }
        return json;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getFormSpecId() {
        return formSpecId;
    }

    public void setFormSpecId(Long formSpecId) {
        this.formSpecId = formSpecId;
    }

    public Long getFieldSpecId() {
        return fieldSpecId;
    }

    public Long getFieldId() {
        return fieldSpecId;
    }

    public void setFieldSpecId(Long fieldSpecId) {
        this.fieldSpecId = fieldSpecId;
    }

    public Long getLocalFormId() {
        return localFormId;
    }

    public void setLocalFormId(Long localFormId) {
        this.localFormId = localFormId;
    }

    public void setFormId(Long localFormId) {
        this.localFormId = localFormId;
    }

    public Long getRemoteFormId() {
        return remoteFormId;
    }

    public Long getFormId() {
        return remoteFormId;
    }

    public Long getSectionSpecId() {
        return sectionSpecId;
    }

    public void setSectionSpecId(Long sectionSpecId) {
        this.sectionSpecId = sectionSpecId;
    }

    public Integer getSectionInstanceId() {
        return sectionInstanceId;
    }

    public Integer getInstanceId() {
        return sectionInstanceId;
    }

    public Integer getFieldIndex() {
        return sectionInstanceId;
    }

    public void setFieldIndex(Integer sectionInstanceId) {
        this.sectionInstanceId = sectionInstanceId;
    }

    public String getLocalValue() {
        return localValue;
    }

    public void setLocalValue(String localValue) {
        this.localValue = localValue;
    }

    public String getRemoteValue() {
        return remoteValue;
    }

    public String getValue() {
        return remoteValue;
    }

    /**
     * An empty string counts as no remote value, just like null.
     */
    public boolean hasRemoteValue() {
        return !TextUtils.isEmpty(remoteValue);
    }

    public void setRemoteValue(String remoteValue) {
        this.remoteValue = remoteValue;
    }

    public String getFieldSpecUniqueId() {
        return fieldSpecUniqueId;
    }

    public void setFieldSpecUniqueId(String fieldSpecUniqueId) {
        this.fieldSpecUniqueId = fieldSpecUniqueId;
    }

    public Integer getType() {
        return type;
    }

    /**
     * Same null-to-0 rule that toJson applies, so callers can compare with plain ints.
     */
    public Integer getFieldType() {
        return type == null ? 0 : type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public void setComputed(Integer computed) {
        this.computed = computed;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    /** For a file field the remote value is the server's media id; null otherwise. */
    public Long getMediaId() {
        // Only a non-empty, all-digit remote value parses. For example, "57" gives 57, while the
        // "-1" that toJson sets for an unsent file gives null because of its minus sign. A digit
        // string beyond the long range throws NumberFormatException.
        return !TextUtils.isEmpty(remoteValue) && TextUtils.isDigitsOnly(remoteValue) ? Long.valueOf(remoteValue) : null;
    }

    /** A value without display text yet needs its display value built. */
    public boolean needsDisplayValue() {
        // True only when displayValue is empty and at least one of localValue and remoteValue is
        // non-empty. A value with nothing set needs no display text.
        return TextUtils.isEmpty(displayValue) && (!TextUtils.isEmpty(localValue) || !TextUtils.isEmpty(remoteValue));
    }
}

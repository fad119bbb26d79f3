/*
 * Carries the value of one rich-text field within a section instance of a form, read from server
 * JSON and written to a local table through ContentValues. fromJson fills the server ids and the
 * value. localFormId is never read from JSON, so the caller sets it with setLocalFormId before
 * toContentValues to tie the row to a locally stored form. The setters let a caller build or
 * adjust an instance without JSON.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class RichTextFormSectionFieldsDto implements Serializable{

    private Long formId;
    private Long sectionSpecId;
    private Long sectionFieldSpecId;
    private String value;
    private Long instanceId;
    private Long richTextSectionFieldId;
    /**
     * A primitive, unlike the other ids, so it defaults to 0 and toContentValues always passes a
     * non-null value for form_spec_id.
     */
    private long formSpecId;
    /**
     * Filled only by setLocalFormId; fromJson leaves it null.
     */
    private Long localFormId;
    private Long localId;

    public RichTextFormSectionFieldsDto(){}

    /**
     * Returns null for a null object instead of failing. The JSON key instanceId fills instanceId,
     * and localFormId and localId stay null.
     */
    public static RichTextFormSectionFieldsDto fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        RichTextFormSectionFieldsDto richTextSectionFieldsDto = new RichTextFormSectionFieldsDto();

        richTextSectionFieldsDto.richTextSectionFieldId = AppUtils.optLong(json, "richTextSectionFieldId");
        richTextSectionFieldsDto.formSpecId = AppUtils.optLong(json, "formSpecId");
        richTextSectionFieldsDto.sectionSpecId = AppUtils.optLong(json, "sectionSpecId");
        richTextSectionFieldsDto.sectionFieldSpecId = AppUtils.optLong(json, "sectionFieldSpecId");
        richTextSectionFieldsDto.instanceId = AppUtils.optLong(json, "instanceId");
        richTextSectionFieldsDto.formId = AppUtils.optLong(json, "formId");
        richTextSectionFieldsDto.value = AppUtils.optString(json, "value");
        return richTextSectionFieldsDto;
    }

    /**
     * Reuses the passed ContentValues or creates one, and returns it. The instanceId field is
     * written under the column name section_instance_id, not instance_id.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if(contentValues == null) {
            contentValues = new ContentValues();
        }
        AppUtils.putLong(contentValues, "rich_text_section_field_id", richTextSectionFieldId);
        AppUtils.putLong(contentValues, "form_spec_id", formSpecId);
        AppUtils.putLong(contentValues, "section_spec_id", sectionSpecId);
        AppUtils.putLong(contentValues, "section_field_spec_id", sectionFieldSpecId);
        AppUtils.putLong(contentValues, "section_instance_id", instanceId);
        AppUtils.putLong(contentValues, "form_id", formId);
        // local_form_id is put only when set. With a reused ContentValues, a null here keeps
        // whatever local_form_id the object already held instead of clearing it.
        if(localFormId != null) {
            contentValues.put("local_form_id", localFormId);
        }
        AppUtils.putString(contentValues, "value", value);
        return contentValues;
    }

    public Long getFormId() {
        return formId;
    }

    public Long getLocalFormId() {
        return localFormId;
    }

    public Long getSectionFieldSpecId() {
        return sectionFieldSpecId;
    }

    public Long getInstanceId() {
        return instanceId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    /**
     * Takes a primitive, so a caller can't reset formSpecId to null; the least it can store is a
     * number such as 0.
     */
    public void setFormSpecId(long formSpecId) {
        this.formSpecId = formSpecId;
    }

    public void setLocalFormId(Long localFormId) {
        this.localFormId = localFormId;
    }

    public void setRichTextSectionFieldId(Long richTextSectionFieldId) {
        this.richTextSectionFieldId = richTextSectionFieldId;
    }

    public void setSectionFieldSpecId(Long sectionFieldSpecId) {
        this.sectionFieldSpecId = sectionFieldSpecId;
    }

    public void setInstanceId(Long instanceId) {
        this.instanceId = instanceId;
    }

    public void setSectionSpecId(Long sectionSpecId) {
        this.sectionSpecId = sectionSpecId;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "RichTextFormSectionFieldsDto{" +
                "localId=" + localId +
                ", richTextSectionFieldId=" + richTextSectionFieldId +
                ", formSpecId=" + formSpecId +
                ", sectionSpecId=" + sectionSpecId +
                ", sectionFieldSpecId=" + sectionFieldSpecId +
                ", sectionInstanceId=" + instanceId +
                ", formId=" + formId +
                ", localFormId=" + localFormId +
                ", value=" + value +
                '}';
    }
}

/*
 * Carries one auto-fill section configuration record between a server JSON object, a ContentValues
 * row for writing, and a cursor row read back by position. The configuration id becomes _id and
 * sits at cursor index 0. The other seven fields follow at indexes 1 to 7, in the same order
 * toContentValues writes them. The fields configuration and the unique ids are kept as plain
 * strings; nothing here parses or resolves them.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class WorkFormAutoFillSpec implements Serializable {

    // Table columns

    private Long formAutoFillSectionConfigurationId;

    private Long workFormAutoFillId;

    private String sectionSpecUniqueId;

    private Long sourceActionSpecId;

    private String sourceSectionSpecUniqueId;

    /**
     * Stored verbatim as text in both directions; this class never looks inside it.
     */
    private String formAutoFillSectionFieldsConfiguration;

    private Boolean deleteSectionInstance;

    private Boolean addSectionInstance;

    /**
     * Each field is read from the JSON key with the same name, using the AppUtils getter for its
     * type.
     */
    public static WorkFormAutoFillSpec fromJson(JSONObject jsonObject, Context context) {
        WorkFormAutoFillSpec workFormAutoFillSpec = new WorkFormAutoFillSpec();
        workFormAutoFillSpec.formAutoFillSectionConfigurationId = AppUtils.getJsonLong(jsonObject, "formAutoFillSectionConfigurationId");
        workFormAutoFillSpec.workFormAutoFillId = AppUtils.getJsonLong(jsonObject, "workFormAutoFillId");
        workFormAutoFillSpec.sectionSpecUniqueId = AppUtils.getJsonString(jsonObject, "sectionSpecUniqueId");
        workFormAutoFillSpec.sourceActionSpecId = AppUtils.getJsonLong(jsonObject, "sourceActionSpecId");
        workFormAutoFillSpec.sourceSectionSpecUniqueId = AppUtils.getJsonString(jsonObject, "sourceSectionSpecUniqueId");
        workFormAutoFillSpec.formAutoFillSectionFieldsConfiguration = AppUtils.getJsonString(jsonObject, "formAutoFillSectionFieldsConfiguration");
        workFormAutoFillSpec.deleteSectionInstance = AppUtils.getJsonBoolean(jsonObject, "deleteSectionInstance");
        workFormAutoFillSpec.addSectionInstance = AppUtils.getJsonBoolean(jsonObject, "addSectionInstance");
        return workFormAutoFillSpec;
    }

    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        // _id is added only when the configuration id is known, so a record without one writes no
        // _id key.
        if (formAutoFillSectionConfigurationId != null) {
            AppUtils.putLong(contentValues, "_id", formAutoFillSectionConfigurationId);
        }
        AppUtils.putLong(contentValues, "work_form_auto_fill_id", workFormAutoFillId);
        AppUtils.putString(contentValues, "section_spec_unique_id", sectionSpecUniqueId);
        AppUtils.putLong(contentValues, "source_action_spec_id", sourceActionSpecId);
        AppUtils.putString(contentValues, "source_section_spec_unique_id", sourceSectionSpecUniqueId);
        AppUtils.putString(contentValues, "form_auto_fill_section_fields_configuration", formAutoFillSectionFieldsConfiguration);
        AppUtils.putBoolean(contentValues, "delete_section_instance", deleteSectionInstance);
        AppUtils.putBoolean(contentValues, "add_section_instance", addSectionInstance);
        return contentValues;
    }

    public Long getFormAutoFillSectionConfigurationId() {
        return formAutoFillSectionConfigurationId;
    }

    public String getSectionSpecUniqueId() {
        return sectionSpecUniqueId;
    }

    public Long getSourceActionSpecId() {
        return sourceActionSpecId;
    }

    public String getSourceSectionSpecUniqueId() {
        return sourceSectionSpecUniqueId;
    }

    public Long getWorkFormAutoFillId() {
        return workFormAutoFillId;
    }

    /**
     * Reads columns 0 to 7 by position. The numeric and boolean columns check isNull first, so a
     * NULL column stays null instead of becoming 0 or false. The string columns 2, 4 and 5 are
     * taken straight from getString.
     */
    public void loadFromCursor(Cursor cursor) {
        formAutoFillSectionConfigurationId = cursor.isNull(0) ? null: cursor.getLong(0);
        workFormAutoFillId = cursor.isNull(1) ? null : cursor.getLong(1);
        sectionSpecUniqueId = cursor.getString(2);
        sourceActionSpecId = cursor.isNull(3) ? null : cursor.getLong(3);
        sourceSectionSpecUniqueId = cursor.getString(4);
        formAutoFillSectionFieldsConfiguration = cursor.getString(5);
        // Both flags are read as text: "true" or "TRUE" gives true, and any other text, such as
        // "1", gives false.
        deleteSectionInstance = cursor.isNull(6) ? null : Boolean.parseBoolean(cursor.getString(6));
        addSectionInstance = cursor.isNull(7) ? null : Boolean.parseBoolean(cursor.getString(7));
    }

    @Override
    public String toString() {
        // Prints the configuration id under the label "id"; the other labels match the field
        // names.
        return "WorkFormAutoFillSpecDto [" +
                "id" + "=" + formAutoFillSectionConfigurationId +
                ", " + "workFormAutoFillId" + "=" + workFormAutoFillId +
                ", " + "sectionSpecUniqueId" + "=" + sectionSpecUniqueId +
                ", " + "sourceActionSpecId" + "=" + sourceActionSpecId +
                ", " + "sourceSectionSpecUniqueId" + "=" + sourceSectionSpecUniqueId +
                ", " + "formAutoFillSectionFieldsConfiguration" + "=" + formAutoFillSectionFieldsConfiguration +
                "," + "deleteSectionInstance" + "=" + deleteSectionInstance +
                ", " + "addSectionInstance" + "=" + addSectionInstance +
                "]";
    }

}

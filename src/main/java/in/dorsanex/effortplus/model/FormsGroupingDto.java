/*
 * Links a form spec unique id to a group id, read from server JSON and written to a database row.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class FormsGroupingDto implements Serializable {
    private Long localId;
    private Long groupId;
    private String formUniqueId;

    public FormsGroupingDto() {

    }

    /**
     * A null JSON object gives null. localId is never set here, so a DTO built from JSON writes no
     * _id and the database assigns one.
     */
    public static FormsGroupingDto fromJson(JSONObject json, Context context) {
        if (json == null)
            return null;

        FormsGroupingDto formsGroupingDto = new FormsGroupingDto();
        formsGroupingDto.groupId = AppUtils.jsonLong(json, "groupId");
        formsGroupingDto.formUniqueId = AppUtils.jsonString(json, "formSpecUniqueId");
        return formsGroupingDto;
    }


    /**
     * Adds to the given values, or a new ContentValues when null; _id is written only when localId
     * is known.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (localId != null) {
            values.put("_id", localId);
        }

        AppUtils.putLong(values, "groupId", groupId);
        // The field formUniqueId is stored under the column formSpecUniqueId, the same name as its
        // JSON key.
        AppUtils.putString(values, "formSpecUniqueId", formUniqueId);
        return values;
    }




    public String getFormUniqueId() {
        return this.formUniqueId;
    }
    public Long getGroupId() {
        return this.groupId;
    }

    public Long getLocalId() {
        return this.localId;
    }


    @Override
    public String toString() {
        return "FormsGroupingDto{" +
                "localId=" + localId +
                ",groupId=" + groupId +
                ",formUniqueId=" + formUniqueId +
                "}";
    }

}

/*
 * Takes "recordId" from one server JSON object and keeps it as a Long; unlike the other models it
 * has no ContentValues or Cursor mapping.
 */
package in.dorsanex.effortplus.model;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/** The id of one record that the server reports as synced. */
public class SyncedRecordDto implements Serializable {
    private Long recordId;

    public static SyncedRecordDto fromJson(JSONObject jsonObject, Context context) {
        SyncedRecordDto dto = new SyncedRecordDto();
        dto.recordId = AppUtils.optLong(jsonObject, "recordId");
        return dto;
    }

    public Long getRecordId() {
        return recordId;
    }
}

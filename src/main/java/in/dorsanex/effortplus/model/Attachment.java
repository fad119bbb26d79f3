package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * A media file of a field within a section instance, stored in the section_files table: a form
 * file that also names the section instance it belongs to. Its columns are those of MediaValue
 * followed by section_instance_id.
 */
public class Attachment extends MediaValue {
    private Integer sectionInstanceId;

    @Override
    public ContentValues toContentValues(ContentValues values) {
        values = super.toContentValues(values);
        values.put("section_instance_id", sectionInstanceId);
        return values;
    }

    public void load(Cursor cursor, Context context) {
        loadFromCursor(cursor, context);
        sectionInstanceId = cursor.isNull(COLUMN_COUNT) ? null : cursor.getInt(COLUMN_COUNT);
    }

    public Integer getSectionInstanceId() {
        return sectionInstanceId;
    }

    public void setSectionInstanceId(Integer sectionInstanceId) {
        this.sectionInstanceId = sectionInstanceId;
    }

    public void setFieldIndex(Integer sectionInstanceId) {
        this.sectionInstanceId = sectionInstanceId;
    }

    public Long getRemoteFileId() {
        return getMediaId();
    }

    public void setRemoteFileId(Long mediaId) {
        setMediaId(mediaId);
    }

    public void setLocalFilePath(String localMediaPath) {
        setLocalMediaPath(localMediaPath);
    }

    public String getMediaUrl() {
        return getRemoteUrl();
    }

    public void setMediaUrl(String remoteUrl) {
        setRemoteUrl(remoteUrl);
    }
}

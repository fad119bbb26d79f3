/*
 * Holds one tag that can be built from server JSON, from a cursor row or from a tagged entity
 * record, and written back as ContentValues. Tags sort by name through compareTo.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.TagDao;

public class TagDto implements Comparable<TagDto> {
    private Long tagId;
    private String tagName;
    private Long companyId;
    private Long entitySpecId;
    private Long entityId;
    private Boolean isListItem;
    private Boolean isSelectedTag;

    /**
     * Selection is not taken from the JSON but looked up in TagDao by tagId, so it reflects the
     * stored selection rather than the server payload.
     */
    public static TagDto fromJson(JSONObject json, Context context) {
        TagDao tagDao = TagDao.getInstance(context);
        Long tagId = AppUtils.jsonLong(json, "tagId");
        TagDto tagDto = new TagDto();
        tagDto.tagId = tagId;
        tagDto.tagName = AppUtils.jsonString(json, "tagName");
        tagDto.companyId = AppUtils.jsonLong(json, "companyId");
        tagDto.isListItem = AppUtils.jsonBoolean(json, "isListItem");
        tagDto.entitySpecId = AppUtils.jsonLong(json, "entitySpecId");
        tagDto.entityId = AppUtils.jsonLong(json, "entityId");
        tagDto.isSelectedTag = tagDao.isTagSelected(tagId);
        return tagDto;
    }

    /**
     * Columns by index: 0 tag id, 1 name, 2 company id, 3 list-item flag, 4 entity spec id, 5
     * entity id, 6 selected flag. The two flags are text parsed with Boolean.parseBoolean, and SQL
     * NULL reads as false.
     */
    public void fillFromCursor(Cursor cursor) {
        this.tagId = cursor.isNull(0) ? null : cursor.getLong(0);
        this.tagName = cursor.getString(1);
        this.companyId = cursor.isNull(2) ? null : cursor.getLong(2);
        this.isListItem = cursor.isNull(3) ? false : Boolean.parseBoolean(cursor.getString(3));
        this.entitySpecId = cursor.isNull(4) ? null : cursor.getLong(4);
        this.entityId = cursor.isNull(5) ? null : cursor.getLong(5);
        this.isSelectedTag = cursor.isNull(6) ? false : Boolean.parseBoolean(cursor.getString(6));
    }

    /**
     * Looks up a stored tag by the entity's id. When found, its fields are copied but selection
     * comes from the entity record; otherwise the tag gets a null tagId, is marked a list item,
     * and companyId keeps its current value.
     */
    public void fillFromTaggedEntity(EntityRecord entityRecord, Context context) {
        TagDto tagDto = TagDao.getInstance(context).getTagByEntityId(entityRecord.getEntityId());
        if (tagDto != null) {
            this.tagId = tagDto.getTagId();
            this.tagName = tagDto.getTagName();
            this.companyId = tagDto.companyId;
            this.entityId = tagDto.getEntityId();
            this.entitySpecId = tagDto.getEntitySpecId();
            this.isListItem = tagDto.isListItem();
            this.isSelectedTag = entityRecord.isSelectedTag();
        } else {
            this.tagId = null;
            this.tagName = entityRecord.getTagName();
            this.entityId = entityRecord.getEntityId();
            this.entitySpecId = entityRecord.getEntitySpecId();
            this.isListItem = true;
            this.isSelectedTag = entityRecord.isSelectedTag();
        }
    }

    public void setSelectedTag(Boolean selectedTag) {
        isSelectedTag = selectedTag;
    }

    /**
     * Orders by tagName alone; this tag's name must be non-null or String.compareTo throws
     * NullPointerException.
     */
    @Override
    public int compareTo(TagDto tagDto) {
        return tagName.compareTo(tagDto.tagName);
    }

    /**
     * Adds to the given values, or a new ContentValues when null; _id is written only when tagId
     * is known.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (tagId != null) {
            values.put("_id", tagId);
        }
        AppUtils.putString(values, "tag_name", tagName);
        AppUtils.putLong(values, "comapny_id", companyId);
        AppUtils.putBoolean(values, "is_list_item", isListItem);
        AppUtils.putLong(values, "entity_spec_id", entitySpecId);
        AppUtils.putLong(values, "entity_id", entityId);
        AppUtils.putBoolean(values, "selected_tag", isSelectedTag);
        return values;
    }

    public Long getEntityId() {
        return entityId;
    }

    public Long getEntitySpecId() {
        return entitySpecId;
    }

    public Boolean isListItem() {
        return isListItem;
    }

    public Boolean isSelectedTag() {
        return isSelectedTag;
    }

    public Long getTagId() {
        return tagId;
    }

    public String getTagName() {
        return tagName;
    }

    @Override
    public String toString() {
        return "TagDto [tagId=" + tagId + ", tagName=" + tagName + ", companyId=" + companyId + ", entitySpecId=" + entitySpecId
                + ", entityId=" + entityId + ", isListItem=" + isListItem + ", isSelectedTag=" + isSelectedTag + "]";
    }
}

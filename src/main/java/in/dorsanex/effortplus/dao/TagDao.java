package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.model.TagDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access object for handling {@code Tag}
 */
public class TagDao {
    /**
     * Singleton that keeps the first context it receives.
     */
    private static TagDao instance;
    private Context context;

    private TagDao(Context context) {
        this.context = context;
    }

    public static TagDao getInstance(Context context) {
        if (instance == null) {
            instance = new TagDao(context);
        }
        return instance;
    }

    /**
     * Delete tag
     *
     * @param localId local id of the tag
     */
    public synchronized void deleteTag(Long localId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        database.delete("tags", "_id = " + localId, null);
    }

    /**
     * @param localTagId local id of the tag
     * @return true if selected otherwise false
     */
    public Boolean isTagSelected(Long localTagId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("tags", new String[]{"selected_tag"},
                    "_id = " + localTagId, null, null, null, null);
            if (cursor.moveToNext()) {
                // selected_tag is stored as text. Any value other than "true", including NULL,
                // reads as false. A missing row also gives false.
                return Boolean.parseBoolean(cursor.getString(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    /**
     * Fetch tag names for a specific customer id
     *
     * @param customerId id of the customer
     * @return list of tag names
     */
    public List<String> getTagNamesForEntity(Long customerId) {
        List<String> tagNames = null;
        // When a list of tag ids comes back, it is joined into the IN clause. An empty list
        // produces "IN ()".
        List<Long> tagIds = CustomerTagDao.getInstance(context).getTagIdsForCustomer(customerId);
        if (tagIds != null) {
            tagNames = getTagNamesByIds(TextUtils.join(",", tagIds));
        }
        return tagNames;
    }

    /**
     * Fetch all tags
     *
     * @return list containing all tags stored in the database
     */
    public List<TagDto> getAllTags() {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<TagDto> tags = null;
        // Rows marked as list items are excluded. The order ignores case.
        String selection = "is_list_item = 'false'";
        try {
            cursor = database.query("tags", EffortProvider.Tags.ALL_COLUMNS, selection,
                    null, null, null, "UPPER(tag_name) ASC");
            int count = cursor.getCount();
            // Returns null rather than an empty list when no tags match. Callers must check for
            // null.
            if (count > 0) {
                tags = new ArrayList<>(count);
            }
            while (cursor.moveToNext()) {
                TagDto customer = new TagDto();
                customer.fillFromCursor(cursor);
                tags.add(customer);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return tags;
    }


    /**
     * Fetch tag names by local ids
     *
     * @param tagIds comma separated local ids of tags
     * @return list of tag names
     */
    public List<String> getTagNamesByIds(String tagIds) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<String> tagNames = null;
        try {
            // tagIds is inlined as it stands and must be a comma separated list of numbers. The
            // result is null when no tags match.
            cursor = database.query("tags", new String[]{"tag_name"},
                    "_id IN (" + tagIds + ")", null, null, null,
                    "tag_name");
            int count = cursor.getCount();
            if (count > 0) {
                tagNames = new ArrayList<>();
            }
            while (cursor.moveToNext()) {
                tagNames.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return tagNames;
    }

    /**
     * Fetch tag by using customer id
     *
     * @param customerId customer id
     * @return an instance of {@link TagDto}
     */
    public TagDto getTagByEntityId(Long customerId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        TagDto tagDto = null;
        try {
            cursor = database.query("tags", EffortProvider.Tags.ALL_COLUMNS,
                    "entity_id = " + customerId, null, null, null, null);
            // Every row is read, but only the last match is returned.
            while (cursor.moveToNext()) {
                tagDto = new TagDto();
                tagDto.fillFromCursor(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return tagDto;
    }

    /**
     * Save tag to the database
     *
     * @param tagDto an instance of {@link TagDto}
     */
    public synchronized void saveTag(TagDto tagDto) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues cv = tagDto.toContentValues(null);
        long id = database.insertWithOnConflict("tags",
                null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        if (id != -1) {
            // Same insert-or-update pattern as in the other DAOs. A rejected insert updates the
            // row with _id equal to getTagId.
            if (tagDto.getTagId() == null || AppUtils.areEqual(tagDto.getTagId(), id)) {
                return;
            }
        }
        database.update("tags", cv,
                "_id = " + tagDto.getTagId(), null);
    }

    /**
     * Update selection state of a tag
     *
     * @param localTagId local id of tag
     * @param isSelected value of selection (true or false)
     */
    public synchronized void setTagSelected(Long localTagId, boolean isSelected) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues cv = new ContentValues();
        // Stored as the strings "true" or "false", which isTagSelected parses back.
        cv.put("selected_tag", String.valueOf(isSelected));
        database.update("tags", cv, "_id = " + localTagId, null);
    }
}

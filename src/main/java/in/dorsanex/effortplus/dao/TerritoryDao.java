/*
 * Reads and maintains the territories table, where deleted and checked are stored as the text
 * 'true' or 'false'. Lookups read the default database, while upsert and setChecked write through
 * the shared one. getMappedTerritories limits results to the comma-separated id list saved under
 * "mappedTerritories" in SettingsStore, and getNames builds on it. setChecked writes the checked
 * flag, and isChecked, hasCheckedTerritories and getCheckedIdsJoined read it back. When nothing
 * matches, the methods return different things: null, an empty list, an empty string or 0.0.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.TerritoriesDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class TerritoryDao {

    private Context context;

    private static TerritoryDao instance;

    public TerritoryDao(Context context) {
        this.context = context;
    }

    public static TerritoryDao getInstance(Context context) {
        if (instance == null) instance = new TerritoryDao(context);
        return instance;
    }

    /**
     * The name is bound as a parameter and must match exactly. Deleted rows are skipped, the first
     * row wins if names repeat, and the result is null when there is no match.
     */
    public Long findIdByName(String territoryName) {
        Cursor territoryCursor = null;
        Long localId = null;
        try {
            DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
            territoryCursor = database.query("territories", new String[]{"_id"}, "name = ? AND deleted = 'false'", new String[]{territoryName}, null, null, null);
            if (territoryCursor.moveToNext()) {
                localId = territoryCursor.getLong(0);
            }
            return localId;
        } finally {
            if (territoryCursor != null) territoryCursor.close();
        }
    }

    /**
     * Returns non-deleted territories sorted by UPPER(name), so case does not affect the order.
     * The result is an empty list, not null, when nothing matches.
     */
    public List<TerritoriesDto> getMappedTerritories() {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
        List<TerritoriesDto> territoriesDtos = new ArrayList<>();

        String mappedTerritories = SettingsStore.getInstance(this.context).getString("mappedTerritories");
        String territoryFilter = "";
        // For example, a setting of "3,8" adds AND _id IN (3,8); an empty or missing setting
        // leaves every non-deleted territory in the result.
        if (!TextUtils.isEmpty(mappedTerritories)) {
            territoryFilter = " AND _id IN (" + mappedTerritories + ")";
        }

        Cursor territoryCursor = null;
        try {
            territoryCursor = database.query("territories",
                    EffortProvider.TerritoryColumns.PROJECTION,
                    "deleted = 'false'" + territoryFilter,
                    null, null, null, "UPPER(name) ASC");
            while (territoryCursor.moveToNext()) {
                TerritoriesDto territoriesDto = new TerritoriesDto();
                territoriesDto.fromCursor(territoryCursor);
                territoriesDtos.add(territoriesDto);
            }
        } finally {
            if (territoryCursor != null) territoryCursor.close();
        }
        return territoriesDtos;
    }

    /**
     * Selects rows whose checked flag is 'false', including deleted ones. It returns null rather
     * than an empty list when no row matches.
     */
    public List<TerritoriesDto> getTerritories() {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
        List<TerritoriesDto> territoriesDtos = null;
        Cursor territoryCursor = null;
        try {
            territoryCursor = database.query("territories",
                    EffortProvider.TerritoryColumns.PROJECTION,
                    "checked = 'false'",
                    null, null, null, null);
            // The list is created only when rows exist; with zero rows the loop below never runs,
            // so the null list is never touched.
            if (territoryCursor.getCount() > 0) {
                territoriesDtos = new ArrayList<>(territoryCursor.getCount());
            }

            while (territoryCursor.moveToNext()) {
                TerritoriesDto territoriesDto = new TerritoriesDto();
                territoriesDto.fromCursor(territoryCursor);
                territoriesDtos.add(territoriesDto);
            }
        } finally {
            if (territoryCursor != null) territoryCursor.close();
        }
        return territoriesDtos;
    }

    /**
     * Only rows of type 1 count. A missing row, or a row of another type, gives 0.0, which looks
     * the same as a real latitude of zero.
     */
    public Double getLatitude(Integer id) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor territoryCursor = null;
        Double latitude = 0.0;
        try {
            territoryCursor = database.rawQuery("SELECT latitude FROM territories WHERE _id = " + id + " AND type = 1 ", null);
            if (territoryCursor.moveToNext()) {
                latitude = territoryCursor.getDouble(0);
            }
        } finally {
            if (territoryCursor != null) {
                territoryCursor.close();
            }
        }
        return latitude;
    }

    /**
     * Follows the same rules as getLatitude: type 1 only, and 0.0 when there is no row.
     */
    public Double getLongitude(Integer id) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor territoryCursor = null;
        Double longitude = 0.0;
        try {
            territoryCursor = database.rawQuery("SELECT longitude FROM territories WHERE _id = " + id + " AND type = 1 ", null);
            if (territoryCursor.moveToNext()) {
                longitude = territoryCursor.getDouble(0);
            }
        } finally {
            if (territoryCursor != null) {
                territoryCursor.close();
            }
        }
        return longitude;
    }

    /**
     * Returns null when the id is missing or the territory is deleted.
     */
    public String getName(Long id) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
        String territoryName = null;
        Cursor territoryCursor = null;
        try {
            territoryCursor = database.query("territories", new String[]{"name"}, "_id = " + id + " AND deleted = 'false'", null, null, null, null);
            if (territoryCursor.moveToNext()) {
                territoryName = territoryCursor.getString(0);
            }
            return territoryName;
        } finally {
            if (territoryCursor != null) territoryCursor.close();
        }
    }

    /**
     * Keeps the order of getMappedTerritories. It returns null, not an empty list, when there are
     * no mapped territories.
     */
    public List<String> getNames() {
        List<String> territoryNames = null;
        List<TerritoriesDto> territoriesDtos = getMappedTerritories();
        if (territoriesDtos != null && territoriesDtos.size() > 0) {
            territoryNames = new ArrayList<>();
            for (TerritoriesDto terr : territoriesDtos) {
                territoryNames.add(terr.getTerritoryName());
            }
        }
        return territoryNames;
    }

    /**
     * Unlike getCheckedIdsJoined, this counts deleted rows that are still checked.
     */
    public boolean hasCheckedTerritories() {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor territoryCursor = null;
        try {
            territoryCursor = database.query("territories",
                    new String[]{"_id"},
                    "checked = 'true'", null, null, null, null);
            if (territoryCursor.getCount() > 0) return true;
        } finally {
            if (territoryCursor != null) territoryCursor.close();
        }
        return false;
    }

    /**
     * Joins the ids of checked, non-deleted territories with commas, in a form that fits an SQL IN
     * list. For example, ids 2 and 5 give "2,5", and no checked rows give an empty string.
     */
    public String getCheckedIdsJoined() {
        List<Long> checkedIds = new ArrayList<>();
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor territoryCursor = null;
        try {
            territoryCursor = database.rawQuery("SELECT _id FROM territories WHERE deleted = 'false' AND checked = 'true'", null);
            while (territoryCursor.moveToNext()) {
                checkedIds.add(territoryCursor.getLong(0));
            }
        } finally {
            if (territoryCursor != null) territoryCursor.close();
        }
        return TextUtils.join(",", checkedIds);
    }

    /**
     * Returns 0 for a null dto. Otherwise it inserts with CONFLICT_IGNORE and returns 1 when a row
     * was inserted and isIdMatching accepts its row id. In all other cases it updates _id =
     * territory id and returns the number of rows changed. For example, for a dto with id 12 that
     * is already stored, the insert gives -1 and the update returns 1.
     */
    public synchronized int upsert(TerritoriesDto territoriesDto) {
        if (territoriesDto == null) return 0;
        ContentValues contentValues = territoriesDto.toContentValues(null);
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getSharedDatabase();

        long id = database.insertWithOnConflict("territories", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);

        if (id != -1) {
            if (AppUtils.isIdMatching(territoriesDto.getTerritoryId(), id))
                return 1;
        }

        return database.update("territories",
                contentValues,
                "_id = " + territoriesDto.getTerritoryId(),
                null);
    }

    public synchronized void setChecked(Long territoryId, boolean checked) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getSharedDatabase();
        ContentValues contentValues = new ContentValues();
        // String.valueOf gives "true" or "false", the same text that the queries here compare
        // against.
        contentValues.put("checked", String.valueOf(checked));
        database.update("territories", contentValues,
                "_id = " + territoryId,
                null);
    }

    /**
     * There are three possible results. The method returns null when the row is missing or checked
     * is NULL. Otherwise parseBoolean gives true only for "true", ignoring case.
     */
    public Boolean isChecked(Long territoryId) {
        DatabaseWrapper database = DatabaseManager.getInstance(this.context).getDatabase();
        Cursor territoryCursor = null;
        try {
            territoryCursor = database.rawQuery("SELECT checked FROM territories WHERE _id = " + territoryId, null);
            if (territoryCursor.moveToNext()) {
                if (!territoryCursor.isNull(0))
                    return Boolean.parseBoolean(territoryCursor.getString(0));
            }
        } finally {
            if (territoryCursor != null) territoryCursor.close();
        }
        return null;
    }

    public String getSelectedTerritoryIds() {
        return getCheckedIdsJoined();
    }
}

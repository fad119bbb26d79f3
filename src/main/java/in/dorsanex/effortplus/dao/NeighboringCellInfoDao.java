/*
 * Stores neighboring cell records keyed by location_id in neighboring_cell_infos and reads them
 * back per location. deleteByLocationId and insert take the caller's DatabaseWrapper, so they run
 * on whatever connection the caller already holds. save supplies the shared database and delegates
 * to insert. All writers are synchronized on the singleton, which keeps the Context from its first
 * getInstance call.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.NeighboringCellInfoDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class NeighboringCellInfoDao {

    private static NeighboringCellInfoDao instance;
    private Context context;

    private NeighboringCellInfoDao(Context context) {
        this.context = context;
    }

    public static NeighboringCellInfoDao getInstance(Context context) {
        if (instance == null) {
            instance = new NeighboringCellInfoDao(context);
        }
        return instance;
    }

    /**
     * Deletes every cell row of the location; the caller owns db and its lifetime.
     */
    public synchronized void deleteByLocationId(long locationId, DatabaseWrapper db) {
        String whereClause = "location_id = " + locationId;
        db.delete("neighboring_cell_infos", whereClause, null);
    }

    /**
     * Returns null, not an empty list, when the location has no rows. Otherwise it returns a list
     * sized to the row count and filled by readFromCursor in cursor order.
     */
    public List<NeighboringCellInfoDto> findByLocationId(long locationId) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = manager.getDatabase();
        Cursor cursor = null;
        List<NeighboringCellInfoDto> resultList = null;
        try {
            String selection = "location_id = " + locationId;
            cursor = db.query("neighboring_cell_infos", EffortProvider.NeighboringCellInfos.ALL_COLUMNS,
                    selection, null, null, null, null);

            if (cursor.getCount() > 0) {
                resultList = new ArrayList<NeighboringCellInfoDto>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                NeighboringCellInfoDto neighboringCellInfoDto = new NeighboringCellInfoDto();
                neighboringCellInfoDto.readFromCursor(cursor);
                resultList.add(neighboringCellInfoDto);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resultList;
    }

    /**
     * The id returned by the insert is written back as the DTO's local id.
     */
    public synchronized void insert(DatabaseWrapper db,
            NeighboringCellInfoDto neighboringCellInfoDto) {

        ContentValues values = neighboringCellInfoDto.toContentValues(null);
        long id = db.insert("neighboring_cell_infos", null, values);
        neighboringCellInfoDto.setLocalId(id);
    }

    /**
     * Entry point for callers that have no database handle of their own.
     */
    public synchronized void save(NeighboringCellInfoDto neighboringCellInfoDto) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        DatabaseWrapper db = manager.getSharedDatabase();
        insert(db, neighboringCellInfoDto);
    }
}

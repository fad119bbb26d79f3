/*
 * Looks up and stores entity_specs rows: ids of specs not synced in full, whole EntitySpec
 * objects, single columns such as title or mobile_layout_identifiers, and ids of system-defined
 * specs chosen by skeleton spec or purpose. Like the other DAOs it is a lazily created singleton
 * that keeps its first Context. Reads use DatabaseManager's getDatabase, and the synchronized save
 * uses getSharedDatabase. Flag columns such as syncAll, withdrawn and remove_blank_lines are
 * compared with the text 'true' or 'false', while is_system_defined is compared with 1. The get...
 * methods at the end only delegate to the finders.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.EntitySpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class EntitySpecDao {

	private static EntitySpecDao instance;

	private Context context;

	private EntitySpecDao(Context context) {
		this.context = context;
	}

	/**
	 * Not synchronized; the first Context passed is kept for the life of the instance.
	 */
	public static EntitySpecDao getInstance(Context context) {
		if (instance == null) {
			instance = new EntitySpecDao(context);
		}
		return instance;
	}

	public List<Long> getNotSyncAllIds() {
		DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			// syncAll holds text, so only rows whose value is exactly 'false' are returned, in
			// ascending _id order; the list is empty, not null, when none match.
			cursor = databaseWrapper.query("entity_specs", new String[] { "_id" },
					"syncAll = 'false'", null, null, null, "_id");
			List<Long> ids = new ArrayList<Long>();
			while (cursor.moveToNext()) {
				ids.add(cursor.getLong(0));
			}
			return ids;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns null when no row has this id; otherwise fills an EntitySpec from all columns of the
	 * single matching row.
	 */
	public EntitySpec findById(long id) {
		DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = databaseWrapper.query("entity_specs", EffortProvider.EntitySpecs.ALL_COLUMNS,
					"_id = " + id, null, null, null, null);
			EntitySpec spec = null;
			if (cursor.moveToNext()) {
				spec = new EntitySpec();
				spec.readFromCursor(cursor);
			}
			return spec;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public Long findFirstSkeletonSpecId() {
		DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			// Ordering by _id DESC with limit "1" picks the system-defined spec with the highest
			// _id whose skeleton_entity_spec_id equals SkeletonSpecs.firstSpecId; the method
			// returns null when there is none.
			cursor = databaseWrapper.query("entity_specs", new String[] { "_id" },
					"skeleton_entity_spec_id = " + ((EffortProvider.SkeletonSpecs) null).firstSpecId
							+ " AND is_system_defined = 1", null,
					null, null, "_id DESC", "1");
			if (cursor.moveToNext()) {
				return cursor.getLong(0);
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public Long findSecondSkeletonSpecId() {
		DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			// Same selection and ordering as findFirstSkeletonSpecId, but matched against
			// SkeletonSpecs.secondSpecId.
			cursor = databaseWrapper.query("entity_specs", new String[] { "_id" },
					"skeleton_entity_spec_id = " + ((EffortProvider.SkeletonSpecs) null).secondSpecId
							+ " AND is_system_defined = 1", null,
					null, null, "_id DESC", "1");
			if (cursor.moveToNext()) {
				return cursor.getLong(0);
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public Long findSystemDefinedIdByPurpose(int purpose) {
		DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			// The highest _id wins; for example, if system-defined rows with _id 5 and 9 both have
			// purpose 2, a call with 2 returns 9, and null if no row matches.
			cursor = databaseWrapper.query("entity_specs", new String[] { "_id" },
					"purpose = " + purpose + " AND is_system_defined = 1", null,
					null, null, "_id DESC", "1");
			if (cursor.moveToNext()) {
				return cursor.getLong(0);
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns null both when the row is missing and when its title is null.
	 */
	public String findTitleById(long entitySpecId) {
		DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = databaseWrapper.query("entity_specs",
					new String[] { "title" }, "_id = " + entitySpecId,
					null, null, null, null);
			if (cursor.moveToNext()) {
				return cursor.getString(0);
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Gives the same result as findTitleById, through a local variable instead of an early return.
	 */
	public String getTitle(long entitySpecId) {
		DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		String title = null;
		try {
			cursor = databaseWrapper.query("entity_specs",
					new String[] { "title" }, "_id = " + entitySpecId,
					null, null, null, null);
			if (cursor.moveToNext()) {
				title = cursor.getString(0);
			}
			return title;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public String getMobileLayoutIdentifiers(long entitySpecId) {
		DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		// The variable named title holds the mobile_layout_identifiers value, or stays null when
		// no row has this id.
		String title = null;
		try {
			cursor = databaseWrapper.query(
					"entity_specs",
					new String[] { "mobile_layout_identifiers" },
					"_id = " + entitySpecId, null, null, null, null);
			if (cursor.moveToNext()) {
				title = cursor.getString(0);
			}
			return title;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public List<EntitySpec> findPurposeThreeSpecs() {
		DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			// Returns specs with purpose 3 that are not withdrawn, in no set order, and null
			// rather than an empty list when none match.
			cursor = databaseWrapper.query("entity_specs", EffortProvider.EntitySpecs.ALL_COLUMNS,
					"purpose = 3 AND withdrawn = 'false'", null, null, null, null);
			List<EntitySpec> entitySpecs = null;
			if (cursor.getCount() > 0) {
				entitySpecs = new ArrayList<EntitySpec>(cursor.getCount());
			}
			while (cursor.moveToNext()) {
				EntitySpec entitySpec = new EntitySpec();
				entitySpec.readFromCursor(cursor);
				entitySpecs.add(entitySpec);
			}
			return entitySpecs;

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public boolean hasRemoveBlankLines(long entitySpecId) {
		DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			// The count is limited to the row for entitySpecId, so only that spec's
			// remove_blank_lines flag decides the result.
			String query = "SELECT COUNT(_id) AS count FROM entity_specs WHERE _id = ?"
					+ " AND remove_blank_lines = 'true'";
			cursor = databaseWrapper.rawQuery(query, new String[]{String.valueOf(entitySpecId)});
			// COUNT without GROUP BY yields exactly one row, so the body runs once and returns;
			// the trailing false only covers a cursor with no rows.
			while (cursor.moveToNext()) {
				long count = cursor.getLong(0);
				return count > 0;
			}
			return false;

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * Upsert by id: if the ignored-conflict insert returns -1 or a row id that AppUtils.areEqual
	 * does not match to entitySpec.getId(), the values are written with update to the row with
	 * that id.
	 */
	public synchronized void save(EntitySpec entitySpec) {
		DatabaseWrapper databaseWrapper = DatabaseManager.getInstance(context).getSharedDatabase();

		ContentValues contentValues = entitySpec.toContentValues(null);
		long insertedRowId = databaseWrapper.insertWithOnConflict("entity_specs", null, contentValues,
				SQLiteDatabase.CONFLICT_IGNORE);

		if (insertedRowId == -1 || !AppUtils.areEqual(entitySpec.getId(), insertedRowId)) {
			databaseWrapper.update("entity_specs", contentValues, "_id = "
					+ entitySpec.getId(), null);
		}
	}

    /**
     * These four methods add no logic and only forward to the finders above, so both names return
     * the same results.
     */
    public List<Long> getEntitySpecIds() {
        return getNotSyncAllIds();
    }

    public Long getPrimarySpecId() {
        return findFirstSkeletonSpecId();
    }

    public Long getSecondarySpecId() {
        return findSecondSkeletonSpecId();
    }

    public Long getSpecIdByPurpose(int purpose) {
        return findSystemDefinedIdByPurpose(purpose);
    }
}

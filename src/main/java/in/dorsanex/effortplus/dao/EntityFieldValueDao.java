/*
 * Stores and looks up entity_field_value_specs entries, each tying a field spec id and a text
 * value to a local _id. Lookups go from spec and value to id, or from id back to value.
 * getIdByValue, getOptionValue and getOptionName only delegate to those two lookups. save tries an
 * insert and falls back to updating by the model's local id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FieldValueSpec;

import java.util.ArrayList;
import java.util.List;

public class EntityFieldValueDao {

	private static EntityFieldValueDao instance;
	private Context context;

	private EntityFieldValueDao(Context context) {
		this.context = context;
	}

	public static EntityFieldValueDao getInstance(Context context) {
		if (instance == null) {
			instance = new EntityFieldValueDao(context);
		}
		return instance;
	}

	/**
	 * A null value is matched as the empty string, so null and "" find the same row. Returns the
	 * first matching id, or null if none matches.
	 */
	public Long findIdByFieldSpecAndValue(long fieldSpecId, String value) {
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor c = null;
		Long id = null;
		try {
			c = db.query(
					"entity_field_value_specs",
					new String[] { "_id" },
					"field_spec_id = ? AND value = ?",
					new String[] { "" + fieldSpecId,
							value == null ? "" : value }, null, null, null);
			if (c.moveToNext()) {
				id = c.getLong(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return id;

	}

	public String getValueById(long id) {
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor c = null;
		String value = null;
		try {
			c = db.query("entity_field_value_specs",
					new String[] { "value" },
					"_id = " + id, null, null,
					null, null);
			if (c.moveToNext()) {
				value = c.getString(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return value;

	}

	/**
	 * Returns null rather than an empty list when the spec has no stored values.
	 */
	public List<String> getValuesByFieldSpec(long fieldSpecId) {
		List<String> values = null;
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor c = null;
		try {
			c = db.query("entity_field_value_specs",
					new String[] { "value" },
					"field_spec_id = " + fieldSpecId,
					null, null, null, null);
			if (c.getCount() > 0) {
				values = new ArrayList<>(c.getCount());
			}
			while (c.moveToNext()) {
				values.add(c.getString(0));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return values;
	}

	public synchronized void save(FieldValueSpec specVal) {
		DatabaseWrapper db = DatabaseManager.getInstance(context)
				.getSharedDatabase();
		ContentValues contentValues = specVal.toContentValues(null);
		// Insert; if the row already exists the insert is ignored and the row is updated instead
		long id = db.insertWithOnConflict("entity_field_value_specs",
				null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
		// insertWithOnConflict returns -1 when a conflict makes it skip the row. If it returns the
		// model's own local id, the row is new and nothing else is needed. Any other result falls
		// through to an update. For example, with local id 42 already stored, the insert gives -1
		// and the values are written over _id = 42.
		if (id != -1 && AppUtils.areEqual(specVal.getLocalId(), id)) {
			return;
		}
		db.update("entity_field_value_specs", contentValues, "_id = " + specVal.getLocalId(), null);
	}

	/**
	 * fieldSpecId is unboxed to a long, so a null argument throws NullPointerException.
	 */
	public Long getIdByValue(Long fieldSpecId, String value) {
		return findIdByFieldSpecAndValue(fieldSpecId, value);
	}

	public Long getOptionValue(Long fieldSpecId, String value) {
		return findIdByFieldSpecAndValue(fieldSpecId, value);
	}

	public String getOptionName(long id) {
		return getValueById(id);
	}
}

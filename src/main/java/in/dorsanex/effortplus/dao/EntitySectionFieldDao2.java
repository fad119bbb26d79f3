/*
 * Looks up and stores section field values of entities in entity_section_fields, where a row is
 * identified by local entity id, section instance id and section field spec id. Spec details, the
 * unique id and the value from getSpecOrder, come from EntitySectionFieldDao, and both findField
 * and saveField depend on them. Saving first fills in missing local ids, resolving the entity id
 * and, for some field types, turning a server id held in the remote value into a local row id
 * through the customer, form, entity or employee stores; it then upserts the row. Writes are
 * synchronized on the single instance.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.EntitySectionField;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EntitySectionFieldDao2 {
	private static EntitySectionFieldDao2 instance;
	private Context context;

	private EntitySectionFieldDao2(Context context) {
		this.context = context;
	}

	/**
	 * Lazily created; the context from the first call is kept for all later callers.
	 */
	public static EntitySectionFieldDao2 getInstance(Context context) {
		if (instance == null) {
			instance = new EntitySectionFieldDao2(context);
		}

		return instance;
	}

	/**
	 * Returns the row for the exact spec id, or failing that a row whose spec shares the requested
	 * spec's unique id and getSpecOrder value; null when neither is found.
	 */
	public EntitySectionField findField(long localEntityId, long fieldSepcId, int sectionInstanceId) {
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			EntitySectionFieldDao fieldDao = EntitySectionFieldDao.getInstance(context);
			// Rows stored under another spec id are matched through the spec unique id.
			String uniqueId = fieldDao.getUniqueId(fieldSepcId);

			// Spec id is not filtered in SQL because rows may be stored under a different spec id,
			// so every field of this entity instance is read and checked in the loop.
			cursor = db.query("entity_section_fields", EffortProvider.EntitySectionFields.ALL_COLUMNS, "local_entity_id = " + localEntityId + " AND section_instance_id = "
					+ sectionInstanceId, null, null, null, null);

			while (cursor.moveToNext()) {
				EntitySectionField field = new EntitySectionField();
				field.readFromCursor(cursor, context, null);

				if (field.getSectionFieldSpecId().longValue() != fieldSepcId) {
					// Rows whose unique id differs are skipped, and so is every non-exact row when
					// the requested spec has no unique id.
					if (uniqueId == null || !uniqueId.equals(field.getSectionFieldSpecUniqueId())) {
						continue;
					}
					// A row with the same unique id but a different getSpecOrder value ends the
					// search with null, even if later rows would have matched.
					if (fieldDao.getSpecOrder(field.getSectionFieldSpecId()) != fieldDao.getSpecOrder(fieldSepcId)) {
						return null;
					}
				}
				// Example: requested spec 12, row spec 40 with the same unique id and the same
				// getSpecOrder value, so the row for spec 40 is returned.
				return field;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}


	/**
	 * Unlike most lookups here this never returns null: no rows gives an empty list, otherwise
	 * each distinct instance id once, ascending.
	 */
	public List<Integer> findInstanceIds(long localEntityId, long sectionSpecId) {
		DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		List<Integer> instanceIds = new ArrayList<Integer>();
		try {
			cursor = db.rawQuery("SELECT DISTINCT section_instance_id FROM entity_section_fields WHERE local_entity_id = " + localEntityId + " AND section_spec_id = " + sectionSpecId + " ORDER BY section_instance_id", null);

			while (cursor.moveToNext()) {
				instanceIds.add(cursor.getInt(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return instanceIds;
	}


	public synchronized void save(EntitySectionField field) {
		saveField(field, DatabaseManager.getInstance(context).getSharedDatabase(), null);
	}

	/**
	 * The database is taken from the caller, and the unresolved list may be null; fields whose
	 * parent entity cannot be found are added to it only when it is given.
	 */
	public synchronized void saveField(EntitySectionField field, DatabaseWrapper db, List<EntitySectionField> unresolvedLocalParentFields) {
		ContentValues values;
		// A field that carries only the remote entity id gets its local entity id looked up on the
		// same database before the row key is built.
		if (field.getEntityId() != null && field.getLocalEntityId() == null) {
			field.setLocalEntityId(EntityDao.getInstance(context).queryLocalIdByRemoteId(field.getEntityId(), db));
		}

		EntitySectionFieldDao fieldDao = EntitySectionFieldDao.getInstance(context);
		// This value picks which resolution branch below runs for the remote value.
		int fieldType = fieldDao.getSpecOrder(field.getSectionFieldSpecId());
		if(field.getSectionFieldSpecId() != null){
			// The unique id is looked up only when the field lacks one, so findField can later
			// match this row by unique id.
			if(TextUtils.isEmpty(field.getSectionFieldSpecUniqueId())){
				String uniqueId = fieldDao.queryUniqueId(field.getSectionFieldSpecId(), db);
				field.setSectionFieldSpecUniqueId(uniqueId);
			}
		}

		// server ids in the remote value are resolved to local row ids depending on the field type
		if (TextUtils.isEmpty(field.getLocalValue()) && !TextUtils.isEmpty(field.getRemoteValue())) {
			if(fieldType == 7){
				// A non-numeric remote value makes Long.valueOf throw NumberFormatException; the
				// resolved id is stored as its decimal text.
				long customerLocalId = CustomerRepository.getInstance(context).queryCustomerIdByRemoteId(Long.valueOf(field.getRemoteValue()), db);
				field.setLocalValue(customerLocalId + "");
				field.setDateTimeValue(null);
			}
			else if (fieldType == 25) {
				// An unknown form id leaves both the local value and the date-time value null, so
				// the row keeps only the remote value.
				Long formId = FormRepository.getInstance(context).findIdByRemoteId(db, Long.parseLong(field.getRemoteValue()));
				if(formId != null){
					field.setLocalValue(formId+"");
					field.setDateTimeValue(null);
				} else{
					field.setLocalValue(null);
					field.setDateTimeValue(null);
				}
			}
			else if (fieldType == 14) {
				// This lookup is not passed db. When it finds nothing the field is recorded as
				// unresolved, and the date-time value is left as it was.
				Long localEntityId = EntityDao.getInstance(context).findLocalIdByRemoteId(Long.parseLong(field.getRemoteValue()));
				if(localEntityId != null){
					field.setLocalValue(localEntityId+"");
					field.setDateTimeValue(null);
				} else{
					if (unresolvedLocalParentFields != null) unresolvedLocalParentFields.add(field);
					field.setLocalValue(null);
				}
			}
			else if(fieldType == 15){
				Long localEmployeeId = EmployeeDao.getInstance(context).queryRowIdByEmpId(Long.parseLong(field.getRemoteValue()), db);
				if (localEmployeeId != null){
					field.setLocalValue(localEmployeeId+"");
					field.setDateTimeValue(null);
				} else{
					field.setLocalValue(null);
					field.setDateTimeValue(null);
				}
			} else if( fieldType == 19) {
				String dateString = field.getRemoteValue();
				if(dateString != null){
					// A remote value that fails to parse stores a null date-time; either way the
					// local value is cleared so only the timestamp in milliseconds carries the
					// date.
					Date entered = DateUtils2.parseDateTime(dateString);
					Long enteredDateTime = entered != null ? entered.getTime() : null;
					field.setDateTimeValue(enteredDateTime);
					field.setLocalValue(null);
				}
			}
		}

		values = field.toContentValues(null);
		// Trace: local id null and insert returns 57, so nothing more is written; insert ignored
		// (-1), or the field's local id differs from the returned id, so the row matching spec id,
		// local entity id and instance id is updated.
		long localId = db.insertWithOnConflict("entity_section_fields", null, values, SQLiteDatabase.CONFLICT_IGNORE);

		if (localId != -1 && (field.getLocalId() == null || AppUtils.areEqual(field.getLocalId(), localId))) {
		} else {
			db.update("entity_section_fields", values, "section_field_spec_id = " + field.getSectionFieldSpecId() + " AND local_entity_id = " +
					field.getLocalEntityId() + " AND section_instance_id = " + field.getSectionInstanceId(), null);
		}
	}

	/**
	 * Same save as save, but fields whose parent entity id cannot be resolved are gathered in the
	 * given list.
	 */
	public synchronized void saveCollectingPending(EntitySectionField field, List<EntitySectionField> unresolvedLocalParentFields) {
		saveField(field, DatabaseManager.getInstance(context).getSharedDatabase(), unresolvedLocalParentFields);
	}

}

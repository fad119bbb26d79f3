/*
 * Reads and writes rows of the local jobs table through the database wrappers from
 * DatabaseManager, building each query as SQL text in which stored booleans are compared as the
 * strings 'true' and 'false'. Most read methods use the plain database, close their cursor in a
 * finally block, and return null, false or zero when no row matches. Most methods that change rows
 * are synchronized on the single instance and use the shared database. saveJob inserts a job or,
 * when the insert does not take, updates it by local or remote id while keeping newer local edits,
 * and deleteJob clears a job's notes, histories, form mappings and calendar event before the row
 * itself. Sync code relies on the unsynced, dirty and tree_dirty queries, with updateTreeDirty
 * recomputing tree_dirty from child tables, and the three to-do queries merge jobs, routes, works
 * and day plans into one cursor keyed by per-type id offsets.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseSchemaSetup;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.WorkingHour;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Singleton over the jobs table; the synchronized methods lock this one instance, so concurrent
 * writers through it run one at a time.
 */
public class JobsDao {

	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static JobsDao instance;

	/**
	 * The context from the first getInstance call; later calls with another context do not replace
	 * it.
	 */
	private Context context;

	private JobsDao(Context context) {
		this.context = context;
	}

	/**
	 * Only the first call constructs; every later call returns that same object and ignores its
	 * argument.
	 */
	public static JobsDao getInstance(Context context) {
		if (instance == null) {
			instance = new JobsDao(context);
		}
		return instance;
	}

	public Job getJob(long id) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		return getJobFrom(database, id);
	}
	
	/**
	 * Takes the database as a parameter so a caller already holding a wrapper reads through it;
	 * getJob passes the plain database. Returns null when no row has this _id.
	 */
	public Job getJobFrom(DatabaseWrapper database, long id) {
		Job job = null;
		Cursor cursor = null;
		try {
			// The id is a primitive long concatenated into the selection, so the clause is always
			// a plain numeric comparison.
			cursor = database.query("jobs", EffortProvider.JobColumns.ALL_COLUMNS, "_id = " + id,
					null, null, null, null);
			// Only the first matching row is loaded into the Job; any further rows are ignored.
			if (cursor.moveToNext()) {
				job = new Job();
				job.loadFromCursor(cursor, context);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return job;
	}

	public Job getJobByRemoteId(long remoteId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		return queryJobByRemoteId(database, remoteId);
	}
	
	/**
	 * Same lookup as getJobFrom but keyed on the server id; returns null when the job has not been
	 * synced or is absent.
	 */
	public Job queryJobByRemoteId(DatabaseWrapper database, long remoteId) {
		Job job = null;
		Cursor cursor = null;
		try {
			cursor = database.query("jobs", EffortProvider.JobColumns.ALL_COLUMNS,
					"remote_id = " + remoteId, null, null, null, null);
			if (cursor.moveToNext()) {
				job = new Job();
				job.loadFromCursor(cursor, context);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return job;
	}

	/**
	 * Maps a server id to the local _id; returns null when no row matches or the matching row's
	 * _id column reads as null.
	 */
	public Long getLocalIdByRemoteId(Long remoteId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(
					"SELECT _id FROM jobs WHERE remote_id = " + remoteId, null);
			// moveToNext is false on an empty result, so the method falls through to the null
			// return after the cursor is closed.
			if (cursor.moveToNext()) {
				if (!cursor.isNull(0)) {
					return cursor.getLong(0);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Reverse of getLocalIdByRemoteId; a job that exists locally but was never synced yields null,
	 * because its remote_id is NULL.
	 */
	public Long getRemoteId(Long id) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(
					"SELECT remote_id FROM jobs WHERE _id = " + id, null);
			if (cursor.moveToNext()) {
				if (!cursor.isNull(0)) {
					return cursor.getLong(0);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Returns start_time exactly as stored text, or null when no job has this remote id.
	 */
	public String getStartTimeByRemoteId(Long remoteId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(
					"SELECT start_time FROM jobs WHERE remote_id = " + remoteId, null);
			if (cursor.moveToNext()) {
				return cursor.getString(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Returns false both when the row is missing and when read is null or empty; otherwise parses
	 * the stored text.
	 */
	public boolean isRead(Long id) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(
					"SELECT read FROM jobs WHERE _id = " + id, null);
			if (cursor.moveToNext()) {
				// Boolean.parseBoolean is true only for the text "true" in any letter case, so any
				// other stored value reads as false.
				String readStr = cursor.getString(0);
				if (TextUtils.isEmpty(readStr)) {
					return false;
				} else {
					return Boolean.parseBoolean(readStr);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return false;
	}

	/**
	 * Counts rows rather than reading a COUNT column; temporary and cached jobs are excluded, and
	 * a NULL cached value counts as not cached.
	 */
	public int countIncompleteJobs(Long employeeId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			// The employee id is concatenated, so a null Long becomes the text null and the
			// comparison matches no rows.
			cursor = database.rawQuery("SELECT completed FROM jobs WHERE employee_id = " + employeeId
					+ " AND completed = 'false' AND temporary = 'false' AND (cached != 'true' OR cached IS NULL)", null);
			return cursor.getCount();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Mirror of countIncompleteJobs with completed = 'true'; the same temporary and cached filters
	 * apply.
	 */
	public int countCompletedJobs(Long employeeId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT completed FROM jobs WHERE employee_id = " + employeeId
					+ " AND completed = 'true' AND temporary = 'false' AND (cached != 'true' OR cached IS NULL)", null);
			return cursor.getCount();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Counts rejected jobs regardless of completion, with the same temporary and cached
	 * exclusions.
	 */
	public int countRejectedJobs(Long employeeId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT _id FROM jobs WHERE employee_id = " + employeeId
					+ " AND rejected = 'true' AND temporary = 'false' AND (cached != 'true' OR cached IS NULL)", null);
			return cursor.getCount();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Overdue here means not completed, not rejected and end_time earlier than now, compared as
	 * text.
	 */
	public int countOverdueJobs(Long employeeId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		// Read once so the SQL compares every row against the same instant.
		String now = DateUtils2.getNow();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT completed FROM jobs WHERE employee_id = " + employeeId
					+ " AND completed = 'false' AND temporary = 'false' AND (cached != 'true' OR cached IS NULL) AND end_time < '"
					+ now + "' AND rejected = 'false'", null);
			return cursor.getCount();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns an empty list, never null, when no working hours are defined for today or no job
	 * fits the window.
	 */
	public List<Job> getTodaysJobs() {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		List<Job> jobs = new ArrayList<Job>();
		Cursor cursor = null;
		try {
			// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; that value is what
			// findByDayOfWeek receives.
			int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			WorkingHoursDao workingHoursDao = WorkingHoursDao.getInstance(context);
			WorkingHour workingHour = workingHoursDao.findByDayOfWeek(currentDay);
			// Only jobs that both start and end inside today's working-hour window are returned,
			// and only those not completed.
			if (workingHour != null) {
				cursor = database.query(
						"jobs",
						EffortProvider.JobColumns.ALL_COLUMNS,
						"start_time >= ? AND end_time <= ? AND completed = ?",
						new String[] { DateUtils2.formatDate(workingHour.getStartTime()),
								DateUtils2.formatDate(workingHour.getEndTime()), "false" }, null,
						null, null);
				// moveToFirst with do/while reads the first row before advancing, so a one-row
				// result still yields one job.
				if (cursor != null && cursor.moveToFirst()) {
					jobs = new ArrayList<Job>(cursor.getCount());
					do {
						Job job = new Job();
						job.loadFromCursor(cursor, context);

						jobs.add(job);
					} while (cursor.moveToNext());
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return jobs;
	}

	/**
	 * Jobs with both coordinates set, oldest local creation first; empty list when none.
	 */
	public List<Job> getJobsWithLocation() {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		List<Job> jobs = new ArrayList<Job>();
		Cursor cursor = null;
		try {
			cursor = database.query("jobs", EffortProvider.JobColumns.ALL_COLUMNS,
					"latitude IS NOT NULL AND longitude IS NOT NULL", null, null, null,
					"local_creation_time");
			while (cursor.moveToNext()) {
				Job job = new Job();
				job.loadFromCursor(cursor, context);

				jobs.add(job);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return jobs;
	}
	
	/**
	 * Same query as getTodaysJobs but with the window supplied by the caller; a null WorkingHour
	 * gives an empty list without querying.
	 */
	public List<Job> getJobsForDay(WorkingHour workingHour) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		List<Job> jobs = new ArrayList<Job>();
		Cursor cursor = null;
		try {
			if (workingHour != null) {
				cursor = database.query(
						"jobs",
						EffortProvider.JobColumns.ALL_COLUMNS,
						"start_time >= ? AND end_time <= ? AND completed = ?",
						new String[] { DateUtils2.formatDate(workingHour.getStartTime()),
								DateUtils2.formatDate(workingHour.getEndTime()), "false" }, null,
						null, null);
				if (cursor != null && cursor.moveToFirst()) {
					jobs = new ArrayList<Job>(cursor.getCount());
					do {
						Job job = new Job();
						job.loadFromCursor(cursor, context);

						jobs.add(job);
					} while (cursor.moveToNext());
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return jobs;
	}

	/**
	 * Jobs never sent to the server (no remote_id), not temporary, created at or before
	 * creationTime, oldest first. Returns null, not an empty list, when nothing matches.
	 */
	public List<Job> getUnsyncedJobs(String creationTime) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		List<Job> unsyncedJobs = null;
		Cursor cursor = null;
		try {
			// The cutoff keeps jobs created after the caller's snapshot time out of this batch, so
			// they wait for a later sync.
			cursor = database.query("jobs", EffortProvider.JobColumns.ALL_COLUMNS,
					"remote_id IS NULL AND temporary = 'false' AND local_creation_time <='" + creationTime + "'",
					null, null, null, "local_creation_time");
			// The list is only allocated when rows exist; with zero rows the loop below never
			// runs, which is why the null result is reachable.
			if (cursor.getCount() > 0) {
				unsyncedJobs = new ArrayList<Job>(cursor.getCount());
			}
			while (cursor.moveToNext()) {
				Job job = new Job();
				job.loadFromCursor(cursor, context);

				unsyncedJobs.add(job);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return unsyncedJobs;
	}

	/**
	 * Already-synced jobs with local edits at or before modificationTime, oldest created first;
	 * null when none match.
	 */
	public List<Job> getDirtyJobs(String modificationTime) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		List<Job> dirtyJobs = null;
		Cursor cursor = null;
		try {
			// Requiring remote_id IS NOT NULL separates these from the rows getUnsyncedJobs
			// returns, so a job appears in at most one of the two lists.
			cursor = database.query("jobs", EffortProvider.JobColumns.ALL_COLUMNS,
					"remote_id IS NOT NULL AND dirty = 'true' AND local_modification_time<='" + modificationTime + "'",
					null, null, null, "local_creation_time");
			if (cursor.getCount() > 0) {
				dirtyJobs = new ArrayList<Job>(cursor.getCount());
			}
			while (cursor.moveToNext()) {
				Job job = new Job();
				job.loadFromCursor(cursor, context);

				dirtyJobs.add(job);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return dirtyJobs;
	}

	/**
	 * Counts non-temporary jobs that are dirty themselves or have dirty children as flagged by
	 * updateTreeDirty.
	 */
	public int countDirtyJobs() {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = database
					.rawQuery(
							"SELECT COUNT(_id) AS count FROM jobs WHERE temporary = 'false' AND (dirty = 'true' OR tree_dirty = 'true' )",
							null);
			// COUNT always yields exactly one row, so the cursor is moved without checking the
			// result.
			cursor.moveToNext();
			return cursor.getInt(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Earliest upcoming job that is not completed and not temporary, or null; NULL completed and
	 * temporary values count as false here.
	 */
	public Job getNextJob(boolean ignoreLateAlertDismissed) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		Job job = null;
		Cursor cursor = null;

		try {
			String whereClause = "";
			// Unless told to ignore it, skip jobs whose late alert was dismissed
			if (!ignoreLateAlertDismissed) {
				whereClause = " AND (late_alert_dismissed IS NULL OR late_alert_dismissed = 'false')";
			}
			// start_time is compared as text to getNow, so jobs already started are excluded even
			// if still running.
			String where = "start_time >= '" + DateUtils2.getNow() + "'"
					+ whereClause + " AND (completed IS NULL OR completed = 'false') AND (temporary IS NULL OR temporary = 'false')";

			// Ordering by start_time ascending with a limit of 1 makes the single returned row the
			// soonest start.
			cursor = database.query("jobs", EffortProvider.JobColumns.ALL_COLUMNS, where, null, null, null,
					"start_time ASC", "1");
			if (cursor.moveToNext()) {
				job = new Job();
				job.loadFromCursor(cursor, context);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return job;
	}

	/**
	 * Job whose end_time is the nearest at or after now, among jobs stored with completed =
	 * 'false'; a job with NULL completed is not matched here.
	 */
	public Job getNextEndingJob() {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		Job job = null;
		Cursor cursor = null;

		try {
			// Bound arguments carry the values; a NULL temporary is accepted by the explicit IS
			// NULL branch.
			cursor = database.query(
					"jobs",
					EffortProvider.JobColumns.ALL_COLUMNS,
					"end_time >= ? AND completed = ? AND (temporary IS NULL OR temporary = ? )",
					new String[] { DateUtils2.getNow(), "false", "false" }, null, null,
					"end_time ASC", "1");
			if (cursor.moveToNext()) {
				job = new Job();
				job.loadFromCursor(cursor, context);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return job;
	}

	/**
	 * Same as getNextEndingJob but ranked by start_time, so a job already under way is skipped.
	 */
	public Job getNextStartingJob() {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		Job job = null;
		Cursor cursor = null;

		try {
			cursor = database.query(
					"jobs",
					EffortProvider.JobColumns.ALL_COLUMNS,
					"start_time >= ? AND completed = ? AND (temporary IS NULL OR temporary = ? )",
					new String[] { DateUtils2.getNow(), "false", "false" }, null, null,
					"start_time ASC", "1");
			if (cursor.moveToNext()) {
				job = new Job();
				job.loadFromCursor(cursor, context);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return job;
	}

	/**
	 * COUNT returns one row even for no match, giving 0 and so false.
	 */
	public boolean hasJob(long id) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM jobs WHERE _id = " + id, null);
			cursor.moveToNext();
			long count = cursor.getLong(0);
			return count > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Counts non-null remote_id values equal to the argument; true once any local row carries that
	 * server id.
	 */
	public boolean hasRemoteJob(long remoteId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT COUNT(remote_id) AS count FROM jobs WHERE remote_id = "
					+ remoteId, null);
			cursor.moveToNext();
			long count = cursor.getLong(0);
			return count > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * True when any non-temporary job's window, widened by 30 minutes before start and after end,
	 * contains now. Example: a job from 10:00 to 11:00 counts from 09:30 until 11:30.
	 */
	public boolean hasCurrentJob() {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			// The comparison is textual, so it relies on getNow producing the same layout as
			// SQLite's DATETIME output for the bounds to order correctly.
			cursor = database.rawQuery(
					"SELECT COUNT(_id) AS count FROM jobs WHERE temporary = 'false' AND '" + DateUtils2.getNow()
							+ "' >= DATETIME(start_time, '-30 minutes') AND '"
							+ DateUtils2.getNow() + "' <= DATETIME(end_time, '+30 minutes')", null);
			// Starts at zero so an empty cursor reads as no current job.
			long count = 0L;
			if (cursor.moveToNext()) {
				count = cursor.getLong(0);
			}
			return count > 0L;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Unlike countDirtyJobs, this checks only the job rows themselves; tree_dirty children alone
	 * do not count as pending here.
	 */
	public boolean hasPendingSync() {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor = null;
		try {
			// Two groups are pending: new non-temporary rows without a remote id, and synced rows
			// flagged dirty.
			cursor = database.query("jobs", new String[] { "COUNT(_id) as count" },
					"(remote_id IS NULL AND temporary = 'false') OR (remote_id IS NOT NULL AND dirty = 'true')",
					null, null, null, null);
			cursor.moveToNext();
			return cursor.getInt(0) > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Two nulls are unchanged and one null is a change; otherwise any difference in the nine
	 * compared fields makes it a change.
	 */
	public boolean hasChanged(Job oldOne, Job newOne) {
		if (oldOne == null && newOne == null) {
			return false;
		} else if (oldOne == null || newOne == null) {
			return true;
		} else {
			// Creation and end times go through equalDates while sync and start-range times go
			// through equalDateTimes, so each field is compared with that helper's own rule.
			return !(AppUtils.equalLongs(oldOne.getAndroidEventId(), newOne.getAndroidEventId()) && AppUtils.equalDates(
					oldOne.getRemoteCreationTime(), newOne.getRemoteCreationTime())
					&& AppUtils.equalDates(oldOne.getEndTime(), newOne.getEndTime())
					&& AppUtils.equalDateTimes(oldOne.getLastSyncTime(), newOne.getLastSyncTime())
					&& AppUtils.equalDateTimes(oldOne.getStartTimeFrom(), newOne.getStartTimeFrom())
					&& AppUtils.equalDateTimes(oldOne.getStartTimeTo(), newOne.getStartTimeTo())
					&& TextUtils.equals(oldOne.getDescription(), newOne.getDescription())
					&& TextUtils.equals(oldOne.getTitle(), newOne.getTitle()) && AppUtils.equalLongs(
					oldOne.getLocalCustomerId(), newOne.getLocalCustomerId()));
		}
	}

	/**
	 * Deletes the local rows whose remote_id equals one of the distinct recurring_parent_id
	 * values; a parent not stored locally is skipped.
	 */
	public void deleteRecurringJobs() {
		// Null when no job has a recurring parent, in which case nothing is deleted.
		List<Long> parentRemoteIds = getRecurringParentIds();
		if (parentRemoteIds != null) {
			for (Long parentRemoteId : parentRemoteIds) {
				// recurring_parent_id holds a server id, so it is mapped to the local _id before
				// deleteJob, which works on local ids.
				Long id = getLocalIdByRemoteId(parentRemoteId);
				if (id != null) {
					deleteJob(id, "Deleting recurring jobs");
				}
			}
		}
	}

	/**
	 * Returns 1 after a successful insert, the number of rows updated on the update paths, and 1
	 * when no path applies. On the update paths a row edited locally at or after lastSyncTime is
	 * not overwritten and the result is 0.
	 */
	public synchronized int saveJob(Job job, String lastSyncTime) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
		Date now = new Date();

		// With a sync time the update only applies when local_modification_time is strictly older,
		// so local edits made since that sync survive. An empty or null time leaves the update
		// unguarded.
		String selection = null;
		if (!TextUtils.isEmpty(lastSyncTime)) {
			selection = " AND local_modification_time < '" + lastSyncTime + "'";
		} else {
			selection = "";
		}

		// Fills the local foreign keys from their server ids before saving, so the row links to
		// already-stored customers and employees.
		if (job.getLocalCustomerId() == null && job.getRemoteCustomerId() != null) {
			Long customerId = CustomerRepository.getInstance(context).getCustomerIdByRemoteId(
					job.getRemoteCustomerId());
			job.setLocalCustomerId(customerId);
		}

		if (job.getEmployeeId() == null && job.getEmployeeRemoteId() != null) {
			job.setEmployeeId(EmployeeDao.getInstance(context).getIdByRemoteId(
					job.getEmployeeRemoteId()));
		}

		// Both stamps are set to now for the insert. The update branches first restore the
		// stamps the job came with, so the null checks for them can fire.
		Date creationTime = job.getLocalCreationTime();
		// Saved before overwriting so the update branches can put back the stamps the incoming job
		// carried.
		Date modificationTime = job.getLocalModificationTime();
		// An inserted row always gets both stamps set to the moment of saving.
		job.setLocalCreationTime(now);
		job.setLocalModificationTime(now);
		final SettingsStore appPreferences = SettingsStore.getInstance(context);
		final int reminderTime = appPreferences.getInt("reminderMinutes", 60);

		// Built after the stamps and foreign keys are set, so the inserted row carries them.
		ContentValues values = job.toContentValues(null);
		// With CONFLICT_IGNORE a clash does not throw; the outcome is read from the returned id in
		// the check that follows.
		long idInserted = database.insertWithOnConflict("jobs", null, values,
				SQLiteDatabase.CONFLICT_IGNORE);
		// The insert counts as the job's own row only when an id came back and either the job had
		// no id or it equals the new one; otherwise the code falls through to the update branches.
		if (idInserted != -1 && (job.getId() == null || AppUtils.equalLongs(job.getId(), idInserted))) {
			job.setLocalId(idInserted);
			// Calendar sync runs only for jobs explicitly marked non-temporary and not marked
			// favorite; a null temporary flag skips it.
			if (job.isTemporary() != null && !job.isTemporary()) {
				if (job.isFavorite() != null && job.isFavorite()) {
				} else {
					AppUtils.syncCalendarEvent(context.getContentResolver(), job);
				}
			}
			return 1;
		} else if (job.getId() != null && hasJob(job.getId())) {
			Job old = this.getJob(job.getId());
			job.setLocalCreationTime(creationTime);
			job.setLocalModificationTime(modificationTime);
			// Argument order matters only for the null cases; here both jobs are non-null, so any
			// field difference gives the job a fresh modification stamp.
			if (hasChanged(job, old)) {
				job.setLocalModificationTime(new Date());
			}
			// A stamp the incoming job lacked is taken from the stored row so the update does not
			// write null over it.
			if (job.getLocalCreationTime() == null) {
				job.setLocalCreationTime(old.getLocalCreationTime());
			}
			if (job.getLocalModificationTime() == null) {
				job.setLocalModificationTime(old.getLocalModificationTime());
			}
			if (job.isTemporary() != null && !job.isTemporary()) {
				if (job.isFavorite() != null && job.isFavorite()) {
				} else {
					AppUtils.syncCalendarEvent(context.getContentResolver(), job);
				}
			}
			// The selection adds the lastSyncTime guard, so the returned count is 0 when the
			// stored row has newer local edits.
			return database.update("jobs", job.toContentValues(null),
					"_id = " + job.getId() + selection, null);
		} else if (job.getRemoteId() != null && hasRemoteJob(job.getRemoteId())) {
			Job old = this.getJobByRemoteId(job.getRemoteId());
			job.setLocalCreationTime(creationTime);
			job.setLocalModificationTime(modificationTime);
			if (hasChanged(job, old)) {
				job.setLocalModificationTime(new Date());
			}
			if (job.getLocalCreationTime() == null) {
				job.setLocalCreationTime(old.getLocalCreationTime());
			}
			if (job.getLocalModificationTime() == null) {
				job.setLocalModificationTime(old.getLocalModificationTime());
			}
			if (job.isTemporary() != null && !job.isTemporary()) {
				if (job.isFavorite() != null && job.isFavorite()) {
				} else {
					AppUtils.syncCalendarEvent(context.getContentResolver(), job);
				}
			}
			// Same guard as the local-id update, keyed on remote_id instead.
			return database.update("jobs", job.toContentValues(null), "remote_id = "
					+ job.getRemoteId() + selection, null);
		}
		// Reached when the insert did not take and neither id matches a stored row; nothing was
		// written, yet 1 is returned.
		return 1;
	}

	/**
	 * The event id is stored as text built by string concatenation.
	 */
	public synchronized void setAndroidEventId(long id, Long eventId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
		ContentValues values = new ContentValues();
		values.put("android_event_id", "" + eventId);
		database.update("jobs", values, "_id = " + id, null);
	}

	/**
	 * Writes the flag as the text 'true' or 'false', the form the cached filters in the count
	 * queries compare against.
	 */
	public synchronized void setCached(long id, boolean cached) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
		ContentValues values = new ContentValues();
		values.put("cached", "" + cached);
		database.update("jobs", values, "_id = " + id, null);
	}

	/**
	 * Executes a raw UPDATE; the float is concatenated in Java's decimal text form.
	 */
	public synchronized void setDistance(float distance, long id) {
		DatabaseManager.getInstance(context).getSharedDatabase()
				.execSql("UPDATE jobs SET distance = " + distance + " WHERE _id = " + id);
	}

	/**
	 * getNextJob skips jobs stored with late_alert_dismissed = 'true' unless told to ignore the
	 * flag.
	 */
	public synchronized void setLateAlertDismissed(long id, boolean isDismissed) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
		ContentValues values = new ContentValues();
		values.put("late_alert_dismissed", "" + isDismissed);
		database.update("jobs", values, "_id = " + id, null);
	}

	/**
	 * Writes 'true' or 'false' as text, which isRead parses back.
	 */
	public synchronized void setRead(Long id, boolean read) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
		ContentValues values = new ContentValues();
		values.put("read", "" + read);
		database.update("jobs", values, "_id = " + id, null);
	}

	/**
	 * Applies to every job whose job type is checked in job_types; jobs with other types keep
	 * their read value.
	 */
	public synchronized void setReadByCheckedJobTypes(boolean read) {
		DatabaseManager.getInstance(context).getSharedDatabase()
				.execSql("UPDATE jobs SET read = '" + read + "' WHERE job_type_id IN " +
						"(SELECT _id FROM job_types WHERE checked = 'true')");
	}

	/**
	 * Marks the job checked in at the current time and records it as automatic; returns silently
	 * when the job does not exist.
	 */
	public synchronized void checkIn(long id, String locationType, boolean checkInFlag) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
		SettingsStore appPreferences = SettingsStore.getInstance(context);
		CheckInLocationDao checkInLocationDao = CheckInLocationDao.getInstance(context);
		Job job = this.getJob(id);
		if (job == null) {
			return;
		}
		Date now = new Date();
		job.setLocalModificationTime(now);
		job.setCheckedIn(true);
		job.setAutoCheckIn(true);
		job.setCheckInTime(now);
		// This first lookup is overwritten below when the customer matches, and is not written to
		// the job otherwise.
		Long cheLocationId = checkInLocationDao.getLatestIdByCustomer(job.getLocalCustomerId());
		// The check-in location is attached only when the job's customer is positive and equals
		// the customer stored under checkInCustomer in settings.
		if (job.getLocalCustomerId() != null && job.getLocalCustomerId() > 0
				&& AppUtils.equalLongs(appPreferences.getLong("checkInCustomer"),
						job.getLocalCustomerId())) {
			cheLocationId = checkInLocationDao.getLatestIdByCustomer(job.getLocalCustomerId());
			job.setCheckInLocationId(cheLocationId);
		}
		job.setCheckInFlag(checkInFlag);
		// The full row is rewritten from the Job, so every field loaded by getJob is written back
		// along with the check-in changes.
		database.update("jobs", job.toContentValues(null), "_id = "
				+ job.getId(), null);
	}

	/**
	 * Besides the state, marks the row dirty and stamps the modification time, so getDirtyJobs and
	 * hasPendingSync pick it up.
	 */
	public synchronized void updateJobState(long id, int state) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
		ContentValues values = new ContentValues();
		values.put("job_state_id", state);
		values.put("dirty", "true");
		values.put("local_modification_time", DateUtils2.getNow());
		database.update("jobs", values, "_id = " + id, null);
	}

	/**
	 * Returns the number of cached rows found, counted from the cursor after the loop; each goes
	 * through deleteJob so its children and calendar event are removed too.
	 */
	public synchronized int deleteCachedJobs() {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
		Cursor cursor = database.query("jobs", new String[] { "_id" },
				"cached = 'true'", null, null, null, null);

		// The ids were selected before any deletion, so rows removed inside deleteJob do not
		// change which ids are visited.
		while (cursor.moveToNext()) {
			long id = cursor.getLong(0);
			deleteJob(id, "Deleting cached jobs");
		}
		int toCount = cursor.getCount();
		cursor.close();
		return toCount;
	}

	/**
	 * Recomputes tree_dirty for every job: true when the job or any of its notes, histories, form
	 * mappings or forms still has something to send, false otherwise.
	 */
	public synchronized void updateTreeDirty() {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
		// A job is collected when it is unsynced or dirty itself, or when a child row is unsynced
		// or dirty, has a local media file without a media id, or has an unfinalized location.
		// Forms reach a job through job_histories.local_form_id, and form_files and section_files
		// add forms with pending uploads.
		Cursor cursor = database
				.rawQuery(
						"SELECT _id FROM jobs"
								+ " WHERE remote_id IS NULL OR dirty = 'true'"
								+ " OR _id IN (SELECT local_job_id FROM notes LEFT JOIN locations"
								+ " ON notes._id = locations.for_id AND locations.purpose = 2 WHERE notes.remote_id IS NULL OR (notes.local_media_path IS NOT NULL AND notes.media_id IS NULL) " // notes with a pending file upload
								+ "OR ((notes.remote_id IS NOT NULL AND notes.dirty = 'true')"
								+ " OR (notes.remote_id IS NULL AND locations.location_finalized = 'false')))"
								+ " OR _id IN (SELECT local_job_id FROM job_histories LEFT JOIN locations ON job_histories._id = locations.for_id AND locations.purpose = 3 WHERE job_histories.remote_id IS NULL OR (job_histories.remote_id IS NOT NULL AND (job_histories.dirty = 'true' OR locations."
								+ "location_finalized = 'false')))"
								+ " OR _id IN (SELECT local_job_id FROM job_form_mappings"
								+ " WHERE remote_id IS NULL OR  dirty = 'true')"
								+ " OR _id IN (SELECT local_job_id FROM job_histories WHERE local_form_id IN "
								+ "(SELECT forms._id FROM forms LEFT JOIN locations ON forms._id = locations.for_id AND locations.purpose = 4 WHERE forms.remote_id IS NULL "
								+ "OR forms.dirty = 'true' OR (forms.remote_id IS NULL AND locations."
								+ "location_finalized"
								+ " = 'false') "
								+ "UNION SELECT local_form_id FROM form_files "
								+ "WHERE local_media_path IS NOT NULL AND media_id IS NULL "
								+ "UNION SELECT local_form_id FROM section_files "
								+ "WHERE local_media_path IS NOT NULL AND media_id IS NULL))", null);
		// The else branch handles the empty case, where NOT IN with an empty list could not be
		// written.
		if (cursor.getCount() > 0) {
			List<Long> dirtyJobs = new ArrayList<Long>(cursor.getCount());
			while (cursor.moveToNext()) {
				dirtyJobs.add(cursor.getLong(0));
			}
			// Example: ids 4, 9 and 12 give the list 4,9,12, which both UPDATE statements below
			// use.
			String joinedJobs = TextUtils.join(",", dirtyJobs);
			String setTreeDirtyForJobsQuery = "UPDATE jobs SET tree_dirty = 'true' "
					+ " WHERE _id IN (" + joinedJobs + ")";

			// Clearing everything outside the list keeps the flag exact for jobs whose children
			// became clean since the last run.
			String setTreeCleanForJobsQuery = "UPDATE jobs SET tree_dirty = 'false' "
					+ " WHERE _id NOT IN (" + joinedJobs + ")";
			database.execSql(setTreeDirtyForJobsQuery);
			database.execSql(setTreeCleanForJobsQuery);
		} else {
			// No job has pending work, so every row is cleared.
			String setTreeCleanForJobsQuery = "UPDATE jobs SET tree_dirty = 'false'";
			database.execSql(setTreeCleanForJobsQuery);
		}
		cursor.close();
	}

	/**
	 * Removes a job and everything hanging off it; does nothing when the id is not stored. The
	 * reason text goes to the deletion log.
	 */
	public synchronized void deleteJob(long id, String reason) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();

		// Loaded first because the calendar event id is needed after the child rows are gone.
		Job jobToDelete = getJob(id);
		if (jobToDelete == null) {
			return;
		}

		// Children are removed before the job row so none are left pointing at a missing job.
		NoteStore.getInstance(context).deleteNotesForJob(id);
		JobHistoryDao.getInstance(context).deleteByLocalJobId(id,
				"Deleting job history because job is deleted");
		JobFormMappingDao.getInstance(context).deleteForJob(id,
				"Deleting because job got deleted");
		// Only jobs that were linked to a calendar event have one removed.
		if (jobToDelete.getAndroidEventId() != null) {
			AppUtils.deleteCalendarEvent(context.getContentResolver(), jobToDelete.getAndroidEventId());
		}
		// Read before the delete, since the row and its remote id are gone afterwards.
		Long remoteId = getRemoteId(id);
		int delete = database.delete("jobs", "_id = ?", new String[] { "" + id });
		// Logs only when a row was actually removed.
		if (delete > 0) {
			AppUtils.logDeletion(context,
					"Jobs Deletion", id,
					remoteId, reason);
		}
	}

	/**
	 * Deletes only the job row through the caller's database, without the child, calendar and log
	 * steps of deleteJob.
	 */
	public synchronized void deleteJobById(DatabaseWrapper database, long id) {
		database.delete("jobs", "_id = ?", new String[] { "" + id });
	}

	/**
	 * Deletes completed, non-favorite jobs that ended and were last edited before today and have
	 * no pending changes in themselves or their children; returns how many were found.
	 */
	public synchronized int deleteOldJobs() {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
		// One timestamp serves as both the end-time and the modification-time cutoff.
		String beginningOfToday = DateUtils2.getTodayStart();
		// dirty and tree_dirty must both be 'false', so jobs still waiting to sync are kept even
		// when old.
		Cursor cursor = database.query("jobs", new String[] { "_id" },
				"end_time < ?  AND dirty = ? AND tree_dirty = ? AND local_modification_time < ? AND completed = ? AND (favorite = ? OR favorite IS NULL)",
				new String[] { beginningOfToday, "false", "false", beginningOfToday, "true", "false" }, null, null, null);

		while (cursor.moveToNext()) {
			long id = cursor.getLong(0);
			deleteJob(id, "Deleting old jobs");
		}
		int toCount = cursor.getCount();
		cursor.close();
		return toCount;
	}

	/**
	 * Clears temporary jobs with their forms and histories before calling deleteJob for each.
	 */
	public synchronized void deleteTemporaryJobs() {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
		Cursor cursor = database.query("jobs", new String[] { "_id" },
				"temporary = 'true'", null, null, null, null);

		FormRepository formRepository = FormRepository.getInstance(context);
		JobHistoryDao jobHistoryDao = JobHistoryDao.getInstance(context);
		// Ids are read from one pass over the cursor selected before any deletion.
		while (cursor.moveToNext()) {
			long id = cursor.getLong(0);
			formRepository.deleteTemporaryJobForms(id);
			jobHistoryDao.deleteJobHistory(id,
					"Deleting temporary job");
			// deleteJob also removes histories, repeats the lookup, and logs each removal.
			deleteJob(cursor.getLong(0), "Deleting temporary job");
		}

		cursor.close();
	}

	/**
	 * Removes a temporary job's history and temporary stage statuses but leaves the job row in
	 * place.
	 */
	public synchronized void deleteTemporaryJob(long jobId) {
		JobHistoryDao jobHistoryDao = JobHistoryDao.getInstance(context);
		JobStageStatusStore jobStageStatusStore = JobStageStatusStore.getInstance(context);

		jobHistoryDao.deleteJobHistory(jobId,
				"Deleting temporary job");
		jobStageStatusStore.deleteTemporaryStatuses(jobId);
	}

	/**
	 * Deletes the local job with this id only when hasJob reports it present.
	 */
	public void deleteIfNotOnServer(long difference) {
		boolean hasJob = hasJob(difference);
		if (hasJob) {
			deleteJob(difference, "Deleting because it deleted in server");
		}
	}

	/**
	 * Counts non-temporary jobs whose local creation time is strictly after the given date,
	 * compared as formatted text.
	 */
	public int countCreatedAfter(Date date) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		String dateStr = DateUtils2.formatDate(date);
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT COUNT(_id) FROM jobs WHERE temporary = 'false' AND local_creation_time > ?",
					new String[] { dateStr });
			cursor.moveToNext();
			return cursor.getInt(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Counts jobs that existed by the given date and were modified after it, or have a synced note
	 * created or modified after it.
	 */
	public int countChangedSince(Date date) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		String dateStr = DateUtils2.formatDate(date);
		Cursor cursor = null;
		try {
			// The LEFT JOIN repeats a job once per note, so COUNT(DISTINCT) keeps a job with
			// several changed notes at a count of one.
			cursor = database.rawQuery("SELECT COUNT(DISTINCT jobs._id)"
					+ " FROM jobs LEFT JOIN notes ON jobs._id = local_job_id"
					+ " WHERE jobs.temporary = 'false' AND jobs.local_creation_time <= ? AND "
					+ "((jobs.local_modification_time > ?) " // modified job
					+ "OR "
					+ "(notes.remote_id IS NOT NULL AND (notes.local_creation_time > ? OR notes.local_modification_time > ?))" // added or modified note
					+ ")", new String[] { dateStr, dateStr, dateStr, dateStr });
			cursor.moveToNext();
			return cursor.getInt(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Distinct non-null recurring parent ids, one per parent thanks to the GROUP BY; null when no
	 * job has a parent.
	 */
	public List<Long> getRecurringParentIds() {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		List<Long> recurringParentIds = null;
		Cursor cursor = null;
		try {
			cursor = database.query("jobs", new String[] { "recurring_parent_id" },
					"recurring_parent_id IS NOT NULL", null, "recurring_parent_id",
					null, null);
			// With zero rows the list stays null and the loop body never runs.
			if (cursor.getCount() > 0) {
				recurringParentIds = new ArrayList<Long>(cursor.getCount());
			}
			while (cursor.moveToNext()) {
				recurringParentIds.add(cursor.getLong(0));

			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return recurringParentIds;
	}

	/**
	 * Sums the items of each calendar category shown in settings whose date falls in [from, to);
	 * returns 0 when every category is hidden.
	 */
	public int countCalendarItems(String from, String to) {
		SettingsStore appPreferences = SettingsStore.getInstance(context);
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		boolean showJobs = appPreferences.getBoolean("showCalendarJobs", true);
		boolean showWorks = appPreferences.getBoolean("showCalendarWorks", true);
		boolean showDayPlans = appPreferences.getBoolean("showCalendarDayPlans", true);
		boolean showRoutePlans = appPreferences.getBoolean("showCalendarRoutePlans", true);
		boolean showLeaves = appPreferences.getBoolean("showCalendarLeaves", true);
		boolean showHolidays = appPreferences.getBoolean("showCalendarHolidays", true);
		boolean showSpecialWorkingDays = appPreferences.getBoolean("showCalendarSpecialWorkingDays", true);
		// Builds the SQL text used as the work_form_fields_view subquery, filtered by the stored
		// employeeUnderId value.
		String workFormFieldsView = DatabaseSchemaSetup.buildEmployeeFilter(
				null, appPreferences.getString("employeeUnderId"));
		// Without this early return the sum would be empty and the SELECT would have no
		// expression.
		if (!showJobs && !showWorks && !showDayPlans && !showRoutePlans && !showLeaves && !showHolidays
				&& !showSpecialWorkingDays) {
			return 0;
		}
		Long employeeId = appPreferences.getLong("employeeId");
		// Each count is a scalar subquery in parentheses so the selected ones can be joined with +
		// into one expression.
		String jobsCount = "(SELECT COUNT(*) FROM jobs WHERE temporary = 'false' AND start_time >= '" + from
				+ "' AND start_time < '" + to + "')";
		String holidaysCount = "(SELECT COUNT(_id) FROM holidays WHERE start_time >= '" + from
				+ "' AND start_time < '" + to + "')";
		String dayPlansCount = "(SELECT COUNT(*) FROM day_planners WHERE datetime(date,'utc') >= '" + from
				+ "' AND datetime(date,'utc') < '" + to + "')";
		String routesCount = "(SELECT COUNT(_id) FROM assigned_routes WHERE deleted != 'true' AND start_date >= '"
				+ from + "' AND start_date < '" + to + "')";
		String specialWorkingDaysCount = "(SELECT COUNT(*) FROM special_working_days WHERE date >= '" + from
				+ "' AND date < '" + to + "')";
		String worksCount = "(SELECT COUNT(*) FROM (" + workFormFieldsView
				+ ") AS work_form_fields_view WHERE display_time >= '" + from + "' AND display_time < '" + to
				+ "')";
		String leavesCount = "(SELECT COUNT(*) FROM leaves JOIN leave_status ON leaves.status = leave_status._id WHERE deleted = 'false' AND (emp_id = "
				+ employeeId + " OR emp_id IS NULL) AND start_time >= '" + from + "' AND start_time < '" + to
				+ "')";
		// Example: with only jobs and holidays shown, sum becomes the jobs subquery, then " + "
		// and the holidays subquery, and the query is SELECT that sum AS totalCount.
		String sum = "";
		if (showJobs) {
			sum = jobsCount;
		}
		if (showHolidays) {
			// The empty check decides whether a + separator is needed, so the first shown category
			// starts the sum whichever it is.
			sum = !TextUtils.isEmpty(sum) ? sum + " + " + holidaysCount : holidaysCount;
		}
		if (showDayPlans) {
			sum = !TextUtils.isEmpty(sum) ? sum + " + " + dayPlansCount : dayPlansCount;
		}
		if (showWorks) {
			sum = !TextUtils.isEmpty(sum) ? sum + " + " + worksCount : worksCount;
		}
		if (showLeaves) {
			sum = !TextUtils.isEmpty(sum) ? sum + " + " + leavesCount : leavesCount;
		}
		if (showRoutePlans) {
			sum = !TextUtils.isEmpty(sum) ? sum + " + " + routesCount : routesCount;
		}
		if (showSpecialWorkingDays) {
			sum = !TextUtils.isEmpty(sum) ? sum + " + " + specialWorkingDaysCount : specialWorkingDaysCount;
		}
		Cursor cursor = null;
		try {
			// One row with one column comes back, the total of the shown categories.
			cursor = database.rawQuery("SELECT " + sum + " AS totalCount ", null);
			if (cursor.moveToNext()) {
				cursor.getInt(0);
				return cursor.getInt(0);
			}
			return 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns a WHERE fragment for the non-empty fields of a Job used as a filter; null for a null
	 * job and an empty string when no field is set. Conditions are joined with AND in a fixed
	 * order.
	 */
	public String buildFilterClause(Job job) {
		if (job == null) {
			return null;
		}
		String where = "";
		final SettingsStore appPreferences = SettingsStore.getInstance(context);

		// Single quotes are doubled so the title stays inside the literal; example: Bob's becomes
		// title LIKE '%Bob''s%'.
		if (!TextUtils.isEmpty(job.getTitle())) {
			where = "title LIKE '%" + job.getTitle().replace("'", "''") + "%' ";
		}

		// Both -1 and 0 count as no job type selected.
		if (job.getJobTypeId() != null && job.getJobTypeId() != -1L && job.getJobTypeId() != 0) {
			where += (TextUtils.isEmpty(where) ? "" : " AND ") + "job_type_id = "
					+ job.getJobTypeId() + " ";
		}
		// A priority of 0 means no priority filter.
		if (job.getPriority() != 0) {
			where += (TextUtils.isEmpty(where) ? "" : " AND ") + "priority = "
					+ job.getPriority() + " ";
		}
		if (job.getLocalCustomerId() != null) {
			where += (TextUtils.isEmpty(where) ? "" : " AND ") + "local_customer_id = "
					+ job.getLocalCustomerId() + " ";
		}
		// The range applies only when both ends are set, and both ends are exclusive.
		if (job.getStartTimeFrom() != null && job.getStartTimeTo() != null) {
			String from = DateUtils2.formatDate(job.getStartTimeFrom());
			String to = DateUtils2.formatDate(job.getStartTimeTo());
			where += (TextUtils.isEmpty(where) ? "" : " AND ") + "'" + from + "' < "
					+ "start_time AND start_time < " + "'" + to + "'";
		}
		return where;
	}

	/**
	 * Counts the employee's non-temporary jobs running now, where start_time is at or before now
	 * and end_time at or after it, excluding rejected and completed jobs.
	 */
	public int countActiveJobs(Long employeeId) {
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		String now = DateUtils2.getNow();
		Cursor cursor = null;
		try {
			// The employee id is bound as a string argument while now is concatenated as a
			// literal.
			cursor = database.rawQuery("SELECT jobs._id FROM jobs WHERE employee_id = ?"
					+ " AND temporary = 'false' AND (start_time <= '"
					+ now + "' AND end_time >= '" + now
					+ "') AND rejected = 'false' AND completed = 'false'", new String[]{"" + employeeId});
			return cursor.getCount();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Builds today's to-do list as one cursor of jobs, routes, day plans and works, newest start
	 * first, with column 0 an offset id and column 1 the item type. The cursor passed in is read
	 * from its current position to its end and is neither reset nor closed here.
	 */
	public Cursor queryTodoItems(Cursor cursor) {
		final SettingsStore appPreferences = SettingsStore.getInstance(context);
		boolean calendarJobVisibility = appPreferences.getBoolean(
				"label_job_visibility", true);
		boolean calendarJobReadWriteAccess = appPreferences.getBoolean(
				"viewJob", true);
		boolean calendarRouteViewAccess = appPreferences.getBoolean(
				"viewRoute", true);
		boolean calendarRouteVisibility = appPreferences.getBoolean(
				"label_route_visibility", true);
		boolean showDoneInTODO = appPreferences.getBoolean(
				"showCompletedItemsForTodoMenu", true);

		// When completed items are hidden, each source gets its own not-completed test because
		// each stores completion differently.
		String completedFilterForJobs = showDoneInTODO ? ""
				: " AND (jobs.completed IS NULL OR jobs.completed = 'false')";
		String completedFilterForRoutes = showDoneInTODO ? ""
				: " AND (completion_time IS NULL OR completion_time = '')";
		String completedFilterForWorks = showDoneInTODO ? ""
				: " AND (work_form_fields_view.completed IS NULL OR work_form_fields_view.completed = 'false')";

		// Today spans from the start of today up to the start of the next day, both as text in the
		// format the tables store.
		String beginningOfTodayInUtc = DateUtils2.getTodayStart();
		String beginningOfNextDayInUtc = DateUtils2.getDateAfterDays(1);
		DateUtils2.getNow();
		
		Log.d("JobsDao", "Beginning of today in UTC: " + beginningOfTodayInUtc);
		Log.d("JobsDao", "Beginning of tomorrow in UTC: " + beginningOfNextDayInUtc);

		// Work items (type 6) in the given cursor are left out of the works query
		List<String> workIdsToRemove = new ArrayList<String>();
		// Column 0 holds the offset id and column 1 the type, the same layout the queries below
		// produce.
		while (cursor.moveToNext()) {
			int itemType = cursor.getInt(1);
			if (itemType == 6) {
				// Removing the type-6 offset gives back the view's own _id; example:
				// 6000000000000042 becomes 42.
				workIdsToRemove.add("" + (cursor.getLong(0) - 6000000000000000L));

			}
		}
		// Stays empty when no work rows were found, so no NOT IN clause with an empty list is
		// written.
		String removedFromHeirarchyCondition = ""; 
		if(workIdsToRemove.size()>0){
			 removedFromHeirarchyCondition = " AND work_form_fields_view._id NOT IN ("
					+ TextUtils.join(",", workIdsToRemove) + ")"; 
		}
		WorksDao worksDao = WorksDao.getInstance(context);
		WorkActionSpecDao.getInstance(context);
		WorkStatusHistoryDao.getInstance(context);
		List<String> subTaskIds = worksDao.getSubTaskIds();
		String subTaskCondition = "";
		// Works that are sub-tasks are left out of the list.
		if (subTaskIds != null && subTaskIds.size() > 0) {
			subTaskCondition = " AND work_form_fields_view._id NOT IN ("
					+ TextUtils.join(",", subTaskIds) + ")";
		}
		String WORK_FORM_FIELDS_VIEW = DatabaseSchemaSetup.buildEmployeeFilter(
				null, appPreferences.getString("employeeUnderId"));
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();

		// The jobs query matches three cases: starting within today, spanning all of today, or
		// starting today and ending by tomorrow's start.
		String jobsQuery = "SELECT jobs._id + 1000000000000000 AS _id, 1 AS type, title, description, '' AS extra_info, start_time, end_time, tree_dirty"
				+ " FROM jobs WHERE temporary = 'false' AND ((start_time >= '"
				+ beginningOfTodayInUtc + "' AND start_time <= '" + beginningOfNextDayInUtc
				+ "') OR (start_time < '" + beginningOfTodayInUtc + "' AND end_time > '"
				+ beginningOfNextDayInUtc + "') OR (start_time >= '" + beginningOfTodayInUtc
				+ "' AND end_time <= '" + beginningOfNextDayInUtc + "'))" + completedFilterForJobs;

		// Routes use the same three date cases on start_date and end_date, and report tree_dirty
		// as the constant 'false'.
		String routesQuery = "SELECT _id + 5000000000000000 AS _id, 5 AS type, route_name, duration, '' AS extra_info, start_date, end_date, 'false' AS tree_dirty"
				+ " FROM assigned_routes WHERE deleted != 'true'  AND ((start_date >= '"
				+ beginningOfTodayInUtc + "' AND start_date <= '" + beginningOfNextDayInUtc
				+ "') OR (start_date < '" + beginningOfTodayInUtc + "' AND end_date > '"
				+ beginningOfNextDayInUtc + "') OR (start_date >= '" + beginningOfTodayInUtc
				+ "' AND end_date <= '" + beginningOfNextDayInUtc + "'))" + completedFilterForRoutes;
		

		// Starts with its own UNION so it can follow the day-plan query. Works qualify when
		// displayed before tomorrow and not ended before today, with open-ended works kept.
		String workItemsQuery = " UNION "
				+ "SELECT work_form_fields_view._id + 6000000000000000 AS _id, 6 AS type, work_form_fields_view.name, "
				+ "'' AS description, work_form_fields_view.customer AS extra_info, "
				+ "display_time AS start_time, ends AS end_time, 'false' AS tree_dirty"
				+ " FROM ("
				+ WORK_FORM_FIELDS_VIEW
				+ ") AS work_form_fields_view"
				+ " WHERE (display_time < '"
				+ beginningOfNextDayInUtc
				+ "' AND (ends IS NULL OR ends >= '"
				+ beginningOfTodayInUtc
				+ "')"
				+ " AND "
				+ worksDao.buildWorkFilterClause(null, false)
				+ completedFilterForWorks
				+ removedFromHeirarchyCondition
				+ subTaskCondition
				+ " AND work_form_fields_view.is_online_work = 'false')";

		String clause = ""; 

		// Jobs and works both depend on the job visibility and job view settings; routes depend on
		// their own pair.
		if (calendarJobVisibility && calendarJobReadWriteAccess) { // include jobs
			clause += jobsQuery + " UNION ";
		}
		if(calendarRouteVisibility && calendarRouteViewAccess){
			clause += routesQuery + " UNION ";
		}
		 // Query day-plan items
		String dayPlanQuery = "SELECT _id + 7000000000000000 AS _id, 7 AS type, 'Day plan' AS title, '', '' AS extra_info, "
				+ "datetime(date,'utc') AS start_time, datetime(date,'+1 day','utc') AS end_time, "
				+ "'false' AS tree_dirty FROM day_planners"
				+ " WHERE (deleted IS NULL OR deleted = 'false') AND "
				+ "(( datetime(date,'utc') >= '"
				+ beginningOfTodayInUtc
				+ "' AND  datetime(date,'utc') < '"
				+ beginningOfNextDayInUtc
				+ "') OR (datetime(date,'utc') < '"
				+ beginningOfTodayInUtc
				+ "' AND datetime(date,'+1 day','utc') > '" + beginningOfNextDayInUtc + "')"
				+ " OR (datetime(date,'utc') >= '" + beginningOfTodayInUtc
				+ "' AND datetime(date,'+1 day','utc') <= '" + beginningOfNextDayInUtc + "'))";

		// The day-plan query is always present, so the trailing UNION left by jobs or routes
		// always has a SELECT after it.
		clause += dayPlanQuery;
		if (calendarJobVisibility && calendarJobReadWriteAccess) {
			clause += workItemsQuery;
		}
		// ORDER BY after the last SELECT applies to the whole union, sorting every source together
		// by start_time.
		clause +=" ORDER BY start_time DESC";
		 
		// The caller owns the returned cursor and must close it.
		return database.rawQuery(clause,
				null);
	}

	/**
	 * Builds the upcoming list: items from tomorrow on, earliest first, with the same id offsets,
	 * type codes and visibility settings as queryTodoItems.
	 */
	public Cursor queryUpcomingItems() {
		final SettingsStore appPreferences = SettingsStore.getInstance(context);
		boolean calendarJobVisibility = appPreferences.getBoolean(
				"label_job_visibility", true);
		boolean calendarJobReadWriteAccess = appPreferences.getBoolean(
				"viewJob", true);
		boolean calendarRouteViewAccess = appPreferences.getBoolean(
				"viewRoute", true);
		boolean calendarRouteVisibility = appPreferences.getBoolean(
				"label_route_visibility", true);
		boolean showDoneInTODO = appPreferences.getBoolean(
				"showCompletedItemsForTodoMenu", true);

		String completedFilterForJobs = showDoneInTODO ? ""
				: " AND (jobs.completed IS NULL OR jobs.completed = 'false')";
		String completedFilterForRoutes = showDoneInTODO ? ""
				: " AND (completion_time IS NULL OR completion_time = '')";
		String completedFilterForWorks = showDoneInTODO ? ""
				: " AND (work_form_fields_view.completed IS NULL OR work_form_fields_view.completed = 'false')";

		// Start of the day after today, the only boundary used here.
		String beginningOfTomrrowInUtc = DateUtils2.getDateAfterDays(1);

		Log.d("JobsDao", "Beginning of tomorrow in UTC: " + beginningOfTomrrowInUtc);

		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		String WORK_FORM_FIELDS_VIEW = DatabaseSchemaSetup.buildEmployeeFilter(
				null, appPreferences.getString("employeeUnderId"));
		// Jobs must start strictly after tomorrow's start, while day plans and works below use at
		// or after, so a job starting exactly at that instant is not listed.
		String jobsQuery = "SELECT jobs._id + 1000000000000000 AS _id, 1 AS type, title, description, '' AS extra_info, start_time, end_time, tree_dirty"
				+ " FROM jobs WHERE temporary = 'false' AND start_time > '"
				+ beginningOfTomrrowInUtc
				+ "'"
				+ completedFilterForJobs;

		// Works whose spec sets clean_on_work_complete = 'true' are kept only while not completed;
		// other specs keep completed works.
		String workItemsQuery = " UNION "
				+ "SELECT work_form_fields_view._id + 6000000000000000 AS _id, 6 AS type, work_form_fields_view.name, "
				+ "work_form_fields_view.customer, '' AS extra_info, display_time, ends, 'false' AS tree_dirty "
				+ "FROM ("
				+ WORK_FORM_FIELDS_VIEW
				+ ") AS work_form_fields_view "
				+ "JOIN work_specs ON work_form_fields_view.work_spec_id = work_specs._id "
				+ "LEFT JOIN work_statuses ON work_form_fields_view._id = local_work_id "
				+ "WHERE display_time >= '"
				+ beginningOfTomrrowInUtc
				+ "' AND"
				+ " ((work_specs.clean_on_work_complete = 'true' AND (work_form_fields_view.completed = 'false' OR work_form_fields_view.completed IS NULL)) "
				+ "OR work_specs.clean_on_work_complete = 'false')"
				+ completedFilterForWorks
				+ " AND work_form_fields_view.is_online_work = 'false'";
		
		// Routes also use a strict greater-than on start_date.
		String routesQuery = "SELECT _id + 5000000000000000 AS _id, 5 AS type, route_name, duration, '' AS extra_info, start_date, end_date, 'false' AS tree_dirty "
				+ "FROM assigned_routes WHERE deleted != 'true' AND start_date > '"
				+ beginningOfTomrrowInUtc + "'" + completedFilterForRoutes; 


		// As in queryTodoItems, each optional part ends with UNION and the always-present day-plan
		// query follows it.
		String clause = "";
		if (calendarJobVisibility && calendarJobReadWriteAccess) { // include jobs
			clause += jobsQuery + " UNION ";
		}
		if(calendarRouteVisibility && calendarRouteViewAccess){
			clause += routesQuery + " UNION ";
		}
		 // Query day-plan items
		String dayPlanQuery = "SELECT _id + 7000000000000000 AS _id, 7 AS type, 'Day plan' AS title, '', '' AS extra_info, "
				+ "datetime(date,'utc') AS start_time, datetime(date,'+1 day','utc') AS end_time, "
				+ "'false' AS tree_dirty FROM day_planners"
				+ " WHERE datetime(date,'utc') >= '" 
				+ beginningOfTomrrowInUtc
				+ "' AND (deleted IS NULL OR deleted = 'false')";

		// Day plans are matched by their date converted to UTC, always included regardless of
		// settings.
		clause += dayPlanQuery;
		if (calendarJobVisibility && calendarJobReadWriteAccess) {
			clause += workItemsQuery; 
		}
		// Ascending order, so the nearest upcoming item comes first.
		clause += " ORDER BY start_time";
		Log.d("JobsDao", "UpComingTODOItems query: " + clause);

		return database.rawQuery(clause, null);
	}

	/**
	 * Builds the past list: items that ended before today's start, newest first, with the same id
	 * offsets, type codes and visibility settings as the other to-do queries.
	 */
	public Cursor queryOverdueItems() { 
		final SettingsStore appPreferences = SettingsStore.getInstance(context);
		boolean calendarJobVisibility = appPreferences.getBoolean(
				"label_job_visibility", true);
		boolean calendarJobReadWriteAccess = appPreferences.getBoolean("viewJob", true);
		boolean calendarRouteViewAccess = appPreferences.getBoolean(
				"viewRoute", true);
		boolean calendarRouteVisibility = appPreferences.getBoolean(
				"label_route_visibility", true);
		boolean showDoneInTODO = appPreferences.getBoolean(
				"showCompletedItemsForTodoMenu", true);

		String completedFilterForJobs = showDoneInTODO ? ""
				: " AND (jobs.completed IS NULL OR jobs.completed = 'false')";
		String completedFilterForRoutes = showDoneInTODO ? "" : " AND (completion_time IS NULL OR completion_time = '')";
		String completedFilterForWorks = showDoneInTODO ? ""
				: " AND (work_form_fields_view.completed IS NULL OR work_form_fields_view.completed = 'false')";

		// now is used only by the works query, for the end-time check of specs marked
		// delete_on_end_time_complete.
		String beginningOfTodayInUtc = DateUtils2.getTodayStart();
		String now = DateUtils2.getNow();

		Log.d("JobsDao", "Beginning of today in UTC: " + beginningOfTodayInUtc);

		String WORK_FORM_FIELDS_VIEW = DatabaseSchemaSetup.buildEmployeeFilter(
				null, appPreferences.getString("employeeUnderId"));
		DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
		// Jobs count as past once end_time is before today's start, even if still open.
		String jobsQuery = "SELECT jobs._id + 1000000000000000 AS _id, 1 AS type, title, description, '' AS extra_info, start_time, end_time, tree_dirty"
				+ " FROM jobs WHERE temporary = 'false' AND end_time < '"
				+ beginningOfTodayInUtc + "'" + completedFilterForJobs;

		// A work is past when it ended before today, or has no end and was last modified before
		// today. Specs with delete_on_end_time_complete = 'true' keep only works with no end, an
		// end after now, or that are completed.
		String workItemsQuery = " UNION "
				+ "SELECT work_form_fields_view._id + 6000000000000000 AS _id, 6 AS type, work_form_fields_view.name, "
				+ "work_form_fields_view.customer, '' AS extra_info, display_time, ends, 'false' AS tree_dirty "
				+ "FROM ("
				+ WORK_FORM_FIELDS_VIEW
				+ ") AS work_form_fields_view "
				+ "JOIN work_specs ON work_form_fields_view.work_spec_id = work_specs._id "
				+ "LEFT JOIN work_statuses ON work_form_fields_view._id = local_work_id "
				+ "WHERE ((ends IS NOT NULL AND ends < '"
				+ beginningOfTodayInUtc
				+ "') OR (ends IS NULL AND work_form_fields_view.modified_time < '"
				+ beginningOfTodayInUtc + "'))" + 
				" AND (" +
						"(work_specs.clean_on_work_complete = 'true'" +
								" AND (work_form_fields_view.completed = 'false'" +
										" OR work_form_fields_view.completed IS NULL))" +
										" OR work_specs.clean_on_work_complete = 'false')" +
												" AND ((work_specs.delete_on_end_time_complete = 'true'" +
														" AND (work_form_fields_view.ends IS NULL" +
																" OR work_form_fields_view.ends" +
																" > '" + now + "'" +
																" OR work_form_fields_view.completed" +
																" = 'true'))" +
																" OR work_specs.delete_on_end_time_complete = 'false')"+
			completedFilterForWorks
			+ " AND work_form_fields_view.is_online_work = 'false'";
		// Unlike the other to-do queries, routes here start with their own UNION because they
		// follow the day-plan query.
		String routesQuery = " UNION "+
		"SELECT _id + 5000000000000000 AS _id, 5 AS type, route_name, duration, '' AS extra_info, start_date, end_date, 'false' AS tree_dirty "+
        "FROM assigned_routes WHERE deleted != 'true' AND end_date < '" +  
        		beginningOfTodayInUtc + "'" + completedFilterForRoutes; 

			

		// Here the day-plan query comes second and routes and works are appended after it, each
		// carrying its leading UNION.
		String clause = "";

		if (calendarJobVisibility && calendarJobReadWriteAccess) { // include jobs
			clause += jobsQuery + " UNION ";
		}
		// A day plan is past when the day after its date, in UTC, begins before today does.
		clause += "SELECT _id + 7000000000000000 AS _id, 7 AS type, 'Day plan' AS title, '', '' AS extra_info, "
				+ "datetime(date,'utc') AS start_time, datetime(date,'+1 day','utc') AS end_time, "
				+ "'false' AS tree_dirty FROM day_planners"
				+ " WHERE datetime(date,'+1 day','utc') < '"
				+ beginningOfTodayInUtc
				+ "' AND (deleted IS NULL OR deleted = 'false')";

		// Routes are appended only when both route visibility and route view access are on.
		if (!calendarRouteVisibility || !calendarRouteViewAccess) {
			// routes are hidden
		} else {
			clause += routesQuery;
		}

		if (calendarJobVisibility && calendarJobReadWriteAccess) {
			clause += workItemsQuery;
		}


		// Newest first, so the most recently ended past items lead the list.
		clause += " ORDER BY start_time DESC";
		return database.rawQuery(clause, null);
	}

    /**
     * Delegates to countCreatedAfter with the same strict after-date rule.
     */
    public int countNewJobs(Date date) {
        return countCreatedAfter(date);
    }

    public int countUpdatedJobs(Date date) {
        return countChangedSince(date);
    }

    public boolean hasDirtyJobs() {
        return hasPendingSync();
    }

    public boolean isViewed(long id) {
        return isRead(id);
    }

    public void markAllAsRead(boolean read) {
        setReadByCheckedJobTypes(read);
    }

    /**
     * The overdue cursor is consumed to its end by queryTodoItems; its type-6 rows decide which
     * works are left out of today's list.
     */
    public Cursor getCurrentTodos(Cursor overdueCursor) {
        return queryTodoItems(overdueCursor);
    }

    public Cursor getPastTodos() {
        return queryOverdueItems();
    }

    public Cursor getUpcomingTodos() {
        return queryUpcomingItems();
    }

    /**
     * Delegates to saveJob and keeps its return value, including 0 when the lastSyncTime guard
     * blocks an update.
     */
    public int save(Job job, String lastSyncTime) {
        return saveJob(job, lastSyncTime);
    }
}

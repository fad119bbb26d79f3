/*
 * Keeps invitations in the invitations table. It saves incoming invitations, soft-deletes and
 * hard-deletes them, sets read flags and distance, and counts new, changed and unsynced rows
 * relative to a sync time. Writes run in synchronized methods on getSharedDatabase, and reads use
 * getDatabase. Times are compared as text: countCreatedAfter and countChangedSince format their
 * Date with DateUtils2.formatDateTime, while the unsynced queries use the caller's string as
 * given, so both must be in the stored format for the comparisons to hold. save uses findById,
 * exists and isChanged to decide whether to refresh the modification time on update.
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
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.model.Invitation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InvitationDao {

    private Context context;

    private static InvitationDao instance = null;

    private InvitationDao(Context context) {
        this.context = context;
    }

    public static InvitationDao getInstance(Context context) {
        if (instance == null) {
            instance = new InvitationDao(context);
        }

        return instance;
    }

    /**
     * Keeps the row but marks it deleted and dirty with a fresh modification time. An id with no
     * stored row does nothing.
     */
    public synchronized void softDelete(long invitationId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();

        Invitation invitation = findById(invitationId);

        if (invitation == null) {
            return;
        }

        invitation.setLocalModificationTime(new Date());
        invitation.setDeleted(true);
        invitation.setDirty(true);

        // The whole loaded row is written back, so every column is rewritten along with the three
        // changed fields.
        db.update("invitations",
                invitation.getContentValues(null),
                "_id = " + invitation.getId(), null);
    }

    public synchronized void deleteById(long invitationId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        deleteByIdWith(invitationId, db);
    }

    /**
     * Removes the row outright. The caller supplies the database, so the delete runs on a
     * connection the caller already holds.
     */
    public synchronized void deleteByIdWith(long invitationId, DatabaseWrapper db) {
        db.delete("invitations",
                "_id = ?",
                new String[]{invitationId + ""});
    }

    /**
     * Returns the ids of accepted, dirty invitations modified at or before lastSyncTime, oldest
     * creation first. No match returns null rather than an empty list.
     */
    public List<Long> getUnsyncedIds(String lastSyncTime) {
        DatabaseWrapper localDb = DatabaseManager.getInstance(context).getDatabase();
        List<Long> unsyncedInvites = null;
        Cursor cursor = null;
        try {
            String selection = "accepted = 'true' AND " +
                    "dirty = 'true' AND " +
                    "local_modification_time<='" + lastSyncTime + "'";

            cursor = localDb.query("invitations",
                    new String[]{"_id"},
                    selection,
                    null,
                    null /* groupBy */,
                    null /* having */,
                    "local_creation_time"
            );

            // The list is created only when there are rows. With zero rows the loop below never
            // runs, so null is returned.
            if (cursor.getCount() > 0) {
                unsyncedInvites = new ArrayList<Long>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                unsyncedInvites.add(cursor.getLong(0));
            }
            return unsyncedInvites;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Uses the same selection as getUnsyncedIds, so it equals that list's size, or 0 where the
     * list would be null.
     */
    public int countUnsynced(String lastSyncTime) {
        DatabaseWrapper localDb = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            String selection = "accepted = 'true' AND " +
                    "dirty = 'true' AND " +
                    "local_modification_time<='" + lastSyncTime + "'";

            cursor = localDb.query("invitations",
                    new String[]{"_id"},
                    selection,
                    null,
                    null /* groupBy */,
                    null /* having */,
                    "local_creation_time"
            );

            return cursor.getCount();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Counts rows created strictly after the date. For a sync at 10:00, a row created at 10:00 is
     * not counted, but one created at 10:01 is.
     */
    public int countCreatedAfter(Date date) {
        DatabaseWrapper localDb = DatabaseManager.getInstance(context).getDatabase();
        String lastSyncTime = DateUtils2.formatDateTime(date);
        Cursor cursor = null;
        try {
            String query = "SELECT COUNT(_id) " +
                    "FROM invitations " +
                    "WHERE " +
                    "local_creation_time > ?";

            cursor = localDb.rawQuery(query, new String[]{lastSyncTime});
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) cursor.close();
        }
    }


    /**
     * Returns null when no row has this id.
     */
    public Invitation findById(long id) {
        Invitation invitation = null;
        Cursor invitationCursor = null;

        DatabaseWrapper localDb = DatabaseManager.getInstance(context).getDatabase();

        try {
            String selection = "_id = " + id;
            invitationCursor = localDb.query("invitations",
                    EffortProvider.InvitationColumns.ALL_COLUMNS,
                    selection, null, null, null, null);

            if (invitationCursor.moveToNext()) {
                invitation = new Invitation();
                invitation.load(invitationCursor, context);

            }
        } finally {
            if (invitationCursor != null) {
                invitationCursor.close();
            }
        }

        return invitation;
    }

    /**
     * Counts every row, including rows marked deleted and rows already read.
     */
    public int countAll() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) FROM invitations", null);
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
            return 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }


    /**
     * Only rows with both latitude and longitude are returned, ordered by creation time. No match
     * returns an empty list, not null.
     */
    public List<Invitation> findAllWithLocation() {
        DatabaseWrapper localDb = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        List<Invitation> invites = new ArrayList<Invitation>();
        try {
            String selection = "latitude IS NOT NULL " +
                    "AND longitude IS NOT NULL"
                    ;

            cursor = localDb.query("invitations",
                    EffortProvider.InvitationColumns.ALL_COLUMNS,
                    selection,
                    null,
                    null /* groupBy */,
                    null /* having */,
                    "local_creation_time"
            );

            while (cursor.moveToNext()) {
                Invitation invitation = new Invitation();
                invitation.load(cursor, context);
                invites.add(invitation);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return invites;
    }

    /**
     * Counts rows that existed at the sync time and were modified after it, so no row is counted
     * both here and in countCreatedAfter. For a sync at T, a row created before T and modified
     * after T counts here.
     */
    public int countChangedSince(Date date) {

        DatabaseWrapper localDb = DatabaseManager.getInstance(context).getDatabase();
        String lastSyncTime = DateUtils2.formatDateTime(date);
        Cursor cursor = null;
        try {
            String query = "SELECT COUNT(_id) " +
                    "FROM invitations " +
                    "WHERE " +
                    "local_creation_time <= ? AND " +
                    "local_modification_time > ?";

            cursor = localDb.rawQuery(query, new String[]{lastSyncTime, lastSyncTime});
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public boolean exists(long invitationId) {
        DatabaseWrapper localDb = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        try {
            cursor = localDb.rawQuery("SELECT COUNT(_id) AS count FROM invitations "
                    + "WHERE _id = " + invitationId, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            boolean exists = false;
            if (count > 0) {
                exists = true;
            }

            return exists;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Both null gives false, and exactly one null gives true. Otherwise only start time, end time,
     * description, title and customer id are compared, so changes to fields such as read or
     * distance do not count as a change.
     */
    public boolean isChanged(Invitation fromServer, Invitation local) {
        if(fromServer == null && local == null) return false;
        if (fromServer != null && local != null) {

            return !(AppUtils.valuesEqual(fromServer.getStartTime(), local.getStartTime())
                    && AppUtils.valuesEqual(fromServer.getEndTime(), local.getEndTime())
                    && TextUtils.equals(fromServer.getDescription(), local.getDescription())
                    && TextUtils.equals(fromServer.getTitle(), local.getTitle())
                    && AppUtils.longsEqual(fromServer.getCustomerId(), local.getCustomerId())
                );
        } else {
            return true;
        }
    }

    /**
     * Inserts the invitation, or updates the stored row when the insert is
     * ignored because a row with the same id exists. The modification time is
     * refreshed on update only if the invitation differs from the stored one.
     */
    public synchronized void save(Invitation invitation) {
        DatabaseWrapper localDb = DatabaseManager.getInstance(context).getSharedDatabase();

        Date creationTime = new Date();
        // When only the server's customer id is known, the local id is looked up through
        // CustomerRepository. The form id is resolved the same way through FormRepository.
        if (invitation.getCustomerId() == null && invitation.getRemoteCustomerId() != null) {
            invitation.setCustomerId(CustomerRepository.getInstance(context).getCustomerIdByRemoteId(
                    invitation.getRemoteCustomerId()));
        }

        if (invitation.getFormId() == null && invitation.getRemoteFormId() != null) {
            invitation.setFormId(FormRepository.getInstance(context)
                    .getIdByRemoteId(invitation.getRemoteFormId()));
        }

        // Both times are set to now before the insert. On the update path the stored creation time
        // replaces this one.
        invitation.setLocalCreationTime(creationTime);

        invitation.setLocalModificationTime(creationTime);


        // With CONFLICT_IGNORE, a row that clashes with an existing one is not inserted and -1 is
        // returned.
        long newInvite = localDb.insertWithOnConflict("invitations",
                null, invitation.getContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);

        // The insert counts as done when a row was created and either no id was given or the new
        // row id equals the given one.
        if (newInvite != -1 && (invitation.getId() == null ||
                AppUtils.longsEqual(invitation.getId(), newInvite))) {
            //the insert is successful
            return;
        }

        //the insert is failed. update is desired.
        if (invitation.getId() != null && exists(invitation.getId())) {
            Invitation localInvitation = findById(invitation.getId());
            if (isChanged(invitation, localInvitation)) {
                invitation.setLocalModificationTime(new Date());
            }
            // Keeps the stored creation time in place of the one assigned above.
            if (localInvitation.getLocalCreationTime() != null) {
                invitation.setLocalCreationTime(localInvitation.getLocalCreationTime());
            }
        } else {
            // With no id, or no stored row for it, nothing is written.
            return;
        }

        localDb.update("invitations", invitation.getContentValues(null),
                "_id = " + invitation.getId(), null);
    }

    public synchronized void updateDistance(float distance, long id) {
        DatabaseWrapper localDb = DatabaseManager.getInstance(context).getSharedDatabase();
        // The float is written straight into the SQL text.
        localDb.execSql("UPDATE invitations" +
                " SET distance = " + distance +
                " WHERE _id = " + id);
    }

    public synchronized void updateRead(long id, boolean read) {
        DatabaseWrapper localDb = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues cv = new ContentValues();
        // The flag is stored as the text "true" or "false", matching the quoted 'true' literals
        // the queries compare against.
        cv.put("read", read + "");
        localDb.update("invitations", cv,
                "_id = " + id, null);
    }

    public synchronized void setAllRead(boolean read) {
        DatabaseWrapper localDb = DatabaseManager.getInstance(context).getSharedDatabase();
        // Applies to every row, with no condition.
        localDb.execSql("UPDATE invitations" +
                " SET read = '" + read + "'");
    }

    /**
     * Same as countCreatedAfter.
     */
    public int countNewInvitations(Date date) {
        return countCreatedAfter(date);
    }

    /**
     * Same as countChangedSince.
     */
    public int countUpdatedInvitations(Date date) {
        return countChangedSince(date);
    }

    /**
     * Same as countAll, so it counts all stored invitations.
     */
    public int getPendingInvitationCount() {
        return countAll();
    }
}

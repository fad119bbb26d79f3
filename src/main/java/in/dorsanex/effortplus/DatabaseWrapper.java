/*
 * Wraps one SQLiteDatabase handle behind the app's own calls, with a no-op switch that is read
 * from AppUtils.isDatabaseDisabled or given by the caller. When no-op is set, the transaction,
 * execSql and close calls do nothing, while query, insert, update, delete, rawQuery, getPath and
 * inTransaction always pass straight to the held handle. The Context constructor opens the handle
 * through the shared EffortDatabaseHelper; the other constructors leave it unset until setDatabase
 * supplies one.
 */
package in.dorsanex.effortplus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class DatabaseWrapper {
    private SQLiteDatabase database;
    private EffortDatabaseHelper helper;
    /**
     * When true, the Context constructor opens no handle and the guarded methods skip their work.
     */
    private boolean noOp;
    private boolean readOnly;

    /**
     *
     * @param readOnly - if opened for write then it returns writable database
     */
    public DatabaseWrapper(Context context, boolean readOnly) {
        // The disabled check runs before any helper access, so a disabled database never reaches
        // the helper.
        noOp = AppUtils.isDatabaseDisabled();
        this.readOnly = readOnly;
        if (!noOp) {
            helper = EffortDatabaseHelper.getInstance(context);
            // Both branches turn on write-ahead logging, which lets readers run while a writer
            // holds the database.
            if (this.readOnly) {
                database = helper.getReadableDatabase();
                database.enableWriteAheadLogging();
            } else {
                database = helper.getWritableDatabase();
                database.enableWriteAheadLogging();
            }
        }
    }

    /**
     * Opens nothing, whatever the disabled flag says: the handle stays null until setDatabase is
     * called.
     */
    public DatabaseWrapper() {
        noOp = AppUtils.isDatabaseDisabled();
    }

    /**
     * Lets the caller force no-op mode on or off instead of reading the app setting; the handle
     * again comes only from setDatabase.
     */
    public DatabaseWrapper(boolean noOp) {
        this.noOp = noOp;
    }

    public SQLiteDatabase getDatabaseHandle() {
        return database;
    }

    public void beginTransaction() {
        if (!noOp) {
            database.beginTransaction();
        }
    }

    public void endTransaction() {
        if (!noOp) {
            database.endTransaction();
        }
    }

    public void setTransactionSuccessful() {
        if (!noOp) {
            database.setTransactionSuccessful();
        }
    }

    public boolean inTransaction() {
        return database.inTransaction();
    }

    public void execSql(String sql, Object[] bindArgs) {
        if (!noOp) {
            database.execSQL(sql, bindArgs);
        }
    }

    public void execSql(String sql) {
        if (!noOp) {
            database.execSQL(sql);
        }
    }

    public Cursor query(String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having,
            String orderBy) {
        return database.query(table, columns, selection, selectionArgs,
                groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having,
            String orderBy, String limit) {
        return database.query(table, columns, selection, selectionArgs,
                groupBy, having, orderBy, limit);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return database.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    /**
     * This is the only way a wrapper built without a Context gets a handle; it replaces any handle
     * already held without closing it.
     */
    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm) {
        return database.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return database.insertOrThrow(table, nullColumnHack, values);
    }

    public void close() {
        if (!noOp) {
            database.close();
        }
    }

    public String getPath() {
        return database.getPath();
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    /**
     * The handle held; null in no-op mode.
     */
    public SQLiteDatabase getDatabaseOrNull() {
        return database;
    }
}

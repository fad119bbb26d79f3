/*
 * Hands out one shared DatabaseWrapper: getInstance creates the manager once and keeps the first
 * Context it gets. Each getter opens a writable wrapper on first use and afterwards returns that
 * same object.
 */
package in.dorsanex.effortplus;

import android.content.Context;

public class DatabaseManager {

    private static DatabaseManager instance;

    private DatabaseWrapper database;

    private Context context;

    private DatabaseManager(Context context) {
        this.context = context;
    }

    /**
     * Later calls return the existing manager and ignore the Context passed in.
     */
    public static DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context);
        }
        return instance;
    }

    public DatabaseWrapper getDatabase() {
        if (this.database != null) {
            return this.database;
        }
        this.database = new DatabaseWrapper(context, false);
        return this.database;
    }

    public DatabaseWrapper getSharedDatabase() {
        if (this.database != null) {
            return database;
        }
        this.database =  new DatabaseWrapper(context, false);
        return this.database;
    }

    /**
     * Starts a new transaction on every call, so each call needs a matching endTransaction on the
     * returned wrapper.
     */
    public DatabaseWrapper getTransactionDatabase() {
        if (this.database != null) {
            this.database.beginTransaction();
            return this.database;
        }
        this.database = new DatabaseWrapper(context, false);
        this.database.beginTransaction();
        return this.database;
    }
}

/*
 * Wraps an SQLiteQueryBuilder that runs table queries against a DatabaseWrapper's handle. The
 * builder is created only when AppUtils.isLegacyDevice() is false, and setDistinct and setTables
 * do nothing in the legacy case. Callers set the tables before calling query or queryWithLimit so
 * the builder knows what to select from.
 */
package in.dorsanex.effortplus;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

public class QueryHelper {
    private SQLiteQueryBuilder queryBuilder;
    /**
     * Set once in the constructor; true means no builder was created.
     */
    private boolean unsupported;

    public QueryHelper() {
        unsupported = AppUtils.isLegacyDevice();
        if(!unsupported) {
            queryBuilder = new SQLiteQueryBuilder();
        }
    }

    public Cursor query(DatabaseWrapper database, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder) {
        return queryBuilder.query(database.getDatabaseHandle(), columns, selection, selectionArgs, groupBy, having, sortOrder);
    }

    /**
     * limit is passed through as SQL LIMIT text, for example "10", or "20,10" to skip 20 rows and
     * return 10.
     */
    public Cursor queryWithLimit(DatabaseWrapper database, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit) {
        return queryBuilder.query(database.getDatabaseHandle(), columns, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    public void setDistinct(boolean distinct) {
        if(!unsupported) {
            queryBuilder.setDistinct(distinct);
        }
    }

    public void setTables(String table) {
        if(!unsupported) {
            queryBuilder.setTables(table);
        }
    }
}

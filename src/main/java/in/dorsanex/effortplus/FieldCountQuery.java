/*
 * Counts the rows of one work form's filtered field view for each distinct value of a given
 * column, and returns a map from value to count. The view is filtered by the search text and
 * action count held in static fields of WorksFragment, so results follow whatever those fields
 * hold at call time.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.dao.SettingsStore;

import java.util.HashMap;

public class FieldCountQuery {
    private Cursor cursor=null;
    private FieldCountQuery(Cursor cursor){
        this.cursor=cursor;
    }
    public static HashMap<String, Integer> countByWorkForm(Context context, Long workFormId, String selection, String[] selectionArgs, String field) {
        String what[] = new String[]{field," count(*) AS count "};
        String employeeUnderId = SettingsStore.getInstance(context).getString(
                "employeeUnderId");
        String view = DatabaseSchemaSetup.buildFilteredWorkFieldsViewQuery(workFormId, employeeUnderId, WorksFragment.savedSearchText, WorksFragment.actionCount);
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = database.query("(" + view + ") AS work_form_fields_view", what, selection, selectionArgs, field, null, null, null);
        return new FieldCountQuery(cursor).toCountMap();
    }

    /**
     * Reads every row once, then closes the cursor; a null cursor yields an empty map.
     */
    private HashMap<String, Integer> toCountMap() {
        HashMap<String, Integer> counts = new HashMap<>();
        if (cursor == null) {
            return counts;
        }
        while (cursor.moveToNext()) {
            counts.put(cursor.getString(0), cursor.getInt(1));
        }
        if (cursor != null) {
            cursor.close();
        }
        return counts;
    }
}

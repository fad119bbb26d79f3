/*
 * Gives the tests two helpers. texts walks a view tree depth first and gathers the text of every
 * TextView in it, and insert turns alternating column and value arguments into one database row.
 */
package in.dorsanex.effortplus;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The texts a screen shows, and rows put straight into the app's database. */
final class ScreenTexts {

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /**
     * Button and EditText extend TextView, so their texts are gathered too. A view's own text is
     * added before the texts of its children, so the list follows drawing order from the root
     * down.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static void insert(SQLiteDatabase db, String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        // Arguments are read two at a time. For example, insert(db, "t", "a", 1, "b", 2) puts a as
        // "1" and b as "2". Every value is stored as its string form, and an odd count fails on
        // the missing last value with ArrayIndexOutOfBoundsException.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        // insertOrThrow makes a constraint failure stop the test with an exception instead of
        // returning -1 unnoticed.
        db.insertOrThrow(table, null, values);
    }
}

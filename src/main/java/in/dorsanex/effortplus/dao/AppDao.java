/*
 * Lazily creates and returns one shared instance; the constructor keeps nothing from the context
 * it receives.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;

public class AppDao {
    private static AppDao instance;

    private AppDao(Context context) {
    }

    public static AppDao getInstance(Context context) {
        if (instance == null) instance = new AppDao(context);
        return instance;
    }
}

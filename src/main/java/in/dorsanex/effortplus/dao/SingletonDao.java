/*
 * Provides one lazily created instance with no state or operations.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;

public class SingletonDao {

    private static SingletonDao instance;

    private SingletonDao(Context context) {
    }

    public static SingletonDao getInstance(Context context) {
        if (instance == null) {
            instance = new SingletonDao(context);
        }
        return instance;
    }

}

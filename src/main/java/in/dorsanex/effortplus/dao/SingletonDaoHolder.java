/*
 * Lazily creates and returns one shared instance that holds no state; the Context passed in is not
 * kept.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;

public class SingletonDaoHolder {

    private static SingletonDaoHolder instance;

    private SingletonDaoHolder(Context context) {
    }

    public static SingletonDaoHolder getInstance(Context context) {
        if (instance == null) {
            instance = new SingletonDaoHolder(context);
        }
        return instance;
    }
}

/*
 * Lazily creates and returns one shared instance; the constructor ignores the context, so the
 * object holds no state.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;

public class ConfigHolder {
    
    private static ConfigHolder instance;
    
    private ConfigHolder(Context context) {
    }

    public static ConfigHolder getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigHolder(context);
        }
        return instance;
    }
}

/*
 * Static wrappers over SharedPreferences files opened in private mode from the application
 * context. Each call opens the named file again. Writes go through apply, so they are saved in the
 * background, while a later read in the same process already sees the new value.
 */
package app.clean;

import android.content.Context;
import android.content.SharedPreferences;

/** Values kept in the app's preference files, one file per name. */
public class PrefsStore {
    public static SharedPreferences prefs(String file) {
        return AppContext.get().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static String getString(String file, String key, String defValue) {
        return prefs(file).getString(key, defValue);
    }

    public static void putString(String file, String key, String value) {
        prefs(file).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String file, String key, boolean defValue) {
        return prefs(file).getBoolean(key, defValue);
    }

    public static void putBoolean(String file, String key, boolean value) {
        prefs(file).edit().putBoolean(key, value).apply();
    }

    public static void remove(String file, String key) {
        prefs(file).edit().remove(key).apply();
    }
}

/*
 * Static wrappers over a given SharedPreferences. Each getter returns the stored value, or the
 * given default when the key is absent. Each setter opens an editor and calls apply, so the new
 * value can be read at once in this process while the disk write finishes in the background.
 */
package elronex.view.tools;

import android.content.SharedPreferences;

/**
 * Reads and writes single values of a SharedPreferences file.
 */
public class PreferenceUtils {

    public static boolean getBoolean(SharedPreferences preferences, String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static void putBoolean(SharedPreferences preferences, String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static int getInt(SharedPreferences preferences, String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public static void putInt(SharedPreferences preferences, String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static String getString(SharedPreferences preferences, String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public static void putString(SharedPreferences preferences, String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}

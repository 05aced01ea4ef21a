/*
 * Reads and writes single values in one private preferences file, which is opened on each call. A
 * key that was never written reads as 0, or as the given default for strings.
 */
package gt.ingros.fatalien.services;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept between starts in the app's shared preferences.
 */
public class Session {

    private static final String SESSION_PREFS = "session";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void setInt(Context context, String key, int value) {
        // commit writes synchronously before it returns; its success flag is ignored.
        prefs(context).edit().putInt(key, value).commit();
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0);
    }

    public static void setLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void setString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }
}

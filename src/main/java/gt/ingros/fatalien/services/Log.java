package gt.ingros.fatalien.services;

/**
 * Formatted messages on android.util.Log under the app's tag.
 */
public class Log {

    private static final String TAG = "fatalien";

    public static void d(String format, Object... args) {
        android.util.Log.d(TAG, String.format(format, args));
    }

    public static void e(String format, Object... args) {
        android.util.Log.e(TAG, String.format(format, args));
    }
}

package gt.ingros.fatalien.services;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import gt.ingros.fatalien.db.Config;

import java.util.Calendar;

/**
 * Small helpers for days, locales, the package name, intent extras and number fields.
 */
public class H {

    /**
     * Local midnight of the day that holds millis.
     */
    public static Long getStartDay(Long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Local midnight of the next day, the first instant that no longer belongs to millis's day.
     */
    public static Long getEndDay(Long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getStartDay(millis));
        calendar.add(Calendar.DATE, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * A country or language code to one of the food locales of Config, DEFAULT_LOCALE when
     * there is none for it.
     */
    public static String toFoodLocale(String code) {
        String locale = code == null ? "" : code.toLowerCase();
        if (Config.EN_LOCALE.contains(locale)) return Config.ENGLISH_LOCALE;
        if (Config.RU_LOCALE.contains(locale)) return Config.RUSSIAN_LOCALE;
        switch (locale) {
            case Config.FRENCH_LOCALE:
            case Config.GERMAN_LOCALE:
            case Config.FINLAND_LOCALE:
            case Config.SWEDISH_LOCALE:
            case Config.SPANISH_LOCALE:
                return locale;
        }
        return Config.DEFAULT_LOCALE;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static int getInt(Intent intent, String key) {
        return intent.getIntExtra(key, 0);
    }

    public static String getString(Intent intent, String key) {
        String value = intent.getStringExtra(key);
        return value == null ? "" : value;
    }

    /**
     * The number in a field; an empty or unreadable one counts as 0, which the checks after it
     * refuse where 0 is not allowed.
     */
    public static double getDouble(TextView view) {
        try {
            return Double.parseDouble(view.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

/*
 * Holds app-wide constants: default nutrition and body values, goal and activity factors, locale
 * codes and locale groups. It also names the database file, the sequence table and the entity
 * classes used by the db package. before and after are hooks that take a Context; before does
 * nothing, and after starts the XMLHandler singleton.
 */
package gt.ingros.fatalien.db;

import android.content.Context;

import gt.ingros.fatalien.services.XMLHandler;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Config {
	public static void before(Context ctx) {
		
	}

	public static void after(Context ctx) {
		XMLHandler.getInstance(ctx).start();
	}
	
    public static final int SEARCH_AFTER_CHARS = 3;

    public static final int DEFAULT_SERVING_VALUE = 100;
    public static final int DEFAULT_SERVING_OZ_VALUE = 4;

    public static final double DEFAULT_FATS = 0.3;
    public static final double DEFAULT_CARBS = 0.5;
    public static final double DEFAULT_PROTEIN = 0.2;

    public static final double GOAL_REMAIN_WEIGHT = 0;
    public static final double GOAL_GAIN_WEIGHT = 300;
    /**
     * Derived from the gain value, so it is -300, and changing GOAL_GAIN_WEIGHT moves both.
     */
    public static final double GOAL_LOSE_WEIGHT = - GOAL_GAIN_WEIGHT;

    public static final double SPORT_ACTIVITY_NONE = 1.2;
    public static final double SPORT_ACTIVITY_1_3 = 1.375;
    public static final double SPORT_ACTIVITY_4_5 = 1.55;
    public static final double SPORT_ACTIVITY_6_7 = 1.725;
    public static final double SPORT_ACTIVITY_TWICE = 1.9;

    public static final double DEFAULT_HEIGHT = 170;
    public static final double DEFAULT_WEIGHT = 60;
    public static final int DEFAULT_AGE = 30;

    public static final String DEFAULT_LOCALE = "en";
    public static final String ENGLISH_LOCALE = "en";
    public static final String FRENCH_LOCALE = "fr";
    public static final String GERMAN_LOCALE = "de";
    public static final String RUSSIAN_LOCALE = "ru";
    public static final String FINLAND_LOCALE = "fi";
    public static final String SWEDISH_LOCALE = "se";
    public static final String SPANISH_LOCALE = "es";

    public final static List<Integer> IDS_FOR_SERVING_SIZE = Arrays.asList(
            82, 99, 100, 101, 103, 104, 105, 106, 108,
            109, 110, 112, 113, 114, 115, 116, 117, 118,
            119, 125, 126, 129, 148, 149, 150, 151, 152,
            153, 154, 155, 156, 157, 158, 159, 162, 163,
            164, 165, 166, 167, 169, 170, 171, 172, 173,
            174, 177, 179
    );

    public static final List<String> EN_LOCALE = Arrays.asList("us", ENGLISH_LOCALE, "ca", "au");
    public static final List<String> RU_LOCALE = Arrays.asList(RUSSIAN_LOCALE, "ua", "by");

    static {
        // Sorted in place once at class load: EN_LOCALE becomes au, ca, en, us and RU_LOCALE
        // becomes by, ru, ua, while the ID list is already ascending. These Arrays.asList lists
        // are fixed-size, so adding or removing elements throws.
        Collections.sort(IDS_FOR_SERVING_SIZE);
        Collections.sort(EN_LOCALE);
        Collections.sort(RU_LOCALE);
    }
    //end configuration block
    
    //region database configuration block
    public static boolean IS_DEBUG = true;
    /**
     * DataBaseHelper opens this file in its storage directory and copies the asset of the same
     * name there when no database exists yet. IS_DEBUG, above, makes it pick external storage
     * instead of the app's private databases directory.
     */
    public static String DB_NAME = "fatalien.sqlite";
    /**
     * Read and written by BaseModel.updateEntityID, which keeps the entity ID counter in row 1.
     */
    public static String SEQUENCE_TABLE = "fa_sequence";
    public static String ENTITY_PACKAGE = "gt.ingros.fatalien.entity";
   
    public final static String[] CLASSES = {
        "User", "FoodItem", "MealPlan", "FoodForDay"
    };

}

/*
 * Stores a user's body data, goal, activity level and food locale, each starting at a default, and
 * estimates a daily calorie figure from them. getDefaultCaloriesValue chains three switches: a
 * gender-specific base from weight, height and age, a multiplier for the activity level, then an
 * additive adjustment for the body goal, with the factors taken from Config. The locale is kept as
 * a short code, and setLocale(Integer) and getLocaleIndex convert between that code and a numeric
 * index in both directions.
 */
package gt.ingros.fatalien.entity;

import android.content.Context;

import gt.ingros.fatalien.db.BaseEntity;
import gt.ingros.fatalien.db.Config;
import gt.ingros.fatalien.db.EntityModel;
import gt.ingros.fatalien.db.MapField;
import gt.ingros.fatalien.db.MapTable;
import gt.ingros.fatalien.services.H;

import java.text.DecimalFormat;
import java.util.Locale;

@MapTable(name = "fa_user", primary = "user_id")
public class User extends BaseEntity {

    // Private
    @MapField(type = EntityModel.TYPE_INTEGER, name = "age")
    private Integer mAge = Integer.valueOf(Config.DEFAULT_AGE);

    public Integer getAge() {
        return mAge;
    }

    public void setAge(final Integer age) {
        this.mAge = age;
    }

    @MapField(type = EntityModel.TYPE_INTEGER, name = "body_goal")
    private Integer mBodyGoal = Integer.valueOf(GOAL_LOSE_WEIGHT);

    public Integer getBodyGoal() {
        return mBodyGoal;
    }

    public void setBodyGoal(final Integer bodyGoal) {
        this.mBodyGoal = bodyGoal;
    }

    @MapField(type = EntityModel.TYPE_INTEGER, name = "gender")
    private Integer mGender = Integer.valueOf(GENDER_FEMALE);

    public Integer getGender() {
        return mGender;
    }

    public void setGender(final Integer gender) {
        this.mGender = gender;
    }

    @MapField(type = EntityModel.TYPE_DOUBLE, name = "height")
    private Double mHeight = Config.DEFAULT_HEIGHT;

    public Double getHeight() {
        return mHeight;
    }

    public void setHeight(final Double height) {
        this.mHeight = height;
    }

    @MapField(type = EntityModel.TYPE_DOUBLE, name = "weight")
    private Double mWeight = Double.valueOf(Config.DEFAULT_WEIGHT);

    public Double getWeight() {
        return mWeight;
    }

    public void setWeight(final Double weight) {
        this.mWeight = weight;
    }

    @MapField(type = EntityModel.TYPE_INTEGER, name = "sport_activity")
    private Integer mSportActivity = Integer.valueOf(SPORT_ACTIVITY_1_3_times);

    public Integer getSportActivity() {
        return mSportActivity;
    }

    public void setSportActivity(final Integer sportActivity) {
        this.mSportActivity = sportActivity;
    }

    /**
     * Defaults to the construction time in epoch milliseconds.
     */
    @MapField(type = EntityModel.TYPE_DATE, name = "creation_date")
    private Long mCreationDate = System.currentTimeMillis();

    public Long getCreationDate() {
        return mCreationDate;
    }

    public void setCreationDate(final Long creationDate) {
        this.mCreationDate = creationDate;
    }

    @MapField(type = EntityModel.TYPE_VARCHAR, name = "locale")
    private String mLocale = H.toFoodLocale(Locale.getDefault().getCountry());

    public String getLocale() {
        return mLocale;
    }

    public void setLocale(String locale) {
        this.mLocale = locale;
    }

    public void setLocale(Integer locale) {
        // Inverse of getLocaleIndex; the default label falls through into case 1, so any unknown
        // index sets en, and a null argument throws when unboxed.
        switch (locale) {
            case 5:
                mLocale = "fr";
                break;
            case 2:
                mLocale = "es";
                break;
            case 6:
                mLocale = "de";
                break;
            case 0:
                mLocale = "ru";
                break;
            case 3:
                mLocale = "fi";
                break;
            case 4:
                mLocale = "se";
                break;
            default:
            case 1:
                mLocale = "en";
                break;
        }
    }

    public User(Context context) {
        super(context);
    }

    public String getAgeFormat() {
        return String.valueOf(getAge());
    }

    public String getWeightFormat() {
        // Up to two fraction digits and none when whole, e.g. 72.5 gives "72.5" and 80.0 gives
        // "80"; the decimal separator follows the default locale.
        DecimalFormat df = new DecimalFormat("##.##");
        return df.format(getWeight());
    }

    public String getHeightFormat() {
        DecimalFormat df = new DecimalFormat("##.##");
        return df.format(getHeight());
    }

    public double getDefaultCaloriesValue() {
        // Gender values other than the two constants leave calories at 0. E.g. male, weight 70,
        // height 175, age 30 gives a base of 66.473 + 962.612 + 875.5775 - 202.65 = 1702.0125.
        // Gender, activity and goal are unboxed by the switches, so a null one throws.
        double calories = 0;
        switch (getGender()) {
            case GENDER_MALE:
                calories = 66.473 + (13.7516 * getWeight()) + (5.0033 * getHeight()) - (6.755 * getAge());
                break;
            case GENDER_FEMALE:
                calories = 655.0955 + (9.5634 * getWeight()) + (1.8496 * getHeight()) - (4.6756 * getAge());
                break;
        }
        // An activity level with no matching case leaves the base unscaled, and only the goal
        // adjustment is applied.
        switch (getSportActivity()) {
            case SPORT_ACTIVITY_NONE:
                // Без или с минимальными физическими нагрузками
                calories *= Config.SPORT_ACTIVITY_NONE;
                break;
            case SPORT_ACTIVITY_1_3_times:
                // Двигательная активность низкая 1-3 раза в неделю
                calories *= Config.SPORT_ACTIVITY_1_3;
                break;
            case SPORT_ACTIVITY_4_5_times:
                // Двигательная активность средняя 3-5 раз в неделю
                calories *= Config.SPORT_ACTIVITY_4_5;
                break;
            case SPORT_ACTIVITY_6_7_times:
                // Двигательная активность высокая 6-7 раза в неделю
                calories *= Config.SPORT_ACTIVITY_6_7;
                break;
            case SPORT_ACTIVITY_TWICE:
                // Двигательная активность очень высокая, включая физическую работу
                calories *= Config.SPORT_ACTIVITY_TWICE;
                break;
        }
        // Коррекция нагрузки
        switch (getBodyGoal()) {
            case GOAL_LOSE_WEIGHT:
                calories += Config.GOAL_LOSE_WEIGHT;
                break;
            // Unknown goal values fall through into the remain-weight adjustment.
            default:
            case GOAL_REMAIN_WEIGHT:
                calories += Config.GOAL_REMAIN_WEIGHT;
                break;
            case GOAL_GAIN_WEIGHT:
                calories += Config.GOAL_GAIN_WEIGHT;
                break;
        }
        return calories;
    }

    /**
     * Integer codes stored in the gender, body_goal and sport_activity columns and compared by
     * getDefaultCaloriesValue.
     */
    public static final int GENDER_MALE = 0;
    public static final int GENDER_FEMALE = 1;

    public static final int GOAL_LOSE_WEIGHT = 0;
    public static final int GOAL_REMAIN_WEIGHT = 1;
    public static final int GOAL_GAIN_WEIGHT = 2;

    public static final int SPORT_ACTIVITY_NONE = 0;
    public static final int SPORT_ACTIVITY_1_3_times = 1;
    public static final int SPORT_ACTIVITY_4_5_times = 2;
    public static final int SPORT_ACTIVITY_6_7_times = 3;
    public static final int SPORT_ACTIVITY_TWICE = 4;

    public static EntityModel<User> model() {
        return EntityModel.get(User.class);
    }

    /**
     * Expects a non-null locale; codes outside the seven known ones map to 1, the same index as
     * en.
     */
    public int getLocaleIndex() {
        return mLocale.equals("en") ? 1 :
                mLocale.equals("ru") ? 0 :
                mLocale.equals("es") ? 2 :
                mLocale.equals("de") ? 6 :
                mLocale.equals("fi") ? 3 :
                mLocale.equals("se") ? 4 :
                mLocale.equals("fr") ? 5 : 1;
    }
}

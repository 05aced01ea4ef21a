/*
 * Holds a user's daily target as a calorie goal plus protein, carb and fat shares stored as
 * fractions, together with a cached list of FoodForDay rows for one date. getFoodForDay loads that
 * list and recomputes the totals and percentages kept in fields. The total, percentage and colour
 * getters only read those fields, so they return zeros until it has run. addFoodItem appends new
 * rows to the same cached list, and save writes the plan and every cached row in one transaction.
 */
package gt.ingros.fatalien.entity;

import android.content.Context;

import gt.ingros.fatalien.R;
import gt.ingros.fatalien.db.BaseEntity;
import gt.ingros.fatalien.db.Config;
import gt.ingros.fatalien.db.EntityModel;
import gt.ingros.fatalien.db.MapField;
import gt.ingros.fatalien.db.MapTable;

import java.util.ArrayList;
import java.util.Calendar;

@MapTable(name = "fa_meal_plan", primary="meal_plan_id")
public class MealPlan extends BaseEntity {

    @MapField(type = EntityModel.TYPE_INTEGER, parent = User.class, name = "user_id")
    private Integer mUserId;

    public Integer getUserId() {
        return mUserId;
    }

    public void setUserId(final Integer userId) {
        this.mUserId = userId;
    }

    @MapField(type = EntityModel.TYPE_DOUBLE, name = "carbs")
    private Double mCarbs;

    public Double getCarbs() {
        return mCarbs;
    }

    public void setCarbs(final Double carbs) {
        this.mCarbs = carbs;
    }

    @MapField(type = EntityModel.TYPE_DOUBLE, name = "fats")
    private Double mFats;

    public Double getFats() {
        return mFats;
    }

    public void setFats(final Double fats) {
        this.mFats = fats;
    }

    @MapField(type = EntityModel.TYPE_DOUBLE, name = "proteins")
    private Double mProteins;

    public Double getProteins() {
        return mProteins;
    }

    public void setProteins(final Double proteins) {
        this.mProteins = proteins;
    }

    @MapField(type = EntityModel.TYPE_DOUBLE, name = "calories")
    private Double mCalories;

    public Double getCalories() {
        return mCalories;
    }

    public void setCalories(final Double calories) {
        this.mCalories = calories;
    }

    @MapField(type = EntityModel.TYPE_BOOLEAN, name = "active")
    private Boolean mActive;

    public Boolean getActive() {
        return mActive;
    }

    public void setActive(final Boolean active) {
        this.mActive = active;
    }

    @MapField(type = EntityModel.TYPE_DATE, name = "date_start")
    private Long mDateStart;

    public Long getDateStart() {
        return mDateStart;
    }

    public void setDateStart(final Long dateStart) {
        this.mDateStart = dateStart;
    }

    public MealPlan(Context context) {
        super(context);
        reset();
    }

    public String getCaloriesFormat() {
        return String.valueOf(Math.round(getCalories()));
    }

    /**
     * Share as a truncated whole percent, e.g. 0.2 gives 20; because 0.29 * 100 is slightly below
     * 29 in double arithmetic, 0.29 gives 28.
     */
    public int getProteinsP() { return (int)(mProteins * 100); }
    public int getCarbsP() { return (int)(mCarbs * 100); }
    public int getFatP() { return (int)(mFats * 100); }

    public double getTotalCalories() { return mTotalCalories; }

    public double getTotalProteins() { return mTotalProteins; }

    public double getTotalCarbs() { return mTotalCarbs; }

    public double getTotalFats() { return mTotalFats; }

    public String getTotalCaloriesFormat() {
        return String.valueOf(Math.round(mTotalCalories));
    }

    public int getTotalProcent() { return mTotalProcent; }

    public int getProcProteins() { return mProcProteins; }

    public int getProcCarbs() { return mProcCarbs; }

    public int getProcFats() { return mProcFats; }

    @Override
    public boolean save() {
        // Saves the plan first, then each cached row, stopping at the first failure;
        // setTransactionSuccessful is called only when every save returned true, and
        // endTransaction runs in finally on both failure and exception.
        boolean result;
        try {
            model().beginTransaction();
            result = super.save();
            int total = mFoodForDay.size();
            if (result && total > 0) {
                for (int i = 0; i < total; i++) {
                    result = mFoodForDay.get(i).save();
                    if (!result)
                        break;
                }
            }
            if (result)
                model().setTransactionSuccessful();
        } finally {
            model().endTransaction();
        }
        return result;
    }

    /**
     * The default shares 0.20, 0.50 and 0.30 add up to 1.0, so getSumOfPortion returns 1.0 until
     * they change. Calories start at 0.
     */
    public void reset() {
        this.mCalories = Double.valueOf(0);
        this.mProteins = Double.valueOf(Config.DEFAULT_PROTEIN);
        this.mCarbs = Double.valueOf(Config.DEFAULT_CARBS);
        this.mFats = Double.valueOf(Config.DEFAULT_FATS);
        this.mActive = false;
        this.mDateStart = System.currentTimeMillis();
    }

    /**
     * Null shares count as 0, e.g. 0.25, 0.25 and 0.5 sum to 1.0.
     */
    public double getSumOfPortion() {
        double proteins = mProteins == null ? 0 : mProteins.doubleValue();
        double fats = mFats == null ? 0 : mFats.doubleValue();
        double carbs = mCarbs == null ? 0 : mCarbs.doubleValue();
        return proteins + fats + carbs;
    }

    // This Food For Day
    private ArrayList<FoodForDay> mFoodForDay = new ArrayList<>();
    public ArrayList<FoodForDay> getFoodForDay(Long date) {
        return getFoodForDay(date, false);
    }
    public ArrayList<FoodForDay> getFoodForDay() {
        return getFoodForDay(Long.valueOf(Calendar.getInstance().getTimeInMillis()));
    }
    /**
     * Queries only when reload is true or the cache is empty, so an empty day is re-queried on
     * each call, and a different date without reload returns the cached rows of the earlier date.
     * Each row's nutrient values are unboxed, so a null one throws. The returned list is the cache
     * itself.
     */
    public ArrayList<FoodForDay> getFoodForDay(Long date, boolean reload) {
        if (reload || mFoodForDay.size() <= 0) {
            mFoodForDay = FoodForDay.findFoodForDay(get_id(), date);
        }
        // Total
        mTotalProcent = 0;
        mTotalCalories = 0;
        mTotalProteins = 0;
        mTotalFats = 0;
        mTotalCarbs = 0;
        int total = mFoodForDay.size();
        for (int i = 0; i < total; i++) {
            mTotalCalories += mFoodForDay.get(i).getCalories();
            mTotalProteins += mFoodForDay.get(i).getProteins();
            mTotalFats += mFoodForDay.get(i).getFats();
            mTotalCarbs += mFoodForDay.get(i).getCarbs();
        }
        // Needs mCalories above 0 to be meaningful; e.g. rows of 300 and 500 against a goal of
        // 2000 give round(800 / 2000 * 100) = 40.
        mTotalProcent = (int)Math.round((mTotalCalories / mCalories * 100));
        // Procents
        final double proteinCal = 4.46;
        final double fatCal = 9;
        final double carbsCal = 4;
        // Weights each total by its calorie factor; e.g. proteins 30, fats 20 and carbs 100 give
        // 133.8 + 180 + 400 = 713.8, so the shares round to 19, 25 and 56. When sumCal is 0 all
        // three are 0, avoiding division by zero.
        double sumCal = (mTotalProteins * proteinCal) +
                (mTotalFats * fatCal) +
                (mTotalCarbs * carbsCal);
        mProcProteins = (int)(sumCal > 0 ? Math.round((mTotalProteins * proteinCal) / sumCal * 100) : 0);
        mProcFats = (int)(sumCal > 0 ? Math.round((mTotalFats * fatCal) / sumCal * 100) : 0);
        mProcCarbs = (int)(sumCal > 0 ? Math.round((mTotalCarbs * carbsCal) / sumCal * 100) : 0);
        return mFoodForDay;
    }
    private double mTotalCalories;
    private double mTotalProteins;
    private double mTotalFats;
    private double mTotalCarbs;
    private int mTotalProcent;
    private int mProcProteins;
    private int mProcFats;
    private int mProcCarbs;

    // Colors
    public int getProteinColor() {
        // Compares the planned share with the eaten one in whole percent, truncated: up to 5
        // points off is green, up to 10 orange, more is red; e.g. a planned 0.20 against 27 is 7
        // off and gives orange. The fats and carbs getters below use the same bands.
        double beginProcent = mProteins * 100;
        int value = (int)Math.abs(mProcProteins - beginProcent);
        return value <= 5 ? R.color.text_green :
                value > 5 && value <= 10 ? R.color.text_orange :
                        R.color.button_red;
    }
    public int getFatsColor() {
        double beginProcent = mFats * 100;
        int value = (int)Math.abs(mProcFats - beginProcent);
        return value <= 5 ? R.color.text_green :
                value > 5 && value <= 10 ? R.color.text_orange :
                        R.color.button_red;
    }
    public int getCarbsColor() {
        double beginProcent = mCarbs * 100;
        int value = (int)Math.abs(mProcCarbs - beginProcent);
        return value <= 5 ? R.color.text_green :
                value > 5 && value <= 10 ? R.color.text_orange :
                        R.color.button_red;
    }
    public int getCalorieColor() {
        // Deviation from 100 percent of the goal: 0 or 1 gives transparent, 2 to 15 green, above
        // 15 red; e.g. 40 percent eaten is 60 off and gives red.
        int value = Math.abs(100 - mTotalProcent);
        return value > 1 && value <= 15 ? R.color.text_green :
                value > 15 ? R.color.text_red : android.R.color.transparent;
    }

    // Methods
    public void addFoodItem(Calendar createdDate, int quantity, FoodItem foodItem) {
        // This Food For Day
        ArrayList<FoodForDay> foodForDays = getFoodForDay(createdDate.getTimeInMillis());
        // getFoodForDay returned the cached list itself, so the new row lands in the cache that
        // save writes; nothing is saved here and totals change only on the next getFoodForDay
        // call. Nutrients scale linearly with quantity over serving size in double arithmetic,
        // e.g. 250 calories per serving of 100 at quantity 150 gives 375, and a serving size of 0
        // makes them infinite.
        FoodForDay entity = new FoodForDay(getContext());
        entity.setMealPlanId(get_id());
        entity.setUserId(getUserId());
        entity.setCreatedDate(createdDate.getTimeInMillis());
        entity.setFoodItemId(foodItem.get_id());
        entity.setQuantity(quantity);
        // Nutrients for the quantity, as FoodForDayActivity works them out.
        entity.setCalories(foodItem.getCalories() * quantity / foodItem.getServingSize());
        entity.setProteins(foodItem.getProteins() * quantity / foodItem.getServingSize());
        entity.setFats(foodItem.getFats() * quantity / foodItem.getServingSize());
        entity.setCarbs(foodItem.getCarbs() * quantity / foodItem.getServingSize());
        foodForDays.add(entity);
    }

    /**
     * Calorie goal times share divided by the same factor getFoodForDay uses, truncated; e.g. 2000
     * at 0.30 fat gives 66, 2000 at 0.20 protein gives 89 and 2000 at 0.50 carbs gives 250.
     */
    public int getNormalFats() {
        return (int)((mCalories * mFats) / 9);
    }

    public int getNormalProteins() {
        return (int)((mCalories * mProteins) / 4.46);
    }

    public int getNormalCarbs() {
        return (int)((mCalories * mCarbs) / 4);
    }

    public static MealPlan findActiveByUserId(Integer userId) {
        // The boolean active column is matched as 1.
        final String conditions = "user_id = ? and active = 1";
        String[] arguments = {String.valueOf(userId)};
        return model().selectEntity(conditions, arguments);
    }

    public static EntityModel<MealPlan> model() {
        return EntityModel.get(MealPlan.class);
    }
}

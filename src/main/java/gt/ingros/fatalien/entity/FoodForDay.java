/*
 * Represents one logged portion of food under a meal plan for a day, mapped through the MapTable
 * and MapField annotations onto the fa_food_for_day table. Its nutrient values are already scaled
 * to the eaten quantity, as MealPlan.addFoodItem computes them, so daily totals can sum rows
 * directly. The referenced FoodItem is loaded lazily and cached on the object. findFoodForDay
 * fetches the rows of one meal plan that fall within the day bounds H gives for a timestamp.
 */
package gt.ingros.fatalien.entity;

import android.content.Context;

import gt.ingros.fatalien.db.BaseEntity;
import gt.ingros.fatalien.db.EntityModel;
import gt.ingros.fatalien.db.MapField;
import gt.ingros.fatalien.db.MapTable;
import gt.ingros.fatalien.services.H;

import java.util.ArrayList;

@MapTable(name="fa_food_for_day", primary="food_for_day_id")
public class FoodForDay extends BaseEntity {

    @MapField(type = EntityModel.TYPE_INTEGER, parent=FoodItem.class, name="food_item_id")
    private Integer mFoodItemId;

    public Integer getFoodItemId() {
        return mFoodItemId;
    }

    public void setFoodItemId(final Integer foodItemId) {
        this.mFoodItemId = foodItemId;
    }

    @MapField(type = EntityModel.TYPE_INTEGER, parent=MealPlan.class, name="meal_plan_id")
    private Integer mMealPlanId;

    public Integer getMealPlanId() {
        return mMealPlanId;
    }

    public void setMealPlanId(final Integer mealPlanId) {
        this.mMealPlanId = mealPlanId;
    }

    @MapField(type = EntityModel.TYPE_INTEGER, parent=User.class, name="user_id")
    private Integer mUserId;

    public Integer getUserId() {
        return mUserId;
    }

    public void setUserId(final Integer userId) {
        this.mUserId = userId;
    }

    @MapField(type = EntityModel.TYPE_DOUBLE, name="carbs")
    private Double mCarbs;

    public Double getCarbs() {
        return mCarbs;
    }

    public void setCarbs(final Double carbs) {
        this.mCarbs = carbs;
    }

    @MapField(type = EntityModel.TYPE_DOUBLE, name="fats")
    private Double mFats;

    public Double getFats() {
        return mFats;
    }

    public void setFats(final Double fats) {
        this.mFats = fats;
    }

    @MapField(type = EntityModel.TYPE_DOUBLE, name="proteins")
    private Double mProteins;

    public Double getProteins() {
        return mProteins;
    }

    public void setProteins(final Double proteins) {
        this.mProteins = proteins;
    }

    @MapField(type = EntityModel.TYPE_DOUBLE, name="calories")
    private Double mCalories;

    public Double getCalories() {
        return mCalories;
    }

    public void setCalories(final Double calories) {
        this.mCalories = calories;
    }

    @MapField(type = EntityModel.TYPE_INTEGER, name="quantity")
    private Integer mQuantity;

    public Integer getQuantity() {
        return mQuantity;
    }

    public void setQuantity(final Integer quantity) {
        this.mQuantity = quantity;
    }

    /**
     * Epoch milliseconds: MealPlan.addFoodItem fills it from Calendar.getTimeInMillis, and
     * findFoodForDay compares it against the day bounds.
     */
    @MapField(type = EntityModel.TYPE_DATE, name="created_date")
    private Long mCreatedDate;

    public Long getCreatedDate() {
        return this.mCreatedDate;
    }

    public void setCreatedDate(final Long createdDate) {
        this.mCreatedDate = createdDate;
    }

    public FoodForDay(Context context) {
        super(context);
    }

    private FoodItem mFoodItem;
    public FoodItem getFoodItem() {
        return getFoodItem(false);
    }
    /**
     * Reads the FoodItem by id only on the first call or when reload is true; setFoodItemId does
     * not clear the cache, so after changing the id pass true or the old item comes back.
     */
    public FoodItem getFoodItem(boolean reload) {
        if (reload || this.mFoodItem == null)
            this.mFoodItem = FoodItem.model().findById(mFoodItemId);
        return mFoodItem;
    }

    /**
     * Rounds half up to a whole number, e.g. 12.5 gives "13" and 12.4 gives "12"; a null value
     * throws when unboxed, as in the three getters below.
     */
    public String getCaloriesFormat() {
        return String.valueOf(Math.round(getCalories()));
    }

    public String getProteinsFormat() { return String.valueOf(Math.round(getProteins())); }
    public String getCarbsFormat() { return String.valueOf(Math.round(getCarbs())); }
    public String getFatFormat() { return String.valueOf(Math.round(getFats())); }

    public static ArrayList<FoodForDay> findFoodForDay(Integer mealPlanId, Long createdDate) {
        // Rows count when created_date is at or after the start bound and strictly before the end
        // bound, so a row stamped exactly at eDay falls outside this window.
        Long sDay = H.getStartDay(createdDate);
        Long eDay = H.getEndDay(createdDate);
        // Strings
        String conditions = "meal_plan_id = ? and created_date >= ? and created_date < ?";
        String[] arguments = {String.valueOf(mealPlanId), String.valueOf(sDay), String.valueOf(eDay)};
        // Search entities
        return model().selectEntities(conditions, arguments, null);
    }

    public static EntityModel<FoodForDay> model() {
        return EntityModel.get(FoodForDay.class);
    }
}

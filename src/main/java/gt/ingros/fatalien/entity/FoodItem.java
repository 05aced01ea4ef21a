/*
 * Describes a catalog food whose calories, proteins, carbs and fats apply to one serving size. The
 * serving size defaults to 100 and the nutrients to 0, so the rounding getters work on a fresh
 * item. Items can carry a server id and locale, and initByServerId uses that pair to merge into an
 * existing stored row instead of inserting another. Searching normalises the query with
 * toServiceName, splits it into words and requires every word to appear in service_name, limited
 * to the user's locale or to rows without a locale.
 */
package gt.ingros.fatalien.entity;

import android.content.Context;

import gt.ingros.fatalien.db.BaseEntity;
import gt.ingros.fatalien.db.EntityModel;
import gt.ingros.fatalien.db.MapField;
import gt.ingros.fatalien.db.MapTable;

import java.util.ArrayList;

@MapTable(name = "fa_food_item", primary = "food_item_id")
public class FoodItem extends BaseEntity {

    @MapField(type = EntityModel.TYPE_INTEGER, parent = User.class, name = "user_id")
    private Integer mUserId;

    public Integer getUserId() {
        return mUserId;
    }

    public void setUserId(final Integer userId) {
        this.mUserId = userId;
    }

    @MapField(type = EntityModel.TYPE_DOUBLE, name = "calories")
    private Double mCalories = Double.valueOf(0);

    public Double getCalories() {
        return mCalories;
    }

    public void setCalories(final Double calories) {
        this.mCalories = calories;
    }

    @MapField(type = EntityModel.TYPE_DOUBLE, name = "proteins")
    private Double mProteins = Double.valueOf(0);

    public Double getProteins() {
        return mProteins;
    }

    public void setProteins(final Double proteins) {
        this.mProteins = proteins;
    }

    @MapField(type = EntityModel.TYPE_DOUBLE, name = "carbs")
    private Double mCarbs = Double.valueOf(0);

    public Double getCarbs() {
        return mCarbs;
    }

    public void setCarbs(final Double carbs) {
        this.mCarbs = carbs;
    }

    @MapField(type = EntityModel.TYPE_DOUBLE, name = "fats")
    private Double mFats = Double.valueOf(0);

    public Double getFats() {
        return mFats;
    }

    public void setFats(final Double fats) {
        this.mFats = fats;
    }

    @MapField(type = EntityModel.TYPE_VARCHAR, name = "food_name")
    private String mFoodName;

    public String getFoodName() {
        return mFoodName;
    }

    public void setFoodName(final String foodName) {
        this.mFoodName = foodName;
    }

    @MapField(type = EntityModel.TYPE_VARCHAR, name = "service_name")
    private String mServiceName;

    public String getServiceName() {
        return mServiceName;
    }

    public void setServiceName(String serviceName) {
        this.mServiceName = serviceName;
    }

    /**
     * Denominator when MealPlan.addFoodItem scales this item's nutrients to an eaten quantity.
     */
    @MapField(type = EntityModel.TYPE_INTEGER, name = "serving_size")
    private Integer mServingSize = Integer.valueOf(100);

    public Integer getServingSize() {
        return this.mServingSize;
    }

    public void setServingSize(final Integer servingSize) {
        this.mServingSize = servingSize;
    }

    @MapField(type = EntityModel.TYPE_INTEGER, name = "category_id")
    private Integer mCategoryId;

    public Integer getCategoryId() {
        return this.mCategoryId;
    }

    public void setCategoryId(final Integer categoryId) {
        this.mCategoryId = categoryId;
    }

    @MapField(type = EntityModel.TYPE_INTEGER, name = "server_id")
    private Integer mServerId;

    public Integer getServerId() {
        return mServerId;
    }

    public void setServerId(Integer serverId) {
        this.mServerId = serverId;
    }

    @MapField(type = EntityModel.TYPE_VARCHAR, name = "locale")
    private String mLocale;

    public String getLocale() {
        return mLocale;
    }

    public void setLocale(String locale) {
        this.mLocale = locale;
    }

    public FoodItem(Context context) {
        super(context);
    }

    /**
     * Does nothing when the server id is null or not positive. When a row with the same locale and
     * server id exists, the user, nutrients, name and category are copied onto that row and it is
     * saved, leaving this object unsaved and the stored serving size and service name unchanged;
     * otherwise this object is saved as a new row.
     */
    public void initByServerId() {
        if (mServerId != null && mServerId > 0) {
            FoodItem foodItem = findByLocale(mServerId, mLocale);
            if (foodItem != null) {
                // Update
                foodItem.setUserId(getUserId());
                foodItem.setCarbs(getCarbs());
                foodItem.setFats(getFats());
                foodItem.setProteins(getProteins());
                foodItem.setCalories(getCalories());
                foodItem.setFoodName(getFoodName());
                foodItem.setCategoryId(getCategoryId());
                foodItem.save();
            } else
                save();
        }
    }

    @Override
    public String toString() {
        // Lower-cased and trimmed, e.g. "  Apple Pie " gives "apple pie"; a null name gives an
        // empty string.
        return mFoodName == null ? "" : mFoodName.trim().toLowerCase();
    }

    public String getCaloriesFormat() {
        return String.valueOf(Math.round(getCalories()));
    }

    public String getProteinsFormat() {
        return String.valueOf(Math.round(getProteins()));
    }

    public String getCarbsFormat() {
        return String.valueOf(Math.round(getCarbs()));
    }

    public String getFatFormat() {
        return String.valueOf(Math.round(getFats()));
    }

    // Methods
    public boolean isServingSize(Integer servingSize) {
        // Uses Integer.equals, so a null argument returns false.
        return mServingSize.equals(servingSize);
    }

    public static FoodItem findByLocale(Integer serverId, String locale) {
        final String conds = "locale = ? and server_id = ?";
        // Argument order follows the placeholders: locale first, then the server id as text.
        String[] args = {
                locale,
                String.valueOf(serverId)
        };
        return model().selectEntity(conds, args);
    }

    public static ArrayList<FoodItem> findByFoodName(User user, String foodName) {
        // Example: "Chicken Breast, 100 grams" normalises to "chicken breast 100 ", and split
        // gives chicken, breast and 100 because split drops trailing empty strings; a leading
        // space would instead yield an empty first word whose pattern %% matches every name.
        String likeStr = toServiceName(foodName);
        String likeField = "";
        String[] splits = likeStr.split("\\s");
        int total = splits.length;
        // First argument is the locale, then one LIKE pattern per word
        String[] args = new String[total + 1];
        args[0] = user.getLocale();
        // Words are joined with and, so each must appear somewhere in service_name, in any order;
        // for two words the arguments are the locale, "%chicken%" and "%breast%".
        for (int i = 0; i < total; i++) {
            String logic = i == 0 ? "" : " and";
            likeField = likeField + logic + " service_name like ? ";
            args[i + 1] = "%" + splits[i] + "%";
        }
        final String conditions =
                "(locale is null or locale = ?) " +
                        "and " + likeField;
        return model().selectEntities(conditions, args, null);
    }

    public static String toServiceName(String foodName) {
        // Trimming happens before the replacements, so characters turned into spaces at either end
        // remain as a single space after the final collapse. Percent and underscore become spaces,
        // so the words later passed to LIKE carry no wildcards of their own. Plural units are
        // removed before their singular forms so "ounces" leaves no stray s, and removal also
        // applies inside other words, e.g. "programs" becomes "pro"; "baker's" becomes "baker". A
        // null name throws.
        return foodName.toLowerCase()
                .trim()
                .replace("'s", "")
                .replace("’s", "")
                .replace("/", " ")
                .replace("_", " ")
                .replace(":", " ")
                .replace("-", " ")
                .replace(",", " ")
                .replace("!", " ")
                .replace("%", " ")
                .replace("$", " ")
                .replace("(", " ")
                .replace(")", " ")
                .replace("<", " ")
                .replace(">", " ")
                .replace(">", " ")
                .replace("«", " ")
                .replace("»", " ")
                .replace("¨", " ")
                .replace("¨", " ")
                .replace("\"", " ")
                .replace("\"", " ")
                // Units
                .replace("ounces", "")
                .replace("ounce", "")
                .replace("grams", "")
                .replace("gram", "")
                .replaceAll("\\s+", " ");
    }

    public static EntityModel<FoodItem> model() {
        return EntityModel.get(FoodItem.class);
    }
}

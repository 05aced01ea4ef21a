/*
 * Shows one eaten-food entry of the active meal plan, lets the user change only its quantity, and
 * recomputes calories, protein, fat and carbs from the linked food item as they type. onCreate
 * loads the entry by ITEM_ID, or builds a new one for the food item passed as SUB_ITEM_ID, then
 * writes the quantity into the field, which fires the text watcher. Each change runs
 * onTextChanged, which recomputes the entry through calcNutrient and refreshes the read-only
 * fields in updateView. In US and UK locales the field holds ounces while the entry stores grams,
 * so quantities are converted on load and in each recompute. Saving checks the quantity, saves the
 * entry and goes home.
 */
package gt.ingros.fatalien;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import gt.ingros.fatalien.db.Config;
import gt.ingros.fatalien.entity.FoodForDay;
import gt.ingros.fatalien.entity.FoodItem;
import gt.ingros.fatalien.entity.MealPlan;
import gt.ingros.fatalien.services.ConfirmDialog;
import gt.ingros.fatalien.services.H;
import gt.ingros.fatalien.services.MessageDialog;

import java.util.Locale;

public class FoodForDayActivity extends BaseActivity implements TextWatcher{

    /**
     * Converts typed ounces to grams in calcNutrient and stored grams back to ounces in onCreate.
     */
    private static final double GRAMS_PER_OUNCE = 28.34952;
    private EditText mFoodName;
    private EditText mQuantity;
    private EditText mCalories;
    private EditText mProtein;
    private EditText mFat;
    private EditText mCarbs;
    private TextView mServingUnit;
    private TextView mProteinUnit;
    private TextView mFatUnit;
    private TextView mCarbsUnit;
    /**
     * Request code for the food item editor; onActivityResult only reacts to results tagged with
     * it.
     */
    private final int CODE_FOOD_EDIT = 20482;

    private FoodForDay mFoodForDay;
    private MealPlan mMealPlan;

    /**
     * Read once in onCreate; every US/UK check in this class compares against it to choose ounces
     * over grams.
     */
    private Locale locale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_food_item);
        locale = getResources().getConfiguration().locale;
        mFoodName = findViewById(R.id.edit_food_name);
        mQuantity = findViewById(R.id.edit_serving_value);
        mCalories = findViewById(R.id.edit_calories);
        mProtein = findViewById(R.id.edit_protein);
        mFat = findViewById(R.id.edit_fat);
        mCarbs = findViewById(R.id.edit_carbs);
        mServingUnit = findViewById(R.id.txt_serving_unit);
        mProteinUnit = findViewById(R.id.txt_protein_unit);
        mFatUnit = findViewById(R.id.txt_fat_unit);
        mCarbsUnit = findViewById(R.id.txt_carbs_unit);

        mFoodName.setSingleLine(false);
        // Only the quantity stays editable; the name and nutrient fields just show computed
        // values.
        disableEditText(mFoodName);
        disableEditText(mCalories);
        disableEditText(mProtein);
        disableEditText(mFat);
        disableEditText(mCarbs);
        // Added before the quantity is set at the end of onCreate, so that setText already
        // triggers the first recompute.
        mQuantity.addTextChangedListener(this);

        int foodForDayId = H.getInt(getIntent(), "ITEM_ID");
        mMealPlan = MealPlan.findActiveByUserId(getCurrentUser().get_id());
        // No entry with that id means a new entry is built for the food item passed as
        // SUB_ITEM_ID.
        mFoodForDay = FoodForDay.model().findById(foodForDayId);
        if (mFoodForDay == null) {
            int foodItemId = H.getInt(getIntent(), "SUB_ITEM_ID");
            mFoodForDay = new FoodForDay(getApplicationContext());
            mFoodForDay.setMealPlanId(mMealPlan.get_id());
            mFoodForDay.setUserId(getCurrentUser().get_id());
            mFoodForDay.setCreatedDate(getTime().getTimeInMillis());
            mFoodForDay.setFoodItemId(foodItemId);
            // A 100-unit serving size starts at Config.DEFAULT_SERVING_VALUE, any other serving at
            // 1 serving; in US/UK both are then overridden by the ounce default.
            if (mFoodForDay.getFoodItem().isServingSize(100)) {
                mFoodForDay.setQuantity(Config.DEFAULT_SERVING_VALUE);
            } else {
                mFoodForDay.setQuantity(1);
            }
            if (locale.equals(Locale.US) || locale.equals(Locale.UK)) {
                mFoodForDay.setQuantity(Config.DEFAULT_SERVING_OZ_VALUE);
            }
            Integer userId = mFoodForDay.getFoodItem().getUserId();
            // The edit toolbar is offered only when the food item belongs to the current user; a
            // null owner counts as not owned.
            if (userId != null && userId.equals(getCurrentUser().get_id())) {
                initEditToolbar();
            } else {
                initBackToolbar();
            }
        } else {
            Integer userId = mFoodForDay.getFoodItem().getUserId();
            if (userId != null && userId.equals(getCurrentUser().get_id())) {
                initEditToolbar();
            } else {
                initBackToolbar(getString(R.string.title_update));
            }
            findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
            if (locale.equals(Locale.US) || locale.equals(Locale.UK)) {
                // Stored grams become whole ounces for display, e.g. 100 g / 28.34952 = 3.53,
                // rounded to 4; the text watcher then turns those 4 oz into round(113.4) = 113 g.
                mFoodForDay.setQuantity((int) Math.round(mFoodForDay.getQuantity() / GRAMS_PER_OUNCE));
            }
        }
        // Fires onTextChanged, which recomputes the nutrients and, in US/UK, turns the shown
        // ounces back into grams on the entry.
        mQuantity.setText(String.valueOf(mFoodForDay.getQuantity()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the fields on every return to the screen, including right after onCreate.
        updateView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CODE_FOOD_EDIT) {

            switch (resultCode) {
                case RESULT_OK: {
                    // Called with true after the food item was edited, before recomputing from the
                    // quantity as shown (the stored one is in grams in US/UK).
                    mFoodForDay.getFoodItem(true);
                    // Recomputes with the reloaded food item's values; the arguments do not matter
                    // because onTextChanged reads the field itself.
                    onTextChanged(mQuantity.getText(), 0, 0, 0);
                    updateView();

                    break;
                }
            }

        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads the field rather than s, so it can be called with dummy arguments; an empty field
        // counts as 0 and gives all-zero nutrients.
        String text = mQuantity.getText().toString().trim().replace(".",  "");
        calcNutrient(text.length() > 0 ? Integer.valueOf(text) : 0);
        updateView();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.btn_food_edit: {
                Intent intent = new Intent(this, FoodItemActivity.class);
                // The editor finds the food item by this id; its RESULT_OK comes back to
                // onActivityResult.
                intent.putExtra("ITEM_ID", mFoodForDay.getFoodItem().get_id());
                startActivityForResult(intent, CODE_FOOD_EDIT);
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save: {
                addFoodToMealPlan();
                break;
            }
            case R.id.btn_delete: {
                (new ConfirmDialog()).setMessage(getString(R.string.txt_delete_food_item)).setOnOkListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Deletes this entry, not the food item, then closes the screen.
                                mFoodForDay.delete();
                                finish();
                            }
                        }).show(getSupportFragmentManager());
                break;
            }
        }
    }

    /**
     * Blocks focus, typing and the cursor and drops the field background, leaving a plain
     * read-only value.
     */
    private void disableEditText(EditText editText) {
        editText.setFocusable(false);
        editText.setEnabled(false);
        editText.setCursorVisible(false);
        editText.setKeyListener(null);
        editText.setBackgroundColor(Color.TRANSPARENT);
    }

    private void updateView() {
        // One decimal in the default locale's format, with a decimal comma swapped for a dot, e.g.
        // 12,5 is shown as 12.5.
        mCalories.setText(String.format("%.1f", mFoodForDay.getCalories()).replaceAll(",", "."));
        mProtein.setText(String.format("%.1f", mFoodForDay.getProteins()).replaceAll(",", "."));
        mFat.setText(String.format("%.1f", mFoodForDay.getFats()).replaceAll(",", "."));
        mCarbs.setText(String.format("%.1f", mFoodForDay.getCarbs()).replaceAll(",", "."));
        mFoodName.setText(mFoodForDay.getFoodItem().getFoodName());
        if (mFoodForDay.getFoodItem().isServingSize(100)) {
            mServingUnit.setText(getString(R.string.txt_grams));
        } else {
            mServingUnit.setText(getString(R.string.txt_serving));
        }
        // Overrides the unit chosen above: in US/UK the quantity is always labelled in ounces.
        if (locale.equals(Locale.US) || locale.equals(Locale.UK)) {
            mServingUnit.setText(getResources().getString(R.string.tv_oz));
        }
    }

    /**
     * Scales the food item's per-serving values by the quantity and stores them, and the quantity
     * itself, on the entry. Example in US: 3 oz gives round(85.05) = 85 g, and a food with 250
     * kcal per 100 serving gives 250 × 85 / 100 = 212.5 kcal.
     */
    private void calcNutrient(int quantity) {
        double recalc = quantity * GRAMS_PER_OUNCE;

        if (locale.equals(Locale.US) || locale.equals(Locale.UK)){
            quantity = (int) Math.round(recalc);
        }

        FoodItem foodItem = mFoodForDay.getFoodItem();
        double value = (foodItem.getCalories() * quantity) / foodItem.getServingSize();
        mFoodForDay.setCalories(value);
        value = (foodItem.getProteins() * quantity) / foodItem.getServingSize();
        mFoodForDay.setProteins(value);
        value = (foodItem.getFats() * quantity) / foodItem.getServingSize();
        mFoodForDay.setFats(value);
        value = (foodItem.getCarbs() * quantity) / foodItem.getServingSize();
        mFoodForDay.setCarbs(value);
        // In US/UK this is the gram value, which is what save writes; onCreate turns it back into
        // ounces on the next load.
        mFoodForDay.setQuantity(quantity);
    }

    private void addFoodToMealPlan() {
        // Dots are dropped as in onTextChanged.
        String text = mQuantity.getText().toString().trim().replace(".",  "");
        int quantity = text.length() > 0 ? Integer.valueOf(text) : 0;
        String error = null;
        EditText input = null;
        // Zero or empty input shows an error and moves the keyboard to the quantity field instead
        // of saving.
        if (quantity <= 0) {
            error = getString(R.string.error_serving_size);
            input = mQuantity;
        } else {
            // Recomputed from the field right before saving so the stored entry matches what is
            // shown.
            calcNutrient(quantity);
            boolean isSaved = mFoodForDay.save();
            if (isSaved) {
                goHome();
            } else {
                error = getString(R.string.error_cant_add_to_meal_plan);
            }
        }
        if (error != null) {
            showKeyboard(input);
            new MessageDialog().setMessage(error).show(getSupportFragmentManager());
        }
    }

}

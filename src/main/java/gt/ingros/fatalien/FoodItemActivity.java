/*
 * Creates or edits a food item: its name and its calories, protein, fat and carbs per serving,
 * with the serving fixed at Config.DEFAULT_SERVING_VALUE. onCreate loads the item by ITEM_ID, or
 * makes a new one owned by the current user and named from the VALUE extra, then fills the fields
 * once through updateView. Saving copies the fields into the item, checks them in a fixed order
 * and on success returns RESULT_OK with the item's name as NAME and finishes; the first failed
 * check instead shows a message and focuses that field.
 */
package gt.ingros.fatalien;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import gt.ingros.fatalien.db.Config;
import gt.ingros.fatalien.entity.FoodItem;
import gt.ingros.fatalien.services.ConfirmDialog;
import gt.ingros.fatalien.services.DecimalDigitsInputFilter;
import gt.ingros.fatalien.services.H;
import gt.ingros.fatalien.services.MessageDialog;

import java.util.Locale;

public class FoodItemActivity extends BaseActivity {

    private EditText mFoodName;
    private EditText mServingValue;
    private EditText mCalories;
    private EditText mProtein;
    private EditText mFat;
    private EditText mCarbs;

    private TextView mServingUnit;
    private TextView mProteinUnit;
    private TextView mFatUnit;
    private TextView mCarbsUnit;

    private FoodItem mFoodItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_food_item);

        mFoodName = findViewById(R.id.edit_food_name);
        mFoodName.requestFocus();
        mServingValue = findViewById(R.id.edit_serving_value);
        mCalories = findViewById(R.id.edit_calories);
        mProtein = findViewById(R.id.edit_protein);
        mFat = findViewById(R.id.edit_fat);
        mCarbs = findViewById(R.id.edit_carbs);
        mServingUnit = findViewById(R.id.txt_serving_unit);
        mProteinUnit = findViewById(R.id.txt_protein_unit);
        mFatUnit = findViewById(R.id.txt_fat_unit);
        mCarbsUnit = findViewById(R.id.txt_carbs_unit);

        // Only the calorie field gets a decimal number keyboard here; all four nutrient fields get
        // the same digit filter with arguments 5 and 1.
        mCalories.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        mCalories.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(5, 1)});
        mProtein.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(5, 1)});
        mFat.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(5, 1)});
        mCarbs.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(5, 1)});

        int itemId = H.getInt(getIntent(), "ITEM_ID");
        // No item with that id means a new item is built; it is written only when
        // addFoodToDatabase saves it.
        mFoodItem = FoodItem.model().findById(itemId);
        if (mFoodItem == null) {
            initBackToolbar();
            String foodName = H.getString(getIntent(), "VALUE");
            mFoodItem = new FoodItem(getApplicationContext());
            mFoodItem.setUserId(getCurrentUser().get_id());
            mFoodItem.setFoodName(foodName);
        } else {
            initBackToolbar(getString(R.string.title_update));
        }

        // The serving value cannot be edited, so the serving check in addFoodToDatabase always
        // tests this default.
        disableEditText(mServingValue);
        mServingValue.setText(String.valueOf(Config.DEFAULT_SERVING_VALUE));
        // Filled once here, so typed values survive a pause; a recreated screen restores them
        // after this.
        updateView();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save: {
                addFoodToDatabase();
                break;
            }
            case R.id.btn_delete: {
                (new ConfirmDialog()).setMessage(getString(R.string.txt_delete_food_item)).setOnOkListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Deletes the food item itself, then closes without setting a
                                // result.
                                mFoodItem.delete();
                                finish();
                            }
                        }).show(getSupportFragmentManager());
                break;
            }
        }
    }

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
        mCalories.setText(String.format("%.1f", mFoodItem.getCalories()).replaceAll(",", "."));
        mProtein.setText(String.format("%.1f", mFoodItem.getProteins()).replaceAll(",", "."));
        mFat.setText(String.format("%.1f", mFoodItem.getFats()).replaceAll(",", "."));
        mCarbs.setText(String.format("%.1f", mFoodItem.getCarbs()).replaceAll(",", "."));
        mFoodName.setText(mFoodItem.getFoodName());
        // The unit reads grams only for a 100-unit serving size, otherwise serving.
        if (mFoodItem.isServingSize(100)) {
            mServingUnit.setText(getString(R.string.txt_grams));
        } else {
            mServingUnit.setText(getString(R.string.txt_serving));
        }
    }

    private void addFoodToDatabase() {
        String text = mServingValue.getText().toString().trim();
        // Empty text counts as 0, which fails the serving check below.
        int gram = text.length() > 0 ? Integer.valueOf(text) : 0;
        String foodName = mFoodName.getText().toString().trim();
        mFoodItem.setFoodName(foodName);
        // The service name is derived from the trimmed name and saved together with it.
        mFoodItem.setServiceName(FoodItem.toServiceName(foodName));
        mFoodItem.setCalories(H.getDouble(mCalories));
        mFoodItem.setProteins(H.getDouble(mProtein));
        mFoodItem.setFats(H.getDouble(mFat));
        mFoodItem.setCarbs(H.getDouble(mCarbs));

        Locale locale  = getResources().getConfiguration().locale;
        // US/UK items are tagged with locale en; in other locales the item's locale is left as it
        // is.
        if (locale.equals(Locale.US) || locale.equals(Locale.UK)){
            mFoodItem.setLocale("en");
        }

        String error = null;
        EditText input = null;
        // Checks stop at the first failure in this order: empty name, serving not positive,
        // calories not positive, then negative protein, fat or carbs; zero is accepted for the
        // last three.
        if (mFoodItem.getFoodName().length() <= 0) {
            error = getString(R.string.error_food_name);
            input = mFoodName;
        } else if (gram <= 0) {
            error = getString(R.string.error_serving_size);
            input = mServingValue;
        } else if (mFoodItem.getCalories() <= 0) {
            error = getString(R.string.error_calorie);
            input = mCalories;
        } else if (mFoodItem.getProteins() < 0) {
            error = getString(R.string.error_protein);
            input = mProtein;
        } else if (mFoodItem.getFats() < 0) {
            error = getString(R.string.error_fat);
            input = mFat;
        } else if (mFoodItem.getCarbs() < 0) {
            error = getString(R.string.error_carbs);
            input = mCarbs;
        } else {
            boolean isSaved = mFoodItem.save();
            if (isSaved) {
                // FoodForDayActivity reacts to RESULT_OK by reloading its food item.
                Intent intent = new Intent();
                intent.putExtra("NAME", mFoodItem.getFoodName());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
        // Each failed check sets both values; the keyboard opens on that field before the message
        // appears.
        if (error != null && input != null) {
            showKeyboard(input);
            new MessageDialog().setMessage(error).show(getSupportFragmentManager());
        }
    }

}

package gt.ingros.fatalien;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import gt.ingros.fatalien.db.Config;
import gt.ingros.fatalien.entity.MealPlan;
import gt.ingros.fatalien.entity.User;
import gt.ingros.fatalien.services.ConfirmDialog;
import gt.ingros.fatalien.services.H;

/**
 * Display personalize setting for each user, suggest meal parameters
 * User can edit and save other values
 */
public class SettingResultsActivity extends BaseActivity {

    /**
     * Calories must be strictly above this value: saveMealPlan rejects exactly 700 as well as
     * anything lower.
     */
    public static final double MIN_DAILY_CALORIES = 700D; // Min daily calories value

    private EditText mProtein;
    private EditText mFat;
    private EditText mCarbs;
    private EditText mCalories;
    private MealPlan mMealPlan;


    /**
     * Initialize view objects
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_results);

        initBackToolbar();

        mCalories = findViewById(R.id.edit_calories);
        mProtein = findViewById(R.id.edit_protein);
        mFat = findViewById(R.id.edit_fat);
        mCarbs = findViewById(R.id.edit_carbs);

        User user = getCurrentUser();
        if(user != null) {
            // An existing active plan is reused as is; only a newly created plan gets the
            // suggested calories from the user profile.
            mMealPlan = MealPlan.findActiveByUserId(user.get_id());
            if(mMealPlan == null) {
                mMealPlan = new MealPlan(getApplicationContext());
                mMealPlan.setUserId(user.get_id());

                // suggested settings
                mMealPlan.setCalories(user.getDefaultCaloriesValue());
            }
        }
    }

    /**
     * Update view each time.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // MODE 1 is sent by SettingsActivity only when the user was just inserted. The user is
        // then reloaded and the suggested calories are recomputed. Any other mode keeps the plan's
        // current calories.
        int request = H.getInt(getIntent(), "MODE");
        if(request == 1) {
            User user = getUser(true); // update user cache
            mMealPlan.setCalories( user.getDefaultCaloriesValue() );
        }
        updateView();
    }

    /**
     * Click event handler
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_recalculate: {
                Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
                // CLEAR_TOP returns to the SettingsActivity already in the back stack instead of
                // stacking a new one on top.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                break;
            }
            case R.id.btn_ok: {
                updateEntity();
                saveMealPlan();
                break;
            }
        }
    }

    /**
     * Show MealPlan settings to fields
     */
    private void updateView() {
        mCalories.setText(mMealPlan.getCaloriesFormat());
        mProtein.setText(String.valueOf(mMealPlan.getProteinsP()));
        mFat.setText(String.valueOf(mMealPlan.getFatP()));
        mCarbs.setText(String.valueOf(mMealPlan.getCarbsP()));
    }

    /**
     * Write changes to MealPlan entity;
     */
    private void updateEntity() {
        // The percent fields hold whole numbers, and each is stored as a fraction: 20 becomes 0.2.
        // An empty field counts as 0 and goes through the checks in saveMealPlan.
        mMealPlan.setCalories( H.getDouble(mCalories) );

        int proteins = (int) H.getDouble(mProtein);
        mMealPlan.setProteins( proteins / 100D);

        int carbs = (int) H.getDouble(mCarbs);
        mMealPlan.setCarbs( carbs / 100D);

        int fats = (int) H.getDouble(mFat);
        mMealPlan.setFats( fats / 100D);
    }

    /**
     * Save meal plan entity to database and go to home activity if everything is good.
     * If some error check what exactly and break saving then show pop up window with error message.
     */
    private void saveMealPlan() {
        String error = null;
        EditText input = null;

        // Checks run in order and stop at the first failure, so only one error dialog appears and
        // calories are reported before the nutrient split.
        if( mMealPlan.getCalories() <= MIN_DAILY_CALORIES ) {
            error =  String.format(getString(R.string.error_calories_grate_then), MIN_DAILY_CALORIES);
            input = mCalories;

        } else if ( Math.round(mMealPlan.getSumOfPortion() * 100) != 100) {
            // The three fractions must add up to 1, shown to the user as 100 percent; they are
            // compared as whole percents, since 0.1 + 0.69 + 0.21 is not exactly 1 in floating
            // point. The protein field is the one focused for this error.
            error = String.format(getString(R.string.error_portion_equal), 100);
            input = mProtein;

        } else {
            // Marking the plan active before saving lets findActiveByUserId find it, so
            // SplashActivity routes straight to HomeActivity on later launches.
            mMealPlan.setActive(true);
            mMealPlan.save();

            // Finish the process
            goHome();
        }

        if(error != null && input != null) {

            // A final copy is needed so both anonymous listeners can capture the field.
            final EditText focusEdit = input;

            new ConfirmDialog()
                .setOptions(error, getString(R.string.btn_edit), getString(R.string.btn_reset))
                .setOnCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The reset button restores defaults for whichever field failed. Calories
                        // come from the profile; the split is 20/50/30 protein/carbs/fat, which
                        // sums to 1.
                        switch (focusEdit.getId()) {
                            case R.id.edit_calories:
                                mMealPlan.setCalories( getCurrentUser().getDefaultCaloriesValue() );
                                break;

                            case R.id.edit_protein:
                                mMealPlan.setProteins(Config.DEFAULT_PROTEIN);
                                mMealPlan.setCarbs(Config.DEFAULT_CARBS);
                                mMealPlan.setFats(Config.DEFAULT_FATS);
                                break;
                        }

                        updateView();
                        showKeyboard(focusEdit);
                    }
                })
                .setOnOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showKeyboard(focusEdit);
                    }
                })
                .show(getSupportFragmentManager());
        }
    }

}

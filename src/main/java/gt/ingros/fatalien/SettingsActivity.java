/*
 * Edits a user's profile (gender, sport load, goal, age, weight, height and language), saves it,
 * then opens SettingResultsActivity. onCreate loads the user whose id is stored in the session
 * under "user_token", or builds a new one. onResume fills the fields through updateView, and the
 * OK click copies them back through updateEntity before saving. The user keeps weight in kilograms
 * and height in centimeters. The display units live in shared preferences and in mWeightUnits and
 * mHeightUnits, and setWeightAndHeightValues changes them when a picker reports a value.
 */
package gt.ingros.fatalien;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import gt.ingros.fatalien.db.Config;
import gt.ingros.fatalien.entity.User;
import gt.ingros.fatalien.services.MessageDialog;
import gt.ingros.fatalien.services.PickerFragment;
import gt.ingros.fatalien.services.Session;

public class SettingsActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Name of the shared preferences file that holds the two unit keys below. The units are read
     * in onCreate and updateView and written in updateEntity.
     */
    public static final String APP_PREFS = "preferences";
    public static final String HEIGHT_UNITS_PREFS = "units_prefs_H";
    public static final String WEIGHTS_UNITS_PREFS = "units_prefs_W";
    /**
     * Measure tags handed to PickerFragment and matched in setWeightAndHeightValues. They also
     * become label text there, as in "Height, cm".
     */
    public static final String SETTINGS_ACTIVITY_HEIGHT = "Height";
    public static final String SETTINGS_ACTIVITY_WEIGHT = "Weight";

    private RadioGroup mGender;
    private RadioGroup mSportLoad;
    private RadioGroup mGoal;
    private Spinner mLanguage;
    private EditText mWeight;
    private EditText mHeight;
    private EditText mAge;
    /**
     * Height in centimeters, the value updateEntity writes to the user. It stays 170 until the
     * stored height or a picker replaces it.
     */
    private int mValHeight = 170;
    /**
     * Null means no height unit has been chosen yet, so the height field shows the user's own
     * height format.
     */
    private String mHeightUnits = null;
    private String mWeightUnits;
    private User mUser;
    private double mValWeight;
    private TextView mWeightTV;
    private TextView mHeightTV;

    /**
     * Initialize view values...
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mGender = findViewById(R.id.radio_gender);
        mSportLoad = findViewById(R.id.radio_sport_load);
        mGoal = findViewById(R.id.radio_goal);
        mLanguage = findViewById(R.id.spinner_language);
        mLanguage.setOnItemSelectedListener(this);

        mAge = findViewById(R.id.edit_age);
        mWeight = findViewById(R.id.edit_weight);
        mHeight = findViewById(R.id.edit_height);
        mWeightTV = findViewById(R.id.tv_weight);
        mHeightTV = findViewById(R.id.tv_height);

        SharedPreferences sp = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
        mHeightUnits = sp.getString(HEIGHT_UNITS_PREFS, null);
        mWeightUnits = sp.getString(WEIGHTS_UNITS_PREFS, null);

        // Append the saved unit to each label, as in "Weight, lbs". Without a saved unit the label
        // keeps its layout text.
        if(mHeightUnits != null) {
            mHeightTV.setText(getResources().getString(R.string.tv_height) + ", " + mHeightUnits);
        }
        if (mWeightUnits != null) {
            mWeightTV.setText(getResources().getString(R.string.tv_weight) + ", " + mWeightUnits);
        }

        mWeight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no unit chosen yet, the weight picker opens in kilograms.
                if (mWeightUnits == null) {
                    mWeightUnits = getResources().getString(R.string.txt_unit_kg);
                    mValWeight = Config.DEFAULT_WEIGHT;
                }
                // The picker starts from the number now in the field, which updateView fills in
                // the chosen unit.
                mValWeight = Double.parseDouble(mWeight.getText().toString());
                PickerFragment.newInstance(SETTINGS_ACTIVITY_WEIGHT, mValWeight, mWeightUnits).show(getFragmentManager(), null);

            }
        });


        mHeight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no unit chosen yet, the picker opens in centimeters at 170. Otherwise it
                // starts from mValHeight, which is in centimeters even when inches are shown.
                if (mHeightUnits == null) {
                    mHeightUnits = getResources().getString(R.string.txt_unit_cm);
                    mValHeight = 170;
                }
                PickerFragment.newInstance(SETTINGS_ACTIVITY_HEIGHT, mValHeight, mHeightUnits).show(getFragmentManager(), null);
            }
        });

        // Locales adapter
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.locales, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mLanguage.setAdapter(adapter);

        // A stored id with no matching user gives a blank user and the plain toolbar without a
        // back button.
        int userId = Session.getInt(this, "user_token");
        mUser = User.model().findById(userId);
        if(mUser == null) {
            mUser = new User(this);

            // Support action bar
            Toolbar toolbar = findViewById(R.id.app_toolbar);
            setSupportActionBar(toolbar);
        } else {
            // Custom back button
            initBackToolbar();
            // The stored height, which updateEntity writes back unless the picker changes it.
            mValHeight = (int) Math.round(mUser.getHeight());
        }
    }

    /**
     * Update view each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateView();
    }

    /**
     * Click event handler
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok: {
                updateEntity();
                // On success the results screen opens. If this save inserted the user, the new id
                // becomes the session's user_token. MODE 1 then makes SettingResultsActivity
                // reload the user and reset the suggested calories in onResume, and NO_HISTORY
                // keeps that screen off the back stack once it is left.
                boolean isSaved = mUser.save();
                if (isSaved) {
                    Intent i = new Intent(this, SettingResultsActivity.class);
                    if( mUser.isInserted() ) {
                        Session.setInt(getApplicationContext(), "user_token", mUser.get_id());
                        i.putExtra("MODE", 1);
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    }
                    startActivity(i);

                } else {
                    new MessageDialog()
                            .setOptions(getString(R.string.error_cant_save_profile), null)
                            .show(getSupportFragmentManager());
                }
                break;
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position is stored as the locale. updateView selects the spinner by
        // getLocaleIndex, so both use the same index.
        mUser.setLocale(position); // set locale value
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Show user settings information
     */
    private void updateView() {

        // A value that matches no case leaves the group's current check as it is; the same holds
        // for the two switches below.
        switch( mUser.getGender() ) {
            case User.GENDER_MALE:
                mGender.check(R.id.btn_male);
                break;

            case User.GENDER_FEMALE:
                mGender.check(R.id.btn_female);
                break;
        }

        switch( mUser.getSportActivity() ) {
            case User.SPORT_ACTIVITY_NONE:
                mSportLoad.check(R.id.btn_none);
                break;

            case User.SPORT_ACTIVITY_1_3_times:
                mSportLoad.check(R.id.btn_1_3_times);
                break;

            case User.SPORT_ACTIVITY_4_5_times:
                mSportLoad.check(R.id.btn_4_5_times);
                break;

            case User.SPORT_ACTIVITY_6_7_times:
                mSportLoad.check(R.id.btn_6_7_times);
                break;

            case User.SPORT_ACTIVITY_TWICE:
                mSportLoad.check(R.id.btn_twice_day);
                break;
        }

        switch( mUser.getBodyGoal() ) {
            case User.GOAL_LOSE_WEIGHT:
                mGoal.check(R.id.btn_lose_weight);
                break;

            case User.GOAL_REMAIN_WEIGHT:
                mGoal.check(R.id.btn_remain_weight);
                break;

            case User.GOAL_GAIN_WEIGHT:
                mGoal.check(R.id.btn_gain_weight);
                break;
        }

        mAge.setText(mUser.getAgeFormat());

        // read temporary values about height and weight
        SharedPreferences sp = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
        mHeightUnits = sp.getString(HEIGHT_UNITS_PREFS, null);
        // Weight units default to kilograms here, so mWeightUnits is non-null by the time
        // updateEntity compares it after onResume.
        mWeightUnits = sp.getString(WEIGHTS_UNITS_PREFS, getResources().getString(R.string.txt_unit_kg));

        //check weight units
        if(mWeightUnits.equals(getResources().getString(R.string.txt_unit_lbs))){
            // The user weight is in kilograms, so 70 kg shows as about 154.32 lbs, written
            // unrounded.
            mWeight.setText(String.valueOf(mUser.getWeight() * 2.20462262));
        } else {
            // Commas become dots so the text parses with Double.parseDouble in updateEntity and in
            // the weight picker, turning 70,5 into 70.5.
            mWeight.setText(mUser.getWeightFormat().replaceAll(",", "."));
        }

        mHeight.setText(mUser.getHeightFormat());
        mLanguage.setSelection(mUser.getLocaleIndex()); // language value

        if(mHeightUnits != null) {
            if (mHeightUnits.equals(getResources().getString(R.string.txt_unit_in))) {
                // Feet and inches come from mValHeight, not the stored height. 170 cm is 66.93 in,
                // so ft is 5 and in is round(6.93), which is 7, shown as 5' 7".
                int ft = (int)(mValHeight * 0.3937 / 12);
                int in = (int) Math.round(mValHeight * 0.3937 - ft * 12);
                mHeight.setText(ft + "\' " + in + "\"");
            } else {
                mHeight.setText(mUser.getHeightFormat());
            }
        }
    }

    /**
     * Write changes to User entity;
     */
    private void updateEntity() {
        // An unchecked group returns -1, which matches no case, so that user field keeps its
        // value; the same holds for the two switches below.
        switch( mGender.getCheckedRadioButtonId() ) {
            case R.id.btn_male:
                mUser.setGender(User.GENDER_MALE);
                break;
            case R.id.btn_female:
                mUser.setGender(User.GENDER_FEMALE);
                break;
        }
        switch( mSportLoad.getCheckedRadioButtonId() ) {
            case R.id.btn_none:
                mUser.setSportActivity(User.SPORT_ACTIVITY_NONE);
                break;
            case R.id.btn_1_3_times:
                mUser.setSportActivity(User.SPORT_ACTIVITY_1_3_times);
                break;
            case R.id.btn_4_5_times:
                mUser.setSportActivity(User.SPORT_ACTIVITY_4_5_times);
                break;
            case R.id.btn_6_7_times:
                mUser.setSportActivity(User.SPORT_ACTIVITY_6_7_times);
                break;
            case R.id.btn_twice_day:
                mUser.setSportActivity(User.SPORT_ACTIVITY_TWICE);
                break;
        }
        switch( mGoal.getCheckedRadioButtonId() ) {
            case R.id.btn_lose_weight:
                mUser.setBodyGoal(User.GOAL_LOSE_WEIGHT);
                break;
            case R.id.btn_remain_weight:
                mUser.setBodyGoal(User.GOAL_REMAIN_WEIGHT);
                break;
            case R.id.btn_gain_weight:
                mUser.setBodyGoal(User.GOAL_GAIN_WEIGHT);
                break;
        }
        // The age field must hold an integer, because parseInt throws NumberFormatException for
        // any other text.
        mUser.setAge( Integer.parseInt(mAge.getText().toString()) );

        //check weight units
        if(mWeightUnits.equals(getResources().getString(R.string.txt_unit_lbs))){
            // Pounds are turned back into kilograms, so 154.32 lbs stores about 70.0.
            mUser.setWeight(Double.parseDouble(mWeight.getText().toString()) * 0.45359237 );
        } else {
            mUser.setWeight(Double.parseDouble(mWeight.getText().toString()));
        }

        // Height is stored in centimeters whatever unit is displayed.
        mUser.setHeight((double)mValHeight);

        // write temporary values about height and weight
        SharedPreferences sp = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The units are persisted so that onCreate and updateView show the same units next time;
        // apply writes them in the background.
        editor.putString(WEIGHTS_UNITS_PREFS, mWeightUnits);
        editor.putString(HEIGHT_UNITS_PREFS, mHeightUnits);
        editor.apply();

    }

    /**
     * set values to appropriate TextView and EditText objects
     * according selected units and user preferences
     * @param firstValue whole part (meters or feet for height)
     * @param secondValue fractional part (centimeters or inches for height)
     * @param units selected units
     * @param measure weight or height
     */
    public void setWeightAndHeightValues(int firstValue, int secondValue, String units, String measure){
        if(measure.equals(SETTINGS_ACTIVITY_WEIGHT)) {
            // Weight arrives as whole and fractional digits joined by a dot, so 70 and 5 give
            // 70.5. The new unit decides whether updateEntity converts the value from pounds.
            mWeight.setText(firstValue+"."+secondValue);
            mWeightTV.setText(measure+", "+units);
            mWeightUnits = units;
        } else {
            // Centimeter height arrives as meters and centimeters, so 1 and 75 give 175. Feet and
            // inches are turned into centimeters: 5 and 9 give 69 in, which is 175.26 cm, rounded
            // to 175, while the field shows 5' 9".
            if(units.equals(getResources().getString(R.string.txt_unit_cm))){
                 mValHeight = firstValue*100+secondValue;
                mHeight.setText(String.valueOf(mValHeight));
            } else {
                mValHeight = (int)Math.round((firstValue*12+secondValue)*2.54);
                mHeight.setText(firstValue+"\' "+secondValue+"\"");
            }
            mHeightTV.setText(measure+", "+units);
            mHeightUnits = units;
        }
    }

 }

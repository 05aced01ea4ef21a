/*
 * Abstract base activity that loads the entity model on creation and keeps a session-stored "time"
 * value, truncated to midnight, as the day the screens work on. When the application's
 * wasInBackground flag is set on resume, that stored day resets to today. onPause starts the
 * application's transition timer and onResume stops it. Each init*Toolbar method records a toolbar
 * type that onCreateOptionsMenu later uses to pick a menu, so subclasses must call one before the
 * menu is built. The current user is cached in a static field shared by all subclasses.
 */
package gt.ingros.fatalien;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import gt.ingros.fatalien.db.EntityModel;
import gt.ingros.fatalien.entity.User;
import gt.ingros.fatalien.services.MessageDialog;
import gt.ingros.fatalien.services.Session;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class BaseActivity extends AppCompatActivity {

    public static final int TOOLBAR_HOME = 100;
    public static final int TOOLBAR_BACK = 101;
    public static final int TOOLBAR_EDIT = 102;

    /**
     * Static, so one cached user serves every activity. It is replaced only when it is null or a
     * reload is requested.
     */
    private static User mUser;
    /**
     * Stays 0 until an init*Toolbar method runs. With 0 no menu case matches, so no menu is
     * inflated, though true is still returned.
     */
    private int mToolBarType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //sets de app context to entity model
        EntityModel.init(this.getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();

        FatAlienApplication theApp = (FatAlienApplication) getApplication();
        // Returning from the background stores today's midnight. For example, resuming at 15:42
        // stores 00:00 of the same day, so a past day picked earlier is dropped.
        if(theApp.wasInBackground){
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Session.setLong(this, "time",  calendar.getTimeInMillis());
        }
        // Pairs with startActivityTransitionTimer in onPause and runs whether or not the app was
        // in the background.
        theApp.stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((FatAlienApplication) getApplication()).startActivityTransitionTimer();
    }

    public void initBackToolbar(){
        initBackToolbar(null);
    }

    public void initBackToolbar(String viewName){
        // The type is set before the toolbar lookup, so the back menu is still chosen when the
        // layout has no app_toolbar.
        mToolBarType = TOOLBAR_BACK;
        Toolbar appToolBar = findViewById(R.id.app_toolbar);
        if(appToolBar != null) {
            if(viewName != null){
                appToolBar.setTitle(viewName);
            }

            setSupportActionBar(appToolBar);
            //noinspection ConstantConditions
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void initEditToolbar() {
        initEditToolbar(null);
    }

    public void initEditToolbar(String viewName) {
        mToolBarType = TOOLBAR_EDIT;
        Toolbar appToolBar = findViewById(R.id.app_toolbar);
        if(appToolBar != null){
            if(viewName != null){
                appToolBar.setTitle(viewName);
            }

            setSupportActionBar(appToolBar);
            //noinspection ConstantConditions
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void initHomeToolbar(){
        initHomeToolbar(true);
    }

    public void initHomeToolbar(boolean enabled){
        mToolBarType = TOOLBAR_HOME;
        Toolbar appToolBar = findViewById(R.id.app_toolbar);

        if(appToolBar != null){
            // The title is the stored session day in the device's date format, not necessarily the
            // current date. It gets the txt_today wording only when that day matches today.
            DateFormat df = android.text.format.DateFormat.getDateFormat(this);
            String todayText = df.format(new Date(getTime().getTimeInMillis()));

            if(isToday()){
                todayText = String.format(getString(R.string.txt_today), todayText);
            }

            appToolBar.setTitle(todayText);
            setSupportActionBar(appToolBar);

            //noinspection ConstantConditions
            getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        switch (mToolBarType){
            case TOOLBAR_BACK:
                getMenuInflater().inflate(R.menu.menu_back, menu);
                break;

            case TOOLBAR_EDIT:
                getMenuInflater().inflate(R.menu.menu_edit, menu);
                break;
            case TOOLBAR_HOME:
                getMenuInflater().inflate(R.menu.menu_home, menu);
                break;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.btn_settings:
                startActivity(new Intent(this, SettingResultsActivity.class));
                break;

            case R.id.btn_calendar:
                // Pressing calendar while already on CalendarActivity does nothing, so no second
                // copy is stacked.
                if(!(this instanceof CalendarActivity)) {
                    startActivity(new Intent(this, CalendarActivity.class));
                }

                break;
            case android.R.id.home:
                finish();
                break;
        }

        // Every item, handled or not, still goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    protected User getCurrentUser(){
        return getUser(false);
    }

    protected User getUser(boolean reload){
        // The user id comes from the session's "user_token". If no user matches, a MessageDialog
        // is set up whose click finishes this activity, and null is returned. The cache stays
        // null, so the next call looks the user up again.
        if(mUser == null || reload){
            int userID = Session.getInt(this, "user_token");
            mUser = User.model().findById(userID);

            if(mUser == null){
                new MessageDialog().setOptions(getString(R.string.error_user_identification), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        }

        return mUser;
    }

    protected void goHome(){
        Intent i = new Intent(getApplicationContext(), HomeActivity.class);
        // These flags clear the whole task so HomeActivity becomes its only activity, and finish
        // also ends this one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(i);
        finish();
    }

    protected Calendar getTime(){
        Calendar calendar = Calendar.getInstance();

        Long time = Session.getLong(this, "time");
        // Only a positive stored value replaces the current time. Either way the result is cut to
        // midnight.
        if(time > 0){
            calendar.setTimeInMillis(time);
        }

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    protected boolean isToday(){
        Calendar calendar = getTime();
        Calendar today = Calendar.getInstance();

        // Year, month and day are compared field by field, so the time of day on either side never
        // affects the result.
        return (today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
                today.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
                today.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH));
    }

    protected void showKeyboard(EditText input){
        if(input != null){
            // Selecting all the text means the first keystroke replaces the existing value.
            input.selectAll();
            input.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // showSoftInput leaves an open keyboard open.
            imm.showSoftInput(input, InputMethodManager.SHOW_FORCED);
        }
    }
}

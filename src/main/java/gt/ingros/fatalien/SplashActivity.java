/*
 * Shows the splash layout, then, on a background thread, records the launch time, opens the
 * database and waits one second. It then routes by stored state: with no user for the session id
 * it opens SettingsActivity, a user without an active meal plan goes to SettingResultsActivity,
 * and any other user goes to HomeActivity.
 */
package gt.ingros.fatalien;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import gt.ingros.fatalien.db.EntityModel;
import gt.ingros.fatalien.entity.MealPlan;
import gt.ingros.fatalien.entity.User;
import gt.ingros.fatalien.services.Session;

/**
 * Splash screen
 */
public class SplashActivity extends Activity {

    /**
     * Start new thread
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle(null);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // Database setup and the one-second wait run off the main thread, so the splash layout can
        // draw. An interrupted sleep just moves on to routing.
        new Thread() {
            public void run() {
                // Remember launch time
                Session.setLong(SplashActivity.this, "time", System.currentTimeMillis());

                // Open database
                EntityModel.init( getApplicationContext() );

                // Sleep thread for 1 second
                try { Thread.sleep(1000); }
                catch (InterruptedException ex) {}

                int userId = Session.getInt(SplashActivity.this, "user_token");
                User user = User.model().findById(userId);
                Intent i;

                if( user != null ) {
                    MealPlan mealPlan = MealPlan.findActiveByUserId(userId);
                    if(mealPlan != null) {
                        i = new Intent(SplashActivity.this, HomeActivity.class);
                    } else {
                        i = new Intent(SplashActivity.this, SettingResultsActivity.class);
                    }

                } else {
                    i = new Intent(SplashActivity.this, SettingsActivity.class);
                }

                startActivity(i);

                // Finishing removes the splash screen from the back stack.
                SplashActivity.this.finish(); // finish this activity
            }
        }.start();
    }
}

/*
 * Starts two analytics libraries when the app is created, and keeps a wasInBackground flag driven
 * by a timer. startActivityTransitionTimer schedules a task that sets the flag after 2000 ms.
 * stopActivityTransitionTimer cancels any pending task and clears the flag, so the flag turns true
 * only when a start is not followed by a stop within that window.
 */
package gt.ingros.fatalien;

import android.support.multidex.MultiDexApplication;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;

import java.util.Timer;
import java.util.TimerTask;

public class FatAlienApplication extends MultiDexApplication
{
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    public boolean wasInBackground;
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    @Override
    public void onCreate()
    {
        super.onCreate();

        AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
        AppsFlyerLib.sendTracking(getApplicationContext());

        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
    }

    public void startActivityTransitionTimer()
    {
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask()
        {
            public void run()
            {
                // Runs on the Timer's own background thread, not on the main thread.
                FatAlienApplication.this.wasInBackground = true;
            }
        };

        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    public void stopActivityTransitionTimer()
    {
        if (this.mActivityTransitionTimerTask != null)
        {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null)
        {
            this.mActivityTransitionTimer.cancel();
        }

        this.wasInBackground = false;
    }
}

package gt.ingros.fatalien;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import gt.ingros.fatalien.db.DataBaseHelper;
import gt.ingros.fatalien.db.EntityModel;
import gt.ingros.fatalien.entity.MealPlan;
import gt.ingros.fatalien.entity.User;
import gt.ingros.fatalien.services.Session;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts as a fresh install in a fresh process: the device's Android/data folder is
 * made, and the singletons that a process would start without are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void freshInstall() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
        DataBaseHelper helper = (DataBaseHelper) staticField(DataBaseHelper.class, "mDataHelper").get(null);
        if (helper != null) {
            helper.close();
        }
        staticField(DataBaseHelper.class, "mDataHelper").set(null, null);
        ((Map<?, ?>) staticField(EntityModel.class, "mTables").get(null)).clear();
        staticField(BaseActivity.class, "mUser").set(null, null);
    }

    private static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Opens the database as the app does and stores a user, signed in, with an active plan.
     */
    protected User userWithPlan() {
        EntityModel.init(app);
        User user = new User(app);
        user.save();
        Session.setInt(app, "user_token", user.get_id());
        MealPlan plan = new MealPlan(app);
        plan.setUserId(user.get_id());
        plan.setCalories(2000D);
        plan.setActive(true);
        plan.save();
        return user;
    }

    protected Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }
}

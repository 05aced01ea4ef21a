/*
 * Starts SplashActivity under Robolectric and checks where it sends the user. On first start it
 * opens the profile screen, with bundled foods stored for both en and ru. A stored user without a
 * plan goes to the plan screen, and a user with an active plan goes home.
 */
package gt.ingros.fatalien;

import android.content.Intent;

import gt.ingros.fatalien.db.EntityModel;
import gt.ingros.fatalien.entity.FoodItem;
import gt.ingros.fatalien.entity.User;
import gt.ingros.fatalien.services.Session;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The launcher as a user starts it: the app's start command runs this class.
 */
public class StartTest extends AppTest {

    private String launch() throws InterruptedException {
        Robolectric.buildActivity(SplashActivity.class).create();
        Intent next = null;
        // The splash screen moves on later, so the next started intent is polled every 100 ms for
        // up to 10 s.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            next = nextStarted();
        }
        return next.getComponent().getClassName();
    }

    @Test
    public void firstStartOpensProfileWithBundledFoods() throws Exception {
        assertEquals(SettingsActivity.class.getName(), launch());
        assertTrue(FoodItem.model().count("locale = ?", new String[]{"en"}) > 0);
        assertTrue(FoodItem.model().count("locale = ?", new String[]{"ru"}) > 0);
    }

    @Test
    public void storedUserWithoutPlanOpensPlan() throws Exception {
        // A saved user with default values and a session token, but no plan.
        EntityModel.init(app);
        User user = new User(app);
        user.save();
        Session.setInt(app, "user_token", user.get_id());
        assertEquals(SettingResultsActivity.class.getName(), launch());
    }

    @Test
    public void userWithActivePlanOpensHome() throws Exception {
        userWithPlan();
        assertEquals(HomeActivity.class.getName(), launch());
    }
}

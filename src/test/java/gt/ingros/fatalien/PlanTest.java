/*
 * Drives SettingResultsActivity under Robolectric and checks how a daily plan is suggested, shown,
 * validated and saved. storedUser saves a profile and marks it as current in the session. open
 * then starts the screen in a given mode, and okWithError presses OK and returns the error dialog.
 * Saved plans are read back through MealPlan.findActiveByUserId. A final test checks the calorie
 * formula on User directly.
 */
package gt.ingros.fatalien;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import gt.ingros.fatalien.db.EntityModel;
import gt.ingros.fatalien.entity.MealPlan;
import gt.ingros.fatalien.entity.User;
import gt.ingros.fatalien.services.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PlanTest extends AppTest {

    private User storedUser() {
        // The database is set up before the User is built and saved.
        EntityModel.init(app);
        User user = new User(app);
        user.setGender(User.GENDER_MALE);
        user.setWeight(80.5);
        user.setHeight(182D);
        user.setAge(35);
        user.setSportActivity(User.SPORT_ACTIVITY_4_5_times);
        user.setBodyGoal(User.GOAL_GAIN_WEIGHT);
        user.save();
        // user_token in the session marks this user as the current one, which the plan screen
        // reads.
        Session.setInt(app, "user_token", user.get_id());
        return user;
    }

    /**
     * MODE chooses how the screen starts: 1 fills in a suggestion from the profile, and 0 shows
     * the stored plan, as the tests below show.
     */
    private SettingResultsActivity open(int mode) {
        Intent intent = new Intent(app, SettingResultsActivity.class).putExtra("MODE", mode);
        return Robolectric.buildActivity(SettingResultsActivity.class, intent).setup().get();
    }

    private static String text(SettingResultsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(SettingResultsActivity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * Presses OK and returns the error dialog that it shows.
     */
    private AlertDialog okWithError(SettingResultsActivity activity, String message) {
        activity.findViewById(R.id.btn_ok).performClick();
        // Drops the next started intent, if any, so later nextStarted calls see only newer ones.
        nextStarted();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void suggestedPlanIsSavedAndOpensHome() {
        User user = storedUser();
        SettingResultsActivity activity = open(1);
        // 3164 matches the male formula for 80.5 kg, 182 cm and 35 years (1847.65 × 1.55 + 300 for
        // gaining weight = 3163.86), rounded. The split starts at 20/30/50.
        assertEquals("3164", text(activity, R.id.edit_calories));
        assertEquals("20", text(activity, R.id.edit_protein));
        assertEquals("30", text(activity, R.id.edit_fat));
        assertEquals("50", text(activity, R.id.edit_carbs));
        activity.findViewById(R.id.btn_ok).performClick();

        Intent home = nextStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Together these flags make home the only screen in a fresh task, so Back does not return
        // to setup.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        MealPlan plan = MealPlan.findActiveByUserId(user.get_id());
        assertEquals(3164, plan.getCalories(), 1e-9);
        // Percents are stored as fractions, so 20 becomes 0.2.
        assertEquals(0.2, plan.getProteins(), 1e-9);
        assertEquals(0.3, plan.getFats(), 1e-9);
        assertEquals(0.5, plan.getCarbs(), 1e-9);
    }

    @Test
    public void storedPlanIsShownAndChanged() {
        User user = storedUser();
        MealPlan plan = new MealPlan(app);
        plan.setUserId(user.get_id());
        plan.setCalories(2500D);
        plan.setProteins(0.25);
        plan.setFats(0.25);
        plan.setActive(true);
        plan.save();

        SettingResultsActivity activity = open(0);
        assertEquals("2500", text(activity, R.id.edit_calories));
        // The stored 0.25 is shown as 25.
        assertEquals("25", text(activity, R.id.edit_protein));
        type(activity, R.id.edit_calories, "1800");
        type(activity, R.id.edit_protein, "30");
        type(activity, R.id.edit_fat, "20");
        activity.findViewById(R.id.btn_ok).performClick();
        MealPlan changed = MealPlan.findActiveByUserId(user.get_id());
        // The same id and a count of 1 show that OK updates the stored plan rather than adding
        // one.
        assertEquals(plan.get_id(), changed.get_id());
        assertEquals(1800, changed.getCalories(), 1e-9);
        assertEquals(0.3, changed.getProteins(), 1e-9);
        assertEquals(1, MealPlan.model().count());

        activity.findViewById(R.id.btn_recalculate).performClick();
        Intent profile = nextStarted();
        assertEquals(SettingsActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen is opened with CLEAR_TOP set.
        assertTrue((profile.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void lowCaloriesAreRefusedAndResetToTheSuggestion() {
        User user = storedUser();
        SettingResultsActivity activity = open(1);
        type(activity, R.id.edit_calories, "700");
        // 700 itself is refused, so the limit is strict.
        AlertDialog dialog = okWithError(activity, "Daily calories must be greater than 700.");
        assertEquals("Edit", dialog.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        // The positive button keeps the typed value so it can be edited.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        nextStarted();
        assertEquals("700", text(activity, R.id.edit_calories));

        // The negative button restores the suggested 3164 and saves nothing.
        okWithError(activity, "Daily calories must be greater than 700.")
                .getButton(Dialog.BUTTON_NEGATIVE).performClick();
        nextStarted();
        assertEquals("3164", text(activity, R.id.edit_calories));
        assertNull(MealPlan.findActiveByUserId(user.get_id()));
    }

    @Test
    public void percentsMustAddUpToHundred() {
        User user = storedUser();
        SettingResultsActivity activity = open(1);
        type(activity, R.id.edit_protein, "30");
        okWithError(activity, "Protein, fat and carbs must add up to 100%.")
                .getButton(Dialog.BUTTON_NEGATIVE).performClick();
        nextStarted();
        // Cancelling restores all three suggested percents, not only the edited one.
        assertEquals("20", text(activity, R.id.edit_protein));
        assertEquals("30", text(activity, R.id.edit_fat));
        assertEquals("50", text(activity, R.id.edit_carbs));
        assertNull(MealPlan.findActiveByUserId(user.get_id()));

        // A cleared field counts as 0.
        type(activity, R.id.edit_protein, "");
        // With protein empty the sum is 0 + 30 + 50 = 80, so the plan is refused.
        okWithError(activity, "Protein, fat and carbs must add up to 100%.");

        // Whole percents that add up to 100 pass, whatever their fractions sum to in floating point.
        type(activity, R.id.edit_protein, "10");
        type(activity, R.id.edit_fat, "69");
        type(activity, R.id.edit_carbs, "21");
        activity.findViewById(R.id.btn_ok).performClick();
        // Accepted, and stored as fractions.
        assertEquals(0.21, MealPlan.findActiveByUserId(user.get_id()).getCarbs(), 1e-9);
    }

    @Test
    public void calorieFormulaFollowsGenderActivityAndGoal() {
        User user = new User(app);
        // The defaults give 1403.06 × 1.375 − 300 = 1629.21: the same base as the next check, with
        // a 300 kcal cut.
        assertEquals(1629.21, user.getDefaultCaloriesValue(), 0.01);
        user.setSportActivity(User.SPORT_ACTIVITY_NONE);
        user.setBodyGoal(User.GOAL_REMAIN_WEIGHT);
        // No sport and keeping weight multiply the base by 1.2 with no offset.
        assertEquals(1403.06 * 1.2, user.getDefaultCaloriesValue(), 0.01);
        user.setSportActivity(User.SPORT_ACTIVITY_TWICE);
        user.setGender(User.GENDER_MALE);
        user.setBodyGoal(User.GOAL_GAIN_WEIGHT);
        // Male base for the default 60 kg, 170 cm and 30 years, about 1539.48; gaining weight adds
        // 300 on top.
        double male = 66.473 + 13.7516 * 60 + 5.0033 * 170 - 6.755 * 30;
        assertEquals(male * 1.9 + 300, user.getDefaultCaloriesValue(), 0.01);
        user.setSportActivity(User.SPORT_ACTIVITY_6_7_times);
        assertEquals(male * 1.725 + 300, user.getDefaultCaloriesValue(), 0.01);
    }
}

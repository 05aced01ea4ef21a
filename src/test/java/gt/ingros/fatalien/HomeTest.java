/*
 * Runs HomeActivity under Robolectric against a real database and checks the day screen: its
 * toolbar title, which fragment it shows, the food list, totals and macro bars, and its links to
 * other screens. The eat helper stores a FoodForDay under the plan field, so each test that calls
 * it first sets plan from the user AppTest's userWithPlan stores. Tests then build the activity
 * and read its views. Some tests keep an ActivityController so they can pause, change data or
 * wait, and resume.
 */
package gt.ingros.fatalien;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import gt.ingros.fatalien.entity.FoodForDay;
import gt.ingros.fatalien.entity.FoodItem;
import gt.ingros.fatalien.entity.MealPlan;
import gt.ingros.fatalien.entity.User;
import gt.ingros.fatalien.services.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {

    /**
     * Milliseconds in 24 hours; subtracting it from the current time moves an entry or the session
     * time to the previous day.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Active plan of the test's user; eat reads its id and user id, so it must be set before eat
     * is called.
     */
    private MealPlan plan;

    /**
     * Looks up the active plan for a user, here the one userWithPlan stored.
     */
    private MealPlan planOf(User user) {
        return MealPlan.findActiveByUserId(user.get_id());
    }

    /**
     * Stores an entry of the named bundled food for the day that holds time.
     */
    private FoodForDay eat(String food, int grams, long time) {
        // The name must match a stored food_name row; the item's nutrient values are per 100 g.
        FoodItem item = FoodItem.model().selectEntity("food_name = ?", new String[]{food});
        FoodForDay entry = new FoodForDay(app);
        entry.setFoodItemId(item.get_id());
        entry.setMealPlanId(plan.get_id());
        entry.setUserId(plan.getUserId());
        entry.setQuantity(grams);
        // Each value is scaled from its per-100 g figure: 300 g multiplies it by 3.
        entry.setCalories(item.getCalories() * grams / 100);
        entry.setProteins(item.getProteins() * grams / 100);
        entry.setFats(item.getFats() * grams / 100);
        entry.setCarbs(item.getCarbs() * grams / 100);
        // The created time decides which day's list and totals the entry belongs to.
        entry.setCreatedDate(time);
        entry.save();
        return entry;
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static String title(HomeActivity home) {
        return ((Toolbar) home.findViewById(R.id.app_toolbar)).getTitle().toString();
    }

    private static String date(HomeActivity home, long time) {
        return android.text.format.DateFormat.getDateFormat(home).format(new Date(time));
    }

    /**
     * Returns the fragment that fills the home container, so tests can tell the empty view from
     * the eaten list.
     */
    private static Fragment shown(HomeActivity home) {
        return home.getFragmentManager().findFragmentById(R.id.home_fragment);
    }

    @Test
    public void homeShowsTheDaysEntriesAndTotals() {
        plan = planOf(userWithPlan());
        eat("Chicken breast", 200, System.currentTimeMillis());
        FoodForDay rice = eat("Boiled rice", 300, System.currentTimeMillis());
        // Dated one day back, so it must stay out of today's list and totals.
        eat("Apple", 100, System.currentTimeMillis() - DAY);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("Today, " + date(home, System.currentTimeMillis()), title(home));
        assertTrue(shown(home) instanceof HomeEatenFragment);
        ListView list = home.findViewById(R.id.food_list);
        // Lets Robolectric lay out the rows; without it getChildAt has no rows to read.
        shadowOf(list).populateItems();
        // Two rows, because yesterday's apple is left out.
        assertEquals(2, list.getCount());
        // Row order is not assumed; the rice row is found by comparing entry ids.
        int riceRow = rice.get_id().equals(((FoodForDay) list.getItemAtPosition(0)).get_id()) ? 0 : 1;
        TextView row = (TextView) list.getChildAt(riceRow).findViewById(R.id.txt_calories);
        assertEquals("390 kcal", row.getText().toString());
        TextView name = (TextView) list.getChildAt(riceRow).findViewById(R.id.txt_food_name);
        assertEquals("Boiled rice", name.getText().toString());
        // 720 kcal counts only today's two entries; against the 2000 kcal plan shown on the plan
        // screen below, 720 / 2000 gives 36%.
        assertEquals("720 kcal", text(home, R.id.txt_total_calories));
        assertEquals("36%", text(home, R.id.txt_total_procent));
        assertEquals("70 of 89 g", text(home, R.id.txt_protein));
        assertEquals("8 of 66 g", text(home, R.id.txt_fat));
        assertEquals("84 of 250 g", text(home, R.id.txt_carbs));
        ProgressBar carbs = home.findViewById(R.id.carbs_progress);
        // The carbs bar takes the norm as its maximum and the grams eaten as its progress.
        assertEquals(250, carbs.getMax());
        assertEquals(84, carbs.getProgress());

        list.performItemClick(list.getChildAt(riceRow), riceRow, 0);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(FoodForDayActivity.class.getName(), open.getComponent().getClassName());
        // The detail screen gets the tapped entry's id in the ITEM_ID extra.
        assertEquals((int) rice.get_id(), open.getIntExtra("ITEM_ID", 0));
    }

    @Test
    public void firstEntryAndLastDeleteSwitchTheView() {
        plan = planOf(userWithPlan());
        // A controller keeps one activity alive, so pause and resume can follow the database
        // changes.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(shown(controller.get()) instanceof HomeEmptyFragment);
        // The entry changes while the activity is paused; on resume the home screen is expected to
        // reload the day and choose its fragment again.
        controller.pause();
        FoodForDay entry = eat("Milk", 200, System.currentTimeMillis());
        controller.resume();
        assertTrue(shown(controller.get()) instanceof HomeEatenFragment);
        controller.pause();
        entry.delete();
        controller.resume();
        assertTrue(shown(controller.get()) instanceof HomeEmptyFragment);
    }

    @Test
    public void menuOpensCalendarAndPlan() {
        userWithPlan();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.btn_calendar);
        assertEquals(CalendarActivity.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(home).clickMenuItem(R.id.btn_settings);
        Intent settings = nextStarted();
        assertEquals(SettingResultsActivity.class.getName(), settings.getComponent().getClassName());
        // The intent from the menu starts a new activity, so the plan screen can be checked with
        // the extras it was given.
        SettingResultsActivity results = Robolectric.buildActivity(SettingResultsActivity.class, settings).setup().get();
        assertEquals("2000", ((TextView) results.findViewById(R.id.edit_calories)).getText().toString());
    }

    @Test
    public void backgroundReturnsToToday() throws Exception {
        plan = planOf(userWithPlan());
        long yesterday = System.currentTimeMillis() - DAY;
        // The session's time value selects the day the home screen opens on.
        Session.setLong(app, "time", yesterday);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(date(controller.get(), yesterday), title(controller.get()));

        // A move to another screen and back within the grace period keeps the day.
        controller.pause();
        Thread.sleep(500);
        controller.resume();
        assertEquals(date(controller.get(), yesterday), title(controller.get()));

        controller.pause();
        // The pauses of 0.5 s and 2.5 s fall on either side of the grace period, so this one
        // resets the title to today.
        Thread.sleep(2500);
        controller.resume();
        assertEquals("Today, " + date(controller.get(), System.currentTimeMillis()), title(controller.get()));
    }

    @Test
    public void totalsPercentsAndBarPastTheNorm() {
        plan = planOf(userWithPlan());
        eat("Chicken breast", 300, System.currentTimeMillis());
        // Loads today's entries before the totals are read.
        plan.getFoodForDay(System.currentTimeMillis());
        // 93 g protein, 10.8 g fat: 414.78 and 97.2 kcal of 511.98.
        assertEquals(495, plan.getTotalCalories(), 1e-9);
        // 495 kcal against the 2000 kcal plan is 24.75%, shown as 25. The shares follow the
        // energies in the comment above: 414.78 / 511.98 ≈ 81% protein and 97.2 / 511.98 ≈ 19%
        // fat.
        assertEquals(25, plan.getTotalProcent());
        assertEquals(81, plan.getProcProteins());
        assertEquals(19, plan.getProcFats());
        assertEquals(0, plan.getProcCarbs());
        FoodItem rice = FoodItem.model().selectEntity("food_name = ?", new String[]{"Boiled rice"});
        plan.addFoodItem(Calendar.getInstance(), 200, rice);
        // Index 1 is the entry added second, after the chicken.
        FoodForDay added = plan.getFoodForDay(System.currentTimeMillis()).get(1);
        assertEquals(rice.get_id(), added.getFoodItemId());
        assertEquals(plan.get_id(), added.getMealPlanId());
        assertEquals(200, (int) added.getQuantity());
        // 200 g adds twice the food's per-100 g calories.
        assertEquals(495 + rice.getCalories() * 2, plan.getTotalCalories(), 1e-9);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ProgressBar protein = home.findViewById(R.id.protein_progress);
        assertEquals("93 of 89 g", text(home, R.id.txt_protein));
        // At 93 g against a norm of 89 g, the bar is expected at the norm minus the excess, 89 -
        // (93 - 89) = 85, and its fill is expected to be red.
        assertEquals(89 - 4, protein.getProgress());
        Drawable bar = ((ClipDrawable) ((LayerDrawable) protein.getProgressDrawable())
                .findDrawableByLayerId(android.R.id.progress)).getDrawable();
        assertEquals(home.getResources().getColor(R.color.button_red),
                ((GradientDrawable) bar).getColor().getDefaultColor());
    }
}

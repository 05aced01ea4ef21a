/*
 * Drives the food screens end to end. The tests search bundled foods in the user's language, log
 * an entry with its serving converted to grams, and check that bad input is refused. They also
 * edit and delete entries and add a food of the user's own. Helpers open activities, type into
 * fields and read the shown text, while nextStarted idles the main looper so that started
 * activities and dialogs become visible. Database tests cover soft deletion of sent rows and a
 * lock that a failed count has to release.
 */
package gt.ingros.fatalien;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import gt.ingros.fatalien.entity.FoodForDay;
import gt.ingros.fatalien.entity.FoodItem;
import gt.ingros.fatalien.entity.MealPlan;
import gt.ingros.fatalien.entity.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class FoodTest extends AppTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * setup runs create, start and resume, so the fields are filled before the test reads them.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private FoodItem bundled(String name) {
        // Looks a food up by its stored name; userWithPlan has to open the database first.
        return FoodItem.model().selectEntity("food_name = ?", new String[]{name});
    }

    private FoodForDayActivity logFood(FoodItem food) {
        // SUB_ITEM_ID carries a food item's id and opens a new entry for it; ITEM_ID, used further
        // down, opens an existing entry.
        return open(FoodForDayActivity.class,
                new Intent(app, FoodForDayActivity.class).putExtra("SUB_ITEM_ID", food.get_id()));
    }

    private static String found(FoodFinderActivity finder, String search) {
        type(finder, R.id.edit_find, search);
        // The list is read straight after typing, relying on the search running on the text change
        // itself.
        ListAdapter list = ((ListView) finder.findViewById(R.id.food_list)).getAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            names.append(((FoodItem) list.getItem(i)).getFoodName()).append(';');
        }
        // Every name ends with a semicolon, so no match gives an empty string.
        return names.toString();
    }

    private String dialogMessage() {
        // Idles the main looper so the pending alert is shown before its text is read.
        nextStarted();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void searchListsFoodsOfTheUsersLanguageAndOpensOne() {
        userWithPlan();
        FoodFinderActivity finder = open(FoodFinderActivity.class, new Intent(app, FoodFinderActivity.class));
        assertEquals("Chicken breast;", found(finder, "chick"));
        // Word order and case don't matter. Two letters find nothing, nor does Cyrillic for this
        // user, nor two words that no single name holds.
        assertEquals("Chicken breast;", found(finder, "breast Chick"));
        assertEquals("", found(finder, "ch"));
        assertEquals("", found(finder, "Кури"));
        assertEquals("", found(finder, "chicken rice"));

        found(finder, "rice");
        ListView list = finder.findViewById(R.id.food_list);
        // Tapping the first result opens the entry screen with that food's id.
        list.performItemClick(null, 0, 0);
        Intent next = nextStarted();
        assertEquals(FoodForDayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals((int) bundled("Boiled rice").get_id(), next.getIntExtra("SUB_ITEM_ID", 0));
    }

    @Test
    public void searchInRussian() {
        User user = userWithPlan();
        // With the user's locale at 0, the Russian name is found and the English one no longer is.
        user.setLocale(0);
        user.save();
        FoodFinderActivity finder = open(FoodFinderActivity.class, new Intent(app, FoodFinderActivity.class));
        assertEquals("Куриная грудка;", found(finder, "Кури"));
        assertEquals("", found(finder, "chick"));
    }

    @Test
    public void loggedFoodInOuncesIsStoredInGrams() {
        User user = userWithPlan();
        FoodForDayActivity activity = logFood(bundled("Apple"));
        assertEquals("4", text(activity, R.id.edit_serving_value));
        assertEquals("oz", text(activity, R.id.txt_serving_unit));
        // 4 oz is 113 g: 52 kcal per 100 g gives 58.76.
        assertEquals("58.8", text(activity, R.id.edit_calories));
        type(activity, R.id.edit_serving_value, "8");
        // 8 oz is 227 g, so 52 × 2.27 = 118.04, shown to one decimal; the carbs scale by the same
        // factor.
        assertEquals("118.0", text(activity, R.id.edit_calories));
        assertEquals("31.8", text(activity, R.id.edit_carbs));
        activity.findViewById(R.id.btn_save).performClick();

        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        MealPlan plan = MealPlan.findActiveByUserId(user.get_id());
        ArrayList<FoodForDay> day = FoodForDay.findFoodForDay(plan.get_id(), System.currentTimeMillis());
        assertEquals(1, day.size());
        // The quantity is stored in grams, and the calories keep full precision: 118.04 against
        // the shown 118.0.
        assertEquals(227, (int) day.get(0).getQuantity());
        assertEquals(118.04, day.get(0).getCalories(), 1e-9);
    }

    @Test
    @Config(qualifiers = "ru-rRU")
    public void loggedFoodInGramsOrPieces() {
        userWithPlan();
        FoodForDayActivity activity = logFood(bundled("Boiled egg"));
        assertEquals("1", text(activity, R.id.edit_serving_value));
        assertEquals("serving", text(activity, R.id.txt_serving_unit));
        // The egg is counted in servings, and one serving is 78 kcal.
        assertEquals("78.0", text(activity, R.id.edit_calories));

        activity = logFood(bundled("Chicken breast"));
        assertEquals("100", text(activity, R.id.edit_serving_value));
        assertEquals("g", text(activity, R.id.txt_serving_unit));
        type(activity, R.id.edit_serving_value, "250");
        // Grams scale directly: 250 g is 2.5 × 100 g, so 165 kcal and 31 g protein per 100 g
        // become 412.5 and 77.5.
        assertEquals("412.5", text(activity, R.id.edit_calories));
        assertEquals("77.5", text(activity, R.id.edit_protein));
    }

    @Test
    public void emptyOrZeroQuantityIsRefusedAndADotIsDropped() {
        userWithPlan();
        FoodForDayActivity activity = logFood(bundled("Apple"));
        type(activity, R.id.edit_serving_value, "0");
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("Enter a quantity greater than 0.", dialogMessage());
        type(activity, R.id.edit_serving_value, "");
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("Enter a quantity greater than 0.", dialogMessage());
        // Zero and an empty field give the same refusal, and nothing is stored.
        assertEquals(0, FoodForDay.model().count());

        // 0.8 is read as 08, 8 oz, as the nutrients shown are.
        type(activity, R.id.edit_serving_value, "0.8");
        assertEquals("118.0", text(activity, R.id.edit_calories));
        activity.findViewById(R.id.btn_save).performClick();
        // 8 oz again, stored as 227 g.
        assertEquals(227, (int) FoodForDay.model().selectEntity(null, null).getQuantity());
    }

    @Test
    public void loggedEntryIsUpdatedAndDeleted() {
        userWithPlan();
        logFood(bundled("Apple")).findViewById(R.id.btn_save).performClick();
        FoodForDay entry = FoodForDay.model().selectEntity(null, null);

        Intent intent = new Intent(app, FoodForDayActivity.class).putExtra("ITEM_ID", entry.get_id());
        FoodForDayActivity activity = open(FoodForDayActivity.class, intent);
        // The 113 g entry opens in ounces again, as 4, with a delete button.
        assertEquals("4", text(activity, R.id.edit_serving_value));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_delete).getVisibility());
        type(activity, R.id.edit_serving_value, "2");
        activity.findViewById(R.id.btn_save).performClick();
        // 2 oz is 56.7 g, stored as 57 in the same row, so the count stays at 1.
        assertEquals(57, (int) FoodForDay.model().findById(entry.get_id()).getQuantity());
        assertEquals(1, FoodForDay.model().count());

        activity = open(FoodForDayActivity.class, intent);
        activity.findViewById(R.id.btn_delete).performClick();
        nextStarted();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        nextStarted();
        assertTrue(activity.isFinishing());
        assertNull(FoodForDay.model().findById(entry.get_id()));
    }

    @Test
    public void deleteRemovesAnUnsentRowAndMarksASentOne() {
        userWithPlan();
        FoodItem food = bundled("Milk");
        food.delete();
        // Milk has not been marked unchanged, so delete removes its row outright.
        assertEquals(0, FoodItem.model().count("food_name = ?", new String[]{"Milk"}));

        assertFalse(new FoodItem(app).isDeleted());
        assertFalse(new FoodItem(app).isUnchanged());

        FoodItem sent = bundled("Apple");
        sent.unchanged();
        sent.delete();
        // After unchanged, delete keeps the row with _status 3, and lookups by name no longer
        // return it.
        assertNull(bundled("Apple"));
        assertEquals(1, FoodItem.model().count("food_name = ? and _status = 3", new String[]{"Apple"}));
    }

    @Test
    public void aFailedCountReleasesTheLock() throws Exception {
        userWithPlan();
        try {
            FoodItem.model().count("no_such_column = 1", null);
            fail();
        } catch (SQLiteException expected) {
        }
        // Counting from another thread has to finish within five seconds, which it could not do if
        // the failed count had kept the lock.
        Thread other = new Thread(new Runnable() {
            @Override
            public void run() {
                FoodItem.model().count();
            }
        });
        // As a daemon, a hung thread cannot keep the test JVM alive.
        other.setDaemon(true);
        other.start();
        other.join(5000);
        assertFalse(other.isAlive());
    }

    @Test
    public void ownFoodIsAddedAndFound() {
        User user = userWithPlan();
        FoodFinderActivity finder = open(FoodFinderActivity.class, new Intent(app, FoodFinderActivity.class));
        type(finder, R.id.edit_find, "Granola bar");
        finder.findViewById(R.id.btn_add_food_items).performClick();
        Intent add = nextStarted();
        // The typed search text goes to the add screen as VALUE and becomes the new food's name,
        // with a serving of 100.
        assertEquals("Granola bar", add.getStringExtra("VALUE"));

        FoodItemActivity activity = open(FoodItemActivity.class, add);
        assertEquals("Granola bar", text(activity, R.id.edit_food_name));
        assertEquals("100", text(activity, R.id.edit_serving_value));
        type(activity, R.id.edit_calories, "450.5");
        type(activity, R.id.edit_protein, "10");
        activity.findViewById(R.id.btn_save).performClick();
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        // Saving finishes with the name in the result as NAME and stores the food under the
        // signed-in user.
        assertEquals("Granola bar", result.getStringExtra("NAME"));
        FoodItem food = FoodItem.model().selectEntity("food_name = ?", new String[]{"Granola bar"});
        assertEquals(user.get_id(), food.getUserId());
        assertEquals(450.5, food.getCalories(), 1e-9);

        shadowOf(finder).receiveResult(add, Activity.RESULT_OK, result);
        // The returned name replaces the search text, and a lower-case search then finds the new
        // food.
        assertEquals("Granola bar", text(finder, R.id.edit_find));
        assertEquals("Granola bar;", found(finder, "granola"));
    }

    @Test
    public void ownFoodNeedsNameAndCalories() {
        userWithPlan();
        FoodItemActivity activity = open(FoodItemActivity.class, new Intent(app, FoodItemActivity.class));
        type(activity, R.id.edit_calories, "100");
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("Enter the food's name.", dialogMessage());
        type(activity, R.id.edit_food_name, "Soup");
        type(activity, R.id.edit_calories, "0");
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("Calories must be greater than 0.", dialogMessage());
        type(activity, R.id.edit_calories, "");
        activity.findViewById(R.id.btn_save).performClick();
        // Zero and empty calories give the same refusal, and no Soup row is written.
        assertEquals("Calories must be greater than 0.", dialogMessage());
        assertNull(FoodItem.model().selectEntity("food_name = ?", new String[]{"Soup"}));

        EditText protein = activity.findViewById(R.id.edit_protein);
        protein.setText("12345.6");
        protein.getText().append("7");
        protein.getText().insert(0, "9");
        // Appending 7 would give two decimals and inserting 9 six whole digits; both edits are
        // refused, and the text stays 12345.6.
        assertEquals("12345.6", protein.getText().toString());
    }

    @Test
    public void ownFoodEditedFromTheLogUpdatesTheEntry() {
        userWithPlan();
        FoodItemActivity add = open(FoodItemActivity.class, new Intent(app, FoodItemActivity.class).putExtra("VALUE", "Soup"));
        type(add, R.id.edit_calories, "100");
        add.findViewById(R.id.btn_save).performClick();
        FoodForDayActivity activity = logFood(FoodItem.model().selectEntity("food_name = ?", new String[]{"Soup"}));
        // At 100 kcal per 100 g, the default 4 oz, which is 113 g, gives 113.0.
        assertEquals("113.0", text(activity, R.id.edit_calories));

        shadowOf(activity).clickMenuItem(R.id.btn_food_edit);
        Intent edit = nextStarted();
        ActivityController<FoodItemActivity> controller = Robolectric.buildActivity(FoodItemActivity.class, edit).setup();
        FoodItemActivity editor = controller.get();
        type(editor, R.id.edit_calories, "200");
        // A typed value outlasts a pause.
        controller.pause().resume();
        assertEquals("200", text(editor, R.id.edit_calories));
        editor.findViewById(R.id.btn_save).performClick();
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // The edited 200 kcal per 100 g applies to the same 113 g, giving 226.0.
        assertEquals("226.0", text(activity, R.id.edit_calories));
    }
}

/*
 * Drives SettingsActivity, the profile form, under Robolectric. It checks the new-user defaults,
 * entry of weight and height through the picker dialog in metric and imperial units, and what is
 * stored on OK. pick taps a field, finds the dialog's pickers with collect, and checks where they
 * start. It then switches units, sets the values and confirms. A second visit is checked against
 * the stored user.
 */
package gt.ingros.fatalien;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import gt.ingros.fatalien.entity.User;
import gt.ingros.fatalien.services.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Walks the view tree depth first in child order, so pickers come back in layout order: two
     * number pickers, then the unit picker.
     */
    private static void collect(View view, List<NumberPicker> pickers) {
        if (view instanceof NumberPicker) {
            pickers.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), pickers);
            }
        }
    }

    /**
     * Taps the field, checks where the picker starts, picks first, second and the units, and
     * presses OK.
     */
    private void pick(SettingsActivity activity, int field, int[] starts, int first, int second, int units) {
        activity.findViewById(field).performClick();
        // Drops the next started intent, if any, before the dialog is read.
        nextStarted();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<NumberPicker> pickers = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), pickers);
        assertEquals(starts[0], pickers.get(0).getValue());
        assertEquals(starts[1], pickers.get(1).getValue());
        NumberPicker unitPicker = pickers.get(2);
        int shownUnits = unitPicker.getValue();
        // setValue does not call the change listener, so the unit change is passed to it by hand
        // with the old and new values.
        unitPicker.setValue(units);
        shadowOf(unitPicker).getOnValueChangeListener().onValueChange(unitPicker, shownUnits, units);
        // The numbers are set after the unit change, so these are the values the dialog holds when
        // OK is pressed.
        pickers.get(0).setValue(first);
        pickers.get(1).setValue(second);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        nextStarted();
    }

    @Test
    public void newUserSavesProfile() {
        SettingsActivity activity = open();
        ActionBar bar = activity.getSupportActionBar();
        // A new user gets no up arrow.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(R.id.btn_female, ((RadioGroup) activity.findViewById(R.id.radio_gender)).getCheckedRadioButtonId());
        assertEquals(R.id.btn_1_3_times, ((RadioGroup) activity.findViewById(R.id.radio_sport_load)).getCheckedRadioButtonId());
        assertEquals(R.id.btn_lose_weight, ((RadioGroup) activity.findViewById(R.id.radio_goal)).getCheckedRadioButtonId());
        assertEquals("30", text(activity, R.id.edit_age));
        assertEquals("60", text(activity, R.id.edit_weight));
        assertEquals("170", text(activity, R.id.edit_height));

        // In kilograms the pickers start at 60 and 0, and picking 80 and 5 shows 80.5.
        pick(activity, R.id.edit_weight, new int[]{60, 0}, 80, 5, 0);
        assertEquals("80.5", text(activity, R.id.edit_weight));
        assertEquals("Weight, kg", text(activity, R.id.tv_weight));
        // Centimetres are split into metres and the rest: 170 starts as 1 and 70, and 1 and 82
        // give 182.
        pick(activity, R.id.edit_height, new int[]{1, 70}, 1, 82, 0);
        assertEquals("182", text(activity, R.id.edit_height));
        activity.findViewById(R.id.btn_male).performClick();
        activity.findViewById(R.id.btn_4_5_times).performClick();
        activity.findViewById(R.id.btn_gain_weight).performClick();
        ((EditText) activity.findViewById(R.id.edit_age)).setText("35");
        ((Spinner) activity.findViewById(R.id.spinner_language)).setSelection(0);
        // Drops any intent started before OK, so the next check sees the screen OK opens.
        nextStarted();
        activity.findViewById(R.id.btn_ok).performClick();

        Intent next = nextStarted();
        assertEquals(SettingResultsActivity.class.getName(), next.getComponent().getClassName());
        // MODE 1 asks the plan screen for a suggested plan.
        assertEquals(1, next.getIntExtra("MODE", 0));
        User user = (User) User.model().findById(Session.getInt(app, "user_token"));
        assertEquals(User.GENDER_MALE, (int) user.getGender());
        assertEquals(User.SPORT_ACTIVITY_4_5_times, (int) user.getSportActivity());
        assertEquals(User.GOAL_GAIN_WEIGHT, (int) user.getBodyGoal());
        assertEquals(35, (int) user.getAge());
        assertEquals(80.5, user.getWeight(), 1e-9);
        assertEquals(182, user.getHeight(), 1e-9);
        // The language chosen at index 0 is stored as "ru".
        assertEquals("ru", user.getLocale());
    }

    @Test
    public void poundsAndInchesAreStoredInKilogramsAndCentimetres() {
        SettingsActivity activity = open();
        // Unit 1 switches to pounds, and 176 and 4 give 176.4 lbs.
        pick(activity, R.id.edit_weight, new int[]{60, 0}, 176, 4, 1);
        assertEquals("176.4", text(activity, R.id.edit_weight));
        assertEquals("Weight, lbs", text(activity, R.id.tv_weight));
        // Unit 1 for height is feet and inches, and 6 and 0 show as 6' 0".
        pick(activity, R.id.edit_height, new int[]{1, 70}, 6, 0, 1);
        assertEquals("6' 0\"", text(activity, R.id.edit_height));
        assertEquals("Height, in", text(activity, R.id.tv_height));
        activity.findViewById(R.id.btn_ok).performClick();
        User user = (User) User.model().findById(Session.getInt(app, "user_token"));
        // Pounds are stored as kilograms, 176.4 × 0.45359237 ≈ 80.01 kg. 72 inches are 182.88 cm,
        // stored as 183.
        assertEquals(176.4 * 0.45359237, user.getWeight(), 1e-9);
        assertEquals(183, user.getHeight(), 1e-9);

        // The next visit shows the stored user in the chosen units, with a back arrow.
        SettingsActivity again = open();
        // A stored user now gets the up arrow.
        assertTrue((again.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Weight, lbs", text(again, R.id.tv_weight));
        // The weight is converted back from kilograms to pounds, so it is compared within a
        // tolerance.
        assertEquals(176.4, Double.parseDouble(text(again, R.id.edit_weight)), 1e-6);
        assertEquals("6' 0\"", text(again, R.id.edit_height));
        // The picker starts at the shown 176.4 lbs, and unit 0 returns to kilograms.
        pick(again, R.id.edit_weight, new int[]{176, 4}, 80, 0, 0);
        assertEquals("80.0", text(again, R.id.edit_weight));
        ((EditText) again.findViewById(R.id.edit_age)).setText("41");
        again.findViewById(R.id.btn_ok).performClick();
        User changed = (User) User.model().findById(user.get_id());
        assertEquals(41, (int) changed.getAge());
        assertEquals(80, changed.getWeight(), 1e-9);
        // Height was not touched and stays 183.
        assertEquals(183, changed.getHeight(), 1e-9);
    }
}

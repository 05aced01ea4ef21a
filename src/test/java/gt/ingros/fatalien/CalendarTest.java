/*
 * Runs CalendarActivity for a user created 100 days ago with a 2000 kcal active plan, logging
 * entries at chosen times through eat. The tests check the month grid's colours and taps, the
 * month header, and the chart's points for each range. Using the plan directly, they also check
 * where day bounds fall and which colour each calorie total gets.
 */
package gt.ingros.fatalien;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.util.MonthDisplayHelper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.db.chart.model.ChartEntry;
import com.db.chart.view.LineChartView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import gt.ingros.fatalien.entity.FoodForDay;
import gt.ingros.fatalien.entity.FoodItem;
import gt.ingros.fatalien.entity.MealPlan;
import gt.ingros.fatalien.entity.User;
import gt.ingros.fatalien.services.H;
import gt.ingros.fatalien.services.Session;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CalendarTest extends AppTest {

    /**
     * One day in milliseconds; across a daylight-saving change, adding it does not land on the
     * same clock time.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private MealPlan plan;

    @Before
    public void userOfAHundredDays() {
        User user = userWithPlan();
        // Moves the creation date 100 days back and saves it before any food is logged on earlier
        // days.
        user.setCreationDate(System.currentTimeMillis() - 100 * DAY);
        user.save();
        plan = MealPlan.findActiveByUserId(user.get_id());
    }

    private void eat(double calories, long time) {
        FoodForDay entry = new FoodForDay(app);
        entry.setMealPlanId(plan.get_id());
        // Each entry points at the first food item the table returns; its calories are the ones
        // set below, not the food's.
        entry.setFoodItemId(FoodItem.model().selectEntity(null, null).get_id());
        entry.setCalories(calories);
        entry.setProteins(0D);
        entry.setFats(0D);
        entry.setCarbs(0D);
        entry.setCreatedDate(time);
        entry.save();
    }

    private CalendarActivity open() {
        return Robolectric.buildActivity(CalendarActivity.class).setup().get();
    }

    private static Button day(CalendarActivity calendar, MonthDisplayHelper month, int day) {
        LinearLayout rows = calendar.findViewById(R.id.meal_calendar);
        // Finds a day's button at the grid position MonthDisplayHelper gives it, so the test
        // assumes the calendar lays out rows and columns the same way.
        return (Button) ((LinearLayout) rows.getChildAt(month.getRowOf(day))).getChildAt(month.getColumnOf(day));
    }

    private static int background(Button button) {
        // The drawable's resource id, which names the day's state colour.
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    private static String points(CalendarActivity calendar) {
        StringBuilder points = new StringBuilder();
        LineChartView chart = calendar.findViewById(R.id.linechart);
        for (ChartEntry entry : chart.getData().get(0).getEntries()) {
            // Writes each point of the first data set as label=calories, with calories cut to an
            // int and points separated by spaces.
            points.append(entry.getLabel()).append('=').append((int) entry.getValue()).append(' ');
        }
        return points.toString().trim();
    }

    private static String label(long time) {
        // The label format the chart is expected to use, day and month joined by a dot, plus the =
        // that points writes.
        return new SimpleDateFormat("dd.MM").format(new Date(time)) + "=";
    }

    @Test
    public void loggedDaysAreColouredAndAPickedDayIsShownAtHome() {
        Calendar previous = Calendar.getInstance();
        previous.add(Calendar.MONTH, -1);
        previous.set(Calendar.DATE, 10);
        // Against the 2000 kcal plan, 3000 is 50% over and 1900 is 5% under; the band test below
        // puts these in red and green.
        eat(3000, previous.getTimeInMillis());
        eat(1900, previous.getTimeInMillis() + DAY);

        CalendarActivity calendar = open();
        // The calendar opens on the current month here, so one step back reaches the month logged
        // above.
        calendar.findViewById(R.id.btn_header_previus).performClick();
        SimpleDateFormat header = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        assertEquals(header.format(previous.getTime()).toUpperCase(),
                ((TextView) calendar.findViewById(R.id.txt_header)).getText().toString());
        MonthDisplayHelper month = new MonthDisplayHelper(previous.get(Calendar.YEAR), previous.get(Calendar.MONTH));
        assertEquals(R.drawable.shape_calendar_day_red, background(day(calendar, month, 10)));
        assertEquals(R.drawable.shape_calendar_day_green, background(day(calendar, month, 11)));
        assertEquals(R.drawable.shape_calendar_day_grey, background(day(calendar, month, 12)));

        // A day of the next month, shown in the last row, ignores a tap.
        LinearLayout lastRow = (LinearLayout) ((LinearLayout) calendar.findViewById(R.id.meal_calendar)).getChildAt(5);
        // Row 5, column 6 is the last cell of a six-row grid. Its 42 cells always outrun a month's
        // days plus its leading offset, so this cell belongs to the next month.
        Button outside = (Button) lastRow.getChildAt(6);
        assertEquals(calendar.getResources().getColor(R.color.light_grey), outside.getCurrentTextColor());
        outside.performClick();
        assertNull(nextStarted());

        day(calendar, month, 10).performClick();
        Intent home = nextStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // A tap stores the start of the tapped day under time in Session, and HomeActivity then
        // shows that date as its title.
        assertEquals(H.getStartDay(previous.getTimeInMillis()), (Long) Session.getLong(app, "time"));
        HomeActivity shown = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        assertEquals(android.text.format.DateFormat.getDateFormat(shown).format(previous.getTime()),
                ((Toolbar) shown.findViewById(R.id.app_toolbar)).getTitle().toString());

        CalendarActivity picked = open();
        picked.findViewById(R.id.btn_header_next).performClick();
        picked.findViewById(R.id.btn_header_previus).performClick();
        // Stepping away and back redraws the month, and the tapped 10th now has the selected
        // variant of its red background.
        assertEquals(R.drawable.shape_calendar_select_red, background(day(picked, month, 10)));
    }

    @Test
    public void headerOfTheNextMonthAfterALongMonthsLastDay() {
        Calendar october = Calendar.getInstance();
        october.set(2025, Calendar.OCTOBER, 31);
        Session.setLong(app, "time", october.getTimeInMillis());
        CalendarActivity calendar = open();
        calendar.findViewById(R.id.btn_header_next).performClick();
        SimpleDateFormat header = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        // set keeps the earlier time of day; only the month and year matter to the header.
        october.set(2025, Calendar.NOVEMBER, 1);
        assertEquals(header.format(october.getTime()).toUpperCase(),
                ((TextView) calendar.findViewById(R.id.txt_header)).getText().toString());
    }

    @Test
    public void chartPlotsTheCaloriesOfEachLoggedDayOfTheRange() {
        long now = System.currentTimeMillis();
        eat(1000, now - 20 * DAY);
        eat(2500, now - 3 * DAY);
        eat(1900, now);
        CalendarActivity calendar = open();
        // The default range holds all three entries, from 20 days ago to today, and the chart
        // starts and ends with an unlabelled point of 0.
        assertEquals("=0 " + label(now - 20 * DAY) + "1000 " + label(now - 3 * DAY) + "2500 "
                + label(now) + "1900 =0", points(calendar));

        calendar.findViewById(R.id.txt_last_week).performClick();
        // The last week drops the entry from 20 days ago.
        assertEquals("=0 " + label(now - 3 * DAY) + "2500 " + label(now) + "1900 =0", points(calendar));
        java.text.DateFormat format = android.text.format.DateFormat.getDateFormat(calendar);
        // The start-date button shows the date seven days back in the locale's short format, with
        // slashes turned into dots.
        assertEquals(format.format(new Date(now - 7 * DAY)).replaceAll("/", "."),
                ((Button) calendar.findViewById(R.id.edit_start_date)).getText().toString());

        calendar.findViewById(R.id.edit_start_date).performClick();
        calendar.getFragmentManager().executePendingTransactions();
        DatePickerDialog picker = (DatePickerDialog) calendar.getFragmentManager().findFragmentByTag("StartDate");
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(now - 25 * DAY);
        picker.getOnDateSetListener().onDateSet(picker, start.get(Calendar.YEAR), start.get(Calendar.MONTH),
                start.get(Calendar.DATE));
        // A start 25 days back covers all three entries again once done is pressed.
        calendar.findViewById(R.id.done_button).performClick();
        assertEquals("=0 " + label(now - 20 * DAY) + "1000 " + label(now - 3 * DAY) + "2500 "
                + label(now) + "1900 =0", points(calendar));

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .firstInstallTime = now - 10 * DAY;
        calendar.findViewById(R.id.txt_lifetime).performClick();
        assertEquals("=0 " + label(now - 3 * DAY) + "2500 " + label(now) + "1900 =0", points(calendar));
    }

    @Test
    public void dayBoundsAndCalorieBands() {
        long midnight = H.getStartDay(System.currentTimeMillis());
        long next = H.getEndDay(midnight + 5000);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTimeInMillis(midnight);
        tomorrow.add(Calendar.DATE, 1);
        // The end of a day is the next local midnight, whichever instant inside the day is passed
        // in.
        assertEquals(tomorrow.getTimeInMillis(), next);
        eat(500, midnight);
        eat(700, next - 1);
        // Entries at midnight and one millisecond before the next midnight count, but the one at
        // the next midnight does not, so the day totals 500 + 700 = 1200.
        eat(900, next);
        plan.getFoodForDay(midnight + 1000, true);
        assertEquals(1200, plan.getTotalCalories(), 1e-9);

        // Against the 2000 kcal plan, up to 1% off stays transparent, 2% to 15% off either way is
        // green, and 16% off is red; for example, 2320 is 16% over.
        int[][] bands = {{2000, android.R.color.transparent}, {2020, android.R.color.transparent},
                {2040, R.color.text_green}, {2300, R.color.text_green}, {1700, R.color.text_green},
                {2320, R.color.text_red}, {1680, R.color.text_red}};
        for (int[] band : bands) {
            ArrayList<FoodForDay> day = plan.getFoodForDay(midnight, true);
            // The two loaded entries are set in memory only, never saved; the second is zeroed, so
            // the day totals band[0].
            day.get(0).setCalories((double) band[0]);
            day.get(1).setCalories(0D);
            plan.getFoodForDay(midnight);
            assertEquals("calories " + band[0], band[1], plan.getCalorieColor());
        }
    }
}

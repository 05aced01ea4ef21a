/*
 * Shows a month grid of day buttons coloured by logged food, and a line chart of daily calorie
 * totals over a chosen date range. createCalendar fills the grid from mMonthHelper, and the header
 * arrows move the helper one month and rebuild the grid. Each day button first gets setTextColor,
 * which stores a status as the button's tag, and then loadData; both loadData and onActionClick
 * read that tag. The chart part runs only when the layout has the date buttons: calculateDates or
 * the date pickers set mStartDate and mEndDate, setDates shows them on the buttons, and initChart
 * plots them.
 */
package gt.ingros.fatalien;

import android.animation.PropertyValuesHolder;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.MonthDisplayHelper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.db.chart.Tools;
import com.db.chart.model.ChartEntry;
import com.db.chart.model.LineSet;
import com.db.chart.model.Point;
import com.db.chart.view.AxisController;
import com.db.chart.view.ChartView;
import com.db.chart.view.LineChartView;
import com.db.chart.view.animation.Animation;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import gt.ingros.fatalien.entity.FoodForDay;
import gt.ingros.fatalien.entity.MealPlan;
import gt.ingros.fatalien.services.H;
import gt.ingros.fatalien.services.MyTooltip;
import gt.ingros.fatalien.services.Session;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Tracks the shown year and month; previousMonth and nextMonth move it, and createCalendar
     * reads it.
     */
    private MonthDisplayHelper mMonthHelper;
    private TextView mLastWeek;
    private TextView mLastMonth;
    private TextView mLastThreeMonth;
    private TextView mLifetime;
    private Button mStartDateBtn;
    private Button mEndDateBtn;
    private LineChartView mLineChartView;
    private MealPlan mMealPlan;
    /**
     * Scratch calendar that loadData moves to each in-month day it checks. After a grid build it
     * holds the shown month's year and month, which onActionClick relies on when it sets only the
     * day.
     */
    private Calendar mCalendar;
    /**
     * Taken once in onCreate; it marks today in the grid and is the source of the upper bound of
     * the coloured range in loadData.
     */
    private Calendar mCurrent;
    /**
     * Chart range. calculateDates replaces both dates, the lifetime shortcut replaces only the
     * end, and the date pickers change both in place.
     */
    private Date mStartDate;
    private Date mEndDate;
    /**
     * Statuses that setTextColor stores as each day button's tag, and that loadData and
     * onActionClick read back.
     */
    private static final int OUT_DAY = 0;
    private static final int DAY_OF_MONTH = 2;
    private static final int CURRENT_DAY = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_calendar);
        this.initHomeToolbar();

        ImageButton headerPrevious = this.findViewById(R.id.btn_header_previus);
        ImageButton headerNext = this.findViewById(R.id.btn_header_next);
        mLineChartView = this.findViewById(R.id.linechart);
        mStartDateBtn = this.findViewById(R.id.edit_start_date);
        mEndDateBtn = this.findViewById(R.id.edit_end_date);

        // The two arrows are bound together, so a layout without a previous arrow skips both.
        if (headerPrevious != null)
        {
            headerPrevious.setOnClickListener(this);
            headerNext.setOnClickListener(this);
        }

        mCurrent = Calendar.getInstance();
        mCalendar = Calendar.getInstance();
        // mCalendar starts at the time from getTime(), and it keeps that time of day when loadData
        // later sets only its date fields.
        mCalendar.setTimeInMillis(this.getTime().getTimeInMillis());
        // The active meal plan must be loaded before createCalendar, because loadData reads food
        // and colours from it.
        mMealPlan = MealPlan.findActiveByUserId(this.getCurrentUser().get_id());
        mMonthHelper = new MonthDisplayHelper(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH));
        createCalendar();

        // The statistics part runs only when the layout has the start-date button. Without it, the
        // range dates stay null and no chart is drawn.
        if (mStartDateBtn != null)
        {
            // The default range is the last month: it ends now and starts at the same time one
            // month earlier.
            calculateDates(Calendar.MONTH, -1);
            setDates(mStartDate, mEndDate);
            initChart(mStartDate, mEndDate);

            mLastWeek = this.findViewById(R.id.txt_last_week);
            mLastMonth = this.findViewById(R.id.txt_last_month);
            mLastThreeMonth = this.findViewById(R.id.txt_last_3_month);
            mLifetime = this.findViewById(R.id.txt_lifetime);

            mLastWeek.setOnClickListener(this);
            mLastMonth.setOnClickListener(this);
            mLastThreeMonth.setOnClickListener(this);
            mLifetime.setOnClickListener(this);
            mStartDateBtn.setOnClickListener(this);
            mEndDateBtn.setOnClickListener(this);
            this.findViewById(R.id.done_button).setOnClickListener(this);
        }
    }

    private void createCalendar()
    {
        Calendar cl = Calendar.getInstance();
        // The first day, since the picked day (say the 31st) may not exist in the shown month.
        cl.set(mMonthHelper.getYear(), mMonthHelper.getMonth(), 1);

        String[] months = getResources().getStringArray(R.array.months);
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

        // A non-empty months array replaces the locale's month names, and the format takes entry N
        // for month index N.
        if (months.length > 0)
        {
            DateFormatSymbols symbol = new DateFormatSymbols();
            symbol.setMonths(months);
            sdf.setDateFormatSymbols(symbol);
        }

        TextView textHeader = findViewById(R.id.txt_header);

        if (textHeader != null)
        {
            textHeader.setText(sdf.format(cl.getTime()).toUpperCase());

            LinearLayout rows = this.findViewById(R.id.meal_calendar);

            // Each child of meal_calendar is a week row, and each row's child is a day button. (i,
            // j) go to MonthDisplayHelper as row and column, so the layout must not exceed its 6
            // by 7 grid.
            for (int i = 0; i < rows.getChildCount(); i++)
            {
                LinearLayout columns = (LinearLayout) rows.getChildAt(i);

                for (int j = 0; j < columns.getChildCount(); j++)
                {
                    Button dayText = (Button) columns.getChildAt(j);
                    // Cells outside the month get the neighbouring month's day numbers, such as 30
                    // or 31 in the first row.
                    int day = mMonthHelper.getDayAt(i, j);
                    dayText.setText(String.valueOf(day));

                    if (mMonthHelper.isWithinCurrentMonth(i, j))
                    {
                        // Marks today only when the shown month and year are also today's.
                        if (day == mCurrent.get(Calendar.DAY_OF_MONTH) && mMonthHelper.getMonth() == mCurrent.get(Calendar.MONTH)
                                && mMonthHelper.getYear() == mCurrent.get(Calendar.YEAR))
                        {
                            setTextColor(dayText, CURRENT_DAY);
                        } else
                        {
                            setTextColor(dayText, DAY_OF_MONTH);
                        }

                        // loadData runs after setTextColor, because it reads the tag and may
                        // replace the transparent background.
                        loadData(dayText, mMonthHelper.getYear(), mMonthHelper.getMonth(), day);
                    } else
                    {
                        setTextColor(dayText, OUT_DAY);
                    }
                }
            }
        }
    }

    /**
     * Sets a day button's background from the food logged that day. The background is grey when
     * nothing is logged, and green or red by the plan's calorie colour otherwise, with a select
     * variant for the day in getTime(). As a side effect it leaves mCalendar on this day.
     */
    private void loadData(Button view, int year, int month, int day)
    {
        mCalendar.set(Calendar.DATE, day);
        mCalendar.set(Calendar.YEAR, year);
        mCalendar.set(Calendar.MONTH, month);

        // The selected day is compared field by field, so its time of day does not matter.
        boolean isSelected = year == this.getTime().get(Calendar.YEAR) && month == this.getTime().get(Calendar.MONTH) && day == this.getTime().get(Calendar.DATE);
        long start = H.getStartDay(this.getCurrentUser().getCreationDate());
        long end = H.getStartDay(mCurrent.getTimeInMillis());

        // Both bounds come from H.getStartDay. mCalendar still carries the time of day set in
        // onCreate, and the comparison includes it.
        if (mCalendar.getTimeInMillis() >= start && mCalendar.getTimeInMillis() <= end)
        {
            ArrayList<FoodForDay> items = mMealPlan.getFoodForDay(mCalendar.getTimeInMillis(), true);

            if (items.size() <= 0)
            {
                // The true argument is passed to getFoodForDay here as in initChart's loop. An
                // empty list gives the grey shape.
                view.setBackgroundResource(isSelected ? R.drawable.shape_calendar_select_grey : R.drawable.shape_calendar_day_grey);
            } else
            {
                // Any other colour value leaves the transparent background that setTextColor set.
                switch (mMealPlan.getCalorieColor())
                {
                    case R.color.text_green:
                        view.setBackgroundResource(isSelected ? R.drawable.shape_calendar_select_green : R.drawable.shape_calendar_day_green);
                        break;
                    case R.color.text_red:
                        view.setBackgroundResource(isSelected ? R.drawable.shape_calendar_select_red : R.drawable.shape_calendar_day_red);
                        break;
                }
            }

            // Inside the coloured range, today's blue text becomes the light text colour. The cast
            // needs the Integer tag that setTextColor stored on this button.
            if ((Integer) view.getTag() == CURRENT_DAY)
            {
                view.setTextColor(getResources().getColor(R.color.light_text));
            }
        } else
        {
            // Outside the range only the selected day gets a background, and the rest stay
            // transparent.
            if (isSelected)
            {
                view.setBackgroundResource(R.drawable.shape_calendar_day_selected);
            }
        }
    }

    /**
     * Resets the background to transparent, sets the text colour for the status and stores the
     * status as the tag. The reset drops the backgrounds left from the previously shown month when
     * the same buttons are reused.
     */
    private void setTextColor(Button view, int status)
    {
        view.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        switch (status)
        {
            case OUT_DAY:
                view.setTextColor(getResources().getColor(R.color.light_grey));
                break;
            case DAY_OF_MONTH:
                view.setTextColor(getResources().getColor(R.color.primary_text));
                break;
            case CURRENT_DAY:
                view.setTextColor(getResources().getColor(R.color.text_blue));
                break;
        }

        view.setTag(status);
    }

    /**
     * Opens the home screen on the tapped day. The day number comes from the button text, and the
     * year and month come from mCalendar. Taps on OUT_DAY cells are ignored.
     */
    public void onActionClick(View v)
    {
        Button button = (Button) v;
        int status = Integer.parseInt(button.getTag().toString());

        if (status != OUT_DAY)
        {
            int day = Integer.parseInt(button.getText().toString());
            mCalendar.set(Calendar.DATE, day);
            // The day is stored in the session under "time" as milliseconds, including mCalendar's
            // time of day.
            Session.setLong(this, "time", mCalendar.getTimeInMillis());
            this.goHome();
        }
    }

    @Override
    public void onClick(View v)
    {
        // A fresh calendar, used only to seed a date picker with the current start or end date.
        final Calendar c = Calendar.getInstance();

        if (mLineChartView != null)
        {
            // Open tooltips are dismissed before any action, so none stays over a redrawn chart.
            mLineChartView.dismissAllTooltips();
        }

        switch (v.getId())
        {
            case R.id.btn_header_previus:
                // The grid is rebuilt for the new month, and mCalendar ends on that month for the
                // next onActionClick.
                mMonthHelper.previousMonth();
                createCalendar();
                break;
            case R.id.btn_header_next:
                mMonthHelper.nextMonth();
                createCalendar();
                break;
            case R.id.edit_start_date:
                c.setTime(mStartDate);

                DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day)
                    {
                        // Date.setYear takes years since 1900, so a picked year Y becomes Y -
                        // 1900. The picker's month is 0-based, as setMonth expects.
                        mStartDate.setYear(year - 1900);
                        mStartDate.setMonth(month);
                        mStartDate.setDate(day);
                        // A pick only updates the button labels; the chart changes when done is
                        // pressed.
                        setDates(mStartDate, mEndDate);
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

                dpd.show(getFragmentManager(), "StartDate");
                break;
            case R.id.edit_end_date:
                c.setTime(mEndDate);

                dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day)
                    {
                        mEndDate.setYear(year - 1900);
                        mEndDate.setMonth(month);
                        mEndDate.setDate(day);
                        setDates(mStartDate, mEndDate);
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

                dpd.show(getFragmentManager(), "EndDate");
                break;
            case R.id.done_button:
                // Redraws the chart for whatever range the pickers left.
                initChart(mStartDate, mEndDate);
                break;
            case R.id.txt_last_week:
                // Last week: the end is now and the start is exactly 7 days earlier.
                calculateDates(Calendar.DAY_OF_MONTH, -7);
                setDates(mStartDate, mEndDate);
                initChart(mStartDate, mEndDate);
                break;
            case R.id.txt_last_month:
                calculateDates(Calendar.MONTH, -1);
                setDates(mStartDate, mEndDate);
                initChart(mStartDate, mEndDate);
                break;
            case R.id.txt_last_3_month:
                calculateDates(Calendar.MONTH, -3);
                setDates(mStartDate, mEndDate);
                initChart(mStartDate, mEndDate);
                break;
            case R.id.txt_lifetime:
                // If the package lookup fails, installed stays 0 and the range starts at the
                // epoch.
                long installed = 0;

                try
                {
                    installed = this.getApplicationContext().getPackageManager().getPackageInfo(this.getPackageName(), 0).firstInstallTime;
                } catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }

                // mStartDate is changed in place, while mEndDate becomes a new Date set to now.
                mStartDate.setTime(installed);
                mEndDate = new Date();
                setDates(mStartDate, mEndDate);
                initChart(mStartDate, mEndDate);
                break;
        }
    }

    /**
     * Rebuilds the chart with one point per day in the range that has calories, padded by a zero
     * point at each end. It draws a threshold line at the average of the plotted days and scales
     * the y axis from the largest total.
     */
    private void initChart(Date startDate, Date endDate)
    {
        // Old data is cleared so repeated calls do not stack line sets.
        mLineChartView.getData().clear();

        MyTooltip tip = new MyTooltip(this, R.layout.line_chart_tree_tooltip, R.id.value);

        tip.setEnterAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 1),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1));
        tip.setExitAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 0),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0));

        mLineChartView.setTooltips(tip);
        LineSet dataSet = new LineSet();
        // This leading zero point has an empty label, and a matching one is added after the end
        // day.
        dataSet.addPoint(new Point("", 0f));
        Calendar c = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c.setTime(startDate);
        c2.setTime(endDate);
        mMealPlan.getFoodForDay(c.getTimeInMillis());

        // max starts from the total read after the one-argument getFoodForDay for the start day.
        // It only grows after that, so the axis never drops below that value.
        double max = mMealPlan.getTotalCalories();

        // The loop covers each day before the end day, whatever the two times of day (the
        // lifetime range starts at the install time), and the end day is added once below. For
        // the last week that is 7 loop days plus the end day.
        while (H.getStartDay(c.getTimeInMillis()) < H.getStartDay(c2.getTimeInMillis()))
        {
            mMealPlan.getFoodForDay(c.getTimeInMillis(), true);
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM");
            Date resultdate = new Date(c.getTimeInMillis());
            String s = sdf.format(resultdate);

            // A day with no calories gets no point, so the line joins the nearest logged days on
            // each side.
            if (mMealPlan.getTotalCalories() > 0)
            {
                dataSet.addPoint(new Point(s.replaceAll("/", "."), (int) mMealPlan.getTotalCalories()));

                if (mMealPlan.getTotalCalories() > max)
                    max = mMealPlan.getTotalCalories();
            }

            c.add(Calendar.DATE, 1);
        }

        // The end day is handled outside the loop, so it still gets a point when start and end
        // fall on the same day and the loop does not run.
        mMealPlan.getFoodForDay(c2.getTimeInMillis(), true);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM");
        Date resultdate = new Date(c2.getTimeInMillis());
        String s = sdf.format(resultdate);

        if (mMealPlan.getTotalCalories() > 0)
        {
            dataSet.addPoint(new Point(s.replaceAll("/", "."), (int) mMealPlan.getTotalCalories()));

            if (mMealPlan.getTotalCalories() > max)
                max = mMealPlan.getTotalCalories();
        }

        dataSet.addPoint(new Point("", 0f));

        // beginAt and endAt set the drawn part of the line by entry index, counted with both
        // padding points already added.
        dataSet.setColor(ContextCompat.getColor(this, R.color.primary))
                .setThickness(Tools.fromDpToPx(2))
                .setDotsStrokeThickness(Tools.fromDpToPx(1))
                .setDotsStrokeColor(ContextCompat.getColor(this, R.color.primary))
                .setDotsColor(ContextCompat.getColor(this, R.color.button_grey))
                .beginAt(1).endAt(dataSet.size() - 1);

        mLineChartView.addData(dataSet);
        Paint gridPaint = new Paint();
        gridPaint.setColor(ContextCompat.getColor(this, R.color.button_grey));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(Tools.fromDpToPx(1));

        Paint thresholdPaint = new Paint();
        thresholdPaint.setColor(ContextCompat.getColor(this, R.color.button_green));
        thresholdPaint.setStyle(Paint.Style.STROKE);
        thresholdPaint.setAntiAlias(true);
        thresholdPaint.setStrokeWidth(Tools.fromDpToPx(1));

        float sum = 0;

        for (ChartEntry c3 : dataSet.getEntries())
        {
            sum += c3.getValue();
        }

        // The two zero padding points are left out of the count: with one 2000 calorie day the
        // points are 0, 2000, 0, giving an average of 2000. With no day the count is kept at 1.
        float average = sum / Math.max(1, dataSet.size() - 2);
        // For example, a top total of 1843 gives 2211.6, which is cut to 2211, rounded up below to
        // 2215, and gives a y step of 443.
        int maxValue = (int) (max * 1.2);

        // round the axis maximum up to a multiple of 5
        while (maxValue % 5 != 0)
        {
            maxValue++;
        }

        // The y axis runs from 0 to maxValue, and the average becomes the threshold line.
        mLineChartView.setBorderSpacing(1)
                .setAxisBorderValues(0, maxValue, 1)
                .setXLabels(AxisController.LabelPosition.OUTSIDE)
                .setYLabels(AxisController.LabelPosition.OUTSIDE)
                .setLabelsColor(ContextCompat.getColor(this, R.color.light_grey))
                .setXAxis(true)
                .setYAxis(true)
                .setBorderSpacing(Tools.fromDpToPx(5))
                .setGrid(ChartView.GridType.HORIZONTAL, gridPaint)
                .setValueThreshold(average, average, thresholdPaint);

        // When no day has calories, maxValue is 0 and setStep is skipped rather than given a step
        // of 0.
        if (maxValue > 0)
            mLineChartView.setStep(maxValue / 5);

        Animation anim = new Animation();

        mLineChartView.show(anim);
    }

    /**
     * Sets mEndDate to now and mStartDate to now moved by value units of field. Calendar clamps
     * the day, so one month back from a 31st lands on the 30th of a 30-day month.
     */
    private void calculateDates(int field, int value)
    {
        mEndDate = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(mEndDate);
        c.add(field, value);
        mStartDate = new Date(c.getTimeInMillis());
    }

    /**
     * Writes both dates to their buttons in the device's short date format, with slashes turned
     * into dots. Both buttons must exist, which holds only in the chart layout.
     */
    private void setDates(Date startDate, Date endDate)
    {
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
        String s = dateFormat.format(endDate);
        mEndDateBtn.setText(s.replaceAll("/", "."));
        s = dateFormat.format(startDate);
        mStartDateBtn.setText(s.replaceAll("/", "."));
    }
}

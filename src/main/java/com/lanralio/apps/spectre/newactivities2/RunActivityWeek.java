/*
 * Shows one week of run records from the local database. currentDay picks the week, and showWeek
 * first calls getCurrentWeek to fix that week's Monday and Sunday. The average, total and
 * comparison queries, the per-day array and the chart are all built from those two dates, so that
 * call must come first. onResume reloads the goal settings and redraws, so changes made in
 * RunSettingActivity show on return. The arrows move currentDay seven days at a time. Swipes and
 * FunctionActivity replies open another screen and close this one.
 */
package com.lanralio.apps.spectre.newactivities2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.newactivities.FunctionActivity;
import com.lanralio.apps.spectre.newactivities.RunSettingActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One week, Monday to Sunday, of run distance in km as bars, with the daily average and the total
 * of the week and the average against the week before. The distance goal is drawn as a dashed
 * line when it is the goal in use (runM_or_runD 1). A vertical swipe opens today's run day (down)
 * or the run month (up).
 */
public class RunActivityWeek extends AppCompatActivity {

    ImageView imageViewMenu, imageViewFunction, imageViewGoal, imageViewBackDate, imageViewForwardDate;
    RelativeLayout activity_step_week;

    /**
     * Y at the start of the current gesture and the latest Y seen, in pixels.
     */
    float mPosY = 0.0f, mCurPosY = 0.0f;

    /**
     * currentDay is today or a whole number of weeks before it, because moveWeek only moves it by
     * 7 days. today is today's midnight.
     */
    Date currentDay;
    Date today;

    /**
     * Only 1 draws the distance goal line; the default 0 leaves it out.
     */
    int runM_or_runD = 0;
    /**
     * Goal index: (runDGoal + 1) * 0.5 km.
     */
    int runDGoal = 9;

    TextView textViewDate, textViewStepsAvg, textViewStepsTotal, textViewCount;

    BarChart barChart;

    /**
     * Monday and Sunday of the week shown, rewritten by each getCurrentWeek call.
     */
    Date mDateMondayCurrent;
    Date mDateSundayCurrent;

    /**
     * Metres run on each day of the shown week, Monday first.
     */
    ArrayList<Integer> dataWeekArray = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_week);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);
        imageViewFunction = (ImageView) findViewById(R.id.imageViewFunction);
        imageViewFunction.setOnClickListener(functionClickListener);
        imageViewGoal = (ImageView) findViewById(R.id.imageViewGoal);
        imageViewGoal.setOnClickListener(goalClickListener);
        imageViewBackDate = (ImageView) findViewById(R.id.imageViewBackDate);
        imageViewForwardDate = (ImageView) findViewById(R.id.imageViewForwardDate);
        imageViewBackDate.setOnClickListener(clickBackDate);
        imageViewForwardDate.setOnClickListener(clickForwardDate);
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        textViewStepsAvg = (TextView) findViewById(R.id.textViewStepsAvg);
        textViewStepsTotal = (TextView) findViewById(R.id.textViewStepsTotal);
        textViewCount = (TextView) findViewById(R.id.textViewCount);
        barChart = (BarChart) findViewById(R.id.barChart);

        Calendar calendarToday = Calendar.getInstance();
        // Time of day is cleared so that before() compares days. After going back one week and
        // then forward one week, currentDay equals today, so the forward arrow hides again.
        calendarToday.set(Calendar.HOUR_OF_DAY, 0);
        calendarToday.set(Calendar.MINUTE, 0);
        calendarToday.set(Calendar.SECOND, 0);
        calendarToday.set(Calendar.MILLISECOND, 0);
        today = calendarToday.getTime();
        currentDay = today;

        activity_step_week = (RelativeLayout) findViewById(R.id.activity_step_week);
        activity_step_week.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mPosY = event.getY();
                        // The current Y is reset here too, so a tap with no move has a difference
                        // of 0 and opens nothing.
                        mCurPosY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mCurPosY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Over 25 px down opens the day view, over 25 px up the month view.
                        if (mCurPosY - mPosY > 25) {
                            collapse();
                        } else if (mPosY - mCurPosY > 25) {
                            collapse2();
                        }
                        break;
                }
                // Returning true keeps the MOVE and UP events of the gesture coming to this
                // listener.
                return true;
            }
        });
    }

    /**
     * Rereads the goal, which RunSettingActivity may have changed, and redraws the week shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        runM_or_runD = prefs.getInt("runM_or_runD", 0);
        runDGoal = prefs.getInt("RUNDGOAL", 9);
        showWeek();
    }

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener functionClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(RunActivityWeek.this, FunctionActivity.class);
            // The request code 777 is the one checked in onActivityResult.
            startActivityForResult(intent, 777);
        }
    };

    View.OnClickListener goalClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            startActivity(new Intent(RunActivityWeek.this, RunSettingActivity.class));
        }
    };

    View.OnClickListener clickBackDate = new View.OnClickListener() {
        public void onClick(View v) {
            moveWeek(-7);
        }
    };

    View.OnClickListener clickForwardDate = new View.OnClickListener() {
        public void onClick(View v) {
            moveWeek(7);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reply from FunctionActivity: "choose" names the day screen to open for today.
        if (resultCode == RESULT_OK && requestCode == 777) {
            // Any other "choose" value does nothing and this screen stays open.
            String resultString = data.getExtras().getString("choose");
            if (resultString.equals("choose_step")) {
                startActivity(todayIntent(StepActivity2.class));
                // finish takes the week screen off the back stack once the day screen is open.
                finish();
            } else if (resultString.equals("choose_sleep")) {
                startActivity(todayIntent(SleepActivity2.class));
                finish();
            }
        }
    }

    /**
     * The day screen cls for today: targetYear, targetMonth (0-based) and targetDay.
     */
    private Intent todayIntent(Class<?> cls) {
        Intent intent = new Intent(RunActivityWeek.this, cls);
        // A fresh Calendar is used, not currentDay, so the day screen always opens on today
        // whatever week is shown.
        Calendar today = Calendar.getInstance();
        Bundle bundle = new Bundle();
        bundle.putInt("targetYear", today.get(Calendar.YEAR));
        bundle.putInt("targetMonth", today.get(Calendar.MONTH));
        bundle.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
        intent.putExtras(bundle);
        return intent;
    }

    private void collapse() {
        startActivity(todayIntent(RunActivity2.class));
        // The transition is set straight after startActivity so that it applies to this switch of
        // screens.
        overridePendingTransition(R.anim.in_from_top, R.anim.out_to_down);
        finish();
    }

    private void collapse2() {
        startActivity(new Intent(RunActivityWeek.this, RunActivityMonth.class));
        overridePendingTransition(R.anim.in_from_down, R.anim.out_to_top);
        finish();
    }

    private void moveWeek(int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(currentDay);
        // The weekday is kept, for example from one Wednesday to the one before. showWeek then
        // finds that week's Monday.
        c.add(Calendar.DATE, days);
        currentDay = c.getTime();
        showWeek();
    }

    /**
     * Fills the screen for the week of currentDay. The forward arrow shows only before today's
     * week.
     */
    private void showWeek() {
        Calendar c = Calendar.getInstance();
        c.setTime(currentDay);
        // getCurrentWeek also moves c to Sunday. c is reset from mDateMondayCurrent before it is
        // used again.
        textViewDate.setText(getCurrentWeek(c));
        // Since currentDay only moves by whole weeks, being before today means at least one week
        // back. The arrow is therefore hidden on the current week.
        imageViewForwardDate.setVisibility(currentDay.before(today) ? View.VISIBLE : View.INVISIBLE);

        // AVG counts only days with a positive distance, so days without a run do not lower the
        // average. Runs of 3000 m and 4500 m give an average of 3.8 km (3750 m) and a total of 7.5
        // km.
        float runAvg = getDBRecord("AVG", mDateMondayCurrent, mDateSundayCurrent) / 1000f;
        float runTotal = getDBRecord("SUM", mDateMondayCurrent, mDateSundayCurrent) / 1000f;
        textViewStepsAvg.setText(String.format("%.1f km", runAvg));
        textViewStepsTotal.setText(String.format("%.1f km", runTotal));

        c.setTime(mDateMondayCurrent);
        // The week before runs from Monday minus 7 days to that date plus 6 days.
        c.add(Calendar.DATE, -7);
        Date lastMonday = c.getTime();
        c.add(Calendar.DATE, 6);
        float lastWeek = getDBRecord("AVG", lastMonday, c.getTime()) / 1000f;
        // Equal averages fall to the "less" sentence with a difference of 0.0.
        if (runAvg > lastWeek) {
            textViewCount.setText(getString(R.string.run_week_goal_sentence_1) + String.format(" %.1f ", runAvg - lastWeek) + getString(R.string.run_week_goal_sentence_2_more));
        } else {
            textViewCount.setText(getString(R.string.run_week_goal_sentence_1) + String.format(" %.1f ", lastWeek - runAvg) + getString(R.string.run_week_goal_sentence_2_less));
        }

        // The per-day array must be filled before setBarChartBasic, because the axis maximum is
        // read from it.
        getDBRecordWeek();
        setBarChartBasic();
        setupBarChartData();
        barChart.invalidate();
    }

    /**
     * Moves the Calendar to the Sunday ending its Monday-to-Sunday week and sets
     * mDateMondayCurrent and mDateSundayCurrent, which every query reads.
     */
    public String getCurrentWeek(Calendar mCalendar) {
        // For example, Wednesday is 4 and MONDAY is 2, so the calendar moves by -2 to Monday.
        // Monday itself moves by 0.
        int day_of_week = mCalendar.get(Calendar.DAY_OF_WEEK);
        // Sunday (1) belongs to the week that started six days before.
        mCalendar.add(Calendar.DAY_OF_YEAR, day_of_week == Calendar.SUNDAY ? -6 : Calendar.MONDAY - day_of_week);
        mDateMondayCurrent = mCalendar.getTime();
        mCalendar.add(Calendar.DAY_OF_YEAR, 6);
        mDateSundayCurrent = mCalendar.getTime();
        // The month abbreviation follows the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MMM");
        return sdf.format(mDateMondayCurrent) + " - " + sdf.format(mDateSundayCurrent);
    }

    private void setBarChartBasic() {
        // The goal in km comes from the saved index: index 9 gives 5.0 km.
        float goal = (runDGoal + 1) * 0.5f;
        // The axis top is the larger of the goal and the longest day, plus 25%. With a 5 km goal
        // and an 8 km run, the top is 10 km. Room is left for the goal even when its line is not
        // drawn.
        float maxValue = goal;
        for (int metres : dataWeekArray) {
            maxValue = Math.max(maxValue, metres / 1000f);
        }

        barChart.getLegend().setEnabled(false);
        barChart.setDescription("");
        barChart.setScaleEnabled(false);
        barChart.setTouchEnabled(false);
        barChart.setDrawGridBackground(false);
        barChart.animateXY(500, 500);

        XAxis x = barChart.getXAxis();
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        x.setDrawGridLines(false);

        YAxis yLeft = barChart.getAxisLeft();
        yLeft.setEnabled(false);
        yLeft.setAxisMinValue(0);
        yLeft.setAxisMaxValue(maxValue * 1.25f);
        // The axis object is reused on every redraw. Without this removal, each showWeek would
        // stack one more goal line.
        yLeft.removeAllLimitLines();
        // The dashed goal line is drawn only while the distance goal is the one in use.
        if (runM_or_runD == 1) {
            LimitLine ll = new LimitLine(goal, String.format("%.1f km", goal));
            ll.setLineColor(getResources().getColor(R.color.mec_circle_green));
            ll.setLineWidth(1.0f);
            ll.setTextColor(Color.WHITE);
            ll.setTextSize(10f);
            ll.enableDashedLine(5.0f, 5.0f, 1f);
            yLeft.addLimitLine(ll);
        }
        barChart.getAxisRight().setEnabled(false);
    }

    private void setupBarChartData() {
        ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
        for (int i = 0; i < 7; i++) {
            // The x index i matches the label at the same position, Monday at 0.
            entries.add(new BarEntry(dataWeekArray.get(i) / 1000f, i));
        }
        BarDataSet dataset = new BarDataSet(entries, "Run");
        // The colour is given as a resource id, which the context turns into a colour.
        dataset.setColors(new int[]{R.color.mec_circle_green}, this);
        dataset.setBarSpacePercent(90f);
        dataset.setBarShadowColor(Color.parseColor("#11FFFFFF"));

        ArrayList<String> labels = new ArrayList<String>();
        labels.add(getString(R.string.alarm_monday));
        labels.add(getString(R.string.alarm_tuesday));
        labels.add(getString(R.string.alarm_wednesday));
        labels.add(getString(R.string.alarm_thursday));
        labels.add(getString(R.string.alarm_friday));
        labels.add(getString(R.string.alarm_saturday));
        labels.add(getString(R.string.alarm_sunday));

        XAxis x = barChart.getXAxis();
        x.setTextSize(14f);
        x.setTextColor(Color.WHITE);
        barChart.setExtraBottomOffset(15.0f);
        barChart.setExtraTopOffset(30.0f);
        barChart.setDrawBarShadow(true);

        BarData data = new BarData(labels, dataset);
        // No figures over the bars: the goal line and the totals carry them.
        data.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                return "";
            }
        });
        barChart.setData(data);
    }

    /**
     * AVG or SUM (fixed names only) of the positive run distances from one day to another, both
     * included; 0 when there are none.
     */
    private int getDBRecord(String function, Date from, Date to) {
        // The result is in metres and stays 0 when there is no row or SQL returns NULL.
        int value = 0;
        MyDBHelper dbhelper = new MyDBHelper(RunActivityWeek.this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select " + function + "(recordRunDistance) from spectre_record where recordDate >=? and recordDate <=? and recordRunDistance >0",
                new String[]{getDateTimeString(from), getDateTimeString(to)});
        if (cursor.moveToFirst() && cursor.getString(0) != null) {
            // AVG can be fractional, so the text is parsed as a float and truncated: 3750.5
            // becomes 3750.
            value = Float.valueOf(cursor.getString(0)).intValue();
        }
        cursor.close();
        db.close();
        dbhelper.close();
        return value;
    }

    /**
     * Each day's run distance of the shown week into dataWeekArray, 0 for days without a record.
     */
    private void getDBRecordWeek() {
        dataWeekArray.clear();
        for (int i = 0; i < 7; i++) {
            dataWeekArray.add(0);
        }
        MyDBHelper dbhelper = new MyDBHelper(RunActivityWeek.this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        // Rows with a distance of 0 are included here but only set a 0 that is already there. The
        // query compares yyyy-MM-dd text, which sorts in the same order as the dates.
        Cursor cursor = db.rawQuery("select recordDate, recordRunDistance from spectre_record where recordDate >=? and recordDate <=? and recordRunDistance >=0",
                new String[]{getDateTimeString(mDateMondayCurrent), getDateTimeString(mDateSundayCurrent)});
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        while (cursor.moveToNext()) {
            try {
                Calendar thisDay = Calendar.getInstance();
                thisDay.setTime(formatter.parse(cursor.getString(0)));
                // Monday 0 to Sunday 6, the order of the labels.
                int index = (thisDay.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                // If two rows share a date, the later one read overwrites the earlier.
                dataWeekArray.set(index, Integer.parseInt(cursor.getString(1)));
            } catch (ParseException e) {
                Log.i("RunActivityWeek", "bad recordDate " + cursor.getString(0));
            }
        }
        cursor.close();
        db.close();
        dbhelper.close();
    }

    private String getDateTimeString(Date date) {
        // The same yyyy-MM-dd form that getDBRecordWeek parses back from recordDate.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return dateFormat.format(date);
    }
}

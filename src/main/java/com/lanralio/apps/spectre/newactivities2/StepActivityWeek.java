/*
 * Shows one week of step records as a seven-bar chart, with the week's average, its total and the
 * change against the previous week's average, all read from the spectre_record table in SQLite.
 * getCurrentWeek turns a reference day into the Monday and Sunday bounds kept in
 * mDateMondayCurrent and mDateSundayCurrent, and every query method reads those bounds, so it must
 * run before any query. getDBRecord3 fills dataWeekArray after dataWeekArrayReset has zeroed it,
 * and setupBarChartData turns that list into bars. Arrow buttons move the week by seven days and a
 * vertical swipe opens the day or month view. onResume reloads the goal and the data for the week
 * already in view.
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
import com.lanralio.apps.spectre.newactivities.StepSettingActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class StepActivityWeek extends AppCompatActivity {

    /**
     * Header icons; the forward arrow is hidden while the shown week is the current one, so the
     * user can't page past today.
     */
    ImageView imageViewMenu, imageViewFunction, imageViewGoal, imageViewBackDate, imageViewForwardDate;
    RelativeLayout activity_step_week;

    /**
     * Touch points for swipe detection: mPosX/mPosY hold where the finger went down and
     * mCurPosX/mCurPosY the latest point, compared on ACTION_UP.
     */
    float mPosX = 0.0f, mPosY = 0.0f, mCurPosX = 0.0f, mCurPosY = 0.0f;

    /**
     * Reference day of the shown week, always set to midnight; the arrows move it by seven days
     * and it is passed to getCurrentWeek to derive the week bounds.
     */
    Date currentDay;
    /**
     * Today at midnight, refreshed in onResume; the forward arrow compares currentDay against it.
     */
    Date today;

    /**
     * Daily goal in thousands of steps as used by setBarChartBasic; onCreate and onResume
     * overwrite it from preferences with a default of 7 before the chart is drawn.
     */
    private int stepGoal = 8;

    TextView textViewDate, textViewStepsAvg, textViewStepsTotal, textViewCount;

    BarChart barChart;

    /**
     * Bounds of the shown week, written only by getCurrentWeek and read by every query, so they
     * must be set before any getDBRecord call.
     */
    Date mDateMondayCurrent;
    Date mDateSundayCurrent;

    /**
     * Step values for Monday through Sunday at indices 0 to 6, filled by getDBRecord3 and drawn by
     * setupBarChartData.
     */
    ArrayList<Integer> dataWeekArray = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_step_week);

        System.gc();
        System.gc();
        Runtime.getRuntime().gc();

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        imageViewFunction = (ImageView) findViewById(R.id.imageViewFunction);
        imageViewFunction.setOnClickListener(functionClickListener);

        today = new Date();

        // Clearing the time fields makes today a midnight value, so the week bounds derived from
        // it and the later before() check on the forward arrow compare whole days.
        Calendar calendarToday = Calendar.getInstance();
        calendarToday.setTime(today);
        calendarToday.set(Calendar.HOUR_OF_DAY, 0);
        calendarToday.set(Calendar.MINUTE, 0);
        calendarToday.set(Calendar.SECOND, 0);
        calendarToday.set(Calendar.MILLISECOND, 0);
        today = calendarToday.getTime();
        currentDay = today;

        // Run before any query: it mutates calendarToday and sets the week bounds that
        // getDBRecord3, getDBRecord, getDBRecord2 and getDBRecord4 read.
        String thisWeekStr = getCurrentWeek(calendarToday);

        textViewDate = (TextView) findViewById(R.id.textViewDate);
        textViewDate.setText(thisWeekStr);

        imageViewGoal = (ImageView) findViewById(R.id.imageViewGoal);
        imageViewGoal.setOnClickListener(goalClickListener);

        imageViewBackDate = (ImageView) findViewById(R.id.imageViewBackDate);
        imageViewForwardDate = (ImageView) findViewById(R.id.imageViewForwardDate);
        imageViewBackDate.setOnClickListener(clickBackDate);
        imageViewForwardDate.setOnClickListener(clickForwardDate);

        // The first week shown contains today, so there is no later week to move to.
        imageViewForwardDate.setVisibility(View.INVISIBLE);

        // Zero the seven slots first, because getDBRecord3 only overwrites days that have rows.
        dataWeekArrayReset();
        getDBRecord3(0);

        textViewStepsAvg = (TextView) findViewById(R.id.textViewStepsAvg);
        textViewStepsTotal = (TextView) findViewById(R.id.textViewStepsTotal);

        int stepAvg = getDBRecord(0);
        int stepTotal = getDBRecord2(0);

        textViewStepsAvg.setText("" + stepAvg);
        textViewStepsTotal.setText("" + stepTotal);

        textViewCount = (TextView) findViewById(R.id.textViewCount);
        int lastWeekAvg = getDBRecord4(0);

        // Compares this week's average with the previous week's; the zh-CN layout puts the
        // more/less phrase first and the other phrase last. Equal averages fall to the else branch
        // and show a difference of 0.
        if (stepAvg > lastWeekAvg) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_2_more) + " " + (stepAvg - lastWeekAvg) + " " + getResources().getString(R.string.step_week_goal_sentence_1));
            } else {
                textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) + " " + (stepAvg - lastWeekAvg) + " " + getResources().getString(R.string.step_week_goal_sentence_2_more));
            }
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_2_less) + " " + (lastWeekAvg - stepAvg) + " " + getResources().getString(R.string.step_week_goal_sentence_1));
            } else {
                textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) + " " + (lastWeekAvg - stepAvg) + " " + getResources().getString(R.string.step_week_goal_sentence_2_less));
            }
        }

        // The goal is read here, after the texts, because only setBarChartBasic below uses it.
        SharedPreferences prefs = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        stepGoal = prefs.getInt("STEPGOAL", 7);

        barChart = (BarChart) findViewById(R.id.barChart);
        // Axis setup must come first, since it derives the axis range and limit line from
        // stepGoal; setupBarChartData then attaches the bars.
        setBarChartBasic();
        setupBarChartData();
        barChart.invalidate();

        activity_step_week = (RelativeLayout) findViewById(R.id.activity_step_week);
        // Whole-screen swipe handling; returning true claims the gesture from ACTION_DOWN on, so
        // the MOVE and UP events keep arriving here.
        activity_step_week.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        mPosX = event.getX();
                        mPosY = event.getY();
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();
                        break;

                    case MotionEvent.ACTION_UP:
                        // A vertical move of more than 25 pixels counts as a swipe. For example,
                        // down at y=100 and up at y=140 gives +40, a downward swipe to the day
                        // view; up at y=60 gives -40, an upward swipe to the month view. Moves of
                        // 25 pixels or less do nothing.
                        if (mCurPosY - mPosY > 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {
                            //向下
                            Log.i("ACTION_UP", "向下");

                            collapse();

                        } else if (mCurPosY - mPosY < 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {
                            //向上
                            Log.i("ACTION_UP", "向上");

                            collapse2();
                        }

                        break;
                }
                return true;
            }
        });
    }

    /**
     * Puts exactly seven zeros in the list, so days without a record show an empty bar and the
     * set(index) calls in getDBRecord3 always find a slot.
     */
    void dataWeekArrayReset(){
        dataWeekArray.clear();
        for(int i=0 ; i<7 ; i++){
            dataWeekArray.add(0);
        }
    }

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Opens the function chooser with request code 777, which onActivityResult uses to recognise
     * the answer.
     */
    View.OnClickListener functionClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            SharedPreferences prefs = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            if (prefs.getString("Product", "Basic").equals("Impulse")) {
                Intent intent = new Intent(StepActivityWeek.this, FunctionActivity.class);
                startActivityForResult(intent, 777);
            } else {
                Intent intent = new Intent(StepActivityWeek.this, FunctionActivity.class);
                startActivityForResult(intent, 777);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK answer to request 777 is handled; the "choose" extra picks the next screen
        // and any other value leaves this screen open.
        if (resultCode == RESULT_OK && requestCode == 777) {
            String resultString = data.getExtras().getString("choose");

            if(resultString.equals("choose_run")){

                Intent intent = new Intent(StepActivityWeek.this, RunActivity2.class);

                Calendar today = Calendar.getInstance();
                Bundle bundle = new Bundle();
                // The target date is today's; Calendar.MONTH is zero-based, so the receiving
                // screen gets January as 0.
                bundle.putInt("targetYear", today.get(Calendar.YEAR));
                bundle.putInt("targetMonth", today.get(Calendar.MONTH));
                bundle.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
                intent.putExtras(bundle);

                startActivity(intent);
                // This screen closes so the chosen screen replaces it instead of stacking above
                // it.
                finish();
            }

            if(resultString.equals("choose_sleep")){

                Intent intent = new Intent(StepActivityWeek.this, SleepActivity2.class);

                Calendar today = Calendar.getInstance();
                Bundle bundle = new Bundle();
                bundle.putInt("targetYear", today.get(Calendar.YEAR));
                bundle.putInt("targetMonth", today.get(Calendar.MONTH));
                bundle.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
                intent.putExtras(bundle);

                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Opens goal settings; the new goal takes effect when onResume reloads STEPGOAL on return.
     */
    View.OnClickListener goalClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            Intent intent = new Intent(StepActivityWeek.this, StepSettingActivity.class);
            startActivity(intent);

        }
    };

    /**
     * Reloads today, the goal and all figures for the week already held in mDateMondayCurrent and
     * mDateSundayCurrent; it does not call getCurrentWeek, so the shown week stays where the
     * arrows left it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        today = new Date();

        Calendar calendarToday = Calendar.getInstance();
        calendarToday.setTime(today);
        calendarToday.set(Calendar.HOUR_OF_DAY, 0);
        calendarToday.set(Calendar.MINUTE, 0);
        calendarToday.set(Calendar.SECOND, 0);
        calendarToday.set(Calendar.MILLISECOND, 0);
        today = calendarToday.getTime();

        SharedPreferences prefs = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        stepGoal = prefs.getInt("STEPGOAL", 7);

        dataWeekArrayReset();
        getDBRecord3(0);

        int stepAvg = getDBRecord(0);
        int stepTotal = getDBRecord2(0);
        textViewStepsAvg.setText("" + stepAvg);
        textViewStepsTotal.setText("" + stepTotal);

        int lastWeekAvg = getDBRecord4(0);
        if (stepAvg > lastWeekAvg) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_2_more) + " " + (stepAvg - lastWeekAvg) + " " + getResources().getString(R.string.step_week_goal_sentence_1));
            } else {
                textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) + " " + (stepAvg - lastWeekAvg) + " " + getResources().getString(R.string.step_week_goal_sentence_2_more));
            }
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_2_less) + " " + (lastWeekAvg - stepAvg) + " " + getResources().getString(R.string.step_week_goal_sentence_1));
            } else {
                textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) + " " + (lastWeekAvg - stepAvg) + " " + getResources().getString(R.string.step_week_goal_sentence_2_less));
            }
        }

        setBarChartBasic();
        setupBarChartData();
        barChart.invalidate();
    }

    /**
     * Moves the reference day back seven days and reloads everything for that week. Going back
     * always leaves a later week to return to, so the forward arrow is shown.
     */
    View.OnClickListener clickBackDate = new View.OnClickListener() {
        public void onClick(View v) {

            Calendar c = Calendar.getInstance();
            c.setTime(currentDay);
            c.add(Calendar.DATE, -7);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            currentDay = c.getTime();

            imageViewForwardDate.setVisibility(View.VISIBLE);

            // Must run before the queries below, since it sets the week bounds they use. It also
            // moves c to that week's Sunday, but currentDay was already taken from c.
            String thisWeekStr = getCurrentWeek(c);

            Log.i("thisWeekStr", thisWeekStr);

            textViewDate.setText(thisWeekStr);

            int stepAvg = getDBRecord(0);
            int stepTotal = getDBRecord2(0);

            textViewStepsAvg.setText("" + stepAvg);
            textViewStepsTotal.setText("" + stepTotal);

            int lastWeekAvg = getDBRecord4(0);

            if (stepAvg > lastWeekAvg) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_2_more) + " " + (stepAvg - lastWeekAvg) + " " + getResources().getString(R.string.step_week_goal_sentence_1));
                } else {
                    textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) + " " + (stepAvg - lastWeekAvg) + " " + getResources().getString(R.string.step_week_goal_sentence_2_more));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_2_less) + " " + (lastWeekAvg - stepAvg) + " " + getResources().getString(R.string.step_week_goal_sentence_1));
                } else {
                    textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) + " " + (lastWeekAvg - stepAvg) + " " + getResources().getString(R.string.step_week_goal_sentence_2_less));
                }
            }

            // The list is rebuilt from scratch so the previous week's values don't stay in days
            // without rows.
            dataWeekArrayReset();
            getDBRecord3(0);

            setBarChartBasic();
            setupBarChartData();
            barChart.invalidate();
        }
    };

    /**
     * Moves the reference day forward seven days and reloads. Both dates are midnight values, so
     * after one step back and one step forward currentDay equals today, before() is false, and the
     * arrow is hidden again.
     */
    View.OnClickListener clickForwardDate = new View.OnClickListener() {
        public void onClick(View v) {

            Calendar c = Calendar.getInstance();
            c.setTime(currentDay);
            c.add(Calendar.DATE, 7);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            currentDay = c.getTime();

            if (!currentDay.before(today)) {
                imageViewForwardDate.setVisibility(View.INVISIBLE);
            }

            String thisWeekStr = getCurrentWeek(c);

            textViewDate.setText(thisWeekStr);

            int stepAvg = getDBRecord(0);
            int stepTotal = getDBRecord2(0);

            textViewStepsAvg.setText("" + stepAvg);
            textViewStepsTotal.setText("" + stepTotal);

            int lastWeekAvg = getDBRecord4(0);

            if (stepAvg > lastWeekAvg) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_2_more) + " " + (stepAvg - lastWeekAvg) + " " + getResources().getString(R.string.step_week_goal_sentence_1));
                } else {
                    textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) + " " + (stepAvg - lastWeekAvg) + " " + getResources().getString(R.string.step_week_goal_sentence_2_more));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_2_less) + " " + (lastWeekAvg - stepAvg) + " " + getResources().getString(R.string.step_week_goal_sentence_1));
                } else {
                    textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) + " " + (lastWeekAvg - stepAvg) + " " + getResources().getString(R.string.step_week_goal_sentence_2_less));
                }
            }

            dataWeekArrayReset();
            getDBRecord3(0);

            setBarChartBasic();
            setupBarChartData();
            barChart.invalidate();
        }
    };

    /**
     * Moves the given calendar to the Monday of its week, then six days on to Sunday, stores both
     * dates as the shared week bounds and returns them as "dd.MMM - dd.MMM". DAY_OF_WEEK counts
     * Sunday as 1 and Monday as 2, so a Wednesday (4) gives an offset of 2 - 4 = -2 and a Sunday
     * is moved back 6, which makes weeks run Monday to Sunday. The calendar passed in is changed
     * and ends on Sunday.
     */
    public String getCurrentWeek(Calendar mCalendar) {
        String weekRange;

        int day_of_week = mCalendar.get(Calendar.DAY_OF_WEEK);

        int monday_offset;

        if (day_of_week == Calendar.SUNDAY) {
            monday_offset = -6; // have to move back 6, if Sunday
        } else {
            monday_offset = Calendar.MONDAY - day_of_week; // move to Monday
        }

        /**
         *  we know how much to change it to get the right day. Just add that
         * value with a call to add
         */
        mCalendar.add(Calendar.DAY_OF_YEAR, monday_offset);

        Date mDateMonday = mCalendar.getTime();

        // Sunday of the same week
        mCalendar.add(Calendar.DAY_OF_YEAR, 6);
        Date mDateSunday = mCalendar.getTime();

        String strDateFormat = "dd.MMM";

        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);

        String MONDAY = sdf.format(mDateMonday);

        String SUNDAY = sdf.format(mDateSunday);

        weekRange = MONDAY + " - " + SUNDAY;

        mDateMondayCurrent = mDateMonday;
        mDateSundayCurrent = mDateSunday;

        return weekRange;
    }

    /**
     * Moves the calendar back 13 days and then forward 6; given a Sunday, that covers the Monday
     * to Sunday of the week before. Returns "dd MMM - dd MMM", and when both month parts
     * (characters 3 to 5) match, the Monday side keeps only its day, for example "09 - 15 Mar".
     * The calendar passed in is changed.
     */
    public static String getLastWeek(Calendar mCalendar) {

        mCalendar.add(Calendar.DAY_OF_YEAR, -13);
        Date mDateMonday = mCalendar.getTime();
        mCalendar.add(Calendar.DAY_OF_YEAR, 6);
        Date mDateSunday = mCalendar.getTime();
        String strDateFormat = "dd MMM";

        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);

        String MONDAY = sdf.format(mDateMonday);

        String SUNDAY = sdf.format(mDateSunday);

        if (MONDAY.substring(3, 6).equals(SUNDAY.substring(3, 6))) {
            MONDAY = MONDAY.substring(0, 2);
        }

        return MONDAY + " - " + SUNDAY;
    }

    /**
     * Moves the calendar forward one day and then six more; given a Sunday, that covers the next
     * Monday to Sunday, formatted as "MMM dd - MMM dd". The calendar passed in is changed.
     */
    public static String getNextWeek(Calendar mCalendar) {

        mCalendar.add(Calendar.DAY_OF_YEAR, 1);
        Date mDateMonday = mCalendar.getTime();
        mCalendar.add(Calendar.DAY_OF_YEAR, 6);
        Date Week_Sunday_Date = mCalendar.getTime();

        String strDateFormat = "MMM dd";

        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);

        String MONDAY = sdf.format(mDateMonday);

        String SUNDAY = sdf.format(Week_Sunday_Date);

        return MONDAY + " - " + SUNDAY;
    }

    /**
     * Fixes the axis range and limit line from stepGoal. For stepGoal 7: rawMaxValue is 8000, 8000
     * * 1.25 = 10000 is cast to int, the integer division by 1000 and the multiplication by 1000
     * round it down to a whole thousand, and adding 1000 gives a maxValue of 11000. That leaves
     * headroom above the dashed line drawn at 8000.
     */
    private void setBarChartBasic() {


        int rawMaxValue =  ( stepGoal +1 ) *1000;
        int maxValue = (int) (rawMaxValue*1.25)/1000*1000 + 1000;
        int minValue = 0;
        barChart.invalidate();

        Legend legend = barChart.getLegend();
        legend.setEnabled(false);

        barChart.setDescription("");
        barChart.setScaleEnabled(false);
        // The chart ignores touches, so the layout's swipe listener handles gestures instead.
        barChart.setTouchEnabled(false);

        XAxis x = barChart.getXAxis();

        // 設定 xAxis 是否要顯示
        x.setEnabled(true);

        // 設定 xAxis 的標籤要顯示在上方或下方
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        x.setAvoidFirstLastClipping(false);

        // 清除網格底下成對的虛線
        x.setDrawGridLines(false);

        // 設定圖表載入動畫時間 in 毫秒
        barChart.animateXY(500, 500);

        // 設定 leftAxis 的軸線、網格線是否要顯示
        YAxis yLeft = barChart.getAxisLeft();
        yLeft.setEnabled(false);
        yLeft.setAxisMinValue(minValue);
        yLeft.setAxisMaxValue(maxValue);
        yLeft.setStartAtZero(false);


        // Earlier limit lines are removed first, because this runs again on every resume and every
        // week change, and each run would otherwise add another line.
        yLeft.removeAllLimitLines();

        // Level Limit

        LimitLine ll = new LimitLine(rawMaxValue, "" + rawMaxValue);
        ll.setLineColor(getResources().getColor(R.color.mec_circle_orange));
        ll.setLineWidth(1.0f);
        ll.setTextColor(Color.WHITE);
        ll.setTextSize(10f);
        ll.enableDashedLine(5.0f, 5.0f, 1f);

        yLeft.addLimitLine(ll);

        YAxis yRight = barChart.getAxisRight();
        yRight.setEnabled(false);
        yRight.setAxisMinValue(minValue);
        yRight.setAxisMaxValue(maxValue);
        yRight.setStartAtZero(false);

        barChart.setDrawGridBackground(false);

    }

    /**
     * Builds seven bars from dataWeekArray at x positions 0 to 6, which line up with the
     * Monday-to-Sunday labels in the same order. The data set label is never seen because
     * setBarChartBasic turns the legend off.
     */
    private void setupBarChartData() {

        ArrayList<BarEntry> entries = new ArrayList<BarEntry>();

        entries.add(new BarEntry( dataWeekArray.get(0), 0 ));
        entries.add(new BarEntry( dataWeekArray.get(1), 1 ));
        entries.add(new BarEntry( dataWeekArray.get(2), 2 ));
        entries.add(new BarEntry( dataWeekArray.get(3), 3 ));
        entries.add(new BarEntry( dataWeekArray.get(4), 4 ));
        entries.add(new BarEntry( dataWeekArray.get(5), 5 ));
        entries.add(new BarEntry( dataWeekArray.get(6), 6 ));

        BarDataSet dataset = new BarDataSet(entries, "Heart Rate");

        ArrayList<String> labels = new ArrayList<String>();
        labels.add(getString(R.string.alarm_monday));
        labels.add(getString(R.string.alarm_tuesday));
        labels.add(getString(R.string.alarm_wednesday));
        labels.add(getString(R.string.alarm_thursday));
        labels.add(getString(R.string.alarm_friday));
        labels.add(getString(R.string.alarm_saturday));
        labels.add(getString(R.string.alarm_sunday));

        XAxis x = barChart.getXAxis();

        barChart.setExtraBottomOffset(15.0f);
        barChart.setExtraTopOffset(30.0f);

        // 設定字體
        x.setTextSize(14f);
        // 設定字體顏色
        x.setTextColor(Color.parseColor("#FFFFFF"));

        barChart.setDrawBarShadow (true);

        // This charting API pairs an x-label list with the data set; the label count must match
        // the seven entries.
        BarData data = new BarData(labels, dataset);

        // The formatter returns empty text, so no value numbers are drawn above the bars.
        data.setValueFormatter(new MyValueFormatter());
        data.setValueTextSize(12f);

        // This overload takes colour resource ids and resolves them through the given context.
        dataset.setColors(new int[]{R.color.mec_circle_orange}, this);

        //Width
        dataset.setBarSpacePercent(90f);
        dataset.setBarShadowColor(Color.parseColor("#11FFFFFF"));

        barChart.setData(data);
    }

    /**
     * Returns an empty string for every value, which hides the value labels on the bars.
     */
    public class MyValueFormatter implements ValueFormatter {

        private DecimalFormat mFormat;

        public MyValueFormatter() {
            mFormat = new DecimalFormat("###########0");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return "";
        }
    }

    /**
     * Downward swipe: opens the day view on today's date, with the pair of slide animations that
     * suits a swipe down, and closes this screen.
     */
    private void collapse() {

        Intent intent = new Intent(StepActivityWeek.this, StepActivity2.class);

        Calendar today = Calendar.getInstance();
        Bundle bundle = new Bundle();
        bundle.putInt("targetYear", today.get(Calendar.YEAR));
        bundle.putInt("targetMonth", today.get(Calendar.MONTH));
        bundle.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
        intent.putExtras(bundle);

        startActivity(intent);

        //Activity 切換效果

        overridePendingTransition(R.anim.in_from_top, R.anim.out_to_down);
        finish();
    }

    /**
     * Upward swipe: opens the month view with the reverse slide and closes this screen.
     */
    private void collapse2() {

        Intent intent = new Intent(StepActivityWeek.this, StepActivityMonth.class);
        startActivity(intent);

        //Activity 切換效果
        overridePendingTransition(R.anim.in_from_down, R.anim.out_to_top);
        finish();
    }


    /**
     * Averages the chosen column over the shown week, counting only rows above 0, so days with no
     * steps don't pull the average down. For example, rows 4000, 0 and 5001 average 4000 and 5001
     * to 4500.5, which is truncated to 4500. With no matching rows AVG returns NULL and the result
     * is 0. pageIndex 0, 1 and 2 select steps, distance or calories; every caller here passes 0.
     */
    private int getDBRecord(int pageIndex) {
        int returnValue = 0;

        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.getTime();

        String columName = "";

        if (pageIndex == 0) {
            columName = "recordStep";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        }

        MyDBHelper dbhelper = new MyDBHelper(StepActivityWeek.this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        // Dates are bound as "yyyy-MM-dd" strings; with zero padding, text comparison orders them
        // by date, so the range takes Monday through Sunday inclusive.
        Cursor cursor = db.rawQuery("select AVG(" + columName + ") from spectre_record where recordDate >=? and recordDate <=? and " + columName + " >0",
                new String[]{
                        getDateTimeString(mDateMondayCurrent),
                        getDateTimeString(mDateSundayCurrent)});

        // The same query with the dates inlined, built only for the debug log line below.
        String dbStreing = "select AVG(" + columName + ") from spectre_record where recordDate >= " + getDateTimeString(mDateMondayCurrent).toString()
                + " and recordDate <=" + getDateTimeString(mDateSundayCurrent).toString();

        Log.d("jdoe dbQ: ", dbStreing);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            if (stepCount != null) {
                // SQLite returns AVG as a decimal, so it is read as text, parsed as a float and
                // truncated toward zero.
                returnValue = Float.valueOf(stepCount).intValue();
                db.close();
                dbhelper.close();
                cursor.close();
                return returnValue;
            }
        }

        db.close();
        dbhelper.close();
        cursor.close();
        return returnValue;
    }


    /**
     * Same as getDBRecord, but sums the chosen column over the week's rows above 0; with no rows
     * SUM is NULL and 0 is returned.
     */
    private int getDBRecord2(int pageIndex) {
        int returnValue = 0;

        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.getTime();

        String columName = "";

        if (pageIndex == 0) {
            columName = "recordStep";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        }

        MyDBHelper dbhelper = new MyDBHelper(StepActivityWeek.this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select SUM(" + columName + ") from spectre_record where recordDate >=? and recordDate <=? and " + columName + " >0",
                new String[]{
                        getDateTimeString(mDateMondayCurrent),
                        getDateTimeString(mDateSundayCurrent)});

        String dbStreing = "select SUM(" + columName + ") from spectre_record where recordDate >= " + getDateTimeString(mDateMondayCurrent).toString()
                + " and recordDate <=" + getDateTimeString(mDateSundayCurrent).toString();

        Log.d("jdoe dbQ: ", dbStreing);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            if (stepCount != null) {
                returnValue = Float.valueOf(stepCount).intValue();
                db.close();
                dbhelper.close();
                cursor.close();
                return returnValue;
            }
        }

        db.close();
        dbhelper.close();
        cursor.close();
        return returnValue;
    }


    /**
     * Copies each row of the shown week into dataWeekArray by weekday, Monday at index 0 and
     * Sunday at index 6. Callers must reset the list first, because days without rows keep
     * whatever value was there before.
     */
    private void getDBRecord3(int pageIndex) {

        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.getTime();

        String columName = "";

        if (pageIndex == 0) {
            columName = "recordStep";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        }

        MyDBHelper dbhelper = new MyDBHelper(StepActivityWeek.this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select recordDate , " + columName + " from spectre_record where "
                        + "recordDate >=? and recordDate <=? and " + columName + " >=0",
                new String[]{
                        getDateTimeString(mDateMondayCurrent),
                        getDateTimeString(mDateSundayCurrent)});

        String dbStreing = "select recordDate , " + columName + " from spectre_record where "
                + "recordDate >= " + getDateTimeString(mDateMondayCurrent).toString()
                + " and recordDate <= " + getDateTimeString(mDateSundayCurrent).toString();

        Log.d("jdoe dbQ: ", dbStreing);

        while (cursor.moveToNext()) {

            String date = cursor.getString(0);

            Log.i("date", date);

            // recordDate is parsed as "yyyy-MM-dd" to find its weekday.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

            Date parsedDate = null;

            try {
                parsedDate = formatter.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Calendar thisDay = Calendar.getInstance();
            thisDay.setTime(parsedDate);

            Log.i("date2", "" + thisDay.get(Calendar.DAY_OF_WEEK));

            if (thisDay.getFirstDayOfWeek() == Calendar.SUNDAY) {
            }

            // DAY_OF_WEEK gives Sunday 1 through Saturday 7. After the decrement Monday is 1 and
            // Saturday is 6, and Sunday's 0 becomes 7, so the weekDay - 1 below maps Monday to
            // index 0 and Sunday to index 6.
            int weekDay = thisDay.get(Calendar.DAY_OF_WEEK); // returns 1 for Sunday, 2 for Monday and so on

            if (--weekDay == 0) {                 // <- weekDay = number of weekday (Sunday = 0)
                weekDay = 7;
            }

            // Integer.parseInt needs the stored value to be integer text. If several rows fall on
            // the same date, the last one read wins.
            dataWeekArray.set(weekDay - 1, Integer.parseInt(cursor.getString(1)));
        }

        db.close();
        dbhelper.close();
        cursor.close();
    }


    /**
     * Averages the chosen column over the week before the shown one, using both shared bounds
     * moved back seven days, with the same rules as getDBRecord: rows above 0 only, truncated, and
     * 0 when nothing matches.
     */
    private int getDBRecord4(int pageIndex) {

        Date lastMonday = mDateMondayCurrent;
        Date lastMSunday = mDateSundayCurrent;

        Calendar cM = Calendar.getInstance();
        cM.setTime(lastMonday);
        cM.add(Calendar.DATE, -7);
        lastMonday = cM.getTime();

        Calendar cS = Calendar.getInstance();
        cS.setTime(lastMSunday);
        cS.add(Calendar.DATE, -7);
        lastMSunday = cS.getTime();

        int returnValue = 0;
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.getTime();

        String columName = "";

        if (pageIndex == 0) {
            columName = "recordStep";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        }

        MyDBHelper dbhelper = new MyDBHelper(StepActivityWeek.this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select AVG(" + columName + ") from spectre_record where recordDate >=? and recordDate <=? and " + columName + " >0",
                new String[]{
                        getDateTimeString(lastMonday),
                        getDateTimeString(lastMSunday)});

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            if (stepCount != null) {
                returnValue = Float.valueOf(stepCount).intValue();
                db.close();
                dbhelper.close();
                cursor.close();
                return returnValue;
            }
        }

        db.close();
        dbhelper.close();
        cursor.close();
        return returnValue;
    }


    /**
     * Zero-padded "yyyy-MM-dd" is the form recordDate is compared against in every query and the
     * form getDBRecord3 parses back.
     */
    private String getDateTimeString(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return dateFormat.format(date);
    }
}

/*
 * Shows one month of running distance: a calendar marking each day whose stored run distance is
 * above zero, the month's average and total in km, and a sentence comparing that average with the
 * previous month's. onCreate starts on today's month, and the back and forward buttons step mMonth
 * and mYear one month at a time. Each redraw first sets currentDay, because every database helper
 * derives its date range from it. It then resets and refills eventDays and dataMonthArray and
 * rebuilds the MonthViewRun markers. A one-second Timer posts to a main-thread Handler whose
 * reSetToday redraws the month held in mYear, mMonth and mDay and then cancels the timer, while
 * vertical swipes and the function menu's result replace this screen with another one.
 */
package com.lanralio.apps.spectre.newactivities2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.calendarview.CalendarView2;
import com.lanralio.apps.spectre.calendarview.MonthViewRun;
import com.lanralio.apps.spectre.newactivities.FunctionActivity;
import com.lanralio.apps.spectre.newactivities.RunSettingActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the shown month in mYear, mMonth (1-based, 1 to 12) and mDay, and that month's per-day
 * data in eventDays and dataMonthArray, both indexed directly by day of month.
 */
public class RunActivityMonth extends AppCompatActivity {


    ImageView imageViewFunction, imageViewMenu, imageViewGoal, imageViewBackDate, imageViewForwardDate;
    RelativeLayout activity_step_month;

    /**
     * Bundle keys for the saved state; onSaveInstanceState writes them and onCreate reads them
     * back when restoring.
     */
    private static final String DAY_PARAMETER = "day";
    private static final String MONTH_PARAMETER = "month";
    private static final String YEAR_PARAMETER = "year";
    private static final String FIRST_DAY_OF_WEEK_PARAMETER = "firstDay";
    private int mDay;
    private int mMonth;
    private int mYear;
    CalendarView2 mCalendarView;
    TextView textViewDate, textViewStepsAvg, textViewStepsTotal,textViewCount;
    /**
     * currentDay is the day every database query takes its month from, so it must be updated
     * before those queries run; today is midnight of the day onCreate ran.
     */
    Date currentDay, today;

    /**
     * Fires MyTimerTask every second until reSetToday cancels it.
     */
    Timer reDrawTimer;

    /**
     * Start point and latest point of the current touch gesture; only the vertical difference
     * between them picks a swipe direction.
     */
    float  mPosX = 0;
    float   mPosY = 0;
    float   mCurPosX = 0;
    float   mCurPosY = 0;



    /**
     * True for each day of the shown month that has a distance above zero; MonthViewRun.setDate
     * and inputTestData read it, so it must be reset and refilled by getDBRecordMonth before
     * either runs.
     */
    boolean[] eventDays;
    /**
     * Distance per day of month, slot i for day i, refilled with zeros by dataMonthArrayReset
     * before each load.
     */
    ArrayList<Integer> dataMonthArray = new ArrayList<>();

    /**
     * The default Handler constructor binds to the looper of the thread that constructs the
     * activity, the main thread, so reSetToday runs there even though MyTimerTask posts from the
     * Timer's own thread.
     */
    private Handler redrawHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what == 1, the value MyTimerTask sends, triggers a redraw; other codes are
            // ignored.
            switch (msg.what) {
                case 1:
                    reSetToday();
                    break;
                default:
                    break;
            }
        }
    };

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closing returns to whatever screen started this one.
            finish();
        }
    };

    View.OnClickListener functionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reads the stored product setting, defaulting to Basic; both branches start
            // FunctionActivity for a result under request code 777, the code onActivityResult
            // checks before switching screens.
            SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            String product = settings.getString("Product", "Basic");
            if (product.equals("Impulse")) {
                Intent intent = new Intent(RunActivityMonth.this, FunctionActivity.class);
                startActivityForResult(intent, 777);
            } else {
                Intent intent = new Intent(RunActivityMonth.this, FunctionActivity.class);
                startActivityForResult(intent, 777);
            }
        }
    };

    View.OnClickListener goalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the run goal settings as a plain start, so no result comes back and this
            // screen stays beneath it.
            Intent intent = new Intent(RunActivityMonth.this, RunSettingActivity.class);
            startActivity(intent);
        }
    };

    View.OnClickListener addMonth = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Starts from the shown day, with mMonth turned back into Calendar's zero-based month,
            // and adds one month; Calendar clamps the day, so the 31st moved into a 30-day month
            // becomes the 30th, and that clamped day is stored in mDay below.
            Calendar cal = Calendar.getInstance();
            cal.set(mYear, mMonth - 1, mDay);
            cal.add(Calendar.MONTH, +1);
            // currentDay must change before the queries below, since getDBRecordMonth,
            // getDBRecord, getDBRecord2 and getDBRecord3 all take their month from it.
            currentDay = cal.getTime();
            // Clearing both arrays first keeps the previous month's markers out of the new one;
            // getDBRecordMonth then flags only days with a distance above zero.
            dataMonthArrayReset();
            eventDaysReset();
            getDBRecordMonth(0);

            int stepAvg = getDBRecord(0);
            int stepTotal = getDBRecord2(0);
            // getDBRecord truncates the average to a whole number before this division, and the
            // text keeps one decimal: an average of 5432.6 becomes 5432, then 5.432, then 5.4 km.
            float runAvg = (float) stepAvg / 1000f;
            float runTotal = (float) stepTotal / 1000f;
            Calendar c = Calendar.getInstance();
            c.setTime(currentDay);
            int daysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);

            textViewStepsAvg.setText(String.format("%.1f km", runAvg));
            textViewStepsTotal.setText(String.format("%.1f km", runTotal));

            // Average of the month before currentDay's, already divided by 1000 without
            // truncation, so runAvg 5.432 against 4.8 prints a difference of 0.6; equal values
            // fall into the less branch and print 0.0.
            float lastMonth = getDBRecord3(0);
            if (runAvg>lastMonth){
                // In zh-CN the "more/less" string comes first. In every locale the figure is the
                // per-record-day average runAvg against lastMonth's, which also decides whether it
                // says "more" or "less".
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewCount.setText(getResources().getString(R.string.run_month_goal_sentence_2_more)+String.format(" %.1f ",runAvg-lastMonth)+getResources().getString(R.string.run_week_goal_sentence_1));
                }else{
                    textViewCount.setText(getResources().getString(R.string.run_week_goal_sentence_1)+String.format(" %.1f ",runAvg-lastMonth)+getResources().getString(R.string.run_month_goal_sentence_2_more));
                }
            }else{
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewCount.setText(getResources().getString(R.string.run_month_goal_sentence_2_less)+String.format(" %.1f ",lastMonth-runAvg)+getResources().getString(R.string.run_week_goal_sentence_1));
                }else{
                    textViewCount.setText(getResources().getString(R.string.run_week_goal_sentence_1)+String.format(" %.1f ",lastMonth-runAvg)+getResources().getString(R.string.run_month_goal_sentence_2_less));
                }
            }

            // The shown-month state is updated only after the stats are read; then the calendar
            // view is cleared of old markers and content and redrawn with the new month and the
            // freshly filled eventDays.
            mYear = cal.get(Calendar.YEAR);
            mMonth = cal.get(Calendar.MONTH) + 1;
            mDay = cal.get(Calendar.DAY_OF_MONTH);
            mCalendarView.removeAllViews();
            mCalendarView.removeAllContent();
            // The week always starts at index 0 here, the same value onSaveInstanceState saves.
            int firstDayOfWeek = 0;
            mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);
            ((MonthViewRun) mCalendarView).setDate(mMonth, mYear, eventDays);

            // Adds a marker for each day flagged in eventDays, then updates the year/month label.
            inputTestData();
            printDate();


            // Forward is hidden once the shown month is the current month, which stops navigation
            // past today's month; it is not made visible again here, since subMonth does that.
            Calendar calToday = Calendar.getInstance();
            if (cal.get(Calendar.MONTH) == calToday.get(Calendar.MONTH)
                    && cal.get(Calendar.YEAR) == calToday.get(Calendar.YEAR)) {
                imageViewForwardDate.setVisibility(View.INVISIBLE);
            }
        }
    };

    View.OnClickListener subMonth = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same as addMonth but one month back; clamping applies too, so the 31st moved into a
            // 30-day month becomes the 30th.
            Calendar cal = Calendar.getInstance();
            cal.set(mYear, mMonth - 1, mDay);
            cal.add(Calendar.MONTH, -1);
            currentDay = cal.getTime();

            // Same reload order as addMonth: arrays reset, then refilled from the month of the new
            // currentDay.
            dataMonthArrayReset();
            eventDaysReset();
            getDBRecordMonth(0);

            int stepAvg = getDBRecord(0);
            int stepTotal = getDBRecord2(0);
            float runAvg = (float) stepAvg / 1000f;
            float runTotal = (float) stepTotal / 1000f;
            Calendar c = Calendar.getInstance();
            c.setTime(currentDay);
            int daysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);

            textViewStepsAvg.setText(String.format("%.1f km", runAvg));
            textViewStepsTotal.setText(String.format("%.1f km", runTotal));

            float lastMonth = getDBRecord3(0);
            if (runAvg>lastMonth){
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewCount.setText(getResources().getString(R.string.run_month_goal_sentence_2_more)+String.format(" %.1f ",runAvg-lastMonth)+getResources().getString(R.string.run_week_goal_sentence_1));
                }else{
                   textViewCount.setText(getResources().getString(R.string.run_week_goal_sentence_1)+String.format(" %.1f ",runAvg-lastMonth)+getResources().getString(R.string.run_month_goal_sentence_2_more)); 
                   }
            }else{
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewCount.setText(getResources().getString(R.string.run_month_goal_sentence_2_less)+String.format(" %.1f ",lastMonth-runAvg)+getResources().getString(R.string.run_week_goal_sentence_1));
                }else{
                    textViewCount.setText(getResources().getString(R.string.run_week_goal_sentence_1)+String.format(" %.1f ",lastMonth-runAvg)+getResources().getString(R.string.run_month_goal_sentence_2_less));
                }
            }


            // Going back always leaves a later month to return to, so forward is shown again.
            imageViewForwardDate.setVisibility(View.VISIBLE);

            mYear = cal.get(Calendar.YEAR);
            mMonth = cal.get(Calendar.MONTH) + 1;
            mDay = cal.get(Calendar.DAY_OF_MONTH);
            mCalendarView.removeAllViews();
            mCalendarView.removeAllContent();
            int firstDayOfWeek = 0;
            mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);
            ((MonthViewRun) mCalendarView).setDate(mMonth, mYear, eventDays);

            inputTestData();
            printDate();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_month);
        // Explicit garbage collection requests before building the screen; the runtime is free to
        // ignore them.
        System.gc();
        System.gc();
        Runtime.getRuntime().gc();

        int firstDayOfWeek = 0;
        // eventDays must exist before setDateByStateDependingOnView passes it to the view below.
        eventDaysReset();
        // A fresh start shows the current date; a restore takes back the saved day, month and
        // first weekday.
        if (savedInstanceState == null) {
            Calendar cal = Calendar.getInstance();
            setStateByCalendar(cal);
        } else {
            mDay = savedInstanceState.getInt(DAY_PARAMETER);
            mMonth = savedInstanceState.getInt(MONTH_PARAMETER);
            mYear = savedInstanceState.getInt(YEAR_PARAMETER);
            firstDayOfWeek = savedInstanceState.getInt(FIRST_DAY_OF_WEEK_PARAMETER);
        }



        imageViewFunction = (ImageView) findViewById(R.id.imageViewFunction);
        imageViewFunction.setOnClickListener(functionClickListener);
        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        // today is cut to midnight, and currentDay starts there even after a restore, so the first
        // stats and markers are for today's month until reSetToday reloads the restored one.
        today = new Date();
        Calendar calendarToday = Calendar.getInstance();
        calendarToday.setTime(today);
        calendarToday.set(Calendar.HOUR_OF_DAY, 0);
        calendarToday.set(Calendar.MINUTE, 0);
        calendarToday.set(Calendar.SECOND, 0);
        calendarToday.set(Calendar.MILLISECOND, 0);
        today = calendarToday.getTime();
        currentDay = today;

        // The layout view is cast to CalendarView2 here and to MonthViewRun elsewhere, so the
        // layout must supply a MonthViewRun for those later casts to succeed.
        mCalendarView = (CalendarView2) findViewById(R.id.monthView);
        // eventDays is still all false at this point, so this first setDate shows the month
        // without any flagged days.
        setDateByStateDependingOnView();
        mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);
        // Renders the calendar into a hardware layer.
        mCalendarView.setLayerType(View.LAYER_TYPE_HARDWARE, null);


        imageViewGoal = (ImageView) findViewById(R.id.imageViewGoal);
        imageViewGoal.setOnClickListener(goalClickListener);

        imageViewBackDate = (ImageView) findViewById(R.id.imageViewBackDate);
        imageViewForwardDate = (ImageView) findViewById(R.id.imageViewForwardDate);
        imageViewBackDate.setOnClickListener(subMonth);
        imageViewForwardDate.setOnClickListener(addMonth);
        // Starts hidden because the first month shown is today's month. After a restore,
        // reSetToday shows it again for an earlier month.
        imageViewForwardDate.setVisibility(View.INVISIBLE);

        textViewDate = (TextView) findViewById(R.id.textViewDate);

        textViewStepsAvg = (TextView) findViewById(R.id.textViewStepsAvg);
        textViewStepsTotal = (TextView) findViewById(R.id.textViewStepsTotal);

        // Both figures come from currentDay's month, which is today's month at this point.
        int stepAvg = getDBRecord(0);
        int stepTotal = getDBRecord2(0);


        Calendar c = Calendar.getInstance();
        c.setTime(currentDay);
        int daysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);

        float runAvg = (float) stepAvg / 1000f;
        float runTotal = (float) stepTotal / 1000f;
        textViewStepsAvg.setText(String.format("%.1f km", runAvg));
        textViewStepsTotal.setText(String.format("%.1f km", runTotal));

        textViewCount = (TextView) findViewById(R.id.textViewCount);
        float lastMonth = getDBRecord3(0);
        if (runAvg>lastMonth){
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
            textViewCount.setText(getResources().getString(R.string.run_month_goal_sentence_2_more)+String.format(" %.1f ",runAvg-lastMonth)+getResources().getString(R.string.run_week_goal_sentence_1));
            }else{
                textViewCount.setText(getResources().getString(R.string.run_week_goal_sentence_1)+String.format(" %.1f ",runAvg-lastMonth)+getResources().getString(R.string.run_month_goal_sentence_2_more));
            }
        }else{
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
            textViewCount.setText(getResources().getString(R.string.run_month_goal_sentence_2_less)+String.format(" %.1f ",lastMonth-runAvg)+getResources().getString(R.string.run_week_goal_sentence_1));
            }else{
                textViewCount.setText(getResources().getString(R.string.run_week_goal_sentence_1)+String.format(" %.1f ",lastMonth-runAvg)+getResources().getString(R.string.run_month_goal_sentence_2_less));
            }
        }

        // Clears the view's children and content, then reloads the arrays from currentDay's month
        // and adds the markers.
        mCalendarView.removeAllViews();
        mCalendarView.removeAllContent();
        dataMonthArrayReset();
        getDBRecordMonth(0);
        inputTestData();
        printDate();

        activity_step_month = (RelativeLayout) findViewById(R.id.activity_step_month);
        // Touch listener on the root layout: down records the start point, move tracks the latest
        // point, and up compares the vertical travel.
        activity_step_month.setOnTouchListener(new View.OnTouchListener() {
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
                        // A downward move of more than 25 pixels opens the week view, and an
                        // upward one of more than 25 opens today's day view; shorter moves and
                        // purely horizontal ones do nothing. For example, going down from y 100 to
                        // 140 gives 40 and calls collapse.
                        if (mCurPosY - mPosY > 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {
                            //向下滑动
                            Log.i("ACTION_UP", "向下");
                            collapse();

                        } else if (mCurPosY - mPosY < 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {
                            //向上滑动
                            collapse2();
                        }

                        break;
                }
                // Returning true consumes ACTION_DOWN, which is what keeps the move and up events
                // coming to this listener.
                return true;
            }
        });


        // First tick after one second, then every second; reSetToday, reached through the handler,
        // cancels the timer, so normally only the first tick redraws.
        reDrawTimer = new Timer();
        reDrawTimer.schedule(new MyTimerTask(), 1000, 1000);


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the shown day, 1-based month and year; the first weekday is always stored as 0.
        super.onSaveInstanceState(outState);
        outState.putInt(DAY_PARAMETER, mDay);
        outState.putInt(MONTH_PARAMETER, mMonth);
        outState.putInt(YEAR_PARAMETER, mYear);
        outState.putInt(FIRST_DAY_OF_WEEK_PARAMETER, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result of the FunctionActivity request made with code 777 is handled;
        // any other value of choose is ignored and leaves this screen open.
        if (resultCode == RESULT_OK && requestCode == 777) {
            String resultString = data.getExtras().getString("choose");
            if (resultString.equals("choose_step")) {
                Intent intent = new Intent(this, StepActivity2.class);

                // The target date is today, and targetMonth is Calendar's zero-based month, unlike
                // this class's 1-based mMonth; this screen then finishes so the new one replaces
                // it.
                Calendar today = Calendar.getInstance();
                Bundle bundle = new Bundle();
                bundle.putInt("targetYear", today.get(Calendar.YEAR));
                bundle.putInt("targetMonth", today.get(Calendar.MONTH));
                bundle.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
                intent.putExtras(bundle);

                startActivity(intent);
                finish();
            } else if (resultString.equals("choose_sleep")) {
                Intent intent = new Intent(this, SleepActivity2.class);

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
     * Refills the list with 32 zeros, so set(day, value) in getDBRecordMonth can address any day 1
     * to 31 without growing the list.
     */
    void dataMonthArrayReset() {
        dataMonthArray.clear();
        for (int i = 0; i < 32; i++) {
            dataMonthArray.add(0);
        }
    }

    private void collapse() {
        // switch to the week view with a slide transition
        Intent intent = new Intent(this, RunActivityWeek.class);
        // Finishing right after the start replaces this screen instead of stacking it; the custom
        // animations must be set right after startActivity to apply to this switch.
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_top, R.anim.out_to_down);
        finish();
    }

    private void collapse2() {
        // switch to today's day view with a slide transition
        Intent intent = new Intent(this, RunActivity2.class);

        // The bundle holds today's date with a zero-based targetMonth, like the screens opened
        // from onActivityResult.
        Calendar today = Calendar.getInstance();
        Bundle bundle = new Bundle();
        bundle.putInt("targetYear", today.get(Calendar.YEAR));
        bundle.putInt("targetMonth", today.get(Calendar.MONTH));
        bundle.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
        intent.putExtras(bundle);

        startActivity(intent);
        overridePendingTransition(R.anim.in_from_down, R.anim.out_to_top);
        finish();
    }

    void eventDaysReset() {
        // A new all-false array each time, one slot per day-of-month index.
        eventDays = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    }

    void printDate() {
        // Shows the year and the 1-based month without padding, so month 3 appears as /3 after the
        // year.
        textViewDate.setText(mYear + "/" + mMonth);
    }

    void reSetToday() {
        // Rebuilds the calendar from the stored mYear, mMonth and mDay, and adding zero months
        // leaves that date as it is. After a restore, this is what replaces the today's-month view
        // loaded by onCreate with the saved month.
        Calendar cal = Calendar.getInstance();
        cal.set(mYear, mMonth - 1, mDay);
        cal.add(Calendar.MONTH, +0);
        currentDay = cal.getTime();
        dataMonthArrayReset();
        eventDaysReset();
        getDBRecordMonth(0);

        int stepAvg = getDBRecord(0);
        int stepTotal = getDBRecord2(0);
        float runAvg = (float) stepAvg / 1000f;
        float runTotal = (float) stepTotal / 1000f;
        Calendar c = Calendar.getInstance();
        c.setTime(currentDay);
        int daysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Average and total are refreshed, while the comparison sentence in textViewCount keeps
        // the text it already has.
        textViewStepsAvg.setText(String.format("%.1f km", runAvg));
        textViewStepsTotal.setText(String.format("%.1f km", runTotal));

        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH) + 1;
        mDay = cal.get(Calendar.DAY_OF_MONTH);
        mCalendarView.removeAllViews();
        mCalendarView.removeAllContent();
        int firstDayOfWeek = 0;
        mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);
        ((MonthViewRun) mCalendarView).setDate(mMonth, mYear, eventDays);

        inputTestData();
        printDate();


        // Unlike addMonth, both cases are set here, since a restored month may lie before the
        // current month.
        Calendar calToday = Calendar.getInstance();
        if (cal.get(Calendar.MONTH) == calToday.get(Calendar.MONTH)
                && cal.get(Calendar.YEAR) == calToday.get(Calendar.YEAR)) {
            imageViewForwardDate.setVisibility(View.INVISIBLE);
        } else {
            imageViewForwardDate.setVisibility(View.VISIBLE);
        }

        Log.i("eee", "AAAAAAAAAAAA");
        // Stops further ticks; a tick already queued on the handler still runs reSetToday again,
        // and cancelling an already cancelled Timer has no effect.
        reDrawTimer.cancel();
    }

    /**
     * Builds a Calendar set to midnight of the date held in the state variables.
     *
     * @return A Calendar instance with the state set.
     */
    private Calendar getCalendarForState() {
        Calendar newCalendar = Calendar.getInstance();
        // With one minimal day and Sunday as first weekday, the week holding the 1st counts as
        // week one.
        newCalendar.setMinimalDaysInFirstWeek(1);
        newCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
        newCalendar.set(Calendar.YEAR, mYear);
        newCalendar.set(Calendar.MONTH, mMonth - 1);
        newCalendar.set(Calendar.DAY_OF_MONTH, mDay);
        newCalendar.set(Calendar.HOUR_OF_DAY, 0);
        newCalendar.set(Calendar.MINUTE, 0);
        newCalendar.set(Calendar.SECOND, 0);
        newCalendar.set(Calendar.MILLISECOND, 0);
        return newCalendar;
    }

    /**
     * Sets the state variables from the date of the given Calendar.
     *
     * @param cal A Calendar with the custom date settings.
     */
    public void setStateByCalendar(Calendar cal) {
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH) + 1;
        mDay = cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Sets the shown date according to the current view. (The shown date is
     * stored in the state variables).
     */
    private void setDateByStateDependingOnView() {
        // Only a MonthViewRun receives the date and the eventDays flags; for any other
        // CalendarView2 nothing is set.
        if (mCalendarView instanceof MonthViewRun) {
            ((MonthViewRun) mCalendarView).setDate(mMonth, mYear, eventDays);
        }
    }

    /**
     * Adds a marker view to every day of the current month that has a record.
     */
    private void inputTestData() {
        // Each flagged day gets the marker layout inflated without a parent, and attaching it is
        // left to addViewToDayInCurrentMonth.
        MonthViewRun mMonthView = (MonthViewRun) mCalendarView;
        View testView1 = getLayoutInflater().inflate(R.layout.test_view2_run, null);


        if (eventDays[0]) {
            mMonthView.addViewToDayInCurrentMonth(0, testView1);
        }

        for (int i = 1; i < 32; i++) {
            if (eventDays[i]) {
                // A fresh view per day is needed because an Android view can have only one parent.
                testView1 = getLayoutInflater().inflate(R.layout.test_view2_run, null);
                mMonthView.addViewToDayInCurrentMonth(i, testView1);
            }
        }


    }

    /**
     * Loads one row per day of currentDay's month whose value in the chosen column is above zero,
     * stores the value in dataMonthArray and flags the day in eventDays; every call here passes 0,
     * the run distance column.
     */
    private void getDBRecordMonth(int pageIndex) {
        String columName = "";
        if (pageIndex == 0) {
            columName = "recordRunDistance";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        }

        // Month bounds: the 1st at midnight, then one month on, back to the 1st, and minus one day
        // gives the last day. For any day of a 30-day month the range is the 1st to the 30th, and
        // a leap-year February ends on the 29th.
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTime(currentDay);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);
        calendarCurrent.set(Calendar.MINUTE, 0);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        Date mDateMonthFirstDay = calendarCurrent.getTime();

        calendarCurrent.add(Calendar.MONTH, +1);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        calendarCurrent.add(Calendar.DAY_OF_MONTH, -1);
        Date mDateMonthLastDay = calendarCurrent.getTime();


        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        // The bounds are bound as yyyy-MM-dd strings, the same pattern recordDate is parsed with
        // below; zero-padded, year-first text like this compares as text in date order.
        Cursor cursor = db.rawQuery("select recordDate , " + columName + " from spectre_record " +
                "where recordDate >=? and recordDate <=? and " + columName + " >0", new String[]{getDateTimeString(mDateMonthFirstDay), getDateTimeString(mDateMonthLastDay)});
        // Logs the query with the dates written inline; only the rawQuery above is run.
        String dbStreing = "select recordDate , " + columName + " from spectre_record where recordDate >= " + getDateTimeString(mDateMonthFirstDay).toString() + " and recordDate <= " + getDateTimeString(mDateMonthLastDay).toString();
        Log.d("devlog dbQ: ", dbStreing);


        // Each row's date is parsed back to find its day of month, which indexes both arrays; a
        // second row for the same day overwrites the earlier value.
        while (cursor.moveToNext()) {
            String date = cursor.getString(0);
            Log.i("date", date);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date parsedDate = null;
            try {
                parsedDate = formatter.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar thisDay = Calendar.getInstance();
            thisDay.setTime(parsedDate);
            Log.i("date2", "" + thisDay.get(Calendar.DAY_OF_MONTH));
            dataMonthArray.set(thisDay.get(Calendar.DAY_OF_MONTH), Integer.parseInt(cursor.getString(1)));
            eventDays[thisDay.get(Calendar.DAY_OF_MONTH)] = true;

        }
        db.close();
        dbhelper.close();
        cursor.close();


    }

    private String getDateTimeString(Date date) {
        // Formats with the device locale and the same yyyy-MM-dd pattern the rows are parsed with.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return dateFormat.format(date);
    }

    /**
     * Returns the mean of the positive values in the chosen column over currentDay's month,
     * truncated to int. It returns 0 when the cursor has no row or the mean is null, which SQL AVG
     * gives when no rows match.
     */
    private int getDBRecord(int pageIndex) {
        int value = 0;

        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTime(currentDay);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);
        calendarCurrent.set(Calendar.MINUTE, 0);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        Date mDateMonthFirstDay = calendarCurrent.getTime();

        calendarCurrent.add(Calendar.MONTH, +1);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        calendarCurrent.add(Calendar.DAY_OF_MONTH, -1);
        Date mDateMonthLastDay = calendarCurrent.getTime();


        String columName = "";
        if (pageIndex == 0) {
            columName = "recordRunDistance";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        }

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select AVG(" + columName + ") from spectre_record " +
                "where recordDate >=? and recordDate <=? and " + columName + " >0", new String[]{getDateTimeString(mDateMonthFirstDay), getDateTimeString(mDateMonthLastDay)});
        String dbStreing = "select AVG(" + columName + ") from spectre_record where recordDate >= " + getDateTimeString(mDateMonthFirstDay).toString() + " and recordDate <=" + getDateTimeString(mDateMonthLastDay).toString();
        Log.d("devlog dbQ: ", dbStreing);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);

            if (stepCount != null) {

                db.close();
                dbhelper.close();
                cursor.close();

                // Float parsing accepts SQLite's decimal text, and intValue drops the fraction, so
                // 5432.6 becomes 5432.
                return Float.valueOf(stepCount).intValue();

            }
        }
        db.close();
        dbhelper.close();
        cursor.close();
        return value;
    }

    /**
     * Same month range and filter as getDBRecord but returns the truncated SUM; with no matching
     * rows SUM is null and 0 is returned.
     */
    private int getDBRecord2(int pageIndex) {
        int value = 0;

        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTime(currentDay);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);
        calendarCurrent.set(Calendar.MINUTE, 0);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        Date mDateMonthFirstDay = calendarCurrent.getTime();

        calendarCurrent.add(Calendar.MONTH, +1);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        calendarCurrent.add(Calendar.DAY_OF_MONTH, -1);
        Date mDateMonthLastDay = calendarCurrent.getTime();


        String columName = "";
        if (pageIndex == 0) {
            columName = "recordRunDistance";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        }

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select SUM(" + columName + ") from spectre_record " +
                "where recordDate >=? and recordDate <=? and " + columName + " >0", new String[]{getDateTimeString(mDateMonthFirstDay), getDateTimeString(mDateMonthLastDay)});
        String dbStreing = "select SUM(" + columName + ") from spectre_record where recordDate >= " + getDateTimeString(mDateMonthFirstDay).toString() + " and recordDate <=" + getDateTimeString(mDateMonthLastDay).toString();
        Log.d("devlog dbQ: ", dbStreing);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);

            if (stepCount != null) {

                db.close();
                dbhelper.close();
                cursor.close();

                return Float.valueOf(stepCount).intValue();

            }
        }
        db.close();
        dbhelper.close();
        cursor.close();
        return value;
    }

    /**
     * Mean of the positive values over the month before currentDay's, divided by 1000 but not
     * truncated, or 0 when there is none; callers compare it with the current month's average in
     * km.
     */
    private float getDBRecord3(int pageIndex) {
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTime(currentDay);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);
        calendarCurrent.set(Calendar.MINUTE, 0);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        // Moving back one month from the 1st gives the previous month's 1st. Adding the month
        // back, resetting to the 1st and subtracting a day gives that month's last day, so after a
        // 31-day month the range is its 1st to its 31st.
        calendarCurrent.add(Calendar.MONTH, -1);
        Date mDateMonthFirstDay = calendarCurrent.getTime();

        calendarCurrent.add(Calendar.MONTH, +1);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        calendarCurrent.add(Calendar.DAY_OF_MONTH, -1);
        Date mDateMonthLastDay = calendarCurrent.getTime();


        String columName = "";
        if (pageIndex == 0) {
            columName = "recordRunDistance";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        }

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select AVG(" + columName + ") from spectre_record " +
                "where recordDate >=? and recordDate <=? and " + columName + " >0", new String[]{getDateTimeString(mDateMonthFirstDay), getDateTimeString(mDateMonthLastDay)});
        String dbStreing = "select SUM(" + columName + ") from spectre_record where recordDate >= " + getDateTimeString(mDateMonthFirstDay).toString() + " and recordDate <=" + getDateTimeString(mDateMonthLastDay).toString();
        Log.d("devlog dbQ: ", dbStreing);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);

            if (stepCount != null) {

                db.close();
                dbhelper.close();
                cursor.close();

                int daysInMonth = calendarCurrent.getActualMaximum(Calendar.DAY_OF_MONTH);

                return Float.valueOf(stepCount) / 1000f;

            }
        }
        db.close();
        dbhelper.close();
        cursor.close();
        return 0f;
    }

    /**
     * Runs on the Timer's thread and touches no views; it only posts what = 1 so that the redraw
     * happens on the handler's thread.
     */
    private class MyTimerTask extends TimerTask {
        @Override
        public void run() {

            Message msg = new Message();
            msg.what = 1;
            redrawHandler.sendMessage(msg);
        }
    }


}

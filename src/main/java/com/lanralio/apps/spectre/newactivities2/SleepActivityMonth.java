/*
 * Shows one month of sleep records as a calendar with summary figures, reading them from the
 * spectre_record table through MyDBHelper. The shown month is kept in mYear, mMonth (1-based) and
 * mDay, while currentDay is the Date that every query method uses to pick its month range. The
 * navigation handlers therefore set currentDay first, run the queries, then copy the moved date
 * into the three state fields and redraw. Each redraw resets eventDays, fills it from
 * getDBRecordMonth, hands it to the MonthViewSleep and adds one marker view per flagged day
 * through inputTestData. Arrow buttons step a month back or forward, vertical swipes open other
 * sleep screens, and a one-second timer triggers a single rebuild through reSetToday.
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
import com.lanralio.apps.spectre.calendarview.MonthViewSleep;
import com.lanralio.apps.spectre.newactivities.FunctionActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SleepActivityMonth extends AppCompatActivity {
    /**
     * Bundle keys for saved state: onSaveInstanceState writes them, and onCreate reads them back
     * only when it receives a saved Bundle.
     */
    private static final String MONTH_PARAMETER = "month";
    private static final String YEAR_PARAMETER = "year";

    private static final String DAY_PARAMETER = "day";
    private static final String FIRST_DAY_OF_WEEK_PARAMETER = "firstDay";
    /**
     * mMonth runs 1 to 12, unlike Calendar.MONTH, so every conversion between the two adds or
     * subtracts one.
     */
    private int mMonth;
    private int mYear;
    /**
     * mDay is carried into month arithmetic, and Calendar.add clamps it: day 31 moved into a
     * 30-day month becomes 30 and stays 30 on later moves.
     */
    private int mDay;
    CalendarView2 mCalendarView;
    ImageView imageViewMenu, imageViewFunction, imageViewBackDate, imageViewForwardDate;
    TextView textViewDate,textViewStepsAvg,textViewStepsTotal,textViewCount;
    RelativeLayout activity_step_month;
    /**
     * mPosX/mPosY hold where the finger went down and mCurPosX/mCurPosY the latest position; only
     * the Y pair decides a swipe.
     */
    float mPosX = 0, mPosY = 0, mCurPosX = 0, mCurPosY = 0;
    /**
     * Per-day values indexed by day of month; 32 slots let days 1 to 31 index directly, and the
     * query never writes slot 0.
     */
    ArrayList<Integer> dataMonthArray = new ArrayList<Integer>();
    /**
     * today is midnight of the current day; currentDay is the date whose month every query method
     * reads, so it must be set before those calls.
     */
    Date today, currentDay;
    /**
     * Flags for days of the month (index 1 to 31) that have a positive record; eventDaysReset
     * replaces it with a new all-false array.
     */
    boolean eventDays[];
    /**
     * Ticks once per second until reSetToday cancels it on the first handled tick.
     */
    Timer reDrawTimer;

    /**
     * Builds the screen for the current month: it wires the buttons, fills the three summary
     * texts, loads the day markers, attaches the swipe listener and starts the timer. The query
     * calls read currentDay, so currentDay is set before any of them runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_month);

        // Requests garbage collection three times; the runtime is free to ignore these requests.
        System.gc();
        System.gc();
        Runtime.getRuntime().gc();

        // eventDays must exist before setDateByStateDependingOnView passes it to the calendar
        // view.
        eventDaysReset();
        int firstDayOfWeek = 0;

        // A fresh start takes today's date. A restored start reads the saved day, month and year,
        // plus the first-day value, which onSaveInstanceState always writes as 0.
        if (savedInstanceState == null) {
            Calendar cal = Calendar.getInstance();
            setStateByCalendar(cal);
        } else {
            mDay = savedInstanceState.getInt(DAY_PARAMETER);
            mMonth = savedInstanceState.getInt(MONTH_PARAMETER);
            mYear = savedInstanceState.getInt(YEAR_PARAMETER);
            firstDayOfWeek = savedInstanceState.getInt(FIRST_DAY_OF_WEEK_PARAMETER);
        }

        imageViewFunction = findViewById(R.id.imageViewFunction);
        imageViewFunction.setOnClickListener(functionClickListener);
        imageViewMenu = findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        // Strips the time of day so today and currentDay hold midnight. currentDay starts at today
        // whatever month was restored, so these first queries cover the current month.
        today = new Date();
        Calendar calendarToday = Calendar.getInstance();
        calendarToday.setTime(today);
        calendarToday.set(Calendar.HOUR_OF_DAY, 0);
        calendarToday.set(Calendar.MINUTE, 0);
        calendarToday.set(Calendar.SECOND, 0);
        calendarToday.set(Calendar.MILLISECOND, 0);
        today = calendarToday.getTime();
        currentDay = today;

        mCalendarView = (CalendarView2) findViewById(R.id.monthView);

        // Hands the month to the view while eventDays is still all false; the markers are added
        // later by inputTestData.
        setDateByStateDependingOnView();
        mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);

        // Renders the calendar view through a hardware layer.
        mCalendarView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        imageViewBackDate = findViewById(R.id.imageViewBackDate);
        imageViewForwardDate = findViewById(R.id.imageViewForwardDate);
        imageViewBackDate.setOnClickListener(subMonth);
        imageViewForwardDate.setOnClickListener(addMonth);
        // The forward arrow starts hidden because the first month shown is the current one.
        // subMonth shows it, and addMonth hides it again on reaching the current month.
        imageViewForwardDate.setVisibility(View.INVISIBLE);
        textViewDate = findViewById(R.id.textViewDate);
        textViewStepsAvg = findViewById(R.id.textViewStepsAvg);
        textViewStepsTotal = findViewById(R.id.textViewStepsTotal);
        
        // Average and total of recordSleep over currentDay's month, counting only rows above zero;
        // each returns 0 when the month has no such rows.
        int stepAvg=getDBRecord(0);
        int stepTotal=getDBRecord2(0);

        // Values are treated as seconds. Below 3600 they print as minutes and seconds; otherwise
        // they print as hours and minutes, dropping the leftover seconds. For example, 125 gives
        // 02 m 05 s and 5430 gives 01 h 30 m.
        if(stepAvg<3600){
            // The zh-CN check needs both language and country to match, so other Chinese locales
            // get the m/s and h/m labels.
            if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")&&Locale.getDefault().getCountry().equalsIgnoreCase("cn")){
                textViewStepsAvg.setText(String.format("%02d 分 %02d 秒",stepAvg/60,stepAvg%60));
            }else{
                textViewStepsAvg.setText(String.format("%02d m %02d s",stepAvg/60,stepAvg%60));
            }

        }else{
            if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")&&Locale.getDefault().getCountry().equalsIgnoreCase("cn")){
                textViewStepsAvg.setText(String.format("%02d 時 %02d 分",stepAvg/3600,((stepAvg/60)%60)));
            }else{
                textViewStepsAvg.setText(String.format("%02d h %02d m",stepAvg/3600,((stepAvg/60)%60)));
            }

        }

        // The total uses the same split, and hours are not wrapped into days: 90000 gives 25 h 00
        // m.
        if(stepTotal<3600){
            if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")&&Locale.getDefault().getCountry().equalsIgnoreCase("cn")){
                textViewStepsTotal.setText(String.format("%02d 分 %02d 秒",stepTotal/60,stepTotal%60));
            }else{
                textViewStepsTotal.setText(String.format("%02d m %02d s",stepTotal/60,stepTotal%60));
            }
        }else{
            if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")&&Locale.getDefault().getCountry().equalsIgnoreCase("cn")){
                textViewStepsTotal.setText(String.format("%02d 時 %02d 分",stepTotal/3600,((stepTotal/60)%60)));
            }else{
                textViewStepsTotal.setText(String.format("%02d h %02d m",stepTotal/3600,((stepTotal/60)%60)));
            }
        }


        textViewCount = findViewById(R.id.textViewCount);
        // Average for the month before currentDay's month; it is compared with this month's
        // average to build the sentence in textViewCount.
        int lastMonthAvg = getDBRecord3(0);
        // Equal averages fall to the else branch and show a zero gap with the "less" wording.
        if (stepAvg > lastMonthAvg) {
            int temp = stepAvg - lastMonthAvg;
            // The unit follows stepAvg, not the gap: with stepAvg 28800 and lastMonthAvg 27000,
            // the gap of 1800 prints as 00 h 30 m.
            if (stepAvg < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    // zh-CN puts the "more" sentence before the figure; other locales place the
                    // figure between sentence_1 and the "more" sentence.
                    textViewCount.setText(getResources().getString(R.string.sleep_month_goal_sentence_2_more) + String.format(" %02d 分 %02d 秒 ", temp / 60, temp % 60));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", temp / 60, temp % 60)+getResources().getString(R.string.sleep_month_goal_sentence_2_more));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_month_goal_sentence_2_more) + String.format(" %02d 時 %02d 分 ", temp / 3600, (temp / 60) % 60));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", temp / 3600, (temp / 60) % 60)+getResources().getString(R.string.sleep_month_goal_sentence_2_more));
                }
            }
        } else {
            // Here the gap is last month minus this month, so it is zero or positive, and the
            // "less" strings are used.
            int temp = lastMonthAvg - stepAvg;
            if (stepAvg < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_month_goal_sentence_2_less) + String.format(" %02d 分 %02d 秒 ", temp / 60, temp % 60));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", temp / 60, temp % 60)+getResources().getString(R.string.sleep_month_goal_sentence_2_less));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_month_goal_sentence_2_less) + String.format(" %02d 時 %02d 分 ", temp / 3600, (temp / 60) % 60));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", temp / 3600, (temp / 60) % 60)+getResources().getString(R.string.sleep_month_goal_sentence_2_less));
                }
            }
        }
        // Both clear calls come before the arrays are refilled and inputTestData adds this month's
        // markers.
        mCalendarView.removeAllViews();
        mCalendarView.removeAllContent();
        dataMonthArrayReset();
        // Fills dataMonthArray and eventDays for currentDay's month. inputTestData reads
        // eventDays, so this call has to come first; printDate then names mMonth.
        getDBRecordMonth(0);
        inputTestData();
        printDate();

        activity_step_month = findViewById(R.id.activity_step_month);
        // Swipe detection over the root layout: down records the start, move tracks the finger,
        // and up compares the vertical travel.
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
                        // Upward travel of more than 25 pixels opens SleepActivity2, and downward
                        // travel of more than 25 opens SleepActivityWeek. Travel of 25 or less
                        // does nothing. A touch starting at y=400 and ending at y=350 is 50
                        // upward, so collapse2 runs.
                        if (mCurPosY - mPosY < 0.0f
                                && ((Math.abs(mPosY - mCurPosY) > 25))
                                ) {
                            collapse2();
                        } else if (mCurPosY - mPosY > 0
                                && (Math.abs(mPosY - mCurPosY) > 25)) {
                            //向下  收合
                            Log.i("ACTION_UP", "向下");

                            collapse();


                        }
                        break;
                }
                // Returning true consumes the down event, which keeps the move and up events
                // coming to this listener.
                return true;
            }
        });
        // The first tick comes one second after creation, then one every second until reSetToday
        // cancels the timer.
        reDrawTimer = new Timer();
        reDrawTimer.schedule(new MyTimerTask(), 1000, 1000);


    }

    /**
     * Runs on the Timer's background thread, so it only posts a message and leaves all view work
     * to redrawHandler.
     */
    private class MyTimerTask extends TimerTask {


        @Override
        public void run() {

            // Code 1 is the only message code redrawHandler acts on.
            Message msg = new Message();
            msg.what = 1;
            redrawHandler.sendMessage(msg);

        }
    }

    /**
     * Created in a field initializer, so it binds to the looper of the thread that constructs the
     * activity, the main thread, where touching views is allowed. Message 1 runs reSetToday.
     */
    private Handler redrawHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    reSetToday();
                    break;

            }
        }
    };

    /**
     * The menu icon closes this screen.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    /**
     * Both branches of the Product check launch FunctionActivity with request code 777, the code
     * onActivityResult matches. Product defaults to Basic when unset.
     */
    View.OnClickListener functionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences mainPrefs = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            String product = mainPrefs.getString("Product", "Basic");
            if (product.equals("Impulse")) {
                Intent intent = new Intent(SleepActivityMonth.this, FunctionActivity.class);
                startActivityForResult(intent, 777);
            } else {

                Intent intent = new Intent(SleepActivityMonth.this, FunctionActivity.class);
                startActivityForResult(intent, 777);
            }
        }
    };

    /**
     * Saves the shown date; the first-day value is always stored as 0.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(DAY_PARAMETER, mDay);
        outState.putInt(MONTH_PARAMETER, mMonth);
        outState.putInt(YEAR_PARAMETER, mYear);
        outState.putInt(FIRST_DAY_OF_WEEK_PARAMETER, 0);
    }

    /**
     * Reads the FunctionActivity result only when it is RESULT_OK with request 777. The "choose"
     * extra picks RunActivity2 or StepActivity2, each opened on today's year, 0-based month and
     * day, after which this screen finishes. Any other value leaves this screen as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 777) {
                Bundle bundle = data.getExtras();
                String resultString = bundle.getString("choose");
                if (resultString.equals("choose_run")) {
                    Intent intent = new Intent(this, RunActivity2.class);
                    Calendar today = Calendar.getInstance();
                    Bundle bundle2 = new Bundle();
                    bundle2.putInt("targetYear", today.get(Calendar.YEAR));
                    bundle2.putInt("targetMonth", today.get(Calendar.MONTH));
                    bundle2.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
                    intent.putExtras(bundle2);
                    startActivity(intent);
                    finish();
                } else if (resultString.equals("choose_step")) {
                    Intent intent = new Intent(this, StepActivity2.class);
                    Calendar today = Calendar.getInstance();
                    Bundle bundle2 = new Bundle();
                    bundle2.putInt("targetYear", today.get(Calendar.YEAR));
                    bundle2.putInt("targetMonth", today.get(Calendar.MONTH));
                    bundle2.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
                    intent.putExtras(bundle2);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    /**
     * Refills dataMonthArray with 32 zeros, one per index 0 to 31, so getDBRecordMonth can set
     * values by day number without growing the list.
     */
    void dataMonthArrayReset() {
        dataMonthArray.clear();
        for (int i = 0; i < 32; i++) {
            dataMonthArray.add(0);
        }
    }

    /**
     * Moves one month forward. currentDay is set first because every query method reads it. mYear,
     * mMonth and mDay change only after the queries, and the calendar is redrawn last.
     */
    View.OnClickListener addMonth = new View.OnClickListener() {
        public void onClick(View v) {

            Calendar cal = Calendar.getInstance();
            // Calendar.getInstance keeps the current time of day, and only year, 0-based month and
            // day are replaced. Adding a month clamps the day, so day 31 followed by a 30-day
            // month gives day 30.
            cal.set(mYear, mMonth - 1, mDay);
            cal.add(Calendar.MONTH, +1);
            currentDay = cal.getTime();

            // Both arrays are reset before getDBRecordMonth so that flags and values from the
            // previous month do not carry over.
            dataMonthArrayReset();
            eventDaysReset();
            getDBRecordMonth(0);
            
            int stepAvg=getDBRecord(0);
            int stepTotal=getDBRecord2(0);

            if(stepAvg<3600){
                if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")&&Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewStepsAvg.setText(String.format("%02d 分 %02d 秒",stepAvg/60,stepAvg%60));
                }else{
                    textViewStepsAvg.setText(String.format("%02d m %02d s",stepAvg/60,stepAvg%60));
                }
            }else{
                if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")&&Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewStepsAvg.setText(String.format("%02d 時 %02d 分",stepAvg/3600,((stepAvg/60)%60)));
                }else{
                    textViewStepsAvg.setText(String.format("%02d h %02d m",stepAvg/3600,((stepAvg/60)%60)));
                }
            }

            if(stepTotal<3600){
                if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")&&Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewStepsTotal.setText(String.format("%02d 分 %02d 秒",stepTotal/60,stepTotal%60));
                }else{
                    textViewStepsTotal.setText(String.format("%02d m %02d s",stepTotal/60,stepTotal%60));
                }
            }else{
                if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")&&Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewStepsTotal.setText(String.format("%02d 時 %02d 分",stepTotal/3600,((stepTotal/60)%60)));
                }else{
                    textViewStepsTotal.setText(String.format("%02d h %02d m",stepTotal/3600,((stepTotal/60)%60)));
                }
            }

            // The previous-month average is taken relative to the new currentDay, so after the
            // move it covers the month just left.
            int lastMonthAvg = getDBRecord3(0);
            if (stepAvg > lastMonthAvg) {
                int temp = stepAvg - lastMonthAvg;
                if (stepAvg < 3600) {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_month_goal_sentence_2_more) + String.format(" %02d 分 %02d 秒 ", temp / 60, temp % 60));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", temp / 60, temp % 60)+getResources().getString(R.string.sleep_month_goal_sentence_2_more));
                    }
                } else {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_month_goal_sentence_2_more) + String.format(" %02d 時 %02d 分 ", temp / 3600, (temp / 60) % 60));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", temp / 3600, (temp / 60) % 60)+getResources().getString(R.string.sleep_month_goal_sentence_2_more));
                    }
                }
            } else {
                int temp = lastMonthAvg - stepAvg;
                if (stepAvg < 3600) {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_month_goal_sentence_2_less) + String.format(" %02d 分 %02d 秒 ", temp / 60, temp % 60));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", temp / 60, temp % 60)+getResources().getString(R.string.sleep_month_goal_sentence_2_less));
                    }
                } else {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_month_goal_sentence_2_less) + String.format(" %02d 時 %02d 分 ", temp / 3600, (temp / 60) % 60));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", temp / 3600, (temp / 60) % 60)+getResources().getString(R.string.sleep_month_goal_sentence_2_less));
                    }
                }
            }

            // Copies the moved date back into the 1-based state that printDate, setDate and the
            // next arrow press use.
            mYear = cal.get(Calendar.YEAR);
            mMonth = cal.get(Calendar.MONTH) + 1;
            mDay = cal.get(Calendar.DAY_OF_MONTH);
            mCalendarView.removeAllViews();
            mCalendarView.removeAllContent();
            int firstDayOfWeek = 0;
            mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);
            ((MonthViewSleep) mCalendarView).setDate(mMonth, mYear, eventDays);

            // Markers are added after setDate, from the eventDays just filled for the new month.
            inputTestData();
            printDate();
            Calendar calToday = Calendar.getInstance();
            // Hides the forward arrow once the shown month is the current month; this handler
            // never shows the arrow, only subMonth and reSetToday do.
            if (cal.get(Calendar.MONTH) == calToday.get(Calendar.MONTH) && cal.get(Calendar.YEAR) == calToday.get(Calendar.YEAR)) imageViewForwardDate.setVisibility(View.INVISIBLE);

        }
    };
    /**
     * Mirror of addMonth one month back, in the same order: currentDay first, then the queries,
     * then state and redraw.
     */
    View.OnClickListener subMonth = new View.OnClickListener() {
        public void onClick(View v) {
            Calendar cal = Calendar.getInstance();
            cal.set(mYear, mMonth - 1, mDay);
            // Day clamping applies here too: day 31 moved into a 30-day month becomes 30.
            cal.add(Calendar.MONTH, -1);
            currentDay = cal.getTime();

            dataMonthArrayReset();
            eventDaysReset();
            getDBRecordMonth(0);
            
            int stepAvg=getDBRecord(0);
            int stepTotal=getDBRecord2(0);
            if(stepAvg<3600){
                if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")&&Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewStepsAvg.setText(String.format("%02d 分 %02d 秒",stepAvg/60,stepAvg%60));
                }else{
                    textViewStepsAvg.setText(String.format("%02d m %02d s",stepAvg/60,stepAvg%60));
                }
            }else{
                if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")&&Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewStepsAvg.setText(String.format("%02d 時 %02d 分",stepAvg/3600,((stepAvg/60)%60)));
                }else{
                    textViewStepsAvg.setText(String.format("%02d h %02d m",stepAvg/3600,((stepAvg/60)%60)));
                }
            }
            if(stepTotal<3600){
                if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")&&Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewStepsTotal.setText(String.format("%02d 分 %02d 秒",stepTotal/60,stepTotal%60));
                }else{
                    textViewStepsTotal.setText(String.format("%02d m %02d s",stepTotal/60,stepTotal%60));
                }
            }else{
                if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")&&Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewStepsTotal.setText(String.format("%02d 時 %02d 分",stepTotal/3600,((stepTotal/60)%60)));
                }else{
                    textViewStepsTotal.setText(String.format("%02d h %02d m",stepTotal/3600,((stepTotal/60)%60)));
                }
            }

            int lastMonthAvg = getDBRecord3(0);
            if (stepAvg > lastMonthAvg) {
                int temp = stepAvg - lastMonthAvg;
                if (stepAvg < 3600) {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_month_goal_sentence_2_more) + String.format(" %02d 分 %02d 秒 ", temp / 60, temp % 60));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", temp / 60, temp % 60)+getResources().getString(R.string.sleep_month_goal_sentence_2_more));
                    }
                } else {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_month_goal_sentence_2_more) + String.format(" %02d 時 %02d 分 ", temp / 3600, (temp / 60) % 60));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", temp / 3600, (temp / 60) % 60)+getResources().getString(R.string.sleep_month_goal_sentence_2_more));
                    }
                }
            } else {
                int temp = lastMonthAvg - stepAvg;
                if (stepAvg < 3600) {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_month_goal_sentence_2_less) + String.format(" %02d 分 %02d 秒 ", temp / 60, temp % 60));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", temp / 60, temp % 60)+getResources().getString(R.string.sleep_month_goal_sentence_2_less));
                    }
                } else {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_month_goal_sentence_2_less) + String.format(" %02d 時 %02d 分 ", temp / 3600, (temp / 60) % 60));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", temp / 3600, (temp / 60) % 60)+getResources().getString(R.string.sleep_month_goal_sentence_2_less));
                    }
                }
            }
            // Moving back always leaves a later month to return to, so the forward arrow is shown.
            imageViewForwardDate.setVisibility(View.VISIBLE);
            mYear = cal.get(Calendar.YEAR);
            mMonth = cal.get(Calendar.MONTH) + 1;
            mDay = cal.get(Calendar.DAY_OF_MONTH);
            mCalendarView.removeAllViews();
            mCalendarView.removeAllContent();
            int firstDayOfWeek = 0;
            mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);
            ((MonthViewSleep) mCalendarView).setDate(mMonth, mYear, eventDays);
            inputTestData();
            printDate();


        }
    };

    /**
     * Target of a downward swipe: opens SleepActivityWeek with no date extras, plays the
     * top-to-down transition and finishes this screen.
     */
    private void collapse() {
        Intent intent = new Intent(this, SleepActivityWeek.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_top, R.anim.out_to_down);
        finish();

    }

    /**
     * Target of an upward swipe: opens SleepActivity2 on today's year, 0-based month and day
     * rather than on the month shown here, then finishes this screen.
     */
    private void collapse2() {
        Intent intent = new Intent(this, SleepActivity2.class);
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

    /**
     * Assigns a new array of 32 false flags rather than clearing the old one, so any array handed
     * to the calendar view earlier keeps its values.
     */
    void eventDaysReset() {
        eventDays = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    }

    /**
     * Sets the title to the month name for mMonth 1 to 12; any other value leaves the previous
     * text.
     */
    void printDate() {

        switch (mMonth) {
            case 1:
                textViewDate.setText(getString(R.string.month_1));
                break;
            case 2:
                textViewDate.setText(getString(R.string.month_2));
                break;
            case 3:
                textViewDate.setText(getString(R.string.month_3));
                break;
            case 4:
                textViewDate.setText(getString(R.string.month_4));
                break;
            case 5:
                textViewDate.setText(getString(R.string.month_5));
                break;
            case 6:
                textViewDate.setText(getString(R.string.month_6));
                break;
            case 7:
                textViewDate.setText(getString(R.string.month_7));
                break;
            case 8:
                textViewDate.setText(getString(R.string.month_8));
                break;
            case 9:
                textViewDate.setText(getString(R.string.month_9));
                break;
            case 10:
                textViewDate.setText(getString(R.string.month_10));
                break;
            case 11:
                textViewDate.setText(getString(R.string.month_11));
                break;
            case 12:
                textViewDate.setText(getString(R.string.month_12));
                break;
        }

    }

    /**
     * Rebuilds the screen from mYear, mMonth and mDay; adding zero months leaves cal at the stored
     * date, so currentDay moves to the stored month. After a restore, this aligns the queries that
     * onCreate ran on today's month with the saved month. It also cancels the timer, so the
     * rebuild happens once.
     */
    void reSetToday() {

        Calendar cal = Calendar.getInstance();
        cal.set(mYear, mMonth - 1, mDay);
        cal.add(Calendar.MONTH, +0);
        currentDay = cal.getTime();

        dataMonthArrayReset();
        eventDaysReset();
        getDBRecordMonth(0);
        
        int stepAvg=getDBRecord(0);
        int stepTotal=getDBRecord2(0);

        if(stepAvg<3600){
            if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")&&Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewStepsAvg.setText(String.format("%02d 分 %02d 秒",stepAvg/60,stepAvg%60));
            }else{
                textViewStepsAvg.setText(String.format("%02d m %02d s",stepAvg/60,stepAvg%60));
            }
        }else{
            if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")&&Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewStepsAvg.setText(String.format("%02d 時 %02d 分",stepAvg/3600,((stepAvg/60)%60)));
            }else{
                textViewStepsAvg.setText(String.format("%02d h %02d m",stepAvg/3600,((stepAvg/60)%60)));
            }
        }
        if(stepTotal<3600){
            if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")&&Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewStepsTotal.setText(String.format("%02d 分 %02d 秒",stepTotal/60,stepTotal%60));
            }else{
                textViewStepsTotal.setText(String.format("%02d m %02d s",stepTotal/60,stepTotal%60));
            }
        }else{
            if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")&&Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewStepsTotal.setText(String.format("%02d 時 %02d 分",stepTotal/3600,((stepTotal/60)%60)));
            }else{
                textViewStepsTotal.setText(String.format("%02d h %02d m",stepTotal/3600,((stepTotal/60)%60)));
            }
        }

        int lastMonthAvg = getDBRecord3(0);
        if (stepAvg > lastMonthAvg) {
            int temp = stepAvg - lastMonthAvg;
            if (stepAvg < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_month_goal_sentence_2_more) + String.format(" %02d 分 %02d 秒 ", temp / 60, temp % 60));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", temp / 60, temp % 60)+getResources().getString(R.string.sleep_month_goal_sentence_2_more));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_month_goal_sentence_2_more) + String.format(" %02d 時 %02d 分 ", temp / 3600, (temp / 60) % 60));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", temp / 3600, (temp / 60) % 60)+getResources().getString(R.string.sleep_month_goal_sentence_2_more));
                }
            }
        } else {
            int temp = lastMonthAvg - stepAvg;
            if (stepAvg < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_month_goal_sentence_2_less) + String.format(" %02d 分 %02d 秒 ", temp / 60, temp % 60));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", temp / 60, temp % 60)+getResources().getString(R.string.sleep_month_goal_sentence_2_less));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_month_goal_sentence_2_less) + String.format(" %02d 時 %02d 分 ", temp / 3600, (temp / 60) % 60));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", temp / 3600, (temp / 60) % 60)+getResources().getString(R.string.sleep_month_goal_sentence_2_less));
                }
            }
        }


        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH) + 1;
        mDay = cal.get(Calendar.DAY_OF_MONTH);
        mCalendarView.removeAllViews();
        mCalendarView.removeAllContent();
        int firstDayOfWeek = 0;
        mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);
        ((MonthViewSleep) mCalendarView).setDate(mMonth, mYear, eventDays);

        inputTestData();
        printDate();
        Calendar calToday = Calendar.getInstance();
        // Unlike addMonth, this sets the arrow both ways: hidden on the current month and visible
        // otherwise.
        if (cal.get(Calendar.MONTH) == calToday.get(Calendar.MONTH) && cal.get(Calendar.YEAR) == calToday.get(Calendar.YEAR)) imageViewForwardDate.setVisibility(View.INVISIBLE);
        else imageViewForwardDate.setVisibility(View.VISIBLE);

        Log.i("eee", "AAAAAAAAAAAA");
        // Stops further ticks. A cancelled Timer cannot be scheduled again, so another periodic
        // refresh would need a new Timer.
        reDrawTimer.cancel();

    }

    /**
     * Returns midnight of the stored date, with Sunday as the first day of the week and one
     * minimal day in the first week. It turns the 1-based mMonth back into Calendar's 0-based
     * month.
     */
    @SuppressWarnings("unused")
    private Calendar getCalendarForState() {
        final Calendar newCalendar = Calendar.getInstance();
        newCalendar.setMinimalDaysInFirstWeek(1);
        newCalendar
                .setFirstDayOfWeek(Calendar.SUNDAY);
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
     * Copies a Calendar into the state fields, adding one to Calendar.MONTH to get the 1-based
     * mMonth.
     */
    public void setStateByCalendar(Calendar cal) {
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH) + 1;
        mDay = cal.get(Calendar.DAY_OF_MONTH);

    }

    /**
     * Passes month, year and eventDays only when the calendar view is a MonthViewSleep; for any
     * other CalendarView2 it does nothing.
     */
    private void setDateByStateDependingOnView() {
        if (mCalendarView instanceof MonthViewSleep) {
            ((MonthViewSleep) mCalendarView).setDate(mMonth, mYear, eventDays);
        }
    }

    /**
     * Adds a test_view2_sleep marker to each flagged day of the shown month. Each day gets its own
     * inflated instance because an Android View can have only one parent. Index 0 uses the view
     * inflated first, and the loop inflates a new one for each flagged day from 1 to 31.
     */
    private void inputTestData() {
        MonthViewSleep mMonthView = (MonthViewSleep) mCalendarView;
        View testView1 = getLayoutInflater().inflate(R.layout.test_view2_sleep, null);

            if (eventDays[0] == true) {
                mMonthView.addViewToDayInCurrentMonth(0, testView1);
            }

        for (int i = 1; i < 32; i++) {
            if (eventDays[i] == true) {
                testView1 = getLayoutInflater().inflate(R.layout.test_view2_sleep, null);
                mMonthView.addViewToDayInCurrentMonth(i, testView1);
            }
        }

    }

    /**
     * Loads the shown month's rows into dataMonthArray and eventDays. pageIndex picks the column:
     * 0 for recordSleep, 1 for recordStepDistance, 2 for recordCalories; every call in this class
     * passes 0.
     */
    private void getDBRecordMonth(int pageIndex) {

        String columName = "";
        if (pageIndex == 0) {
            columName = "recordSleep";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        }
        // Month range from currentDay: day 1 at midnight is the start. Adding a month, going to
        // day 1 and stepping back one day gives the last day, 28 to 31 depending on the month.
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTime(currentDay);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);
        calendarCurrent.set(Calendar.MINUTE, 0);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        Date mDateMonthFirstDay = calendarCurrent.getTime();
        calendarCurrent.add(Calendar.MONTH, 1);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        calendarCurrent.add(Calendar.DAY_OF_MONTH, -1);
        Date mDateMonthLastDay = calendarCurrent.getTime();
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        // recordDate is compared against bound yyyy-MM-dd strings, and this fixed-width
        // year-month-day text sorts in date order. Only rows above zero come back, so days without
        // a positive value are never flagged.
        Cursor cursor = db.rawQuery("select "+"recordDate , "+columName+" from spectre_record where recordDate >=? and recordDate <=? and "+columName+" >0", new String[]{getDateTimeString(mDateMonthFirstDay), getDateTimeString(mDateMonthLastDay)});
        // Copy of the query with the dates written inline, used only for the debug log; the query
        // that runs is the one with bound arguments.
        String dbStreing = "select "+"recordDate , "+columName+" from spectre_record where recordDate >= "+getDateTimeString(mDateMonthFirstDay).toString()+" and recordDate <= "+getDateTimeString(mDateMonthLastDay).toString();
        Log.d("devuser dbQ: ", dbStreing);
        while (cursor.moveToNext()) {
            String date = cursor.getString(0);
            Log.i("date", date);
            // A new formatter is built for each row and parses the stored date text as yyyy-MM-dd.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date parsedDate = null;
            try {
                parsedDate = formatter.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar thisDay = Calendar.getInstance();
            thisDay.setTime(parsedDate);
            Log.i("date2", thisDay.get(Calendar.DAY_OF_MONTH) + "");

            // The day of the month (1 to 31) indexes straight into the 32-slot list and flags, and
            // a second row for the same date overwrites the first. The value column goes through
            // Integer.parseInt, so it has to hold whole-number text.
            dataMonthArray.set(thisDay.get(Calendar.DAY_OF_MONTH), Integer.parseInt(cursor.getString(1)));
            eventDays[thisDay.get(Calendar.DAY_OF_MONTH)] = true;
        }
        db.close();
        dbhelper.close();
        cursor.close();

    }

    /**
     * Formats a date as yyyy-MM-dd in the default locale, the form bound into every query here.
     */
    private String getDateTimeString(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd", Locale.getDefault());

        return dateFormat.format(date);

    }

    /**
     * Average of the column over currentDay's month, skipping values of zero or below. SQL AVG
     * over no rows gives NULL, which reads back as a null string, and the method returns 0. The
     * average is parsed as a float and truncated: 27000.6 returns 27000.
     */
    private int getDBRecord(int pageIndex) {
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTime(currentDay);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);
        calendarCurrent.set(Calendar.MINUTE, 0);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        Date mDateMonthFirstDay = calendarCurrent.getTime();
        calendarCurrent.add(Calendar.MONTH, 1);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        calendarCurrent.add(Calendar.DAY_OF_MONTH, -1);
        Date mDateMonthLastDay = calendarCurrent.getTime();


        String columName = "";
        if (pageIndex == 0) {
            columName = "recordSleep";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        }
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select AVG(" + columName + ") from spectre_record where recordDate >=? and recordDate <=? and " + columName + " >0", new String[]{getDateTimeString(mDateMonthFirstDay), getDateTimeString(mDateMonthLastDay)});
        String dbStreing = "select AVG(" + columName + ") from spectre_record where recordDate >= " + getDateTimeString(mDateMonthFirstDay).toString() + " and recordDate <=" + getDateTimeString(mDateMonthLastDay).toString();
        Log.d("devuser dbQ: ", dbStreing);

        if (cursor.getCount() > 0) {

            // An aggregate without GROUP BY always yields one row, so moveToFirst lands on it even
            // when no record matched.
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            if (stepCount != null) {

                db.close();
                dbhelper.close();
                cursor.close();
                return java.lang.Float.valueOf(stepCount).intValue();
            }

        }
        db.close();
        dbhelper.close();
        cursor.close();

        return 0;
    }

    /**
     * Same month range, filter, null handling and truncation as getDBRecord, but returns SUM
     * instead of AVG.
     */
    private int getDBRecord2(int pageIndex) {
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTime(currentDay);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);
        calendarCurrent.set(Calendar.MINUTE, 0);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        Date mDateMonthFirstDay = calendarCurrent.getTime();
        calendarCurrent.add(Calendar.MONTH, 1);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        calendarCurrent.add(Calendar.DAY_OF_MONTH, -1);
        Date mDateMonthLastDay = calendarCurrent.getTime();

        String columName = "";
        if (pageIndex == 0) {
            columName = "recordSleep";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        }
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select SUM(" + columName + ") from spectre_record where recordDate >=? and recordDate <=? and " + columName + " >0", new String[]{getDateTimeString(mDateMonthFirstDay), getDateTimeString(mDateMonthLastDay)});
        String dbStreing = "select SUM(" + columName + ") from spectre_record where recordDate >= " + getDateTimeString(mDateMonthFirstDay).toString() + " and recordDate <=" + getDateTimeString(mDateMonthLastDay).toString();
        Log.d("devuser dbQ: ", dbStreing);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            if (stepCount != null) {

                db.close();
                dbhelper.close();
                cursor.close();
                return java.lang.Float.valueOf(stepCount).intValue();
            }

        }


        db.close();
        dbhelper.close();
        cursor.close();

        return 0;
    }

    /**
     * Average over the month before currentDay's month. Moving day 1 back one month gives the
     * previous month's first day. Adding the month back, going to day 1 and subtracting one day
     * gives that month's last day. From any date in the third month, the range is day 1 to the
     * last day of the second month.
     */
    private int getDBRecord3(int pageIndex) {
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTime(currentDay);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);
        calendarCurrent.set(Calendar.MINUTE, 0);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        calendarCurrent.add(Calendar.MONTH, -1);
        Date mDateMonthFirstDay = calendarCurrent.getTime();
        calendarCurrent.add(Calendar.MONTH, 1);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        calendarCurrent.add(Calendar.DAY_OF_MONTH, -1);
        Date mDateMonthLastDay = calendarCurrent.getTime();

        String columName = "";
        if (pageIndex == 0) {
            columName = "recordSleep";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        }
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select AVG(" + columName + ") from spectre_record where recordDate >=? and recordDate <=? and " + columName + " >0", new String[]{getDateTimeString(mDateMonthFirstDay), getDateTimeString(mDateMonthLastDay)});
        String dbStreing = "select AVG(" + columName + ") from spectre_record where recordDate >= " + getDateTimeString(mDateMonthFirstDay).toString() + " and recordDate <=" + getDateTimeString(mDateMonthLastDay).toString();
        Log.d("devuser dbQ: ", dbStreing);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            if (stepCount != null) {

                db.close();
                dbhelper.close();
                cursor.close();
                return java.lang.Float.valueOf(stepCount).intValue();
            }

        }

        db.close();
        dbhelper.close();
        cursor.close();

        return 0;
    }
}

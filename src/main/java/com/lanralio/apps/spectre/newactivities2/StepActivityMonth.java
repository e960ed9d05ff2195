/*
 * Shows one month of step records: a MonthView2 calendar with a marker on each day that has a
 * positive step value, the month's average and total steps, and a sentence comparing that average
 * with the previous month's. mYear, mMonth and mDay (month 1-based) name the displayed month, and
 * each refresh copies them into currentDay, from which the SQLite queries on spectre_record work
 * out their month bounds. A refresh runs in a fixed order: reset eventDays and dataMonthArray,
 * fill them with getDBRecordMonth, read the aggregates, then hand eventDays to setDate, attach
 * markers with inputTestData and set the title with printDate. The back and forward arrows move
 * one month at a time, and a vertical swipe switches to StepActivityWeek or StepActivity2. A
 * one-second timer triggers one refresh through a handler created on the main thread.
 */
package com.lanralio.apps.spectre.newactivities2;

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
import com.lanralio.apps.spectre.calendarview.MonthView2;
import com.lanralio.apps.spectre.newactivities.FunctionActivity;
import com.lanralio.apps.spectre.newactivities.StepSettingActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class StepActivityMonth extends AppCompatActivity {
    /**
     * Bundle keys written by onSaveInstanceState and read back by onCreate when the activity is
     * recreated.
     */
    private static final String MONTH_PARAMETER = "month";
    private static final String YEAR_PARAMETER = "year";
    private static final String DAY_PARAMETER = "day";
    private static final String FIRST_DAY_OF_WEEK_PARAMETER = "firstDay";

    /**
     * Displayed date with a 1-based month (January is 1); every Calendar call here subtracts or
     * adds 1 to convert to and from the 0-based Calendar.MONTH.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    /**
     * Start point (mPosX, mPosY) and latest point (mCurPosX, mCurPosY) of the current touch, in
     * pixels; only the Y pair decides which screen a swipe opens.
     */
    float mPosX = 0;
    float mPosY = 0;
    float mCurPosX = 0;
    float mCurPosY = 0;
    /**
     * Closing the activity returns to whatever screen is below it in the back stack.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            StepActivityMonth.this.finish();
        }

    };
    /**
     * Created while the activity is constructed on the main thread, so messages posted from the
     * Timer thread run reSetToday on the thread that may touch views.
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
     * Opens the function chooser; the reply comes back through onActivityResult under request code
     * 777.
     */
    View.OnClickListener functionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            SharedPreferences sharedPrefs = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            // Both branches start FunctionActivity with the same request code, so the stored
            // Product value does not change what opens.
            if(sharedPrefs.getString("Product", "Basic").equals("Impulse")){

                Intent intent = new Intent(StepActivityMonth.this, FunctionActivity.class);
                startActivityForResult(intent, 777);
            }else {

                Intent intent = new Intent(StepActivityMonth.this, FunctionActivity.class);
                startActivityForResult(intent, 777);
            }

        }

    };
    /**
     * Started without asking for a result, so onActivityResult does nothing when the goal screen
     * closes.
     */
    View.OnClickListener goalClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(StepActivityMonth.this, StepSettingActivity.class);
            startActivity(intent);
        }

    };
    /**
     * Moves the display one month forward and redraws everything for that month.
     */
    View.OnClickListener addMonth = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar cal = Calendar.getInstance();
            // Calendar.add clamps the day: from 31 January, adding one month gives 28 or 29
            // February, and mDay then keeps that smaller day for later moves.
            cal.set(mYear, mMonth-1, mDay);
            cal.add(Calendar.MONTH, 1);
            // currentDay must be set before the queries, because getDBRecordMonth, getDBRecord,
            // getDBRecord2 and getDBRecord3 all derive their month from it; the two resets must
            // come before getDBRecordMonth or the previous month's markers would stay in
            // eventDays.
            currentDay = cal.getTime();
            dataMonthArrayReset();
            eventDaysReset();
            getDBRecordMonth(0);
            int stepAvg = getDBRecord(0);
            int stepTotal = getDBRecord2(0);

            Calendar c = Calendar.getInstance();
            c.setTime(currentDay);
            c.getActualMaximum(Calendar.DATE);



            textViewStepsAvg.setText(""+stepAvg);
            textViewStepsTotal.setText(""+stepTotal);


            // Example: an average of 8000 this month and 6500 last month takes the first branch
            // and shows 1500; equal averages fall to the else branch and show 0 with the "less"
            // text.
            int lastMonthAvg = getDBRecord3(0);
            if( stepAvg > lastMonthAvg) {
                // For zh-CN the same two resource strings are joined in the opposite order around
                // the difference; every other locale puts step_week_goal_sentence_1 first.
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewCount.setText(getResources().getString(R.string.step_month_goal_sentence_2_more) +" "+ (stepAvg - lastMonthAvg) +" "+ getResources().getString(R.string.step_week_goal_sentence_1));

                }else {

                    textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) +" "+ (stepAvg - lastMonthAvg) +" "+ getResources().getString(R.string.step_month_goal_sentence_2_more));
                }
            }else {


                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewCount.setText(getResources().getString(R.string.step_month_goal_sentence_2_less) +" "+ (lastMonthAvg - stepAvg) +" "+ getResources().getString(R.string.step_week_goal_sentence_1));

                }else {

                    textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) +" "+ (lastMonthAvg - stepAvg) +" "+ getResources().getString(R.string.step_month_goal_sentence_2_less));
                }
            }

            // The state fields are updated only after the queries, which read currentDay rather
            // than these fields.
            mYear = cal.get(Calendar.YEAR);
            mMonth = cal.get(Calendar.MONTH)+1;
            mDay = cal.get(Calendar.DAY_OF_MONTH);


            int firstDayOfWeek = 0;

            // The old month's views and content are cleared before setDate lays out the new month,
            // otherwise markers from the previous month would stay on the grid.
            mCalendarView.removeAllViews();
            mCalendarView.removeAllContent();
            mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);

            ((MonthView2) mCalendarView).setDate(mMonth, mYear, eventDays);
            // inputTestData must follow setDate, since it attaches markers to days of the month
            // that setDate has just laid out.
            inputTestData();
            printDate();

            // Reached the current month: no further months to show
            Calendar calToday = Calendar.getInstance();
            // Both year and month are compared, so moving forward stops at today's month even
            // across a year boundary.
            if(cal.get(Calendar.YEAR) == calToday.get(Calendar.YEAR)
                    && cal.get(Calendar.MONTH) == calToday.get(Calendar.MONTH)){

                imageViewForwardDate.setVisibility(View.INVISIBLE);
            }


        }
    };
    /**
     * Mirror of addMonth with a step of -1; there is no lower bound, so the user can go back as
     * far as they like and months without rows show 0.
     */
    View.OnClickListener subMonth = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar cal = Calendar.getInstance();
            cal.set(mYear, mMonth-1, mDay);
            cal.add(Calendar.MONTH, -1);
            currentDay = cal.getTime();
            dataMonthArrayReset();
            eventDaysReset();
            getDBRecordMonth(0);
            int stepAvg = getDBRecord(0);
            int stepTotal = getDBRecord2(0);

            Calendar c = Calendar.getInstance();
            c.setTime(currentDay);
            c.getActualMaximum(Calendar.DATE);



            textViewStepsAvg.setText(""+stepAvg);
            textViewStepsTotal.setText(""+stepTotal);


            int lastMonthAvg = getDBRecord3(0);
            if( stepAvg > lastMonthAvg) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewCount.setText(getResources().getString(R.string.step_month_goal_sentence_2_more) +" "+ (stepAvg - lastMonthAvg) +" "+ getResources().getString(R.string.step_week_goal_sentence_1));

                }else {

                    textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) +" "+ (stepAvg - lastMonthAvg) +" "+ getResources().getString(R.string.step_month_goal_sentence_2_more));
                }
            }else {


                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewCount.setText(getResources().getString(R.string.step_month_goal_sentence_2_less) +" "+ (lastMonthAvg - stepAvg) +" "+ getResources().getString(R.string.step_week_goal_sentence_1));

                }else {

                    textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) +" "+ (lastMonthAvg - stepAvg) +" "+ getResources().getString(R.string.step_month_goal_sentence_2_less));
                }
            }

            // After stepping back there is always a later month, so the forward arrow is made
            // visible again.
            imageViewForwardDate.setVisibility(View.VISIBLE);

            mYear = cal.get(Calendar.YEAR);
            mMonth = cal.get(Calendar.MONTH)+1;
            mDay = cal.get(Calendar.DAY_OF_MONTH);


            int firstDayOfWeek = 0;

            mCalendarView.removeAllViews();
            mCalendarView.removeAllContent();
            mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);

            ((MonthView2) mCalendarView).setDate(mMonth, mYear, eventDays);
            inputTestData();
            printDate();
        }
    };
    /**
     * Fires MyTimerTask once per second after a one-second delay until reSetToday cancels it.
     */
    Timer reDrawTimer;
    /**
     * Step value per day of month, with index 0 unused; dataMonthArrayReset sizes it to 32 and
     * getDBRecordMonth fills it.
     */
    ArrayList<Integer> dataMonthArray;
    CalendarView2 mCalendarView;
    RelativeLayout activity_step_month;
    ImageView imageViewMenu;
    ImageView imageViewFunction;
    ImageView imageViewGoal;
    ImageView imageViewBackDate;
    ImageView imageViewForwardDate;
    TextView textViewDate;
    TextView textViewStepsAvg;
    TextView textViewStepsTotal;
    TextView textViewCount;
    /**
     * Midnight of the day onCreate ran.
     */
    Date today;
    /**
     * Any instant in the month being queried; the DB methods zero its time and move it to the
     * first day themselves.
     */
    Date currentDay;
    /**
     * Marker flags indexed by day of month; getDBRecordMonth sets a flag for each date with a
     * positive value, and setDate and inputTestData read them.
     */
    boolean[] eventDays;


    /**
     * Builds the screen, shows figures for the current month, wires the listeners and swipe
     * handling, then starts the timer that triggers the first reSetToday.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_month);

        dataMonthArray = new ArrayList<>();

        System.gc();
        System.gc();
        Runtime.getRuntime().gc();
        eventDaysReset();

        int firstDayOfWeek = 0;




        // A fresh start shows the current date; a recreated activity restores the stored day,
        // month and year.
        if (savedInstanceState == null) {
            Calendar cal = Calendar.getInstance();
            setStateByCalendar(cal);
        }
        else {
            mDay = savedInstanceState.getInt(DAY_PARAMETER);
            mMonth = savedInstanceState.getInt(MONTH_PARAMETER);
            mYear = savedInstanceState.getInt(YEAR_PARAMETER);
            // onSaveInstanceState always stores 0 here, so the restored first day of the week is 0
            // either way.
            firstDayOfWeek = savedInstanceState.getInt(FIRST_DAY_OF_WEEK_PARAMETER);
        }

        imageViewFunction = (ImageView)findViewById(R.id.imageViewFunction);
        imageViewFunction.setOnClickListener(functionClickListener);

        // Time fields are cleared so that today names midnight and compares as a whole day.
        today = new Date();
        Calendar calendarToday = Calendar.getInstance();
        calendarToday.setTime(today);
        calendarToday.set(Calendar.HOUR_OF_DAY, 0);
        calendarToday.set(Calendar.MINUTE, 0);
        calendarToday.set(Calendar.SECOND, 0);
        calendarToday.set(Calendar.MILLISECOND, 0);
        today = calendarToday.getTime();
        // currentDay starts at today even after a restore, so the figures below describe the
        // current month; the restored month is drawn when reSetToday runs.
        currentDay = today;


        mCalendarView = (CalendarView2)findViewById(R.id.monthView);
        // setDate receives mMonth, mYear and the eventDays array created at the start of onCreate;
        // getDBRecordMonth later sets flags in that same array object.
        setDateByStateDependingOnView();
        mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);
        mCalendarView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        imageViewGoal = (ImageView)findViewById(R.id.imageViewGoal);
        imageViewGoal.setOnClickListener(goalClickListener);
        imageViewBackDate = (ImageView)findViewById(R.id.imageViewBackDate);
        imageViewForwardDate = (ImageView)findViewById(R.id.imageViewForwardDate);



        imageViewBackDate.setOnClickListener(subMonth);
        imageViewForwardDate.setOnClickListener(addMonth);

        // The screen opens on the current month, so there is no later month to move to. After a
        // restore, reSetToday shows it again for an earlier month.
        imageViewForwardDate.setVisibility(View.INVISIBLE);

        textViewDate = (TextView)findViewById(R.id.textViewDate);
        textViewStepsAvg = (TextView)findViewById(R.id.textViewStepsAvg);
        textViewStepsTotal = (TextView)findViewById(R.id.textViewStepsTotal);


        imageViewMenu = (ImageView)findViewById(R.id.imageViewMenu);


        imageViewMenu.setOnClickListener(menuClickListener);



        // Month average and total of recordStep for currentDay's month, each 0 when no positive
        // rows exist.
        int stepAvg = getDBRecord(0);
        int stepTotal = getDBRecord2(0);

        Calendar c = Calendar.getInstance();
        c.setTime(currentDay);
        c.getActualMaximum(Calendar.DATE);



        textViewStepsAvg.setText(""+stepAvg);
        textViewStepsTotal.setText(""+stepTotal);

        // Looked up here, before its first setText below; the click listeners also rely on it
        // being assigned by this point.
        textViewCount = (TextView)findViewById(R.id.textViewCount);

        // The previous month's average, used only to build the comparison sentence.
        int lastMonthAvg = getDBRecord3(0);
        if( stepAvg > lastMonthAvg) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewCount.setText(getResources().getString(R.string.step_month_goal_sentence_2_more) +" "+ (stepAvg - lastMonthAvg) +" "+ getResources().getString(R.string.step_week_goal_sentence_1));

            }else {

                textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) +" "+ (stepAvg - lastMonthAvg) +" "+ getResources().getString(R.string.step_month_goal_sentence_2_more));
            }
        }else {


            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewCount.setText(getResources().getString(R.string.step_month_goal_sentence_2_less) +" "+ (lastMonthAvg - stepAvg) +" "+ getResources().getString(R.string.step_week_goal_sentence_1));

            }else {

                textViewCount.setText(getResources().getString(R.string.step_week_goal_sentence_1) +" "+ (lastMonthAvg - stepAvg) +" "+ getResources().getString(R.string.step_month_goal_sentence_2_less));
            }
        }

        mCalendarView.removeAllViews();
        mCalendarView.removeAllContent();

        // Only dataMonthArray is reset here; eventDays is still the array created at the start of
        // onCreate, which getDBRecordMonth then fills.
        dataMonthArrayReset();
        getDBRecordMonth(0);
        inputTestData();
        printDate();

        activity_step_month = (RelativeLayout)findViewById(R.id.activity_step_month);
        // Listens on the root layout and treats a vertical drag as a request to switch screens.
        activity_step_month.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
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
                        // Example: pressing at y=400 and lifting at y=440 gives +40, which is more
                        // than 25, so collapse opens the week screen; a move of 25 pixels or less
                        // in either direction does nothing.
                        if(mCurPosY - mPosY > 0
                                && (Math.abs(mCurPosY - mPosY) > 25)){
                            //向下滑动

                            Log.i("ACTION_UP", "向下");
                            collapse();
                        }else if(mCurPosY - mPosY < 0
                                && (Math.abs(mCurPosY - mPosY) > 25)){
                            //向上滑动
                            collapse2();
                        }

                        break;
                    default:
                        break;
                }
                // Returning true consumes ACTION_DOWN, which Android requires before it delivers
                // the MOVE and UP events of the same gesture to this listener.
                return true;
            }
        });

        // The first tick after one second posts message 1, which runs reSetToday and cancels the
        // timer.
        reDrawTimer = new Timer();
        reDrawTimer.schedule(new MyTimerTask(), 1000, 1000);

    }
    /**
     * Saves the displayed date so onCreate can restore it; the first day of the week is always
     * written as 0.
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
     * Handles the FunctionActivity reply: a successful result under 777 whose "choose" extra is
     * choose_run or choose_sleep opens that screen for today and closes this one; any other value
     * is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 777){
                String resultString = data.getExtras().getString("choose");
                if (resultString.equals("choose_run")) {

                    Intent intent = new Intent(StepActivityMonth.this, RunActivity2.class);
                    Calendar today = Calendar.getInstance();
                    Bundle bundle = new Bundle();
                    bundle.putInt("targetYear",  today.get(Calendar.YEAR) );
                    // targetMonth carries the 0-based Calendar.MONTH, unlike this class's 1-based
                    // mMonth.
                    bundle.putInt("targetMonth", today.get(Calendar.MONTH));
                    bundle.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
                    intent.putExtras(bundle);
                    startActivity(intent);
                    // finish makes the opened screen replace this one rather than stack above it.
                    finish();
                } else if (resultString.equals("choose_sleep")) {

                    Intent intent = new Intent(StepActivityMonth.this, SleepActivity2.class);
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
    }
    /**
     * Refills the list with 32 zeros so that set by day of month (1 to 31) always finds an
     * existing index.
     */
    void dataMonthArrayReset() {
        dataMonthArray.clear();
        for( int i = 0; i < 32; i++) {
            dataMonthArray.add(0);
        }

    }




    //向下收缩
    private void collapse() {
        // Opened by a downward swipe; the custom animation pair makes the week screen slide in
        // from the top.
        Intent intent = new Intent(this,StepActivityWeek.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_top, R.anim.out_to_down);
        finish();
    }
    /**
     * Opened by an upward swipe; passes today's year, 0-based month and day, then finishes so the
     * two screens do not stack.
     */
    private void collapse2() {
        Intent intent = new Intent(this,StepActivity2.class);
        Calendar today = Calendar.getInstance();
        Bundle bundle = new Bundle();
        bundle.putInt("targetYear",  today.get(Calendar.YEAR) );
        bundle.putInt("targetMonth", today.get(Calendar.MONTH));
        bundle.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_down, R.anim.out_to_top);
        finish();
    }
    // Indexed by day of month (1..31)
    void eventDaysReset() {
        // 32 entries so that day 31 is a valid index; index 0 stands for no day of the month.
        eventDays = new boolean[]{false,false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};

    }


    /**
     * Sets the title to the month name resource for mMonth; a value outside 1 to 12 leaves the
     * previous text in place.
     */
    void printDate() {

        switch (mMonth) {
            case 1:
                textViewDate.setText( getString(R.string.month_1));
                break;
            case 2:
                textViewDate.setText( getString(R.string.month_2));
                break;
            case 3:
                textViewDate.setText( getString(R.string.month_3));
                break;
            case 4:
                textViewDate.setText( getString(R.string.month_4));
                break;
            case 5:
                textViewDate.setText( getString(R.string.month_5));
                break;
            case 6:
                textViewDate.setText( getString(R.string.month_6));
                break;
            case 7:
                textViewDate.setText( getString(R.string.month_7));
                break;
            case 8:
                textViewDate.setText( getString(R.string.month_8));
                break;
            case 9:
                textViewDate.setText( getString(R.string.month_9));
                break;
            case 10:
                textViewDate.setText( getString(R.string.month_10));
                break;
            case 11:
                textViewDate.setText( getString(R.string.month_11));
                break;
            case 12:
                textViewDate.setText( getString(R.string.month_12));
                break;

        }
    }
    /**
     * Redraws the month stored in mYear, mMonth and mDay, fixes the forward arrow and cancels the
     * timer; it is the refresh triggered by redrawHandler.
     */
    void reSetToday() {
        Calendar cal = Calendar.getInstance();
        cal.set(mYear, mMonth-1, mDay);
        // Adding zero months leaves the date unchanged, so currentDay lands in the stored month.
        cal.add(Calendar.MONTH, 0);
        currentDay = cal.getTime();
        dataMonthArrayReset();
        eventDaysReset();
        getDBRecordMonth(0);
        int stepAvg = getDBRecord(0);
        int stepTotal = getDBRecord2(0);

        Calendar c = Calendar.getInstance();
        c.setTime(currentDay);
        c.getActualMaximum(Calendar.DATE);



        // Unlike the arrow listeners, this refresh updates the average and total but leaves
        // textViewCount as it was.
        textViewStepsAvg.setText(""+stepAvg);
        textViewStepsTotal.setText(""+stepTotal);

        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH)+1;
        mDay = cal.get(Calendar.DAY_OF_MONTH);


        int firstDayOfWeek = 0;

        mCalendarView.removeAllViews();
        mCalendarView.removeAllContent();
        mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);

        ((MonthView2) mCalendarView).setDate(mMonth, mYear, eventDays);
        inputTestData();
        printDate();

        Calendar calToday = Calendar.getInstance();
        // Only the month field is compared here, not the year, when deciding whether to hide the
        // forward arrow.
        if(cal.get(Calendar.MONTH) == calToday.get(Calendar.MONTH)){


            imageViewForwardDate.setVisibility(View.INVISIBLE);


        } else {
            imageViewForwardDate.setVisibility(View.VISIBLE);
        }

        Log.i("eee", "AAAAAAAAAAAA");
        // Timer.cancel lets a task that is running finish but schedules no further runs, which
        // makes this refresh a one-time step after onCreate.
        reDrawTimer.cancel();
        return;

    }


    /**
     * Builds a Calendar at midnight of the stored date with Sunday as the first day of the week
     * and 1 as the minimal number of days in the first week.
     */
    private Calendar getCalendarForState() {
        Calendar newCalendar = Calendar.getInstance();
        newCalendar.setMinimalDaysInFirstWeek(1);
        newCalendar.setFirstDayOfWeek(Calendar.SUNDAY);

        newCalendar.set(Calendar.YEAR, mYear);
        newCalendar.set(Calendar.MONTH, mMonth-1);
        newCalendar.set(Calendar.DAY_OF_MONTH, mDay);

        newCalendar.set(Calendar.HOUR_OF_DAY, 0);
        newCalendar.set(Calendar.MINUTE, 0);
        newCalendar.set(Calendar.SECOND, 0);
        newCalendar.set(Calendar.MILLISECOND, 0);

        return newCalendar;
    }
    /**
     * Copies a Calendar into the state fields, turning the 0-based Calendar.MONTH into the 1-based
     * mMonth.
     */
    public void setStateByCalendar(Calendar cal) {
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH)+1;
        mDay = cal.get(Calendar.DAY_OF_MONTH);
    }
    /**
     * The instanceof check means setDate is called only when the layout's calendar view is a
     * MonthView2.
     */
    private void setDateByStateDependingOnView() {
        if (mCalendarView instanceof MonthView2) {
            ((MonthView2) mCalendarView).setDate(mMonth, mYear, eventDays );
        }
    }
    /**
     * Attaches a test_view2 marker to each day whose eventDays flag is set, using index 0 and then
     * 1 to 31.
     */
    private void inputTestData() {
        MonthView2 mMonthView = (MonthView2) mCalendarView;

        View testView1 = getLayoutInflater().inflate(R.layout.test_view2, null);
        if(eventDays[0] == true) {
            mMonthView.addViewToDayInCurrentMonth(0, testView1);
        }
        for( int i = 1; i < 32; i++) {
            if(eventDays[i] == true)
            {
                // A fresh view is inflated for each day because an Android View can have only one
                // parent.
                testView1 = getLayoutInflater().inflate(R.layout.test_view2, null);
                mMonthView.addViewToDayInCurrentMonth(i, testView1);
            }
        }

    }
    /**
     * Reads every row of currentDay's month whose chosen column is positive and records it by day
     * of month in dataMonthArray and eventDays; pageIndex 0 selects recordStep.
     */
    private void getDBRecordMonth( int pageIndex) {
        String columName = "";
        if(pageIndex == 0) {
            columName = "recordStep";
        }else if(pageIndex == 1) {
            columName = "recordStepDistance";
        }else if(pageIndex == 2) {
            columName = "recordCalories";
        }




        // Example: for a currentDay of 14 February 2024 the first day is 2024-02-01; adding a
        // month gives 1 March, and one day back gives 2024-02-29.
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
        calendarCurrent.add(Calendar.DATE, -1);
        Date mDateMonthLastDay = calendarCurrent.getTime();





        MyDBHelper dbhelper = new MyDBHelper(StepActivityMonth.this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();


        // recordDate is compared as yyyy-MM-dd text, whose character order matches date order; the
        // two bounds are bound as query parameters.
        Cursor cursor = db.rawQuery("select recordDate , "+ columName +" from "+ "spectre_record"  +" where recordDate >=? and recordDate <=? and "+ columName +" >0", new String[]{getDateTimeString(mDateMonthFirstDay), getDateTimeString(mDateMonthLastDay)});
        // Built only for logging; the query that runs is the one above with bound parameters.
        String dbStreing = "select recordDate , "+ columName +" from "+ "spectre_record"  +" where recordDate >= "+ getDateTimeString(mDateMonthFirstDay).toString() +" and recordDate <= "+ getDateTimeString(mDateMonthLastDay).toString() ;
        Log.d("tester dbQ: ", dbStreing);

        while (cursor.moveToNext()) {


            String date = cursor.getString(0);
            Log.i("date", date);

            // Only the date part of recordDate is parsed, which is all that is needed to find the
            // day of month.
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
            // The day of month is the index into both arrays; if two rows share a date, the later
            // row's value replaces the earlier one and the flag stays set.
            dataMonthArray.set(thisDay.get(Calendar.DAY_OF_MONTH), Integer.parseInt(cursor.getString(1)));
            eventDays[thisDay.get(Calendar.DAY_OF_MONTH)] = true;



        }


        db.close();
        dbhelper.close();
        cursor.close();


    }

    /**
     * Formats a Date as yyyy-MM-dd, the same text form the queries compare recordDate against.
     */
    private String getDateTimeString(Date date) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return dateFormat.format(date);

    }


    /**
     * Returns the average of the chosen column over currentDay's month, counting only positive
     * values, as an int; 0 when no row matches.
     */
    private int getDBRecord(int pageIndex) {
        int totalStepCount = 0;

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
        calendarCurrent.add(Calendar.DATE, -1);
        Date mDateMonthLastDay = calendarCurrent.getTime();

        String columName = "";
        if(pageIndex == 0) {
            columName = "recordStep";
        }else if(pageIndex == 1) {
            columName = "recordStepDistance";
        }else if(pageIndex == 2) {
            columName = "recordCalories";
        }


        MyDBHelper dbhelper = new MyDBHelper(StepActivityMonth.this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();


        // Days with 0 are excluded by the >0 condition, so they do not pull the average down.
        Cursor cursor = db.rawQuery("select AVG("+ columName +") from "+ "spectre_record"  +" where recordDate >=? and recordDate <=? and "+ columName +" >0", new String[]{getDateTimeString(mDateMonthFirstDay), getDateTimeString(mDateMonthLastDay)});
        String dbStreing = "select AVG("+ columName +") from "+ "spectre_record"  +" where recordDate >= "+ getDateTimeString(mDateMonthFirstDay).toString() +" and recordDate <="+ getDateTimeString(mDateMonthLastDay).toString() ;
        Log.d("tester dbQ: ", dbStreing);


        // An aggregate without GROUP BY yields one row; its value is null when no row matched, and
        // that case returns 0.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            if(stepCount == null) {

                db.close();
                dbhelper.close();
                cursor.close();

                return totalStepCount;
            }


            db.close();
            dbhelper.close();
            cursor.close();

            // The SQLite average can have a fraction; Float.valueOf then intValue truncates it, so
            // 7333.67 becomes 7333.
            totalStepCount = Float.valueOf(stepCount).intValue();

        }else {

            db.close();
            dbhelper.close();
            cursor.close();


        }
        return totalStepCount;




    }


    /**
     * Same month bounds and positive-value filter as getDBRecord, but returns the SUM of the
     * chosen column, or 0 when no row matches.
     */
    private int getDBRecord2(int pageIndex) {
        int totalStepCount = 0;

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
        calendarCurrent.add(Calendar.DATE, -1);
        Date mDateMonthLastDay = calendarCurrent.getTime();

        String columName = "";
        if(pageIndex == 0) {
            columName = "recordStep";
        }else if(pageIndex == 1) {
            columName = "recordStepDistance";
        }else if(pageIndex == 2) {
            columName = "recordCalories";
        }

        MyDBHelper dbhelper = new MyDBHelper(StepActivityMonth.this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();


        Cursor cursor = db.rawQuery("select SUM("+ columName +") from "+ "spectre_record"  +" where recordDate >=? and recordDate <=? and "+ columName +" >0", new String[]{getDateTimeString(mDateMonthFirstDay), getDateTimeString(mDateMonthLastDay)});
        String dbStreing = "select SUM("+ columName +") from "+ "spectre_record"  +" where recordDate >= "+ getDateTimeString(mDateMonthFirstDay).toString() +" and recordDate <="+ getDateTimeString(mDateMonthLastDay).toString() ;
        Log.d("tester dbQ: ", dbStreing);


        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            if(stepCount == null) {

                db.close();
                dbhelper.close();
                cursor.close();

                return totalStepCount;
            }


            db.close();
            dbhelper.close();
            cursor.close();

            // The sum text is read through a float and truncated to an int, like the average.
            totalStepCount = Float.valueOf(stepCount).intValue();

        }else {

            db.close();
            dbhelper.close();
            cursor.close();

        }
        return totalStepCount;




    }
    // Average of the previous month
    private int getDBRecord3(int pageIndex) {
        // Month bounds are worked out from currentDay as in getDBRecord, then shifted one month
        // back.
        int totalStepCount = 0;

        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTime(currentDay);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);
        calendarCurrent.set(Calendar.MINUTE, 0);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);

        // The day is set to 1 before subtracting a month so that Calendar.add has nothing to
        // clamp; from 31 March, this gives 1 February rather than 29 February.
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);

        calendarCurrent.add(Calendar.MONTH, -1);

        Date mDateMonthFirstDay = calendarCurrent.getTime();


        // Example: starting from 2024-02-01, adding a month gives 1 March, and one day back gives
        // 2024-02-29 as the previous month's last day.
        calendarCurrent.add(Calendar.MONTH, 1);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        calendarCurrent.add(Calendar.DATE, -1);
        Date mDateMonthLastDay = calendarCurrent.getTime();

        String columName = "";
        if(pageIndex == 0) {
            columName = "recordStep";
        }else if(pageIndex == 1) {
            columName = "recordStepDistance";
        }else if(pageIndex == 2) {
            columName = "recordCalories";
        }

        MyDBHelper dbhelper = new MyDBHelper(StepActivityMonth.this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();


        // Like getDBRecord, this averages only the positive values of the chosen column, now over
        // the previous month.
        Cursor cursor = db.rawQuery("select AVG("+ columName +") from "+ "spectre_record"  +" where recordDate >=? and recordDate <=? and "+ columName +" >0", new String[]{getDateTimeString(mDateMonthFirstDay), getDateTimeString(mDateMonthLastDay)});
        String dbStreing = "select SUM("+ columName +") from "+ "spectre_record"  +" where recordDate >= "+ getDateTimeString(mDateMonthFirstDay).toString() +" and recordDate <="+ getDateTimeString(mDateMonthLastDay).toString() ;
        Log.d("tester dbQ: ", dbStreing);


        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            if(stepCount == null) {

                db.close();
                dbhelper.close();
                cursor.close();

                return totalStepCount;
            }


            db.close();
            dbhelper.close();
            cursor.close();

            totalStepCount = Float.valueOf(stepCount).intValue();

        }else {

            db.close();
            dbhelper.close();
            cursor.close();

        }
        calendarCurrent.getActualMaximum(Calendar.DATE);

        return totalStepCount;




    }
    /**
     * Runs on the Timer's background thread and only posts message 1, leaving all view work to
     * redrawHandler on the main thread.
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

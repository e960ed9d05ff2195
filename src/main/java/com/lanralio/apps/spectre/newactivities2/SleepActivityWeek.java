/*
 * Shows one Monday-to-Sunday week of sleep records from the local spectre_record table as a
 * seven-bar chart, with the week's average, its total and a comparison against the week before.
 * getCurrentWeek turns any day into that week's Monday and Sunday and stores them in
 * mDateMondayCurrent and mDateSundayCurrent, and all four query methods read those two fields, so
 * they must be set before any query runs. onCreate, onResume and the two arrow listeners run the
 * same steps: zero dataWeekArray, fill it with getDBRecord3, read the average and sum, format them
 * as durations, compare with getDBRecord4's previous-week average, then rebuild and redraw the
 * chart. Vertical swipes on the root layout open the day or month screens, and the function icon
 * returns a choice through onActivityResult.
 */
package com.lanralio.apps.spectre.newactivities2;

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

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * State lives in mutable fields shared by the click listeners, the touch listener and the
 * lifecycle methods. All database reads run synchronously inside these callbacks.
 */
public class SleepActivityWeek extends AppCompatActivity {

    /**
     * Root layout; its touch listener turns vertical swipes into switches to the day and month
     * screens.
     */
    RelativeLayout activity_step_week;

    BarChart barChart;
    TextView textViewDate;
    TextView textViewStepsAvg;
    TextView textViewStepsTotal;
    TextView textViewCount;

    ImageView imageViewMenu;

    ImageView imageViewFunction;

    ImageView imageViewBackDate;
    ImageView imageViewForwardDate;

    /**
     * Midnight of the current date, set in onCreate and again in onResume; the forward arrow
     * compares currentDay against it.
     */
    Date today;
    /**
     * A day inside the displayed week. It starts equal to today and only moves in steps of seven
     * days, so it keeps the weekday of the day the screen was opened.
     */
    Date currentDay;
    /**
     * Monday and Sunday of the displayed week, written only by getCurrentWeek. Every query formats
     * them as yyyy-MM-dd bounds, so the queries show whichever week was computed last.
     */
    Date mDateMondayCurrent;
    Date mDateSundayCurrent;
    // 起始點的 X 與 Y 座標
    float mPosX = 0;
    float mPosY = 0;
    // 移動時的 X 與 Y 座標
    float mCurPosX = 0;
    float mCurPosY = 0;

    /**
     * Overwritten from the STEPGOAL preference, default 7, in both onCreate and onResume.
     */
    private int stepGoal = 8;

    /**
     * Seven sleep values, index 0 for Monday through index 6 for Sunday. It must hold exactly
     * seven entries before getDBRecord3 writes by index and before setupBarChartData reads indexes
     * 0 to 6.
     */
    ArrayList<Integer> dataWeekArray = new ArrayList<>();

    /**
     * The menu icon only finishes this screen.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    /**
     * Both branches open FunctionActivity with request code 777, so the stored Product value does
     * not change the outcome; the user's choice comes back through onActivityResult.
     */
    View.OnClickListener functionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SharedPreferences pref = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            String product = pref.getString("Product", "Basic");

            if (product.equals("Impulse")) {
                Intent intent = new Intent(SleepActivityWeek.this, FunctionActivity.class);
                startActivityForResult(intent, 777);
            } else {
                Intent intent = new Intent(SleepActivityWeek.this, FunctionActivity.class);
                startActivityForResult(intent, 777);
            }
        }
    };

    /**
     * Steps the display back one week. The shown week is then always before the current one, so
     * the forward arrow is made visible unconditionally.
     */
    View.OnClickListener clickBackDate = new View.OnClickListener() {
        public void onClick(View v) {
            Calendar c = Calendar.getInstance();
            c.setTime(currentDay);
            c.add(Calendar.DATE, -7);

            // Clearing the time fields keeps currentDay at midnight, the same time as today, so
            // the forward handler's before() check lands exactly on today after enough forward
            // steps.
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            currentDay = c.getTime();

            imageViewForwardDate.setVisibility(View.VISIBLE);

            // getCurrentWeek must run before the queries below: it stores the Monday and Sunday
            // bounds they read. It also moves c to that Sunday, which is harmless because
            // currentDay was taken from c first.
            String thisWeekStr = getCurrentWeek(c);
            Log.i("thisWeekStr", thisWeekStr);
            textViewDate.setText(thisWeekStr);

            // Both values are read from recordSleep for the bounds just stored, and the formatting
            // below treats them as seconds.
            int stepAvg = getDBRecord(0);
            int stepTotal = getDBRecord2(0);

            // Under one hour shows minutes and seconds, otherwise hours and minutes with the
            // seconds dropped. Example: 27000 gives 27000/3600 = 7 and (27000/60)%60 = 30, so "07
            // h 30 m", while 125 gives "02 m 05 s". The zh plus CN locale check only swaps in
            // Chinese unit words for the same numbers.
            if (stepAvg < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewStepsAvg.setText(String.format("%02d 分 %02d 秒", stepAvg / 60, stepAvg % 60));
                } else {
                    textViewStepsAvg.setText(String.format("%02d m %02d s", stepAvg / 60, stepAvg % 60));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewStepsAvg.setText(String.format("%02d 時 %02d 分", stepAvg / 3600, (stepAvg / 60) % 60));
                } else {
                    textViewStepsAvg.setText(String.format("%02d h %02d m", stepAvg / 3600, (stepAvg / 60) % 60));
                }
            }

            // Same duration rule for the week's total. %02d is only a minimum width, so a total of
            // 360000 prints as "100 h 00 m".
            if (stepTotal < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewStepsTotal.setText(String.format("%02d 分 %02d 秒", stepTotal / 60, stepTotal % 60));
                } else {
                    textViewStepsTotal.setText(String.format("%02d m %02d s", stepTotal / 60, stepTotal % 60));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewStepsTotal.setText(String.format("%02d 時 %02d 分", stepTotal / 3600, (stepTotal / 60) % 60));
                } else {
                    textViewStepsTotal.setText(String.format("%02d h %02d m", stepTotal / 3600, (stepTotal / 60) % 60));
                }
            }

            // Previous week's average with the same value > 0 filter, used only for the comparison
            // sentence.
            int lastWeekAvg = getDBRecord4(0);

            // Only a strictly greater average selects the "more" wording. Equal averages fall into
            // the else branch and show a zero difference with the "less" wording. Example: 27000
            // against 25200 gives temp 1800, which is under 3600, so the amount reads "30 m 00 s".
            if (stepAvg > lastWeekAvg) {
                int temp = stepAvg - lastWeekAvg;
                if (temp < 3600) {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                        // For zh-CN the amount follows sentence_2 and sentence_1 is omitted. Other
                        // locales place the amount between sentence_1 and sentence_2.
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_2_more) + String.format(" %02d 分 %02d 秒 ", temp / 60, temp % 60));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", temp / 60, temp % 60) + getResources().getString(R.string.sleep_week_goal_sentence_2_more));
                    }
                } else {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_2_more) + String.format(" %02d 時 %02d 分 ", temp / 3600, (temp / 60) % 60));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", temp / 3600, (temp / 60) % 60) + getResources().getString(R.string.sleep_week_goal_sentence_2_more));
                    }
                }
            } else {
                int temp = lastWeekAvg - stepAvg;
                if (temp < 3600) {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_2_less) + String.format(" %02d 分 %02d 秒 ", temp / 60, temp % 60));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", temp / 60, temp % 60) + getResources().getString(R.string.sleep_week_goal_sentence_2_less));
                    }
                } else {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_2_less) + String.format(" %02d 時 %02d 分 ", temp / 3600, (temp / 60) % 60));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", temp / 3600, (temp / 60) % 60) + getResources().getString(R.string.sleep_week_goal_sentence_2_less));
                    }
                }
            }

            // Zeroing first matters because getDBRecord3 only writes days that have rows;
            // otherwise an empty day would keep its bar from the previously shown week.
            // setBarChartBasic runs before setupBarChartData, and invalidate triggers the redraw.
            dataWeekArrayReset();
            getDBRecord3(0);
            setBarChartBasic();
            setupBarChartData();
            barChart.invalidate();
        }
    };

    /**
     * Steps the display forward one week and runs the same reload sequence as the back arrow.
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

            // Because currentDay moves from today in exact seven-day steps, it reaches today
            // itself when the current week returns. The arrow is then hidden, and an invisible
            // view receives no clicks, so paging never goes past the current week.
            if (!currentDay.before(today)) {
                imageViewForwardDate.setVisibility(View.INVISIBLE);
            }

            // As in the back handler, this call sets the week bounds that the queries below depend
            // on.
            String thisWeekStr = getCurrentWeek(c);
            textViewDate.setText(thisWeekStr);

            int stepAvg = getDBRecord(0);
            int stepTotal = getDBRecord2(0);

            if (stepAvg < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewStepsAvg.setText(String.format("%02d 分 %02d 秒", stepAvg / 60, stepAvg % 60));
                } else {
                    textViewStepsAvg.setText(String.format("%02d m %02d s", stepAvg / 60, stepAvg % 60));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewStepsAvg.setText(String.format("%02d 時 %02d 分", stepAvg / 3600, (stepAvg / 60) % 60));
                } else {
                    textViewStepsAvg.setText(String.format("%02d h %02d m", stepAvg / 3600, (stepAvg / 60) % 60));
                }
            }

            if (stepTotal < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewStepsTotal.setText(String.format("%02d 分 %02d 秒", stepTotal / 60, stepTotal % 60));
                } else {
                    textViewStepsTotal.setText(String.format("%02d m %02d s", stepTotal / 60, stepTotal % 60));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewStepsTotal.setText(String.format("%02d 時 %02d 分", stepTotal / 3600, (stepTotal / 60) % 60));
                } else {
                    textViewStepsTotal.setText(String.format("%02d h %02d m", stepTotal / 3600, (stepTotal / 60) % 60));
                }
            }

            // Previous-week average relative to the newly stored bounds, compared exactly as in
            // the back handler.
            int lastWeekAvg = getDBRecord4(0);

            if (stepAvg > lastWeekAvg) {
                int temp = stepAvg - lastWeekAvg;
                if (temp < 3600) {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_2_more) + String.format(" %02d 分 %02d 秒 ", temp / 60, temp % 60));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", temp / 60, temp % 60) + getResources().getString(R.string.sleep_week_goal_sentence_2_more));
                    }
                } else {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_2_more) + String.format(" %02d 時 %02d 分 ", temp / 3600, (temp / 60) % 60));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", temp / 3600, (temp / 60) % 60) + getResources().getString(R.string.sleep_week_goal_sentence_2_more));
                    }
                }
            } else {
                int temp = lastWeekAvg - stepAvg;
                if (temp < 3600) {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_2_less) + String.format(" %02d 分 %02d 秒 ", temp / 60, temp % 60));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", temp / 60, temp % 60) + getResources().getString(R.string.sleep_week_goal_sentence_2_less));
                    }
                } else {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_2_less) + String.format(" %02d 時 %02d 分 ", temp / 3600, (temp / 60) % 60));
                    } else {
                        textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", temp / 3600, (temp / 60) % 60) + getResources().getString(R.string.sleep_week_goal_sentence_2_less));
                    }
                }
            }

            // Same reset, fill, configure and redraw order as the back handler, for the same
            // reasons.
            dataWeekArrayReset();
            getDBRecord3(0);
            setBarChartBasic();
            setupBarChartData();
            barChart.invalidate();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_week);

        // Requests garbage collection before the views are set up; it does not affect any value
        // computed here.
        System.gc();
        System.gc();
        Runtime.getRuntime().gc();

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        imageViewFunction = (ImageView) findViewById(R.id.imageViewFunction);
        imageViewFunction.setOnClickListener(functionClickListener);

        Calendar calendarToday;

        // today is cut to midnight and currentDay starts equal to it, so the first week shown is
        // the current one and the forward arrow starts hidden.
        today = new Date();
        calendarToday = Calendar.getInstance();
        calendarToday.setTime(today);

        calendarToday.set(Calendar.HOUR_OF_DAY, 0);
        calendarToday.set(Calendar.MINUTE, 0);
        calendarToday.set(Calendar.SECOND, 0);
        calendarToday.set(Calendar.MILLISECOND, 0);
        today = calendarToday.getTime();
        currentDay = today;

        // getCurrentWeek moves calendarToday to Sunday, but calendarToday is not used again; today
        // still holds the unchanged midnight date.
        String thisWeekStr = getCurrentWeek(calendarToday);

        textViewDate = (TextView) findViewById(R.id.textViewDate);
        textViewDate.setText(thisWeekStr);

        imageViewBackDate = (ImageView) findViewById(R.id.imageViewBackDate);
        imageViewForwardDate = (ImageView) findViewById(R.id.imageViewForwardDate);
        imageViewBackDate.setOnClickListener(clickBackDate);
        imageViewForwardDate.setOnClickListener(clickForwardDate);
        // Hidden at start because the current week is already showing and there is nothing later
        // to page to.
        imageViewForwardDate.setVisibility(View.INVISIBLE);

        // The array is filled before the text views are looked up, because getDBRecord3 only
        // touches the list.
        dataWeekArrayReset();
        getDBRecord3(0);

        textViewStepsAvg = (TextView) findViewById(R.id.textViewStepsAvg);
        textViewStepsTotal = (TextView) findViewById(R.id.textViewStepsTotal);

        int stepAvg = getDBRecord(0);
        int stepTotal = getDBRecord2(0);

        if (stepAvg < 3600) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewStepsAvg.setText(String.format("%02d 分 %02d 秒", stepAvg / 60, stepAvg % 60));
            } else {
                textViewStepsAvg.setText(String.format("%02d m %02d s", stepAvg / 60, stepAvg % 60));
            }
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewStepsAvg.setText(String.format("%02d 時 %02d 分", stepAvg / 3600, (stepAvg / 60) % 60));
            } else {
                textViewStepsAvg.setText(String.format("%02d h %02d m", stepAvg / 3600, (stepAvg / 60) % 60));
            }
        }

        if (stepTotal < 3600) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewStepsTotal.setText(String.format("%02d 分 %02d 秒", stepTotal / 60, stepTotal % 60));
            } else {
                textViewStepsTotal.setText(String.format("%02d m %02d s", stepTotal / 60, stepTotal % 60));
            }
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewStepsTotal.setText(String.format("%02d 時 %02d 分", stepTotal / 3600, (stepTotal / 60) % 60));
            } else {
                textViewStepsTotal.setText(String.format("%02d h %02d m", stepTotal / 3600, (stepTotal / 60) % 60));
            }
        }

        // textViewCount must be looked up before the comparison below writes to it.
        textViewCount = (TextView) findViewById(R.id.textViewCount);

        int lastWeekAvg = getDBRecord4(0);

        if (stepAvg > lastWeekAvg) {
            int temp = stepAvg - lastWeekAvg;
            if (temp < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_2_more) + String.format(" %02d 分 %02d 秒 ", temp / 60, temp % 60));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", temp / 60, temp % 60) + getResources().getString(R.string.sleep_week_goal_sentence_2_more));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_2_more) + String.format(" %02d 時 %02d 分 ", temp / 3600, (temp / 60) % 60));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", temp / 3600, (temp / 60) % 60) + getResources().getString(R.string.sleep_week_goal_sentence_2_more));
                }
            }
        } else {
            int temp = lastWeekAvg - stepAvg;
            if (temp < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_2_less) + String.format(" %02d 分 %02d 秒 ", temp / 60, temp % 60));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", temp / 60, temp % 60) + getResources().getString(R.string.sleep_week_goal_sentence_2_less));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_2_less) + String.format(" %02d 時 %02d 分 ", temp / 3600, (temp / 60) % 60));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", temp / 3600, (temp / 60) % 60) + getResources().getString(R.string.sleep_week_goal_sentence_2_less));
                }
            }
        }

        // Reads the same preferences file that functionClickListener reads.
        SharedPreferences prefs = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        stepGoal = prefs.getInt("STEPGOAL", 7);

        // The chart is configured only after dataWeekArray is filled, because setupBarChartData
        // reads all seven entries.
        barChart = (BarChart) findViewById(R.id.barChart);
        setBarChartBasic();
        setupBarChartData();
        barChart.invalidate();

        activity_step_week = (RelativeLayout) findViewById(R.id.activity_step_week);
        // Records where a gesture starts and where it ends, and acts only when the finger lifts.
        activity_step_week.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener returns true for every event, including ACTION_DOWN, which keeps
                // the following MOVE and UP events coming to it.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mPosX = event.getX();
                        mPosY = event.getY();
                        // Setting the current position to the down position makes a tap with no
                        // move give a zero delta, instead of reusing the end point of the previous
                        // gesture.
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:// 向下  向上
                        // Only the vertical distance counts, with a threshold of 25 px. Example:
                        // down at y 400 and up at y 460 gives +60, a downward swipe, which opens
                        // the day view; up at 340 gives -60, which opens the month view. A 20 px
                        // movement, or a purely horizontal one, does nothing.
                        if (mCurPosY - mPosY > 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {
                            Log.i("ACTION_UP", "向下");
                            collapse();
                        } else if (mCurPosY - mPosY < 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {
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
     * Rebuilds the list as seven zeros. On the first call this also sizes the list from empty,
     * which getDBRecord3's set() by index needs.
     */
    void dataWeekArrayReset() {
        dataWeekArray.clear();
        for (int i = 0; i < 7; i++) {
            dataWeekArray.add(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 777 is the request code used by functionClickListener. Cancelled results and other
        // request codes are ignored.
        if (resultCode == RESULT_OK && requestCode == 777) {
            String resultString = data.getExtras().getString("choose");

            // Each choice opens the target screen on today's date, passing the year, the
            // zero-based Calendar.MONTH and the day of month, then finishes this screen. A choice
            // value other than these two leaves the screen as it is.
            if (resultString.equals("choose_run")) {
                Intent intent = new Intent(SleepActivityWeek.this, RunActivity2.class);
                Calendar today = Calendar.getInstance();
                Bundle bundle = new Bundle();
                bundle.putInt("targetYear", today.get(Calendar.YEAR));
                bundle.putInt("targetMonth", today.get(Calendar.MONTH));
                bundle.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            } else if (resultString.equals("choose_step")) {
                Intent intent = new Intent(SleepActivityWeek.this, StepActivity2.class);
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

    @Override
    protected void onResume() {
        // Also runs right after onCreate, so the first display is computed twice. It keeps
        // currentDay and reloads using the week bounds last set by getCurrentWeek.
        super.onResume();

        Calendar calendarToday;

        // Refreshing today keeps the forward arrow's later before() check current. The arrow's
        // visibility itself is not recalculated here.
        today = new Date();
        calendarToday = Calendar.getInstance();
        calendarToday.setTime(today);

        calendarToday.set(Calendar.HOUR_OF_DAY, 0);
        calendarToday.set(Calendar.MINUTE, 0);
        calendarToday.set(Calendar.SECOND, 0);
        calendarToday.set(Calendar.MILLISECOND, 0);
        today = calendarToday.getTime();

        SharedPreferences prefs = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        // Re-reading the preference picks up a goal changed on another screen when this one
        // returns to the foreground.
        stepGoal = prefs.getInt("STEPGOAL", 7);

        // The text view fields used below were assigned in onCreate, which always runs before
        // onResume.
        dataWeekArrayReset();
        getDBRecord3(0);

        int stepAvg = getDBRecord(0);
        int stepTotal = getDBRecord2(0);

        if (stepAvg < 3600) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewStepsAvg.setText(String.format("%02d 分 %02d 秒", stepAvg / 60, stepAvg % 60));
            } else {
                textViewStepsAvg.setText(String.format("%02d m %02d s", stepAvg / 60, stepAvg % 60));
            }
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewStepsAvg.setText(String.format("%02d 時 %02d 分", stepAvg / 3600, (stepAvg / 60) % 60));
            } else {
                textViewStepsAvg.setText(String.format("%02d h %02d m", stepAvg / 3600, (stepAvg / 60) % 60));
            }
        }

        if (stepTotal < 3600) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewStepsTotal.setText(String.format("%02d 分 %02d 秒", stepTotal / 60, stepTotal % 60));
            } else {
                textViewStepsTotal.setText(String.format("%02d m %02d s", stepTotal / 60, stepTotal % 60));
            }
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewStepsTotal.setText(String.format("%02d 時 %02d 分", stepTotal / 3600, (stepTotal / 60) % 60));
            } else {
                textViewStepsTotal.setText(String.format("%02d h %02d m", stepTotal / 3600, (stepTotal / 60) % 60));
            }
        }

        int lastWeekAvg = getDBRecord4(0);

        if (stepAvg > lastWeekAvg) {
            int temp = stepAvg - lastWeekAvg;
            if (temp < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_2_more) + String.format(" %02d 分 %02d 秒 ", temp / 60, temp % 60));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", temp / 60, temp % 60) + getResources().getString(R.string.sleep_week_goal_sentence_2_more));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_2_more) + String.format(" %02d 時 %02d 分 ", temp / 3600, (temp / 60) % 60));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", temp / 3600, (temp / 60) % 60) + getResources().getString(R.string.sleep_week_goal_sentence_2_more));
                }
            }
        } else {
            int temp = lastWeekAvg - stepAvg;
            if (temp < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_2_less) + String.format(" %02d 分 %02d 秒 ", temp / 60, temp % 60));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d m %02d s ", temp / 60, temp % 60) + getResources().getString(R.string.sleep_week_goal_sentence_2_less));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_2_less) + String.format(" %02d 時 %02d 分 ", temp / 3600, (temp / 60) % 60));
                } else {
                    textViewCount.setText(getResources().getString(R.string.sleep_week_goal_sentence_1) + String.format(" %02d h %02d m ", temp / 3600, (temp / 60) % 60) + getResources().getString(R.string.sleep_week_goal_sentence_2_less));
                }
            }
        }

        setBarChartBasic();
        setupBarChartData();
        barChart.invalidate();
    }

    /**
     * Works out Monday from Calendar.DAY_OF_WEEK, where Sunday is 1, Monday is 2 and Saturday is
     * 7. Sunday is treated as the last day of the week, so it steps back 6 days. Any other day
     * steps back by MONDAY minus itself; for Wednesday that is 2 - 4 = -2. The passed calendar is
     * changed and ends on Sunday.
     */
    public String getCurrentWeek(Calendar mCalendar) {
        int day_of_week = mCalendar.get(Calendar.DAY_OF_WEEK);
        int monday_offset;

        if (day_of_week == Calendar.SUNDAY)
            monday_offset = -6;
        else
            monday_offset = Calendar.MONDAY - day_of_week;

        // DAY_OF_YEAR arithmetic rolls correctly across month and year boundaries, so a week
        // spanning two months or two years still gets the right Monday and Sunday.
        mCalendar.add(Calendar.DAY_OF_YEAR, monday_offset);
        Date mDateMonday = mCalendar.getTime();

        mCalendar.add(Calendar.DAY_OF_YEAR, 6);
        Date mDateSunday = mCalendar.getTime();

        String strDateFormat = "dd.MMM";

        // No locale is passed, so the default locale supplies the abbreviated month text in the
        // dd.MMM label.
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
        String MONDAY = sdf.format(mDateMonday);
        String SUNDAY = sdf.format(mDateSunday);

        // These two stored dates are the hand-off to the query methods, which read them instead of
        // taking parameters.
        mDateMondayCurrent = mDateMonday;
        mDateSundayCurrent = mDateSunday;

        return MONDAY + " - " + SUNDAY;
    }

    /**
     * Static and changes the passed calendar. Given a calendar on a Sunday, subtracting 13 lands
     * on the Monday of the week before, and adding 6 lands on that week's Sunday.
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

        // In dd MMM output, characters 3 to 5 are the first three characters of the month text.
        // When they match, the Monday part is cut to its two-digit day, giving "dd - dd MMM";
        // otherwise both dates are shown in full.
        if (MONDAY.substring(3, 6).equals(SUNDAY.substring(3, 6))) {
            MONDAY = MONDAY.substring(0, 2);
        }

        return MONDAY + " - " + SUNDAY;
    }

    /**
     * Static and changes the passed calendar. Given a calendar on a Sunday, it steps to the
     * following Monday and then that week's Sunday, and formats both month-first without
     * shortening.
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
     * Sets fixed axes that do not depend on the data. maxValue works out as 28800 * 1.25 = 36000,
     * cast to int, then /1000*1000 gives 36000 and + 1000 gives 37000, so the y range is 0 to
     * 37000. The integer division rounds down to a whole thousand before the extra thousand is
     * added.
     */
    private void setBarChartBasic() {

        int rawMaxValue = 28800;
        int maxValue = (int) (rawMaxValue * 1.25) / 1000 * 1000 + 1000;
        int minValue = 0;

        barChart.invalidate();
        barChart.getLegend().setEnabled(false);
        barChart.setDescription("");

        // Scaling and touch are turned off on the chart, so it ignores gestures of its own.
        barChart.setScaleEnabled(false);

        barChart.setTouchEnabled(false);

        XAxis x = barChart.getXAxis();
        x.setEnabled(true);
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        x.setAvoidFirstLastClipping(false);
        x.setDrawGridLines(false);

        // Called on every reload, so each week change replays the 500 ms animation.
        barChart.animateXY(500, 500);

        YAxis yLeft = barChart.getAxisLeft();
        yLeft.setEnabled(false);
        yLeft.setAxisMinValue(minValue);
        yLeft.setAxisMaxValue(maxValue);
        yLeft.setStartAtZero(false);

        // This method runs on every reload. Removing the old limit lines first stops them from
        // stacking up.
        yLeft.removeAllLimitLines();

        // 28800 seconds is 8 hours, which matches the "8H" label, so the dashed line marks 8 hours
        // of sleep on the same seconds scale as the bars.
        LimitLine ll = new LimitLine(rawMaxValue, "8H");
        ll.setLineColor(getResources().getColor(R.color.mec_circle_purple));
        ll.setLineWidth(1f);
        ll.setTextColor(Color.WHITE);
        ll.setTextSize(10f);

        ll.enableDashedLine(5f, 5f, 1f);
        yLeft.addLimitLine(ll);

        YAxis yRight = barChart.getAxisRight();
        yRight.setEnabled(false);
        yRight.setAxisMinValue(minValue);
        yRight.setAxisMaxValue(maxValue);
        yRight.setStartAtZero(false);

        barChart.setDrawGridBackground(false);
    }

    /**
     * Builds one bar per weekday. x indexes 0 to 6 line up with the label order Monday to Sunday
     * and with dataWeekArray's order, so all three must change together.
     */
    private void setupBarChartData() {

        ArrayList<BarEntry> entries = new ArrayList<>();
        entries.add(new BarEntry(dataWeekArray.get(0), 0));
        entries.add(new BarEntry(dataWeekArray.get(1), 1));
        entries.add(new BarEntry(dataWeekArray.get(2), 2));
        entries.add(new BarEntry(dataWeekArray.get(3), 3));
        entries.add(new BarEntry(dataWeekArray.get(4), 4));
        entries.add(new BarEntry(dataWeekArray.get(5), 5));
        entries.add(new BarEntry(dataWeekArray.get(6), 6));

        // The legend is disabled in setBarChartBasic, so this dataset label is never displayed.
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
        barChart.setExtraBottomOffset(15f);
        barChart.setExtraTopOffset(30f);
        x.setTextSize(14f);
        x.setTextColor(Color.parseColor("#FFFFFF"));

        barChart.setDrawBarShadow(true);

        // In this chart API, BarData pairs the label list with the entries by x index, so seven
        // labels are needed for indexes 0 to 6.
        BarData data = new BarData(labels, dataset);

        data.setValueFormatter(new MyValueFormatter());

        data.setValueTextSize(12f);

        // This overload treats the array as color resource ids and resolves them through the
        // passed context.
        dataset.setColors(new int[]{R.color.mec_circle_purple}, this);
        // 90 percent of each bar slot is left as space, which gives narrow bars over the grey
        // shadow that setDrawBarShadow turns on.
        dataset.setBarSpacePercent(90f); //set the percentage of the bar space
        dataset.setBarShadowColor(Color.parseColor("#11FFFFFF"));

        barChart.setData(data);
    }

    // Hides the value labels above the bars
    public class MyValueFormatter implements ValueFormatter{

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
     * Opens the day screen for today's date, whatever week is displayed, using the same year,
     * zero-based month and day extras as onActivityResult. The transition is set after
     * startActivity and before finish.
     */
    private void collapse() {
        Intent intent = new Intent(SleepActivityWeek.this, SleepActivity2.class);
        Calendar today = Calendar.getInstance();
        Bundle bundle = new Bundle();
        bundle.putInt("targetYear", today.get(Calendar.YEAR));
        bundle.putInt("targetMonth", today.get(Calendar.MONTH));
        bundle.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_top, R.anim.out_to_down);
        finish();
    }

    /**
     * Opens the month screen without date extras, then finishes this one.
     */
    private void collapse2() {
        Intent intent = new Intent(SleepActivityWeek.this, SleepActivityMonth.class);
        startActivity(intent);

        overridePendingTransition(R.anim.in_from_down, R.anim.out_to_top);
        finish();
    }

    /*
        pageIndex
        0 for Sleep
        1 for Distance
        2 for Calories */
    private int getDBRecord(int pageIndex) {

        // Averages recordSleep over the displayed week, counting only values above 0, so days with
        // a zero entry do not lower the average. SQL AVG over no matching rows yields NULL, which
        // ends in a return of 0. Float.valueOf(...).intValue() truncates, so "27450.7" becomes
        // 27450.
        Calendar c = Calendar.getInstance();
        c.setTime(today);

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date startDate = c.getTime();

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

        // The bounds are yyyy-MM-dd text. Zero-padded dates compare as text in date order, so >=
        // Monday and <= Sunday selects the seven days, as long as recordDate uses the same format,
        // which getDBRecord3's parser also expects.
        Cursor cursor = db.rawQuery(
                "select AVG(" + columName + ") from spectre_record where recordDate >=? and recordDate <=? and " + columName + " >0",
                new String[]{getDateTimeString(mDateMondayCurrent), getDateTimeString(mDateSundayCurrent)}
        );

        // This string only goes to the log; the query that runs is the parameterized one above.
        final String dbStreing = "select AVG(" + columName + ") from spectre_record where recordDate >= " + getDateTimeString(mDateMondayCurrent).toString() + " and recordDate <=" + getDateTimeString(mDateSundayCurrent).toString();
        Log.d("jdoe dbQ: ", dbStreing);
        // An aggregate query always returns exactly one row, so the null check below, not
        // getCount, is what detects a week with no data.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            if (stepCount != null) {
                // The database, helper and cursor are closed on both return paths.
                db.close();
                dbhelper.close();
                cursor.close();
                return Float.valueOf(stepCount).intValue();
            }
        }
        db.close();
        dbhelper.close();
        cursor.close();
        return 0;
    }

    /*
    pageIndex
    0 for Sleep
    1 for Distance
    2 for Calories */
    private int getDBRecord2(int pageIndex) {

        // Sums recordSleep over the displayed week's positive values, giving the week total shown
        // in textViewStepsTotal. SUM over no matching rows yields NULL, so an empty week returns
        // 0, and the fractional part is truncated as in getDBRecord.
        Calendar c = Calendar.getInstance();
        c.setTime(today);

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date startDate = c.getTime();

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

        Cursor cursor = db.rawQuery(
                "select SUM(" + columName + ") from spectre_record where recordDate >=? and recordDate <=? and " + columName + " >0",
                new String[]{getDateTimeString(mDateMondayCurrent), getDateTimeString(mDateSundayCurrent)}
        );

        final String dbStreing = "select SUM(" + columName + ") from spectre_record where recordDate >= " + getDateTimeString(mDateMondayCurrent).toString() + " and recordDate <=" + getDateTimeString(mDateSundayCurrent).toString();
        Log.d("jdoe dbQ: ", dbStreing);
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
        return 0;
    }

    /**
     * Writes each day's value into dataWeekArray instead of returning it. Unlike the aggregate
     * queries, the filter is >= 0, so stored zeros are written too, and days with no row keep the
     * zero set by dataWeekArrayReset.
     */
    private void getDBRecord3(int pageIndex) {

        Calendar c = Calendar.getInstance();
        c.setTime(today);

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date startDate = c.getTime();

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

        Cursor cursor = db.rawQuery(
                "select recordDate , " + columName + " from spectre_record where recordDate >=? and recordDate <=? and " + columName + " >=0",
                new String[]{
                        getDateTimeString(mDateMondayCurrent),
                        getDateTimeString(mDateSundayCurrent)
                }
        );

        final String dbStreing = "select recordDate , " + columName + " from spectre_record where recordDate >= " + getDateTimeString(mDateMondayCurrent).toString() + " and recordDate <= " + getDateTimeString(mDateSundayCurrent).toString();
        Log.d("jdoe dbQ: ", dbStreing);

        // Rows come back in no specified order, but each one writes to the slot for its own
        // weekday, so order only matters when two rows share a weekday.
        while (cursor.moveToNext()) {
            String date = cursor.getString(0);
            Log.i("date", date);

            // yyyy-MM-dd matches getDateTimeString, which builds the query bounds.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date parsedDate = null;

            try {
                parsedDate = formatter.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Calendar thisDay = Calendar.getInstance();
            thisDay.setTime(parsedDate);
            Log.i("date2", thisDay.get(Calendar.DAY_OF_WEEK) + "");

            if (thisDay.getFirstDayOfWeek() == Calendar.SUNDAY) {
                // 如果一周第一天是Sunday的话，
                // 直接使用Calendar返回值
            }

            // Converts Calendar's Sunday-first numbering to a Monday-first slot. Sunday 1 becomes
            // 0 and then 7, Monday 2 becomes 1, and Saturday 7 becomes 6, so subtracting 1 gives
            // index 6 for Sunday, 0 for Monday and 5 for Saturday.
            int weekDay = thisDay.get(Calendar.DAY_OF_WEEK);

            --weekDay;

            if (weekDay == 0) {
                weekDay = 7;
            }

            // set() replaces the slot, so when two rows fall on the same weekday the one read last
            // wins. The stored text is read with Integer.parseInt.
            dataWeekArray.set((weekDay - 1), Integer.parseInt(cursor.getString(1)));

        }

        db.close();
        dbhelper.close();
        cursor.close();
    }

    /**
     * Shifts both stored bounds back seven days and averages that week's positive recordSleep
     * values the same way getDBRecord does. When the previous week has no positive values it
     * returns 0, and any current average above 0 then counts as "more" by its full amount.
     */
    private int getDBRecord4(int pageIndex) {

        Calendar cM = Calendar.getInstance();
        cM.setTime(mDateMondayCurrent);
        cM.add(Calendar.DATE, -7);
        Date lastMonday = cM.getTime();

        Calendar cS = Calendar.getInstance();
        cS.setTime(mDateSundayCurrent);
        cS.add(Calendar.DATE, -7);
        Date lastMSunday = cS.getTime();

        Calendar c = Calendar.getInstance();
        c.setTime(today);

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date startDate = c.getTime();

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

        Cursor cursor = db.rawQuery(
                "select AVG(" + columName + ") from spectre_record where recordDate >=? and recordDate <=? and " + columName + " >0",
                new String[]{getDateTimeString(lastMonday), getDateTimeString(lastMSunday)}
        );

        final String dbStreing = "select AVG(" + columName + ") from spectre_record where recordDate >= " + getDateTimeString(mDateMondayCurrent).toString() + " and recordDate <=" + getDateTimeString(mDateSundayCurrent).toString();
        Log.d("jdoe dbQ: ", dbStreing);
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
        return 0;
    }

    /**
     * Single format used for every query bound. It must stay in step with the yyyy-MM-dd parser in
     * getDBRecord3 and with the stored recordDate text for the range comparisons to work.
     */
    private String getDateTimeString(Date date) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return dateFormat.format(date);
    }
}

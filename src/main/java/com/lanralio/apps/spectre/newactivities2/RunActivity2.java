/*
 * Shows one day's running figures from the local spectre_record table as a goal ring with
 * distance, steps, calories and time, and syncs new records from a Bluetooth watch through
 * FreebeeManager. The display paths (onCreate, the two date arrows and onResume) query per-day
 * averages and format them by unit, goal mode and locale. A sync starts from a ShowActivityEvent
 * and connects in ringHandler case 3. It then runs as a chain in readApi: each device reply is
 * saved and the next request written, walking recordDate from the oldest incomplete day up to
 * today. endConnectDevice stores the sync time and redraws through onResume, while a minute timer
 * keeps the last-sync label current.
 */
package com.lanralio.apps.spectre.newactivities2;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.newactivities.FunctionActivity;
import com.lanralio.apps.spectre.newactivities.RunSettingActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;
import com.lanralio.apps.spectre.views.RingView;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Serves as the FreebeeManager callback, so getDevice, deviceReady, noDevice and readApi are
 * called on this activity; the fields below are shared between those callbacks, the click handlers
 * and the sync chain.
 */
public class RunActivity2 extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {
    /**
     * Distance unit parsed from spectre_user.units: 0 shows kilometres, any other value shows
     * miles.
     */
    int unit = 0;
    /**
     * Goal mode from preferences: 0 measures the ring against a time goal, any other value against
     * a distance goal.
     */
    int runM_or_runD = 0;
    /**
     * Goal index, not minutes: the goal is (runMGoal + 1) * 5 minutes, so the default 5 means 30
     * minutes.
     */
    int runMGoal = 5;
    /**
     * Goal index, not kilometres: the goal is (runDGoal + 1) * 0.5 km, so the default 9 means 5.0
     * km.
     */
    int runDGoal = 9;
    /**
     * First day with records as a yyyy-MM-dd string; the back arrow is hidden once the shown day
     * reaches it.
     */
    String recordFirstDayString = "";
    ImageView imageViewBackDate;
    ImageView imageViewForwardDate;
    ImageView imageViewFunction;
    RelativeLayout activity_step2;
    //refresh content;
    ImageButton btn_Refresh;
    private RingView mRingView;
    /**
     * Device link; assigned in ringHandler case 3 and in startScan, and null until a sync or scan
     * has begun.
     */
    FreebeeManager freebeeManager;
    /**
     * Counts noDevice reports in a row: at 0 a report triggers a quiet retry, at 1 it brings an
     * alert and a background scan.
     */
    int bluetoothFailcount = 0;
    /**
     * Loading overlay shown while a sync runs; endConnectDevice and ringHandler case 4 dismiss it.
     */
    KProgressHUD kProgressHUD;
    /**
     * Last sync time in epoch seconds, read from the LastRecordTime preference by checkHandler.
     */
    int lastDataBaseRecord = 0;
    //Gesture detection
    float mPosX = 0;
    float mPosY = 0;
    float mCurPosX = 0;
    float mCurPosY = 0;
    //targetDate
    int targetYear = 2017;
    int targetMonth = 8;
    int targetDay = 1;
    //view
    ImageView imageViewMenu;
    TextView textViewDate;
    public TextView textViewResult;
    TextView textViewSteps;
    TextView textViewStepDistance;
    TextView textViewCalories;
    TextView textViewDes;
    TextView textViewStepTime;

    TextView textViewUpdateDes;
    TextView textViewStep, textViewRun, textViewSleep;
    ImageView imageViewShare;
    //Get Data
    int checkDataFailCount = 0;
    /**
     * User row id from the USERID preference; keys the spectre_user lookups and is written into
     * every inserted record.
     */
    private long userId;
    /**
     * Parsed from spectre_user.userDeviceId in ringHandler case 3 and written into every inserted
     * record.
     */
    private long deviceId;

    ImageView imageViewGoal;
    //Date
    Date today;
    /**
     * Day the sync chain is requesting; setLastIncompleteDate sets it and each by-date reply
     * advances it one day. Every save method keys its row on this day.
     */
    private Date recordDate;
    /**
     * Midnight of recordFirstDayString, compared with the shown day to hide the back arrow.
     */
    private Date recordFirstDay;
    /**
     * Midnight of the day on screen; the date arrows move it and getDBRecord and getDBRecord2
     * query it.
     */
    Date currentDay;
    SwipeRefreshLayout swiperefresh;
    //share
    File imagePath;
    private static final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";
    AlertView alertView;
    //threads;
    Thread scanT;
    Timer scanTimer;
    Timer checkDataBaseTimer;
    /**
     * The period in onResume is TIMER_LENGTH * 60 * 1000 ms, so 1 gives 60000 ms between label
     * updates.
     */
    private static final int TIMER_LENGTH = 1; //each 60 sec check database ;

    /**
     * Static so a ratio set while mRingView is still null survives until onCreate draws the ring
     * and label from them; the text is the ratio times 100 truncated, e.g. 0.516 gives "51".
     */
    private static float ratioTmp = 0f;
    private static String valueTmp = "";
    private static String ratioStrTmp = "51";

    //bluetooth
    String targetDevice = "";
    /**
     * True from startScan until stopScan; onEvent stops a running scan before connecting.
     */
    boolean isScanning = false;
    /**
     * Every device reported during a scan; cleared whenever a scan starts.
     */
    ArrayList<BluetoothDevice> listRowArray = new ArrayList<BluetoothDevice>();
    /**
     * Set when a scan found targetDevice so ringHandler case 3 connects to bleFindDevice directly;
     * deviceReady clears it again.
     */
    boolean isFindingBluetoothDevice = false;
    BluetoothDevice bleFindDevice = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run2);
        System.gc();
        System.gc();
        Runtime.getRuntime().gc();
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }

        // All settings used by this class live in the SPECTRE preferences file.
        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        today = new java.util.Date();
        // Truncate now to midnight so today compares equal to other midnight dates with
        // Date.equals.
        Calendar calendarToday = Calendar.getInstance();
        calendarToday.setTime(today);
        calendarToday.set(Calendar.HOUR_OF_DAY, 0);
        calendarToday.set(Calendar.MINUTE, 0);
        calendarToday.set(Calendar.SECOND, 0);
        calendarToday.set(Calendar.MILLISECOND, 0);
        today = calendarToday.getTime();
        currentDay = today;

        // Expects targetYear, targetMonth and targetDay extras from the caller; a missing key
        // falls back to the field default.
        Bundle bundle = getIntent().getExtras();
        targetYear = bundle.getInt("targetYear", targetYear);
        targetMonth = bundle.getInt("targetMonth", targetMonth);
        targetDay = bundle.getInt("targetDay", targetDay);
        Log.i("targetDate", targetYear + "-" + targetMonth + "-" + targetDay);
        Calendar calendarTarget = Calendar.getInstance();
        // Start from today so the time fields are already zero, then overwrite the date; extras
        // 2017, 7, 15 give midnight of 15 August 2017.
        calendarTarget.setTime(today);
        calendarTarget.set(Calendar.YEAR, targetYear);
        calendarTarget.set(Calendar.MONTH, targetMonth);
        calendarTarget.set(Calendar.DAY_OF_MONTH, targetDay);
        calendarTarget.set(Calendar.HOUR_OF_DAY, 0);
        calendarTarget.set(Calendar.MINUTE, 0);
        calendarTarget.set(Calendar.SECOND, 0);
        calendarTarget.set(Calendar.MILLISECOND, 0);
        currentDay = calendarTarget.getTime();
        // Pattern gives text such as "Tue, Aug 15".
        SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d");
        textViewDate.setText(df.format(calendarTarget.getTime()));

        //forward back date;
        imageViewBackDate = (ImageView) findViewById(R.id.imageViewBackDate);
        imageViewForwardDate = (ImageView) findViewById(R.id.imageViewForwardDate);
        imageViewBackDate.setOnClickListener(clickBackDate);
        imageViewForwardDate.setOnClickListener(clickForwardDate);
        // On first launch the preference is missing, so today becomes the first record day and is
        // saved at once.
        recordFirstDayString = settings.getString("RecordFirstDay", getDateTimeString(today));
        settings.edit().putString("RecordFirstDay", recordFirstDayString).commit();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date tempDate = today;
        try {
            // If the stored string does not parse, tempDate stays today and recordFirstDay falls
            // back to today.
            tempDate = sdf.parse(recordFirstDayString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        recordFirstDay = new Date();
        Calendar recordDay = Calendar.getInstance();
        recordDay.setTime(tempDate);
        recordFirstDay = recordDay.getTime();
        imageViewForwardDate.setVisibility(View.VISIBLE);
        imageViewBackDate.setVisibility(View.VISIBLE);

        // Back is hidden on the first record day and forward on today; when today is the first
        // record day both end hidden.
        if (recordFirstDayString.equals(getDateTimeString(currentDay))) {
            imageViewForwardDate.setVisibility(View.VISIBLE);
            imageViewBackDate.setVisibility(View.INVISIBLE);
        }
        if (currentDay.equals(today)) {
            imageViewForwardDate.setVisibility(View.INVISIBLE);
        }
        if (recordFirstDayString.equals(getDateTimeString(currentDay))) {
            imageViewBackDate.setVisibility(View.INVISIBLE);
        }


        imageViewFunction = (ImageView) findViewById(R.id.imageViewFunction);
        imageViewFunction.setOnClickListener(functionClickListener);

        textViewSteps = (TextView) findViewById(R.id.textViewSteps);
        textViewStepDistance = (TextView) findViewById(R.id.textViewStepDistance);
        textViewCalories = (TextView) findViewById(R.id.textViewCalories);
        imageViewGoal = (ImageView) findViewById(R.id.imageViewGoal);
        imageViewGoal.setOnClickListener(goalClickListener);
        // Goal settings are read again in onResume, so changes made in RunSettingActivity show up
        // on return.
        userId = settings.getLong("USERID", 0);
        runM_or_runD = settings.getInt("runM_or_runD", 0);
        runMGoal = settings.getInt("RUNMGOAL", 5);
        runDGoal = settings.getInt("RUNDGOAL", 9);

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        // units is stored as text and parsed to int; the query expects a row for userId.
        Cursor cursor = db.rawQuery("select units from spectre_user where _id =?", new String[]{"" + userId});
        cursor.moveToFirst();
        unit = Integer.valueOf(cursor.getString(0));
        cursor.close();
        db.close();
        dbhelper.close();

        mRingView = (RingView) findViewById(R.id.timer);
        // Draw the ring from the static ratio first, which may hold a value that setRingView
        // parked before the view existed.
        mRingView.start(1, ratioTmp);
        textViewResult = (TextView) findViewById(R.id.textViewResult);
        textViewResult.setText(ratioStrTmp);
        textViewDes = (TextView) findViewById(R.id.textViewDes);
        textViewStepTime = (TextView) findViewById(R.id.textViewStepTime);
        // The argument picks the column: 0 distance, 1 steps, 2 time, 3 calories.
        int runDistance = getDBRecord(0);
        int runTime = getDBRecord(2);
        int runStep = getDBRecord(1);
        int calories = getDBRecord(3);
        if (runM_or_runD == 0) {
            // Time mode: ratio is seconds over goal seconds; with runMGoal 5 the goal is 30 min =
            // 1800 s, so 900 s gives 0.5 and the ring text shows 50.
            setRingView((float) runTime / ((runMGoal + 1) * 5 * 60));
            // Both locale branches build the same text here.
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (runMGoal + 1) * 5 + " " + getString(R.string.run_goal_min));
            } else {
                textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (runMGoal + 1) * 5 + " " + getString(R.string.run_goal_min));
            }
        } else {
            // Distance mode: metres over goal metres; runDGoal 9 gives 5 km = 5000 m, so 2500 m
            // gives 0.5.
            setRingView((float) (runDistance / ((runDGoal + 1) * 0.5 * 1000)));
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                // The zh-CN branch appends a fixed Chinese suffix instead of the km suffix.
                textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (runDGoal + 1) * 0.5 + " 公里為目標");
            } else {
                textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (runDGoal + 1) * 0.5 + " km");
            }
        }
        if (unit == 0) {
            // Distance is stored in metres: 2500 shows "2.5km", and with any other unit 2500 *
            // 0.0006 shows "1.5mile".
            textViewStepDistance.setText(String.format("%.1f", (float) runDistance / 1000.0) + "km");
        } else {
            textViewStepDistance.setText(String.format("%.1f", (float) (runDistance * 0.0006)) + "mile");
        }
        textViewSteps.setText(runStep + "");
        textViewCalories.setText(calories + "");
        // Under an hour shows minutes and seconds, e.g. 754 s as "12 m 34 s"; from 3600 s on it
        // shows hours and minutes, e.g. 3725 s as "01 h 02 m".
        if (runTime < 3600) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewStepTime.setText(String.format("%02d 分 %02d 秒", runTime / 60, runTime % 60));
            } else {
                textViewStepTime.setText(String.format("%02d m %02d s", runTime / 60, runTime % 60));
            }
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewStepTime.setText(String.format("%02d 時 %02d 分", runTime / 3600, (runTime / 60) % 60));
            } else {
                textViewStepTime.setText(String.format("%02d h %02d m", runTime / 3600, (runTime / 60) % 60));
            }
        }

        btn_Refresh = (ImageButton) findViewById(R.id.imageRefreshButton);
        btn_Refresh.setOnClickListener(refreshClickListener);
        swiperefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull starts a device sync through onEvent; the spinner is cleared at once
                // because the sync shows its own overlay.
                EventBus.getDefault().post(new ShowActivityEvent());
                swiperefresh.setRefreshing(false);
            }
        });
        textViewUpdateDes = (TextView) findViewById(R.id.textViewUpdateDes);
        // Fill the last-sync label immediately instead of waiting for the first timer tick.
        Message msg = new Message();
        msg.what = 1;
        checkHandler.sendMessage(msg);
        activity_step2 = (RelativeLayout) findViewById(R.id.activity_step2);
        activity_step2.setOnTouchListener(new View.OnTouchListener() {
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
                        // On release, a move of more than 25 px upward opens the weekly view; a
                        // downward swipe is only logged and smaller moves do nothing.
                        if (mCurPosY - mPosY > 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {  //向下;
                            Log.i("ACTION_UP", "向下");
                        } else if (mCurPosY - mPosY < 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {  //向上;
                            Log.i("ACTION_UP", "向上");
                            collapse();
                        }
                        break;
                }
                // Returning true keeps MOVE and UP events coming to this listener for the gesture.
                return true;
            }
        });
        if(Build.VERSION.SDK_INT>=24){
            try{
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        textViewStep = (TextView) findViewById(R.id.textViewStep);
        textViewRun = (TextView) findViewById(R.id.textViewRun);
        textViewSleep = (TextView) findViewById(R.id.textViewSleep);
        textViewStep.setOnClickListener(stepClickListener);
        textViewSleep.setOnClickListener(sleepClickListener);

        imageViewShare = (ImageView) findViewById(R.id.imageViewShare);
        imageViewShare.setOnClickListener(click_share);
    }

    View.OnClickListener click_share = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // On API 23 and up a missing storage permission only triggers the request, and this
            // tap takes no screenshot.
            int permission = ActivityCompat.checkSelfPermission(RunActivity2.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (Build.VERSION.SDK_INT >= 23) {
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    RunActivity2.this.requestPermissions(new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 100);
                } else {
                    Bitmap bitmap = takeScreenshot();
                    saveBitmap(bitmap);
                    shareIt();
                }
            } else {
                // Below API 23 the swipe layout is hidden while the screenshot is taken and shown
                // again right after.
                swiperefresh.setVisibility(View.GONE);
                Bitmap bitmap = takeScreenshot();
                swiperefresh.setVisibility(View.VISIBLE);
                saveBitmap(bitmap);
                shareIt();
            }
        }

    };

    /**
     * Captures only the relativeLayoutShare view by enabling its drawing cache and returning that
     * cache bitmap.
     */
    private Bitmap takeScreenshot() {
        View rootView = findViewById(android.R.id.content).getRootView();
        View shareLayout = rootView.findViewById(R.id.relativeLayoutShare);
        shareLayout.setDrawingCacheEnabled(true);
        return shareLayout.getDrawingCache();
    }

    public void saveBitmap(Bitmap bitmap) {
        // Overwrites screenshot.png at the external storage root each time; on an error it is only
        // logged and imagePath still names the file.
        imagePath = new File(Environment.getExternalStorageDirectory() + "/screenshot.png");
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(imagePath);
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            Log.e("GREC", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("GREC", e.getMessage(), e);
        }

    }

    private void shareIt() {
        Uri uri = Uri.fromFile(imagePath);
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("image/*");
        String shareBody = "Screen shot";
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Solo share");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(sharingIntent, "Share"));

    }

    /**
     * Moves one day back and reloads the figures for the new currentDay; the back arrow is hidden
     * on the first record day.
     */
    View.OnClickListener clickBackDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(currentDay);
            // Step one calendar day back and reset to midnight so a daylight-saving change cannot
            // leave a non-midnight time.
            currentDate.add(Calendar.DATE, -1);
            currentDate.set(Calendar.HOUR_OF_DAY, 0);
            currentDate.set(Calendar.MINUTE, 0);
            currentDate.set(Calendar.SECOND, 0);
            currentDate.set(Calendar.MILLISECOND, 0);
            currentDay = currentDate.getTime();
            Log.i("currentDate", currentDate.toString());

            SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d");
            textViewDate.setText(df.format(currentDay.getTime()));

            // Round-trip through yyyy-MM-dd to get a midnight Date that equals recordFirstDay on
            // the first record day.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date tempDate = currentDate.getTime();
            try {
                tempDate = sdf.parse(getDateTimeString(tempDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Calendar recordDay = Calendar.getInstance();
            recordDay.setTime(tempDate);
            Date tempCurrent = recordDay.getTime();
            imageViewForwardDate.setVisibility(View.VISIBLE);
            imageViewBackDate.setVisibility(View.VISIBLE);
            if (tempCurrent.equals(recordFirstDay)) {
                imageViewBackDate.setVisibility(View.INVISIBLE);
            }

            // getDBRecord2 runs the same per-day average query as getDBRecord, now on the new
            // currentDay.
            int runDistance = getDBRecord2(0);
            int runTime = getDBRecord2(2);
            int runStep = getDBRecord2(1);
            int calories = getDBRecord2(3);
            if (runM_or_runD == 0) {
                setRingView((float) runTime / ((runMGoal + 1) * 5 * 60));
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (runMGoal + 1) * 5 + " " + getString(R.string.run_goal_min));
                } else {
                    textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (runMGoal + 1) * 5 + " " + getString(R.string.run_goal_min));
                }

            } else {
                setRingView((float) (runDistance / ((runDGoal + 1) * 0.5 * 1000)));
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (runDGoal + 1) * 0.5 + " 公里為目標");
                } else {
                    textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (runDGoal + 1) * 0.5 + " km");
                }
            }
            if (unit == 0) {
                textViewStepDistance.setText(String.format("%.1f", (float) runDistance / 1000.0) + "km");
            } else {
                textViewStepDistance.setText(String.format("%.1f", (float) (runDistance * 0.0006)) + "mile");
            }
            textViewSteps.setText(runStep + "");
            textViewCalories.setText(calories + "");
            if (runTime < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewStepTime.setText(String.format("%02d 分 %02d 秒", runTime / 60, runTime % 60));
                } else {
                    textViewStepTime.setText(String.format("%02d m %02d s", runTime / 60, runTime % 60));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewStepTime.setText(String.format("%02d 時 %02d 分", runTime / 3600, (runTime / 60) % 60));
                } else {
                    textViewStepTime.setText(String.format("%02d h %02d m", runTime / 3600, (runTime / 60) % 60));
                }
            }
        }
    };

    /**
     * Moves one day forward, mirroring clickBackDate: the back arrow always shows afterwards and
     * the forward arrow hides once the new day is today.
     */
    View.OnClickListener clickForwardDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(currentDay);
            currentDate.add(Calendar.DATE, 1);
            currentDate.set(Calendar.HOUR_OF_DAY, 0);
            currentDate.set(Calendar.MINUTE, 0);
            currentDate.set(Calendar.SECOND, 0);
            currentDate.set(Calendar.MILLISECOND, 0);
            currentDay = currentDate.getTime();

            SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d");
            textViewDate.setText(df.format(currentDay.getTime()));

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date tempDate = currentDate.getTime();
            try {
                tempDate = sdf.parse(getDateTimeString(tempDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Calendar recordDay = Calendar.getInstance();
            recordDay.setTime(tempDate);
            Date tempCurrent = recordDay.getTime();
            imageViewForwardDate.setVisibility(View.VISIBLE);
            imageViewBackDate.setVisibility(View.VISIBLE);
            // today is midnight, so this holds only when the new day is the current calendar day.
            if (tempCurrent.equals(today)) {
                imageViewForwardDate.setVisibility(View.INVISIBLE);
                imageViewBackDate.setVisibility(View.VISIBLE);
            }
            int runDistance = getDBRecord2(0);
            int runTime = getDBRecord2(2);
            int runStep = getDBRecord2(1);
            int calories = getDBRecord2(3);
            if (runM_or_runD == 0) {
                setRingView((float) runTime / ((runMGoal + 1) * 5 * 60));
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (runMGoal + 1) * 5 + " " + getString(R.string.run_goal_min));
                } else {
                    textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (runMGoal + 1) * 5 + " " + getString(R.string.run_goal_min));
                }

            } else {
                setRingView((float) (runDistance / ((runDGoal + 1) * 0.5 * 1000)));
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (runDGoal + 1) * 0.5 + " 公里為目標");
                } else {
                    textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (runDGoal + 1) * 0.5 + " km");
                }
            }
            if (unit == 0) {
                textViewStepDistance.setText(String.format("%.1f", (float) runDistance / 1000.0) + "km");
            } else {
                textViewStepDistance.setText(String.format("%.1f", (float) (runDistance * 0.0006)) + "mile");
            }
            textViewSteps.setText(runStep + "");
            textViewCalories.setText(calories + "");
            if (runTime < 3600) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewStepTime.setText(String.format("%02d 分 %02d 秒", runTime / 60, runTime % 60));
                } else {
                    textViewStepTime.setText(String.format("%02d m %02d s", runTime / 60, runTime % 60));
                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                    textViewStepTime.setText(String.format("%02d 時 %02d 分", runTime / 3600, (runTime / 60) % 60));
                } else {
                    textViewStepTime.setText(String.format("%02d h %02d m", runTime / 3600, (runTime / 60) % 60));
                }
            }
        }
    };

    /**
     * Opens StepActivity2 on today's date and finishes this screen, so the views replace each
     * other instead of stacking.
     */
    View.OnClickListener stepClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(RunActivity2.this, StepActivity2.class);
            Calendar calendarToday = Calendar.getInstance();
            Bundle bundle = new Bundle();
            bundle.putInt("targetYear", calendarToday.get(Calendar.YEAR));
            bundle.putInt("targetMonth", calendarToday.get(Calendar.MONTH));
            bundle.putInt("targetDay", calendarToday.get(Calendar.DAY_OF_MONTH));
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
    };
    /**
     * Same as stepClickListener but opens SleepActivity2.
     */
    View.OnClickListener sleepClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(RunActivity2.this, SleepActivity2.class);
            Calendar calendarToday = Calendar.getInstance();
            Bundle bundle = new Bundle();
            bundle.putInt("targetYear", calendarToday.get(Calendar.YEAR));
            bundle.putInt("targetMonth", calendarToday.get(Calendar.MONTH));
            bundle.putInt("targetDay", calendarToday.get(Calendar.DAY_OF_MONTH));
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
    };

    View.OnClickListener functionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Both product branches open FunctionActivity with request code 777, whose result
            // onActivityResult handles.
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            String product = settings.getString("Product", "Basic");
            if (product.equals("Impulse")) {
                Intent intent = new Intent(RunActivity2.this, FunctionActivity.class);
                startActivityForResult(intent, 777);
            } else {
                Intent intent = new Intent(RunActivity2.this, FunctionActivity.class);
                startActivityForResult(intent, 777);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 777) {
            String resultString = data.getExtras().getString("choose");
            if (resultString.equals("choose_step")) {
                Intent intent = new Intent(RunActivity2.this, StepActivity2.class);
                Calendar calendarToday = Calendar.getInstance();
                Bundle bundle = new Bundle();
                bundle.putInt("targetYear", calendarToday.get(Calendar.YEAR));
                bundle.putInt("targetMonth", calendarToday.get(Calendar.MONTH));
                bundle.putInt("targetDay", calendarToday.get(Calendar.DAY_OF_MONTH));
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            } else if (resultString.equals("choose_sleep")) {
                Intent intent = new Intent(RunActivity2.this, SleepActivity2.class);
                Calendar calendarToday = Calendar.getInstance();
                Bundle bundle = new Bundle();
                bundle.putInt("targetYear", calendarToday.get(Calendar.YEAR));
                bundle.putInt("targetMonth", calendarToday.get(Calendar.MONTH));
                bundle.putInt("targetDay", calendarToday.get(Calendar.DAY_OF_MONTH));
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Updates the last-sync label from the seconds since LastRecordTime in the largest fitting
     * unit: over a day shows days, over an hour hours, over a minute minutes, and any smaller
     * positive gap 1 minute. E.g. 7300 s gives 2 hours, and exactly 86400 s is not over a day, so
     * it gives 24 hours. A gap of zero or less leaves the text unchanged.
     */
    private Handler checkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                    lastDataBaseRecord = settings.getInt("LastRecordTime", 0);
                    Calendar calendarNow = Calendar.getInstance();
                    // Epoch seconds as int, the same form endConnectDevice stores in
                    // LastRecordTime.
                    int timeNow = (int) (calendarNow.getTimeInMillis() / 1000);
                    int elapsed = timeNow - lastDataBaseRecord;
                    if (elapsed > 24 * 3600) {
                        // German puts the update_time2 string before the number; other languages
                        // start with the number.
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            // The singular string is used when the whole count is 1, the plural
                            // otherwise.
                            if (elapsed / (24 * 3600) == 1) {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + (elapsed / (24 * 3600)) + " " + getString(R.string.update_time_day));
                            } else {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + (elapsed / (24 * 3600)) + " " + getString(R.string.update_time_days));
                            }
                        } else {
                            if (elapsed / (24 * 3600) == 1) {
                                textViewUpdateDes.setText((elapsed / (24 * 3600)) + " " + getString(R.string.update_time_day));
                            } else {
                                textViewUpdateDes.setText((elapsed / (24 * 3600)) + " " + getString(R.string.update_time_days));
                            }
                        }
                    } else if (elapsed > 3600) {
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            if ((elapsed / 3600) == 1) {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + (elapsed / 3600) + " " + getString(R.string.update_time_hour));
                            } else {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + (elapsed / 3600) + " " + getString(R.string.update_time_hours));
                            }
                        } else {
                            if ((elapsed / 3600) == 1) {
                                textViewUpdateDes.setText((elapsed / 3600) + " " + getString(R.string.update_time_hour));
                            } else {
                                textViewUpdateDes.setText((elapsed / 3600) + " " + getString(R.string.update_time_hours));
                            }
                        }
                    } else if (elapsed > 60) {
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            if ((elapsed / 60) == 1) {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + (elapsed / 60) + " " + getString(R.string.update_time_min));
                            } else {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + (elapsed / 60) + " " + getString(R.string.update_time_mins));
                            }

                        } else {
                            if ((elapsed / 60) == 1) {
                                textViewUpdateDes.setText((elapsed / 60) + " " + getString(R.string.update_time_min));
                            } else {
                                textViewUpdateDes.setText((elapsed / 60) + " " + getString(R.string.update_time_mins));
                            }
                        }
                    } else if (elapsed > 0) {
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            textViewUpdateDes.setText(getString(R.string.update_time2) + " 1 " + getString(R.string.update_time_min));
                        } else {
                            textViewUpdateDes.setText("1 " + getString(R.string.update_time_min));
                        }
                    }

                }
                break;
            }
        }
    };
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };
    /**
     * Goal changes take effect when onResume reads the preferences again on return.
     */
    View.OnClickListener goalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(RunActivity2.this, RunSettingActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Same as pulling to refresh: posts ShowActivityEvent to start a sync; bluetoothRe also clicks
     * this button to retry.
     */
    View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EventBus.getDefault().post(new ShowActivityEvent());
        }
    };

    /**
     * Replaces this screen with RunActivityWeek, sliding in from below, and finishes this one.
     */
    private void collapse() {
        Intent intent = new Intent(RunActivity2.this, RunActivityWeek.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_down, R.anim.out_to_top);
        finish();
    }

    /**
     * A ratio of 1.0 is the full goal, and the text is ratio * 100 truncated, so 0.756 shows 75.
     * While the ring view does not exist yet, the values are parked in the statics that onCreate
     * draws from.
     */
    public void setRingView(float ratio) {
        if (mRingView == null) {
            ratioTmp = ratio;
            ratioStrTmp = "" + (int) (ratio * 100);
        } else {
            mRingView.start(1, ratio);
            textViewResult.setText("" + (int) (ratio * 100));
        }
    }

    /**
     * Returns the integer part of the average of one run column over spectre_record rows for
     * currentDay whose value is above 0. Zero rows are left out so empty entries do not lower the
     * average; e.g. values 1200 and 1301 average 1250.5 and return 1250. With no positive rows AVG
     * is NULL and 0 is returned.
     */
    private int getDBRecord(int pageIndex) {
        int value = 0;
        Calendar c = Calendar.getInstance();
        c.setTime(currentDay);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date startDate = c.getTime();
        String columName = "";
        // Index to column: 0 distance, 2 time, 1 steps, 3 calories.
        if (pageIndex == 0) {
            columName = "recordRunDistance";
        } else if (pageIndex == 2) {
            columName = "recordRunTime";
        } else if (pageIndex == 1) {
            columName = "recordRunStep";
        } else if (pageIndex == 3) {
            columName = "recordRunCalories";
        }
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        // The date is a bound argument; the column name comes only from the fixed choices above.
        Cursor cursor = db.rawQuery("select AVG(" + columName + ") from spectre_record where " + "recordDate" + " =? and " + columName + " >0", new String[]{getDateTimeString(startDate)});
        String dbStreing = "select AVG(" + columName + ") from spectre_record where " + "recordDate" + " = " + getDateTimeString(startDate).toString();
        Log.d("kufuchung dbQ: ", dbStreing);

        // An aggregate query without GROUP BY yields one row, so the null check on its value is
        // what detects a day without data.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String average = cursor.getString(0);
            if (average != null) {
                value = Float.valueOf(average).intValue();
            }
        }

        db.close();
        dbhelper.close();
        cursor.close();
        return value;
    }

    /**
     * Runs the same AVG query on currentDay as getDBRecord and returns the truncated average, 0
     * when no positive value exists; the date arrows and onResume use it.
     */
    private int getDBRecord2(int pageIndex) {
        int value = 0;
        Calendar c = Calendar.getInstance();
        c.setTime(currentDay);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date startDate = c.getTime();
        String columName = "";
        if (pageIndex == 0) {
            columName = "recordRunDistance";
        } else if (pageIndex == 2) {
            columName = "recordRunTime";
        } else if (pageIndex == 1) {
            columName = "recordRunStep";
        } else if (pageIndex == 3) {
            columName = "recordRunCalories";
        }
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select AVG(" + columName + ") from spectre_record where " + "recordDate" + " =? and " + columName + " >0", new String[]{getDateTimeString(startDate)});
        String dbStreing = "select SUM(" + columName + ") from spectre_record where " + "recordDate" + " = " + getDateTimeString(startDate).toString() + " and " + columName + " >0";
        Log.d("kufuchung dbQ2: ", dbStreing);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String average = cursor.getString(0);
            if (average != null) {
                value = Float.valueOf(average).intValue();
            }
        }
        db.close();
        dbhelper.close();
        cursor.close();
        return value;
    }

    /**
     * yyyy-MM-dd is the recordDate key format of spectre_record, so every lookup and insert here
     * depends on this pattern.
     */
    private String getDateTimeString(java.util.Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return dateFormat.format(date);
    }

    //bluetooth
    private void checkBluetooth() {
        // No adapter means no Bluetooth hardware and nothing is shown; an adapter that is off
        // brings an alert whose confirm button opens the system Bluetooth settings.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                AlertView alertView = new AlertView(getString(R.string.bluetooth_access), getString(R.string.bluetooth_enable), getString(R.string.cancel), new String[]{getString(R.string.confirm)}, null, RunActivity2.this, AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        startActivity(new Intent(ACTION_BLUETOOTH_SETTINGS));
                    }
                }).setCancelable(true);
                alertView.show();
            }
        }
    }

    /**
     * Runs on the Timer thread, so it only posts message 1 to checkHandler, which updates the
     * label on the main thread that created it.
     */
    private class DataTask extends TimerTask {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            checkHandler.sendMessage(msg);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Prompts again each time the screen returns while Bluetooth is off; ringHandler case 1
        // also calls onResume as the redraw after a sync.
        checkBluetooth();
        // A cancelled Timer cannot be rescheduled, so each resume makes a new one, which onPause
        // cancels. A redraw after a sync calls this while resumed, so the old one is cancelled
        // first. The first tick comes after 500 ms, then one every TIMER_LENGTH minutes.
        if (checkDataBaseTimer != null) checkDataBaseTimer.cancel();
        checkDataBaseTimer = new Timer();
        checkDataBaseTimer.schedule(new DataTask(), 500, TIMER_LENGTH * 60 * 1000);
        //Update Current day;
        today = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        today = c.getTime();

        // Goal settings may have changed in RunSettingActivity, so they are read again before
        // redrawing.
        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        runM_or_runD = settings.getInt("runM_or_runD", 0);
        runMGoal = settings.getInt("RUNMGOAL", 5);
        runDGoal = settings.getInt("RUNDGOAL", 9);

        int runDistance = getDBRecord2(0);
        int runTime = getDBRecord2(2);
        int runStep = getDBRecord2(1);
        int calories = getDBRecord2(3);
        if (runM_or_runD == 0) {
            setRingView((float) runTime / ((runMGoal + 1) * 5 * 60));
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (runMGoal + 1) * 5 + " " + getString(R.string.run_goal_min));
            } else {
                textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (runMGoal + 1) * 5 + " " + getString(R.string.run_goal_min));
            }

        } else {
            setRingView((float) (runDistance / ((runDGoal + 1) * 0.5 * 1000)));
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (runDGoal + 1) * 0.5 + " 公里為目標");
            } else {
                textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (runDGoal + 1) * 0.5 + " km");
            }
        }
        if (unit == 0) {
            textViewStepDistance.setText(String.format("%.1f", (float) runDistance / 1000.0) + "km");
        } else {
            textViewStepDistance.setText(String.format("%.1f", (float) (runDistance * 0.0006)) + "mile");
        }
        textViewSteps.setText(runStep + "");
        textViewCalories.setText(calories + "");
        if (runTime < 3600) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewStepTime.setText(String.format("%02d 分 %02d 秒", runTime / 60, runTime % 60));
            } else {
                textViewStepTime.setText(String.format("%02d m %02d s", runTime / 60, runTime % 60));
            }
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewStepTime.setText(String.format("%02d 時 %02d 分", runTime / 3600, (runTime / 60) % 60));
            } else {
                textViewStepTime.setText(String.format("%02d h %02d m", runTime / 3600, (runTime / 60) % 60));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the label timer; onResume builds a new one.
        checkDataBaseTimer.cancel();
    }

    @Override
    protected void onDestroy() {
        // Drops an open device link so it does not outlive the screen, and unregisters so no
        // events reach a destroyed activity.
        if (freebeeManager != null && freebeeManager.isConnect()) {
            freebeeManager.disconnectDevice();
        }
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Empty marker event; posting it starts a device sync through onEvent.
     */
    public static class ShowActivityEvent {

    }

    /**
     * Runs on the posting thread under EventBus's default mode, so it only refreshes today, stops
     * a running scan and hands the connection work to ringHandler case 3 on the main looper.
     */
    @Subscribe
    public void onEvent(ShowActivityEvent eventId) {
        //today
        today = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        today = c.getTime();
        if (isScanning) {
            stopScan();
        }
        Message msg = new Message();
        msg.what = 3;
        ringHandler.sendMessage(msg);
    }

    /**
     * Empty marker posted after a new battery level is saved in the BATTERY preference.
     */
    public static class BatteryEvent {

    }

    /**
     * Main-looper handler for the sync steps: 1 redraws through onResume, 2 replaces the loading
     * overlay, 3 starts a connection or drops an existing one, 4 handles a noDevice report.
     */
    private Handler ringHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    onResume();
                    break;
                case 2:
                    // Dismisses any visible overlay and shows a fresh one with the same settings
                    // as case 3.
                    if (kProgressHUD.isShowing()) {
                        kProgressHUD.dismiss();
                    }
                    kProgressHUD = KProgressHUD.create(RunActivity2.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("")
                            .setDetailsLabel(getString(R.string.loading))
                            .setCancellable(true)
                            .setWindowColor(getResources().getColor(R.color.dialog_background))
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f);
                    kProgressHUD.show();
                    break;
                case 3:
                    freebeeManager = FreebeeManager.getInstance(RunActivity2.this);
                    // Only an unconnected manager starts a sync; if a link is already open, this
                    // request disconnects it instead.
                    if (!freebeeManager.isConnect()) {

                        kProgressHUD = KProgressHUD.create(RunActivity2.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("")
                                .setDetailsLabel(getString(R.string.loading))
                                .setCancellable(true)
                                .setWindowColor(getResources().getColor(R.color.dialog_background))
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f);
                        kProgressHUD.show();
                        // Look up the paired watch: spectre_user gives its device row id and
                        // spectre_device its MAC; both rows must exist.
                        MyDBHelper dbhelper = new MyDBHelper(RunActivity2.this);
                        SQLiteDatabase db = dbhelper.getReadableDatabase();
                        Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{"" + userId});
                        cursor.moveToFirst();
                        String deviceIdString = cursor.getString(0);
                        deviceId = Long.valueOf(deviceIdString);
                        cursor.close();
                        cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{"" + deviceIdString});
                        cursor.moveToFirst();
                        String deviceMac = cursor.getString(0);
                        db.close();
                        dbhelper.close();
                        cursor.close();
                        // After a scan found the watch, connect to that device object; otherwise
                        // ask the manager to find it by MAC. Results come back through the
                        // callbacks set here.
                        if (isFindingBluetoothDevice) {
                            freebeeManager.setCallback(RunActivity2.this);
                            freebeeManager.connectDevice2(bleFindDevice);
                        } else {
                            targetDevice = deviceMac;
                            freebeeManager.setCallback(RunActivity2.this);
                            freebeeManager.retrieveDevice(deviceMac);
                        }
                    } else {
                        freebeeManager.disconnectDevice();
                    }
                    break;
                case 4:
                    // Second failure in a row: reset the count, show a no-device alert and scan in
                    // the background for up to five minutes; getDevice connects if the watch
                    // appears.
                    if (bluetoothFailcount != 0) {
                        if (kProgressHUD.isShowing()) {
                            kProgressHUD.dismiss();
                        }
                        bluetoothFailcount = 0;
                        alertView = new AlertView(getString(R.string.notice), getString(R.string.no_device_find), null, new String[]{getString(R.string.confirm)}, null, RunActivity2.this, AlertView.Style.Alert, null);
                        alertView.show();
                        scanT = new Thread(new scanThread());
                        scanT.start();
                    } else {
                        if (kProgressHUD.isShowing()) {
                            kProgressHUD.dismiss();
                        }
                        // First failure: retry once quietly by clicking refresh after 100 ms.
                        bluetoothFailcount++;
                        new Thread(new bluetoothRe()).start();
                    }
                    break;
            }
        }
    };

    /**
     * Waits 100 ms off the main thread, then clicks the refresh button on the UI thread, which
     * posts a new ShowActivityEvent.
     */
    public class bluetoothRe implements Runnable {

        @Override
        public void run() {
            try {
                synchronized (this) {
                    Thread.sleep(100);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            btn_Refresh.performClick();
                        }
                    });
                }
            } catch (InterruptedException e) {
                Log.d("ActivityFragment", "bluetoothRe error");
            }
        }
    }

    /**
     * Starts a scan and schedules ScanTimerTask to stop it after five minutes; the timer's period
     * is five minutes too, but stopScan cancels the timer on the first run.
     */
    public class scanThread implements Runnable {
        @Override
        public void run() {
            listRowArray.clear();
            scanTimer = new Timer();
            scanTimer.schedule(new ScanTimerTask(), 5 * 60 * 1000, 5 * 60 * 1000);
            startScan();
        }
    }

    /**
     * Disconnects any open link before scanning and makes this activity the callback so hits
     * arrive in getDevice.
     */
    void startScan() {
        isScanning = true;
        listRowArray.clear();
        freebeeManager = FreebeeManager.getInstance(RunActivity2.this);
        freebeeManager.setCallback(RunActivity2.this);
        if (freebeeManager.isConnect()) {
            freebeeManager.disconnectDevice();
        }
        freebeeManager.startScanRev();
    }

    /**
     * Needs scanTimer to exist, which scanThread sets up before every scan it starts.
     */
    void stopScan() {
        freebeeManager.stopScanRev();
        scanTimer.cancel();
        isScanning = false;
    }

    @Override
    public void getDevice(final BluetoothDevice device) {
        listRowArray.add(device);
        if (device.getAddress().equals(targetDevice)) {
            //connect device;
            stopScan();
            scanTimer.cancel();
            // Scans start only from ringHandler case 4 after alertView is assigned, so the alert
            // exists here.
            if (alertView.isShowing()) {
                alertView.dismiss();
            }
            isFindingBluetoothDevice = true;
            bleFindDevice = device;
            EventBus.getDefault().post(new ShowActivityEvent());
        }
    }

    class ScanTimerTask extends TimerTask {
        @Override
        public void run() {
            stopScan();
        }
    }

    @Override
    public void deviceReady() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);
        // Layout: A0, year as four hex digits, then month (1-based), day, hour, minute and second
        // as two hex digits each, then 5A. E.g. 2017-08-01 14:05:09 gives A007e108010e05095A.
        String command = "A0" + String.format("%04x", year) + String.format("%02x", month + 1) + String.format("%02x", day) + String.format("%02x", hour) + String.format("%02x", min) + String.format("%02x", sec) + "5A";
        freebeeManager.writeApi(freebeeManager.api_set_time, freebeeManager.hexStringToByteArray(command));
        // The found device has been used; later syncs go back to connecting by MAC.
        isFindingBluetoothDevice = false;
    }

    @Override
    public void noDevice() {
        Message msg = new Message();
        msg.what = 4;
        ringHandler.sendMessage(msg);
    }

    @Override
    public void readApi(int apiCode, byte[] value) {
        Log.i("readApi", apiCode + " " + freebeeManager.byteArrayToHexString(value));
        if (apiCode == freebeeManager.api_check_ver) {
            String replyHex = freebeeManager.byteArrayToHexString(value);

            // Drops the first and last four hex digits, then turns each pair of hex digits into
            // one character, so the pair 31 becomes '1'.
            String hexVerString = replyHex.substring(4, replyHex.length() - 4);
            StringBuilder verString = new StringBuilder();
            for (int i = 0; i < hexVerString.length(); i += 2) {
                String hexPair = hexVerString.substring(i, i + 2);
                verString.append((char) Integer.parseInt(hexPair, 16));
            }
            String watchVersion = verString.toString().trim();

            Log.i("watchVersion", watchVersion);
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            // The version is stored as watchversion, then the battery request follows.
            settings.edit().putString("watchversion", watchVersion.trim()).commit();
            getBattery();
        } else if (apiCode == freebeeManager.api_set_time) {
            String command = "BB02005A";
            freebeeManager.writeApi(freebeeManager.api_check_ver, freebeeManager.hexStringToByteArray(command));
        } else if (apiCode == freebeeManager.api_get_battery) {

            // Battery is read from value through byteArrayToInt with indices 6 to 8, then saved
            // and broadcast.
            int battery = freebeeManager.byteArrayToInt(value, 6, 8);
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            settings.edit().putInt("BATTERY", battery).commit();
            EventBus.getDefault().post(new BatteryEvent());
            // Point recordDate at the oldest day whose step record is incomplete, or at today,
            // then fetch day by day up to today.
            setLastIncompleteDate("recordIsComplete");
            // Three-way step shared by every loop here: a recordDate equal to today asks for the
            // current day, an earlier one asks for that stored day, a later one ends the sync.
            if (today.equals(recordDate)) {
                //today
                getReordNow();
            } else if (today.after(recordDate)) {
                getReord();
            } else {
                endConnectDevice();
            }
        } else if (apiCode == freebeeManager.api_get_record_by_date) {
            saveRecord(value, "1");
            // After each stored day recordDate moves on one day; starting three days back gives
            // three by-date requests and then one current-day request.
            Calendar c = Calendar.getInstance();
            c.setTime(recordDate);
            c.add(Calendar.DATE, 1);
            recordDate = c.getTime();
            if (today.equals(recordDate)) {
                getReordNow();
            } else if (today.after(recordDate)) {
                getReord();
            } else {
                endConnectDevice();
            }
        } else if (apiCode == freebeeManager.api_get_record_now) {
            // Today's step data is saved with flag "0", so setLastIncompleteDate picks this day
            // again on a later sync; then the run loop starts from its own oldest incomplete day.
            saveRecord(value, "0");
            setLastIncompleteDate("recordRunIsComplete");
            if (today.equals(recordDate)) {
                getRunReordNow();
            } else if (today.after(recordDate)) {
                getRunReord();
            } else {
                endConnectDevice();
            }
        } else if (apiCode == freebeeManager.api_get_run_record_by_date) {
            saveRunRecord(value, "1");
            Calendar c = Calendar.getInstance();
            c.setTime(recordDate);
            c.add(Calendar.DATE, 1);
            recordDate = c.getTime();
            if (today.equals(recordDate)) {
                getRunReordNow();
            } else if (today.after(recordDate)) {
                getRunReord();
            } else {
                endConnectDevice();
            }
        } else if (apiCode == freebeeManager.api_get_run_record_now) {
            saveRunRecord(value, "0");
            // Run loop done; sleep data is requested for the current day only.
            getAwakenedSleepNow();

        } else if (apiCode == freebeeManager.api_get_awakened) {
            Log.i("api_get_awakened", value.toString());
            saveAwakenedRecord(value, "0");
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            String product = settings.getString("Product", "Basic");

            // Only the Impulse product goes on to the time zone and water steps; any other product
            // ends the sync here.
            if (product.equals("Impulse")) {

                TimeZone localTimeZone = TimeZone.getDefault();
                String localTimezoneArea = localTimeZone.getID();
                String timezoneArea = settings.getString("TimeZoneArea", "");

                boolean isTimeZoneArea = settings.getBoolean("isTimeZoneArea", false);
                // With a second time zone enabled, its offset from the local zone is sent before
                // the water loop.
                if (isTimeZoneArea) {
                    TimeZone timeZoneLocal = TimeZone.getTimeZone(localTimezoneArea);
                    TimeZone timeZoneSecond = TimeZone.getTimeZone(timezoneArea);
                    // Daylight saving is checked at the current instant for each zone.
                    boolean isDSTLocal = timeZoneLocal.inDaylightTime(new Date());
                    boolean isDSTSecond = timeZoneSecond.inDaylightTime(new Date());

                    // Split each raw offset into whole hours and absolute leftover minutes; an
                    // offset of -3:30 gives hours -3 and minutes 30.
                    long hoursLocal = TimeUnit.MILLISECONDS.toHours(timeZoneLocal.getRawOffset());
                    long minutesLocal = TimeUnit.MILLISECONDS.toMinutes(timeZoneLocal.getRawOffset()) - TimeUnit.HOURS.toMinutes(hoursLocal);
                    minutesLocal = Math.abs(minutesLocal);

                    long hoursSecond = TimeUnit.MILLISECONDS.toHours(timeZoneSecond.getRawOffset());
                    long minutesSecond = TimeUnit.MILLISECONDS.toMinutes(timeZoneSecond.getRawOffset()) - TimeUnit.HOURS.toMinutes(hoursSecond);
                    minutesSecond = Math.abs(minutesSecond);

                    // Daylight saving adds one hour to whichever zone is in it now.
                    if (isDSTLocal) hoursLocal++;
                    if (isDSTSecond) hoursSecond++;


                    int offsetLocal;
                    // Rebuild signed minutes, subtracting the leftover for negative hours: -3 h
                    // and 30 min give -210.
                    if (hoursLocal < 0) {
                        offsetLocal = ((int) hoursLocal) * 60 - (int) minutesLocal;
                    } else {
                        offsetLocal = ((int) hoursLocal) * 60 + (int) minutesLocal;
                    }

                    int offsetSecond;
                    if (hoursSecond < 0) {
                        offsetSecond = ((int) hoursSecond) * 60 - (int) minutesSecond;
                    } else {
                        offsetSecond = ((int) hoursSecond) * 60 + (int) minutesSecond;

                    }
                    // Offset of the second zone from the local one in minutes; negatives are sent
                    // as 0x8000 plus the magnitude, e.g. local +480 and second -300 give -780,
                    // sent as 0x830c.
                    int timeMin = offsetSecond - offsetLocal;
                    int timeControl;
                    if (timeMin < 0) {
                        timeControl = 0x8000;
                        timeControl = timeControl + Math.abs(timeMin);
                    } else {
                        timeControl = timeMin;
                    }


                    int controlCode;
                    if (isTimeZoneArea) {
                        controlCode = 1;
                    } else {
                        controlCode = 0;
                    }

                    // Layout: 330601, control code, offset as four hex digits, a check byte, then
                    // 5A. The check byte is (control + 0x3a + high byte + low byte) mod 256: for
                    // control 1 and 0x830c it is (1 + 58 + 131 + 12) mod 256 = 202, giving
                    // 33060101830cca5A.
                    String command = "330601" + String.format("%02x", controlCode) + String.format("%04x", timeControl) + String.format("%02x", (controlCode + 0x3a + (timeControl / 256) + (timeControl % 256)) % 256) + "5A";
                    Log.i("timezone Command", command);
                    freebeeManager.writeApi(freebeeManager.api_set_second_timezone, freebeeManager.hexStringToByteArray(command));
                } else {
                    setLastIncompleteDate("recordWaterIsComplete");
                    if (today.equals(recordDate)) {
                        getWaterRecordNow();
                    } else if (today.after(recordDate)) {
                        getWaterRecord();
                    } else {
                        endConnectDevice();
                    }
                }
            } else {
                endConnectDevice();
            }
        } else if (apiCode == freebeeManager.api_set_second_timezone) {
            // After the time zone reply one more fixed command is written; its reply starts the
            // water loop.
            String command = "CA02035A";
            freebeeManager.writeApi(freebeeManager.api_set_third_function, freebeeManager.hexStringToByteArray(command));
        } else if (apiCode == freebeeManager.api_set_third_function) {
            setLastIncompleteDate("recordWaterIsComplete");
            if (today.equals(recordDate)) {
                getWaterRecordNow();
            } else if (today.after(recordDate)) {
                getWaterRecord();
            } else {
                endConnectDevice();
            }
        } else if (apiCode == freebeeManager.api_get_water_record_by_date) {
            // A stored water day advances recordDate like the step and run loops do.
            saveWaterRecordDate(value, "1");
            Calendar c = Calendar.getInstance();
            c.setTime(recordDate);
            c.add(Calendar.DATE, 1);
            recordDate = c.getTime();
            if (today.equals(recordDate)) {
                getWaterRecordNow();
            } else if (today.after(recordDate)) {
                getWaterRecord();
            } else {
                endConnectDevice();
            }
        } else if (apiCode == freebeeManager.api_get_water_record_now) {
            // The current-day water reply is the last request, so the sync ends after saving it.
            saveWaterRecordNow(value, "0");
            endConnectDevice();
        } else {
            endConnectDevice();
        }
    }

    /**
     * Plausibility check for one record. All zeros pass; otherwise distance must lie between 0.3
     * and 2.2 per step and calories between 0 and steps / 1.5. E.g. 1000 steps need a distance of
     * 300 to 2200 and at most 666 calories, so 1000 steps with distance 2500 fail.
     */
    private boolean checkData(int step, int calories, int stepDistance) {
        boolean dataCorrect = false;
        float stepF = Float.valueOf(step);
        float caloriesF = Float.valueOf(calories);
        float stepDistanceF = Float.valueOf(stepDistance);

        if ((step == 0) && (calories == 0) && (stepDistance == 0)) {
            dataCorrect = true;
        } else {
            if (((stepF * 0.3) <= stepDistanceF) && ((stepF * 2.2) >= stepDistanceF)) {
                if ((caloriesF >= 0) && ((stepF / 1.5) >= caloriesF)) {
                    dataCorrect = true;
                }
            }
        }
        return dataCorrect;
    }

    /**
     * Saves one day of step data for recordDate. Fields come from value through byteArrayToInt
     * index ranges, and any field at or above 0xfffa is stored as 0. An existing row for the day
     * is updated; otherwise a full row is inserted with run and water fields at 0.
     */
    private void saveRecord(byte[] value, String isComplete) {
        int step = freebeeManager.byteArrayToInt(value, 4, 8);
        if (step >= 0xfffa) {
            step = 0;
        }
        int calories = freebeeManager.byteArrayToInt(value, 12, 16);
        if (calories >= 0xfffa) {
            calories = 0;
        }
        int sleep = freebeeManager.byteArrayToInt(value, 20, 24);
        if (sleep >= 0xfffa) {
            sleep = 0;
        }

        int stepDistance = freebeeManager.byteArrayToInt(value, 16, 20);
        if (stepDistance >= 0xfffa) {
            stepDistance = 0;
        }
        int stepTime = freebeeManager.byteArrayToInt(value, 8, 12);
        if (stepTime >= 0xfffa) {
            stepTime = 0;
        }
        // Only by-date records ("1") carry awakened time; the stored value is sleep minus it, or
        // sleep itself when it exceeds sleep. E.g. sleep 420 and awakened 60 store 360.
        int awakenedsleep = 0;
        if (isComplete.equals("1")) {
            awakenedsleep = freebeeManager.byteArrayToInt(value, 24, 28);
            if (awakenedsleep >= 0xfffa) {
                awakenedsleep = 0;
            }
            if (awakenedsleep > sleep) {
                awakenedsleep = sleep;
            } else {
                awakenedsleep = sleep - awakenedsleep;
            }
        }

        // A failing record is not written until three fail in a row; the third is stored with
        // step, calories, distance and time set to 0 while sleep values are kept, and the count
        // restarts.
        boolean checkDataCorrect = checkData(step, calories, stepDistance);
        if (!checkDataCorrect) {
            checkDataFailCount++;
        } else {
            checkDataFailCount = 0;
        }
        if (checkDataFailCount == 3) {
            step = 0;
            calories = 0;
            stepDistance = 0;
            stepTime = 0;
        }

        if (checkDataCorrect || (checkDataFailCount == 3)) {
            checkDataFailCount = 0;
            Log.i("readApi value", step + " " + calories + " " + sleep);
            MyDBHelper dbhelper = new MyDBHelper(this);
            SQLiteDatabase db = dbhelper.getWritableDatabase();
            // Rows are keyed by the recordDate string; the first matching row is the one updated.
            Cursor cursor = db.rawQuery("select _id from spectre_record where " + "recordDate" + " =?", new String[]{getDateTimeString(recordDate)});
            Log.i("readApi value", "select _id from spectre_record where " + "recordDate" + " = " + getDateTimeString(recordDate));
            ContentValues values = new ContentValues();
            if (cursor.getCount() != 0) {
                Log.i("readApi value", "1");
                cursor.moveToFirst();
                String recordId = cursor.getString(0);
                values.put("recordIsComplete", isComplete);
                values.put("recordStep", "" + step);
                values.put("recordStepDistance", "" + stepDistance);
                values.put("recordStepTime", "" + stepTime);
                values.put("recordCalories", "" + calories);
                values.put("recordAwakenedSleep", "" + awakenedsleep);
                values.put("recordSleep", "" + sleep);
                db.update("spectre_record", values, "_id=" + recordId, null);
            } else {
                Log.i("readApi value", "2");
                values.put("recordDeviceId", deviceId);
                values.put("recordUserId", userId);
                values.put("recordDate", "" + getDateTimeString(recordDate));
                values.put("recordIsComplete", isComplete);
                values.put("recordRunIsComplete", "0");
                values.put("recordStep", "" + step);
                values.put("recordStepDistance", "" + stepDistance);
                values.put("recordStepTime", "" + stepTime);
                values.put("recordCalories", "" + calories);
                values.put("recordRunDistance", "0");
                values.put("recordRunTime", "0");
                values.put("recordRunStep", "0");
                values.put("recordRunCalories", "0");
                values.put("recordAwakenedSleep", "" + awakenedsleep);
                values.put("recordSleep", "" + sleep);
                values.put("recordWaterCount", "0");
                values.put("recordWaterIsComplete", "0");
                db.insert("spectre_record", null, values);
            }
            db.close();
            dbhelper.close();
            cursor.close();
        }
    }

    /**
     * Stores sleep and sleep minus awakened for recordDate; if awakened exceeds sleep both become
     * 0. E.g. sleep 400 and awakened 30 store 400 and 370. No checkData test runs here, and an
     * update writes only the two sleep columns.
     */
    private void saveAwakenedRecord(byte[] value, String isComplete) {
        int awakened = freebeeManager.byteArrayToInt(value, 8, 12);
        int sleep = freebeeManager.byteArrayToInt(value, 4, 8);
        if (awakened >= 0xfffa) {
            awakened = 0;
        }
        if (sleep >= 0xfffa) {
            sleep = 0;
        }

        if (awakened > sleep) {
            awakened = sleep = 0;
        } else {
            awakened = sleep - awakened;
        }

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select _id from spectre_record where " + "recordDate" + " =?", new String[]{getDateTimeString(recordDate)});
        ContentValues values = new ContentValues();
        if (cursor.getCount() != 0) {
            Log.i("saveAwakenedRecord", "update");
            cursor.moveToFirst();
            String recordId = cursor.getString(0);
            values.put("recordSleep", "" + sleep);
            values.put("recordAwakenedSleep", "" + awakened);
            db.update("spectre_record", values, "_id=" + recordId, null);
        } else {
            Log.i("saveAwakenedRecord", "insert");
            values.put("recordDeviceId", deviceId);
            values.put("recordUserId", userId);
            values.put("recordDate", "" + getDateTimeString(recordDate));
            values.put("recordIsComplete", "0");
            values.put("recordRunIsComplete", isComplete);
            values.put("recordStep", "0");
            values.put("recordStepDistance", "0");
            values.put("recordStepTime", "0");
            values.put("recordCalories", "0");
            values.put("recordRunDistance", "0");
            values.put("recordRunTime", "0");
            values.put("recordRunStep", "0");
            values.put("recordRunCalories", "0");
            values.put("recordAwakenedSleep", "" + awakened);
            values.put("recordSleep", "" + sleep);
            values.put("recordWaterCount", "0");
            values.put("recordWaterIsComplete", "0");
            db.insert("spectre_record", null, values);
        }
        db.close();
        dbhelper.close();
        cursor.close();
    }

    /**
     * Run counterpart of saveRecord: four fields with the same 0xfffa cut-off and checkData rule,
     * sharing checkDataFailCount with saveRecord; an update writes only the run columns.
     */
    private void saveRunRecord(byte[] value, String isComplete) {
        int runStep = freebeeManager.byteArrayToInt(value, 4, 8);
        if (runStep >= 0xfffa) {
            runStep = 0;
        }

        int runTime = freebeeManager.byteArrayToInt(value, 8, 12);
        if (runTime >= 0xfffa) {
            runTime = 0;
        }
        int runDistance = freebeeManager.byteArrayToInt(value, 12, 16);
        if (runDistance >= 0xfffa) {
            runDistance = 0;
        }
        int runCalories = freebeeManager.byteArrayToInt(value, 16, 20);
        if (runCalories >= 0xfffa) {
            runCalories = 0;
        }
        boolean checkDataCorrect = checkData(runStep, runCalories, runDistance);
        if (!checkDataCorrect) {
            checkDataFailCount++;
        } else {
            checkDataFailCount = 0;
        }
        if (checkDataFailCount == 3) {
            runStep = 0;
            runCalories = 0;
            runDistance = 0;
            runTime = 0;
        }
        if (checkDataCorrect || (checkDataFailCount == 3)) {
            checkDataFailCount = 0;
            Log.i("readApi value run", runTime + " " + runDistance);
            MyDBHelper dbhelper = new MyDBHelper(this);
            SQLiteDatabase db = dbhelper.getWritableDatabase();
            Cursor cursor = db.rawQuery("select _id from spectre_record where " + "recordDate" + " =?", new String[]{getDateTimeString(recordDate)});
            ContentValues values = new ContentValues();
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                String recordId = cursor.getString(0);
                values.put("recordRunIsComplete", isComplete);
                values.put("recordRunTime", "" + runTime);
                values.put("recordRunDistance", "" + runDistance);
                values.put("recordRunStep", "" + runStep);
                values.put("recordRunCalories", "" + runCalories);
                db.update("spectre_record", values, "_id=" + recordId, null);
            } else {
                values.put("recordDeviceId", deviceId);
                values.put("recordUserId", userId);
                values.put("recordDate", "" + getDateTimeString(recordDate));
                values.put("recordIsComplete", "0");
                values.put("recordRunIsComplete", isComplete);
                values.put("recordStep", "0");
                values.put("recordStepDistance", "0");
                values.put("recordStepTime", "0");
                values.put("recordCalories", "0");
                values.put("recordRunDistance", "" + runDistance);
                values.put("recordRunTime", "" + runTime);
                values.put("recordRunStep", "" + runStep);
                values.put("recordRunCalories", "" + runCalories);
                values.put("recordSleep", "0");
                values.put("recordWaterCount", "0");
                values.put("recordWaterIsComplete", "0");
                db.insert("spectre_record", null, values);
            }
            db.close();
            dbhelper.close();
            cursor.close();
        }
    }

    /**
     * Current-day water count from indices 4 to 8; a count of 24 or more is stored as 0. An update
     * writes only the two water columns.
     */
    private void saveWaterRecordNow(byte[] value, String isComplete) {
        int water = freebeeManager.byteArrayToInt(value, 4, 8);
        if (water >= 24) {
            water = 0;
        }
        Log.i("readApi water value ", "" + water);

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select _id from spectre_record where " + "recordDate" + " =?", new String[]{getDateTimeString(recordDate)});
        Log.i("readApi value", "select _id from spectre_record where " + "recordDate" + " = " + getDateTimeString(recordDate));
        ContentValues values = new ContentValues();
        if (cursor.getCount() != 0) {
            Log.i("readApi value", "1");
            cursor.moveToFirst();
            String recordId = cursor.getString(0);
            values.put("recordWaterIsComplete", isComplete);
            values.put("recordWaterCount", "" + water);
            db.update("spectre_record", values, "_id=" + recordId, null);
        } else {
            Log.i("readApi value", "2");
            values.put("recordDeviceId", deviceId);
            values.put("recordUserId", userId);
            values.put("recordDate", "" + getDateTimeString(recordDate));
            values.put("recordIsComplete", "0");
            values.put("recordRunIsComplete", "0");
            values.put("recordStep", "0");
            values.put("recordStepDistance", "0");
            values.put("recordStepTime", "0");
            values.put("recordCalories", "0");
            values.put("recordRunDistance", "0");
            values.put("recordRunTime", "0");
            values.put("recordRunStep", "0");
            values.put("recordRunCalories", "0");
            values.put("recordAwakenedSleep", "0");
            values.put("recordSleep", "0");
            values.put("recordWaterCount", "" + water);
            values.put("recordWaterIsComplete", isComplete);
            db.insert("spectre_record", null, values);
        }
        db.close();
        dbhelper.close();
        cursor.close();
    }

    /**
     * Same as saveWaterRecordNow but reads indices 4 to 6 from the by-date reply.
     */
    private void saveWaterRecordDate(byte[] value, String isComplete) {
        int water = freebeeManager.byteArrayToInt(value, 4, 6);
        if (water >= 24) {
            water = 0;
        }
        Log.i("readApi water value ", "" + water);

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select _id from spectre_record where " + "recordDate" + " =?", new String[]{getDateTimeString(recordDate)});
        Log.i("readApi value", "select _id from spectre_record where " + "recordDate" + " = " + getDateTimeString(recordDate));
        ContentValues values = new ContentValues();
        if (cursor.getCount() != 0) {
            Log.i("readApi value", "1");
            cursor.moveToFirst();
            String recordId = cursor.getString(0);
            values.put("recordWaterIsComplete", isComplete);
            values.put("recordWaterCount", "" + water);
            db.update("spectre_record", values, "_id=" + recordId, null);
        } else {
            Log.i("readApi value", "2");
            values.put("recordDeviceId", deviceId);
            values.put("recordUserId", userId);
            values.put("recordDate", "" + getDateTimeString(recordDate));
            values.put("recordIsComplete", "0");
            values.put("recordRunIsComplete", "0");
            values.put("recordStep", "0");
            values.put("recordStepDistance", "0");
            values.put("recordStepTime", "0");
            values.put("recordCalories", "0");
            values.put("recordRunDistance", "0");
            values.put("recordRunTime", "0");
            values.put("recordRunStep", "0");
            values.put("recordRunCalories", "0");
            values.put("recordAwakenedSleep", "0");
            values.put("recordSleep", "0");
            values.put("recordWaterCount", "" + water);
            values.put("recordWaterIsComplete", isComplete);
            db.insert("spectre_record", null, values);
        }
        db.close();
        dbhelper.close();
        cursor.close();
    }

    /**
     * Ends a sync: disconnects, hides the overlay, stores now in epoch seconds as LastRecordTime
     * for checkHandler, clears the failure count and redraws through ringHandler case 1.
     */
    private void endConnectDevice() {
        if (freebeeManager != null) {
            freebeeManager.disconnectDevice();
        }
        if (kProgressHUD.isShowing()) {
            kProgressHUD.dismiss();
        }

        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        Calendar calendarNow = Calendar.getInstance();
        int lastRecordTime = (int) (calendarNow.getTimeInMillis() / 1000);
        settings.edit().putInt("LastRecordTime", lastRecordTime).commit();

        bluetoothFailcount = 0;
        Message msg = new Message();
        msg.what = 1;
        ringHandler.sendMessage(msg);

    }

    /**
     * Sets recordDate to the day of the lowest-_id row whose given flag column is "0", the oldest
     * inserted incomplete day; with none it becomes today at midnight. The column name is one of
     * the fixed flag names readApi passes.
     */
    private void setLastIncompleteDate(String columName) {
        MyDBHelper dbhelper = new MyDBHelper(RunActivity2.this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select recordDate" + " from spectre_record where " + columName + " =? order by _id", new String[]{"0"});

        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            String dateString = cursor.getString(0);
            recordDate = getDateTime(dateString);
        } else {
            recordDate = new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(recordDate);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            recordDate = c.getTime();
        }
        db.close();
        dbhelper.close();
        cursor.close();
    }

    /**
     * Requests recordDate's water record: 3203, then month (1-based) and day as two hex digits
     * each, then 5A; 8 March gives 320303085A.
     */
    private void getWaterRecord() {
        Calendar c = Calendar.getInstance();
        c.setTime(recordDate);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        String command = "3203" + String.format("%02x", month + 1) + String.format("%02x", day) + "5A";
        recordDate = c.getTime();
        freebeeManager.writeApi(freebeeManager.api_get_water_record_by_date, freebeeManager.hexStringToByteArray(command));
    }

    /**
     * Fixed request for the current day's water; its reply is the final step of the chain.
     */
    private void getWaterRecordNow() {
        String command = "3102005A";
        freebeeManager.writeApi(freebeeManager.api_get_water_record_now, freebeeManager.hexStringToByteArray(command));
        Log.i("ReordNowcommand", command);
    }

    /**
     * Same layout as getWaterRecord with D303; saveRecord stores the reply, and readApi then moves
     * recordDate on a day.
     */
    private void getReord() {
        Calendar c = Calendar.getInstance();
        c.setTime(recordDate);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        String command = "D303" + String.format("%02x", month + 1) + String.format("%02x", day) + "5A";
        recordDate = c.getTime();
        freebeeManager.writeApi(freebeeManager.api_get_record_by_date, freebeeManager.hexStringToByteArray(command));
        Log.i("Reordcommand", command);
    }

    /**
     * Fixed request for the current day's sleep; its reply goes to saveAwakenedRecord.
     */
    private void getAwakenedSleepNow() {
        String command = "C302005A";
        freebeeManager.writeApi(freebeeManager.api_get_awakened, freebeeManager.hexStringToByteArray(command));
        Log.i("ReordNowcommand", command);
    }

    /**
     * Fixed request for today's step data; its reply is saved with flag "0".
     */
    private void getReordNow() {
        String command = "B002005A";
        freebeeManager.writeApi(freebeeManager.api_get_record_now, freebeeManager.hexStringToByteArray(command));
        Log.i("ReordNowcommand", command);
    }

    /**
     * Same layout as getWaterRecord with D103; saveRunRecord stores the reply.
     */
    private void getRunReord() {
        Calendar c = Calendar.getInstance();
        c.setTime(recordDate);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        String command = "D103" + String.format("%02x", month + 1) + String.format("%02x", day) + "5A";
        recordDate = c.getTime();
        freebeeManager.writeApi(freebeeManager.api_get_run_record_by_date, freebeeManager.hexStringToByteArray(command));
    }

    /**
     * Fixed request for today's run data; its reply leads on to the sleep request.
     */
    private void getRunReordNow() {
        String command = "B102005A";
        freebeeManager.writeApi(freebeeManager.api_get_run_record_now, freebeeManager.hexStringToByteArray(command));
    }

    /**
     * The reply arrives in readApi as api_get_battery and starts the step-record loop.
     */
    private void getBattery() {
        String command = "42-01-5A";
        freebeeManager.writeApi(freebeeManager.api_get_battery, freebeeManager.hexStringToByteArray(command));
    }

    /**
     * Parses yyyy-MM-dd to local midnight; returns null when the string does not parse.
     */
    private Date getDateTime(String dateString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date date = null;

        try {
            date = dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();

        }
        return date;
    }
}

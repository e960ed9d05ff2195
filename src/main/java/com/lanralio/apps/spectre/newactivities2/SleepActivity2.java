/*
 * Shows one day's sleep totals from the local spectre_record table as a percentage ring and three
 * duration labels, and pulls new day records from a Bluetooth device through FreebeeManager. A
 * refresh tap, a swipe-to-refresh or a found device posts ShowActivityEvent; onEvent hands it to
 * ringHandler case 3, which looks up the stored MAC and starts a connection, after which the
 * manager calls back deviceReady, readApi, getDevice or noDevice. readApi is a chain in which each
 * reply is saved and triggers the next command, with recordDate as the shared cursor that walks
 * day by day from the oldest incomplete row up to today. The chain ends in endConnectDevice, which
 * stores LastRecordTime and re-runs onResume to redraw. The date arrows move currentDay, which is
 * the only date getDBRecord reads.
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
 * Implements the four FreebeeManager callbacks (getDevice, deviceReady, noDevice, readApi);
 * startScan and ringHandler case 3 register this instance with setCallback before any of them can
 * arrive.
 */
public class SleepActivity2 extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback{

    RelativeLayout activity_sleep;
    ImageView imageViewMenu,imageViewFunction;
    TextView textViewDeepSleep,textViewLightSleep,textViewSleepTime;
    TextView textViewUpdateDes;
    Timer checkDataBaseTimer;
    /**
     * Holds the yyyy-MM-dd value kept under "RecordFirstDay" in preferences; onCreate stores today
     * on the first run and then keeps the stored value, so the back arrow stops at that day.
     */
    String recordFirstDayString = "";

    private RingView mRingView;
    TextView textViewDes;
    /**
     * These three are static, so they outlive one activity instance; setRingView writes them only
     * while mRingView is still null, and onCreate starts the ring and its text from them.
     */
    private static float ratioTmp = 0f;
    private static String valueTmp = "";
    private static String ratioStrTmp = "51";
    TextView textViewStep,textViewRun,textViewSleep;

    /**
     * Counts consecutive noDevice results: at 0 ringHandler case 4 retries once through
     * bluetoothRe, at a non-zero value it shows the alert and starts a long scan; endConnectDevice
     * and case 4 reset it.
     */
    int bluetoothFailcount = 0;
    public TextView textViewResult;
    ImageButton btn_Refresh;
    Thread scanT;
    Timer scanTimer;
    /**
     * Seconds since the epoch of the last finished sync, read back from "LastRecordTime" by
     * checkHandler each time it updates the label.
     */
    int lastDataBaseRecord = 0;
    FreebeeManager freebeeManager;
    KProgressHUD kProgressHUD;
    AlertView alertView;
    SwipeRefreshLayout swiperefresh;

    /**
     * userId comes from preference "USERID" (0 when absent); deviceId is filled in ringHandler
     * case 3 from spectre_user and written into every row the save methods insert.
     */
    private long userId,deviceId;

    TextView textViewDate;
    ImageView imageViewForwardDate,imageViewBackDate,imageViewShare;
    /**
     * Both hold local midnight: today is recomputed in onCreate, onResume and onEvent, currentDay
     * is the displayed day; Date.equals comparisons between them only match because every path
     * zeroes hour, minute, second and millisecond.
     */
    Date today,currentDay;
    /**
     * recordDate is the sync cursor that readApi advances one day per by-date reply;
     * recordFirstDay is the earliest day clickBackDate lets the user reach.
     */
    private Date recordDate,recordFirstDay;

    /**
     * Start and latest touch positions for the swipe check in the root layout's touch listener.
     */
    float mPosX = 0, mPosY = 0, mCurPosX = 0, mCurPosY = 0;
    /**
     * Fallbacks when the starting intent lacks the target keys; the month is zero-based, the same
     * as the Calendar.MONTH values callers put into the bundle.
     */
    int targetYear = 2017, targetMonth = 8, targetDay = 1;

    File imagePath;

    /**
     * Shared by saveRecord and saveRunRecord, so implausible readings from either kind of record
     * count toward the same limit of three.
     */
    int checkDataFailCount = 0;

    /**
     * MAC loaded from spectre_device in ringHandler case 3; getDevice compares every scanned
     * address against it.
     */
    String targetDevice = "";
    boolean isScanning = false;
    /**
     * Every device reported during a scan; startScan and scanThread clear it before scanning.
     */
    ArrayList<BluetoothDevice> listRowArray = new ArrayList<>();

    /**
     * Passed as the first argument of every RingView.start call in this class.
     */
    private static final int TIMER_LENGTH = 1;
    /**
     * The platform action string for the system Bluetooth settings screen, opened from the alert
     * in checkBluetooth.
     */
    private static final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";
    /**
     * Set by getDevice when a scan finds the target; ringHandler case 3 then connects straight to
     * bleFindDevice instead of calling retrieveDevice, and deviceReady clears the flag again.
     */
    boolean isFindingBluetoothDevice = false;
    BluetoothDevice bleFindDevice = null;

    /**
     * Shares a picture of the layout with id relativeLayoutShare: capture, write to a file, then
     * open a chooser. On API 23 and up without storage permission, the tap only requests
     * write-storage and camera permission with request code 100 and ends without sharing.
     */
    View.OnClickListener click_share = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int permission = ActivityCompat.checkSelfPermission(SleepActivity2.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (Build.VERSION.SDK_INT >= 23) {
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]
                            {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.CAMERA
                            }, 100);
                } else {
                    // swiperefresh is hidden only while the bitmap is captured and shown again
                    // before the file is written; the pre-23 branch below captures without hiding
                    // it.
                    swiperefresh.setVisibility(View.GONE);
                    Bitmap bitmap = takeScreenshot();
                    swiperefresh.setVisibility(View.VISIBLE);
                    saveBitmap(bitmap);
                    shareIt();
                }
            } else {
                Bitmap bitmap = takeScreenshot();
                saveBitmap(bitmap);
                shareIt();
            }
        }
    };

    /**
     * Jumps to the step screen for the current calendar day, not for currentDay, and finishes this
     * activity so the screens replace each other instead of stacking.
     */
    View.OnClickListener stepClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SleepActivity2.this, StepActivity2.class);
            Calendar today = Calendar.getInstance();
            Bundle bundle = new Bundle();
            bundle.putInt("targetYear",today.get(Calendar.YEAR));
            bundle.putInt("targetMonth",today.get(Calendar.MONTH));
            bundle.putInt("targetDay",today.get(Calendar.DAY_OF_MONTH));
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Same as stepClickListener but opens RunActivity2, again for the current calendar day.
     */
    View.OnClickListener runClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SleepActivity2.this, RunActivity2.class);
            Calendar today = Calendar.getInstance();
            Bundle bundle = new Bundle();
            bundle.putInt("targetYear",today.get(Calendar.YEAR));
            bundle.putInt("targetMonth",today.get(Calendar.MONTH));
            bundle.putInt("targetDay",today.get(Calendar.DAY_OF_MONTH));
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Moves the shown day back by one, redraws the date text, arrows, ring and the three labels
     * for the new currentDay.
     */
    View.OnClickListener clickBackDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(currentDay);
            // Adding -1 to DATE lets Calendar roll over month and year boundaries, and the fields
            // set after it bring the result back to local midnight.
            currentDate.add(Calendar.DATE, -1);
            currentDate.set(Calendar.HOUR_OF_DAY, 0);
            currentDate.set(Calendar.MINUTE, 0);
            currentDate.set(Calendar.SECOND, 0);
            currentDate.set(Calendar.MILLISECOND, 0);

            currentDay = currentDate.getTime();
            Log.i("currentDate",currentDate.toString());
            SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d");
            textViewDate.setText(df.format(currentDay.getTime()));

            // Round-trips the date through a yyyy-MM-dd string so tempCurrent is local midnight
            // like recordFirstDay; if parsing fails, tempDate keeps the calendar value, which is
            // already midnight.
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

            // Both arrows are shown first, then only the back arrow is hidden when the new day
            // equals the first record day; moving back always leaves a later day, so the forward
            // arrow stays visible.
            imageViewForwardDate.setVisibility(View.VISIBLE);
            imageViewBackDate.setVisibility(View.VISIBLE);

            if (tempCurrent.equals(recordFirstDay)) {
                imageViewBackDate.setVisibility(View.INVISIBLE);
            }

            // Index 0 averages recordSleep, index 2 averages recordAwakenedSleep; the light value
            // is the difference between the two.
            int sleepTime = getDBRecord(0);
            int deepSleep = getDBRecord(2);
            int lightSleep = sleepTime-deepSleep;

            // A negative total zeroes all three values, and each part is clamped on its own
            // afterward. Example: total 3000 and deep 3600 give light -600, which becomes 0.
            if(sleepTime<0)
            {
                sleepTime=0;
                deepSleep=0;
                lightSleep=0;
            }

            if(deepSleep<0)
            {
                deepSleep=0;
            }

            if(lightSleep<0)
            {
                lightSleep=0;
            }
            // 480 * 60 = 28800 seconds, eight hours, the goal shown in textViewDes. Example: 21600
            // seconds gives 0.75, so the ring text reads 75.
            setRingView((float)sleepTime / (float)(480 * 60));

            // Values under one hour show minutes and seconds, others hours and minutes. Example:
            // 5400 gives "01 h 30 m", 2590 gives "43 m 10 s". Chinese units appear only for
            // language zh with country CN; other Chinese locales get the Latin units.
            if(sleepTime<3600)
            {
                if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn"))
                {
                    textViewSleepTime.setText(String.format("%02d 分 %02d 秒", sleepTime / 60, sleepTime % 60));
                } else {
                    textViewSleepTime.setText(String.format("%02d m %02d s", sleepTime / 60, sleepTime % 60));
                }
            } else {
                if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn"))
                {
                    textViewSleepTime.setText(String.format("%02d 時 %02d 分", sleepTime / 3600, (sleepTime / 60) % 60));
                } else {
                    textViewSleepTime.setText(String.format("%02d h %02d m", sleepTime / 3600, (sleepTime / 60) % 60));
                }
            }

            if(deepSleep<3600)
            {
                if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn"))
                {
                    textViewDeepSleep.setText(String.format("%02d 分 %02d 秒", deepSleep / 60, deepSleep % 60));
                } else {
                    textViewDeepSleep.setText(String.format("%02d m %02d s", deepSleep / 60, deepSleep % 60));
                }
            } else {
                if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn"))
                {
                    textViewDeepSleep.setText(String.format("%02d 時 %02d 分", deepSleep / 3600, (deepSleep / 60) % 60));
                } else {
                    textViewDeepSleep.setText(String.format("%02d h %02d m", deepSleep / 3600, (deepSleep / 60) % 60));
                }
            }

            if(lightSleep<3600)
            {
                if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn"))
                {
                    textViewLightSleep.setText(String.format("%02d 分 %02d 秒", lightSleep / 60, lightSleep % 60));
                } else {
                    textViewLightSleep.setText(String.format("%02d m %02d s", lightSleep / 60, lightSleep % 60));
                }
            } else {
                if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn"))
                {
                    textViewLightSleep.setText(String.format("%02d 時 %02d 分", lightSleep / 3600, (lightSleep / 60) % 60));
                } else {
                    textViewLightSleep.setText(String.format("%02d h %02d m", lightSleep / 3600, (lightSleep / 60) % 60));
                }
            }
        }
    };

    /**
     * Moves the shown day forward by one and redraws like clickBackDate; only hiding the forward
     * arrow at today keeps the user from going past it.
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

            // Reaching today hides the forward arrow and keeps the back arrow, since the previous
            // day is always reachable from here.
            if (tempCurrent.equals(today)) {
                imageViewForwardDate.setVisibility(View.INVISIBLE);
                imageViewBackDate.setVisibility(View.VISIBLE);
            }
            int sleepTime = getDBRecord(0);
            int deepSleep = getDBRecord(2);
            int lightSleep = sleepTime - deepSleep;

            if (sleepTime < 0) {
                sleepTime = 0;
                deepSleep = 0;
                lightSleep = 0;
            }

            if (deepSleep < 0) {
                deepSleep = 0;
            }

            if (lightSleep < 0) {
                lightSleep = 0;
            }
            setRingView((float) sleepTime / (float) (480 * 60));


            if(sleepTime<3600)
            {
                if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn"))
                {
                    textViewSleepTime.setText(String.format("%02d 分 %02d 秒", sleepTime / 60, sleepTime % 60));
                } else {
                    textViewSleepTime.setText(String.format("%02d m %02d s", sleepTime / 60, sleepTime % 60));
                }
            } else {
                if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn"))
                {
                    textViewSleepTime.setText(String.format("%02d 時 %02d 分", sleepTime / 3600, (sleepTime / 60) % 60));
                } else {
                    textViewSleepTime.setText(String.format("%02d h %02d m", sleepTime / 3600, (sleepTime / 60) % 60));
                }
            }

            if(deepSleep<3600)
            {
                if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn"))
                {
                    textViewDeepSleep.setText(String.format("%02d 分 %02d 秒", deepSleep / 60, deepSleep % 60));
                } else {
                    textViewDeepSleep.setText(String.format("%02d m %02d s", deepSleep / 60, deepSleep % 60));
                }
            } else {

                if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn"))
                {
                    textViewDeepSleep.setText(String.format("%02d 時 %02d 分", deepSleep / 3600, (deepSleep / 60) % 60));
                } else {
                    textViewDeepSleep.setText(String.format("%02d h %02d m", deepSleep / 3600, (deepSleep / 60) % 60));
                }
            }

            if(lightSleep<3600)
            {
                if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn"))
                {
                    textViewLightSleep.setText(String.format("%02d 分 %02d 秒", lightSleep / 60, lightSleep % 60));
                } else {
                    textViewLightSleep.setText(String.format("%02d m %02d s", lightSleep / 60, lightSleep % 60));
                }
            } else {
                if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn"))
                {
                    textViewLightSleep.setText(String.format("%02d 時 %02d 分", lightSleep / 3600, (lightSleep / 60) % 60));
                } else {
                    textViewLightSleep.setText(String.format("%02d h %02d m", lightSleep / 3600, (lightSleep / 60) % 60));
                }
            }
        }
    };

    /**
     * Closes this screen and returns to whatever activity is below it in the task.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    /**
     * The event reaches onEvent of this registered instance, which starts the connect and sync
     * flow; bluetoothRe reuses this listener through performClick for its automatic retry.
     */
    View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EventBus.getDefault().post(new ShowActivityEvent());
        }
    };
    /**
     * Opens FunctionActivity with request code 777; the choice it returns is handled in
     * onActivityResult.
     */
    View.OnClickListener functionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            String product = settings.getString("Product", "Basic");
            if(product.equals("Impulse"))
            {
                Intent intent = new Intent(SleepActivity2.this, FunctionActivity.class);
                startActivityForResult(intent, 777);
            } else {
                Intent intent = new Intent(SleepActivity2.this, FunctionActivity.class);
                startActivityForResult(intent, 777);
            }
        }
    };

    /**
     * Setup order matters: views are bound before anything writes to them, currentDay is set from
     * the extras before the arrows and labels are computed, and mRingView exists before
     * setRingView is called so the ring is drawn directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sleep2);
        System.gc();
        System.gc();
        Runtime.getRuntime().gc();
        // EventBus throws when the same subscriber registers twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        userId = settings.getLong("USERID", 0);

        imageViewMenu = (ImageView)findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        imageViewFunction = (ImageView)findViewById(R.id.imageViewFunction);
        imageViewFunction.setOnClickListener(functionClickListener);

        textViewDeepSleep = (TextView)findViewById(R.id.textViewDeepSleep);
        textViewLightSleep = (TextView)findViewById(R.id.textViewLightSleep);
        textViewSleepTime = (TextView)findViewById(R.id.textViewSleepTime);

        btn_Refresh = (ImageButton) findViewById(R.id.imageRefreshButton);
        btn_Refresh.setOnClickListener(refreshClickListener);

        textViewDes = (TextView)findViewById(R.id.textViewDes);
        // The goal sentence always uses 8 hours, matching the 28800-second divisor used for the
        // ring.
        if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh"))
        {
            textViewDes.setText(getString(R.string.step_goal_sentence_1)
                    + " " + 8 + " " + getString(R.string.sleep_time_goal_hours));
        } else {
            textViewDes.setText(getString(R.string.step_goal_sentence_1)
                    + " " + 8 + " " + getString(R.string.sleep_time_goal_hours));
        }

        // today is cut to local midnight so later Date.equals checks against currentDay,
        // recordDate and values parsed from yyyy-MM-dd strings can match.
        today = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(today);

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        today = c.getTime();

        currentDay = today;

        // The starting intent must carry extras; any of the three keys may be missing, in which
        // case the field defaults apply.
        Bundle bundle = this.getIntent().getExtras();
        targetYear = bundle.getInt("targetYear", targetYear);
        targetMonth = bundle.getInt("targetMonth", targetMonth);
        targetDay = bundle.getInt("targetDay", targetDay);

        Log.i("targetDate",  targetYear  + "-" + targetMonth + "-" + targetDay);

        // Starting from today and overwriting year, month and day leaves the time fields set again
        // to zero below, so currentDay is midnight of the target day.
        Calendar calendarTarget = Calendar.getInstance();
        calendarTarget.setTime(today);
        calendarTarget.set(Calendar.YEAR, targetYear);
        calendarTarget.set(Calendar.MONTH, targetMonth);
        calendarTarget.set(Calendar.DAY_OF_MONTH, targetDay);

        calendarTarget.set(Calendar.HOUR_OF_DAY, 0);
        calendarTarget.set(Calendar.MINUTE, 0);
        calendarTarget.set(Calendar.SECOND, 0);
        calendarTarget.set(Calendar.MILLISECOND, 0);

        currentDay = calendarTarget.getTime();

        textViewDate = (TextView) findViewById(R.id.textViewDate);
        SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d");
        textViewDate.setText(df.format(calendarTarget.getTime()));

        imageViewBackDate = (ImageView) findViewById(R.id.imageViewBackDate);
        imageViewForwardDate = (ImageView) findViewById(R.id.imageViewForwardDate);
        imageViewBackDate.setOnClickListener(clickBackDate);
        imageViewForwardDate.setOnClickListener(clickForwardDate);

        // On the first run the preference is empty and today is written; later launches keep the
        // stored day, so the first record day never moves forward.
        recordFirstDayString = settings.getString("RecordFirstDay", getDateTimeString(today));
        settings.edit().putString("RecordFirstDay", recordFirstDayString).commit();

        // If the stored string cannot be parsed, tempDate keeps today's midnight and the back
        // arrow then stops at today.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date tempDate = today;
        try {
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

        // These checks run in order and the last matching one wins. The forward arrow ends up
        // hidden when the shown day is today, the back arrow when it is the first record day.
        if (recordFirstDayString.equals(getDateTimeString(currentDay))) {
            imageViewForwardDate.setVisibility(View.VISIBLE);
        }

        if (currentDay.equals(today)) {
            imageViewForwardDate.setVisibility(View.INVISIBLE);
            imageViewBackDate.setVisibility(View.VISIBLE);
        }

        if (recordFirstDayString.equals(getDateTimeString(currentDay))) {
            imageViewBackDate.setVisibility(View.INVISIBLE);
        }

        // The ring starts with the static values left by an earlier setRingView, then setRingView
        // below replaces them with this day's data.
        mRingView = (RingView) findViewById(R.id.timer);
        mRingView.start(TIMER_LENGTH, ratioTmp);

        textViewResult = (TextView) findViewById(R.id.textViewResult);
        textViewResult.setText(ratioStrTmp);

        // Same clamp and formatting as in the arrow listeners, except that the zh-CN branches here
        // also shrink the deep and light labels to size 24.
        int sleepTime = getDBRecord(0);
        int deepSleep = getDBRecord(2);
        int lightSleep = sleepTime-deepSleep;

        if(sleepTime<0)
        {
            sleepTime=0;
            deepSleep=0;
            lightSleep=0;
        }

        if(deepSleep<0)
        {
            deepSleep=0;
        }

        if(lightSleep<0)
        {
            lightSleep=0;
        }
        setRingView((float)sleepTime / (float)(480 * 60));

        if(sleepTime<3600)
        {
            if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn"))
            {
                textViewSleepTime.setText(String.format("%02d 分 %02d 秒", sleepTime / 60, sleepTime % 60));
            } else {
                textViewSleepTime.setText(String.format("%02d m %02d s", sleepTime / 60, sleepTime % 60));
            }
        } else {
            if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn"))
            {
                textViewSleepTime.setText(String.format("%02d 時 %02d 分", sleepTime / 3600, (sleepTime / 60) % 60));
            } else {
                textViewSleepTime.setText(String.format("%02d h %02d m", sleepTime / 3600, (sleepTime / 60) % 60));
            }
        }

        if(deepSleep<3600)
        {
            if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn"))
            {
                textViewDeepSleep.setText(String.format("%02d 分 %02d 秒", deepSleep / 60, deepSleep % 60));
                textViewDeepSleep.setTextSize(24);
            } else {
                textViewDeepSleep.setText(String.format("%02d m %02d s", deepSleep / 60, deepSleep % 60));
            }
        } else {
            if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn"))
            {
                textViewDeepSleep.setText(String.format("%02d 時 %02d 分", deepSleep / 3600, (deepSleep / 60) % 60));
                textViewDeepSleep.setTextSize(24);
            } else {
                textViewDeepSleep.setText(String.format("%02d h %02d m", deepSleep / 3600, (deepSleep / 60) % 60));
            }
        }

        if(lightSleep<3600)
        {
            if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn"))
            {
                textViewLightSleep.setText(String.format("%02d 分 %02d 秒", lightSleep / 60, lightSleep % 60));
                textViewLightSleep.setTextSize(24);
            } else {
                textViewLightSleep.setText(String.format("%02d m %02d s", lightSleep / 60, lightSleep % 60));
            }
        } else {
            if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn"))
            {
                textViewLightSleep.setText(String.format("%02d 時 %02d 分", lightSleep / 3600, (lightSleep / 60) % 60));
                textViewLightSleep.setTextSize(24);
            } else {
                textViewLightSleep.setText(String.format("%02d h %02d m", lightSleep / 3600, (lightSleep / 60) % 60));
            }
        }

        // The spinner is cleared right away; the sync shows its own progress HUD from ringHandler
        // case 3 instead.
        swiperefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swiperefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        EventBus.getDefault().post(new ShowActivityEvent());
                        swiperefresh.setRefreshing(false);
                    }
                }
        );

        textViewUpdateDes = (TextView)findViewById(R.id.textViewUpdateDes);

        // Fills the "last updated" label immediately, before the timer from onResume first fires
        // after 500 ms.
        Message msg = new Message();
        msg.what = 1;
        checkHandler.sendMessage(msg);

        activity_sleep = (RelativeLayout) findViewById(R.id.activity_sleep2);
        // A vertical swipe is judged only on release: travel upward by more than 25 pixels opens
        // the weekly screen through collapse, a downward swipe only logs. Example: down at y 800,
        // up at y 700 gives -100, so collapse runs.
        activity_sleep.setOnTouchListener(new View.OnTouchListener() {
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


                        if (mCurPosY - mPosY > 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {
                            //向下滑动
                            Log.i("ACTION_UP", "向下");
                        } else if (mCurPosY - mPosY < 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {
                            //向上滑动
                            Log.i("ACTION_UP", "向上");
                            collapse();
                        }
                        break;
                }
                // Returning true claims the gesture, which is what makes the later MOVE and UP
                // events arrive here.
                return true;
            }
        });

        if (Build.VERSION.SDK_INT >= 24) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // textViewSleep is looked up but gets no listener, since this screen already shows sleep.
        textViewStep = (TextView) findViewById(R.id.textViewStep);
        textViewRun = (TextView) findViewById(R.id.textViewRun);
        textViewSleep = (TextView) findViewById(R.id.textViewSleep);

        textViewStep.setOnClickListener(stepClickListener);
        textViewRun.setOnClickListener(runClickListener);

        imageViewShare = (ImageView)findViewById(R.id.imageViewShare);
        imageViewShare.setOnClickListener(click_share);
    }

    /**
     * Captures only the relativeLayoutShare view through its drawing cache; the cache stays
     * enabled on that view after the call.
     */
    private Bitmap takeScreenshot() {
        View rootView = findViewById(android.R.id.content).getRootView();
        View shareLayout = rootView.findViewById(R.id.relativeLayoutShare);

        shareLayout.setDrawingCacheEnabled(true);
        return shareLayout.getDrawingCache();
    }

    /**
     * Always writes to the same file at the storage root, replacing the previous capture. The
     * content is PNG, as its name says. Write errors are only logged, and shareIt still runs
     * afterwards.
     */
    public void saveBitmap(Bitmap bitmap) {
        imagePath = new File(Environment.getExternalStorageDirectory() + "/screenshot.png");
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(imagePath);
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
     * Replaces this screen with the weekly sleep view, using the slide-up animation pair, and
     * finishes this one.
     */
    private void collapse() {
        Intent intent = new Intent(this, SleepActivityWeek.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_down, R.anim.out_to_top);
        finish();
    }

    /**
     * The percentage text is the ratio times 100 truncated to an int, with no upper clamp.
     * Example: 0.756 shows 75, and 36000 seconds gives 1.25 and shows 125.
     */
    public void setRingView(float ratio) {

        if (mRingView == null) {
            ratioTmp = ratio;
            ratioStrTmp = "" + (int) (ratio * 100);
        } else {
            mRingView.start(TIMER_LENGTH, ratio);
            textViewResult.setText("" + (int) (ratio * 100));
        }
    }

    /**
     * Averages one column over all rows for currentDay's yyyy-MM-dd string, counting only values
     * above zero. Only 0 (recordSleep) and 2 (recordAwakenedSleep) are passed in this class.
     * Example: rows of 27000 and 28000 average to 27500. A day with no positive value yields 0.
     */
    private int getDBRecord(int pageIndex) {

        int value=0;
        Calendar c = Calendar.getInstance();
        c.setTime(currentDay);

        c.set(c.HOUR_OF_DAY, 0);
        c.set(c.MINUTE, 0);
        c.set(c.SECOND, 0);
        c.set(c.MILLISECOND, 0);
        Date startDate = c.getTime();

        String columName = "";

        if (pageIndex == 0) {
            columName = "recordSleep";
        } else if (pageIndex == 2) {
            columName = "recordAwakenedSleep";
        }

        MyDBHelper dbhelper = new MyDBHelper(SleepActivity2.this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        // AVG always returns one row, holding NULL when nothing matched, which is why the null
        // check below handles the empty day.
        Cursor cursor = db.rawQuery("select AVG("+columName+") from spectre_record where recordDate =? and " + columName + " >0"
                , new String[]{getDateTimeString(startDate)});

        // Built only for the debug log; the real query above binds the date as a parameter.
        String dbStreing = "select AVG("+columName+") from spectre_record where recordDate = " + getDateTimeString(startDate).toString();

        Log.d("jdoe dbQ: ", dbStreing);

        if(cursor.getCount()>0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            if(stepCount != null)
            {
                db.close();dbhelper.close();cursor.close();
                // The average comes back as text and may have a fraction, so it is parsed as a
                // Float and truncated. Example: "27500.5" returns 27500.
                return Float.valueOf(stepCount).intValue();
            } else {
                db.close();dbhelper.close();cursor.close();
                return value;
            }
        } else {
            db.close();dbhelper.close();cursor.close();
            return value;
        }

    }

    /**
     * Produces the yyyy-MM-dd key that every query here compares with the recordDate column.
     */
    private String getDateTimeString(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        return dateFormat.format(date);
    }

    /**
     * Handles the choice returned by FunctionActivity (request code 777): "choose_run" or
     * "choose_step" opens that screen for the current calendar day and finishes this one; any
     * other value leaves the screen as it is. With RESULT_OK the returned intent must carry the
     * "choose" extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //return from child
        if (resultCode == RESULT_OK && requestCode == 777) {
            String resultString = data.getExtras().getString("choose");
            if(resultString.equals("choose_run"))
            {
                Intent intent = new Intent(SleepActivity2.this, RunActivity2.class);
                Calendar today = Calendar.getInstance();
                Bundle bundle = new Bundle();
                bundle.putInt("targetYear",today.get(Calendar.YEAR));
                bundle.putInt("targetMonth",today.get(Calendar.MONTH));
                bundle.putInt("targetDay",today.get(Calendar.DAY_OF_MONTH));
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            } else if(resultString.equals("choose_step"))
            {
                Intent intent = new Intent(SleepActivity2.this, StepActivity2.class);
                Calendar today = Calendar.getInstance();
                Bundle bundle = new Bundle();
                bundle.putInt("targetYear",today.get(Calendar.YEAR));
                bundle.putInt("targetMonth",today.get(Calendar.MONTH));
                bundle.putInt("targetDay",today.get(Calendar.DAY_OF_MONTH));
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Drops an open device connection and unregisters from EventBus so no event or callback
     * targets this finished activity.
     */
    @Override
    protected void onDestroy() {
        if (freebeeManager != null && freebeeManager.isConnect())
            freebeeManager.disconnectDevice();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Runs both from the lifecycle and from ringHandler message 1 after a sync ends, so it is the
     * single redraw path: it refreshes today, checks Bluetooth, reloads currentDay's values and
     * restarts the label timer. Arrow visibility is not recomputed here.
     */
    @Override
    protected void onResume() {

        super.onResume();
        today = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        today = c.getTime();

        // Prompts on every resume while the adapter is off, including the resume that follows a
        // sync.
        checkBluetooth();

        int sleepTime = getDBRecord(0);
        int deepSleep = getDBRecord(2);
        int lightSleep = sleepTime - deepSleep;

        if (sleepTime < 0) {
            sleepTime = 0;
            deepSleep = 0;
            lightSleep = 0;
        }

        if (deepSleep < 0) {
            deepSleep = 0;
        }

        if (lightSleep < 0) {
            lightSleep = 0;
        }

        textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + 8 + " " + getString(R.string.sleep_time_goal_hours));

        setRingView((float) sleepTime / (float) (480 * 60));

        if (sleepTime < 3600) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewSleepTime.setText(String.format("%02d 分 %02d 秒", sleepTime / 60, sleepTime % 60));
            } else {
                textViewSleepTime.setText(String.format("%02d m %02d s", sleepTime / 60, sleepTime % 60));
            }
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewSleepTime.setText(String.format("%02d 時 %02d 分", sleepTime / 3600, (sleepTime / 60) % 60));
            } else {
                textViewSleepTime.setText(String.format("%02d h %02d m", sleepTime / 3600, (sleepTime / 60) % 60));
            }
        }

        if (deepSleep < 3600) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewDeepSleep.setText(String.format("%02d 分 %02d 秒", deepSleep / 60, deepSleep % 60));
            } else {
                textViewDeepSleep.setText(String.format("%02d m %02d s", deepSleep / 60, deepSleep % 60));
            }
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewDeepSleep.setText(String.format("%02d 時 %02d 分", deepSleep / 3600, (deepSleep / 60) % 60));
            } else {
                textViewDeepSleep.setText(String.format("%02d h %02d m", deepSleep / 3600, (deepSleep / 60) % 60));
            }
        }

        if (lightSleep < 3600) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewLightSleep.setText(String.format("%02d 分 %02d 秒", lightSleep / 60, lightSleep % 60));
            } else {
                textViewLightSleep.setText(String.format("%02d m %02d s", lightSleep / 60, lightSleep % 60));
            }
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                textViewLightSleep.setText(String.format("%02d 時 %02d 分", lightSleep / 3600, (lightSleep / 60) % 60));
            } else {
                textViewLightSleep.setText(String.format("%02d h %02d m", lightSleep / 3600, (lightSleep / 60) % 60));
            }
        }

        // First label update after 500 ms, then every 60 s. onPause cancels this timer, and so
        // does a redraw after a sync, which calls this while resumed.
        if (checkDataBaseTimer != null) checkDataBaseTimer.cancel();
        checkDataBaseTimer = new Timer();
        checkDataBaseTimer.schedule(new DataTask(), 500, 60 * 1000);

    }

    /**
     * Cancelling here stops label updates while the screen is not visible; onResume creates a
     * fresh timer.
     */
    @Override
    protected void onPause() {
        super.onPause();
        checkDataBaseTimer.cancel();
    }

    /**
     * Does nothing when the device has no Bluetooth adapter or it is already on; otherwise shows a
     * cancelable alert whose confirm button opens the system Bluetooth settings.
     */
    private void checkBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            // no Bluetooth hardware
        } else {
            if (mBluetoothAdapter.isEnabled()) {

            } else {
                AlertView alertView = new AlertView(getString(R.string.bluetooth_access),
                        getString(R.string.bluetooth_enable),
                        getString(R.string.cancel),
                        new String[]{getString(R.string.confirm)},
                        null,
                        SleepActivity2.this,
                        AlertView.Style.Alert,
                        new OnItemClickListener() {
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
     * Called for each device a scan reports. When the address matches targetDevice, the scan and
     * its five-minute timer stop, the "no device" alert closes, and a new ShowActivityEvent makes
     * ringHandler case 3 connect to this device through connectDevice2.
     */
    @Override
    public void getDevice(BluetoothDevice device) {
        listRowArray.add(device);
        if (device.getAddress().equals(targetDevice)) {
            stopScan();
            scanTimer.cancel();
            if (alertView.isShowing())
                alertView.dismiss();
            isFindingBluetoothDevice = true;
            bleFindDevice = device;
            EventBus.getDefault().post(new ShowActivityEvent());
        }
    }

    /**
     * First step of the sync chain: sends the phone's local time. The command is "A0", the year as
     * four hex digits, then month+1, day, hour, minute and second as two hex digits each, then
     * "5A". Example: a time of 09:05:30 contributes "09", "05" and "1e".
     */
    @Override
    public void deviceReady() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);

        String command = "A0" +
                String.format("%04x", year) +
                String.format("%02x", month + 1) +
                String.format("%02x", day) +
                String.format("%02x", hour) +
                String.format("%02x", min) +
                String.format("%02x", sec) + "5A";

        freebeeManager.writeApi(freebeeManager.api_set_time, FreebeeManager.hexStringToByteArray(command));

        // Clearing the flag makes the next refresh go through retrieveDevice with the stored MAC
        // again instead of reusing the scanned device.
        isFindingBluetoothDevice = false;

    }

    /**
     * Forwards to ringHandler case 4, which runs on the main looper, so the HUD and alert are
     * handled on the UI thread.
     */
    @Override
    public void noDevice() {
        Message msg = new Message();
        msg.what = 4;
        ringHandler.sendMessage(msg);
    }

    /**
     * Each reply triggers the next request: set time, version, battery, step/sleep records, run
     * records, awake data, then for the "Impulse" product an optional second time zone and a
     * further function setting, then water records, and finally endConnectDevice. An unknown api
     * code ends the connection at once.
     */
    @Override
    public void readApi(int apiCode, byte[] data) {
        Log.i("readApi", apiCode + " " + FreebeeManager.byteArrayToHexString(data));
        if (apiCode == freebeeManager.api_check_ver) {
            String replyHex =
                    FreebeeManager.byteArrayToHexString(data);
            // Drops four hex characters at each end of the reply and turns each remaining pair
            // into one character. Example: a middle part of "3132" yields the version "12".
            String hexVerString = replyHex.substring(4, replyHex.length() - 4);
            StringBuilder verString = new StringBuilder();
            for (int i = 0; i < hexVerString.length(); i += 2) {
                String hexPair = hexVerString.substring(i, i + 2);
                verString.append((char) Integer.parseInt(hexPair, 16));
            }

            String watchVersion = verString.toString().trim();
            Log.i("watchVersion", watchVersion);
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            // The trimmed version is kept under "watchversion" before the battery request goes
            // out.
            settings.edit().putString("watchversion", watchVersion.trim()).commit();

            getBattery();
        } else if (apiCode == freebeeManager.api_set_time) {

            String command = "BB02005A";

            freebeeManager.writeApi(freebeeManager.api_check_ver, FreebeeManager.hexStringToByteArray(command));

        } else if (apiCode == freebeeManager.api_get_battery) {
            // The battery level is stored under "BATTERY" and announced with BatteryEvent for any
            // other subscriber.
            int battery = FreebeeManager.byteArrayToInt(data, 6, 8);
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            settings.edit().putInt("BATTERY", battery).commit();

            EventBus.getDefault().post(new SleepActivity2.BatteryEvent());
            // Sets recordDate to the oldest day whose recordIsComplete is "0", or to today when
            // none is. Equal to today requests only today's record; earlier starts the by-date
            // loop; a later date ends the sync.
            setLastIncompleteDate("recordIsComplete");

            if (today.equals(recordDate)) {
                getReordNow();
            } else if (today.after(recordDate)) {
                getReord();
            } else {
                endConnectDevice();
            }

        } else if (apiCode == freebeeManager.api_get_record_by_date) {
            // A past day is saved as complete ("1"), then recordDate moves forward a day and the
            // same three-way test repeats. Example: starting two days back gives by-date, by-date,
            // then the request for today.
            saveRecord(data, "1");
            Calendar c = Calendar.getInstance();
            c.setTime(recordDate);
            c.add(c.DATE, 1);
            recordDate = c.getTime();
            if (today.equals(recordDate)) {
                getReordNow();
            } else if (today.after(recordDate)) {
                getReord();
            } else {
                endConnectDevice();
            }
        } else if (apiCode == freebeeManager.api_get_record_now) {
            // Today's record is saved as incomplete ("0"), so the next sync starts from today at
            // the latest; then the run records start from their own oldest incomplete day.
            saveRecord(data, "0");
            setLastIncompleteDate("recordRunIsComplete");
            if (today.equals(recordDate)) {
                getRunReordNow();
            } else if (today.after(recordDate)) {
                getRunReord();
            } else {
                endConnectDevice();
            }
        } else if (apiCode == freebeeManager.api_get_run_record_by_date) {
            saveRunRecord(data, "1");
            Calendar c = Calendar.getInstance();
            c.setTime(recordDate);
            c.add(c.DATE, 1);
            recordDate = c.getTime();
            if (today.equals(recordDate)) {
                getRunReordNow();
            } else if (today.after(recordDate)) {
                getRunReord();
            } else {
                endConnectDevice();
            }
        } else if (apiCode == freebeeManager.api_get_run_record_now) {
            // After today's run record the awake data is requested; its reply also updates today's
            // sleep columns.
            saveRunRecord(data, "0");
            getAwakenedSleepNow();
        } else if (apiCode == freebeeManager.api_get_awakened) {
            Log.i("api_get_awakened", data.toString());
            saveAwakenedRecord(data, "0");
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            String product = settings.getString("Product", "Basic");
            // Only the "Impulse" product continues to time zone and water steps; every other
            // product ends the sync here.
            if (product.equals("Impulse")) {
                TimeZone localTimeZone = TimeZone.getDefault();

                String localTimezoneArea = localTimeZone.getID();
                String timezoneArea = settings.getString("TimeZoneArea", "");
                boolean isTimeZoneArea = settings.getBoolean("isTimeZoneArea", false);


                // When the second time zone is switched off in preferences, the time zone commands
                // are skipped and the water records come next.
                if (isTimeZoneArea) {
                    TimeZone timeZoneLocal = TimeZone.getTimeZone(localTimezoneArea);

                    TimeZone timeZoneSecond = TimeZone.getTimeZone(timezoneArea);

                    boolean isDSTLocal = timeZoneLocal.inDaylightTime(new Date());
                    boolean isDSTSecond = timeZoneSecond.inDaylightTime(new Date());
                    // raw GMT offset split into hours and minutes
                    long hoursLocal = TimeUnit.MILLISECONDS.toHours(timeZoneLocal.getRawOffset());
                    long minutesLocal = TimeUnit.MILLISECONDS.toMinutes(timeZoneLocal.getRawOffset()) - TimeUnit.HOURS.toMinutes(hoursLocal);
                    minutesLocal = Math.abs(minutesLocal);

                    long hoursSecond = TimeUnit.MILLISECONDS.toHours(timeZoneSecond.getRawOffset());
                    long minutesSecond = TimeUnit.MILLISECONDS.toMinutes(timeZoneSecond.getRawOffset()) - TimeUnit.HOURS.toMinutes(hoursSecond);
                    minutesSecond = Math.abs(minutesSecond);

                    // Summer time adds one hour to the hour part only, on each side independently.
                    if (isDSTLocal) {
                        hoursLocal += 1;
                    }

                    if (isDSTSecond) {
                        hoursSecond += 1;
                    }


                    int offsetLocal = 0;
                    int offsetSecond = 0;

                    // The sign of the hour part is applied to the minutes too. Example: a raw
                    // offset of -5:30 gives hoursLocal -5 and minutesLocal 30, so offsetLocal is
                    // -300 - 30 = -330.
                    if (hoursLocal < 0) {
                        offsetLocal = ((int) hoursLocal) * 60 - (int) minutesLocal;
                    } else {
                        offsetLocal = ((int) hoursLocal) * 60 + (int) minutesLocal;
                    }

                    if (hoursSecond < 0) {
                        offsetSecond = ((int) hoursSecond) * 60 - (int) minutesSecond;
                    } else {
                        offsetSecond = ((int) hoursSecond) * 60 + (int) minutesSecond;
                    }

                    // Difference in minutes, second zone minus local. Example: local UTC+1
                    // (offsetLocal = 60) and second zone UTC+8 (offsetSecond = 480) give 420.
                    int timeControl = offsetSecond - offsetLocal;

                    // negative differences are sent with the sign bit (0x8000) set
                    if (timeControl < 0) {
                        // Example: a difference of -420 becomes 32768 + 420 = 33188, sent as
                        // "81a4".
                        timeControl = 32768 + Math.abs(timeControl);
                    }

                    // Always 1 here, because this code only runs inside the isTimeZoneArea branch.
                    int controlCode = isTimeZoneArea ? 1 : 0;

                    // Layout is "330601", controlCode in two hex digits, timeControl in four, a
                    // check byte, then "5A". 58 equals 0x33 + 0x06 + 0x01, so the check byte is
                    // the sum of all bytes before it modulo 256. Example: timeControl 420 gives 58
                    // + 1 + 1 + 164 = 224, so the command is "3306010101a4e05A".
                    String command = "330601" +
                            String.format("%02x", controlCode) +
                            String.format("%04x", timeControl) +
                            String.format("%02x", (58 + controlCode + (timeControl / 256) + (timeControl % 256)) % 256) + "5A";

                    Log.i("timezone Command", command);
                    freebeeManager.writeApi(freebeeManager.api_set_second_timezone, FreebeeManager.hexStringToByteArray(command));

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
            // The reply to the time zone command sends this fixed command; its own reply then
            // leads to the water records.
            String command = "CA02035A";

            freebeeManager.writeApi(freebeeManager.api_set_third_function, FreebeeManager.hexStringToByteArray(command));

        } else if (apiCode == freebeeManager.api_set_third_function) {

            // Same walk as for steps and runs, with recordDate set from the oldest row whose water
            // flag is "0".
            setLastIncompleteDate("recordWaterIsComplete");

            if (today.equals(recordDate)) {
                getWaterRecordNow();
            } else if (today.after(recordDate)) {
                getWaterRecord();
            } else {
                endConnectDevice();
            }

        } else if (apiCode == freebeeManager.api_get_water_record_by_date) {
            // A past day's water count is saved as complete, recordDate moves forward a day, and
            // the walk repeats until today is reached.
            saveWaterRecordDate(data, "1");
            Calendar c = Calendar.getInstance();
            c.setTime(recordDate);
            c.add(c.DATE, 1);
            recordDate = c.getTime();
            if (today.equals(recordDate)) {
                getWaterRecordNow();
            } else if (today.after(recordDate)) {
                getWaterRecord();
            } else {
                endConnectDevice();
            }
        } else if (apiCode == freebeeManager.api_get_water_record_now) {
            // Today's water count is saved as incomplete and is the last step before
            // disconnecting.
            saveWaterRecordNow(data, "0");
            endConnectDevice();
        } else {
            endConnectDevice();
        }
    }

    /**
     * Accepts a reading when all three values are zero, or when distance lies between 0.3 and 2.2
     * times the steps and calories lie between 0 and steps divided by 1.5. Example: 1000 steps,
     * 700 distance and 40 calories pass; the same with 100 distance fails. Any non-zero value with
     * zero steps fails.
     */
    private boolean checkData(int step, int calories, int stepDistance) {

        boolean isCorrect = true;

        float stepF = Float.valueOf(step);
        float caloriesF = Float.valueOf(calories);
        float stepDistanceF = Float.valueOf(stepDistance);
        if (step == 0 && calories == 0 && stepDistance == 0) {
            isCorrect = true;
        } else if (stepF * 0.3 <= stepDistanceF && stepF * 2.2 >= stepDistanceF &&
                caloriesF >= 0 && stepF / 1.5 >= caloriesF) {
            isCorrect = true;
        } else {
            isCorrect = false;
        }
        return isCorrect;
    }

    /**
     * Reads the fields of a day record with byteArrayToInt and turns every value at or above 65530
     * into 0, then checks plausibility and writes the day's row. isComplete is "1" for past days
     * and "0" for today.
     */
    private void saveRecord(byte[] data, String isComplete) {

        int step = FreebeeManager.byteArrayToInt(data, 4, 8);
        if (step >= 65530) {
            step = 0;
        }

        int calories = FreebeeManager.byteArrayToInt(data, 12, 16);
        if (calories >= 65530) {
            calories = 0;
        }

        int sleep = FreebeeManager.byteArrayToInt(data, 20, 24);
        if (sleep >= 65530) {
            sleep = 0;
        }

        int stepDistance = FreebeeManager.byteArrayToInt(data, 16, 20);
        if (stepDistance >= 65530) {
            stepDistance = 0;
        }

        int stepTime = FreebeeManager.byteArrayToInt(data, 8, 12);
        if (stepTime >= 65530) {
            stepTime = 0;
        }

        // For today's record ("0") this stays 0; the awake-data reply later in the same chain
        // overwrites recordAwakenedSleep for today. Example for past days: sleep 25000 and a read
        // value of 5000 store 20000, and a read value of 30000 stores 25000.
        int awakenedsleep = 0;

        if (isComplete.equals("1")) {
            // stored value is sleep minus awake time, capped at the total sleep
            awakenedsleep = FreebeeManager.byteArrayToInt(data, 24, 28);
            if (awakenedsleep >= 65530) {
                awakenedsleep = 0;
            }

            if (awakenedsleep > sleep) {
                awakenedsleep = sleep;
            } else {
                awakenedsleep = sleep - awakenedsleep;
            }
        }

        boolean checkDataCorrect = checkData(step, calories, stepDistance);

        // A rejected record is skipped, yet readApi still moves recordDate forward, so that day
        // keeps whatever row it had. On the third rejection in a row the step, calorie, distance
        // and step-time values are zeroed and written, while sleep keeps its read value.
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

        if (checkDataCorrect || checkDataFailCount == 3) {

            checkDataFailCount = 0;

            Log.i("readApi value", step + " " + calories + " " + sleep);

            MyDBHelper dbhelper = new MyDBHelper(SleepActivity2.this);
            SQLiteDatabase db = dbhelper.getWritableDatabase();

            // An existing row for the day is updated by its first _id; otherwise a full row is
            // inserted with every column that is not set from the record filled with "0".
            Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate =?", new String[]{getDateTimeString(recordDate)});

            Log.i("readApi value", "select _id from spectre_record where recordDate = " + getDateTimeString(recordDate));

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
     * Stores sleep and sleep minus awake time for recordDate; when awake time exceeds sleep, both
     * are stored as 0. Example: sleep 27000 and awake 3000 store 24000. Values at or above 65530
     * are read as 0 first.
     */
    private void saveAwakenedRecord(byte[] data, String isComplete) {
        int awakened = FreebeeManager.byteArrayToInt(data, 8, 12);
        int sleep = FreebeeManager.byteArrayToInt(data, 4, 8);
        if (awakened >= 65530) {
            awakened = 0;
        }

        if (sleep >= 65530) {
            sleep = 0;
        }

        if (awakened > sleep) {
            awakened = 0;
            sleep = 0;
        } else {
            awakened = sleep - awakened;
        }


        MyDBHelper dbhelper = new MyDBHelper(SleepActivity2.this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate =?", new String[]{getDateTimeString(recordDate)});

        ContentValues values = new ContentValues();
        // An existing row gets only the two sleep columns, so step and run values saved earlier in
        // the chain stay as they are.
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
     * Same limit, plausibility check and shared failure counter as saveRecord, but for the run
     * columns; on update, only the run columns and their completion flag change.
     */
    private void saveRunRecord(byte[] data, String isComplete) {
        int runStep = FreebeeManager.byteArrayToInt(data, 4, 8);
        if (runStep >= 65530) {
            runStep = 0;
        }

        int runTime = FreebeeManager.byteArrayToInt(data, 8, 12);
        if (runTime >= 65530) {
            runTime = 0;
        }

        int runDistance = FreebeeManager.byteArrayToInt(data, 12, 16);
        if (runDistance >= 65530) {
            runDistance = 0;
        }

        int runCalories = FreebeeManager.byteArrayToInt(data, 16, 20);
        if (runCalories >= 65530) {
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

        if (checkDataCorrect || checkDataFailCount == 3) {

            checkDataFailCount = 0;

            Log.i("readApi value run", runTime + " " + runDistance);

            MyDBHelper dbhelper = new MyDBHelper(SleepActivity2.this);
            SQLiteDatabase db = dbhelper.getWritableDatabase();

            Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate =?", new String[]{getDateTimeString(recordDate)});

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
     * A count of 24 or more is stored as 0; on update only the water count and its completion flag
     * change.
     */
    private void saveWaterRecordNow(byte[] data, String isComplete) {
        int water = FreebeeManager.byteArrayToInt(data, 4, 8);
        if (water >= 24) {
            water = 0;
        }

        Log.i("readApi water value ", "" + water);

        MyDBHelper dbhelper = new MyDBHelper(SleepActivity2.this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate =?", new String[]{getDateTimeString(recordDate)});

        Log.i("readApi value", "select _id from spectre_record where recordDate = " + getDateTimeString(recordDate));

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
     * Same as saveWaterRecordNow except that the count is read from the index range 4 to 6 instead
     * of 4 to 8.
     */
    private void saveWaterRecordDate(byte[] data, String isComplete) {
        int water = FreebeeManager.byteArrayToInt(data, 4, 6);
        if (water >= 24) {
            water = 0;
        }

        Log.i("readApi water value ", "" + water);

        MyDBHelper dbhelper = new MyDBHelper(SleepActivity2.this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate =?", new String[]{getDateTimeString(recordDate)});

        Log.i("readApi value", "select _id from spectre_record where recordDate = " + getDateTimeString(recordDate));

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
     * Ends every sync: disconnects, closes the HUD, stores the current time in seconds as
     * "LastRecordTime", resets the failure count and sends message 1 so onResume redraws the day
     * and restarts the label timer. The HUD must already exist, which ringHandler case 3 makes
     * sure of before any device command.
     */
    private void endConnectDevice() {
        if (freebeeManager != null)
            freebeeManager.disconnectDevice();
        if (kProgressHUD.isShowing())
            kProgressHUD.dismiss();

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
     * Fires five minutes after scanThread starts the scan and ends it if getDevice has not already
     * done so.
     */
    class ScanTimerTask extends java.util.TimerTask {
        @Override
        public void run() {
            stopScan();
        }
    }

    /**
     * Clears the previous results, makes this activity the callback of the shared manager and
     * drops any open connection before scanning, so scan results and the old link do not mix.
     */
    void startScan() {
        isScanning = true;

        listRowArray.clear();

        freebeeManager = FreebeeManager.getInstance(this);
        freebeeManager.setCallback(this);
        if (freebeeManager.isConnect())
            freebeeManager.disconnectDevice();
        freebeeManager.startScanRev();
    }

    /**
     * Cancels scanTimer as well, so it must only run after scanThread has created that timer.
     */
    void stopScan() {
        freebeeManager.stopScanRev();
        scanTimer.cancel();
        isScanning = false;
    }

    /**
     * Sets recordDate to the date of the first row, in _id order, whose given flag column is "0",
     * or to today's midnight when no such row exists. The column name is put into the SQL text, so
     * callers pass only fixed column names.
     */
    private void setLastIncompleteDate(String columName) {
        MyDBHelper dbhelper = new MyDBHelper(SleepActivity2.this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();

        Cursor cursor = db.rawQuery("select recordDate from spectre_record where " + columName + " =? order by _id", new String[]{"0"});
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
     * Requests the water count for recordDate with "3203", month+1 and day as two hex digits each,
     * and "5A"; no year is sent. Example: Calendar month index 0 becomes "01" and day 12 becomes
     * "0c".
     */
    private void getWaterRecord() {

        Calendar c = Calendar.getInstance();
        c.setTime(recordDate);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        String command = "3203" +
                String.format("%02x", month + 1) +
                String.format("%02x", day) + "5A";

        recordDate = c.getTime();

        freebeeManager.writeApi(freebeeManager.api_get_water_record_by_date, FreebeeManager.hexStringToByteArray(command));
    }

    private void getWaterRecordNow() {
        String command = "3102005A";

        freebeeManager.writeApi(freebeeManager.api_get_water_record_now, FreebeeManager.hexStringToByteArray(command));
        Log.i("ReordNowcommand", command);
    }

    /**
     * Same layout as getWaterRecord but with the "D303" prefix, asking for the step and sleep
     * record of recordDate.
     */
    private void getReord() {
        Calendar c = Calendar.getInstance();
        c.setTime(recordDate);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        String command = "D303" +
                String.format("%02x", month + 1) +
                String.format("%02x", day) + "5A";

        recordDate = c.getTime();

        freebeeManager.writeApi(freebeeManager.api_get_record_by_date, FreebeeManager.hexStringToByteArray(command));
        Log.i("Reordcommand", command);
    }

    /**
     * Fixed request for today's awake data; its reply goes to saveAwakenedRecord.
     */
    private void getAwakenedSleepNow() {
        String command = "C302005A";

        freebeeManager.writeApi(freebeeManager.api_get_awakened, FreebeeManager.hexStringToByteArray(command));
        Log.i("ReordNowcommand", command);
    }

    /**
     * Fixed request for today's step and sleep record, sent when recordDate has reached today.
     */
    private void getReordNow() {
        String command = "B002005A";

        freebeeManager.writeApi(freebeeManager.api_get_record_now, FreebeeManager.hexStringToByteArray(command));
        Log.i("ReordNowcommand", command);
    }

    /**
     * Same layout as getReord with the "D103" prefix, asking for the run record of recordDate.
     */
    private void getRunReord() {
        Calendar c = Calendar.getInstance();
        c.setTime(recordDate);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        String command = "D103" +
                String.format("%02x", month + 1) +
                String.format("%02x", day) + "5A";

        recordDate = c.getTime();

        freebeeManager.writeApi(freebeeManager.api_get_run_record_by_date, FreebeeManager.hexStringToByteArray(command));
    }

    /**
     * Fixed request for today's run record, the last run step before the awake data.
     */
    private void getRunReordNow() {
        String command = "B102005A";

        freebeeManager.writeApi(freebeeManager.api_get_run_record_now, FreebeeManager.hexStringToByteArray(command));
    }

    /**
     * Written with dashes, unlike the other commands, and passed as is to hexStringToByteArray.
     */
    private void getBattery() {

        String command = "42-01-5A";
        freebeeManager.writeApi(freebeeManager.api_get_battery, FreebeeManager.hexStringToByteArray(command));

    }

    /**
     * Returns null when the string does not match yyyy-MM-dd.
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

    /**
     * Waits 100 ms off the UI thread and then clicks refresh on it, giving one automatic retry
     * after the first noDevice; bluetoothFailcount is already 1 by then, so a second failure goes
     * to the alert and scan.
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
     * Creates scanTimer before startScan so that getDevice and stopScan always find a timer to
     * cancel; the task first fires after five minutes and repeats every five minutes.
     */
    public class scanThread implements Runnable {

        @Override
        public void run() {

            listRowArray.clear();
            scanTimer = new Timer();
            scanTimer.schedule(new ScanTimerTask(),
                    1000 * 60 * 5, 1000 * 60 * 5);
            startScan();
        }
    }

    /**
     * Runs on the Timer thread, so it only posts a message and leaves the view update to
     * checkHandler.
     */
    private class DataTask extends TimerTask {

        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            checkHandler.sendMessage(msg);
        }
    }

    /**
     * Created on the main thread during construction, so it runs on the UI looper. Shows how long
     * ago the last sync was, using the largest unit that fits. Example: 7300 seconds gives 7300 /
     * 3600 = 2 with the plural hour string; a quotient of 1 uses the singular string.
     */
    private Handler checkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                    lastDataBaseRecord = settings.getInt("LastRecordTime", 0);

                    Calendar timeC = Calendar.getInstance();
                    int timeNow = (int) (timeC.getTimeInMillis() / 1000);
                    int elapsed = timeNow - lastDataBaseRecord;
                    // With no stored sync the value is 0, so elapsed is the whole time since the
                    // epoch and the label shows that many days.
                    if (elapsed > 86400) {

                        // For German the update_time2 text comes before the number; other
                        // languages start with the number.
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            if (elapsed / 86400 == 1) {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + elapsed / 86400 + " " + getString(R.string.update_time_day));
                            } else {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + elapsed / 86400 + " " + getString(R.string.update_time_days));
                            }
                        } else {
                            if (elapsed / 86400 == 1) {
                                textViewUpdateDes.setText(elapsed / 86400 + " " + getString(R.string.update_time_day));
                            } else {
                                textViewUpdateDes.setText(elapsed / 86400 + " " + getString(R.string.update_time_days));
                            }
                        }
                    } else if (elapsed > 3600) {

                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            if (elapsed / 3600 == 1) {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + elapsed / 3600 + " " + getString(R.string.update_time_hour));
                            } else {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + elapsed / 3600 + " " + getString(R.string.update_time_hours));
                            }
                        } else {

                            if (elapsed / 3600 == 1) {
                                textViewUpdateDes.setText(elapsed / 3600 + " " + getString(R.string.update_time_hour));
                            } else {
                                textViewUpdateDes.setText(elapsed / 3600 + " " + getString(R.string.update_time_hours));
                            }
                        }
                    } else if (elapsed > 60) {

                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            if (elapsed / 60 == 1) {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + elapsed / 60 + " " + getString(R.string.update_time_min));
                            } else {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + elapsed / 60 + " " + getString(R.string.update_time_mins));
                            }
                        } else {

                            if (elapsed / 60 == 1) {
                                textViewUpdateDes.setText(elapsed / 60 + " " + getString(R.string.update_time_min));
                            } else {
                                textViewUpdateDes.setText(elapsed / 60 + " " + getString(R.string.update_time_mins));
                            }
                        }
                    } else if (elapsed > 0) {

                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            textViewUpdateDes.setText(getString(R.string.update_time2) + " " + 1 + " " + getString(R.string.update_time_min));
                        } else {
                            textViewUpdateDes.setText(1 + " " + getString(R.string.update_time_min));
                        }
                    } else {

                    }
                }

                break;
                default:
                    break;
            }
        }
    };

    /**
     * Empty marker event that asks for a new connect and sync.
     */
    public static class ShowActivityEvent {
    }

    /**
     * EventBus calls this on the posting thread by default, so the work is moved to ringHandler
     * message 3 on the main looper. An active scan is stopped first so connecting does not overlap
     * with scanning.
     */
    @Subscribe
    public void onEvent(ShowActivityEvent eventId) {

        today = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        today = c.getTime();
        if (isScanning)
            stopScan();
        Message msg = new Message();
        msg.what = 3;
        ringHandler.sendMessage(msg);
    }

    /**
     * Empty marker event posted once the battery level has been stored.
     */
    public static class BatteryEvent {
    }

    /**
     * Message 1 redraws through onResume, 2 replaces the progress HUD, 3 connects or disconnects,
     * 4 handles a device that could not be found.
     */
    private Handler ringHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:

                    onResume();
                    break;
                case 2:

                    if (kProgressHUD.isShowing()) kProgressHUD.dismiss();

                    kProgressHUD = KProgressHUD.create(SleepActivity2.this)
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
                    freebeeManager = FreebeeManager.getInstance(SleepActivity2.this);
                    // When a connection is already open, this message only disconnects, so a
                    // refresh during a sync ends that connection.
                    if (!freebeeManager.isConnect()) {

                        kProgressHUD = KProgressHUD.create(SleepActivity2.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("")
                                .setDetailsLabel(getString(R.string.loading))
                                .setCancellable(true)
                                .setWindowColor(getResources().getColor(R.color.dialog_background))
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f);
                        kProgressHUD.show();

                        // Expects a spectre_user row for userId and a spectre_device row for its
                        // device id; the MAC read here is the address getDevice and retrieveDevice
                        // look for.
                        MyDBHelper dbhelper = new MyDBHelper(SleepActivity2.this);
                        SQLiteDatabase db = dbhelper.getReadableDatabase();
                        Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{userId + ""});
                        cursor.moveToFirst();
                        String deviceIdString = cursor.getString(0);
                        deviceId = Long.valueOf(deviceIdString);
                        cursor.close();
                        cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{deviceIdString + ""});
                        cursor.moveToFirst();
                        String deviceMac = cursor.getString(0);
                        db.close();
                        dbhelper.close();
                        cursor.close();

                        // A device found by scan is connected directly; otherwise the stored MAC
                        // is passed to retrieveDevice, whose failure comes back as noDevice.
                        if (isFindingBluetoothDevice) {
                            freebeeManager.setCallback(SleepActivity2.this);
                            freebeeManager.connectDevice2(bleFindDevice);
                        } else {
                            targetDevice = deviceMac;
                            freebeeManager.setCallback(SleepActivity2.this);
                            freebeeManager.retrieveDevice(deviceMac);
                        }
                    } else {
                        freebeeManager.disconnectDevice();
                    }
                    break;
                case 4:
                    // On a repeated failure the counter resets, an alert is shown and a
                    // five-minute scan starts on a new thread; getDevice dismisses the alert if
                    // the device turns up. On the first failure only the retry through bluetoothRe
                    // runs.
                    if (bluetoothFailcount != 0) {
                        if (kProgressHUD.isShowing()) kProgressHUD.dismiss();
                        bluetoothFailcount = 0;
                        alertView = new AlertView(
                                getString(R.string.notice),
                                getString(R.string.no_device_find),
                                null,
                                new String[]{getString(R.string.confirm)},
                                null,
                                SleepActivity2.this,
                                AlertView.Style.Alert,
                                null);

                        alertView.show();
                        scanT = new Thread(new scanThread());
                        scanT.start();
                    } else {
                        if (kProgressHUD.isShowing()) kProgressHUD.dismiss();
                        bluetoothFailcount++;
                        new Thread(new bluetoothRe()).start();
                    }
                    break;
                default:
                    break;
            }
        }
    };
}

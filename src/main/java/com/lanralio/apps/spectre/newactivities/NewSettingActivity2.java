/*
 * Lets the user edit the wearable's settings (sleep hours, units, walking and running stride, step
 * and run goals, the special mode and two activity windows), then writes them to the paired device
 * before saving them locally. Sub-screens return values through onActivityResult into fields. The
 * confirm tap looks up the device MAC in SQLite and connects through FreebeeManager. The device
 * callbacks then chain the writes, each reply triggering the next: deviceReady sends the first
 * window, and readApi sends the second window, the strides, the sleep hours and the special flag.
 * Preferences and the user row are written only when that chain ends, in loadingHandler case 2,
 * which also closes the screen; a failed lookup retries once, then falls back to a five-minute
 * scan.
 */
package com.lanralio.apps.spectre.newactivities;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bigkoo.alertview.AlertView;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.utilities.MyDBHelper;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class NewSettingActivity2 extends AppCompatActivity  implements FreebeeManager.FreebeeManagerCallback{

    ImageView imageViewMenu, imageViewConfirm;
    TextView child_sleep_habit,textViewSleepDes,textViewUnit,textViewStep,textViewRunLength, textViewStepGoal,textViewRunGoal;
    ImageView group_indicator_unit,group_indicator_RunLength,group_indicator_step, group_indicator_StepGoal,group_indicator_RunGoal;

    ToggleButton switchSleep;
    /**
     * 1 when the sleep switch is on and 0 when off; it selects the flag byte of the sleep command
     * in readApi.
     */
    int sleepTimeCount=1;
    int startSleepHour=21,endSleepHour=9;
    /**
     * unit 0 means kg/cm and anything else lbs/feet. check_stride and check_run_stride are 1 when
     * the default stride is used; then stride and run_stride are not sent.
     */
    int unit = 0,stride = 100,check_stride=1,run_stride = 100,check_run_stride=1;

    FreebeeManager freebeeManager;
    int timeCount=0;
    /**
     * timeCount is the number of activity windows turned on (0, 1 or 2); window 0 is
     * startHour0..endHour0 and window 1 is startHour1..endHour1.
     */
    int startHour0=9,startHour1=9,endHour0=21,endHour1=21;
    /**
     * Counts lookup failures since the last success. It is 0 before the first failure, and a
     * second failure switches to scanning.
     */
    int bluetoothFailcount=0;
    /**
     * MAC read at confirm time, so the retry in loadingHandler case 3 can call retrieveDevice
     * again without another database query.
     */
    String retryMac = "";
    KProgressHUD kProgressHUD;
    String product = "";

    /**
     * Address that getDevice compares scan results against; it is only set by the confirm branch
     * that looks the device up by MAC.
     */
    String targetDevice = "";
    boolean isScanning=false;
    Timer scanTimer;
    Thread scanT;

    /**
     * Every device reported during a scan is appended here; scanThread and startScan clear it
     * before a new scan.
     */
    ArrayList<BluetoothDevice> listRowArray = new ArrayList<>();
    /**
     * True once a scan has matched targetDevice and until deviceReady runs. While it is set,
     * confirm reconnects to bleFindDevice instead of looking the MAC up again.
     */
    boolean isFindingBluetoothDevice = false;
    BluetoothDevice bleFindDevice = null;
    AlertDialog alertDialog;
    AlertView alertView;

    private int stepGoal = 8;
    int runM_or_runD = 0;
    int runMGoal = 5;
    int runDGoal = 9;
    RelativeLayout relativeLayoutSp;
    ImageView group_indicator_Special;
    TextView textViewSpecial;
    int special = 0;
    /**
     * Set in onCreate for older watch versions (see checkOBOE); it hides the special row and makes
     * readApi finish right after the sleep write, skipping the special command.
     */
    Boolean isDisable = false;
    RelativeLayout relativeLayoutMoving0, relativeLayoutMoving1;

    /**
     * Goal screens save their own values; onResume re-reads STEPGOAL and the run goals from
     * preferences when the user comes back.
     */
    View.OnClickListener clickStepGoal = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each listener stops a running scan first, so the scan and its timer don't keep
            // running after the user moves to another screen or leaves.
            if (isScanning) {
                stopScan();
            }
            Intent intent = new Intent(NewSettingActivity2.this, StepSettingActivity.class);
            startActivity(intent);
        }
    };

    View.OnClickListener clickRunGoal = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isScanning) {
                stopScan();
            }
            Intent intent = new Intent(NewSettingActivity2.this, RunSettingActivity.class);
            startActivity(intent);
        }
    };

    CompoundButton.OnCheckedChangeListener sleepSwitchClickListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isScanning) {
                stopScan();
            }
            // Only the field changes here; the new value reaches the device and preferences when
            // confirm runs the write chain.
            if(isChecked){
                sleepTimeCount = 1;
            }else{
                sleepTimeCount = 0;
            }
        }
    };

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isScanning) {
                stopScan();
            }
            finish();
        }
    };

    View.OnClickListener sleepClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isScanning) {
                stopScan();
            }
            Intent intent = new Intent(NewSettingActivity2.this, SleepHabitActivity.class);
            // The request codes tell the results apart in onActivityResult: 666 sleep, 888 unit,
            // 999 walking stride, 777 running stride, 555 special.
            startActivityForResult(intent,666);
        }
    };

    View.OnClickListener unitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isScanning) {
                stopScan();
            }
            Intent intent = new Intent(NewSettingActivity2.this, UnitActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putInt("unit", unit);
            intent.putExtras(mBundle);
            startActivityForResult(intent,888);
        }
    };

    View.OnClickListener stepLengthClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isScanning) {
                stopScan();
            }
            Intent intent = new Intent(NewSettingActivity2.this, StepLengthActivity.class);
            startActivityForResult(intent,999);
        }
    };

    View.OnClickListener runLengthClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isScanning) {
                stopScan();
            }
            Intent intent = new Intent(NewSettingActivity2.this, RunLengthActivity.class);
            startActivityForResult(intent,777);
        }
    };

    View.OnClickListener specialClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isScanning) {
                stopScan();
            }
            Intent intent = new Intent(NewSettingActivity2.this, SpecialActivity.class);
            Bundle mBundle  = new Bundle();
            mBundle.putInt("special", special);
            intent.putExtras(mBundle);
            startActivityForResult(intent, 555);
        }
    };

    View.OnClickListener movingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isScanning) {
                stopScan();
            }
            // The same listener serves both rows. The first row gives 0 and request code 440, and
            // any other view gives 1 and code 441.
            int moving = v == relativeLayoutMoving0 ? 0 : 1;
            Intent intent = new Intent(NewSettingActivity2.this, MovingActivity.class);
            Bundle mBundle  = new Bundle();
            mBundle.putInt("moving", moving);
            intent.putExtras(mBundle);
            startActivityForResult(intent, 440 + moving);
        }
    };

    View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            // A missing USERID gives 0, which is then used as the row id in the query below.
            long userId = settings.getLong("USERID",0);
            // readApi sends the second activity window with the hours stored here, not the fields.
            settings.edit().putInt("StartHour1", startHour1).putInt("EndHour1", endHour1).commit();
            // database handler
            Message msg= new Message();
            // what 1 shows the loading HUD; the connection runs while it is visible.
            msg.what=1;
            loadingHandler.sendMessage(msg);
            MyDBHelper dbhelper = new MyDBHelper(NewSettingActivity2.this);
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            // Two lookups: the user row gives the device row id, and that row gives the MAC.
            // moveToFirst is not checked, so an empty result makes getString throw.
            Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{"" + userId});
            cursor.moveToFirst();
            String deviceIdString = cursor.getString(0);
            // fails early if the stored device id is not numeric
            Long.valueOf(deviceIdString);
            cursor.close();
            cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{"" + deviceIdString});
            cursor.moveToFirst();
            String deviceMac = cursor.getString(0);
            dbhelper.close();
            db.close();
            cursor.close();
            retryMac = deviceMac;
            // check if finding
            if(isFindingBluetoothDevice){
                freebeeManager.setCallback(NewSettingActivity2.this);
                freebeeManager.connectDevice2(bleFindDevice);
            }else{
                targetDevice = deviceMac;
                freebeeManager = FreebeeManager.getInstance(NewSettingActivity2.this);
                freebeeManager.setCallback(NewSettingActivity2.this);
                // Disconnecting first means retrieveDevice starts from a fresh connection; success
                // later arrives as deviceReady, failure as noDevice.
                freebeeManager.disconnectDevice();
                freebeeManager.retrieveDevice(deviceMac);
            }
        }
    };

    /**
     * The Bluetooth callbacks post here instead of touching views themselves: 1 shows the HUD, 2
     * saves and closes, 3 handles a failed lookup. new Handler() binds to the looper of the thread
     * that builds the activity.
     */
    private Handler loadingHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // show loading
                    if (kProgressHUD != null) {
                        // Any previous HUD is dismissed before a new one is created, so repeated
                        // confirms or scan matches leave only one spinner on screen.
                        kProgressHUD.dismiss();
                    }
                    kProgressHUD = KProgressHUD.create(NewSettingActivity2.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("")
                            .setDetailsLabel(getString(R.string.loading))
                            .setCancellable(true)
                            .setWindowColor(getResources().getColor(R.color.dialog_background))
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f);
                    kProgressHUD.show();
                    break;
                // Reached only when readApi ends the write chain, so the settings are stored only
                // after the device has taken them.
                case 2:
                    // dismiss loading
                    if (kProgressHUD != null) {
                        kProgressHUD.dismiss();
                    }
                    bluetoothFailcount=0;
                    SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                    // Two separate commits: the activity windows, then the sleep, running-stride
                    // and special values.
                    settings.edit().putInt("TimeCount", timeCount)
                            .putInt("StartHour0", startHour0)
                            .putInt("EndHour0", endHour0)
                            .putInt("StartHour1", startHour1)
                            .putInt("EndHour1", endHour1)
                            .commit();
                    settings.edit().putInt("SleepTimeCount", sleepTimeCount)
                            .putInt("StartSleepHour", startSleepHour)
                            .putInt("EndSleepHour", endSleepHour)
                            .putInt("run_stride",run_stride)
                            .putInt("check_run_stride",check_run_stride)
                            .putInt("special",special)
                            .commit();

                    long userId = settings.getLong("USERID",0);
                    MyDBHelper dbhelper = new MyDBHelper(NewSettingActivity2.this);
                    SQLiteDatabase db = dbhelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    // Unit and walking stride live in the spectre_user row as strings, the same
                    // way onCreate reads them back with Integer.valueOf.
                    values.put("units", "" + unit);
                    values.put("stride", "" +stride);
                    values.put("stride_default","" +check_stride);
                    db.update("spectre_user", values, "_id=" + userId, null);
                    db.close();
                    dbhelper.close();
                    finish();
                    break;
                // Case 3 comes from noDevice. A first failure retries the same MAC and sets the
                // count to 1. A second failure shows a notice, resets the count and starts a scan.
                // It then falls into default, which only breaks.
                case 3:
                    // bluetooth fail,try again
                    if(bluetoothFailcount!=0){
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        alertView = new AlertView(getString(R.string.notice),
                                getString(R.string.no_device_find),
                                null,
                                new String[]{getString(R.string.confirm)},
                                null,
                                NewSettingActivity2.this,
                                AlertView.Style.Alert, null);
                        alertView.show();
                        bluetoothFailcount=0;
                        // The scan runs on its own thread. It ends either through getDevice
                        // matching targetDevice or when ScanTimerTask fires after five minutes.
                        scanT = new Thread(new scanThread());
                        scanT.start();
                    }else{
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        bluetoothFailcount++;
                        freebeeManager = FreebeeManager.getInstance(NewSettingActivity2.this);
                        freebeeManager.setCallback(NewSettingActivity2.this);
                        freebeeManager.disconnectDevice();
                        freebeeManager.retrieveDevice(retryMac);
                    }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_setting2);

        System.gc();
        System.gc();
        Runtime.getRuntime().gc();

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);
        imageViewConfirm = (ImageView) findViewById(R.id.imageViewConfirm);
        imageViewConfirm.setOnClickListener(confirmClickListener);

        child_sleep_habit = (TextView) findViewById(R.id.child_sleep_habit);
        switchSleep = (ToggleButton) findViewById(R.id.switchSleep);
        textViewSleepDes= (TextView) findViewById(R.id.textViewSleepDes);
        textViewUnit = (TextView) findViewById(R.id.textViewUnit);
        group_indicator_unit = (ImageView) findViewById(R.id.group_indicator_unit);

        textViewStep  = (TextView) findViewById(R.id.textViewStep);
        group_indicator_step = (ImageView) findViewById(R.id.group_indicator_step);
        child_sleep_habit.setOnClickListener(sleepClickListener);
        group_indicator_unit.setOnClickListener(unitClickListener);
        group_indicator_step.setOnClickListener(stepLengthClickListener);

        SharedPreferences settings = this.getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        long userId = settings.getLong("USERID", 0);
        // database handler
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        // Only columns 3 (units), 6 (stride) and 7 (stride_default) are read. Integer.valueOf
        // throws if one of them is null or not numeric.
        Cursor cursor = db.rawQuery("select userName,gender,birth,units,height,weight,stride,stride_default from spectre_user where _id =?", new String[]{"" + userId});
        cursor.moveToFirst();
        unit=Integer.valueOf(cursor.getString(3));
        stride = Integer.valueOf(cursor.getString(6));
        // A stored stride of 0 shows and sends as 100 instead.
        if(stride == 0){
            stride = 100;
        }
        check_stride = Integer.valueOf(cursor.getString(7));
        cursor.close();
        db.close();
        dbhelper.close();

        // These keys are the ones loadingHandler case 2 writes. The second arguments are the
        // defaults used before the first save.
        run_stride = settings.getInt("run_stride",100);
        check_run_stride = settings.getInt("check_run_stride",1);
        sleepTimeCount = settings.getInt("SleepTimeCount", 1);
        startSleepHour = settings.getInt("StartSleepHour", 21);
        endSleepHour = settings.getInt("EndSleepHour", 9);
        timeCount = settings.getInt("TimeCount", 0);
        startHour0 = settings.getInt("StartHour0", 9);
        endHour0 = settings.getInt("EndHour0", 21);
        startHour1 = settings.getInt("StartHour1", 9);
        endHour1 = settings.getInt("EndHour1", 21);

        // %2d pads single digits with a space. With the defaults 21 and 9 the text is "21:00 -
        // 9:00".
        child_sleep_habit.setText(String.format("%2d:00 - %2d:00", startSleepHour, endSleepHour));
        boolean isSleep =true;
        if (sleepTimeCount == 0) {
            isSleep = false;
        } else {
            isSleep = true;
        }

        switchSleep.setChecked(isSleep);
        switchSleep.setOnCheckedChangeListener(sleepSwitchClickListener);

        String product = settings.getString("Product", "Basic");
        Log.i("language:", Locale.getDefault().getLanguage());
        if(product.equals("Basic")){
            Spannable sp = new SpannableString(getResources().getString(R.string.sleep_habit_des));
            // The spans colour fixed character ranges of the resource text. The ranges depend on
            // each resource and locale, so they must stay within the length of that text.
            sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)),8,11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)),51,53, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textViewSleepDes.setText(sp);
        }else{
            // The simplified-Chinese text (language zh, country CN) needs different span offsets
            // from the other languages.
            if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")){
                Spannable sp = new SpannableString(getResources().getString(R.string.sleep_habit_des_rev_ips));
                sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)),3,4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)),13,14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textViewSleepDes.setText(sp);
            }else{
                Spannable sp = new SpannableString(getResources().getString(R.string.sleep_habit_des_rev_ips));
                sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)),8,11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)),38,40, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textViewSleepDes.setText(sp);
            }
        }


        if(unit==0){
            textViewUnit.setText(getString(R.string.kg)+" / "+getString(R.string.cm));
        }else {
            textViewUnit.setText(getString(R.string.lbs)+" / "+getString(R.string.feet));
        }

        if(check_stride==1){
            textViewStep.setText(getString(R.string.register_stride_default));
        }else{
            textViewStep.setText(stride+getString(R.string.cm));
        }

        textViewRunLength = (TextView) findViewById(R.id.textViewRunLength);
        if(check_run_stride==1){
            textViewRunLength.setText(getString(R.string.register_stride_default));
        }else{
            textViewRunLength.setText(run_stride+getString(R.string.cm));
        }
        group_indicator_RunLength = (ImageView) findViewById(R.id.group_indicator_RunLength);
        group_indicator_RunLength.setOnClickListener(runLengthClickListener);

        textViewStepGoal = (TextView) findViewById(R.id.textViewStepGoal);
        group_indicator_StepGoal = (ImageView) findViewById(R.id.group_indicator_StepGoal);
        group_indicator_StepGoal.setOnClickListener(clickStepGoal);

        stepGoal = settings.getInt("STEPGOAL", 7);
        // The stored goal is an index. The shown count is (index+1)*1000, so the default 7 shows
        // "8000s".
        textViewStepGoal.setText((stepGoal+1)*1000+"s");

        textViewRunGoal = (TextView) findViewById(R.id.textViewRunGoal);
        group_indicator_RunGoal = (ImageView) findViewById(R.id.group_indicator_RunGoal);
        group_indicator_RunGoal.setOnClickListener(clickRunGoal);

        runM_or_runD = settings.getInt("runM_or_runD", 0);
        runMGoal = settings.getInt("RUNMGOAL", 5);
        runDGoal = settings.getInt("RUNDGOAL", 9);
        // runM_or_runD 0 shows a time goal of (runMGoal+1)*5, so the default 5 shows 30. Otherwise
        // it shows a distance of (runDGoal+1)*0.5 as a double, so the default 9 shows "5.0"
        // followed by the km string.
        if(runM_or_runD==0) {
            if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")){
                textViewRunGoal.setText((runMGoal+1)*5+getString(R.string.min));
            }else{
                textViewRunGoal.setText((runMGoal+1)*5+getString(R.string.run_goal_min));
            }
        }else{
            textViewRunGoal.setText((runDGoal+1)*0.5+getString(R.string.km));
        }

        group_indicator_Special = (ImageView) findViewById(R.id.group_indicator_Special);
        group_indicator_Special.setOnClickListener(specialClickListener);

        special = settings.getInt("special",special);
        textViewSpecial = (TextView) findViewById(R.id.textViewSpecial);
        if(special==0){
            textViewSpecial.setText(getString(R.string.special_step));
        }else{
            textViewSpecial.setText(getString(R.string.special_time));
        }


        // A missing version defaults to the boundary value itself, which checkOBOE treats as not
        // older, so the special row stays visible.
        String watchversion = settings.getString("watchversion","SOLO-V03B");
        if(checkOBOE(watchversion)){
            isDisable = true;
        }

        relativeLayoutSp = (RelativeLayout) findViewById(R.id.relativeLayoutSp);
        relativeLayoutMoving0 = (RelativeLayout) findViewById(R.id.relativeLayoutMoving0);
        relativeLayoutMoving0.setOnClickListener(movingClickListener);
        relativeLayoutMoving1 = (RelativeLayout) findViewById(R.id.relativeLayoutMoving1);
        relativeLayoutMoving1.setOnClickListener(movingClickListener);
        if(isDisable){
            relativeLayoutSp.setVisibility(View.GONE);
        }
    }

    /**
     * Compares both strings in lower case and returns true only when watchVersion sorts strictly
     * before the boundary. "solo-v02a" gives true, while "SOLO-V03B" (equal) and "solo-v04a" give
     * false.
     */
    private boolean checkOBOE(String watchVersion){
        int compare =  watchVersion.toLowerCase().compareTo("SOLO-V03B".toLowerCase());
        return compare != 0 && compare <= 0;

    }
    /**
     * Repeats the goal display from onCreate because StepSettingActivity and RunSettingActivity
     * are started without a result and save straight to preferences.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        stepGoal = settings.getInt("STEPGOAL", 7);
        textViewStepGoal.setText((stepGoal+1)*1000+"s");
        runM_or_runD = settings.getInt("runM_or_runD", 0);
        runMGoal = settings.getInt("RUNMGOAL", 5);
        runDGoal = settings.getInt("RUNDGOAL", 9);
        if(runM_or_runD==0) {
            if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")){
                textViewRunGoal.setText((runMGoal+1)*5+getString(R.string.min));
            }else{
                textViewRunGoal.setText((runMGoal+1)*5+getString(R.string.run_goal_min));
            }
        }else{
            textViewRunGoal.setText((runDGoal+1)*0.5+getString(R.string.km));
        }
    }

    /**
     * Request codes are 666 sleep hours, 888 unit, 999 walking stride, 777 running stride, 555
     * special and 440/441 the activity windows. A cancelled result keeps the current values.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 666){
                startSleepHour = data.getExtras().getInt("StartSleepHour", startSleepHour);
                endSleepHour = data.getExtras().getInt("EndSleepHour", endSleepHour);
                child_sleep_habit.setText(String.format("%2d:00 - %2d:00", startSleepHour, endSleepHour));
                // The sleep screen returns only hours; the switch is set again from the unchanged
                // sleepTimeCount.
                boolean isSleep =true;
                if (sleepTimeCount == 0) {
                    isSleep = false;
                } else {
                    isSleep = true;
                }
                switchSleep.setChecked(isSleep);
            }else if(requestCode == 888){
                unit = data.getExtras().getInt("unit",unit);
                if(unit==0){
                    textViewUnit.setText(getString(R.string.kg)+" / "+getString(R.string.cm));
                }else {
                    textViewUnit.setText(getString(R.string.lbs)+" / "+getString(R.string.feet));
                }
            }else if(requestCode == 999){
                stride = data.getExtras().getInt("stride",stride);
                check_stride = data.getExtras().getInt("check_stride",check_stride);
                if(check_stride==1){
                    textViewStep.setText(getString(R.string.register_stride_default));
                }else{
                    textViewStep.setText(stride+getString(R.string.cm));
                }
            }else if(requestCode == 777){
                run_stride = data.getExtras().getInt("run_stride",run_stride);
                check_run_stride = data.getExtras().getInt("check_run_stride",check_run_stride);
                if(check_run_stride==1){
                    textViewRunLength.setText(getString(R.string.register_stride_default));
                }else{
                    textViewRunLength.setText(run_stride+getString(R.string.cm));
                }
            }else if(requestCode == 555){
                special = data.getExtras().getInt("special",special);
                if(special==0){
                    textViewSpecial.setText(getString(R.string.special_step));
                }else{
                    textViewSpecial.setText(getString(R.string.special_time));
                }
            }else if(requestCode == 440){
                // A window set here is turned on; timeCount counts the windows the frames turn on.
                startHour0 = data.getExtras().getInt("StartHour", startHour0);
                endHour0 = data.getExtras().getInt("EndHour", endHour0);
                // max keeps a count of 2 set earlier through 441 from dropping back to 1.
                timeCount = Math.max(timeCount, 1);
            }else if(requestCode == 441){
                // timeCount 2 turns on both windows.
                startHour1 = data.getExtras().getInt("StartHour", startHour1);
                endHour1 = data.getExtras().getInt("EndHour", endHour1);
                timeCount = 2;
            }
        }
    }

    @Override
    public void getDevice(BluetoothDevice device) {
        listRowArray.add(device);
        if (device.getAddress().equals(targetDevice)) {
            stopScan();
            scanTimer.cancel();
            if (alertView != null) {
                if (alertView.isShowing()) alertView.dismiss();
            }
            // show loading
            Message msg= new Message();
            msg.what=1;
            loadingHandler.sendMessage(msg);
            // Marks the found device so that a later confirm tap connects to it directly;
            // deviceReady clears the mark.
            isFindingBluetoothDevice = true;
            bleFindDevice = device;
            freebeeManager.setCallback(this);
            freebeeManager.connectDevice2(bleFindDevice);
        }
    }

    @Override
    public void deviceReady() {
        isFindingBluetoothDevice = false;
        String command="";
        // The flag byte is 01 when at least one window is on and 00 otherwise; the constant drops
        // by one with it (107+8 instead of 108+8).
        if(timeCount>=1){
            // %02x gives two hex digits only for values 0..255, which the hours stay within.
            command = "6C0701"+ String.format("%02x", startHour0)+ "00"+ String.format("%02x", endHour0)+"00"
                    +String.format("%02x", (108+8+startHour0+endHour0)%256)+"5A";
            freebeeManager.writeApi(FreebeeManager.api_set_time_1, FreebeeManager.hexStringToByteArray(command));
        }else{
            command = "6C0700"+ String.format("%02x", startHour0)+ "00"+ String.format("%02x", endHour0)+"00"
                    +String.format("%02x", (107+8+startHour0+endHour0)%256)+"5A";
            freebeeManager.writeApi(FreebeeManager.api_set_time_1, FreebeeManager.hexStringToByteArray(command));
        }
    }

    @Override
    public void noDevice() {
        // Hands the failure to loadingHandler case 3, which decides between retrying the MAC and
        // scanning.
        Message msg=new Message();
        msg.what=3;
        loadingHandler.sendMessage(msg);
    }

    @Override
    public void readApi(int apiCode, byte[] data) {
        String command="";
        Log.i("readApiNewSetting", FreebeeManager.byteArrayToHexString(data));
        if (apiCode == FreebeeManager.api_set_time_1) {
            SharedPreferences settings =getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            int startHour1 = settings.getInt("StartHour1", 9);
            int endHour1 = settings.getInt("EndHour1", 21);
            // Window 1 is on only when both windows are on (timeCount 2). Checksum with flag 01:
            // 0x6D+0x07+0x01 = 117 = 108+9.
            if(timeCount>=2){
                command = "6D0701"+ String.format("%02x", startHour1)+ "00"+ String.format("%02x", endHour1)+"00"
                        +String.format("%02x", (108+9+startHour1+endHour1)%256)+"5A";
                freebeeManager.writeApi(FreebeeManager.api_set_time_2, FreebeeManager.hexStringToByteArray(command));
            }else{
                command = "6D0700"+ String.format("%02x", startHour1)+ "00"+ String.format("%02x", endHour1)+"00"
                        +String.format("%02x", (108+8+startHour1+endHour1)%256)+"5A";
                freebeeManager.writeApi(FreebeeManager.api_set_time_2, FreebeeManager.hexStringToByteArray(command));
            }
        } else if (apiCode == FreebeeManager.api_set_time_2) {
            Log.i("api_set_stride",check_stride+":"+stride+" "+check_run_stride+":"+run_stride);
            // Four cases by which strides are custom. The third byte has bit 0x02 for a custom
            // walking stride and 0x20 for a custom running stride; a default stride is sent as 00.
            // Both custom give 0x22, and the checksum 174+5+34 = 213 = 99+114, plus both strides.
            if(check_stride==1&&check_run_stride==1){
                command = "AE05000000B35A";
                freebeeManager.writeApi(FreebeeManager.api_set_stride, FreebeeManager.hexStringToByteArray(command));
            }else if(check_stride==0&&check_run_stride==1){
                // Walking stride only: 0xAE+0x05+0x02 = 181 = 99+82. A stride of 100 gives 281,
                // which mod 256 is 25, written as 19.
                command = "AE050200"+ String.format("%02x", stride)+String.format("%02x", (99+82+stride+0)%256)+"5A";
                Log.i("debug_stride",command);
                freebeeManager.writeApi(FreebeeManager.api_set_stride, FreebeeManager.hexStringToByteArray(command));
            }else if(check_stride==1&&check_run_stride==0) {
                command = "AE0520"+ String.format("%02x", run_stride)+"00"+String.format("%02x", (99+112+run_stride+0)%256)+"5A";
                Log.i("debug_stride",command);
                freebeeManager.writeApi(FreebeeManager.api_set_stride, FreebeeManager.hexStringToByteArray(command));
            }else{
                // Strides go into the %02x slots as two hex digits, so they are expected in 0..255
                // cm to keep the command length fixed.
                command = "AE0522"+ String.format("%02x", run_stride)+String.format("%02x", stride)+String.format("%02x", (99+114+run_stride+stride)%256)+"5A";
                Log.i("debug_stride",command);
                freebeeManager.writeApi(FreebeeManager.api_set_stride, FreebeeManager.hexStringToByteArray(command));
            }
        } else if (apiCode == FreebeeManager.api_set_stride) {
            Log.i("api_set_stride", FreebeeManager.byteArrayToHexString(data));
            // The sleep flag byte is 01 when the switch is on. Checksum 0xC6+0x07+0x01 = 206 =
            // 198+8; with the defaults 21 and 9, 236 is written as EC.
            if (sleepTimeCount == 1) {
                command = "C60701"+ String.format("%02x", startSleepHour)+ "00"+ String.format("%02x", endSleepHour)+"00"
                        +String.format("%02x", (198+8+startSleepHour+endSleepHour)%256)+"5A";
                freebeeManager.writeApi(FreebeeManager.api_set_sleep, FreebeeManager.hexStringToByteArray(command));
            } else {
                command = "C60700"+ String.format("%02x", startSleepHour)+ "00"+ String.format("%02x", endSleepHour)+"00"
                            +String.format("%02x", (197+8+startSleepHour+endSleepHour)%256)+"5A";
                freebeeManager.writeApi(FreebeeManager.api_set_sleep, FreebeeManager.hexStringToByteArray(command));
            }
        } else if (apiCode == FreebeeManager.api_set_sleep) {
            // Older watches skip the special command and finish here; disconnecting before message
            // 2 releases the device before the screen closes.
            if(isDisable){
                freebeeManager.disconnectDevice();
                Message msg = new Message();
                msg.what = 2;
                loadingHandler.sendMessage(msg);
            }else{
                // Both special commands are fixed; their checksums 36 and 37 follow the same sum
                // rule (0x31+0x04+0x01+flag).
                if(special==0){
                    command = "31040100365A";
                    freebeeManager.writeApi(FreebeeManager.api_set_special, FreebeeManager.hexStringToByteArray(command));
                }else{
                    command = "31040101375A";
                    freebeeManager.writeApi(FreebeeManager.api_set_special, FreebeeManager.hexStringToByteArray(command));
                }
            }

        }else{
            freebeeManager.disconnectDevice();
            Message msg = new Message();
            msg.what = 2;
            loadingHandler.sendMessage(msg);
        }
    }


    /**
     * Runs a scan off the main thread. The timer fires after 300000 ms (five minutes) and every
     * five minutes after that, and each run stops the scan.
     */
    public class scanThread implements Runnable {

        @Override
        public void run() {
            listRowArray.clear();
            scanTimer = new Timer();
            scanTimer.schedule(new ScanTimerTask(), 300000, 300000);
            startScan();
        }
    }

    /**
     * Any open connection is dropped before scanning; matches come back through getDevice because
     * this activity is set as the callback.
     */
    void startScan() {
        isScanning = true;
        listRowArray.clear();
        freebeeManager = FreebeeManager.getInstance(NewSettingActivity2.this);
        freebeeManager.setCallback(this);
        if (freebeeManager.isConnect()) {
            freebeeManager.disconnectDevice();
        }
        freebeeManager.startScanRev();
    }

    /**
     * Called from the listeners, from getDevice on a match and from the timer. It cancels the
     * timer so no later tick stops a new scan.
     */
    void stopScan() {
        freebeeManager.stopScanRev();
        scanTimer.cancel();
        isScanning = false;
    }

    class ScanTimerTask extends TimerTask {

        @Override
        public void run() {
            stopScan();
        }
    }

    @Override
    public void onBackPressed() {
        // A second back press within three seconds sends the task to the background instead of
        // finishing the activity; the first press only shows a hint and arms the exit flag.
        if (exit) {
            this.moveTaskToBack(true);
        } else {
            Toast.makeText(this, R.string.press_back, Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);
        }
    }

    /**
     * Armed by the first back press and cleared by the delayed runnable after 3000 ms.
     */
    private boolean exit = false;
}

/*
 * Lets the user pick an alarm time, a set of weekdays and a repeat flag, and writes them to a
 * Bluetooth device, saving them locally only after the device replies. onResume loads the saved
 * choices from the "SPECTRE" preferences, and the day buttons, time picker and repeat toggle keep
 * the fields in step with the screen. Tapping set looks up the user's device address in the local
 * database and asks FreebeeManager to retrieve it. The manager reports back through the callback
 * methods here, which post numbered messages to ringHandler on the main looper: 1 shows a spinner,
 * 2 saves and closes, and 3 retries once and then falls back to a timed scan.
 */
package com.lanralio.apps.spectre.newactivities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.utilities.MyDBHelper;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself with FreebeeManager.setCallback before each retrieve, connect or scan, so that
 * discovery, readiness, absence and replies all come back to this activity.
 */
public class NewAlarmActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {

    /**
     * Action string for the system Bluetooth settings screen, the same value as
     * Settings.ACTION_BLUETOOTH_SETTINGS; checkBluetooth puts it on an Intent.
     */
    private static final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";
    /**
     * Shared manager instance, fetched again with getInstance before most uses and then given this
     * activity as its callback.
     */
    FreebeeManager freebeeManager;
    ToggleButton switchRepeat;
    /**
     * Assigned in ringHandler message 3 when the scan fallback starts; getDevice dismisses it once
     * the target device turns up.
     */
    AlertView alertView;
    
    TimePicker timePicker;
    Button buttonSun;
    Button buttonMon;
    Button buttonTue;
    Button buttonWed;
    Button buttonThu;
    Button buttonFri;
    Button buttonSat;

    
    /**
     * One flag per day button. They are loaded from preferences in onResume, toggled by
     * dayClickListener, packed into the alarm mask in deviceReady and written back in message 2.
     */
    Boolean isMon = false;
    Boolean isTue = false;
    Boolean isWed = false;
    Boolean isThu = false;
    Boolean isFri = false;
    Boolean isSat = false;
    Boolean isSun = false;

    /**
     * The 9:00 defaults apply only until onResume reads the saved values; timeChangedListener then
     * keeps both in 24-hour form.
     */
    int hour = 9;
    int min = 0;
    Boolean isRepeat = false;

    KProgressHUD kProgressHUD;
    ImageView imageViewBack;
    ImageView imageViewSet;
    /**
     * Holds the raw system 12/24 setting read in onResume.
     */
    String strTimeFormat = "";

    String retryMac = "";
    /**
     * A value of 0 means the next message 3 retries the connection, and any other value starts the
     * scan instead; it is reset to 0 on success and after the scan starts.
     */
    int bluetoothFailCounter = 0;
    /**
     * The address that getDevice compares against each scan result.
     */
    String targetDevice = "";
    /**
     * True from startScan until stopScan; the back arrow checks it so that a running scan is
     * stopped before the screen closes.
     */
    boolean isScanning = false;
    Timer scanTimer;
    /**
     * Holds every device reported during the current scan; it is cleared at the start of each
     * scan.
     */
    ArrayList<BluetoothDevice> listRowArray = new ArrayList<>();

    boolean isFindingBluetoothDevice= false;
    BluetoothDevice bleFindDevice = null;
    Thread scanT;

    /**
     * Platform resources, used to look up the built-in ids of the TimePicker's inner spinners.
     */
    Resources system;

    /**
     * Recolours the picker once per creation; all other setup sits in onResume, so it runs again
     * each time the screen comes back, for example on return from Bluetooth settings.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_alarm);

        timePicker = (TimePicker) findViewById(R.id.timePicker);
        // Needs timePicker assigned first, because it searches that view's children.
        set_timepicker_text_colour();
    }

    /**
     * Rebinds views and listeners and reloads the stored alarm on every resume, so edits that were
     * not saved are replaced by the stored values.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The prompt comes first so the user can turn Bluetooth on before tapping set.
        checkBluetooth();

        //Bluetooth init
        freebeeManager = FreebeeManager.getInstance(NewAlarmActivity.this);

        imageViewSet = (ImageView)findViewById(R.id.imageViewSet);
        imageViewSet.setOnClickListener(setClickListener);
        // Alarm clock time init
        timePicker = (TimePicker) findViewById(R.id.timePicker);

        buttonSun = (Button)findViewById(R.id.buttonSun);
        buttonSun.setOnClickListener(dayClickListener);
        buttonMon = (Button)findViewById(R.id.buttonM);
        buttonMon.setOnClickListener(dayClickListener);;
        buttonTue = (Button)findViewById(R.id.buttonTue);
        buttonTue.setOnClickListener(dayClickListener);
        buttonWed = (Button)findViewById(R.id.buttonW);
        buttonWed.setOnClickListener(dayClickListener);
        buttonThu = (Button)findViewById(R.id.buttonThu);
        buttonThu.setOnClickListener(dayClickListener);
        buttonFri = (Button)findViewById(R.id.buttonF);
        buttonFri.setOnClickListener(dayClickListener);
        buttonSat = (Button)findViewById(R.id.buttonSat);
        buttonSat.setOnClickListener(dayClickListener);
        switchRepeat = (ToggleButton)findViewById(R.id.switch1);

        // Same file and keys that message 2 writes; each key falls back to off or 9:00 until a
        // first successful save.
        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        isMon = settings.getBoolean("isMon", false);
        isTue = settings.getBoolean("isTue", false);
        isWed = settings.getBoolean("isWed", false);
        isThu = settings.getBoolean("isThu", false);
        isFri = settings.getBoolean("isFri", false);
        isSat = settings.getBoolean("isSat", false);
        isSun = settings.getBoolean("isSun", false);
        hour = settings.getInt("hour", 9);
        min = settings.getInt("min", 0);
        Log.i("hour and min", hour+" "+min);

        // setCurrentHour takes 0 to 23 whatever the display mode, which matches how hour is
        // stored.
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(min);

        // Follow the system 12/24 hour setting; default to 24 hours if it is unset
        try {
            strTimeFormat = Settings.System.getString(getContentResolver(), Settings.System.TIME_12_24);
            // When the setting is unset the string is null and equals throws, which lands in the
            // catch below; any value other than "24", such as "12", gives the 12-hour view.
            if (strTimeFormat.equals("24")){
                Log.i("activity","24");
                timePicker.setIs24HourView(true);
            } else {
                timePicker.setIs24HourView(false);
            }

        } catch (NullPointerException e) {
            timePicker.setIs24HourView(true);

        }

        // Green marks a selected day and light gray an unselected one, the same colours
        // dayClickListener uses when toggling.
        if (isSun) {
            buttonSun.setTextColor(getResources().getColor(R.color.mec_alarm_green));
        }else buttonSun.setTextColor(getResources().getColor(R.color.mec_light_gray));
        if (isMon) {
            buttonMon.setTextColor(getResources().getColor(R.color.mec_alarm_green));
        }else buttonMon.setTextColor(getResources().getColor(R.color.mec_light_gray));

        if (isTue) {
            buttonTue.setTextColor(getResources().getColor(R.color.mec_alarm_green));
        }else buttonTue.setTextColor(getResources().getColor(R.color.mec_light_gray));
        if (isWed) {
            buttonWed.setTextColor(getResources().getColor(R.color.mec_alarm_green));
        }else buttonWed.setTextColor(getResources().getColor(R.color.mec_light_gray));
        if (isThu) {
            buttonThu.setTextColor(getResources().getColor(R.color.mec_alarm_green));
        }else buttonThu.setTextColor(getResources().getColor(R.color.mec_light_gray));
        if (isFri) {
            buttonFri.setTextColor(getResources().getColor(R.color.mec_alarm_green));
        }else buttonFri.setTextColor(getResources().getColor(R.color.mec_light_gray));
        if (isSat) {
            buttonSat.setTextColor(getResources().getColor(R.color.mec_alarm_green));
        }else buttonSat.setTextColor(getResources().getColor(R.color.mec_light_gray));

        // Attached after setCurrentHour and setCurrentMinute, and hour and min already hold the
        // loaded values.
        timePicker.setOnTimeChangedListener(timeChangedListener);
        switchRepeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isRepeat = isChecked;
            }
        });
        // setChecked fires the listener above only if the state changes; in either case isRepeat
        // ends up equal to the saved value.
        isRepeat = settings.getBoolean("isRepeat", false);
        switchRepeat.setChecked(isRepeat);
        imageViewBack = (ImageView)findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        
    }


    /**
     * Does nothing when there is no adapter or Bluetooth is already on; otherwise it shows a
     * cancellable alert whose confirm button opens the system Bluetooth settings.
     */
    private void checkBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter != null){
            if (!mBluetoothAdapter.isEnabled()) {
                AlertView alertView = new AlertView(getString(R.string.bluetooth_access), getString(R.string.bluetooth_enable), getString(R.string.cancel),
                        new String[]{getString(R.string.confirm)}, null, NewAlarmActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        Intent intentOpenBluetoothSettings = new Intent();
                        intentOpenBluetoothSettings.setAction(ACTION_BLUETOOTH_SETTINGS);
                        startActivity(intentOpenBluetoothSettings);
                    }
                }).setCancelable(true);
                alertView.show();
            }
        }
    }

    /**
     * Stops a running scan, which also cancels its timeout timer, before closing the screen.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isScanning)
                stopScan();
            finish();
        }
    };
    /**
     * The picker reports hourOfDay as 0 to 23 even in 12-hour view, so hour is always in the range
     * the device frame expects.
     */
    TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            hour = hourOfDay;
            min = minute;
        }
    };

    /**
     * Matches the tapped view by reference against the buttons bound in onResume, flips that day's
     * flag and recolours the button to show the new state.
     */
    View.OnClickListener dayClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button button = (Button)v;
            if (button == buttonSun) {
                if (isSun) {
                    isSun = false;
                    button.setTextColor(getResources().getColor(R.color.mec_light_gray));
                } else {
                    isSun = true;
                    button.setTextColor(getResources().getColor(R.color.mec_alarm_green));
                }
            } else if (button == buttonMon) {
                if (isMon) {
                    isMon = false;
                    button.setTextColor(getResources().getColor(R.color.mec_light_gray));
                } else {
                    isMon = true;
                    button.setTextColor(getResources().getColor(R.color.mec_alarm_green));
                }
            } else if (button == buttonTue) {
                if (isTue) {
                    isTue = false;
                    button.setTextColor(getResources().getColor(R.color.mec_light_gray));
                } else {
                    isTue = true;
                    button.setTextColor(getResources().getColor(R.color.mec_alarm_green));
                }
            } else if (button == buttonWed) {
                if (isWed) {
                    isWed = false;
                    button.setTextColor(getResources().getColor(R.color.mec_light_gray));
                } else {
                    isWed = true;
                    button.setTextColor(getResources().getColor(R.color.mec_alarm_green));
                }
            } else if (button == buttonThu) {
                if (isThu) {
                    isThu = false;
                    button.setTextColor(getResources().getColor(R.color.mec_light_gray));
                } else {
                    isThu = true;
                    button.setTextColor(getResources().getColor(R.color.mec_alarm_green));
                }
            } else if (button == buttonFri) {
                if (isFri) {
                    isFri = false;
                    button.setTextColor(getResources().getColor(R.color.mec_light_gray));
                } else {
                    isFri = true;
                    button.setTextColor(getResources().getColor(R.color.mec_alarm_green));
                }
            } else if (button == buttonSat) {
                if (isSat) {
                    isSat = false;
                    button.setTextColor(getResources().getColor(R.color.mec_light_gray));
                } else {
                    isSat = true;
                    button.setTextColor(getResources().getColor(R.color.mec_alarm_green));
                }
            }
        }
    };

    /**
     * Starts a write. It shows the spinner, resolves the user's device address through two queries
     * and asks the manager to retrieve that device; the outcome comes back through deviceReady or
     * noDevice.
     */
    View.OnClickListener setClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            // Defaults to 0 when no user has been stored.
            userId = settings.getLong("USERID", 0);

            Message msg = new Message();
            msg.what = 1;
            // Message 1 shows the loading spinner on the main thread.
            ringHandler.sendMessage(msg);

            // get dev mac
            MyDBHelper dbhelper = new MyDBHelper(NewAlarmActivity.this);
            SQLiteDatabase db = dbhelper.getReadableDatabase();

            // Maps the user row to its device id, and the second query maps that id to a MAC
            // address; moveToFirst followed by getString(0) reads only the first column of the
            // first row.
            Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{"" + userId});
            cursor.moveToFirst();
            String deviceIdString = cursor.getString(0);
            Long.valueOf(deviceIdString);

            cursor.close();
            cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{"" + deviceIdString});
            cursor.moveToFirst();

            String deviceMac = cursor.getString(0);


            dbhelper.close();
            db.close();
            cursor.close();

            // retryMac keeps the address so the retry in message 3 can look it up again.
            retryMac = deviceMac;
            targetDevice = deviceMac;
            freebeeManager = FreebeeManager.getInstance(NewAlarmActivity.this);
            // The callback is registered before retrieveDevice so that the result reaches this
            // activity.
            freebeeManager.setCallback(NewAlarmActivity.this);
            freebeeManager.retrieveDevice(deviceMac);



        }
    };


    /**
     * Looks up the platform's internal ids for the hour, minute and AM/PM spinners inside the
     * TimePicker and recolours each one to dark gray.
     */
    private void set_timepicker_text_colour() {
        //Getting the resource ids of the timepicker
        system    = Resources.getSystem();
        int hour_numberpicker_id   = system.getIdentifier("hour", "id", "android");
        int minute_numberpicker_id = system.getIdentifier("minute", "id", "android");
        int ampm_numberpicker_id   = system.getIdentifier("amPm","id","android");

        //Getting the numberpicker values of the timepicker
        NumberPicker hour_numberpicker   = (NumberPicker) timePicker.findViewById(hour_numberpicker_id);
        NumberPicker minute_numberpicker = (NumberPicker) timePicker.findViewById(minute_numberpicker_id);
        NumberPicker ampm_numberpicker   = (NumberPicker) timePicker.findViewById(ampm_numberpicker_id);

        set_numberpicker_text_colour(hour_numberpicker);
        set_numberpicker_text_colour(minute_numberpicker);
        set_numberpicker_text_colour(ampm_numberpicker);

    }

    /**
     * For each child, reads the picker's private mSelectorWheelPaint field through reflection to
     * recolour the wheel, sets the child's text colour and redraws. Reflection failures are logged
     * and the loop goes on, leaving the default colours.
     */
    private void set_numberpicker_text_colour(NumberPicker number_picker) {
        final int count = number_picker.getChildCount();
        int color = getResources().getColor(R.color.mec_dark_gray);
        for(int i = 0; i < count; i++){
            View child = number_picker.getChildAt(i);
            try{
                // getDeclaredField searches only the runtime class itself, not its superclasses.
                Field wheelpaint_field = number_picker.getClass().getDeclaredField("mSelectorWheelPaint");
                wheelpaint_field.setAccessible(true);

                ((Paint)wheelpaint_field.get(number_picker)).setColor(color);
                ((EditText)child).setTextColor(color);
                // Forces a redraw so that the changed paint colour shows.
                number_picker.invalidate();
            }
            catch(NoSuchFieldException e){
                Log.w("setNumberPickerColor", e);
            }
            catch(IllegalAccessException e){
                Log.w("setNumberPickerColor", e);
            }
            catch(IllegalArgumentException e){
                Log.w("setNumberPickerColor", e);
            }

        }
    }

    /**
     * Called for each device the scan reports. It records the device and, if the address matches
     * targetDevice, ends the scan, closes the not-found alert, shows the spinner and connects
     * straight to the found device.
     */
    @Override
    public void getDevice(BluetoothDevice device) {
        listRowArray.add(device);

        // The comparison is an exact string match, so the address's letter case has to match the
        // stored MAC.
        if (device.getAddress().equals(targetDevice)) {
            stopScan();
            scanTimer.cancel();
            if (alertView.isShowing()) {
                alertView.dismiss();
            }
            isFindingBluetoothDevice = true;
            this.bleFindDevice = device;
            Message msg = new Message();
            msg.what = 1;
            ringHandler.sendMessage(msg);
            freebeeManager.setCallback(NewAlarmActivity.this);
            freebeeManager.connectDevice2(bleFindDevice);
        }
    }

    /**
     * Packs the repeat flag and the selected days into one byte, builds the set-alarm frame from
     * it and writes that frame through the manager.
     */
    @Override
    public void deviceReady() {
        // Always true, so the mask below is always built; for example, Monday and Wednesday
        // without repeat give 2 + 8 = 10.
        boolean alarm = true;
        int mask = 0;

        // Bit 0 is repeat, bits 1-7 are Monday through Sunday
        if (alarm) {
            if (isRepeat) {
                mask ++;
            }
            if (isMon) {
                mask +=2;
            }
            if (isTue) {
                mask +=4;
            }
            if (isWed) {
                mask +=8;
            }
            if (isThu) {
                mask +=16;
            }
            if (isFri) {
                mask +=32;
            }
            if (isSat) {
                mask +=64;
            }
            if (isSun) {
                mask +=128;
            }
        }

        // The frame is "6905", then mask, hour, minute and a checksum, each as two hex digits,
        // then "5A". The checksum is (mask + 0x6e + hour + minute) mod 256. Example: repeat,
        // Monday and Friday at 07:30 give mask 1+2+32 = 35 (0x23), and a checksum of
        // (35+110+7+30)%256 = 182 (0xb6), so the command is "690523071eb65A". Every field fits in
        // two digits because hour is at most 23, minute at most 59 and mask at most 255.
        String command = "6905"+ String.format("%02x",mask)+String.format("%02x", hour)+
                String.format("%02x",min)+
                String.format("%02x",(mask+0x6e+hour+min)%256)+"5A";

        // The hex text becomes bytes through FreebeeManager.hexStringToByteArray and is written
        // under the api_set_alarm code.
        freebeeManager.writeApi(FreebeeManager.api_set_alarm, FreebeeManager.hexStringToByteArray(command));


    }

    /**
     * Posts message 3 so that the retry-or-scan decision runs on the main thread.
     */
    @Override
    public void noDevice() {
        Message msg = new Message();
        msg.what = 3;
        ringHandler.sendMessage(msg);
    }

    /**
     * Treats any reply as success without looking at apiCode or buf. It drops the connection and
     * posts message 2, which saves the choices and closes the screen.
     */
    @Override
    public void readApi(int apiCode, byte[] buf) {
        if (freebeeManager != null)
            freebeeManager.disconnectDevice();
        Message msg = new Message();
        msg.what = 2;
        ringHandler.sendMessage(msg);
        Log.i("AlarmActivity", "readApi");
    }

    /**
     * Set by the first back press and cleared 3000 ms later.
     */
    private boolean exit = false;

    /**
     * A second press within 3 s sends the whole task to the background instead of finishing; the
     * first press only shows a toast. Only the back arrow closes this screen directly.
     */
    @Override
    public void onBackPressed() {
        if (exit) {
            moveTaskToBack(true);
        } else {
            Toast.makeText(this, R.string.press_back, Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3000);
        }
    }

    /**
     * Bound to the main looper so that callbacks arriving on other threads can still drive the
     * dialogs and finish().
     */
    private Handler ringHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // Dismisses any earlier spinner so that repeated message 1 posts do not stack
                    // dialogs.
                    if (kProgressHUD != null) {
                        kProgressHUD.dismiss();
                    }
                    kProgressHUD = KProgressHUD.create(NewAlarmActivity.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("")
                            .setDetailsLabel(getString(R.string.loading))
                            .setCancellable(true)
                            .setWindowColor(getResources().getColor(R.color.dialog_background))
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f);
                    kProgressHUD.show();
                }
                break;
                case 2: {
                    if (kProgressHUD != null) {
                        kProgressHUD.dismiss();
                    }
                    // Reset so that a later write starts again with one retry available.
                    bluetoothFailCounter = 0;
                    SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);

                    // Writes the same keys onResume reads, and sets "alarm" to true to mark that
                    // an alarm has been set.
                    settings.edit().putBoolean("isMon", isMon)
                            .putBoolean("isTue", isTue)
                            .putBoolean("isWed", isWed)
                            .putBoolean("isThu", isThu)
                            .putBoolean("isFri", isFri)
                            .putBoolean("isSat", isSat)
                            .putBoolean("isSun", isSun)
                            .putInt("hour", hour)
                            .putInt("min", min)
                            .putBoolean("isRepeat", isRepeat)
                            .putBoolean("alarm", true).commit();
                    Calendar calendar = Calendar.getInstance();
                    // Milliseconds divided by 1000 give whole seconds since the epoch; for
                    // example, 1,234,567 ms is stored as 1,234.
                    long alarmRecord = calendar.getTimeInMillis()/1000;
                    settings.edit().putLong("alarmRecord", alarmRecord).commit();
                    // The screen closes only after a successful reply.
                    finish();

                }
                break;
                case 3: {
                    // First failure retries the connection, a second one falls back to scanning
                    if (bluetoothFailCounter == 0) {
                        bluetoothFailCounter++;
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        // Drops any existing link and retrieves the stored address again; if that
                        // also fails, noDevice brings control back here with the counter at 1,
                        // which takes the scan branch.
                        freebeeManager = FreebeeManager.getInstance(NewAlarmActivity.this);
                        freebeeManager.setCallback(NewAlarmActivity.this);
                        freebeeManager.disconnectDevice();
                        freebeeManager.retrieveDevice(retryMac);
                    } else {
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        // The alert stays up until the user confirms it or getDevice dismisses it
                        // on finding the target.
                        alertView = new AlertView(getString(R.string.notice), getString(R.string.no_device_find), null,
                                new String[]{getString(R.string.confirm)}, null, NewAlarmActivity.this, AlertView.Style.Alert, null);
                        alertView.show();
                        bluetoothFailCounter = 0;
                        // The scan runs from a new thread, which schedules the timeout and then
                        // calls startScan.
                        scanT = new Thread(new scanThread());
                        scanT.start();
                    }
                }
                break;
            }
        }
    };

    public interface AlarmCallback {
        void openSwitch();
    }
    public AlarmCallback callback;
    /**
     * Read from preferences in setClickListener and used as the key of the first database query.
     */
    private long userId;

    /**
     * Clears earlier results and drops any current connection before starting the manager's scan;
     * matching results are handled in getDevice.
     */
    void startScan() {
        isScanning = true;
        listRowArray.clear();

        freebeeManager = FreebeeManager.getInstance(NewAlarmActivity.this);
        freebeeManager.setCallback(NewAlarmActivity.this);
        if (freebeeManager.isConnect()) {
            freebeeManager.disconnectDevice();
        }
        freebeeManager.startScanRev();
    }

    /**
     * Stops the manager's scan and cancels the timeout timer; it is called from the back arrow,
     * the timer task and getDevice.
     */
    void stopScan() {
        freebeeManager.stopScanRev();
        scanTimer.cancel();
        isScanning = false;
    }

    /**
     * Runs on the Timer's own thread and ends the scan once the timeout passes.
     */
    class ScanTimerTask extends TimerTask {
        @Override
        public void run() {
            stopScan();
        }
    }

    public class scanThread implements Runnable {
        @Override
        public void run() {
            listRowArray.clear();
            scanTimer = new Timer();
            // 300000 ms is five minutes before the first stop, repeating every five minutes after
            // that; stopScan cancels the timer on that first run, so in practice it fires at most
            // once.
            scanTimer.schedule(new ScanTimerTask(), 300000, 300000);
            // The timer is created before scanning starts, so stopScan always has a timer to
            // cancel even if a match arrives at once.
            startScan();
        }
    }

}

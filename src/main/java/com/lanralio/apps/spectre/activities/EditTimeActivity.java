/*
 * Lets the user set a watch face's hour (1–12), minute and second, then sends those values to a
 * Bluetooth watch through FreebeeManager, followed by the phone's current time. On start it finds
 * the paired watch's MAC address in the local SQLite tables and connects, or calls deviceReady at
 * once if a link already exists. The manager answers through the callbacks getDevice, deviceReady,
 * noDevice and readApi. These post to loadingHandler, which shows or hides the spinner, sends the
 * first command, retries the connection twice and then falls back to a five-minute scan.
 * check_status runs from 0 to 1 to 2, and the reply that arrives at 2 disconnects the watch and
 * opens SyncTimeActivity. A background thread closes the screen with result 777 after 179 seconds.
 */
package com.lanralio.apps.spectre.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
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
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.newregisterActivity.MECConnectActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the FreebeeManager callback so that connection, scan and reply events from the watch
 * manager arrive in this activity.
 */
public class EditTimeActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback{

    /**
     * System settings action, opened when the user confirms the Bluetooth-off prompt in
     * checkBluetooth.
     */
    private static final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";

    ImageView backButton;
    ImageView setButton;
    ImageView imageViewWatch;
    TextView textViewDes;
    TextView textViewTitle;
    TextView textViewHour;
    TextView textViewMin;
    TextView textViewSec;

    RelativeLayout relativeLayoutHour;
    RelativeLayout relativeLayoutMin;
    RelativeLayout relativeLayoutSec ;
    LinearLayout linearLayoutBattery;

    ImageView imageViewBattery;
    TextView textViewBattery;
    View mNumberPickerLayout;
    NumberPicker mNumberPickerView;
    /**
     * Holds the value shown in the shared picker. Each dialog seeds it from the current field, and
     * confirming copies it back into that field.
     */
    int mNumberTmpStorage = 0;
    /**
     * The watch-face time that the set button sends. All three start at 0 in initLayout.
     */
    int mHour = 0, mMin = 0, mSec = 0;
    /**
     * 0 until the first loadingHandler case 2 sends the stopwatch command, then 1. The set button
     * makes it 2, and readApi only navigates away at 2.
     */
    int check_status = 0;
    FreebeeManager freebeeManager;
    KProgressHUD kProgressHUD;
    /**
     * Counts retrieveDevice retries in loadingHandler case 3. It is reset by deviceReady and again
     * when the scan fallback starts.
     */
    int bluetoothFailcount = 0;
    /**
     * MAC address read from the database in initLayout. onRestart, supend_Thread and dfu_edit
     * reconnect to it.
     */
    String targetDev = "";
    boolean fromDFU = false;
    AlertView alertView;
    /**
     * Read from preferences, with "SOLO-V03B" as the default. Only that value, compared without
     * case, makes a set-time reply trigger the sleep command.
     */
    String watchVersion = "";
    /**
     * Set to 1 by supend_Thread before it reconnects on the reset path. deviceReady then sends the
     * sgcode command and clears it, and readApi starts supend_Thread only while it is 0.
     */
    int supendCommand=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_time);
        initLayout();
    }
    /**
     * Prompts only when the device has a Bluetooth adapter and it is switched off. Confirming
     * opens the system Bluetooth settings, cancelling just closes the alert, and a device without
     * an adapter gets no prompt.
     */
    private void checkBluetooth(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if ((mBluetoothAdapter != null)) {
            if (!mBluetoothAdapter.isEnabled()) {
                AlertView alertView = new AlertView(getString(R.string.bluetooth_access), getString(R.string.bluetooth_enable), getString(R.string.cancel), new String[]{getString(R.string.confirm)}, null, this, AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        startActivity(new Intent(ACTION_BLUETOOTH_SETTINGS));
                    }
                }).setCancelable(true);
                alertView.show();
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the settings screen with Bluetooth still off
        // shows the prompt again.
        checkBluetooth();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop dropped the watch link: reconnect under the spinner before set can work again.
        loadingHandler.sendEmptyMessage(1);
        // Points the manager's callback back at this activity before reconnecting, so that
        // deviceReady or noDevice arrive here.
        freebeeManager.setCallback(this);
        freebeeManager.retrieveDevice(targetDev);
    }

    @Override
    protected void onStop() {
        // Leaving the screen drops the watch link. Coming back reconnects in onRestart.
        if(freebeeManager!=null){
            if(freebeeManager.isConnect()){
                freebeeManager.disconnectDevice();
            }
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A fallback scan still running when the screen closes ends with it, timer included.
        if(isScanning){
            stopScan();
        }
        super.onDestroy();
    }

    /**
     * Drops the watch link and any running scan before leaving. fromHelp1 opens
     * MECConnectActivity, carrying fromHelp1 with it. fromDFU simply finishes. Otherwise the
     * activity returns result 888 with its own intent. Every path ends in finish.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(freebeeManager!=null){
                freebeeManager.disconnectDevice();
            }

            if(isScanning){
                stopScan();
            }

            Bundle backBundle = getIntent().getExtras();
            boolean fromHelp1 = backBundle.getBoolean("fromHelp1");
            backBundle.getBoolean("fromReset",false);
            if(fromHelp1){
                Intent intent = new Intent(EditTimeActivity.this, MECConnectActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("fromHelp1",true);
                intent.putExtras(bundle);
                startActivity(intent);
            }else{
                if(fromDFU){
                    finish();
                }else{
                    Intent intent = getIntent();
                    setResult(888,intent);
                }
            }
            finish();
        }
    };

    /**
     * Builds the screen from preferences and extras, resets the three time fields, starts the
     * watch connection and starts the 179-second timeout thread. It reads getIntent().getExtras()
     * several times, so it expects the launching intent to carry extras.
     */
    void initLayout(){
        SharedPreferences flagSettings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        // Writes the LuanchActivity flag as false in the shared "SPECTRE" preferences on every
        // creation of this screen.
        flagSettings.edit().putBoolean("LuanchActivity", false).commit();

        watchVersion = flagSettings.getString("watchversion","SOLO-V03B");
        setButton = (ImageView)findViewById(R.id.buttonSet);


        setButton.setOnClickListener(setClickListener);
        imageViewWatch = (ImageView) findViewById(R.id.imageViewWatch);
        Bundle bundle = getIntent().getExtras();

        Spannable spannable =null;
        textViewDes = (TextView)findViewById(R.id.textViewDes);
        textViewTitle = (TextView)findViewById(R.id.textViewTitle);
        bundle.getBoolean("fromReset",false);
            SharedPreferences batterySettings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            // A missing BATTERY value counts as 100, which hides the low-battery row and shows the
            // full icon.
            int battery= batterySettings.getInt("BATTERY",100);
            linearLayoutBattery = (LinearLayout)findViewById(R.id.linearLayoutBattery);
            imageViewBattery = (ImageView)findViewById(R.id.imageViewBattery);
            textViewBattery = (TextView)findViewById(R.id.textViewBattery);

            // The warning row appears only at 20% or less. At 20 the icon is still battery25,
            // because the icon bands below use "> 19".
            if(battery > 20){
                linearLayoutBattery.setVisibility(View.INVISIBLE);
            }else {
                linearLayoutBattery.setVisibility(View.VISIBLE);
            }

            // Picks the icon by band: 80 and up is battery100, 60–79 is battery75, 40–59 is
            // battery50, 20–39 is battery25 and below 20 is battery00. For example, 65 fails ">
            // 79" and passes "> 59", so it shows battery75 with "65%".
            if(battery > 79){
                imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battery100));
                textViewBattery.setText(battery+"%");
            }else if(battery > 59){
                imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battery75));
                textViewBattery.setText(battery+"%");
            }else if(battery > 39){
                imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battery50));
                textViewBattery.setText(battery+"%");
            }else if(battery > 19){
                imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battery25));
                textViewBattery.setText(battery+"%");
            }else{
                imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battery00));
                textViewBattery.setText(battery+"%");
            }

            // The highlight is measured back from the end of the localized string, so editing any
            // translation of edit_time_string means fixing its offsets. For the default branch, a
            // 40-character string gets the span from index 36 up to index 39, which covers the
            // three characters before the last one.
            spannable = new SpannableString(getResources().getString(R.string.edit_time_string));
            if(Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
                spannable.setSpan( new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), spannable.length()-18, spannable.length()-8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            }else if(Locale.getDefault().getLanguage().equalsIgnoreCase("fr")){
                spannable.setSpan( new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), spannable.length()-8, spannable.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            }else if(Locale.getDefault().getLanguage().equalsIgnoreCase("es")){
                spannable.setSpan( new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), spannable.length()-8, spannable.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            }else if(Locale.getDefault().getLanguage().equalsIgnoreCase("pt")){
                spannable.setSpan( new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), spannable.length()-8, spannable.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            }else if(Locale.getDefault().getLanguage().equalsIgnoreCase("sl")){
                spannable.setSpan( new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), spannable.length()-8, spannable.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            }else if(Locale.getDefault().getLanguage().equalsIgnoreCase("nl")){
                spannable.setSpan( new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), spannable.length()-10, spannable.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            }else if(Locale.getDefault().getLanguage().equalsIgnoreCase("cs")){
                spannable.setSpan( new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), spannable.length()-9, spannable.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            }else if(Locale.getDefault().getLanguage().equalsIgnoreCase("pl")){
                spannable.setSpan( new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), spannable.length()-6, spannable.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            }else{
                spannable.setSpan( new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), spannable.length()-4, spannable.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            }
            textViewDes.setText(spannable);
        textViewHour = (TextView)findViewById(R.id.textViewHour);
        textViewMin = (TextView)findViewById(R.id.textViewMin);
        textViewSec = (TextView)findViewById(R.id.textViewSec);

        relativeLayoutHour = (RelativeLayout)findViewById(R.id.relativeLayoutHour);
        relativeLayoutHour.setOnClickListener(hourClickListener);
        relativeLayoutMin = (RelativeLayout)findViewById(R.id.relativeLayoutMin);
        relativeLayoutMin.setOnClickListener(minClickListener);
        relativeLayoutSec = (RelativeLayout)findViewById(R.id.relativeLayoutSec);
        relativeLayoutSec.setOnClickListener(secClickListener);
        Calendar.getInstance();
        // Hour 0 lies outside the picker's 1–12 range. hourClickListener handles it when the
        // dialog opens.
        mHour = 0;
        textViewHour.setText(""+mHour);
        mMin = 0;
        textViewMin.setText(""+mMin);
        mSec = 0;
        textViewSec.setText(""+mSec);

        Bundle dfuBundle = getIntent().getExtras();
        // A fromDFU launch delays the first connection attempt. This is read separately from the
        // fromDFU field, which is set further down.
        boolean fromDfuExtra = dfuBundle.getBoolean("fromDFU",false);
            freebeeManager = FreebeeManager.getInstance(this);
            freebeeManager.setCallback(this);

            // Shows the spinner before connecting. The loadingHandler case 2 posted by deviceReady
            // takes it down.
            Message msg = new Message();
            msg.what = 1;
            loadingHandler.sendMessage(msg);

            if(!freebeeManager.isConnect()){
                Log.i("ku","should be here");
                SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                long userId = settings.getLong("USERID",0);

                MyDBHelper dbhelper = new MyDBHelper(EditTimeActivity.this);
                SQLiteDatabase db = dbhelper.getReadableDatabase();
                // Two lookups: the user row's userDeviceId, then that device row's deviceMac. The
                // user id comes from the USERID preference, which defaults to 0.
                Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?",new String[]{""+userId});
                cursor.moveToFirst();
                String deviceId = cursor.getString(0);
                cursor.close();
                cursor = db.rawQuery("select deviceMac from spectre_device where _id =?",new String[]{""+deviceId});
                cursor.moveToFirst();
                String deviceMac = cursor.getString(0);
                db.close();
                dbhelper.close();
                cursor.close();
                Log.i("EditTimeActivity",deviceMac);
                targetDev = deviceMac;
                // targetDevice is what getDevice compares scan results against, so it must hold
                // the same MAC address as targetDev.
                targetDevice = deviceMac;
                // After a firmware update the connection waits 16 seconds in dfu_edit. Otherwise
                // retrieveDevice is called right away.
                if(fromDfuExtra){
                    Log.i("EditTimeActivity","sleep");
                    Thread checkDFUThread = new Thread(new dfu_edit());
                    checkDFUThread.start();
                }else{
                    freebeeManager.retrieveDevice(deviceMac);
                }

            }else{
                Log.i("ku","dont be here");
                // With a link already open, the same ready steps run directly: the set button is
                // shown, the spinner is dismissed and the first command goes out.
                deviceReady();
            }


        backButton = (ImageView)findViewById(R.id.imageButtonBack);
        backButton.setOnClickListener(backClickListener);


        Bundle bundleIn = getIntent().getExtras();
        bundleIn.getBoolean("fromHelp",false);
        bundleIn.getBoolean("fromRegister",false);
        fromDFU = bundleIn.getBoolean("fromDFU", false);

        // When opened after a firmware update, the back button shows the menu image, and the back
        // listener only finishes.
        if (fromDFU){
            backButton.setImageResource(R.drawable.btn_menu_nor);
        }

       initNumberPickerView();
        // The timeout counts from creation. onRestart does not restart it, so time spent away from
        // the screen still counts.
        Thread stop_thread = new Thread(new stop_edit());
        stop_thread.start();
    }

    /**
     * Inflates a new picker view. Its listener records every scroll in mNumberTmpStorage, so
     * confirm only needs to read that field.
     */
    private void initNumberPickerView() {
        mNumberPickerLayout = getLayoutInflater().inflate(R.layout.view_number_picker, null);
        mNumberPickerView = (NumberPicker)mNumberPickerLayout.findViewById(R.id.view_number_picker);
        mNumberPickerView.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
                mNumberTmpStorage = newVal;
            }
        });
    }

    View.OnClickListener hourClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A view can only have one parent, and a layout still attached to an earlier dialog
            // would fail as a new dialog view. In that case a fresh picker is inflated.
            if(mNumberPickerLayout == null || mNumberPickerView == null
                    || mNumberPickerLayout.getParent() != null) {
                initNumberPickerView();
            }

            // The picker shows an hour of 0 as 1, its lowest value, and confirm takes what it shows.
            mNumberTmpStorage = Math.max(mHour, 1);
            mNumberPickerView.setMaxValue(12);
            mNumberPickerView.setMinValue(1);
            mNumberPickerView.setValue(mHour);

            AlertDialog.Builder builder = new AlertDialog.Builder(EditTimeActivity.this)
                    .setView(mNumberPickerLayout)
                    .setTitle(getString(R.string.select_hour_title))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel leaves mHour as it was. Because mNumberTmpStorage was seeded,
                            // confirming without scrolling keeps the value that was shown, and 0
                            // becomes 1.
                            mHour = mNumberTmpStorage;
                            textViewHour.setText(""+mHour);
                        }
                    }).setNegativeButton(R.string.cancel, mOnCancelListener);
            builder.create().show();
        }
    };
    View.OnClickListener minClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(mNumberPickerLayout == null || mNumberPickerView == null
                    || mNumberPickerLayout.getParent() != null) {
                initNumberPickerView();
            }

            // Seeded so that confirming without scrolling keeps the current minute. For example, a
            // stored 15 stays 15.
            mNumberTmpStorage = mMin;
            // Minutes and seconds both use the range 0–59.
            mNumberPickerView.setMaxValue(59);
            mNumberPickerView.setMinValue(0);
            mNumberPickerView.setValue(mMin);

            AlertDialog.Builder builder = new AlertDialog.Builder(EditTimeActivity.this)
                    .setView(mNumberPickerLayout)
                    .setTitle(getString(R.string.select_min_title))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mMin = mNumberTmpStorage;
                            textViewMin.setText(""+mMin);
                        }
                    }).setNegativeButton(R.string.cancel, mOnCancelListener);
            builder.create().show();
        }
    };
    View.OnClickListener secClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(mNumberPickerLayout == null || mNumberPickerView == null
                    || mNumberPickerLayout.getParent() != null) {
                initNumberPickerView();
            }

            // Same seeding as for minutes: confirming an untouched picker stores the second it
            // showed.
            mNumberTmpStorage = mSec;
            mNumberPickerView.setMaxValue(59);
            mNumberPickerView.setMinValue(0);
            mNumberPickerView.setValue(mSec);

            AlertDialog.Builder builder = new AlertDialog.Builder(EditTimeActivity.this)
                    .setView(mNumberPickerLayout)
                    .setTitle(getString(R.string.select_sec_title))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSec = mNumberTmpStorage;
                            textViewSec.setText(""+mSec);
                        }
                    }).setNegativeButton(R.string.cancel, mOnCancelListener);
            builder.create().show();
        }
    };
    /**
     * Shared by the three time dialogs. Cancelling closes the dialog and leaves mHour, mMin and
     * mSec unchanged.
     */
    private final DialogInterface.OnClickListener mOnCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    };

    /**
     * Message 1 makes the set button visible. deviceReady posts it, so the button appears only
     * once the watch reports ready.
     */
    Handler setButtonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:{

                    setButton.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    };
    /**
     * Does nothing without a live link. The watch time is always sent together with the phone's
     * 24-hour time.
     */
    View.OnClickListener setClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(freebeeManager.isConnect()){
                Calendar c = Calendar.getInstance();

                int phoneHour = c.get(Calendar.HOUR_OF_DAY);
                int phoneMin = c.get(Calendar.MINUTE);
                int phoneSec = c.get(Calendar.SECOND);
                // Marks that the next reply reaching readApi's else branch should end this
                // screen's flow.
                check_status = 2;

                Message msg = new Message();
                msg.what = 1;
                loadingHandler.sendMessage(msg);
                // Zero-padded to two digits. For example, watch 3:05:00 and phone 14:30:07 give
                // "Z03:05:00/14:30:07", which is sent as ASCII bytes.
                String s = String.format("Z%02d:%02d:%02d/%02d:%02d:%02d",mHour,mMin,mSec,phoneHour,phoneMin,phoneSec);
                try {
                    byte[] bytes = s.getBytes("US-ASCII");
                    freebeeManager.writeApi(FreebeeManager.api_set_time, bytes);
                }catch(UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Back-press flag: true for three seconds after the first press.
     */
    private boolean exit = false;
    /**
     * Message 1 replaces any shown spinner with a new one, so only one is visible. Message 2
     * dismisses it and sends the first command. Message 3 handles a failed connection.
     */
    private Handler loadingHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    if(kProgressHUD!=null){
                        kProgressHUD.dismiss();
                    }
                    kProgressHUD = KProgressHUD.create(EditTimeActivity.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("")
                            .setDetailsLabel(getString(R.string.loading))
                            .setCancellable(true)
                            .setWindowColor(getResources().getColor(R.color.dialog_background))
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f);
                    kProgressHUD.show();
                } break;
                case 2:{
                    if(kProgressHUD!=null){
                        // Only the first readiness with status 0 sends the stopwatch command.
                        // Moving to 1 prevents a resend on reconnect, and no command goes out when
                        // no spinner exists.
                        if(check_status==0){
                            check_status = 1;
                            String command = "6E03FF705A";
                            freebeeManager.writeApi(FreebeeManager.api_set_time_stopWatch, FreebeeManager.hexStringToByteArray(command));
                        }
                        kProgressHUD.dismiss();
                    }
                }break;
                case 3:{
                    // Two retries, then the fallback. The first noDevice retries with the count
                    // going from 0 to 1, the second retries with it going from 1 to 2, and the
                    // third finds 2, so it shows the alert and starts scanThread.
                    if(bluetoothFailcount == 2){
                        if(kProgressHUD!=null){
                            kProgressHUD.dismiss();
                        }
                        bluetoothFailcount = 0;
                        alertView = new AlertView(getString(R.string.notice), getString(R.string.no_device_find), null, new String[]{getString(R.string.confirm)}, null, EditTimeActivity.this, AlertView.Style.Alert, null);
                        alertView.show();
                        bluetoothFailcount = 0;
                        scanT = new Thread(new scanThread());
                        scanT.start();
                    }else{
                        Log.i("EditTimeActivity","reconnect to bluetooth "+bluetoothFailcount);
                        bluetoothFailcount++;

                        // Reads the MAC address again through the same two queries as initLayout
                        // instead of using targetDev.
                        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                        long userId = settings.getLong("USERID",0);

                        MyDBHelper dbhelper = new MyDBHelper(EditTimeActivity.this);
                        SQLiteDatabase db = dbhelper.getReadableDatabase();
                        Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?",new String[]{""+userId});
                        cursor.moveToFirst();
                        String deviceId = cursor.getString(0);
                        cursor.close();
                        cursor = db.rawQuery("select deviceMac from spectre_device where _id =?",new String[]{""+deviceId});
                        cursor.moveToFirst();
                        String deviceMac = cursor.getString(0);
                        dbhelper.close();
                        db.close();
                        cursor.close();

                        freebeeManager.retrieveDevice(deviceMac);
                    }
                }
            }
        }
    };

    boolean isScanning = false;
    /**
     * Collects every device reported during a scan. startScan and scanThread clear it.
     */
    ArrayList<BluetoothDevice> listRowArray = new ArrayList<>();
    boolean isFindingBluetoothDevice = false;
    BluetoothDevice bleFindDevice = null;
    String targetDevice = "";
    /**
     * Called for each scan result. Only a result matching targetDevice stops the scan and its
     * timer, closes the no-device alert and connects directly with connectDevice2.
     */
    @Override
    public void getDevice(BluetoothDevice device) {
        listRowArray.add(device);
        if(device.getAddress().equals(targetDevice)){
            stopScan();
            scanTimer.cancel();

            // alertView is assigned in loadingHandler case 3 before the scan starts, so by the
            // time results arrive it holds that alert.
            if (alertView.isShowing()) {
                alertView.dismiss();
            }
            isFindingBluetoothDevice = true;
            bleFindDevice = device;
            freebeeManager.setCallback(this);
            freebeeManager.connectDevice2(bleFindDevice);
        }
    }

    /**
     * Called when the watch link is usable. It clears the failure count, shows the set button and
     * posts message 2 to dismiss the spinner and send the first command.
     */
    @Override
    public void deviceReady() {
        bluetoothFailcount = 0;
        Message msg = new Message();
        msg.what = 1;
        setButtonHandler.sendMessage(msg);

        Message msg1 = new Message();
        msg1.what = 2;
        loadingHandler.sendMessage(msg1);

        isFindingBluetoothDevice = false;
        // Reset path: supend_Thread set the flag and reconnected. This sends the sgcode command
        // once, clears the flag, and then hands over to SyncTimeActivity with fromHelp.
        if(supendCommand==1){
            String command = "736731323334";
            Log.i("fa","sgcode");
            freebeeManager.writeApi(FreebeeManager.api_set_sgcode, FreebeeManager.hexStringToByteArray(command));
            supendCommand = 0;


            Intent intent = new Intent(EditTimeActivity.this, SyncTimeActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromHelp",true);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Passes the failure to loadingHandler case 3, which decides between retrying and scanning.
     */
    @Override
    public void noDevice() {
        Message msg = new Message();
        msg.what = 3;
        loadingHandler.sendMessage(msg);
    }

    /**
     * Handles replies from the watch. A set-time reply from a SOLO-V03B watch only triggers the
     * sleep settings. Any other reply dismisses the spinner and, once check_status is 2, ends this
     * screen.
     */
    @Override
    public void readApi(int apiCode, byte[] data) {
        Log.i("readApi", apiCode + " " + FreebeeManager.byteArrayToHexString(data));

        if(apiCode == FreebeeManager.api_set_time && watchVersion.toLowerCase().equals("SOLO-V03B".toLowerCase())){
            // Sleep command: C6 07 <mode> <start hour> 00 <end hour> 00 <checksum> 5A,
            // where the checksum is the sum of the preceding bytes modulo 256.

            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            // Missing settings default to count 1 and hours 21 and 9.
            int sleepTimeCount = settings.getInt("SleepTimeCount",1);
            int startHour = settings.getInt("StartSleepHour",21);
            int endHour = settings.getInt("EndSleepHour",9);
            String command = "";
            // The checksum constant is the header bytes plus the mode byte: C6+07+01 is 206, or
            // 205 with mode 00. For example, start 21 and end 9 give (21+206+9)%256 = 236, so the
            // command is "C6070115000900ec5A".
            if(sleepTimeCount == 1){
                command = "C60701" + String.format("%02x", startHour)+"00"+String.format("%02x", endHour)+"00"+String.format("%02x", (startHour+206+endHour)%256)+"5A";
                freebeeManager.writeApi(FreebeeManager.api_set_sleep, FreebeeManager.hexStringToByteArray(command));
            }else{
                command = "C60700" + String.format("%02x", startHour)+"00"+String.format("%02x", endHour)+"00"+String.format("%02x", (startHour+205+endHour)%256)+"5A";
                freebeeManager.writeApi(FreebeeManager.api_set_sleep, FreebeeManager.hexStringToByteArray(command));
            }
            // Stores the values just used, so the defaults become saved settings after the first
            // send.
            settings.edit().putInt("SleepTimeCount",sleepTimeCount).putInt("StartSleepHour",startHour).putInt("EndSleepHour",endHour).commit();
        }else{
            Message msg = new Message();
            msg.what = 2;
            loadingHandler.sendMessage(msg);
            // Replies before the set button is pressed only dismiss the spinner.
            if(check_status == 2){
                freebeeManager.disconnectDevice();

                Bundle bundle = getIntent().getExtras();
                boolean fromHelp = bundle.getBoolean("fromHelp",false);
                boolean fromRegister = bundle.getBoolean("fromRegister",false);
                boolean fromHelp1 = bundle.getBoolean("fromHelp1",false);
                boolean fromDFU = bundle.getBoolean("fromDFU",false);
                boolean fromReset = bundle.getBoolean("fromReset",false);
                // The flags are tested in order, so when extras carry several flags the first
                // match wins, and fromReset takes priority while no reset reconnect is pending.
                if(fromReset && supendCommand==0){
                    Thread thread = new Thread(new supend_Thread());
                    thread.start();
                }else if(fromHelp){
                    Intent intent = new Intent(EditTimeActivity.this, SyncTimeActivity.class);
                    Bundle fromHelpBundle = new Bundle();
                    fromHelpBundle.putBoolean("fromHelp",true);
                    intent.putExtras(fromHelpBundle);
                    intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Log.i("EditTimeActivity", "fromHelp");
                    startActivity(intent);
                    finish();
                }else if(fromHelp1){
                    Intent intent = new Intent(EditTimeActivity.this, SyncTimeActivity.class);
                    Bundle fromHelp1Bundle = new Bundle();
                    fromHelp1Bundle.putBoolean("fromHelp1",true);
                    intent.putExtras(fromHelp1Bundle);
                    intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Log.i("EditTimeActivity", "fromHelp1");
                    startActivity(intent);
                    finish();
                }else if(fromRegister){
                    Intent intent = new Intent(EditTimeActivity.this, SyncTimeActivity.class);
                    intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle fromRegisterBundle = new Bundle();
                    fromRegisterBundle.putBoolean("fromRegister",true);
                    intent.putExtras(fromRegisterBundle);
                    Log.i("EditTimeActivity", "fromRegister");
                    startActivity(intent);
                }else if(fromDFU){
                    Intent intent = new Intent(EditTimeActivity.this, SyncTimeActivity.class);
                    intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle bundleD = new Bundle();
                    bundleD.putBoolean("fromDFU",true);
                    intent.putExtras(bundleD);
                    Log.i("EditTimeActivity", "fromDFU");
                    startActivity(intent);
                    finish();
                }else{
                    Intent intent = new Intent(EditTimeActivity.this, SyncTimeActivity.class);
                    Bundle helpBundle = new Bundle();
                    helpBundle.putBoolean("fromHelp",true);
                    intent.putExtras(helpBundle);
                    intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Log.i("EditTimeActivity", "fromHelp");
                    startActivity(intent);
                    finish();
                }
            }
        }
    }


    /**
     * Created in scanThread. Its task stops the scan once the five-minute delay passes.
     */
    Timer scanTimer;
    class ScanTimerTask extends TimerTask {
        @Override
        public void run() {
            stopScan();
        }
    }
    /**
     * Gets the manager again, points its callback here and drops any open link, and only then
     * starts scanning.
     */
    void startScan(){
        isScanning = true;
        listRowArray.clear();
        freebeeManager = FreebeeManager.getInstance(EditTimeActivity.this);
        freebeeManager.setCallback(this);
        if (freebeeManager.isConnect()) {
            freebeeManager.disconnectDevice();
        }
        freebeeManager.startScanRev();
    }
    void stopScan() {
        freebeeManager.stopScanRev();
        // scanThread creates this timer before calling startScan, so it is already set when
        // getDevice or the timer task calls this method.
        scanTimer.cancel();
        isScanning = false;
    }
    Thread scanT;
    /**
     * Started from loadingHandler case 3. It schedules the timer before scanning so that any
     * stopScan call has a timer to cancel.
     */
    public class scanThread implements Runnable {
        @Override
        public void run() {
            listRowArray.clear();

            // stop scanning after five minutes
            scanTimer = new Timer();
            // stopScan cancels the timer, so the repeat period never fires after the first stop.
            scanTimer.schedule(new ScanTimerTask(), 300000L, 300000L);

            startScan();
        }
    }
    /**
     * The first press shows a toast and arms exit. A second press within three seconds moves the
     * whole task to the background instead of finishing this activity.
     */
    @Override
    public void onBackPressed() {
        if (exit) {
            moveTaskToBack(true);
        } else {
            Toast.makeText(this,R.string.press_back, Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3000); // 3秒後取消
        }
    }

    /**
     * Waits one second, then opens SyncTimeActivity with fromReset and finishes this screen.
     */
    public class go_to_timeSyn implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(1000);
                Intent intent = new Intent(EditTimeActivity.this,SyncTimeActivity.class);
                Bundle bundleR = new Bundle();
                bundleR.putBoolean("fromReset",true);
                intent.putExtras(bundleR);
                startActivity(intent);
                finish();
            } catch (InterruptedException ie) {
                Log.d("EditTime", "Thread error");
            }
        }
    }

    /**
     * Started by readApi on the reset path right after it disconnects. It waits one second, sets
     * supendCommand and reconnects, so deviceReady runs the sgcode step.
     */
    public class supend_Thread implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(1000);
                Log.d("EditTimeActivity","supend");
                supendCommand=1;
                freebeeManager.retrieveDevice(targetDev);

            } catch (InterruptedException ie) {
                Log.d("EditTimeActivity", "Thread error");
            }
        }
    }

    /**
     * Started once from initLayout. After 179 seconds it sets result 777 with the launching intent
     * and finishes, whether or not the time was set.
     */
    public class stop_edit implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(179000);
                Log.d("EditTimeActivity","Thread finish");

                Intent intent = getIntent();
                setResult(777,intent);
                finish();
            } catch (InterruptedException ie) {
                Log.d("EditTimeActivity", "Thread error");
            }
        }
    }

    /**
     * Used only when the screen is opened with fromDFU. It waits 16 seconds before the first
     * connection attempt to targetDev.
     */
    public class dfu_edit implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(16000);
                Log.d("EditTimeActivity","dfu_edit");
                freebeeManager.retrieveDevice(targetDev);
            } catch (InterruptedException ie) {
                Log.d("EditTimeActivity", "Thread error");
            }
        }
    }

}

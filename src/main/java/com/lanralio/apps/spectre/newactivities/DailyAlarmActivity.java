/*
 * Shows the one daily alarm kept in the "SPECTRE" preferences and sends its on/off state to a
 * Bluetooth device through the FreebeeManager singleton. Flipping the row's switch looks up the
 * user's device MAC in SQLite and asks the manager for that device. The manager's callbacks
 * (deviceReady, readApi, noDevice, getDevice) either write an alarm frame or fall back to a
 * five-minute scan. Callbacks post numbered messages to loadingHandler, which shows the spinner
 * (1), saves the new state and redraws (2), or retries once and then starts the scan (3). The
 * isFirst, targetAlarm and bluetoothFailcount fields carry one write across these callbacks.
 */
package com.lanralio.apps.spectre.newactivities;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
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
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the FreebeeManager callback before each retrieve, scan or connect, so the
 * manager's replies come back to this screen.
 */
public class DailyAlarmActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {

    ImageView imageViewBack;
    ImageView imageViewMenu;

    TextView textViewDes;
    TextView textViewDes2;

    RelativeLayout relativeLayoutNoAlarm;
    RelativeLayout relativeLayoutAlarm;

    ListView listViewAlarm;
    ImageView imageViewAddAlarm;
    ImageView imageViewAddNew;

    /**
     * Rebuilt from zero on each refresh. It is 1 when an "alarm" preference exists and 0 when none
     * does, and it picks which of the two layouts is shown.
     */
    int alarmSettingCount = 0;

    ListAdapter mListAdapter;

    /**
     * Filled in by setAlarm from the database and reused when case 3 of loadingHandler retries the
     * retrieve.
     */
    String deviceMac = "";

    KProgressHUD kProgressHUD;

    FreebeeManager freebeeManager;

    /**
     * Counts failed retrieves in the current write: 0 means the next noDevice retries, and 1 means
     * it gives up and scans. Message 2 and the give-up path both reset it to 0.
     */
    int bluetoothFailcount = 0;

    /**
     * The switch's latest checked state. deviceReady encodes it into the frame, and message 2
     * stores it under "alarm".
     */
    boolean targetAlarm = false;
    ToggleButton control_alarm_switch;

    String targetDevice = "";
    /**
     * Set by startScan and cleared by stopScan. The back button reads it so it only cancels a
     * scan, and scanTimer, that actually exist.
     */
    boolean isScanning = false;
    /**
     * Every device reported during a scan. It is cleared when a scan starts, and the target is
     * picked by comparing addresses, not from this list.
     */
    ArrayList<BluetoothDevice> listRowArray = new ArrayList<BluetoothDevice>();
    Timer scanTimer;
    boolean isFindingBluetoothDevice = false;
    BluetoothDevice bleFindDevice = null;

    AlertView alertView;
    Thread scanT;

    /**
     * True while a write started by the switch is in progress. The switch listener sets it, and
     * message 2 or the scan timeout clears it.
     */
    boolean isFirst = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_alarm_des);

        imageViewBack = (ImageView)findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        imageViewMenu = (ImageView)findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(backClickListener);

        textViewDes2 = (TextView)findViewById(R.id.textViewDes2);

        relativeLayoutNoAlarm = (RelativeLayout)findViewById(R.id.relativeLayoutNoAlarm);
        relativeLayoutAlarm = (RelativeLayout)findViewById(R.id.relativeLayoutAlarm);

        listViewAlarm = (ListView)findViewById(R.id.listViewAlarm);
        imageViewAddAlarm = (ImageView)findViewById(R.id.imageViewAddAlarm);
        imageViewAddNew = (ImageView)findViewById(R.id.imageViewAddNew);
        imageViewAddNew.setOnClickListener(addNewAlarmClickListener);

        // The row appears once the "alarm" key exists at all, whether it holds true or false.
        // Message 2 writes that key after a device write succeeds.
        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        ArrayList<String> arrayList = new ArrayList<String>();
        if (settings.contains("alarm")){
            alarmSettingCount++;
            arrayList.add("alarm");
            imageViewAddAlarm.setVisibility(View.INVISIBLE);
        }

        // The two layouts sit on top of each other, so exactly one is made visible: the list when
        // an alarm exists, the empty-state panel otherwise.
        if (alarmSettingCount > 0){

            mListAdapter = new ListAdapter(DailyAlarmActivity.this,arrayList);
            listViewAlarm.setAdapter(mListAdapter);

            Log.i("alarmSettingCount1", alarmSettingCount + "");

            relativeLayoutNoAlarm.setVisibility(View.INVISIBLE);
            relativeLayoutAlarm.setVisibility(View.VISIBLE);
        }else{
            Log.i("alarmSettingCount2", alarmSettingCount + "");

            relativeLayoutNoAlarm.setVisibility(View.VISIBLE);
            relativeLayoutAlarm.setVisibility(View.INVISIBLE);
        }

        textViewDes = (TextView)findViewById(R.id.textViewDes);
        settings.getString("Product", "Basic");
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);

        // Resetting the count is needed because this method runs again on every return to the
        // screen and from message 2. Without it the count would keep growing, although the list
        // only ever holds one entry.
        alarmSettingCount = 0;
        ArrayList<String> arrayList = new ArrayList<String>();
        if (settings.contains("alarm")){
            alarmSettingCount++;
            imageViewAddAlarm.setVisibility(View.INVISIBLE);
            arrayList.add("alarm");
        }

        if (alarmSettingCount > 0){
            mListAdapter = new ListAdapter(DailyAlarmActivity.this,arrayList);
            listViewAlarm.setAdapter(mListAdapter);
            relativeLayoutNoAlarm.setVisibility(View.INVISIBLE);
            relativeLayoutAlarm.setVisibility(View.VISIBLE);
        }else{
            relativeLayoutNoAlarm.setVisibility(View.VISIBLE);
            relativeLayoutAlarm.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Opens NewAlarmActivity with the extra Alarm=New. The alarm row's time text reuses this
     * listener, so tapping the time opens the same editor.
     */
    View.OnClickListener addNewAlarmClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {

            Bundle b = new Bundle();
            b.putString("Alarm", "New");
            Intent i = new Intent(DailyAlarmActivity.this, NewAlarmActivity.class);
            i.putExtras(b);
            startActivity(i);

        }
    };

    /**
     * Shared by the back and menu icons. A running scan is stopped first so the radio scan and its
     * timer do not outlive the screen.
     */
    View.OnClickListener backClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {

            if (isScanning){
                stopScan();
            }
            finish();

        }
    };

    CompoundButton.OnCheckedChangeListener alarmSwitchClickListener = new CompoundButton.OnCheckedChangeListener(){

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            targetAlarm = isChecked;
            // Only the first change starts a device write. Later toggles while the write is in
            // flight only update targetAlarm, which is what deviceReady and the success path use.
            // Message 2, or the end of the background scan, clears the guard.
            if (!isFirst){
                isFirst = true;
                setAlarm();
            }

        }

    };

    /**
     * Starts one device write: it finds the user's paired device MAC, shows the spinner, and asks
     * FreebeeManager for that device. The result arrives later as deviceReady or noDevice.
     */
    private void setAlarm(){

        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        long userId = settings.getLong("USERID", 0);
        MyDBHelper dbhelper = new MyDBHelper(this);

        SQLiteDatabase  db = dbhelper.getReadableDatabase();
        // Expects a spectre_user row whose _id matches USERID, which defaults to 0 when unset. The
        // cursor is read at its first row without checking that one exists.
        Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[] { "" + userId });
        cursor.moveToFirst();
        String deviceIdString = cursor.getString(0);
        Long.valueOf(deviceIdString).longValue();

        cursor.close();
        // The userDeviceId from the first query is used as the spectre_device key to fetch the MAC
        // address.
        cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[] { "" + deviceIdString });
        cursor.moveToFirst();
        deviceMac = cursor.getString(0);

        db.close();
        dbhelper.close();
        cursor.close();

        targetDevice = deviceMac;

        freebeeManager = FreebeeManager.getInstance(DailyAlarmActivity.this);

        // The spinner message is queued before the retrieve starts, so it reaches the handler
        // ahead of any message the retrieve's callbacks post.
        Message msg = new Message();
        msg.what = 1;
        loadingHandler.sendMessage(msg);

        // The callback must be set before retrieveDevice, or the manager's replies would go to
        // whichever callback it held before.
        freebeeManager.setCallback(DailyAlarmActivity.this);

        freebeeManager.retrieveDevice(deviceMac);

    }

    /**
     * Built with the no-argument Handler on the activity's thread. Every dialog and view change is
     * therefore made on that thread, whatever thread posted the message.
     */
    private Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {

                // Any spinner already open is dismissed first, so repeated case 1 messages never
                // stack dialogs.
                case 1:

                    if (kProgressHUD != null){
                        kProgressHUD.dismiss();
                    }

                    kProgressHUD = KProgressHUD.create(DailyAlarmActivity.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("")
                            .setDetailsLabel(getString(R.string.loading))
                            .setCancellable(true)
                            .setWindowColor(getResources().getColor(R.color.dialog_background))
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f);
                    kProgressHUD.show();

                    break;

                // Success: the switch's state is saved only after the device has answered, so the
                // stored flag follows the device rather than the tap.
                case 2:

                    if (kProgressHUD != null){
                        kProgressHUD.dismiss();
                    }

                    Log.i("case 2 ", "after loading Dialog");

                    SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                    settings.edit().putBoolean("alarm", targetAlarm).commit();

                    isFirst = false;
                    bluetoothFailcount = 0;

                    // Rebuilds the list through the same code used on resume, so the row shows the
                    // saved state and a fresh countdown.
                    onResume();

                    break;

                // Posted by noDevice.
                case 3:

                    // The first failure only retries the same MAC. The spinner is dismissed here
                    // and not shown again during the retry.
                    if (bluetoothFailcount == 0){

                        if (kProgressHUD != null){
                            kProgressHUD.dismiss();
                        }
                        bluetoothFailcount++;
                        freebeeManager.retrieveDevice(deviceMac);

                    }else{

                        if (kProgressHUD != null){
                            kProgressHUD.dismiss();
                        }

                        // The alert stays open during the scan, and getDevice dismisses it if the
                        // target turns up.
                        alertView = new AlertView(getString(R.string.notice), getString(R.string.no_device_find), null, new String[]{getString(R.string.confirm)}, null, DailyAlarmActivity.this, AlertView.Style.Alert, null);
                        alertView.show();

                        onResume();
                        // The counter is cleared so the next write again gets one retry. isFirst
                        // stays true until the scan finds the device or times out, which keeps the
                        // switch from starting a second write meanwhile.
                        bluetoothFailcount = 0;
                        scanT = new Thread(new scanThread());
                        scanT.start();
                    }

                    break;

            }
        }
    };

    /**
     * Makes this activity the callback and starts a fresh scan. Matches come back through
     * getDevice.
     */
    void startScan(){

        isScanning = true;
        listRowArray.clear();

        freebeeManager = FreebeeManager.getInstance(DailyAlarmActivity.this);
        freebeeManager.setCallback(this);

        // An open connection is dropped before scanning.
        if (freebeeManager.isConnect()){
            freebeeManager.disconnectDevice();
        }
        freebeeManager.startScanRev();
    }

    /**
     * Needs scanTimer, which scanThread creates before calling startScan, so calling this before
     * any scan has started would fail.
     */
    void stopScan(){
        freebeeManager.stopScanRev();
        scanTimer.cancel();
        isScanning = false;
    }

    /**
     * Runs the scan setup off the UI thread. The timer is created before startScan so that
     * stopScan always has a timer to cancel.
     */
    public class scanThread implements Runnable{
        @Override
        public void run() {
            listRowArray.clear();
            scanTimer= new Timer();
            // Fires after 300000 ms, which is five minutes. Both paths that end the scan cancel
            // the timer, so the repeat period is not reached in practice.
            scanTimer.schedule(new ScanTimerTask(), 300000, 300000);
            startScan();
        }

    }

    /**
     * Gives up a scan that never found the target: clears isFirst so the switch can start a new
     * write, and stops the scan.
     */
    class ScanTimerTask extends TimerTask{

        @Override
        public void run() {
            isFirst = false;
            stopScan();
        }

    }

    /**
     * Called for each device the scan reports. Only a device whose address equals the stored MAC
     * triggers the connect.
     */
    @Override
    public void getDevice(BluetoothDevice device) {

        listRowArray.add(device);
        // The comparison is an exact string match against the MAC from the database.
        if (device.getAddress().equals(targetDevice)){
            stopScan();
            scanTimer.cancel();
            // alertView is created in case 3 just before the scan thread starts, so it is set
            // whenever this scan is running.
            if (alertView.isShowing()){

                alertView.dismiss();

            }
            isFindingBluetoothDevice = true;
            bleFindDevice = device;
            Message msg = new Message();
            msg.what = 1;
            loadingHandler.sendMessage(msg);
            freebeeManager.setCallback(this);
            // The spinner is queued first, then the connect starts, with this activity as the
            // callback for the replies that follow.
            freebeeManager.connectDevice2(bleFindDevice);
        }
    }

    /**
     * Builds the alarm frame from the saved time and weekdays plus targetAlarm, then writes it
     * through the set-alarm API.
     */
    @Override
    public void deviceReady() {

        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        settings.getBoolean("alarm", false);
        int hour = settings.getInt("hour", 9);
        int min = settings.getInt("min", 0);
        boolean isMon = settings.getBoolean("isMon", false);
        boolean isTue = settings.getBoolean("isTue", false);
        boolean isWed = settings.getBoolean("isWed", false);
        boolean isThu = settings.getBoolean("isThu", false);
        boolean isFri = settings.getBoolean("isFri", false);
        boolean isSat = settings.getBoolean("isSat", false);
        boolean isSun = settings.getBoolean("isSun", false);
        boolean isRepeat = settings.getBoolean("isRepeat", false);

        // Bit mask: bit 0 repeat, bits 1..7 Monday..Sunday; all zero switches the alarm off
        int mask = 0;

        // When the switch was turned off, the mask stays 0 while hour and minute are still sent.
        if (targetAlarm){
            if (isRepeat){
                mask = mask + 1;
            }
            if (isMon){
                mask = mask + 2;
            }
            if (isTue){
                mask = mask + 4;
            }
            if (isWed){
                mask = mask + 8;
            }
            if (isThu){
                mask = mask + 16;
            }
            if (isFri){
                mask = mask + 32;
            }
            if (isSat){
                mask = mask + 64;
            }
            if (isSun){
                mask = mask + 128;
            }
        }

        // Frame: header 69 05, mask, hour, minute, checksum, trailer 5A
        String hexCommand = "6905";
        // Example: repeat, Monday and Friday give mask 1+2+32 = 35 (0x23). At 07:30 this gives
        // "6905" "23" "07" "1e", and the checksum is (35+110+7+30)%256 = 182 (0xb6), so the frame
        // is "690523071eb65A". 110 equals 0x69+0x05, so the checksum is the low byte of the sum of
        // every byte before it.
        hexCommand = hexCommand + String.format("%02x", mask) + String.format("%02x", hour) + String.format("%02x", min) + String.format("%02x", ((mask + 110 + hour + min) % 256)) + "5A";
        byte[] command = FreebeeManager.hexStringToByteArray(hexCommand);
        // The write's completion is handled in readApi.
        freebeeManager.writeApi(FreebeeManager.api_set_alarm , command);

    }

    /**
     * Hands the failure to case 3 on the handler thread, which decides between a retry and a scan.
     */
    @Override
    public void noDevice() {

        Message msg = new Message();
        msg.what = 3;
        loadingHandler.sendMessage(msg);

    }

    /**
     * Taken as the end of the write whatever apiCode or data holds: the link is dropped and
     * message 2 saves the state.
     */
    @Override
    public void readApi(int apiCode, byte[] data) {

        if (freebeeManager != null) {
            freebeeManager.disconnectDevice();
        }
        Log.i("NotificationListAdapter", "readApi");

        Message msg = new Message();
        msg.what = 2;
        loadingHandler.sendMessage(msg);

    }

    /**
     * Feeds the alarm list. The item list only says how many rows exist, and the row content comes
     * straight from preferences.
     */
    public class ListAdapter extends BaseAdapter {

        private LayoutInflater mLayInf;
        ArrayList mItemList;

        public ListAdapter(Context context, ArrayList itemList){

            mLayInf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItemList = itemList;

        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself instead of the stored string.
            return  position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call, so each redraw builds a fresh switch with a
            // fresh listener.
            View v = mLayInf.inflate(R.layout.list_view_alarm,parent,false);

            // Only the first row gets content. Any later position would come back as an empty
            // layout.
            if (position == 0){

                SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                boolean alarm = settings.getBoolean("alarm", false);
                int hour = settings.getInt("hour", 9);
                int min = settings.getInt("min", 0);
                boolean isMon = settings.getBoolean("isMon", false);
                boolean isTue = settings.getBoolean("isTue", false);
                boolean isWed = settings.getBoolean("isWed", false);
                boolean isThu = settings.getBoolean("isThu", false);
                boolean isFri = settings.getBoolean("isFri", false);
                boolean isSat = settings.getBoolean("isSat", false);
                boolean isSun = settings.getBoolean("isSun", false);
                boolean isRepeat = settings.getBoolean("isRepeat", false);

                TextView textViewAlarmTime = (TextView)v.findViewById(R.id.textViewAlarmTime);
                textViewAlarmTime.setText(String.format("%02d:%02d", hour, min));
                textViewAlarmTime.setOnClickListener(addNewAlarmClickListener);

                ImageView imageViewRepeat = (ImageView)v.findViewById(R.id.imageViewRepeat);
                if (isRepeat){
                    imageViewRepeat.setVisibility(View.VISIBLE);
                }else{
                    imageViewRepeat.setVisibility(View.INVISIBLE);
                }

                ToggleButton switchAlarm = (ToggleButton)v.findViewById(R.id.switchAlarm);
                control_alarm_switch = (ToggleButton)v.findViewById(R.id.switchAlarm);
                // The saved state is set before the listener is attached, at the end of the row,
                // so restoring or unchecking it while building the row does not send a command to
                // the device.
                switchAlarm.setChecked(alarm);

                TextView textViewCountDown = (TextView)v.findViewById(R.id.textViewCountDown);
                TextView textViewAlarmDays = (TextView)v.findViewById(R.id.textViewAlarmDays);

                // Subtracted from timeAlarm below, which is in epoch seconds, and defaults to 0
                // when never set.
                long alarmRecordTime = settings.getLong("alarmRecord", 0);

                // The same "now" is used for rolling the alarm forward and for the countdown, so
                // the two agree.
                Calendar calendarNow = Calendar.getInstance();
                boolean isFirstSunday;
                if (calendarNow.getFirstDayOfWeek() == Calendar.SUNDAY){
                    isFirstSunday = true;
                }else{
                    isFirstSunday = false;
                }

                Log.i("isFirstSunday", isFirstSunday + "");

                isFirstSunday = true;

                // Index 1..7 = Monday..Sunday
                boolean weekDayBoolean[] = new boolean[8];
                // Slot 0 is never read, because the weekday mapping below yields 1..7.
                weekDayBoolean[0] = false;
                weekDayBoolean[1] = isMon;
                weekDayBoolean[2] = isTue;
                weekDayBoolean[3] = isWed;
                weekDayBoolean[4] = isThu;
                weekDayBoolean[5] = isFri;
                weekDayBoolean[6] = isSat;
                weekDayBoolean[7] = isSun;

                boolean check = true;
                int countForAlarm = 1;
                boolean notFound = false;

                // Starts as today at the saved hour and minute. Seconds and milliseconds are left
                // at the current time's values.
                Calendar calendarAlarm = Calendar.getInstance();
                calendarAlarm.set(Calendar.HOUR_OF_DAY, hour);
                calendarAlarm.set(Calendar.MINUTE, min);

                // Moves the alarm a day at a time until it is not before now. For example, at
                // 10:00 a 09:00 alarm moves to 09:00 tomorrow, while an 11:00 alarm stays on
                // today.
                while (calendarAlarm.before(calendarNow)){

                    calendarAlarm.add(Calendar.DAY_OF_MONTH, 1);

                }

                // DAY_OF_WEEK runs Sunday=1..Saturday=7. Subtracting 1 and turning 0 into 7 gives
                // Monday=1..Sunday=7, which matches weekDayBoolean. For example, Wednesday 4
                // becomes 3.
                if (isFirstSunday){

                    while(check){

                        int weekDay = calendarAlarm.get(Calendar.DAY_OF_WEEK);
                        weekDay--;
                        if (weekDay == 0){
                            weekDay = 7;
                        }
                        if (weekDayBoolean[weekDay]){
                            check = false;
                        }else{
                            calendarAlarm.add(Calendar.DAY_OF_MONTH, 1);
                        }
                        // countForAlarm starts at 1 and stops the loop at 8, so at most seven
                        // consecutive days are checked. If none is enabled, notFound is set and
                        // calendarAlarm has moved six days ahead.
                        countForAlarm++;
                        if (countForAlarm == 8){
                            if (check){
                                notFound = true;
                            }
                            check = false;
                        }

                    }

                }else{

                    while(check){

                        int weekDay = calendarAlarm.get(Calendar.DAY_OF_WEEK);
                        if (weekDayBoolean[weekDay]){
                            check = false;
                        }else{
                            calendarAlarm.add(Calendar.DAY_OF_MONTH, 1);
                        }
                        countForAlarm++;
                        if (countForAlarm == 8){
                            if (check){
                                notFound = true;
                            }
                            check = false;
                        }

                    }

                }

                // Repeating alarms always show the time left until the next enabled day.
                if (isRepeat){

                    if (notFound){
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
                            textViewCountDown.setText("00 Min 00 Sek");
                        }else{
                            textViewCountDown.setText("00 m 00 s");
                        }
                        Log.i("DA", "1");
                    }else{

                        long timeNow = calendarNow.getTimeInMillis() / 1000;
                        long timeAlarm = calendarAlarm.getTimeInMillis() / 1000;

                        int countDown = (int)(timeAlarm - timeNow);

                        // Over an hour shows hours and minutes, for example 5400 s as "01 h 30 m".
                        // An hour or less shows minutes and seconds, for example 125 s as "02 m 05
                        // s".
                        if (countDown > 3600){
                            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
                                textViewCountDown.setText(String.format("%02d Std %02d Min", countDown / 3600, (countDown / 60) % 60));
                            }else{
                                textViewCountDown.setText(String.format("%02d h %02d m", countDown / 3600, (countDown / 60) % 60));
                            }
                        }else{
                            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
                                textViewCountDown.setText(String.format("%02d Min %02d Sek", countDown / 60, countDown % 60));
                            }else{
                                textViewCountDown.setText(String.format("%02d m %02d s", countDown / 60, countDown % 60));
                            }
                        }

                        Log.i("DA", "2");

                    }

                }else{

                    // One-shot alarms are also checked against alarmRecord to decide whether the
                    // alarm has expired.
                    if (notFound){
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
                            textViewCountDown.setText("00 Min 00 Sek");
                        }else{
                            textViewCountDown.setText("00m00s");
                        }
                        Log.i("DA", "3");
                    }else{

                        long timeNow = calendarNow.getTimeInMillis() / 1000;
                        long timeAlarm = calendarAlarm.getTimeInMillis() / 1000;

                        int countDown = (int)(timeAlarm - timeNow);
                        // The gap, in seconds, between the next matching alarm time and the stored
                        // alarmRecord value.
                        int countDownFromRecord = (int)(timeAlarm - alarmRecordTime);

                        Log.i("timeNow", timeNow + "");
                        Log.i("timeAlarm", timeAlarm + "");
                        Log.i("countDownFromRecord", countDownFromRecord + "");

                        // 691200 s is eight days. Past that, the one-shot alarm shows zero and its
                        // switch is drawn off.
                        if (countDownFromRecord > 691200){
                            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
                                textViewCountDown.setText("00 Min 00 Sek");
                            }else{
                                textViewCountDown.setText("00 m 00 s");
                            }
                            // The listener is not attached yet, so this only changes the drawn
                            // switch. No device write starts and the saved "alarm" flag does not
                            // change.
                            switchAlarm.setChecked(false);
                            Log.i("DA", "4");
                        }else{

                            if (countDown > 3600){
                                Log.i("DA", "5");
                                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
                                    textViewCountDown.setText(String.format("%02d Std %02d Min", countDown / 3600, (countDown / 60) % 60));
                                }else{
                                    textViewCountDown.setText(String.format("%02d h %02d m", countDown / 3600, (countDown / 60) % 60));
                                }
                            }else{
                                Log.i("DA", "6");
                                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
                                    textViewCountDown.setText(String.format("%02d Min %02d Sek", countDown / 60, countDown % 60));
                                }else{
                                    textViewCountDown.setText(String.format("%02d m %02d s", countDown / 60, countDown % 60));
                                }
                            }
                        }

                    }

                }

                // Builds the weekday label in Sunday-first order, joined by commas. For example,
                // Monday and Friday give the two day strings separated by ",".
                if (isSun || isMon || isTue || isWed || isThu || isFri || isSat){

                    Resources res = getResources();
                    String days = "";
                    int count = 0;
                    boolean frontDay = false;

                    if (isSun){
                        days = days + res.getString(R.string.sunday);
                        count++;
                        frontDay = true;
                    }

                    if (isMon){
                        if (frontDay){
                            days = days + ",";
                        }
                        days = days + res.getString(R.string.monday);
                        count++;
                        frontDay = true;
                    }

                    if (isTue){
                        if (frontDay){
                            days = days + ",";
                        }
                        frontDay = true;
                        days = days + res.getString(R.string.tuesday);
                        count++;
                    }

                    if (isWed){
                        if (frontDay){
                            days = days + ",";
                        }
                        frontDay = true;
                        days = days + res.getString(R.string.wednesday);
                        count++;
                    }

                    if (isThu){
                        if (frontDay){
                            days = days + ",";
                        }
                        frontDay = true;
                        days = days + res.getString(R.string.thursday);
                        count++;
                    }

                    if (isFri){
                        if (frontDay){
                            days = days + ",";
                        }
                        frontDay = true;
                        days = days + res.getString(R.string.friday);
                        count++;
                    }

                    if (isSat){
                        if (frontDay){
                            days = days + ",";
                        }
                        days = days + res.getString(R.string.saturday);
                        count++;
                    }

                    // When all seven days are set, the list is replaced by the single "everyday"
                    // string.
                    if (count == 7){
                        days = "";
                        days = days + res.getString(R.string.everyday);
                    }

                    textViewAlarmDays.setText(days);

                }else{
                    // With no day selected, the label is empty, the countdown is zero and the
                    // switch is drawn off, again without a device write.
                    textViewAlarmDays.setText("");
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
                        textViewCountDown.setText("00 Min 00 Sek");
                    }else{
                        textViewCountDown.setText("00 m 00 s");
                    }
                    switchAlarm.setChecked(false);

                    Log.i("DA", "7");

                }

                // A saved "off" state overrides any countdown worked out above with zeros, while
                // the label and repeat icon still show the schedule.
                if (!alarm){
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
                        textViewCountDown.setText("00 Min 00 Sek");
                    }else{
                        textViewCountDown.setText("00 m 00 s");
                    }
                }

                // Attaching the listener last means only user taps from here on reach setAlarm.
                switchAlarm.setOnCheckedChangeListener(alarmSwitchClickListener);
            }

            return v;
        }
    }

    /**
     * True for three seconds after a first back press.
     */
    private boolean exit = false;

    /**
     * A second back press within three seconds sends the task to the background rather than
     * finishing the activity. The first press only shows the hint and arms the flag.
     */
    @Override
    public void onBackPressed() {
        if (exit){
            moveTaskToBack(true);
        }else{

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

}

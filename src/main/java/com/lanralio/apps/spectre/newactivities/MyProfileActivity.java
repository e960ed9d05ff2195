/*
 * Edits the profile of the user whose id is stored under USERID in the SPECTRE preferences, and
 * only saves it once a paired Bluetooth device has been reached. onCreate loads the spectre_user
 * row into the views, and the birthday, height and weight views open sub-activities whose results
 * return through onActivityResult with codes 666, 777 and 888. Confirm validates the input, shows
 * a spinner through loadingHandler, looks up the device MAC and asks FreebeeManager to reconnect.
 * The deviceReady callback then writes the row and sends the settings command. Each readApi reply
 * triggers the next write in a fixed chain (settings, first time window, second time window,
 * stride) until the last reply disconnects and closes the screen. noDevice retries once with the
 * same MAC before showing a not-found alert.
 */
package com.lanralio.apps.spectre.newactivities;

import android.bluetooth.BluetoothAdapter;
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
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.utilities.MyDBHelper;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MyProfileActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {
    EditText editTextFirstName;
    EditText editTextLastName;
    TextView textViewBirthdayContent;
    TextView textViewHeightContent;
    TextView textViewWeightContent;

    ImageView imageViewMenu;
    ImageView imageViewMale;
    ImageView imageViewFemale;
    ImageView imageViewConfirm;

    private static final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";

    /**
     * gender 0 selects the male icon and any other value selects the female icon; unit 0 means
     * cm/kg, and any other value shows heightF and weightF instead.
     */
    int gender = 0;
    int unit = 0;
    /**
     * These defaults are overwritten in onCreate: height and weight come from the database row,
     * heightF and weightF from preferences.
     */
    int height = 170;
    int weight = 60;
    /**
     * heightF is a total in inches, shown as feet and inches, so the default 67 displays as 5'7.
     */
    int heightF = 67;
    int weightF = 133;

    /**
     * Holds the birth date in the database's dd/MM/yyyy form; it is what MyBirthdayActivity
     * receives.
     */
    String birthdayStr = "";

    Calendar mCalendar = Calendar.getInstance();
    KProgressHUD kProgressHUD;
    FreebeeManager freebeeManager;

    AlertView alertView;
    /**
     * Is 0 before a connection attempt and 1 after one noDevice retry; case 3 of loadingHandler
     * uses it to allow exactly one retry.
     */
    int bluetoothFailcount = 0;
    /**
     * MAC found on the last confirm, reused by the retry in case 3.
     */
    String retryMac = "";

    int stride = 0;
    /**
     * Loaded from stride_default: 1 makes the stride step send a fixed command, and any other
     * value sends the stride field.
     */
    int check_stride = 1;
    /**
     * Read once from the "TimeCount" preference; readApi compares it with 1 and 2 to pick between
     * the "01" and "00" forms of the two time-window commands.
     */
    int timeCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        imageViewMenu = (ImageView)findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        // A missing USERID gives 0, which is then used as the row id in every query and in the
        // update.
        Long userId = settings.getLong("USERID", 0);

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        // Reads the first matching row; all columns are read as text and parsed with
        // Integer.valueOf, so each must hold a number.
        Cursor cursor = db.rawQuery("select userName,gender,birth,units,height,weight,stride,stride_default from spectre_user where _id =?", new String[]{""+userId});
        cursor.moveToFirst();
        String name = cursor.getString(0);
        gender = Integer.valueOf(cursor.getString(1));
        birthdayStr = cursor.getString(2);
        unit = Integer.valueOf(cursor.getString(3));
        height = Integer.valueOf(cursor.getString(4));
        weight = Integer.valueOf(cursor.getString(5));
        stride = Integer.valueOf(cursor.getString(6));
        // A stored stride of 0 is replaced with 100, so the stride command later carries a nonzero
        // value.
        if (stride == 0) stride = 100;

        check_stride = Integer.valueOf(cursor.getString(7));
        db.close();
        dbhelper.close();
        cursor.close();

        // heightF and weightF are not table columns; they live in preferences and are written back
        // by the confirm listener.
        heightF = settings.getInt("heightF", heightF);
        weightF = settings.getInt("weightF", weightF);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        editTextFirstName = (EditText)findViewById(R.id.editTextFirstName);
        editTextLastName = (EditText)findViewById(R.id.editTextLastName);
        ArrayList<String> nameAL = new ArrayList<>();
        // deviceReady stores the name as "first,last", and this split reverses it. Exactly two
        // parts fill both fields; otherwise only the first part is used. For example, "Ann,"
        // splits to one element because trailing empty strings are dropped, and "A,B,C" shows "A"
        // with an empty last name.
        nameAL = new ArrayList<String>(Arrays.asList(name.split(",")));
        Log.i("nameAL", "" + nameAL.size());
        if (nameAL.size() == 2){
            editTextFirstName.setText(nameAL.get(0));
            editTextLastName.setText(nameAL.get(1));
        }else {
            editTextFirstName.setText(nameAL.get(0));
            editTextLastName.setText("");
        }
        imageViewMale = (ImageView)findViewById(R.id.imageViewMale);
        imageViewFemale = (ImageView)findViewById(R.id.imageViewFemale);
        imageViewMale.setOnClickListener(maleClickListener);
        imageViewFemale.setOnClickListener(femaleClickListener);
        // Shows the stored gender by choosing which of the two icons uses its selected drawable.
        if (gender == 0){
            imageViewMale.setImageResource(R.drawable.man_icon_select);
            imageViewFemale.setImageResource(R.drawable.girl_icon);
        }else {
            imageViewMale.setImageResource(R.drawable.man_icon);
            imageViewFemale.setImageResource(R.drawable.girl_icon_select);

        }

        textViewBirthdayContent = (TextView)findViewById(R.id.textViewBirthdayContent);
        textViewBirthdayContent.setOnClickListener(birthdayClickListener);
        mCalendar = new GregorianCalendar();
        // Stored dd/MM/yyyy is shown as yyyy/MM/dd, for example "05/03/1990" becomes "1990/03/05".
        // If parsing fails, birthday stays null and is still passed to setTime.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        Date birthday = null;
        try {
            birthday = formatter.parse(birthdayStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        mCalendar.setTime(birthday);
        SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy/MM/dd");
        textViewBirthdayContent.setText(formatter2.format(mCalendar.getTime()));

        textViewHeightContent = (TextView)findViewById(R.id.textViewHeightContent);
        textViewWeightContent = (TextView)findViewById(R.id.textViewWeightContent);
        if (unit == 0) {
            textViewHeightContent.setText(height + getString(R.string.cm));
            textViewWeightContent.setText(weight + getString(R.string.kg));
        }else {
            // With heightF 67: 67/12 = 5 and 67%12 = 7, giving 5'7 followed by the feet label.
            textViewHeightContent.setText(heightF/12+"'"+heightF%12 + getString(R.string.feet));
            textViewWeightContent.setText(weightF + getString(R.string.lbs));
        }

        textViewHeightContent.setOnClickListener(heightClickListener);
        textViewWeightContent.setOnClickListener(weightClickListener);

        imageViewConfirm = (ImageView)findViewById(R.id.imageViewConfirm);
        imageViewConfirm.setOnClickListener(confirmClickListener);

        timeCount = settings.getInt("TimeCount", 0);

    }

    /**
     * Does nothing when the device has no adapter or Bluetooth is already on. Otherwise it shows
     * an alert whose confirm button opens the system Bluetooth settings screen.
     */
    private void checkBluetooth() {

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                AlertView alertView = new AlertView(getString(R.string.bluetooth_access),getString(R.string.bluetooth_enable), getString(R.string.cancel), new String[]{getString(R.string.confirm)}, null, this, AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o,int position) {
                        startActivity(new Intent(ACTION_BLUETOOTH_SETTINGS));
                    }
                }).setCancelable(true);
                alertView.show();
            }
        }

    }

    /**
     * Leaves the screen without saving; edits kept only in fields are lost.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener birthdayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putString("birthday",birthdayStr);
            Intent intent = new Intent(MyProfileActivity.this, MyBirthdayActivity.class);
            intent.putExtras(bundle);
            // The reply comes back in onActivityResult under request code 666.
            startActivityForResult(intent, 666);
        }
    };

    /**
     * Only RESULT_OK results are handled, and data with extras is assumed to be present. The
     * sub-activities receive the unit under "Unit" but their replies are read under "unit".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 666) {
                // Only the displayed text changes here; birthdayStr stays as it was. deviceReady
                // later parses this text, and "1990/01/01" is used if the reply has no "Birthday"
                // key.
                String birthdayString = data.getExtras().getString("Birthday", "1990/01/01");
                textViewBirthdayContent.setText(birthdayString);


            }else if (requestCode == 777){
                unit = data.getExtras().getInt("unit", unit);
                height = data.getExtras().getInt("height", height);
                heightF = data.getExtras().getInt("heightF", heightF);
                if (unit == 0) {
                    textViewHeightContent.setText(height + getString(R.string.cm));
                    textViewWeightContent.setText(weight + getString(R.string.kg));
                }else {
                    // In this branch the weight shown in imperial is derived from the metric
                    // weight, truncated: 60 kg gives (int) 132.0 = 132, not weightF.
                    int tempWeightF = (int)(weight * 2.2);
                    textViewHeightContent.setText(heightF/12+"'"+heightF%12 + getString(R.string.feet));
                    textViewWeightContent.setText(tempWeightF + getString(R.string.lbs));
                }
            }else if (requestCode == 888){
                unit = data.getExtras().getInt("unit", unit);
                weight = data.getExtras().getInt("weight", weight);
                weightF = data.getExtras().getInt("weightF", weightF);
                Log.i("weightF2", "" + weightF);
                if (unit == 0) {
                    textViewHeightContent.setText(height + getString(R.string.cm));
                    textViewWeightContent.setText(weight + getString(R.string.kg));
                }else {
                    textViewHeightContent.setText(heightF/12+"'"+heightF%12 + getString(R.string.feet));
                    // Unlike the height branch, this shows weightF directly as the imperial
                    // weight.
                    textViewWeightContent.setText(weightF + getString(R.string.lbs));
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the Bluetooth check repeats after the user
        // comes back from the settings screen.
        checkBluetooth();
    }

    View.OnClickListener heightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putInt("Unit",unit);
            bundle.putInt("height",height);
            bundle.putInt("heightF",heightF);
            Intent intent = new Intent(MyProfileActivity.this, MyHeightActivity.class);
            intent.putExtras(bundle);
            // Its reply is handled in onActivityResult under request code 777.
            startActivityForResult(intent, 777);
        }
    };

    View.OnClickListener weightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putInt("Unit",unit);
            bundle.putInt("weight",weight);
            bundle.putInt("weightF",weightF);
            Intent intent = new Intent(MyProfileActivity.this, MyWeightActivity.class);
            intent.putExtras(bundle);
            // Its reply is handled in onActivityResult under request code 888.
            startActivityForResult(intent, 888);
        }
    };

    View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            Long userId = settings.getLong("USERID", 0);

            // commit writes synchronously and runs before validation, so heightF and weightF
            // persist even when the form is rejected.
            settings.edit()
                    .putInt("weightF", weightF)
                    .putInt("heightF", heightF)
                    .commit();

            // First name and birthday text must be non-empty, and the metric height and weight
            // must be nonzero, whatever unit is shown.
            if (editTextFirstName.getText() == null || editTextFirstName.getText().length() == 0
                    || textViewBirthdayContent.getText() == null || textViewBirthdayContent.getText().length() == 0
                    || height == 0 || weight == 0){
                new AlertDialog.Builder(MyProfileActivity.this)
                        .setTitle(MyProfileActivity.this.getText(R.string.notice))
                        .setMessage(R.string.please_input_required_data)
                        .setPositiveButton(MyProfileActivity.this.getText(R.string.confirm), null)
                        .show();
            }else {
                Message msg = new Message();
                msg.what = 1;
                // Message 1 shows the spinner; it is queued to loadingHandler and handled after
                // this click returns.
                loadingHandler.sendMessage(msg);

                MyDBHelper dbhelper = new MyDBHelper(MyProfileActivity.this);
                SQLiteDatabase db = dbhelper.getReadableDatabase();
                // Two lookups: the user's userDeviceId, then the deviceMac of the spectre_device
                // row with that id.
                Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{""+userId});
                cursor.moveToFirst();
                String deviceIdString = cursor.getString(0);
                // throws if the stored device id is not numeric
                Long.valueOf(deviceIdString);
                cursor.close();
                cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{""+deviceIdString});
                cursor.moveToFirst();
                String deviceMac = cursor.getString(0);
                dbhelper.close();
                db.close();
                cursor.close();

                // Kept so the noDevice retry in loadingHandler can reconnect without repeating
                // these queries.
                retryMac = deviceMac;

                freebeeManager = FreebeeManager.getInstance(MyProfileActivity.this);
                // Routes the manager's getDevice, deviceReady, noDevice and readApi callbacks to
                // this activity; disconnectDevice is called before retrieveDevice for every
                // attempt.
                freebeeManager.setCallback(MyProfileActivity.this);
                freebeeManager.disconnectDevice();
                freebeeManager.retrieveDevice(deviceMac);


            }

        }
    };

    View.OnClickListener maleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Gender is only held in memory until deviceReady writes it to the database.
            gender = 0;
            imageViewMale.setImageResource(R.drawable.man_icon_select);
            imageViewFemale.setImageResource(R.drawable.girl_icon);
        }
    };

    View.OnClickListener femaleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            gender = 1;
            imageViewMale.setImageResource(R.drawable.man_icon);
            imageViewFemale.setImageResource(R.drawable.girl_icon_select);
        }
    };

    /**
     * Created with the no-argument constructor, so it is bound to the thread that builds the
     * activity. Callbacks pass UI work to that thread through message codes 1 (show spinner), 2
     * (success) and 3 (no device).
     */
    private Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    // An earlier spinner is dismissed first so repeated confirms do not stack
                    // them.
                    if(kProgressHUD !=null){
                        kProgressHUD.dismiss();
                    }
                    kProgressHUD = KProgressHUD.create(MyProfileActivity.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("")
                            .setDetailsLabel(getString(R.string.loading))
                            .setCancellable(true)
                            .setWindowColor(getResources().getColor(R.color.dialog_background))
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f);
                    kProgressHUD.show();
                    break;
                case 2:
                    if(kProgressHUD!=null){
                        kProgressHUD.dismiss();
                    }
                    // Resets the retry counter before closing the screen after the last device
                    // reply.
                    bluetoothFailcount = 0;
                    finish();
                    break;
                case 3:
                    // On the first failure the counter goes from 0 to 1 and a retry starts with
                    // retryMac, with no spinner shown. On the second failure the not-found alert
                    // appears and the counter returns to 0, so each confirm gets two attempts.
                    if (bluetoothFailcount != 0){
                        if(kProgressHUD!=null){
                            kProgressHUD.dismiss();
                        }
                        alertView = new AlertView(getString(R.string.notice),getString(R.string.no_device_find), null, new String[]{getString(R.string.confirm)}, null, MyProfileActivity.this, AlertView.Style.Alert, null);
                        alertView.show();
                        bluetoothFailcount = 0;

                    }else {
                        if(kProgressHUD!=null){
                            kProgressHUD.dismiss();
                        }
                        bluetoothFailcount++;
                        freebeeManager = FreebeeManager.getInstance(MyProfileActivity.this);
                        freebeeManager.setCallback(MyProfileActivity.this);
                        freebeeManager.disconnectDevice();
                        freebeeManager.retrieveDevice(retryMac);
                    }
                    break;
            }
        }
    };

    @Override
    public void getDevice(BluetoothDevice device) {
    }

    /**
     * The database row is updated only here, after the device is ready, and the settings command
     * is sent last.
     */
    @Override
    public void deviceReady() {
        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        Long userId = settings.getLong("USERID",0);

        MyDBHelper dbhelper = new MyDBHelper(MyProfileActivity.this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        // Replacing "." with "/" lets the displayed text parse as yyyy/MM/dd even when it uses
        // dots.
        String BirthdayString = textViewBirthdayContent.getText().toString().replace(".","/");
        SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy/MM/dd");
        Date birthdaySql = null;
        try {
            birthdaySql = formatter2.parse(BirthdayString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar mSqlCalendar = Calendar.getInstance();
        mSqlCalendar.setTime(birthdaySql);
        SimpleDateFormat formatter3 = new SimpleDateFormat("dd/MM/yyyy");
        // Converts back to the stored dd/MM/yyyy form, for example "1990/03/05" becomes
        // "05/03/1990".
        String sqlFormat = formatter3.format(mSqlCalendar.getTime());


        ContentValues values =new ContentValues();
        // Joined with a comma to match the split in onCreate; a comma typed inside a name changes
        // how it splits on reload.
        values.put("userName",editTextFirstName.getText().toString()+","+editTextLastName.getText().toString());
        values.put("birth",sqlFormat);
        values.put("gender",""+gender);
        values.put("units",""+unit);
        values.put("height",""+height);
        values.put("weight",""+weight);
        values.put("stride", ""+stride);
        values.put("stride_default", ""+check_stride);
        // Updates the row whose _id matches USERID; the id is placed directly into the where
        // clause.
        db.update("spectre_user",values,"_id=" +userId,null);
        db.close();
        dbhelper.close();



        int age = 0;
        Calendar dateBirth = new GregorianCalendar();
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        Date birthday = null;
        try {
            birthday = formatter.parse(sqlFormat);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        dateBirth.setTime(birthday);
        Calendar today = Calendar.getInstance();
        // The age starts as the year difference and is reduced by one if this year's birthday is
        // still ahead. For someone born in December and checked in June thirty calendar years
        // later, the difference is 30 and the result is 29.
        age = today.get(Calendar.YEAR) - dateBirth.get(Calendar.YEAR);
        dateBirth.add(Calendar.YEAR, age);
        if (today.before(dateBirth)) {
            age--;
        }

        // Height, weight and age are each formatted as lowercase hex of at least two digits: 170
        // becomes "aa", 60 becomes "3c" and 34 becomes "22". A value above 255 gives three digits
        // and lengthens the string. The metric height and weight are sent whatever unit is shown.
        String command = "630A01"+String.format("%02x", height)+""+String.format("%02x", weight)+"0000"
                +String.format("%02x", age)+"00006D5A";

        // The device's reply arrives in readApi with api_set_settings, which continues the chain.
        freebeeManager.writeApi(FreebeeManager.api_set_settings, FreebeeManager.hexStringToByteArray(command));
    }

    @Override
    public void noDevice() {
        // Message 3 lets loadingHandler decide between one retry and the not-found alert.
        Message msg = new Message();
        msg.what = 3;
        loadingHandler.sendMessage(msg);
    }

    /**
     * Each branch sends the next write according to which api just replied, so the commands go out
     * one at a time in this order: settings, time 1, time 2, stride, then disconnect.
     */
    @Override
    public void readApi(int apiCode, byte[] data) {
        Log.i("read", " api aaacccc");

        if (apiCode == FreebeeManager.api_set_settings) {

            SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            // Both hours default to 9 and 21 when no preference is saved.
            int startHour0 = settings.getInt("StartHour0", 9);
            int endHour0 = settings.getInt("EndHour0",21);

            if (timeCount >= 1){

                // With the default hours, the last value byte is (128-12+9+21)%256 = 146, giving
                // "92"; in the "00" form below it is 145, giving "91".
                String command = "6C0701"+String.format("%02x", startHour0)+"00"+String.format("%02x", endHour0)+"00"+String.format("%02x", (128-12+startHour0+endHour0)%256)+"5A";
                freebeeManager.writeApi(FreebeeManager.api_set_time_1, FreebeeManager.hexStringToByteArray(command));
            }else {
                String command = "6C0700"+String.format("%02x", startHour0)+"00"+String.format("%02x", endHour0)+"00"+String.format("%02x", (127-12+startHour0+endHour0)%256)+"5A";
                freebeeManager.writeApi(FreebeeManager.api_set_time_1, FreebeeManager.hexStringToByteArray(command));
            }

        }else if (apiCode == FreebeeManager.api_set_time_1) {

            SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            int startHour1 = settings.getInt("StartHour1",9);
            int endHour1 = settings.getInt("EndHour1",21);

            if (timeCount >= 2){

                // With the default hours this gives (128-11+9+21)%256 = 147, or "93"; the "00"
                // form below gives 146, or "92".
                String command = "6D0701"+String.format("%02x", startHour1)+"00"+String.format("%02x", endHour1)+"00"+String.format("%02x", (128-11+startHour1+endHour1)%256)+"5A";
                freebeeManager.writeApi(FreebeeManager.api_set_time_2, FreebeeManager.hexStringToByteArray(command));
            }else {
                String command = "6D0700"+String.format("%02x", startHour1)+"00"+String.format("%02x", endHour1)+"00"+String.format("%02x", (127-11+startHour1+endHour1)%256)+"5A";
                freebeeManager.writeApi(FreebeeManager.api_set_time_2, FreebeeManager.hexStringToByteArray(command));
            }

        }else if (apiCode == FreebeeManager.api_set_time_2) {

            //check stride
            if (check_stride == 1){
                // When check_stride is 1 the stride value is not sent at all.
                String command = "AE05000000B35A";
                freebeeManager.writeApi(FreebeeManager.api_set_stride, FreebeeManager.hexStringToByteArray(command));
            }else {
                // With stride 100, "%02x" gives "64" and (211+100)%256 = 55 gives "37", building
                // "AE05206400375A".
                String command = "AE0520"+String.format("%02x", stride)+"00"+String.format("%02x", (211+stride+0)%256)+"5A";

                Log.i("dev_stride", command);
                freebeeManager.writeApi(FreebeeManager.api_set_stride, FreebeeManager.hexStringToByteArray(command));
            }

        }else if (apiCode == FreebeeManager.api_set_stride){
            // The stride reply ends the chain: the device is disconnected and message 2 closes the
            // screen.
            freebeeManager.disconnectDevice();
            Message msg = new Message();
            msg.what = 2;
            loadingHandler.sendMessage(msg);
        }else {
            // Any other api code ends the same way, so an unexpected reply still closes the
            // screen.
            freebeeManager.disconnectDevice();
            Message msg = new Message();
            msg.what = 2;
            loadingHandler.sendMessage(msg);
        }

    }

    /**
     * Set by the first back press and cleared 3000 ms later by a delayed task.
     */
    private boolean exit = false;

    @Override
    public void onBackPressed() {
        if (exit) {
            // A second press within that window moves the task to the background instead of
            // finishing this activity.
            this.moveTaskToBack(true);
        }else {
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

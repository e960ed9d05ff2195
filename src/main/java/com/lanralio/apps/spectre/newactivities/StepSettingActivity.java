/*
 * Lets the user choose a daily step goal and writes it to a paired Bluetooth device before
 * closing. onCreate loads the saved goal index from the SPECTRE preferences and finds the device
 * MAC through the user's row and the spectre_device table. Confirm saves the index, shows a
 * progress indicator and asks FreebeeManager to find the device; this activity is its callback,
 * sending the goal command in deviceReady, finishing in readApi, and retrying once in noDevice
 * before an alert. ringHandler runs those UI steps on the main looper, and isSetStepGoal limits
 * the write to one per confirm.
 */
package com.lanralio.apps.spectre.newactivities;

import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.bigkoo.alertview.AlertView;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.utilities.MyDBHelper;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.lang.reflect.Field;

public class StepSettingActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback{

    ImageView imageViewBack, imageViewConfirm;
    NumberPicker numberPicker;

    private int mNumberTmpStorage = 0;
    private String[] stepValues;
    private View mNumberPickerLayout;
    private NumberPicker mNumberPickerView;
    /**
     * Index into stepValues, not a step count: index i means (i + 1) * 1000 steps, so the stored
     * default 7 is 8000 steps; the same index goes into STEPGOAL and onto the picker.
     */
    private int stepGoal = 8;
    private long userId, deviceId;
    String deviceMac = "";

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Saves the index, then writes the goal to the device; endConnectDevice closes the
            // screen once the device has answered.
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            settings.edit().putInt("STEPGOAL", stepGoal).commit();
            // The flag tells deviceReady to write the goal on this connection; without it
            // deviceReady only disconnects.
            isSetStepGoal = true;
            ringHandler.sendEmptyMessage(2);
            freebeeManager = FreebeeManager.getInstance(StepSettingActivity.this);
            freebeeManager.setCallback(StepSettingActivity.this);
            // retrieveDevice reports back through getDevice, deviceReady, readApi or noDevice on
            // this activity, which was just registered as the callback.
            freebeeManager.retrieveDevice(deviceMac);
        }
    };

    KProgressHUD kProgressHUD;
    AlertView alertView;
    FreebeeManager freebeeManager;
    boolean isSetStepGoal = false;
    /**
     * Counts failed lookups since the last success or alert; the second failure shows the alert
     * and resets it to 0.
     */
    int bluetoothFailcount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_setting);

        imageViewBack=(ImageView)findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        imageViewConfirm=(ImageView)findViewById(R.id.imageViewConfirm);
        imageViewConfirm.setOnClickListener(confirmClickListener);

        numberPicker = (NumberPicker) findViewById(R.id.numberPicker);

        // 65 entries from 1000 to 65000 steps in steps of 1000; the picker value equals stepGoal.
        stepValues = new String[65];

        for(int i = 0; i < 65; i++){
            stepValues[i] = (i+1)*1000+ "";
        }

        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        stepGoal = settings.getInt("STEPGOAL", 7);
        userId = settings.getLong("USERID", 0);
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        // The MAC is found in two queries, first the user's userDeviceId, then that id's deviceMac
        // row; both rows must exist for moveToFirst to leave a readable position.
        Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{userId + ""});
        cursor.moveToFirst();
        String deviceIdString= cursor.getString(0);
        deviceId = Long.valueOf(deviceIdString);
        cursor.close();
        cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{deviceIdString});
        cursor.moveToFirst();
        deviceMac= cursor.getString(0);
        dbhelper.close();
        db.close();
        cursor.close();

        setNumberPickerTextColor(numberPicker, getResources().getColor(R.color.mec_dark_gray));
        setDividerColor(numberPicker, getResources().getColor(R.color.mec_light_gray));

        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(stepValues.length-1);

        // The stored index is used directly as the picker value, so it must lie between 0 and 64.
        numberPicker.setValue(stepGoal);

        numberPicker.setDisplayedValues(stepValues);

        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Only the index is kept; it becomes a step count when deviceReady reads
                // stepValues[stepGoal].
                stepGoal = newVal;
                Log.i("stepGoal", stepGoal + "");
            }
        });
    }


    /**
     * Same reflection-based recolouring as in StepLengthActivity: the first EditText child and,
     * when the private field exists, the wheel Paint get the colour, and the return value tells
     * whether an EditText was found.
     */
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color) {

        boolean result = false;

        final int count = numberPicker.getChildCount();

        for(int i = 0; i < count; i++) {

            View child = numberPicker.getChildAt(i);

            if (child instanceof EditText) {

                Field selectorWheelPaintField = null;
                try {
                    selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                if (selectorWheelPaintField != null) {
                    selectorWheelPaintField.setAccessible(true);

                    try {
                        ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }

                ((EditText) child).setTextColor(color);
                numberPicker.invalidate();
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Replaces NumberPicker's private mSelectionDivider with a ColorDrawable; if the field is
     * absent, nothing changes.
     */
    private void setDividerColor(NumberPicker picker, int color) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field field : pickerFields) {
            if (field.getName().equals("mSelectionDivider")) {
                field.setAccessible(true);
                try {
                    field.set(picker, new ColorDrawable(color));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Bound to the main looper so the progress indicator and alert are created on the UI thread,
     * whichever thread sends the message.
     */
    private Handler ringHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 2: // show the loading indicator
                    // Any earlier indicator is dismissed first so repeated confirms do not stack
                    // dialogs.
                    if (kProgressHUD != null)
                        kProgressHUD.dismiss();
                    kProgressHUD = KProgressHUD.create(StepSettingActivity.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("")
                            .setDetailsLabel(getString(R.string.loading))
                            .setCancellable(true)
                            .setWindowColor(getResources().getColor(R.color.dialog_background))
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f);
                    kProgressHUD.show();
                    break;
                case 4: // retry once, then report that no device was found
                    // The first failure, with count 0, quietly retries the lookup; the second,
                    // with count 1, shows the no-device alert and resets the count so the next
                    // confirm gets its own retry.
                    if (bluetoothFailcount != 0) {
                        if (kProgressHUD != null)
                            kProgressHUD.dismiss();
                        bluetoothFailcount = 0;
                        alertView = new AlertView(
                                getString(R.string.notice),
                                getString(R.string.no_device_find),
                                null,
                                new String[]{getString(R.string.confirm)},
                                null,
                                StepSettingActivity.this,
                                AlertView.Style.Alert,
                                null
                        );
                        alertView.show();
                    } else {
                        if (kProgressHUD != null)
                            kProgressHUD.dismiss();
                        bluetoothFailcount++;
                        freebeeManager.retrieveDevice(deviceMac);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void getDevice(BluetoothDevice device) {
    }

    @Override
    public void deviceReady() {
        if(isSetStepGoal) {
            isSetStepGoal = false;
            // Example: index 7 gives 8000, hex 1f40, high byte 31 and low byte 64, checksum (105 +
            // 31 + 64) % 256 = 200 = c8, so the command is 65041f40c85A; 105 is 0x65 + 0x04,
            // making the checksum the byte sum of header and goal, and four hex digits hold the
            // largest entry, 65000.
            int stepValue=Integer.valueOf(stepValues[stepGoal]);
            // header 0x65 0x04, 16-bit goal, checksum byte, trailer 0x5A
            String command = "6504"+ String.format("%04x",stepValue)+String.format("%02x",(105+stepValue/256+stepValue%256)%256)+"5A";
            freebeeManager.writeApi(FreebeeManager.api_set_step_goal, FreebeeManager.hexStringToByteArray(command));
        } else
            freebeeManager.disconnectDevice();

    }

    @Override
    public void readApi(int code, byte[] value) {
        // Both branches end the connection, so any response code, not only api_set_step_goal,
        // saves the goal and closes the screen.
        if (code == FreebeeManager.api_set_step_goal) {
            endConnectDevice();
        } else
            endConnectDevice();
    }

    @Override
    public void noDevice() {
        // Posted to ringHandler so the retry and the alert run on the main looper.
        ringHandler.sendEmptyMessage(4);
    }

    /**
     * Shared exit path: disconnects, hides the indicator, clears the retry count, saves the goal
     * index again and finishes.
     */
    private void endConnectDevice(){
        if (freebeeManager != null)
            freebeeManager.disconnectDevice();
        if (kProgressHUD != null)
            kProgressHUD.dismiss();
        bluetoothFailcount = 0;
        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        settings.edit().putInt("STEPGOAL", stepGoal).commit();
        finish();

    }

}

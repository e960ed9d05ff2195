/*
 * Pairs a Bluetooth watch for the product type stored in preferences. A tap starts a scan through
 * the shared FreebeeManager, and a six-second timer ends it. The found devices then appear in a
 * list, or the only one found is connected automatically. FreebeeManager reports back through the
 * callback methods, and readApi forms a chain in which the handling of one api code writes the
 * frame for the next, from the Basic confirm check through body settings, version, time windows,
 * stride, sleep and suspend checks. The chain stores the device in the local SQLite tables and
 * preferences and ends in EditTimeActivity or SyncTimeActivity. Three Handlers move work from
 * timer and worker threads onto the main thread, and the isConnected flag lets only one connect
 * attempt be pending.
 */
package com.lanralio.apps.spectre.newregisterActivity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.EditTimeActivity;
import com.lanralio.apps.spectre.activities.SyncTimeActivity;
import com.lanralio.apps.spectre.adapters.ConnectDeviceListAdapter;
import com.lanralio.apps.spectre.adapters.ConnectDeviceListAdapterImpulse;
import com.lanralio.apps.spectre.adapters.ConnectDeviceListAdapterRevolution;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.utilities.MyDBHelper;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts both as the screen and as the FreebeeManager callback; initLayout and each startScan hand
 * this instance to the manager, so scan results, connection events and api replies all arrive in
 * the overridden methods below.
 */
public class MECConnectActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback{
  /**
   * Same action string as the platform's Bluetooth settings screen; the enable-Bluetooth dialog
   * opens it on confirm.
   */
  private static final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";

  /**
   * The five panels are switched by visibility to show the begin, searching, found, no-watch and
   * security-check states.
   */
  RelativeLayout relativeLayoutBegin;
  RelativeLayout relativeLayoutSearching;
  RelativeLayout relativeLayoutFound;
  RelativeLayout relativeLayoutNoWatch;
  RelativeLayout relativeLayoutSecurity;

  TextView textViewCountDown;
  TextView textViewHello;
  TextView textViewNoWatch;
  ImageView imageViewNext;
  ImageView imageViewCancel;
  ImageView imageViewBack;
  ImageView imageViewCheckCancel;
  ImageView imageViewNowatchRetry;
  ImageView imageViewConnect;
  ImageView imageViewConnectSearch;
  ImageView imageViewConnectFound;
  ImageView imageViewNowatch;
  TextView textViewConnectDes;

  AlertView alertView;

  ImageView imageViewWhiteCoil;
  ImageView imageViewOrangeCoil;
  Button rescanButton;
  ImageButton backButton;

  ProgressBar progressBar1;
  ProgressBar progressBar2;

  /**
   * Set just before connectDevice and cleared on failure, refusal, timeout or a new scan, so at
   * most one connect attempt is pending at a time.
   */
  boolean isConnected = false;

  /**
   * Read from "ProductC"; "Basic", "Revolution" and "Impulse" choose the adapter, the scan calls
   * and several command branches, and any other value matches none of them, so no adapter is set
   * and no scan starts.
   */
  String product;

  ListView listView;

  ConnectDeviceListAdapter connectDeviceListAdapter;
  ConnectDeviceListAdapterRevolution connectDeviceListAdapterRevolution;
  ConnectDeviceListAdapterImpulse connectDeviceListAdapterImpulse;

  FreebeeManager freebeeManager;
  String targetMAC;
  String targetName;
  /**
   * Kept so that loadingHandler can retry the same device once after the first connection failure.
   */
  BluetoothDevice reDevice;

  RotateAnimation rotateAnimWhite;
  RotateAnimation rotateAnimOrange;
  boolean isAnimationRuning = false;

  /**
   * One list shared by the adapter, getDevice, the handlers and the auto_connect thread; adapters
   * get this same object, so notifyDataSetChanged shows its changes.
   */
  ArrayList<BluetoothDevice> listRowArray = new ArrayList<BluetoothDevice>();
  Timer scanTimer;
  boolean fromHelp1;
  Thread progressDialogCountDownT;
  Thread auto_connect_T;

  int timeCount = 0;
  /**
   * Zero means the next noDevice report retries the connection; any other value means the retry is
   * used up and an alert is shown instead.
   */
  int bluetoothFailCounter = 0;

  KProgressHUD kProgressHUD;
  /**
   * Seconds left on the security countdown, written by ProgressThread and shown by checkHandler
   * case 4.
   */
  int total = 0;
  boolean fromRegister;
  /**
   * Gives the Basic confirm step a 60 s limit, after which stopCheckButton disconnects.
   */
  Timer checkButtonTimer;
  /**
   * Holds whether the last check_suspend reply matched the suspend frame; it decides whether the
   * time is sent before leaving.
   */
  boolean isSuspendMode = false;
  /**
   * Set for watches whose version starts with "acmewatch-v01" or "acmewatch-v02"; after the stride
   * step these skip the sleep window and go straight to the time string.
   */
  boolean isV02 = false;
  /**
   * Counts api_set_third_function replies so the three writes of that step happen in order before
   * the suspend check.
   */
  int third_function_count = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_connect_mec);
    // initLayout reads the intent extras without a null check, so the starting intent must carry a
    // Bundle.
    initLayout();
  }

  /**
   * Shows a dialog only when an adapter exists and is switched off; confirming opens Bluetooth
   * settings, while a device without an adapter gets no dialog.
   */
  private void checkBluetooth() {
    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (mBluetoothAdapter != null) {
      if (!mBluetoothAdapter.isEnabled()) {
        AlertView alertView = new AlertView(getString(R.string.bluetooth_access),
                getString(R.string.bluetooth_enable),
                getString(R.string.cancel),
                new String[]{getString(R.string.confirm)},
                null, this,
                AlertView.Style.Alert,
                new OnItemClickListener() {
                  @Override
                  public void onItemClick(Object object, int position) {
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

    // Runs on each resume, so coming back from settings checks again and shows the dialog again if
    // Bluetooth is still off.
    checkBluetooth();
  }

  void initLayout() {
    Bundle bundle = getIntent().getExtras();
    // Both flags decide later where user data comes from (fromHelp1) and whether the time string
    // is sent at the end of the chain.
    fromHelp1 = bundle.getBoolean("fromHelp1", false);
    fromRegister = bundle.getBoolean("fromRegister", false);

    SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
    // Falls back to "Basic" when no product was stored.
    product = settings.getString("ProductC", "Basic");

    relativeLayoutBegin = (RelativeLayout) findViewById(R.id.relativeLayoutBegin);
    relativeLayoutSearching = (RelativeLayout) findViewById(R.id.relativeLayoutSearching);
    relativeLayoutFound = (RelativeLayout) findViewById(R.id.relativeLayoutFound);
    relativeLayoutNoWatch = (RelativeLayout) findViewById(R.id.relativeLayoutNoWatch);
    relativeLayoutSecurity = (RelativeLayout) findViewById(R.id.relativeLayoutSecurity);
    textViewCountDown = (TextView) findViewById(R.id.textViewCountDown);

    imageViewNext = (ImageView) findViewById(R.id.imageViewNext);
    imageViewNext.setOnClickListener(connectClickListener);

    listView = (ListView) findViewById(R.id.listView);

    imageViewCancel = (ImageView) findViewById(R.id.imageViewCancel);
    imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
    imageViewCheckCancel = (ImageView) findViewById(R.id.imageViewCheckCancel);
    imageViewNowatchRetry = (ImageView) findViewById(R.id.imageViewNowatchRetry);

    imageViewNowatchRetry.setOnClickListener(connectClickListener);
    imageViewCheckCancel.setOnClickListener(checkCancelClickListener);
    imageViewCancel.setOnClickListener(backClickListener);
    imageViewBack.setOnClickListener(backClickListener);

    progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
    progressBar2 = (ProgressBar) findViewById(R.id.progressBar2);
    // MULTIPLY tints the spinner drawables with the two theme grays.
    progressBar1.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this,
            R.color.mec_dark_gray), android.graphics.PorterDuff.Mode.MULTIPLY);
    progressBar2.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this,
            R.color.mec_gray_background), android.graphics.PorterDuff.Mode.MULTIPLY);

    textViewHello = (TextView) findViewById(R.id.textViewHello);
    textViewNoWatch = (TextView) findViewById(R.id.textViewNoWatch);

    MyDBHelper dbhelper = new MyDBHelper(this);
    SQLiteDatabase db = dbhelper.getReadableDatabase();

    // Takes the newest user by ordering _id descending and reading the first row; the table must
    // hold at least one user, or getString on the empty cursor throws.
    Cursor cursor = db.rawQuery("select userName from spectre_user order by _id DESC", null);
    cursor.moveToFirst();

    String userName = cursor.getString(0);

    db.close();
    dbhelper.close();
    cursor.close();

    imageViewConnect = (ImageView) findViewById(R.id.imageViewConnect);
    imageViewConnectSearch = (ImageView) findViewById(R.id.imageViewConnectSearch);
    imageViewConnectFound = (ImageView) findViewById(R.id.imageViewConnectFound);
    imageViewNowatch = (ImageView) findViewById(R.id.imageViewNowatch);
    textViewConnectDes = (TextView) findViewById(R.id.textViewConnectDes);

    // Basic keeps the images and text from the layout; only Revolution and Impulse swap them here.
    if (product.equals("Revolution")) {
      imageViewConnect.setImageDrawable(getResources().getDrawable(R.drawable.revolution_connect_now));
      imageViewConnectSearch.setImageDrawable(getResources().getDrawable(R.drawable.revolution_connect_now02));
      imageViewConnectFound.setImageDrawable(getResources().getDrawable(R.drawable.revolution_connect_now02));
      imageViewNowatch.setImageDrawable(getResources().getDrawable(R.drawable.revolution_connect_now02));

      // The highlight is counted back from the end of the localized text: for zh-CN the two
      // characters from length-27 to length-25, elsewhere the eleven from length-44 to length-33,
      // so changing the string resource moves the highlight.
      if (((Locale.getDefault().getLanguage()).equalsIgnoreCase("zh") && (Locale.getDefault().getCountry()).equalsIgnoreCase("cn")) ) {
        Spannable spannable = new SpannableString(getResources().getString(R.string.connect_des_rev_ips));
        spannable.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.white)), spannable.length() - 27, spannable.length() - 25, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new BackgroundColorSpan(this.getResources().getColor(R.color.mec_dark_gray)), spannable.length() - 27, spannable.length() - 25, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textViewConnectDes.setText(spannable);
      } else {
        Spannable spannable = new SpannableString(getResources().getString(R.string.connect_des_rev_ips));
        spannable.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.white)), spannable.length() - 44, spannable.length() - 33, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new BackgroundColorSpan(this.getResources().getColor(R.color.mec_dark_gray)), spannable.length() - 44, spannable.length() - 33, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textViewConnectDes.setText(spannable);
      }

      textViewNoWatch.setText(Html.fromHtml(getString(R.string.connect_no_watch)));
    } else if (product.equals("Impulse")) {
      imageViewConnect.setImageDrawable(getResources().getDrawable(R.drawable.impulse_connect_now));
      imageViewConnectSearch.setImageDrawable(getResources().getDrawable(R.drawable.impulse_connect_now02));
      imageViewConnectFound.setImageDrawable(getResources().getDrawable(R.drawable.impulse_connect_now02));
      imageViewNowatch.setImageDrawable(getResources().getDrawable(R.drawable.impulse_connect_now02));

      textViewConnectDes.setText(Html.fromHtml(getString(R.string.connect_des_rev_ips)));

      textViewNoWatch.setText(Html.fromHtml(getString(R.string.connect_no_watch)));
    }

    // Stored names use commas between parts, so "first,last" is shown as "first last".
    textViewHello.setText(getString(R.string.connect_hi) + " " + userName.replace(",", " "));

    // init freebee manager
    freebeeManager = FreebeeManager.getInstance(this);
    freebeeManager.setCallback(this);

    // The adapter wraps listRowArray itself rather than a copy, which is why later code only has
    // to call notifyDataSetChanged.
    if (product.equals("Basic")) {
      connectDeviceListAdapter = new ConnectDeviceListAdapter(this, listRowArray);
      listView.setAdapter(connectDeviceListAdapter);
    } else if (product.equals("Revolution")) {
      connectDeviceListAdapterRevolution = new ConnectDeviceListAdapterRevolution(this, listRowArray);
      listView.setAdapter(connectDeviceListAdapterRevolution);
    } else if (product.equals("Impulse")) {
      connectDeviceListAdapterImpulse = new ConnectDeviceListAdapterImpulse(this, listRowArray);
      listView.setAdapter(connectDeviceListAdapterImpulse);
    }

    listView.setOnItemClickListener(deviceItemClickListener);
  }

  /**
   * Cancel and back buttons both just close the screen without touching the connection.
   */
  View.OnClickListener backClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      finish();
    }
  };
  View.OnClickListener checkCancelClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // Closing from the security panel drops the connection first so the watch is not left
      // connected.
      if (freebeeManager.isConnect()) freebeeManager.disconnectDevice();
      finish();
    }
  };

  /**
   * Attached to both the Next button and the no-watch retry button, so each starts a fresh scan
   * from a cleared list.
   */
  View.OnClickListener connectClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      // Cleared so a new attempt is not blocked by one left over from an earlier scan.
      isConnected = false;
      relativeLayoutBegin.setVisibility(View.INVISIBLE);
      relativeLayoutSearching.setVisibility(View.VISIBLE);
      relativeLayoutNoWatch.setVisibility(View.INVISIBLE);

      listRowArray.clear();

      if (product.equals("Basic")) {
        connectDeviceListAdapter.notifyDataSetChanged();
      } else if (product.equals("Revolution")) {
        connectDeviceListAdapterRevolution.notifyDataSetChanged();
      } else if (product.equals("Impulse")) {
        connectDeviceListAdapterImpulse.notifyDataSetChanged();
      }

      scanTimer = new Timer();
      // The first run comes after 6 s and calls stopScan, which cancels this timer, so in practice
      // the scan window is one six-second period.
      scanTimer.schedule(new ScanTimerTask(), 1000*6, 1000*6);
      startScan();
    }
  };

  /**
   * Runs on the main thread after stopScan posts what == 1: zero devices shows the no-watch panel,
   * exactly one connects automatically, and two or more show the list for the user to pick.
   */
  private Handler scanHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          if (listRowArray.size() == 0) {
            relativeLayoutSearching.setVisibility(View.INVISIBLE);
            relativeLayoutNoWatch.setVisibility(View.VISIBLE);
          } else if (listRowArray.size() == 1) {
            listView.setVisibility(View.VISIBLE);
            relativeLayoutSearching.setVisibility(View.INVISIBLE);
            relativeLayoutFound.setVisibility(View.VISIBLE);

            // The chosen product is copied from "ProductC" to "Product" before connecting.
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            if (product.equals("Basic")) {
              settings.edit().putString("Product", "Basic").commit();              
            } else if (product.equals("Revolution")) {
              settings.edit().putString("Product", "Revolution").commit();              
            } else if (product.equals("Impulse")) {
              settings.edit().putString("Product", "Impulse").commit();
            } 

            // auto_connect sleeps before connecting, so it runs on its own thread to keep the main
            // thread free.
            auto_connect_T = new Thread(new auto_connect());
            auto_connect_T.start();
          } else if (listRowArray.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            relativeLayoutSearching.setVisibility(View.INVISIBLE);
            relativeLayoutFound.setVisibility(View.VISIBLE);
          }

          break;
      }
    }
  };

  Button.OnClickListener rescanClickListener = new Button.OnClickListener() {
    public void onClick(View v) {
      isConnected = false;

      listRowArray.clear();
      connectDeviceListAdapter.notifyDataSetChanged();

      scanTimer = new Timer();
      scanTimer.schedule(new ScanTimerTask(), 1000*6, 1000*6);
      startScan();
    }
  };

  ListView.OnItemClickListener deviceItemClickListener = new ListView.OnItemClickListener() {
    public void onItemClick(AdapterView<?> parent, View view,
                            final int position, long id) {
      // Ends the scan at once; this also cancels the scan timer and posts the scanHandler message
      // that hides the searching panel.
      stopScan();

      SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
      if (product.equals("Basic")) {
        settings.edit().putString("Product", "Basic").commit();              
      } else if (product.equals("Revolution")) {
        settings.edit().putString("Product", "Revolution").commit();              
      } else if (product.equals("Impulse")) {
        settings.edit().putString("Product", "Impulse").commit();
      } 


      Message msg = new Message();
      msg.what = 1;
      // Shows the loading HUD while the connection is made; deviceReady or noDevice dismisses it
      // later.
      loadingHandler.sendMessage(msg);

      // The clicked position indexes listRowArray directly, since that list backs the adapter.
      BluetoothDevice device = listRowArray.get(position);
      reDevice = listRowArray.get(position);
      targetMAC = device.getAddress();
      targetName = device.getName();

      // The flag prevents a second connectDevice while one is pending. It also blocks the
      // auto_connect thread that stopScan can start when exactly one device is listed; both
      // check and set it under the activity's lock.
      synchronized (MECConnectActivity.this) {
        if (isConnected == false) {
          isConnected = true;

          freebeeManager.connectDevice(device);
        }
      }
    }
  };

  /**
   * Clears the list, hands this activity to the manager again as callback and drops any existing
   * connection before starting the product-specific scan.
   */
  void startScan() {
    listRowArray.clear();

    // init freebee manager
    freebeeManager = FreebeeManager.getInstance(this);
    freebeeManager.setCallback(this);

    if (freebeeManager.isConnect()) freebeeManager.disconnectDevice();

    if (product.equals("Basic")) {
      freebeeManager.startScan();
    } else if (product.equals("Revolution")) {
      freebeeManager.startScanRev();
    } else if (product.equals("Impulse")) {
      freebeeManager.startScanImp();
    }
  }

  /**
   * Runs on the Timer thread when the 60 s confirm limit passes, so the countdown stop goes
   * through checkHandler; the flag is cleared so a new attempt is allowed.
   */
  void stopCheckButton() {
    Message msg = new Message();
    msg.what = 2;
    checkHandler.sendMessage(msg);

    isConnected = false;
    freebeeManager.disconnectDevice();
  }

  /**
   * Called from the Timer thread or from a list click; the UI change is posted to scanHandler.
   * scanTimer must already exist, which holds because the list only fills after
   * connectClickListener started a scan.
   */
  void stopScan() {
    if (product.equals("Basic")) {
      freebeeManager.stopScan();
    } else if (product.equals("Revolution")) {
      freebeeManager.stopScanRev();
    } else if (product.equals("Impulse")) {
      freebeeManager.stopScanImp();
    }

    scanTimer.cancel();

    Message msg = new Message();
    msg.what = 1;
    scanHandler.sendMessage(msg);
  }

  @Override
  public void getDevice(BluetoothDevice bluetoothDevice) {
    Log.i("get Divece", bluetoothDevice.getName());
    // BluetoothDevice equality compares addresses, so a device reported again during the scan is
    // listed once.
    if (!listRowArray.contains(bluetoothDevice)) listRowArray.add(bluetoothDevice);

    if (product.equals("Basic")) {
      connectDeviceListAdapter.notifyDataSetChanged();
    } else if (product.equals("Revolution")) {
      connectDeviceListAdapterRevolution.notifyDataSetChanged();
    } else if (product.equals("Impulse")) {
      connectDeviceListAdapterImpulse.notifyDataSetChanged();
    }
  }

  /**
   * For Basic watches the device is not stored yet: the confirm frame is written, the security
   * panel and countdown start, and a 60 s timer limits the wait; readApi continues on the reply.
   * Other products are stored at once.
   */
  @Override
  public void deviceReady() {
    Log.i("ready", "ready");

    if (product.equals("Basic")) {
      Message msg = new Message();
      msg.what = 2;
      loadingHandler.sendMessage(msg);

      String command = "CA02015A";
      freebeeManager.writeApi(freebeeManager.api_check_confirm,
              freebeeManager.hexStringToByteArray(command));

      Message msg2 = new Message();
      msg2.what = 1;
      checkHandler.sendMessage(msg2);

      checkButtonTimer = new Timer();
      checkButtonTimer.schedule(new CheckButtonTimerTask(), 1000*60);

    } else {
      Bundle bundle = getIntent().getExtras();
      // userId comes from the extras (0 if absent), except in the fromHelp1 flow, where the stored
      // USERID is used instead.
      long userId = bundle.getLong("userId", 0);

      if (fromHelp1) {
        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        userId = settings.getLong("USERID", 0);
      }

      MyDBHelper dbhelper = new MyDBHelper(this);
      SQLiteDatabase db = dbhelper.getWritableDatabase();

      ContentValues values = new ContentValues();
      values.put("deviceMac", targetMAC);
      values.put("deviceName", targetName);
      values.put("deviceUserId", userId + "");

      // insert returns the new row id, or -1 on failure, and the user row is then pointed at that
      // id through userDeviceId.
      long deviceId = db.insert("spectre_device", null, values);

      values.clear();
      values.put("userDeviceId", deviceId + "");

      String where = "_id=" + userId;

      db.update("spectre_user", values, where, null);

      db.close();
      dbhelper.close();

      SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
      // Marks the app as registered and keeps the user id for later launches.
      settings.edit().putBoolean("ISREGISTER", true).putLong("USERID", userId).commit();

      // Writes the body-settings frame; its api_set_settings reply starts the rest of the readApi
      // chain.
      setPersonalData();
    }
  }

  @Override
  public void noDevice() {
    Message msg = new Message();
    msg.what = 3;
    loadingHandler.sendMessage(msg);
  }

  @Override
  public void readApi(int apiCode, byte[] valueBytes) {
    String command;

    if (apiCode == freebeeManager.api_check_confirm) {
      String confirmString = freebeeManager.byteArrayToHexString(valueBytes);
      Log.i("check_confirm", confirmString);

      // Only this exact reply counts as the user confirming on the watch, and a target must have
      // been chosen.
      if (confirmString.equals("CA0301015A") && !targetMAC.isEmpty()) {
        Message msg = new Message();
        msg.what = 2;
        checkHandler.sendMessage(msg);

        Message msg2 = new Message();
        msg2.what = 1;
        loadingHandler.sendMessage(msg2);

        // Stops the 60 s limit so stopCheckButton does not disconnect after a successful confirm.
        checkButtonTimer.cancel();

        Bundle bundle = getIntent().getExtras();
        long userId = bundle.getLong("userId", 0);

        if (fromHelp1) {
          SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
          userId = settings.getLong("USERID", 0);
        }

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("deviceMac", targetMAC);
        values.put("deviceName", targetName);
        values.put("deviceUserId", userId + "");

        long deviceId = db.insert("spectre_device", null, values);

        values.clear();
        values.put("userDeviceId", deviceId + "");

        String where = "_id=" + userId;

        db.update("spectre_user", values, where, null);

        db.close();
        dbhelper.close();

        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        settings.edit().putBoolean("ISREGISTER", true).putLong("USERID", userId).commit();

        setPersonalData();
      } else {
        Message msg = new Message();
        msg.what = 2;
        checkHandler.sendMessage(msg);

        isConnected = false;
        Log.i("ConnectActivity", "case 3 cant connect");
        // The 60 s timer of this refused watch would otherwise drop the next one.
        checkButtonTimer.cancel();

        listRowArray.clear();
        connectDeviceListAdapter.notifyDataSetChanged();

        freebeeManager.disconnectDevice();
      }
    }

    if (apiCode == freebeeManager.api_set_settings) {
      command = "BB02005A";
      freebeeManager.writeApi(freebeeManager.api_check_ver,
              freebeeManager.hexStringToByteArray(command));
    } else if (apiCode == freebeeManager.api_check_ver) {
      String tempString = freebeeManager.byteArrayToHexString(valueBytes);
      Log.i("tempString length", tempString.length() + "");
      // Drops the first two and last two bytes of the reply (four hex characters at each end), so
      // the reply must be at least four bytes long or substring throws.
      String hexVerString = tempString.substring(4, tempString.length() - 4);

      StringBuilder verString = new StringBuilder();
      // Each hex pair becomes one character, for example "41" parsed in base 16 is 65, which is
      // 'A'.
      for( int i=0; i<hexVerString.length(); i+=2 ){
        String hexPair = hexVerString.substring(i, (i + 2));
        verString.append((char)Integer.parseInt(hexPair, 16));
      }

      String watchVersion = verString.toString().trim();
      Log.i("watchVersion", watchVersion);

      SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
      settings.edit().putString("watchversion", watchVersion.trim()).commit();

      String watchVersionTemp = watchVersion.toLowerCase();
      // Lower-casing first makes the prefix check ignore case.
      if (watchVersionTemp.startsWith("acmewatch-v02") || watchVersionTemp.startsWith("acmewatch-v01")) isV02 = true;

      // Defaults 9 and 21 apply when no first time window was saved.
      int startHour0 = settings.getInt("StartHour0", 9);
      int endHour0 = settings.getInt("EndHour0", 21);
      if (timeCount >= 1) {
        // With the defaults the last byte is (9 + 115 + 21) % 256 = 145 = 0x91, so the frame is
        // "6C070009001500915A"; %02x gives lowercase hex and needs values of 0 to 255 to keep one
        // byte per field.
        command = "6C0700" + String.format("%02x", startHour0) + "00" + String.format("%02x", endHour0) + "00" + String.format("%02x", (startHour0 + 115 + endHour0)%256) + "5A";
        freebeeManager.writeApi(freebeeManager.api_set_time_1, freebeeManager.hexStringToByteArray(command));
      } else {
        command = "6C0700" + String.format("%02x", startHour0) + "00" + String.format("%02x", endHour0) + "00" + String.format("%02x", (startHour0 + 115 + endHour0)%256) + "5A";
        freebeeManager.writeApi(freebeeManager.api_set_time_1, freebeeManager.hexStringToByteArray(command));
      }
    } else if (apiCode == freebeeManager.api_set_time_1) {
      SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
      // Second window, also defaulting to 9 and 21.
      int startHour1 = settings.getInt("StartHour1", 9);
      int endHour1 = settings.getInt("EndHour1", 21);

      if (timeCount >= 2) {
        // With the defaults (9 + 116 + 21) % 256 = 146 = 0x92 gives "6D070009001500925A".
        command = "6D0700" + String.format("%02x", startHour1) + "00" + String.format("%02x", endHour1) + "00" + String.format("%02x", (startHour1 + 116 + endHour1)%256) + "5A";
        freebeeManager.writeApi(freebeeManager.api_set_time_2, freebeeManager.hexStringToByteArray(command));
      } else {
        command = "6D0700" + String.format("%02x", startHour1) + "00" + String.format("%02x", endHour1) + "00" + String.format("%02x", (startHour1 + 116 + endHour1)%256) + "5A";
        freebeeManager.writeApi(freebeeManager.api_set_time_2, freebeeManager.hexStringToByteArray(command));
      }
    } else if (apiCode == freebeeManager.api_set_time_2) {
      Bundle bundle = getIntent().getExtras();
      // Stride and check_stride come from the extras; check_stride 1 (the default) sends a fixed
      // frame instead of the stride value.
      int stride = bundle.getInt("stride", 100);
      int check_stride = bundle.getInt("check_stride", 1);

      if(check_stride == 1) {
        command = "AE05000000B35A";

        freebeeManager.writeApi(freebeeManager.api_set_stride, freebeeManager.hexStringToByteArray(command));
      } else {
        // For stride 100: 100 = 0x64 and (100 + 211) % 256 = 55 = 0x37, giving "AE05206400375A".
        command = "AE0520" + String.format("%02x", stride) + "00" + String.format("%02x", (stride + 211 + 0)%256) + "5A";

        Log.i("dev_stride", command);

        freebeeManager.writeApi(freebeeManager.api_set_stride, freebeeManager.hexStringToByteArray(command));
      }
    } else if (apiCode == freebeeManager.api_set_stride) {
      if (!isV02) {
        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);

        // Sleep window defaults run from 21 to 9, and SleepTimeCount defaults to 1.
        int startHour0 = settings.getInt("StartSleepHour", 21);
        int endHour0 = settings.getInt("EndSleepHour", 9);
        int sleepTimeCount = settings.getInt("SleepTimeCount", 1);

        if (sleepTimeCount == 1) {
          // Count 1 sets the flag byte to 01 and adds 206 to the sum: (21 + 206 + 9) % 256 = 236 =
          // 0xec gives "C6070115000900ec5A"; the other branch uses 00 and 205.
          command = "C60701" + String.format("%02x", startHour0) + "00" + String.format("%02x", endHour0) + "00" + String.format("%02x", (startHour0 + 206 + endHour0)%256) + "5A";
          freebeeManager.writeApi(freebeeManager.api_set_sleep, freebeeManager.hexStringToByteArray(command));
        } else {
          command = "C60700" + String.format("%02x", startHour0) + "00" + String.format("%02x", endHour0) + "00" + String.format("%02x", (startHour0 + 205 + endHour0)%256) + "5A";
          freebeeManager.writeApi(freebeeManager.api_set_sleep, freebeeManager.hexStringToByteArray(command));
        }
      } else {
        // v01/v02 watches skip the sleep window; in the register or help flows they get the ASCII
        // time string, otherwise this branch writes nothing further.
        if (fromRegister || fromHelp1) {
          Calendar c = Calendar.getInstance();
          int phoneHour = c.get(Calendar.HOUR_OF_DAY);
          int phoneMin = c.get(Calendar.MINUTE);
          int phoneSec = c.get(Calendar.SECOND);
          int mHour = 10;
          int mMin = 10;
          int mSec = 30;

          // The first time is fixed at 10:10:30 and the second is the phone's clock, so at
          // 14:05:09 the string is "Z10:10:30/14:05:09".
          command = String.format("Z%02d:%02d:%02d/%02d:%02d:%02d", mHour, mMin, mSec, phoneHour, phoneMin, phoneSec);

          try {
            // US-ASCII is a charset every Java platform must support, so the catch is not reached
            // in practice.
            byte[] bytes = command.getBytes("US-ASCII");

            freebeeManager.writeApi(freebeeManager.api_set_time, bytes);
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
        }
      }
    } else if (apiCode == freebeeManager.api_set_sleep) {
      // Impulse adds the water frame with fixed hours 9 and 17: 0x09, 0x11 and 81 = 0x51 give
      // "300601000911515A"; other products go straight to the suspend check.
      if (product.equals("Impulse")) {
        int startWaterHour = 9;
        int endWaterHour = 17;
        command = "30060100" + String.format("%02x", startWaterHour)
                + String.format("%02x", endWaterHour)
                + String.format("%02x", 81)
                + "5A";
        freebeeManager.writeApi(freebeeManager.api_set_water, freebeeManager.hexStringToByteArray(command));
      } else {
        command = "C502005A";
        freebeeManager.writeApi(freebeeManager.api_check_suspend, freebeeManager.hexStringToByteArray(command));
      }
    } else if (apiCode == freebeeManager.api_set_water) {
      command = "CA02035A";
      freebeeManager.writeApi(freebeeManager.api_set_third_function, freebeeManager.hexStringToByteArray(command));
    } else if (apiCode == freebeeManager.api_set_third_function) {
      // The set_water reply writes the first frame of this step; replies one and two write the
      // next ones and the third reply moves on to the suspend check, so three frames are sent in
      // all.
      third_function_count++;
      if (third_function_count == 1) {
        command = "CA02015A";
        freebeeManager.writeApi(freebeeManager.api_set_third_function, freebeeManager.hexStringToByteArray(command));
      } else if (third_function_count == 2) {
        command = "CA02035A";
        freebeeManager.writeApi(freebeeManager.api_set_third_function, freebeeManager.hexStringToByteArray(command));
      } else {
        command = "C502005A";
        freebeeManager.writeApi(freebeeManager.api_check_suspend, freebeeManager.hexStringToByteArray(command));
      }
    } else if (apiCode == freebeeManager.api_check_suspend) {
      String suspendString = freebeeManager.byteArrayToHexString(valueBytes);

      // Only this exact reply means suspend mode; any other reply clears the flag.
      if (suspendString.equals("C50301C95A")) {
        isSuspendMode = true;
      } else {
        isSuspendMode = false;
      }

      if (!product.equals("Impulse")) {
        // Non-Impulse watches get the ASCII time string only in the register or help flows and
        // only when suspended; otherwise the user goes on to EditTimeActivity.
        if ((fromRegister || fromHelp1) && isSuspendMode) {
          Calendar c = Calendar.getInstance();
          int phoneHour = c.get(Calendar.HOUR_OF_DAY);
          int phoneMin = c.get(Calendar.MINUTE);
          int phoneSec = c.get(Calendar.SECOND);
          int mHour = 10;
          int mMin = 10;
          int mSec = 30;

          command = String.format("Z%02d:%02d:%02d/%02d:%02d:%02d", mHour, mMin, mSec, phoneHour, phoneMin, phoneSec);

          try {
            byte[] bytes = command.getBytes("US-ASCII");

            freebeeManager.writeApi(freebeeManager.api_set_time, bytes);
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
        } else {
          goNext();
        }
      } else {
        // Impulse sends a binary time frame when suspended: the year as four hex digits, then
        // month+1 because Calendar months start at 0, and day, hour, minute and second as one byte
        // each, for example hour 14 as "0e".
        if (isSuspendMode) {
          Calendar c = Calendar.getInstance();
          int year = c.get(Calendar.YEAR);
          int month = c.get(Calendar.MONTH);
          int day = c.get(Calendar.DAY_OF_MONTH);
          int hour = c.get(Calendar.HOUR_OF_DAY);
          int min = c.get(Calendar.MINUTE);
          int sec = c.get(Calendar.SECOND);

          command = "A0"
                  + String.format("%04x", year)
                  + String.format("%02x", month+1)
                  + String.format("%02x", day)
                  + String.format("%02x", hour)
                  + String.format("%02x", min)
                  + String.format("%02x", sec)
                  + "5A";
          freebeeManager.writeApi(freebeeManager.api_set_time, freebeeManager.hexStringToByteArray(command));
        } else {
          goNext2();
        }
      }
    } else if (apiCode == freebeeManager.api_set_time) {
      // The set_time reply ends the chain: the watch is disconnected and SyncTimeActivity opens
      // with fromHelp1 always true.
      freebeeManager.disconnectDevice();

      SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
      settings.edit().putBoolean("LuanchActivity", true).commit();

      Intent intent = new Intent(this, SyncTimeActivity.class);

      Bundle bundle = new Bundle();
      bundle.putBoolean("fromHelp1", true);
      intent.putExtras(bundle);

      // CLEAR_TOP removes the activities above an existing SyncTimeActivity instead of stacking a
      // second one.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      Log.i("ConnectActivity", "fromHelp1");

      startActivity(intent);
      finish();
    }
  }

  /**
   * Runs on the main thread: case 1 replaces any open HUD with a new one, case 2 dismisses it and
   * resets the failure count, case 3 handles a failed connection.
   */
  private Handler loadingHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          if (kProgressHUD != null) kProgressHUD.dismiss();
          // Any HUD still open is dismissed first, so at most one is shown.
          kProgressHUD = KProgressHUD.create(MECConnectActivity.this)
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
          if (kProgressHUD != null) kProgressHUD.dismiss();
          bluetoothFailCounter = 0;
          break;
        case 3:
          // A second failure in a row clears the list and shows the no-device alert; the first
          // failure counts itself and reconnects to reDevice once.
          if (bluetoothFailCounter != 0) {
            if (kProgressHUD != null) kProgressHUD.dismiss();

            isConnected = false;
            Log.i("ConnectActivity", "case 3 cant connect");

            listRowArray.clear();

            if (product.equals("Basic")) {
              connectDeviceListAdapter.notifyDataSetChanged();
            } else if (product.equals("Revolution")) {
              connectDeviceListAdapterRevolution.notifyDataSetChanged();
            } else if (product.equals("Impulse")) {
              connectDeviceListAdapterImpulse.notifyDataSetChanged();
            }

            alertView = new AlertView(getString(R.string.notice),
                    getString(R.string.no_device_find), null,
                    new String[]{getString(R.string.confirm)}, null,
                    MECConnectActivity.this,
                    AlertView.Style.Alert,
                    null);
            alertView.show();
          } else {
            if (kProgressHUD != null) kProgressHUD.dismiss();
            Log.i("ConnectActivity", "case 3 cant connect re");
            bluetoothFailCounter += 1;

            isConnected = false;

            if (!isConnected) {
              isConnected = true;
              freebeeManager.connectDevice(reDevice);
            }
          }
          break;
        default:
          break;
      }
    }
  };

  /**
   * Case 1 starts the countdown thread and shows the security panel, case 2 interrupts it, case 3
   * resets the list, and case 4 shows the seconds left.
   */
  private Handler checkHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          progressDialogCountDownT = new Thread(new ProgressThread());
          progressDialogCountDownT.start();

          relativeLayoutFound.setVisibility(View.INVISIBLE);
          relativeLayoutSecurity.setVisibility(View.VISIBLE);
          break;
        case 2:
          progressDialogCountDownT.interrupt();
          break;
        case 3:
          isConnected = false;
          listRowArray.clear();
          if (product.equals("Basic")) {
            connectDeviceListAdapter.notifyDataSetChanged();
          } else if (product.equals("Revolution")) {
            connectDeviceListAdapterRevolution.notifyDataSetChanged();
          }
          break;
        case 4:
          textViewCountDown.setText(total + "s");
          break;
        default:
          break;
      }
    }
  };

  /**
   * Counts total from 60 to 0, one step per 900 ms sleep, posting each value to checkHandler; a
   * full countdown takes about 54 s, shorter than the 60 s timer.
   */
  private class ProgressThread implements Runnable {
    // Class constants defining state of the thread
    final static int DONE = 0;
    final static int RUNNING = 1;

    // Sets the current state for the thread, used to stop the thread
    int mState;

    @Override
    public void run() {
      mState = RUNNING;
      total = 60;
      while (mState == RUNNING) {
        try {
          Thread.sleep(900);
        } catch (InterruptedException e) {
          Log.e("ERROR", "Thread was Interrupted");
          mState = DONE;
        }
        if (total > 0) {
          total--;

          Message msg = new Message();
          msg.what = 4;
          checkHandler.sendMessage(msg);
        } else {
          Message msg = new Message();
          msg.what = 4;
          checkHandler.sendMessage(msg);

          mState = DONE;
        }
      }
    }
  }

  /**
   * Waits 300 ms, shows the HUD, then connects to the only listed device under the activity lock
   * shared with the list click.
   */
  public class auto_connect implements Runnable {
    public void run() {
      try {
        Thread.sleep(300);

        Message msg = new Message();
        msg.what = 1;
        loadingHandler.sendMessage(msg);

        // scanHandler starts this thread only when exactly one device is listed, so index 0 exists
        // at that moment.
        BluetoothDevice device = listRowArray.get(0);
        reDevice = listRowArray.get(0);
        targetMAC = device.getAddress();
        targetName = device.getName();

        synchronized (MECConnectActivity.this) {
          if (isConnected == false) {
            isConnected = true;

            freebeeManager.connectDevice(device);
          }
        }
      } catch (InterruptedException e) {
        Log.d("ConnectActivity", "Thread error");
      }
    }
  }

  /**
   * Dismisses the HUD, marks LuanchActivity in preferences and opens EditTimeActivity with both
   * origin flags before closing this screen.
   */
  private void goNext() {
    Message msg = new Message();
    msg.what = 2;
    loadingHandler.sendMessage(msg);

    SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
    settings.edit().putBoolean("LuanchActivity", true).commit();

    Intent intent = new Intent(this, EditTimeActivity.class);

    Bundle bundle = new Bundle();
    bundle.putBoolean("fromHelp1", fromHelp1);
    bundle.putBoolean("fromRegister", fromRegister);
    intent.putExtras(bundle);

    startActivity(intent);

    listRowArray.clear();
    finish();
  }

  /**
   * Used by the Impulse path; it takes the same steps as goNext.
   */
  private void goNext2() {
    Message msg = new Message();
    msg.what = 2;
    loadingHandler.sendMessage(msg);

    SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
    settings.edit().putBoolean("LuanchActivity", true).commit();

    Intent intent = new Intent(this, EditTimeActivity.class);

    Bundle bundle = new Bundle();
    bundle.putBoolean("fromHelp1", fromHelp1);
    bundle.putBoolean("fromRegister", fromRegister);
    intent.putExtras(bundle);

    startActivity(intent);

    listRowArray.clear();
    finish();
  }

  /**
   * Builds the body-settings frame from height, weight and age; in the fromHelp1 flow these come
   * from the stored user row, otherwise from the extras with defaults 170, 60 and "01/01/1990".
   */
  private void setPersonalData() {
    int height;
    int weight;
    String command;

    if (fromHelp1) {
      SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
      long userId = settings.getLong("USERID", 0);

      MyDBHelper dbhelper = new MyDBHelper(this);
      SQLiteDatabase db = dbhelper.getReadableDatabase();

      Cursor cursor = db.rawQuery("select height,weight,birth from spectre_user where _id =?", new String[]{userId + ""});
      cursor.moveToFirst();

      // Height and weight are stored as text, so a value that is not a number throws
      // NumberFormatException here.
      height = Integer.valueOf(cursor.getString(0));
      weight = Integer.valueOf(cursor.getString(1));
      String birthdayStr = cursor.getString(2);
      cursor.close();

      db.close();
      dbhelper.close();

      Calendar dateBirth = new GregorianCalendar();
      SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
      Date birthday = null;
      try {
        // The birth text must be dd/MM/yyyy; on a parse error birthday stays null when passed to
        // setTime.
        birthday = formatter.parse(birthdayStr);
      } catch (ParseException e) {
        e.printStackTrace();
      }
      dateBirth.setTime(birthday);

      Calendar today = Calendar.getInstance();
      // The raw year difference is added to the birth date; if that anniversary is still after
      // today, the birthday has not come yet this year and one is taken off, so a difference of 30
      // becomes 29.
      int age = today.get(Calendar.YEAR) - dateBirth.get(Calendar.YEAR);
      dateBirth.add(Calendar.YEAR, age);

      if (today.before(dateBirth)) {
        age--;
      }

      setDatabase();

      // For 170 cm, 60 kg and age 34: 0xaa, 0x3c and 0x22 give "630A01aa3c00002200006D5A"; each
      // value must stay in 0 to 255.
      command = "630A01" + String.format("%02x", height) + String.format("%02x", weight) + "0000" + String.format("%02x", age) + "00006D5A";

      freebeeManager.writeApi(freebeeManager.api_set_settings,
              freebeeManager.hexStringToByteArray(command));
    } else {
      Bundle bundle = getIntent().getExtras();
      height = bundle.getInt("height", 170);
      weight = bundle.getInt("weight", 60);
      int stride = bundle.getInt("stride", 100);
      int check_stride = bundle.getInt("check_stride", 1);
      String birthdayStr = bundle.getString("birthday", "01/01/1990");

      Calendar dateBirth = new GregorianCalendar();
      SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
      Date birthday = null;
      try {
        birthday = formatter.parse(birthdayStr);
      } catch (ParseException e) {
        e.printStackTrace();
      }
      dateBirth.setTime(birthday);

      Calendar today = Calendar.getInstance();
      int age = today.get(Calendar.YEAR) - dateBirth.get(Calendar.YEAR);
      dateBirth.add(Calendar.YEAR, age);

      if (today.before(dateBirth)) {
        age--;
      }

      setDatabase();

      command = "630A01" + String.format("%02x", height) + String.format("%02x", weight) + "0000" + String.format("%02x", age) + "00006D5A";

      freebeeManager.writeApi(freebeeManager.api_set_settings,
              freebeeManager.hexStringToByteArray(command));
    }
  }

  /**
   * Finds the first incomplete record by _id; if its day is not today, it marks the record for
   * that day as complete in all three completion columns.
   */
  private void setDatabase() {
    boolean isFind = false;

    java.util.Date today = new java.util.Date();
    Calendar c1 = Calendar.getInstance();
    c1.setTime(today);
    c1.set(Calendar.HOUR_OF_DAY, 0);
    c1.set(Calendar.MINUTE, 0);
    c1.set(Calendar.SECOND, 0);
    c1.set(Calendar.MILLISECOND, 0);

    today = c1.getTime();

    // recordDate starts as today's midnight and is replaced only when an incomplete row exists.
    java.util.Date recordDate = new java.util.Date();
    Calendar c = Calendar.getInstance();
    c.setTime(recordDate);
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);

    recordDate = c.getTime();

    MyDBHelper dbhelper = new MyDBHelper(this);
    SQLiteDatabase db = dbhelper.getReadableDatabase();

    Cursor cursor = db.rawQuery("select recordDate from spectre_record " +
            "where recordIsComplete =? order by _id", new String[]{"0"});

    if (cursor.getCount()!= 0) {
      cursor.moveToFirst();

      String dateString = cursor.getString(0);
      recordDate = getDateTime(dateString);

      isFind = true;
    } 

    db.close();
    dbhelper.close();
    cursor.close();

    if (isFind) {
      // Both dates are at local midnight (the parsed "yyyy-MM-dd" also lands at midnight), so
      // equals compares whole days.
      if (!today.equals(recordDate)) {
        MyDBHelper dbhelper2 = new MyDBHelper(this);
        SQLiteDatabase db2 = dbhelper2.getWritableDatabase();

        // The date is formatted back to "yyyy-MM-dd" to find the row, and only the first match is
        // updated.
        Cursor cursor2 = db2.rawQuery("select _id from spectre_record where recordDate =?", new String[]{getDateTimeString(recordDate)});

        ContentValues values = new ContentValues();

        if (cursor2.getCount() != 0) {
          Log.i("readApi value", "1");
          cursor2.moveToFirst();

          String recordId = cursor2.getString(0);

          values.put("recordIsComplete", 1);
          values.put("recordWaterIsComplete", 1);
          values.put("recordRunIsComplete", 1);

          String where = "_id=" + recordId;

          db2.update("spectre_record", values, where, null);
        }

        db2.close();
        dbhelper2.close();
        cursor2.close();
      }
    }
  }

  /**
   * Parses "yyyy-MM-dd" in the default locale and returns null if parsing fails.
   */
  @SuppressLint("SimpleDateFormat")
  private java.util.Date getDateTime(String dateString) {
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault());
    java.util.Date date = null;

    try {
      date = dateFormat.parse(dateString);
    } catch (ParseException e) {
      e.printStackTrace();
    }

    return date;
  }

  /**
   * Inverse of getDateTime, giving the same "yyyy-MM-dd" text stored in spectre_record.
   */
  @SuppressLint("SimpleDateFormat")
  private String getDateTimeString(java.util.Date date) {
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault());

    return dateFormat.format(date);
  }

  /**
   * Armed by the first back press and reset after 3 s; a second press inside that window sends the
   * task to the background instead of finishing.
   */
  private boolean exit = false;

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
      }, 3 * 1000);

    }
  }

  /**
   * Runs on the Timer's own thread, which is why stopScan posts its UI work to scanHandler.
   */
  class ScanTimerTask extends TimerTask {
    public void run() {
      stopScan();
    }
  }

  /**
   * Scheduled once, 60 s after deviceReady, and cancelled when the watch confirms or refuses.
   */
  class CheckButtonTimerTask extends TimerTask {
    public void run() {
      stopCheckButton();
    }
  }
}

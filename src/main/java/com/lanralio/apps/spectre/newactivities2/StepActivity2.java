/*
 * Shows one day's walking totals (steps, distance, calories, walking time) from the local
 * spectre_record table, lets the user step between days, share a screenshot, and switch to the
 * run, sleep or week screens. A sync starts when a ShowActivityEvent arrives: onEvent posts
 * message 3 to ringHandler, which connects through FreebeeManager, and readApi then drives a fixed
 * chain of device requests in which each reply is saved before the next request is written. The
 * shared field recordDate walks day by day from the oldest incomplete record up to today inside
 * each data chain. endConnectDevice ends the chain, stamps LastRecordTime and redraws through
 * onResume, while checkHandler, fed by a one-minute Timer, turns that stamp into the 'last
 * updated' label.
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
import android.support.v7.app.AlertDialog;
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
import com.lanralio.apps.spectre.newactivities.StepSettingActivity;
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
 * Implements the FreebeeManager callbacks, which drive the sync chain through readApi, and the
 * AlertView item listener used by the Bluetooth prompt.
 */
public class StepActivity2 extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback, OnItemClickListener {

	private RingView mRingView;
	/**
	 * Spinner shown during a connect attempt; replaced on each attempt and dismissed in
	 * endConnectDevice or on a failed connect.
	 */
	KProgressHUD kProgressHUD;
	/**
	 * Stays null until a scan or connect fetches it with FreebeeManager.getInstance, which is why
	 * onDestroy and endConnectDevice check it first.
	 */
	FreebeeManager freebeeManager;
	private long userId;
	/**
	 * Read from spectre_user.userDeviceId when connecting, and written into each new
	 * spectre_record row the save methods insert.
	 */
	private long deviceId;
	/**
	 * Passed as the first argument of each RingView.start call here.
	 */
	private static final int TIMER_LENGTH = 1;
	/**
	 * Goal index, not a step count: the goal is (stepGoal+1)*1000, so the stored default 7 gives
	 * 8000 steps. The initial 8 is replaced in onCreate.
	 */
	private int stepGoal=8;
	/**
	 * 0 shows distance in km, any other value in miles; loaded from spectre_user.units in
	 * onCreate.
	 */
	int unit=0;
	TextView textViewSteps,textViewStepDistance,textViewCalories;
	ImageView imageViewGoal,imageViewMenu,imageViewBackDate,imageViewForwardDate,imageViewFunction,imageViewShare;
	TextView textViewDate;
	SwipeRefreshLayout swiperefresh;

	Date today;
	/**
	 * Midnight of the day on screen; the back and forward arrows move it one day at a time, and
	 * each data query reads it.
	 */
	Date currentDay;
	/**
	 * Midnight of the first recorded day; when clickBackDate reaches it, the back arrow is hidden.
	 */
	private Date recordFirstDay;
	String recordFirstDayString="";
	/**
	 * Failed-connect counter for ringHandler case 4: at 0 the next failure retries once, at 1 the
	 * next failure gives up and starts a scan.
	 */
	int bluetoothFailcount=0;
	/**
	 * Day the sync is currently asking the device for; set by setLastIncompleteDate at the start
	 * of each data chain and moved one day forward after each by-date reply. Each save method keys
	 * its row on this date.
	 */
	private Date recordDate;
	/**
	 * Epoch seconds of the last finished sync, copied from the LastRecordTime preference before
	 * each label update.
	 */
	int lastDataBaseRecord=0;
	Timer checkDataBaseTimer;
	TextView textViewUpdateDes,textViewDes,textViewStepTime,textViewStep,textViewRun,textViewSleep;
	ImageButton btn_Refresh;
	/**
	 * Intent action for the system Bluetooth settings screen, opened from onItemClick.
	 */
	private static final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";
	public TextView textViewResult;
	/**
	 * Static so a ratio given to setRingView before the RingView exists survives and is drawn when
	 * onCreate first starts the ring.
	 */
	private static float ratioTmp = 0;
	private static String valueTmp = "", ratioStrTmp="51";
	RelativeLayout activity_step2;
	/**
	 * Touch-down and latest touch positions used by the swipe check on the root layout.
	 */
	float mPosX=0, mPosY=0 ,mCurPosX=0, mCurPosY=0;
	/**
	 * Sets up views and listeners, fixes today and the target day to midnight, loads the goal and
	 * unit settings and draws the day's totals; it fills the update label at once and leaves
	 * syncing to ShowActivityEvent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_step2);

		// Registering only once matters: EventBus rejects a second register of the same
		// subscriber, and onEvent must receive ShowActivityEvent to start a sync.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		System.gc();
		System.gc();
		Runtime.getRuntime().gc();

		SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);

		imageViewMenu=(ImageView)findViewById(R.id.imageViewMenu);
		imageViewMenu.setOnClickListener(menuClickListener);
		textViewDate=(TextView)findViewById(R.id.textViewDate);
		// today is truncated to midnight so Date.equals and after comparisons with currentDay,
		// recordDate and parsed yyyy-MM-dd dates line up.
		today=new Date();
		Calendar calendarToday = Calendar.getInstance();
		calendarToday.setTime(today);
		calendarToday.set(Calendar.HOUR_OF_DAY, 0);
		calendarToday.set(Calendar.MINUTE, 0);
		calendarToday.set(Calendar.SECOND, 0);
		calendarToday.set(Calendar.MILLISECOND, 0);
		today = calendarToday.getTime();

		currentDay=today;
		Bundle bundle = this.getIntent().getExtras();
		// Missing keys keep the defaults declared with targetYear; the month is zero-based as in
		// Calendar.MONTH, which is how the run and sleep listeners write it.
		targetYear = bundle.getInt("targetYear",targetYear);
		targetMonth = bundle.getInt("targetMonth",targetMonth);
		targetDay = bundle.getInt("targetDay", targetDay);
		Log.i("targetDate",targetYear+"-"+targetMonth+"-"+targetDay);
		// Starts from today so only the date parts change, then truncates to midnight to match the
		// other Date fields.
		Calendar calendarTarget = Calendar.getInstance();
		calendarTarget.setTime(today);
		calendarTarget.set(Calendar.YEAR, targetYear);
		calendarTarget.set(Calendar.MONTH, targetMonth);
		calendarTarget.set(Calendar.DATE, targetDay);
		calendarTarget.set(Calendar.HOUR_OF_DAY, 0);
		calendarTarget.set(Calendar.MINUTE, 0);
		calendarTarget.set(Calendar.SECOND, 0);
		calendarTarget.set(Calendar.MILLISECOND, 0);
		currentDay=calendarTarget.getTime();

		// Header text of weekday, short month name and day number in the default locale.
		SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d");
		textViewDate.setText(df.format(calendarTarget.getTime()));

		imageViewBackDate=(ImageView)findViewById(R.id.imageViewBackDate);
		imageViewForwardDate=(ImageView)findViewById(R.id.imageViewForwardDate);
		imageViewBackDate.setOnClickListener(clickBackDate);
		imageViewForwardDate.setOnClickListener(clickForwardDate);

		// The first launch stores today as the first recorded day; later launches read the stored
		// value back, so writing it again leaves it unchanged.
		recordFirstDayString = settings.getString("RecordFirstDay",getDateTimeString(today));
		settings.edit().putString("RecordFirstDay",recordFirstDayString).commit();
		Log.i("recordFirstDayString",recordFirstDayString);
		Log.i("currentDayString",getDateTimeString(currentDay));

		// If the stored string fails to parse, tempDate stays today, so the back-arrow limit falls
		// on today.
		SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd");
		Date tempDate = today;
		try{
			tempDate =  sdf.parse(recordFirstDayString);
		}catch (ParseException e){
			e.printStackTrace();
		}
		recordFirstDay = new Date();
		Calendar recordDay=Calendar.getInstance();
		recordDay.setTime(tempDate);
		recordFirstDay = recordDay.getTime();

		// Both arrows start visible; the forward arrow hides on today and the back arrow hides
		// when the yyyy-MM-dd string of currentDay equals the first recorded day.
		imageViewForwardDate.setVisibility(View.VISIBLE);
		imageViewBackDate.setVisibility(View.VISIBLE);
		if(today.equals(currentDay)){
			imageViewForwardDate.setVisibility(View.INVISIBLE);
		}

		if(recordFirstDayString.equals(getDateTimeString(currentDay))){
			imageViewBackDate.setVisibility(View.INVISIBLE);
		}

		imageViewFunction=(ImageView)findViewById(R.id.imageViewFunction);
		imageViewFunction.setOnClickListener(functionClickListener);

		textViewSteps = (TextView)findViewById(R.id.textViewSteps);
		textViewStepDistance = (TextView)findViewById(R.id.textViewStepDistance);
		textViewCalories = (TextView)findViewById(R.id.textViewCalories);

		imageViewGoal=(ImageView)findViewById(R.id.imageViewGoal);
		imageViewGoal.setOnClickListener(goalClickListener);

		// The default 7 here means an 8000-step goal.
		stepGoal=settings.getInt("STEPGOAL",7);
		userId =settings.getLong("USERID", 0);
		MyDBHelper dbhelper = new MyDBHelper(this);
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		// Assumes a spectre_user row exists for USERID; units is read as text and parsed to an
		// int.
		Cursor cursor = db.rawQuery("select units from spectre_user where _id =?" , new String[] { userId+"" });
		cursor.moveToFirst();
		unit=Integer.valueOf(cursor.getString(0));
		cursor.close();
		db.close();
		dbhelper.close();
		
		mRingView = (RingView) findViewById(R.id.timer);
		// Draws the ring with any ratio saved while mRingView was still null, before the day's
		// real value replaces it below.
		mRingView.start(TIMER_LENGTH,ratioTmp);
		textViewResult =(TextView)findViewById(R.id.textViewResult);
		textViewResult.setText(ratioStrTmp);

		textViewDes=(TextView)findViewById(R.id.textViewDes);
		textViewStepTime=(TextView)findViewById(R.id.textViewStepTime);

		// getDBRecord averages the column over currentDay's rows with values above zero. Example:
		// 6000 steps with stepGoal 7 gives 6000/8000 = 0.75, shown as 75 in the ring.
		int step = getDBRecord(0);
		setRingView((float) step/((stepGoal+1)*1000));
		int stepDistance = getDBRecord(1);
		int calories = getDBRecord(2);
		int stepTime = getDBRecord(3);
		textViewSteps.setText(step+"");
		// Distance is divided by 1000 for km or multiplied by 0.0006 for miles: 2500 gives '2.5
		// km' or '1.5 mile'.
		if(unit==0)
			textViewStepDistance.setText(String.format( "%.1f", (float)stepDistance/1000.0)+" km");
		else
			textViewStepDistance.setText(String.format( "%.1f",(float)(stepDistance*0.0006))+" mile");
		textViewCalories.setText(calories+"");
		// Both branches build the same sentence, with the goal printed as (stepGoal+1)*1000.
		if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
			textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (stepGoal + 1) * 1000 + " " + getString(R.string.step_goal_sentence_2));
		}else {
			textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + (stepGoal + 1) * 1000 + " " + getString(R.string.step_goal_sentence_2));
		}
		// Under an hour the time shows minutes and seconds, so 754 gives '12 m 34 s'; from an hour
		// up it shows hours and minutes, so 3725 gives '01 h 02 m'. Only zh-CN uses the Chinese
		// unit words.
		if(stepTime<3600){
			if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")&&Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
				textViewStepTime.setText(String.format("%02d 分 %02d 秒", stepTime/60, stepTime%60));
			}else {
				textViewStepTime.setText(String.format("%02d m %02d s", stepTime/60, stepTime%60));
			}
		}else{
			if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")&&Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
				textViewStepTime.setText(String.format("%02d 時 %02d 分", stepTime/3600, (stepTime/60)%60));
			}else {
				textViewStepTime.setText(String.format("%02d h %02d m", stepTime/3600, (stepTime/60)%60));
			}
		}

		btn_Refresh = (ImageButton) findViewById(R.id.imageRefreshButton);
		btn_Refresh.setOnClickListener(refreshClickListener);

		swiperefresh = (SwipeRefreshLayout)findViewById(R.id.swiperefresh);
		// Pull-to-refresh starts a device sync the same way the refresh button does, then drops
		// its own spinner at once; progress is shown by the KProgressHUD instead.
		swiperefresh.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						EventBus.getDefault().post(new ShowActivityEvent());

						swiperefresh.setRefreshing(false);
					}
				}
		);

		textViewUpdateDes=(TextView)findViewById(R.id.textViewUpdateDes);

		// Fills the 'last updated' label right away, before the timer's first tick in onResume.
		Message msg = new Message();
		msg.what = 1;
		checkHandler.sendMessage(msg);

		activity_step2=(RelativeLayout)findViewById(R.id.activity_step2);
		// Returning true consumes the down event, which the layout needs in order to keep
		// receiving the move and up events of the same gesture.
		activity_step2.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent ev) {
					// track a vertical swipe on the layout
					switch (ev.getAction()) {
						case MotionEvent.ACTION_DOWN:
							mPosX = ev.getX();
							mPosY = ev.getY();
							mCurPosX = ev.getX();
							mCurPosY = ev.getY();
							break;
						case MotionEvent.ACTION_MOVE:
							mCurPosX = ev.getX();
							mCurPosY = ev.getY();
							break;
						case MotionEvent.ACTION_UP:

							// Only vertical travel counts and it must exceed 25 pixels; a downward
							// swipe is only logged, an upward one opens the week view.
							if (mCurPosY - mPosY > 0
									&& (Math.abs(mCurPosY - mPosY) > 25))
							{
								//向下滑動
								Log.i("ACTION_UP","向下");

							}
							else if (mCurPosY - mPosY < 0
									&& (Math.abs(mCurPosY - mPosY) > 25))
							{
								//向上滑動
								Log.i("ACTION_UP","向上");
								collapse();
							}

							break;
					}
					return true;
				}

			}
		);


		if (Build.VERSION.SDK_INT >= 24) {
			try {
				Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
				m.invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		textViewStep=(TextView)findViewById(R.id.textViewStep);
		textViewRun=(TextView)findViewById(R.id.textViewRun);
		textViewSleep=(TextView)findViewById(R.id.textViewSleep);
		textViewRun.setOnClickListener(runClickListener);
		textViewSleep.setOnClickListener(sleepClickListener);

		imageViewShare=(ImageView)findViewById(R.id.imageViewShare);
		imageViewShare.setOnClickListener(click_share);

	}

	/**
	 * Replaces this screen with the week view, sliding it in from below, and finishes so this day
	 * view does not stay on the back stack.
	 */
	private void collapse() {
		Intent intent = new Intent(StepActivity2.this, StepActivityWeek.class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_down, R.anim.out_to_top);
		finish();
	}

	/**
	 * Enables the drawing cache of the relativeLayoutShare view and returns its cached bitmap, so
	 * only that part of the screen is captured.
	 */
	private Bitmap takeScreenshot() {
		View rootView = findViewById(android.R.id.content).getRootView();
		rootView = rootView.findViewById(R.id.relativeLayoutShare);
		rootView.setDrawingCacheEnabled(true);
		return rootView.getDrawingCache();
	}

	/**
	 * Set by saveBitmap and read by shareIt, so saveBitmap must run first.
	 */
	File imagePath;
	/**
	 * Writes the bitmap as a quality-100 PNG to screenshot.png at the root of external storage,
	 * replacing any earlier file; errors are only logged and the caller still shares.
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

	View.OnClickListener click_share = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Only API 23 and up checks at run time; without the permission the tap only raises
			// the request with code 100, and the capture and share happen on a later tap.
			int permission = ActivityCompat.checkSelfPermission(StepActivity2.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if(Build.VERSION.SDK_INT >= 23) {
				if (permission != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA}, 100);
				}
				else{
					Bitmap bitmap = takeScreenshot();
					saveBitmap(bitmap);
					shareIt();
				}
			}
			else{
				// On older versions the pull-to-refresh layout is hidden during the capture and
				// shown again right after it.
				swiperefresh.setVisibility(View.GONE);
				Bitmap bitmap = takeScreenshot();
				swiperefresh.setVisibility(View.VISIBLE);
				saveBitmap(bitmap);
				shareIt();
			}
		}
	};

	/**
	 * Opens the run screen for today's date, with a zero-based month, and finishes this screen.
	 */
	View.OnClickListener runClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(StepActivity2.this, RunActivity2.class);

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
	 * Opens the sleep screen for today's date, with a zero-based month, and finishes this screen.
	 */
	View.OnClickListener sleepClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(StepActivity2.this, SleepActivity2.class);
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
	 * Closes this screen.
	 */
	View.OnClickListener menuClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			finish();
		}
	};

	/**
	 * Opens the goal settings; onResume re-reads STEPGOAL when this screen comes back.
	 */
	View.OnClickListener goalClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			Intent intent = new Intent();
			intent.setClass(StepActivity2.this, StepSettingActivity.class);
			startActivity(intent);
		}
	};

	View.OnClickListener refreshClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			EventBus.getDefault().post(new ShowActivityEvent());
		}
	};

	/**
	 * Either Product value starts FunctionActivity for request code 777, whose result
	 * onActivityResult handles.
	 */
	View.OnClickListener functionClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			SharedPreferences preferences = getSharedPreferences("SPECTRE", MODE_PRIVATE);
			String product = preferences.getString("Product","Basic");
			if(product.equals("Impulse")) {
				Intent intent = new Intent();
				intent.setClass(StepActivity2.this, FunctionActivity.class);
				startActivityForResult(intent, 777);
			}
			else
			{
				Intent intent = new Intent();
				intent.setClass(StepActivity2.this, FunctionActivity.class);
				startActivityForResult(intent, 777);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Acts only on an OK result from request 777; the 'choose' extra picks run or sleep for
		// today, and any other value leaves this screen as it is.
		if (resultCode == RESULT_OK && requestCode == 777) {
			Bundle extras = data.getExtras();
			String resultString = extras.getString("choose");
			if(resultString.equals("choose_run")){
				Intent intent = new Intent();
				intent.setClass(StepActivity2.this, RunActivity2.class);
				Calendar today = Calendar.getInstance();
				Bundle bundle = new Bundle();
				bundle.putInt("targetYear",today.get(Calendar.YEAR));
				bundle.putInt("targetMonth",today.get(Calendar.MONTH));
				bundle.putInt("targetDay",today.get(Calendar.DAY_OF_MONTH));
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}else if(resultString.equals("choose_sleep")){
				Intent intent = new Intent();
				intent.setClass(StepActivity2.this, SleepActivity2.class);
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
	 * The ratio is steps over goal and is not clamped, so 9000 of 8000 shows 112. Before the ring
	 * view exists the value goes to the static temps that onCreate draws.
	 */
	public void setRingView(float ratio){
		if(mRingView==null){
			ratioTmp = ratio;
			ratioStrTmp = (int) (ratio * 100)+"";
		}
		else{
			mRingView.start(TIMER_LENGTH, ratio);
			textViewResult.setText((int) (ratio * 100) + "");
		}
	}
	
	/**
	 * pageIndex picks the column: 0 steps, 1 distance, 2 calories, 3 walking time; only those four
	 * are mapped. Returns the truncated average of positive values for currentDay's date string,
	 * or 0 when nothing matches.
	 */
	private int getDBRecord(int pageIndex){
		int value=0;
			Calendar c = Calendar.getInstance();
			c.setTime(currentDay);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			Date startDate = c.getTime();
			String columName="";
			if(pageIndex==0){
				columName="recordStep";
			}else if(pageIndex==1){
				columName="recordStepDistance";
			}
			else if(pageIndex==2){
				columName="recordCalories";
			}
			else if(pageIndex==3){
				columName="recordStepTime";
			}
			MyDBHelper dbhelper = new MyDBHelper(this);
			SQLiteDatabase db = dbhelper.getWritableDatabase();
			// Rows with zero in the column are left out, so a stored zero does not pull the
			// average down.
			Cursor cursor = db.rawQuery("select AVG("+columName+") from spectre_record where recordDate =? and "+columName+" >0" , new String[] { getDateTimeString(startDate) });
			String dbStreing="select AVG("+columName+") from spectre_record where recordDate >= "+getDateTimeString(startDate).toString();
            Log.d("jdoe dbQ: ",dbStreing);
			// An aggregate query returns one row even with no match, holding null; the null check
			// is what yields 0 then. Parsing through Float first accepts a decimal average such as
			// '4500.5', which becomes 4500.
			if(cursor.getCount()>0){
				cursor.moveToFirst();
				String stepCount=cursor.getString(0);
				if(stepCount!=null){
					value=Float.valueOf(stepCount).intValue();
					db.close();dbhelper.close();cursor.close();
					return value;
				}
			}
			db.close();dbhelper.close();cursor.close();
		return value;
	}

	/**
	 * Same lookup as getDBRecord with the column name passed in; the name is concatenated into the
	 * SQL, so callers must pass a real column of spectre_record.
	 */
	private int getDBRecord2(String targetColumName){
		int value=0;
		Calendar c = Calendar.getInstance();
		c.setTime(currentDay);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		Date startDate = c.getTime();
		String columName=targetColumName;

		MyDBHelper dbhelper = new MyDBHelper(this);
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select AVG("+columName+") from spectre_record where recordDate =? and "+columName+" >0" , new String[] { getDateTimeString(startDate) });
		String dbStreing="select AVG("+columName+") from spectre_record where recordDate = "+getDateTimeString(startDate).toString();
        Log.d("jdoe dbQ: ",dbStreing);
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			String stepCount=cursor.getString(0);//有可能select匹配到的行為空值，故不管後面是否還有值，在此處就回傳value值為0
			db.close();dbhelper.close();cursor.close();
			if(stepCount!=null){
				value=Float.valueOf(stepCount).intValue();
			}
		}else{
			dbhelper.close();db.close();cursor.close();
		}
		return value;
	}
	
	/**
	 * Moves currentDay back one day, redraws the header, hides the back arrow when the new day
	 * equals recordFirstDay, and reloads the four values for that day.
	 */
	View.OnClickListener clickBackDate = new View.OnClickListener() {
		public void onClick(View v) {

			Calendar currentDate = Calendar.getInstance();
			currentDate.setTime(currentDay);
			currentDate.add(Calendar.DATE, -1);
			currentDate.set(Calendar.HOUR_OF_DAY, 0);
			currentDate.set(Calendar.MINUTE, 0);
			currentDate.set(Calendar.SECOND, 0);
			currentDate.set(Calendar.MILLISECOND, 0);
			currentDay = currentDate.getTime();
			Log.i("currentDate",currentDate.toString());
			SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d");
			textViewDate.setText(df.format(currentDay.getTime()));

			SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd");
			Date tempDate = currentDate.getTime();
			try{
				// Formatting and parsing again gives a midnight Date in the default zone, so the
				// equals check against recordFirstDay compares like values.
				tempDate =  sdf.parse(getDateTimeString(tempDate));
			}catch (ParseException e){
				e.printStackTrace();
			}
			Date tempToday = new Date();
			Calendar recordDay=Calendar.getInstance();
			recordDay.setTime(tempDate);
			Date tempCurrent = recordDay.getTime();

			// Stepping back always leaves a later day, so the forward arrow is shown again here.
			imageViewForwardDate.setVisibility(View.VISIBLE);
			imageViewBackDate.setVisibility(View.VISIBLE);
			if(tempCurrent.equals(recordFirstDay)){
				imageViewBackDate.setVisibility(View.INVISIBLE);
			}
			
			int step = getDBRecord2("recordStep");
			setRingView((float) step/((stepGoal+1)*1000));
			int stepDistance = getDBRecord2("recordStepDistance");
			int calories = getDBRecord2("recordCalories");
			textViewSteps.setText(step+"");
			if(unit==0)
				textViewStepDistance.setText(String.format( "%.1f", (float)stepDistance/1000.0)+" km");
			else
				textViewStepDistance.setText(String.format( "%.1f",(float)(stepDistance*0.0006))+" mile");
			textViewCalories.setText(calories+"");

			int stepTime = getDBRecord2("recordStepTime");
			if(stepTime<3600){
				if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")&&Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
					textViewStepTime.setText(String.format("%02d 分 %02d 秒", stepTime/60, stepTime%60));
				}else {
					textViewStepTime.setText(String.format("%02d m %02d s", stepTime/60, stepTime%60));
				}
			}else{
				if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")&&Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
					textViewStepTime.setText(String.format("%02d 時 %02d 分", stepTime/3600, (stepTime/60)%60));
				}else {
					textViewStepTime.setText(String.format("%02d h %02d m", stepTime/3600, (stepTime/60)%60));
				}
			}
		}
	};
	
	/**
	 * Mirror of clickBackDate: moves one day forward, hides the forward arrow once the day equals
	 * today, and reloads the values.
	 */
	View.OnClickListener clickForwardDate = new View.OnClickListener() {
		public void onClick(View v) {

			Calendar currentDate = Calendar.getInstance();
			currentDate.setTime(currentDay);
			currentDate.add(Calendar.DATE, +1);
			currentDate.set(Calendar.HOUR_OF_DAY, 0);
			currentDate.set(Calendar.MINUTE, 0);
			currentDate.set(Calendar.SECOND, 0);
			currentDate.set(Calendar.MILLISECOND, 0);
			currentDay = currentDate.getTime();
			SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d");
			textViewDate.setText(df.format(currentDay.getTime()));

			SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd");
			Date tempDate = currentDate.getTime();
			try{
				tempDate =  sdf.parse(getDateTimeString(tempDate));
			}catch (ParseException e){
				e.printStackTrace();
			}
			Date tempToday = new Date();
			Calendar recordDay=Calendar.getInstance();
			recordDay.setTime(tempDate);
			Date tempCurrent = recordDay.getTime();

			imageViewForwardDate.setVisibility(View.VISIBLE);
			imageViewBackDate.setVisibility(View.VISIBLE);
			if(tempCurrent.equals(today)){
				imageViewForwardDate.setVisibility(View.INVISIBLE);
				imageViewBackDate.setVisibility(View.VISIBLE);
			}
			
			int step = getDBRecord2("recordStep");
			setRingView((float) step/((stepGoal+1)*1000));
			int stepDistance = getDBRecord2("recordStepDistance");
			int calories = getDBRecord2("recordCalories");
			textViewSteps.setText(step+"");
			if(unit==0)
				textViewStepDistance.setText(String.format( "%.1f", (float)stepDistance/1000.0)+" km");
			else
				textViewStepDistance.setText(String.format( "%.1f",(float)(stepDistance*0.0006))+" mile");
			textViewCalories.setText(calories+"");
			
			int stepTime = getDBRecord2("recordStepTime");
			if(stepTime<3600){
				if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")&&Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
					textViewStepTime.setText(String.format("%02d 分 %02d 秒", stepTime/60, stepTime%60));
				}else {
					textViewStepTime.setText(String.format("%02d m %02d s", stepTime/60, stepTime%60));
				}
			}else{
				if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")&&Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
					textViewStepTime.setText(String.format("%02d 時 %02d 分", stepTime/3600, (stepTime/60)%60));
				}else {
					textViewStepTime.setText(String.format("%02d h %02d m", stepTime/3600, (stepTime/60)%60));
				}
			}
		}
	};
	
	/**
	 * yyyy-MM-dd in the default locale; this string is the recordDate key in spectre_record and
	 * the format of the RecordFirstDay preference.
	 */
	private String getDateTimeString( Date date ) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		return dateFormat.format(date);
	}

	/**
	 * Defaults for the date extras read in onCreate; field initializers run before onCreate, so a
	 * missing key falls back to these.
	 */
	int targetYear = 2017,targetMonth=8,targetDay=1;
	/**
	 * Shows an alert asking to turn Bluetooth on when an adapter exists but is off; a device
	 * without an adapter gets no prompt.
	 */
	private void checkBluetooth(){
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBluetoothAdapter!=null){
			if(!mBluetoothAdapter.isEnabled())
			{
				AlertView alertView = new AlertView(getString(R.string.bluetooth_access), getString(R.string.bluetooth_enable), getString(R.string.cancel), new String[]{getString(R.string.confirm)}, null,StepActivity2.this, AlertView.Style.Alert, this).setCancelable(true);
				alertView.show();
			}
		}
	}

	/**
	 * Any position other than -1 opens the system Bluetooth settings.
	 */
	@Override
	public void onItemClick(Object o, int position) {
		if (position != -1)
			startActivity(new Intent(ACTION_BLUETOOTH_SETTINGS));
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkBluetooth();
		// A cancelled Timer cannot be rescheduled, so each resume makes a new one. The first tick
		// comes after 500 ms, then every 60 s; onPause cancels it, and so does a redraw after a
		// sync, which calls this while resumed.
		if(checkDataBaseTimer != null) checkDataBaseTimer.cancel();
		checkDataBaseTimer = new Timer();
		checkDataBaseTimer.schedule(new DataTask(), 500, 60000);

		// Refreshed so a screen left open past midnight compares against the new day.
		today=new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(today);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		today = c.getTime();
		
		SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
		// Re-read on each resume so the ring and the goal sentence follow the stored STEPGOAL.
		stepGoal=settings.getInt("STEPGOAL",7);
		textViewDes.setText(getString(R.string.step_goal_sentence_1)+" "+(stepGoal+1)*1000+" "+getString(R.string.step_goal_sentence_2));
		int step = getDBRecord2("recordStep");
		setRingView((float) step/((stepGoal+1)*1000));
		int stepDistance = getDBRecord2("recordStepDistance");
		int calories = getDBRecord2("recordCalories");
		textViewSteps.setText(step+"");
		if(unit==0)
			textViewStepDistance.setText(String.format( "%.1f", (float)stepDistance/1000.0)+" km");
		else
			textViewStepDistance.setText(String.format( "%.1f",(float)(stepDistance*0.0006))+" mile");
		textViewCalories.setText(calories+"");
		
		// getDBRecord(3) reads the same recordStepTime average that getDBRecord2 would.
		int stepTime = getDBRecord(3);
		if(stepTime<3600){
			if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")&&Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
				textViewStepTime.setText(String.format("%02d 分 %02d 秒", stepTime/60, stepTime%60));
			}else {
				textViewStepTime.setText(String.format("%02d m %02d s", stepTime/60, stepTime%60));
			}
		}else{
			if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")&&Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
				textViewStepTime.setText(String.format("%02d 時 %02d 分", stepTime/3600, (stepTime/60)%60));
			}else {
				textViewStepTime.setText(String.format("%02d h %02d m", stepTime/3600, (stepTime/60)%60));
			}
		}
	}
	
	/**
	 * Created on the main thread without an explicit Looper, so it runs there and may touch views;
	 * DataTask posts to it from the Timer thread. Shows the time since LastRecordTime in the
	 * largest whole unit.
	 */
	private Handler checkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:    	
				SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
				lastDataBaseRecord=settings.getInt("LastRecordTime",0);
				Calendar timeC = Calendar.getInstance();
				int timeNow = (int)(timeC.getTimeInMillis()/1000);
				// Example: elapsed 7200 gives '2' with update_time_hours, and 90000 gives '1' with
				// update_time_day; exactly 86400 is not above 86400 and shows 24 hours; 1 to 60
				// seconds show 1 minute. German puts update_time2 in front. Zero or negative
				// elapsed leaves the label unchanged, and a LastRecordTime still at 0 gives a very
				// large day count.
				int elapsed=timeNow-lastDataBaseRecord;
				if(elapsed>86400){
					if(Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
						if(elapsed/86400 == 1){
							textViewUpdateDes.setText(getString(R.string.update_time2)+" "+(elapsed/86400)+" "+getString(R.string.update_time_day));
						}else{
							textViewUpdateDes.setText(getString(R.string.update_time2)+" "+(elapsed/86400)+" "+getString(R.string.update_time_days));
						}
					}else {
						if(elapsed/86400 == 1){
							textViewUpdateDes.setText((elapsed/86400)+" "+getString(R.string.update_time_day));
						}else{
							textViewUpdateDes.setText((elapsed/86400)+" "+getString(R.string.update_time_days));
						}
					}
				}else if(elapsed>3600){
					if(Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
						if(elapsed/3600 == 1){
							textViewUpdateDes.setText(getString(R.string.update_time2)+" "+(elapsed/3600)+" "+getString(R.string.update_time_hour));
						}else {
							textViewUpdateDes.setText(getString(R.string.update_time2)+" "+(elapsed/3600)+" "+getString(R.string.update_time_hours));
						}		
					}else {
						if(elapsed/3600 == 1){
							textViewUpdateDes.setText((elapsed/3600)+" "+getString(R.string.update_time_hour));
						}else {
							textViewUpdateDes.setText((elapsed/3600)+" "+getString(R.string.update_time_hours));
						}
					}
				}
				else if(elapsed>60){
					if(Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
						if(elapsed/60 == 1){
							textViewUpdateDes.setText(getString(R.string.update_time2)+" "+(elapsed/60)+" "+getString(R.string.update_time_min));
						}else{
							textViewUpdateDes.setText(getString(R.string.update_time2)+" "+(elapsed/60)+" "+getString(R.string.update_time_mins));
						}		
					}else {
						if(elapsed/60 == 1){
							textViewUpdateDes.setText((elapsed/60)+" "+getString(R.string.update_time_min));
						}else {
							textViewUpdateDes.setText((elapsed/60)+" "+getString(R.string.update_time_mins));
						}
					}
				}
				else if(elapsed>0){
					if(Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
						textViewUpdateDes.setText(getString(R.string.update_time2)+" 1 "+getString(R.string.update_time_min));
					}else {
						textViewUpdateDes.setText("1 "+getString(R.string.update_time_min));
					}		
				}
				break;
			}
		}
	};
	/**
	 * Runs on the Timer's own thread, so it only posts message 1 to checkHandler rather than
	 * touching the label.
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
	 * Stops the minute ticks while the screen is hidden; onResume sets a new Timer before any
	 * onPause, so the field is set here.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		checkDataBaseTimer.cancel();
	}
	
	/**
	 * Drops any device connection and the EventBus subscription so no sync callback or event
	 * reaches a destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		if(freebeeManager!=null&&freebeeManager.isConnect()){
			freebeeManager.disconnectDevice();
		}
		if (EventBus.getDefault().isRegistered(this)) {
		    EventBus.getDefault().unregister(this);
		}
		super.onDestroy();
	}  

	/**
	 * Starts a fresh scan off the main thread and arms scanTimer to stop it after 300000 ms;
	 * stopScan cancels that timer, so the repeat period never fires a second time.
	 */
	public class scanThread implements Runnable
	{
		@Override
		public void run()
		{
			listRowArray.clear();
			scanTimer=new Timer();
			scanTimer.schedule(new ScanTimerTask(), 300000,300000);  //5 minutes
			startScan();
		}
	}
	/**
	 * Waits 100 ms off the main thread, then taps the refresh button on the UI thread, which posts
	 * ShowActivityEvent and so retries the connection once.
	 */
	public class bluetoothRe implements Runnable
	{
		@Override
		public void run()
		{
			try{
				synchronized (this)
				{
					Thread.sleep(100);
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							btn_Refresh.performClick();
						}
					});
				}
			}
			catch(InterruptedException t)
			{
				Log.d("ActivityFragment","bluetoothRe error");
			}
		}
	}
	
	Timer scanTimer;
	/**
	 * Ends a scan that found no matching device within the five-minute window.
	 */
	class ScanTimerTask extends TimerTask
	{
		public void run()
		{
			stopScan();
		}
	}
	Thread scanT;
	ArrayList<BluetoothDevice> listRowArray=new ArrayList<BluetoothDevice>();
	boolean isScanning=false;
	/**
	 * Marks scanning, clears earlier hits, takes the manager, routes its callbacks here, drops any
	 * existing connection and starts the scan whose hits arrive in getDevice.
	 */
	void startScan()
	{
		isScanning = true;
		listRowArray.clear();
		freebeeManager = FreebeeManager.getInstance(this);
		freebeeManager.setCallback(this);
		if(freebeeManager.isConnect()){
			freebeeManager.disconnectDevice();
		}
		freebeeManager.startScanRev();
	}
	
	/**
	 * Needs freebeeManager and scanTimer already set, which scanThread and startScan do before any
	 * scan runs.
	 */
	void stopScan()
	{
		freebeeManager.stopScanRev();
		scanTimer.cancel();
		isScanning=false;
	}
	
	AlertView alertView;
	boolean isFindingBluetoothDevice=false;
	/**
	 * Device found by the scan; used for the next connect while isFindingBluetoothDevice is true,
	 * which deviceReady clears.
	 */
	BluetoothDevice bleFindDevice=null;
	/**
	 * MAC of the paired device taken from spectre_device; getDevice compares scanned addresses
	 * with it.
	 */
	String targetDevice="";
	AlertDialog alertDialog;
	/**
	 * Bound to the main looper, so callbacks and worker threads can post here to touch views.
	 * Message 1 redraws, 2 shows the spinner, 3 connects or disconnects, 4 handles a failed
	 * connect.
	 */
	private Handler ringHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
					onResume();
					break;
				case 2:
					// The old spinner is dismissed before replacement so only one stays on screen.
					if(kProgressHUD != null){
						kProgressHUD.dismiss();
					}
					kProgressHUD = KProgressHUD.create(StepActivity2.this)
							.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
							.setLabel("")
							.setDetailsLabel(getString(R.string.loading))
							.setCancellable(true)
							.setWindowColor(getResources().getColor(R.color.dialog_background))
							.setAnimationSpeed(1)
							.setDimAmount(.5f);
					kProgressHUD.show();
					break;
				case 3:
					// When already connected, message 3 disconnects rather than starting a second
					// connection.
					freebeeManager = FreebeeManager.getInstance(StepActivity2.this);
					if(!freebeeManager.isConnect()){
						kProgressHUD = KProgressHUD.create(StepActivity2.this)
								.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
								.setLabel("")
								.setDetailsLabel(getString(R.string.loading))
								.setCancellable(true)
								.setWindowColor(getResources().getColor(R.color.dialog_background))
								.setAnimationSpeed(1)
								.setDimAmount(.5f);
						kProgressHUD.show();

						// Looks up the user's device id, then that device's MAC; both queries
						// assume the rows exist.
						MyDBHelper dbhelper = new MyDBHelper(StepActivity2.this);
						SQLiteDatabase db = dbhelper.getReadableDatabase();
						Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?" , new String[] { userId+"" });
						cursor.moveToFirst();
						String deviceIdString = cursor.getString(0);
						deviceId = Long.valueOf(deviceIdString);
						cursor.close();
						cursor = db.rawQuery("select deviceMac from spectre_device where _id =?" , new String[] { deviceIdString+"" });
						cursor.moveToFirst();
						String deviceMac = cursor.getString(0);
						db.close();dbhelper.close();cursor.close();

						// A device found by the fallback scan is connected directly; otherwise the
						// stored MAC is used and kept in targetDevice so a later scan can match
						// it.
						if(isFindingBluetoothDevice){
							freebeeManager.setCallback(StepActivity2.this);
							freebeeManager.connectDevice2(bleFindDevice);
						}
						else{
							targetDevice = deviceMac;
							freebeeManager.setCallback(StepActivity2.this);
							freebeeManager.retrieveDevice(deviceMac);
						}
					}else{
						freebeeManager.disconnectDevice();
					}
					break;
				case 4:
					// First failure: dismiss the spinner and retry through bluetoothRe. Second
					// failure in a row: reset the count, tell the user no device was found and
					// start a five-minute scan.
					if(bluetoothFailcount!=0){
						if(kProgressHUD != null){
							kProgressHUD.dismiss();
						}
						bluetoothFailcount=0;
						// 顯示訊息視窗
						alertView=new AlertView(getString(R.string.notice), getString(R.string.no_device_find), null, new String[]{getString(R.string.confirm)}, null,StepActivity2.this, AlertView.Style.Alert, null);
						alertView.show();

						scanT = new Thread(new scanThread());
						scanT.start();
					}else{
						bluetoothFailcount++;
						if(kProgressHUD != null){
							kProgressHUD.dismiss();
						}
						new Thread(new bluetoothRe()).start();
					}
					break;
				default:
					break;
			}
		}
	};
	
    /**
     * Each scan hit is kept in listRowArray; a hit whose address equals targetDevice stops the
     * scan, closes the no-device alert if shown and posts ShowActivityEvent, so message 3 connects
     * to that device object.
     */
    @Override
    public void getDevice(BluetoothDevice device)
    {
        listRowArray.add(device);
        if (device.getAddress().equals(targetDevice)) {
            stopScan();
            scanTimer.cancel();
            if(alertView.isShowing())
            {
            	alertView.dismiss();
            }
            isFindingBluetoothDevice=true;
            bleFindDevice=device;
			EventBus.getDefault().post(new ShowActivityEvent());
        }  
    }
    
	/**
	 * First step of the sync chain: sends the phone's local time under api_set_time, then clears
	 * the scan flag so the next sync uses the stored MAC. The year goes as four hex digits, then
	 * month plus one, day, hour, minute and second as two each, between A0 and 5A; year 2000 gives
	 * 07d0, month index 0 gives 01, hour 13 gives 0d.
	 */
	@Override
	public void deviceReady() {
		
	        Calendar c = Calendar.getInstance();
	        int year = c.get(c.YEAR);
	        int month = c.get(c.MONTH);
	        int day = c.get(c.DAY_OF_MONTH);
	        int hour = c.get(c.HOUR_OF_DAY);
	        int min = c.get(c.MINUTE);
	        int sec = c.get(c.SECOND);
	        String command = "A0"+String.format("%04x",year)+String.format("%02x",month+1)+String.format("%02x",day)+String.format("%02x",hour)+String.format("%02x",min)+String.format("%02x",sec)+"5A";
	        freebeeManager.writeApi(freebeeManager.api_set_time, freebeeManager.hexStringToByteArray(command));
	        isFindingBluetoothDevice=false;
	}
	/**
	 * Passes the failure to the main looper as message 4 so the retry logic runs there.
	 */
	@Override
	public void noDevice() {
		Message msg = new Message();
		msg.what = 4;
		ringHandler.sendMessage(msg);
	}
	
	/**
	 * Each reply triggers the next request, so the order is: set time, check version, battery,
	 * step records, run records, awakened sleep, then for Impulse the second time zone and third
	 * function, then water records, ending in endConnectDevice. An unknown code also ends the
	 * connection.
	 */
	@Override
	public void readApi(int apiCode,byte[] data) {
		Log.i("readApi",apiCode+" "+freebeeManager.byteArrayToHexString(data));
		if(apiCode==freebeeManager.api_check_ver){
			// Drops the first and last four hex digits of the reply, turns each remaining pair
			// into one character (41 gives 'A') and trims spaces.
			String replyHex =freebeeManager.byteArrayToHexString(data);
			String hexVerString=replyHex.substring(4, replyHex.length()-4);
			StringBuilder verString = new StringBuilder();
			for (int index=0; index < hexVerString.length(); index+=2)
			{
				String hexPair = hexVerString.substring(index, index+2);
				verString.append((char)Integer.parseInt(hexPair, 16));
			}
			String watchVersion=verString.toString().trim();
			Log.i("watchVersion",watchVersion);
			SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);			
			settings.edit().putString("watchversion",watchVersion.trim()).commit();
			// The battery request goes out only after the version is stored.
			getBattery();
		}else if(apiCode==freebeeManager.api_set_time){
			String command = "BB02005A";
			freebeeManager.writeApi(freebeeManager.api_check_ver, freebeeManager.hexStringToByteArray(command));
		}else if(apiCode==freebeeManager.api_get_battery){
			// BATTERY is stored before BatteryEvent is posted so subscribers read the new value.
			int battery=freebeeManager.byteArrayToInt(data,6,8);
			SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);			
			settings.edit().putInt("BATTERY",battery).commit();
			EventBus.getDefault().post(new BatteryEvent());
			// Step records resume from the earliest row whose recordIsComplete is 0, or from today
			// if none; past days go through getReord one at a time, today through getReordNow, and
			// a recordDate after today ends the sync.
			setLastIncompleteDate("recordIsComplete");
			if(today.equals(recordDate)){
				getReordNow();
			}
			else if(today.after(recordDate)){
				getReord();
			}
			else{
				endConnectDevice();
			}
		}else if(apiCode==freebeeManager.api_get_record_by_date){
			// Past days are saved as complete ('1'), then recordDate moves one day on; the loop
			// repeats until it reaches today.
			saveRecord(data,"1");
			Calendar c = Calendar.getInstance();
			c.setTime(recordDate);
			c.add(Calendar.DATE, +1);
			recordDate = c.getTime();
			if(today.equals(recordDate)){
				getReordNow();
			}
			else if(today.after(recordDate)){
				getReord();
			}
			else{
				endConnectDevice();
			}
		}else if(apiCode==freebeeManager.api_get_record_now){
			// Today's totals are stored with flag '0', so today stays a candidate start day for
			// the next sync.
			saveRecord(data,"0");	    	
			// The run chain restarts from its own earliest incomplete row, not from where the step
			// chain stopped.
			setLastIncompleteDate("recordRunIsComplete");
			if(today.equals(recordDate)){
				getRunReordNow();
			}
			else if(today.after(recordDate)){
				getRunReord();
			}
			else{
				endConnectDevice();
			}
		}else if(apiCode==freebeeManager.api_get_run_record_by_date){
			saveRunRecord(data,"1");
			Calendar c = Calendar.getInstance();
			c.setTime(recordDate);
			c.add(Calendar.DATE, +1);
			recordDate = c.getTime();
			if(today.equals(recordDate)){
				getRunReordNow();
			}
			else if(today.after(recordDate)){
				getRunReord();
			}
			else{
				endConnectDevice();
			}
		}
		else if(apiCode==freebeeManager.api_get_run_record_now){
			// After today's run totals, sleep with awakened time is requested; its reply chooses
			// the rest of the chain from the Product preference.
			saveRunRecord(data,"0");
			getAwakenedSleepNow();		
		}else if(apiCode==freebeeManager.api_get_awakened){
			Log.i("api_get_awakened",data.toString());
			saveAwakenedRecord(data,"0");
			SharedPreferences preferences = getSharedPreferences("SPECTRE", MODE_PRIVATE);
			String product = preferences.getString("Product","Basic");
			// Only the Impulse product goes on to the time zone and water steps; any other product
			// ends the connection here.
			if(product.equals("Impulse")){
				TimeZone localTimeZone = TimeZone.getDefault();
				String localTimezoneArea = localTimeZone.getID();
				String timezoneArea = preferences.getString("TimeZoneArea","");
				boolean isTimeZoneArea = preferences.getBoolean("isTimeZoneArea",false);
				// With a second time zone set, its offset is sent first and water follows after
				// the replies; without it, the water chain starts at once.
				if(isTimeZoneArea) {
					TimeZone timeZoneLocal = TimeZone.getTimeZone(localTimezoneArea);
					TimeZone timeZoneSecond = TimeZone.getTimeZone(timezoneArea);
					boolean isDSTLocal = timeZoneLocal.inDaylightTime(new Date());
					boolean isDSTSecond = timeZoneSecond.inDaylightTime(new Date());
					// Each offset is whole hours plus the absolute leftover minutes, with one hour
					// added when that zone is in daylight time now. Example: a raw offset of -5:30
					// gives hours -5 and minutes 30, so -300 - 30 = -330.
					long hoursLocal = TimeUnit.MILLISECONDS.toHours(timeZoneLocal.getRawOffset());
					long minutesLocal = TimeUnit.MILLISECONDS.toMinutes(timeZoneLocal.getRawOffset()) - TimeUnit.HOURS.toMinutes(hoursLocal);
					minutesLocal = Math.abs(minutesLocal);  //維持時間都是正數(時間+分鐘)
					long hoursSecond = TimeUnit.MILLISECONDS.toHours(timeZoneSecond.getRawOffset());
					long minutesSecond = TimeUnit.MILLISECONDS.toMinutes(timeZoneSecond.getRawOffset()) - TimeUnit.HOURS.toMinutes(hoursSecond);
					minutesSecond = Math.abs(minutesSecond);  //維持時間都是正數(時間+分鐘)
					if (isDSTLocal) hoursLocal = hoursLocal+1;
					if (isDSTSecond) hoursSecond = hoursSecond+1;
					int offsetLocal = 0;
					if (hoursLocal < 0) {
						offsetLocal = ((int)hoursLocal*60) - ((int)minutesLocal);
					}else{
						offsetLocal = ((int)hoursLocal*60) + ((int)minutesLocal);
					}
					int offsetSecond = 0;
					if (hoursSecond < 0) {
						offsetSecond = ((int)hoursSecond*60) - ((int)minutesSecond);
					}else{
						offsetSecond = ((int)hoursSecond*60) + ((int)minutesSecond);
					}
					// timeMin is second minus local in minutes; a negative value sets the top bit
					// of the 16-bit field and keeps the magnitude, so -60 becomes 0x8000 + 60 =
					// 32828, sent as 803c.
					int timeMin = offsetSecond - offsetLocal;
					int timeControl = 0;
					if(timeMin <0){
						timeControl = 0b10000000_00000000;
						timeControl = timeControl+Math.abs(timeMin);
					}else{
						timeControl = timeMin;
					}
					int controlCode = 0;
					if (isTimeZoneArea){
						controlCode = 1;
					}else{
						controlCode = 0;
					}
					// The checksum byte is 58 plus controlCode plus both bytes of timeControl, mod
					// 256; controlCode is 1 on this path, so timeControl 60 gives (58+1+0+60)%256
					// = 119, sent as 77.
					String command = "33"+"06"+"01"+String.format("%02x",controlCode)+String.format("%04x",timeControl)+String.format("%02x",(58+controlCode+(timeControl/256)+(timeControl%256))%256)+"5A";
					Log.i("timezone Command",command);
					freebeeManager.writeApi(freebeeManager.api_set_second_timezone, freebeeManager.hexStringToByteArray(command));
				}else{
					setLastIncompleteDate("recordWaterIsComplete");
					if(today.equals(recordDate)){
						getWaterRecordNow();
					}
					else if(today.after(recordDate)){
						getWaterRecord();
					}
					else{
						endConnectDevice();
					}
				}
			}else{
				endConnectDevice();
			}
		}else if(apiCode == freebeeManager.api_set_second_timezone){
			// The reply to the time zone command sends the third-function command, whose own reply
			// starts the water chain.
			String command = "CA02035A";
			freebeeManager.writeApi(freebeeManager.api_set_third_function, freebeeManager.hexStringToByteArray(command));
		}else if (apiCode == freebeeManager.api_set_third_function){
			setLastIncompleteDate("recordWaterIsComplete");
			if(today.equals(recordDate)){
				getWaterRecordNow();
			}
			else if(today.after(recordDate)){
				getWaterRecord();
			}
			else{
				endConnectDevice();
			}
		}else if (apiCode == freebeeManager.api_get_water_record_by_date) {
			// Past water days are saved complete ('1') and recordDate moves one day on until it
			// reaches today.
			saveWaterRecordDate(data,"1");
			Calendar c = Calendar.getInstance();
			c.setTime(recordDate);
			c.add(Calendar.DATE, +1);
			recordDate = c.getTime();
			if(today.equals(recordDate)){
				getWaterRecordNow();
			}
			else if(today.after(recordDate)){
				getWaterRecord();
			}
			else{
				endConnectDevice();
			}
		}else if (apiCode == freebeeManager.api_get_water_record_now) {
			// Today's water count is stored with flag '0' and closes the chain.
			saveWaterRecordNow(data,"0");
			endConnectDevice();
		}else{
			endConnectDevice();
		}
	}
	/**
	 * Sets recordDate from the lowest-_id row whose given flag column is '0', so the order is by
	 * insertion, not by date. With no such row recordDate becomes today at midnight and the chain
	 * goes straight to its 'now' request.
	 */
	private void setLastIncompleteDate(String columName){
		MyDBHelper dbhelper = new MyDBHelper(this);
	    SQLiteDatabase db = dbhelper.getReadableDatabase();
	    Cursor cursor = db.rawQuery("select recordDate from spectre_record where "+columName+" =? order by _id" , new String[] { "0" });
	    if(cursor.getCount()!=0){
	    	cursor.moveToFirst();
	    	String dateString=cursor.getString(0);
	    	recordDate = getDateTime(dateString);
	    }else{
	    	recordDate = new Date();
	    	Calendar c = Calendar.getInstance();
	    	c.setTime(recordDate);
	    	c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			recordDate=c.getTime();
	    }
	    db.close();
	    dbhelper.close();
	    cursor.close();
	}
	
	 /**
	  * Asks for recordDate's water count with month plus one and day as two hex digits each; no
	  * year is sent, so month index 8 and day 3 give 320309035A.
	  */
	 private void getWaterRecord(){
	        Calendar c = Calendar.getInstance();
	        c.setTime(recordDate);
	        int month=c.get(c.MONTH);
	        int day=c.get(c.DAY_OF_MONTH);
	        String command = "3203"+String.format("%02x",month+1)+String.format("%02x",day)+"5A";
	        recordDate=c.getTime();
	        freebeeManager.writeApi(freebeeManager.api_get_water_record_by_date, freebeeManager.hexStringToByteArray(command));
	    }
	    /**
	     * Today's water count needs no date, so the command is fixed.
	     */
	    private void getWaterRecordNow() {
	        String command = "3102005A";
	        freebeeManager.writeApi(freebeeManager.api_get_water_record_now, freebeeManager.hexStringToByteArray(command));
	        Log.i("ReordNowcommand",command);
	    }
	    /**
	     * Same layout as getWaterRecord with the D3 prefix, answered under api_get_record_by_date.
	     */
	    private void getReord(){
	        Calendar c = Calendar.getInstance();
	        c.setTime(recordDate);
	        int month=c.get(c.MONTH);
	        int day=c.get(c.DAY_OF_MONTH);
	        String command = "D303"+String.format("%02x",month+1)+String.format("%02x",day)+"5A";
	        recordDate=c.getTime();
	        freebeeManager.writeApi(freebeeManager.api_get_record_by_date, freebeeManager.hexStringToByteArray(command));
	        Log.i("Reordcommand",command);
	    }
	    /**
	     * Fixed command whose reply saveAwakenedRecord stores for recordDate.
	     */
	    private void getAwakenedSleepNow() {
	        String command = "C302005A";
	        freebeeManager.writeApi(freebeeManager.api_get_awakened, freebeeManager.hexStringToByteArray(command));
	        Log.i("ReordNowcommand",command);
	    }
	    /**
	     * Fixed command for today's step totals, answered under api_get_record_now.
	     */
	    private void getReordNow() {
	    	String command = "B002005A";
			freebeeManager.writeApi(freebeeManager.api_get_record_now, freebeeManager.hexStringToByteArray(command));
			Log.i("ReordNowcommand",command);
	    }
	    /**
	     * Same layout as getReord with the D1 prefix, answered under api_get_run_record_by_date.
	     */
	    private void getRunReord(){
	        Calendar c = Calendar.getInstance();
	        c.setTime(recordDate);
	        int month=c.get(c.MONTH);
	        int day=c.get(c.DAY_OF_MONTH);
	        String command = "D103"+String.format("%02x",month+1)+String.format("%02x",day)+"5A";
	        recordDate=c.getTime();
	        freebeeManager.writeApi(freebeeManager.api_get_run_record_by_date, freebeeManager.hexStringToByteArray(command));
	    }
	    /**
	     * Fixed command for today's run totals, answered under api_get_run_record_now.
	     */
	    private void getRunReordNow() {
	    	String command = "B102005A";
			freebeeManager.writeApi(freebeeManager.api_get_run_record_now, freebeeManager.hexStringToByteArray(command));
	    }
	    /**
	     * Its reply stores the battery level and starts the step chain.
	     */
	    private void getBattery() {
	    	String command = "42-01-5A";
			freebeeManager.writeApi(freebeeManager.api_get_battery, freebeeManager.hexStringToByteArray(command));
	    }

	/**
	 * Accepts all-zero data. Otherwise distance must lie between 0.3 and 2.2 times the steps and
	 * calories between 0 and steps/1.5: 1000 steps need a distance of 300 to 2200 and calories of
	 * at most about 666.
	 */
	private boolean checkData(int step,int calories,int stepDistance){
		boolean result=true;
		float stepF=Float.valueOf(step).floatValue();
		float caloriesF=Float.valueOf(calories).floatValue();
		float stepDistanceF=Float.valueOf(stepDistance).floatValue();
		if(step!=0||calories!=0||stepDistance!=0){
			if((stepF*0.3<=stepDistanceF)&&(stepF*2.2>=stepDistanceF)){
				if(!((caloriesF>=0)&&(stepF/1.5>=caloriesF))) result=false;
			}else result=false;
		}
		return result;
	}
	
	/**
	 * Shared by saveRecord and saveRunRecord, so failed checks from step and run replies add up
	 * together.
	 */
	int checkDataFailCount=0;
	private void saveRecord(byte[] data,String isComplete){
    	// Readings of 65530 or more are replaced by zero before the check.
    	int step=freebeeManager.byteArrayToInt(data, 4, 8);
    	if(step>=65530)step=0;
        int calories=freebeeManager.byteArrayToInt(data, 12, 16);
        if(calories>=65530)calories=0;
        int sleep=freebeeManager.byteArrayToInt(data, 20, 24);
    	if(sleep>=65530)sleep=0;
    	int stepDistance=freebeeManager.byteArrayToInt(data, 16, 20);
    	if(stepDistance>=65530)stepDistance=0;
    	int stepTime=freebeeManager.byteArrayToInt(data, 8, 12);
    	if(stepTime>=65530)stepTime=0;
    	
        int awakenedsleep=0;
        // Only complete days carry the awakened field: the stored value is sleep minus the
        // reading, so sleep 420 with reading 60 gives 360; a reading above sleep stores sleep
        // itself.
        if(isComplete.equals("1")){
        	awakenedsleep=freebeeManager.byteArrayToInt(data, 24, 28);
        	if(awakenedsleep>=65530)awakenedsleep=0;
        	if(awakenedsleep>sleep) awakenedsleep=sleep;
        	else awakenedsleep=sleep-awakenedsleep;
        }
        
		// A failed reading is skipped unless it is the third failure in a row, which is stored as
		// zeros so the day still gets a row and its flag; the counter resets after any save.
		boolean checkDataCorrect=checkData(step,calories,stepDistance);
        if(!checkDataCorrect){
            checkDataFailCount++;
        }
        else{
            checkDataFailCount=0;
        }
        if(checkDataFailCount==3){
            step=0;
            calories=0;
            stepDistance=0;
            stepTime=0;
        }
        
        if(checkDataCorrect||checkDataFailCount==3){
        	checkDataFailCount=0;
        	Log.i("readApi value",step+" "+calories+" "+sleep);
			MyDBHelper dbhelper = new MyDBHelper(this);
			SQLiteDatabase db = dbhelper.getWritableDatabase();
			Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate =?" , new String[] { getDateTimeString(recordDate) });
			Log.i("readApi value","select _id from spectre_record where recordDate = "+getDateTimeString(recordDate));
			// One row per recordDate string: an existing row gets only the step and sleep columns,
			// while a new row gets every column, with zero for the other data and '0' for the run
			// and water flags.
			ContentValues values = new ContentValues();
			if (cursor.getCount() != 0)
			{
				Log.i("readApi value","1");
				cursor.moveToFirst();
				String recordId = cursor.getString(0);
				values.put("recordIsComplete", isComplete);
				values.put("recordStep", step + "");
				values.put("recordStepDistance", stepDistance + "");
				values.put("recordStepTime", stepTime+ "");
				values.put("recordCalories", calories + "");
				values.put("recordAwakenedSleep", awakenedsleep + "");
				values.put("recordSleep", sleep + "");
				db.update("spectre_record", values, "_id=" + recordId, null);
			} else
			{
				Log.i("readApi value","2");
				values.put("recordDeviceId", deviceId);
				values.put("recordUserId", userId);
				values.put("recordDate", getDateTimeString(recordDate) + "");
				values.put("recordIsComplete", isComplete);
				values.put("recordRunIsComplete", "0");
				values.put("recordStep", step + "");
				values.put("recordStepDistance", stepDistance + "");
				values.put("recordStepTime", stepTime+ "");
				values.put("recordCalories", calories + "");
				values.put("recordRunDistance", "0");
				values.put("recordRunTime", "0");
				values.put("recordRunStep", "0");
				values.put("recordRunCalories", "0");
				values.put("recordAwakenedSleep", awakenedsleep + "");
				values.put("recordSleep", sleep + "");
				values.put("recordWaterCount", "0");
				values.put("recordWaterIsComplete", "0");
				db.insert("spectre_record", null, values);
			}
	        db.close();dbhelper.close();cursor.close();
        }
    }
	/**
	 * The reading order differs from saveRecord: sleep comes from 4 to 8 and awakened from 8 to
	 * 12. An awakened reading above sleep zeroes both; otherwise sleep 420 with reading 60 stores
	 * 360.
	 */
	private void saveAwakenedRecord(byte[] data,String isComplete){
		int awakened=freebeeManager.byteArrayToInt(data, 8, 12);
        int sleep=freebeeManager.byteArrayToInt(data, 4, 8);
        if(awakened>=65530)awakened=0;
        if(sleep>=65530)sleep=0;
        if(awakened>sleep){
        	awakened=0;
        	sleep=0;
        }
        else awakened=sleep-awakened;
        
		MyDBHelper dbhelper = new MyDBHelper(this);
	    SQLiteDatabase db = dbhelper.getWritableDatabase();
	    Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate =?" , new String[] { getDateTimeString(recordDate) });
	    ContentValues values = new ContentValues();
	    // An existing row keeps its step, run and water columns; only the two sleep columns
	    // change.
	    if(cursor.getCount()!=0){
	      	Log.i("saveAwakenedRecord","update");
	      	cursor.moveToFirst();
	      	String recordId=cursor.getString(0);
	      	values.put("recordSleep", sleep+"");
	      	values.put("recordAwakenedSleep", awakened+"");
	      	db.update("spectre_record", values, "_id="+recordId, null);
	    }else{
	    	Log.i("saveAwakenedRecord","insert");
	    	values.put("recordDeviceId", deviceId);
			values.put("recordUserId", userId);
			values.put("recordDate", getDateTimeString(recordDate)+"");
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
			values.put("recordAwakenedSleep", awakened+"");
			values.put("recordSleep", sleep+"");
			values.put("recordWaterCount", "0");
	        values.put("recordWaterIsComplete", "0");
			db.insert("spectre_record", null, values);
	    }
	    db.close();
	    dbhelper.close();
	    cursor.close();
	}
	/**
	 * Applies the same 65530 cap, plausibility check and three-failure rule as saveRecord to the
	 * run fields.
	 */
	private void saveRunRecord(byte[] data,String isComplete){
		int runStep=freebeeManager.byteArrayToInt(data, 4, 8);
    	if(runStep>=65530)runStep=0;
        int runTime=freebeeManager.byteArrayToInt(data, 8, 12);
        if(runTime>=65530)runTime=0;
        int runDistance=freebeeManager.byteArrayToInt(data, 12, 16);
    	if(runDistance>=65530)runDistance=0;
    	int runCalories=freebeeManager.byteArrayToInt(data, 16, 20);
    	if(runCalories>=65530)runCalories=0;
    	// A run reading fails when the distance or calories do not fit the run steps under
    	// checkData's ratios.
    	boolean checkDataCorrect=checkData(runStep,runCalories,runDistance);
        if(!checkDataCorrect){
            checkDataFailCount++;
        }
        else{
            checkDataFailCount=0;
        }
        if(checkDataFailCount==3){
            runStep=0;
            runCalories=0;
            runDistance=0;
            runTime=0;
        }
        
        if(checkDataCorrect||checkDataFailCount==3){
        	checkDataFailCount=0;
        	Log.i("readApi value run",runTime+" "+runDistance);
        	MyDBHelper dbhelper = new MyDBHelper(this);
        	SQLiteDatabase db = dbhelper.getWritableDatabase();
        	Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate =?" , new String[] { getDateTimeString(recordDate) });
        	ContentValues values = new ContentValues();
        	if(cursor.getCount()!=0){
        		cursor.moveToFirst();
        		String recordId=cursor.getString(0);
        		values.put("recordRunIsComplete", isComplete);
        		values.put("recordRunTime", runTime+"");
        		values.put("recordRunDistance", runDistance+"");
        		values.put("recordRunStep", runStep+"");
        		values.put("recordRunCalories", runCalories+"");
        		db.update("spectre_record", values, "_id="+recordId, null);
        	}
        	else{

        		values.put("recordDeviceId", deviceId);
        		values.put("recordUserId", userId);
        		values.put("recordDate", getDateTimeString(recordDate)+"");
        		values.put("recordIsComplete", "0");
        		values.put("recordRunIsComplete", isComplete);
        		values.put("recordStep", "0");
        		values.put("recordStepDistance", "0");
        		values.put("recordStepTime", "0");
        		values.put("recordCalories", "0");
        		values.put("recordRunDistance", runDistance+"");
        		values.put("recordRunTime", runTime+"");
        		values.put("recordRunStep", runStep+"");
        		values.put("recordRunCalories", runCalories+"");
        		values.put("recordSleep", "0");
        		values.put("recordWaterCount", "0");
                values.put("recordWaterIsComplete", "0");
        		db.insert("spectre_record", null, values);
        	}
	        db.close();dbhelper.close();cursor.close();
        }
    }

	/**
	 * A count of 24 or more is stored as zero.
	 */
	private void saveWaterRecordNow(byte[] data,String isComplete){
		int water=freebeeManager.byteArrayToInt(data, 4, 8);
		if(water>=24)water=0;
		Log.i("readApi water value ",""+water);
		MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate =?" , new String[] { getDateTimeString(recordDate) });
        Log.i("readApi value","select _id from spectre_record where recordDate = "+getDateTimeString(recordDate));
        ContentValues values = new ContentValues();
        if (cursor.getCount() != 0)
        {
            Log.i("readApi value","1");
        	cursor.moveToFirst();
        	String recordId = cursor.getString(0);
        	values.put("recordWaterIsComplete", isComplete);
        	values.put("recordWaterCount", water + "");
        	db.update("spectre_record", values, "_id=" + recordId, null);
        } else
        {
            Log.i("readApi value","2");
        	values.put("recordDeviceId", deviceId);
        	values.put("recordUserId", userId);
        	values.put("recordDate", getDateTimeString(recordDate) + "");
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
        	values.put("recordWaterCount", water + "");
        	values.put("recordWaterIsComplete", isComplete);
        	db.insert("spectre_record", null, values);
        }
        db.close();dbhelper.close();cursor.close();
	}

	/**
	 * Reads the count from the 4 to 6 range rather than the 4 to 8 range of the 'now' reply, with
	 * the same cap of 24.
	 */
	private void saveWaterRecordDate(byte[] data,String isComplete){
		int water=freebeeManager.byteArrayToInt(data, 4, 6);
		if(water>=24)water=0;
		Log.i("readApi water value ",""+water);
		MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate =?" , new String[] { getDateTimeString(recordDate) });
            Log.i("readApi value","select _id from spectre_record where recordDate = "+getDateTimeString(recordDate));
        ContentValues values = new ContentValues();
        if (cursor.getCount() != 0)
        {
            Log.i("readApi value","1");
        	cursor.moveToFirst();
        	String recordId = cursor.getString(0);
        	values.put("recordWaterIsComplete", isComplete);
        	values.put("recordWaterCount", water + "");
        	db.update("spectre_record", values, "_id=" + recordId, null);
        } else
        {
            Log.i("readApi value","2");
        	values.put("recordDeviceId", deviceId);
        	values.put("recordUserId", userId);
        	values.put("recordDate", getDateTimeString(recordDate) + "");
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
        	values.put("recordWaterCount", water + "");
        	values.put("recordWaterIsComplete", isComplete);
        	db.insert("spectre_record", null, values);
        }
        db.close();dbhelper.close();cursor.close();
	}
	
	/**
	 * Closes every sync: disconnects, drops the spinner, stamps LastRecordTime, resets the fail
	 * count and redraws through message 1.
	 */
	private void endConnectDevice(){
		if(freebeeManager!=null)
			freebeeManager.disconnectDevice();

		if(kProgressHUD != null)
			kProgressHUD.dismiss();

		SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
		Calendar calendarNow = Calendar.getInstance();
		// Epoch seconds as an int, the unit checkHandler subtracts from.
		int lastRecordTime = (int)(calendarNow.getTimeInMillis()/1000);
		settings.edit().putInt("LastRecordTime",lastRecordTime).commit();
	    
		bluetoothFailcount=0;
		Message msg = new Message();
		msg.what = 1;
		ringHandler.sendMessage(msg);
	}
	
	/**
	 * Posted after BATTERY is saved; it carries no data, so subscribers read the preference.
	 */
	public static class BatteryEvent
	{
		public BatteryEvent()
		{
		}
	}

	/**
	 * Posting it from refresh, pull-to-refresh or a scan match starts a sync through onEvent.
	 */
	public static class ShowActivityEvent
	{
		public ShowActivityEvent()
		{
		}
	}

	/**
	 * Recomputes today at midnight so the chain's comparisons use the current date, stops any
	 * running scan, then hands off to ringHandler message 3 on the main looper.
	 */
	@Subscribe
	public void onEvent(ShowActivityEvent eventId)
	{
		today=new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(today);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		today = c.getTime();
		if (isScanning)
		{
			stopScan();
		}
		Message msg = new Message();
		msg.what = 3;
		ringHandler.sendMessage(msg);
	}

	/**
	 * Parses yyyy-MM-dd to midnight in the default zone; returns null when the string does not
	 * parse.
	 */
	private Date getDateTime(String dateString){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Date date = null;
		try {
			date = dateFormat.parse(dateString);
		} catch ( ParseException e ) {
			e.printStackTrace();
		}
		return date;
	}
}

/*
 * Runs the step, run and sleep screens against a simulated watch and the app database: syncing
 * days into spectre_record, the day, week and month views built from those rows, swipes and the
 * function menu, the out-of-range retry and scan, sharing, goals and units. paired seeds a device
 * row, a user row, preferences and an incomplete record for the first day still to sync. record
 * and stored write and read spectre_record rows by how many days before today they fall. Every
 * screen goes through start, which passes today's date as extras and keeps the controller so
 * tearDown can close it. idle moves the main looper's fake clock, while until waits in real time.
 */
package com.lanralio.apps.spectre.newactivities2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.newactivities.FunctionActivity;
import com.lanralio.apps.spectre.sim.SimulatedWatch;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

/** The step, run and sleep screens: sync with the simulated watch, day, week, month, menu, share. */
@RunWith(RobolectricTestRunner.class)
public class DataScreensTest {
    static final String MAC = "C0:FF:EE:00:00:02";
    /**
     * Controllers in the order their screens were started; tests index this list to reach the
     * first or the latest screen.
     */
    final List<ActivityController<?>> started = new ArrayList<>();
    SimulatedWatch watch;

    @After
    public void tearDown() {
        // Each screen is paused, stopped and destroyed, so none stays live after its test.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the main looper until cond holds: the app's own threads need real time to post to it. */
    static void until(BooleanSupplier cond) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds of real time; idle(0) runs what has
        // become due without moving the clock, and the final assert fails the test if cond never
        // held.
        for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(0);
        }
        assertTrue(cond.getAsBoolean());
    }

    /**
     * Calendar.add rolls across month and year ends, so daysBack(3) on the 2nd of a month lands in
     * the month before.
     */
    static Calendar daysBack(int back) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -back);
        return c;
    }

    /**
     * The same yyyy-MM-dd text that stored matches against recordDate.
     */
    static String date(int back) {
        return new SimpleDateFormat("yyyy-MM-dd").format(daysBack(back).getTime());
    }

    /**
     * The simulator keys days by month and day; Calendar months start at 0, hence the +1.
     */
    SimulatedWatch.Day day(int back) {
        Calendar c = daysBack(back);
        return watch.day(c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    static void record(int back, String... columnValues) {
        ContentValues v = new ContentValues();
        v.put("recordDate", date(back));
        // columnValues come as name, value pairs; an odd count fails on the last missing value.
        for (int i = 0; i < columnValues.length; i += 2) v.put(columnValues[i], columnValues[i + 1]);
        insert("spectre_record", v);
    }

    /**
     * A fresh helper for each write, closed afterwards; the row id of the insert is returned.
     */
    static long insert(String table, ContentValues v) {
        MyDBHelper helper = new MyDBHelper(RuntimeEnvironment.getApplication());
        long id = helper.getWritableDatabase().insert(table, null, v);
        helper.close();
        return id;
    }

    static String stored(int back, String column) {
        MyDBHelper helper = new MyDBHelper(RuntimeEnvironment.getApplication());
        Cursor c = helper.getReadableDatabase()
                .rawQuery("select " + column + " from spectre_record where recordDate =?", new String[]{date(back)});
        // null when no row exists for that date, which shows a day was not stored.
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        helper.close();
        return value;
    }

    /** A paired Revolution watch; the last sync, firstBack days ago, left that day incomplete. */
    void paired(String units, int firstBack) {
        watch = SimulatedWatch.add("Revolution", "FB-R 01", MAC);
        ContentValues v = new ContentValues();
        v.put("deviceMac", MAC);
        long device = insert("spectre_device", v);
        v = new ContentValues();
        v.put("units", units);
        v.put("userDeviceId", "" + device);
        long user = insert("spectre_user", v);
        // RecordFirstDay names the day the last sync left incomplete, and USERID points at the
        // user row made above.
        prefs().putBoolean("ISREGISTER", true).putLong("USERID", user).putString("Product", "Revolution")
                .putString("RecordFirstDay", date(firstBack)).commit();
        // Both completeness flags are 0, so a sync has to start from this day.
        record(firstBack, "recordIsComplete", "0", "recordRunIsComplete", "0");
    }

    static android.content.SharedPreferences.Editor prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SPECTRE", 0).edit();
    }

    /**
     * Steps by days back: today 2000, three days ago 8000.
     */
    static int steps(int back) {
        return 2000 * (back + 1);
    }

    /** The watch holds days 3 days ago to today; the step screen syncs them all. */
    StepActivity2 syncedFourDays() {
        paired("0", 3);
        for (int back = 0; back <= 3; back++) {
            SimulatedWatch.Day d = day(back);
            d.steps = steps(back);
            // Worked for three days back: 8000 steps give distance 5600, shown "5.6 km", and
            // runSteps 2000 give runDistance 4000, shown "4.0km".
            d.distance = d.steps * 7 / 10;
            d.calories = d.steps / 20;
            d.stepTime = 600 * (back + 1);
            // Three days back, sleep 25200 s shows as 07 h 00 m; with awake 1800 the deep figure
            // is 06 h 30 m and light 30 m 00 s.
            d.sleep = 3600 * (back + 4);
            d.awake = 1800;
            d.runSteps = 500 * (back + 1);
            d.runDistance = d.runSteps * 2;
            d.runCalories = d.runSteps / 10;
            d.runTime = 300 * (back + 1);
        }
        StepActivity2 step = start(StepActivity2.class);
        step.findViewById(R.id.imageRefreshButton).performClick();
        // Five simulated seconds let the sync started by the refresh finish.
        idle(5);
        return step;
    }

    <T extends Activity> T start(Class<T> c) {
        Calendar t = Calendar.getInstance();
        // targetMonth is Calendar's 0-based month, as the other two are plain year and day.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c).putExtra("targetYear", t.get(Calendar.YEAR))
                .putExtra("targetMonth", t.get(Calendar.MONTH)).putExtra("targetDay", t.get(Calendar.DAY_OF_MONTH));
        // setup runs create, start and resume and makes the screen visible, so its views can be
        // clicked at once.
        ActivityController<T> controller = Robolectric.buildActivity(c, i).setup();
        started.add(controller);
        return controller.get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void back(Activity a, int times) {
        // Each tap steps the screen back one day, week or month, whichever unit it shows.
        for (int i = 0; i < times; i++) a.findViewById(R.id.imageViewBackDate).performClick();
    }

    /** Next screen started by a: its class must be c, opened for today (targetMonth 0-based). */
    static void opensToday(Activity a, Class<?> c) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), next.getComponent().getClassName());
        Calendar t = Calendar.getInstance();
        assertEquals(t.get(Calendar.YEAR), next.getIntExtra("targetYear", 0));
        assertEquals(t.get(Calendar.MONTH), next.getIntExtra("targetMonth", -1));
        assertEquals(t.get(Calendar.DAY_OF_MONTH), next.getIntExtra("targetDay", 0));
    }

    /**
     * Down, one move and up at x 20, 10 ms apart; a fromY larger than toY drags upward.
     */
    static void swipe(Activity a, int root, float fromY, float toY) {
        View v = a.findViewById(root);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, fromY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 20, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 20, toY, 0));
    }

    @Test
    public void syncStoresEveryDayFromTheFirstIncompleteOneAndTheDayScreensShowThem() {
        StepActivity2 step = syncedFourDays();
        for (int back = 3; back >= 1; back--) {
            // Every day from the first incomplete one up to yesterday is marked complete with its
            // steps and run distance, run distance being runSteps x 2 = 1000 x (back + 1).
            assertEquals("1", stored(back, "recordIsComplete"));
            assertEquals("" + steps(back), stored(back, "recordStep"));
            assertEquals("" + 1000 * (back + 1), stored(back, "recordRunDistance"));
        }
        // Today stays incomplete even after the sync.
        assertEquals("0", stored(0, "recordIsComplete"));
        assertEquals("2000", text(step, R.id.textViewSteps));
        assertEquals("25", text(step, R.id.textViewResult));
        back(step, 3);
        assertEquals("8000", text(step, R.id.textViewSteps));
        assertEquals("5.6 km", text(step, R.id.textViewStepDistance));
        // Three back taps reach the first synced day, where the back arrow hides.
        assertEquals(View.INVISIBLE, step.findViewById(R.id.imageViewBackDate).getVisibility());
        assertEquals(View.VISIBLE, step.findViewById(R.id.imageViewForwardDate).getVisibility());

        RunActivity2 run = start(RunActivity2.class);
        // Run distance shows with no space before the unit, "1.0km", while step distance has one;
        // on today the forward arrow is hidden.
        assertEquals("1.0km", text(run, R.id.textViewStepDistance));
        assertEquals(View.INVISIBLE, run.findViewById(R.id.imageViewForwardDate).getVisibility());
        back(run, 3);
        assertEquals("4.0km", text(run, R.id.textViewStepDistance));
        assertEquals("2000", text(run, R.id.textViewSteps));
        assertEquals(View.INVISIBLE, run.findViewById(R.id.imageViewBackDate).getVisibility());

        SleepActivity2 sleep = start(SleepActivity2.class);
        back(sleep, 3);
        assertEquals("07 h 00 m", text(sleep, R.id.textViewSleepTime));
        assertEquals("06 h 30 m", text(sleep, R.id.textViewDeepSleep));
        assertEquals("30 m 00 s", text(sleep, R.id.textViewLightSleep));
        assertEquals(View.INVISIBLE, sleep.findViewById(R.id.imageViewBackDate).getVisibility());
        // One forward tap leaves the first synced day, so the back arrow shows again.
        sleep.findViewById(R.id.imageViewForwardDate).performClick();
        assertEquals(View.VISIBLE, sleep.findViewById(R.id.imageViewBackDate).getVisibility());
    }

    @Test
    public void weekChartsAndMonthCalendarsShowTheSyncedDaysAndTheComparisons() {
        syncedFourDays();
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so (d + 5) % 7 counts days since Monday:
        // Monday 2 gives 0, Sunday 1 gives 6.
        int sinceMonday = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int sum = 0, n = 0, lastSum = 0, lastN = 0, monthDays = 0, runSum = 0;
        StepActivityWeek week = start(StepActivityWeek.class);
        RunActivityWeek runWeek = start(RunActivityWeek.class);
        for (int back = 0; back <= 3; back++) {
            if (back <= sinceMonday) {
                sum += steps(back);
                runSum += 1000 * (back + 1);
                n++;
                // Days of this week fill the chart at index sinceMonday - back, Monday being index
                // 0; older synced days belong to last week.
                assertEquals(steps(back), (int) week.dataWeekArray.get(sinceMonday - back));
                assertEquals(1000 * (back + 1), (int) runWeek.dataWeekArray.get(sinceMonday - back));
            } else {
                lastSum += steps(back);
                lastN++;
            }
            if (daysBack(back).get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH)) monthDays++;
        }
        // Integer averages; last week counts 0 when no synced day falls in it. On a Wednesday,
        // this week is 2000 + 4000 + 6000 with average 4000 and last week 8000 alone, so the text
        // reads "Steps a day: 4000 fewer than last week"; equal averages also give "fewer".
        int avg = sum / n, last = lastN == 0 ? 0 : lastSum / lastN;
        assertEquals("" + sum, text(week, R.id.textViewStepsTotal));
        assertEquals("Steps a day: " + Math.abs(avg - last) + (avg > last ? " more than last week" : " fewer than last week"),
                text(week, R.id.textViewCount));
        // Meters over 1000 with one decimal; String.format uses the default locale, as the
        // screen's text is compared to it.
        assertEquals(String.format("%.1f km", runSum / 1000f), text(runWeek, R.id.textViewStepsTotal));
        assertEquals(View.INVISIBLE, runWeek.findViewById(R.id.imageViewForwardDate).getVisibility());
        runWeek.findViewById(R.id.imageViewBackDate).performClick();
        assertEquals(View.VISIBLE, runWeek.findViewById(R.id.imageViewForwardDate).getVisibility());

        for (Class<? extends Activity> month : new Class[]{StepActivityMonth.class, RunActivityMonth.class, SleepActivityMonth.class}) {
            // The month view has one child per synced day that falls in the current month.
            assertEquals(month.getSimpleName(), monthDays, ((ViewGroup) start(month).findViewById(R.id.monthView)).getChildCount());
        }
    }

    /** A rotation recreates a month screen: it shows the same month, before and after its delayed redraw. */
    @Test
    public void monthScreensKeepTheShownMonthWhenRecreated() throws InterruptedException {
        paired("0", 0);
        for (Class<? extends Activity> month : new Class[]{StepActivityMonth.class, RunActivityMonth.class, SleepActivityMonth.class}) {
            back(start(month), 1);
            // The last controller in started is the one start has just made.
            ActivityController<?> c = started.get(started.size() - 1);
            String shown = text(c.get(), R.id.textViewDate);
            // recreate builds a new activity instance, so c.get() returns the new screen from here
            // on.
            c.recreate();
            assertEquals(month.getSimpleName(), shown, text(c.get(), R.id.textViewDate));
            // The forward arrow showing marks the delayed redraw as done; the date is compared
            // again after it.
            until(() -> c.get().findViewById(R.id.imageViewForwardDate).getVisibility() == View.VISIBLE);
            assertEquals(month.getSimpleName(), shown, text(c.get(), R.id.textViewDate));
        }
    }

    /** zh-CN words the run month comparison the other way round, on the same per-day averages. */
    @Test
    public void runMonthComparesTheDailyAverageInChineseToo() {
        paired("0", 0);
        // Today's record holds 3000 m, which the month text shows as " 3.0 ".
        record(0, "recordRunDistance", "3000");
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.CHINA);
        try {
            assertTrue(text(start(RunActivityMonth.class), R.id.textViewCount).contains(" 3.0 "));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Back from the goal screen, the step week moves on from the week it showed. */
    @Test
    public void stepWeekMovesOnFromTheShownWeekAfterAResume() {
        paired("0", 0);
        StepActivityWeek week = start(StepActivityWeek.class);
        back(week, 2);
        String shown = text(week, R.id.textViewDate);
        back(week, 1);
        // started.get(0) is the week screen's controller, the only screen this test started; pause
        // and resume stand for a return from another screen.
        started.get(0).pause().resume();
        week.findViewById(R.id.imageViewForwardDate).performClick();
        // Forward after the resume must land on the week that was shown two taps back, not on one
        // counted from the current week.
        assertEquals(shown, text(week, R.id.textViewDate));
    }

    /** The redraw after each sync restarts the "last updated" timer; the one it replaces is cancelled, so refuses tasks. */
    @Test
    public void aSyncLeavesNoOldUpdateTimerRunning() {
        paired("0", 0);
        StepActivity2 step = start(StepActivity2.class);
        RunActivity2 run = start(RunActivity2.class);
        SleepActivity2 sleep = start(SleepActivity2.class);
        // The timers are kept before the syncs; after each refresh the old ones must refuse
        // schedule, which java.util.Timer does with IllegalStateException once cancelled.
        Timer[] old = {step.checkDataBaseTimer, run.checkDataBaseTimer, sleep.checkDataBaseTimer};
        for (Activity a : new Activity[]{step, run, sleep}) {
            a.findViewById(R.id.imageRefreshButton).performClick();
            idle(5);
        }
        for (Timer t : old) {
            // The 60-second delay keeps the empty task from running within the test even if
            // scheduling succeeded.
            assertThrows(IllegalStateException.class, () -> t.schedule(new TimerTask() {
                public void run() {
                }
            }, 60000));
        }
    }

    @Test
    public void swipesAndTheFunctionMenuOpenTheScreensForToday() {
        paired("0", 0);
        StepActivity2 step = start(StepActivity2.class);
        // An upward drag on the step day screen starts the step week screen.
        swipe(step, R.id.activity_step2, 400, 200);
        assertEquals(StepActivityWeek.class.getName(), shadowOf(step).getNextStartedActivity().getComponent().getClassName());
        RunActivityWeek runWeek = start(RunActivityWeek.class);
        swipe(runWeek, R.id.activity_step_week, 200, 400);
        // A downward drag on the run week screen opens the run day screen for today, while an
        // upward one opens the run month screen.
        opensToday(runWeek, RunActivity2.class);
        swipe(runWeek, R.id.activity_step_week, 400, 200);
        assertEquals(RunActivityMonth.class.getName(), shadowOf(runWeek).getNextStartedActivity().getComponent().getClassName());
        SleepActivityMonth sleepMonth = start(SleepActivityMonth.class);
        swipe(sleepMonth, R.id.activity_step_month, 400, 200);
        opensToday(sleepMonth, SleepActivity2.class);

        FunctionActivity home = start(FunctionActivity.class);
        home.findViewById(R.id.relativeLayoutRun).performClick();
        opensToday(home, RunActivity2.class);

        step.findViewById(R.id.imageViewFunction).performClick();
        Intent asked = shadowOf(step).getNextStartedActivityForResult().intent;
        // buildActivity without setup, so the calling activity can be set before the menu is
        // created; without it the menu would not be seen as started for a result.
        ActivityController<FunctionActivity> menu = Robolectric.buildActivity(FunctionActivity.class, asked);
        shadowOf(menu.get()).setCallingActivity(new ComponentName(step, StepActivity2.class));
        started.add(menu.setup());
        menu.get().findViewById(R.id.relativeLayoutSleep).performClick();
        // Choosing sleep in the menu finishes it with RESULT_OK; delivering that result back makes
        // the step screen start the sleep screen for today.
        assertTrue(menu.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(menu.get()).getResultCode());
        shadowOf(step).receiveResult(asked, Activity.RESULT_OK, shadowOf(menu.get()).getResultIntent());
        opensToday(step, SleepActivity2.class);
    }

    @Test
    public void outOfRangeRetriesOnceThenAlertsAndScansUntilTheWatchIsBack() throws Exception {
        paired("0", 0);
        watch.setInRange(false);
        day(0).steps = 1000;
        day(0).distance = 700;
        StepActivity2 step = start(StepActivity2.class);
        step.findViewById(R.id.imageRefreshButton).performClick();
        idle(16);
        // After 16 simulated seconds the first failure is counted and the progress indicator still
        // shows, with no alert yet.
        until(() -> step.bluetoothFailcount == 1 && step.kProgressHUD.isShowing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        idle(16);
        // A registered scan callback on the shadow LE scanner shows the fallback scan has begun.
        until(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Nothing is stored for today while the watch is out of range.
        assertNull(stored(0, "recordStep"));
        watch.setInRange(true);
        idle(5);
        // Five seconds after the watch returns, the alert is closed and today's 1000 steps are
        // stored and shown.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("1000", stored(0, "recordStep"));
        assertEquals("1000", text(step, R.id.textViewSteps));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareSendsTheDayScreenAsAnImage() {
        paired("0", 0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SleepActivity2 sleep = start(SleepActivity2.class);
        sleep.findViewById(R.id.imageViewShare).performClick();
        Intent chooser = shadowOf(sleep).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The EXTRA_STREAM Uri path is read as a file path; a length above 0 shows the image was
        // written.
        File image = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(image.length() > 0);
    }

    /**
     * checkData: a day out of bounds is not stored and is asked again next time, the third in a row
     * is stored as zeros. Today failing both checks leaves its row to the awake reply.
     */
    @Test
    public void implausibleDaysAreSkippedAndTheThirdInARowStoredAsZero() {
        paired("0", 5);
        for (int back = 0; back <= 5; back++) {
            day(back).steps = 1000;
            // Days 2 to 4 back get distance 2300 for 1000 steps and days 0 and 1 get 667 calories
            // instead of 666; day 5 back keeps values that are stored as is.
            day(back).distance = back >= 2 && back <= 4 ? 2300 : 700;
            day(back).calories = back <= 1 ? 667 : 666;
        }
        // Today's run figures, 1000 m over 100 steps, end up stored as 0 run steps.
        day(0).runSteps = 100;
        day(0).runDistance = 1000;
        start(RunActivity2.class).findViewById(R.id.imageRefreshButton).performClick();
        idle(5);
        // Day 5 back passes and is stored; days 4 and 3 fail and stay incomplete, day 2, the third
        // failure in a row, is stored as zeros and marked complete, and day 1 fails and stays
        // incomplete.
        assertEquals("1000", stored(5, "recordStep"));
        assertEquals("0", stored(4, "recordIsComplete"));
        assertEquals("0", stored(3, "recordIsComplete"));
        assertEquals("1", stored(2, "recordIsComplete"));
        assertEquals("0", stored(2, "recordStep"));
        assertEquals("0", stored(1, "recordIsComplete"));
        assertEquals("0", stored(0, "recordStep"));
        assertEquals("0", stored(0, "recordRunStep"));
    }

    /** Awake over sleep: a past day counts all of its sleep as deep; today's figures become zero. */
    @Test
    public void awakeGreaterThanSleep() {
        paired("0", 1);
        day(1).sleep = 3600;
        // Yesterday has more awake time than sleep; today does too, with 1800 s of sleep against
        // 3600 awake.
        day(1).awake = 7200;
        day(0).sleep = 1800;
        day(0).awake = 3600;
        start(StepActivity2.class).findViewById(R.id.imageRefreshButton).performClick();
        idle(5);
        // Yesterday's recordAwakenedSleep holds 3600, its whole sleep, while both of today's
        // figures are stored as 0.
        assertEquals("3600", stored(1, "recordAwakenedSleep"));
        assertEquals("0", stored(0, "recordSleep"));
        assertEquals("0", stored(0, "recordAwakenedSleep"));
    }

    @Test
    public void goalIndexesGiveTheRingAndTheWeekGoalLine() {
        paired("0", 0);
        record(0, "recordStep", "2500", "recordRunTime", "900", "recordRunDistance", "1000");
        prefs().putInt("STEPGOAL", 4).putInt("runM_or_runD", 0).putInt("RUNMGOAL", 5).putInt("RUNDGOAL", 3).commit();
        // Goals are kept as list indexes: STEPGOAL 4 with 2500 steps shows 50, and RUNMGOAL 5 with
        // 900 s of running also shows 50.
        assertEquals("50", text(start(StepActivity2.class), R.id.textViewResult));
        assertEquals("50", text(start(RunActivity2.class), R.id.textViewResult));
        RunActivityWeek week = start(RunActivityWeek.class);
        // With the time goal active, runM_or_runD 0, the run week chart has no goal line.
        assertTrue(week.barChart.getAxisLeft().getLimitLines().isEmpty());
        prefs().putInt("runM_or_runD", 1).commit();
        RunActivity2 run = start(RunActivity2.class);
        assertEquals("50", text(run, R.id.textViewResult));
        // With the distance goal active, RUNDGOAL 3 reads as 2.0 km, so 1000 m shows 50 and the
        // week chart draws its line at 2.0.
        assertEquals("Goal: 2.0 km", text(run, R.id.textViewDes));
        week = start(RunActivityWeek.class);
        assertEquals(2.0f, week.barChart.getAxisLeft().getLimitLines().get(0).getLimit(), 0.001f);
    }

    @Test
    public void unitOneShowsMiles() {
        paired("1", 0);
        record(0, "recordStep", "3000", "recordStepDistance", "2500", "recordRunDistance", "1000");
        // units "1": 2500 m of steps shows "1.5 mile", with a space, and 1000 m of running
        // "0.6mile", without one.
        assertEquals("1.5 mile", text(start(StepActivity2.class), R.id.textViewStepDistance));
        assertEquals("0.6mile", text(start(RunActivity2.class), R.id.textViewStepDistance));
    }
}

/*
 * Robolectric tests that drive the app's first run through its screens against watches from
 * SimulatedWatch, which setUp installs before each test and which each test then adds to by model,
 * name and MAC. The search helper takes the launcher to the model list, clicks one model row and
 * starts the search on the pairing screen. Each test then uses waitFor from Screens, with a
 * condition and a limit, to let the app work until a screen has been started or a frame has
 * arrived. Results are checked in four places: the first bytes of w.frames (through commands), the
 * SPECTRE shared preferences, the user and device rows read through MyDBHelper, and the intents a
 * screen started (through started). Later tests go on from the time editing screen to the sync and
 * home screens, or begin from a paired state set by Screens.paired.
 */
package com.lanralio.apps.spectre.newregisterActivity;

import static com.lanralio.apps.spectre.Screens.next;
import static com.lanralio.apps.spectre.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.Screens;
import com.lanralio.apps.spectre.activities.EditTimeActivity;
import com.lanralio.apps.spectre.activities.LaunchActivity;
import com.lanralio.apps.spectre.activities.SyncTimeActivity;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.newactivities.FunctionActivity;
import com.lanralio.apps.spectre.newactivities.NewTimeSettingActivity;
import com.lanralio.apps.spectre.sim.SimulatedWatch;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** First run: launcher, model, scan, pairing, the settings chain, the hands and the home menu. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    /**
     * The same preferences file the assertions read the app's registration state from; setUp opens
     * it under the name SPECTRE with mode 0, which is MODE_PRIVATE.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Installed before any activity is built, so the scan in search sees only the watches each
        // test adds; a test that adds none, such as noWatchInRangeShowsTheNoWatchPanelAndItsRetry,
        // expects the no watch panel.
        SimulatedWatch.install();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SPECTRE", 0);
    }

    /** From the launcher to the pairing screen of a model, then its search. */
    private MECConnectActivity search(int modelRow) {
        // On a first run, next must yield the model list from the launcher. After a pairing the
        // same launcher start leads to the home menu instead, as the end of the first test and the
        // menu test show.
        Activity select = next(Robolectric.buildActivity(LaunchActivity.class).setup().get());
        assertTrue(select instanceof SelectWatchActivity);
        // modelRow is a row id on SelectWatchActivity, such as R.id.relativeLayoutRevolution; the
        // first test checks that the model is in ProductC once search returns.
        select.findViewById(modelRow).performClick();
        MECConnectActivity mec = (MECConnectActivity) next(select);
        // The pairing screen must be reached in register mode; bluetoothOffAsksToOpenItsSettings
        // starts it directly with the same extra.
        assertTrue(mec.getIntent().getBooleanExtra("fromRegister", false));
        // The next arrow starts the search. search returns straight after this click, so its
        // callers wait for the results.
        mec.findViewById(R.id.imageViewNext).performClick();
        return mec;
    }

    /**
     * Lists the first byte of each frame, in order, as two upper case hex digits separated by
     * spaces: frames starting 0x63 and then 0xBB give "63 BB". trim drops the trailing space, and
     * no frames give "".
     */
    private static String commands(SimulatedWatch w) {
        StringBuilder s = new StringBuilder();
        for (byte[] f : w.frames) s.append(String.format("%02X ", f[0]));
        return s.toString().trim();
    }

    /**
     * Reads a frame as text in the platform default charset, for the frames looked up by 'Z' and
     * compared by prefix.
     */
    private static String text(byte[] frame) {
        return new String(frame);
    }

    /**
     * peekNextStartedActivity leaves the intent in the queue, unlike getNextStartedActivity
     * further on, so repeated polls from waitFor keep seeing the same intent. A null intent means
     * nothing has been started yet.
     */
    private static boolean started(Activity a, Class<?> c) {
        Intent i = shadowOf(a).peekNextStartedActivity();
        return i != null && i.getComponent().getClassName().equals(c.getName());
    }

    /**
     * Finds the device id on the user row whose _id is the USERID preference. A missing preference
     * gives -1, so no row matches and the assertion fails. The column is read as a string and
     * parsed, so a non-numeric value throws.
     */
    private long deviceIdOfUser() {
        Cursor c = new MyDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("select userDeviceId from spectre_user where _id=?", new String[]{prefs.getLong("USERID", -1) + ""});
        assertTrue(c.moveToFirst());
        return Long.parseLong(c.getString(0));
    }

    @Test
    public void revolutionPairsSetsTheHandsAndReachesTheHomeMenu() {
        // Two watches are in range, but picking the Revolution row must pair with w alone; the
        // deviceMac check further down ties the stored device to w.mac.
        SimulatedWatch w = SimulatedWatch.add("Revolution", "FB-R 01", "C0:FF:EE:00:00:02");
        SimulatedWatch.add("Impulse", "FB-I 01", "C0:FF:EE:00:00:03");
        MECConnectActivity mec = search(R.id.relativeLayoutRevolution);
        assertEquals("Revolution", prefs.getString("ProductC", ""));
        // No click comes between search and this wait: the pairing screen must go on to
        // EditTimeActivity by itself.
        waitFor(() -> started(mec, EditTimeActivity.class), 15);

        // The exact order of first bytes sent to w during pairing. The Basic and Impulse tests
        // expect the same run with extra frames for those models.
        assertEquals("63 BB 6C 6D AE C6 C5", commands(w));
        // The last 0x6C frame is checked in full as hex, not just by its first byte.
        assertEquals("6C070009001500915A", FreebeeManager.byteArrayToHexString(w.last(0x6C)));
        assertTrue(prefs.getBoolean("ISREGISTER", false));
        assertEquals("Revolution", prefs.getString("Product", ""));
        assertEquals("SOLO-V03B", prefs.getString("watchversion", ""));
        // The device row under the user's device id must hold the simulated watch's MAC, so the
        // pairing has to have written both the user row and the device row.
        Cursor device = new MyDBHelper(mec).getReadableDatabase()
                .rawQuery("select deviceMac from spectre_device where _id=?", new String[]{deviceIdOfUser() + ""});
        assertTrue(device.moveToFirst());
        assertEquals(w.mac, device.getString(0));

        // next takes the time editing screen that the wait above saw started; the hour is only
        // touched once w holds a 0x6E frame.
        Activity edit = next(mec);
        waitFor(() -> w.last(0x6E) != null, 5);
        edit.findViewById(R.id.relativeLayoutHour).performClick();
        // The hour row opens a support library AlertDialog rather than a framework one, so
        // ShadowDialog's latest dialog is cast instead of going through ShadowAlertDialog.
        android.support.v7.app.AlertDialog hour = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = hour.findViewById(R.id.view_number_picker);
        // Calls the picker's listener directly with old value 0 and new value 10, as a scroll
        // would; the Z frame checked below must then start with Z10:00:00/.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 0, 10);
        hour.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main looper so the confirmed hour is applied before
        // buttonSet is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.buttonSet).performClick();
        waitFor(() -> started(edit, SyncTimeActivity.class), 5);
        // Only the prefix is fixed; the rest of the Z frame after the slash is not checked.
        assertTrue(text(w.last('Z')).startsWith("Z10:00:00/"));

        Activity sync = next(edit);
        sync.findViewById(R.id.buttonDone).performClick();
        // getNextStartedActivity removes the intent from the queue, unlike the peek in started.
        Intent home = shadowOf(sync).getNextStartedActivity();
        assertEquals(FunctionActivity.class.getName(), home.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK clears the existing task, so back cannot return from the home
        // menu to the registration screens.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // A second start opens the home menu.
        Intent again = shadowOf(Robolectric.buildActivity(LaunchActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(FunctionActivity.class.getName(), again.getComponent().getClassName());
    }

    @Test
    public void basicWaitsForTheButtonAndImpulseSetsWater() {
        SimulatedWatch basic = SimulatedWatch.add("Basic", "FB-B 01", "C0:FF:EE:00:00:01");
        MECConnectActivity mec = search(R.id.relativeLayoutBasic);
        // Basic has its own no watch text on the pairing screen, already set when search returns.
        assertEquals(mec.getString(R.string.connect_no_watch_basic), ((TextView) mec.findViewById(R.id.textViewNoWatch)).getText().toString());
        // A Basic watch is sent a 0xCA frame and then held: the security panel shows and nothing
        // is registered until pressButton.
        waitFor(() -> basic.last(0xCA) != null, 15);
        assertEquals(View.VISIBLE, mec.findViewById(R.id.relativeLayoutSecurity).getVisibility());
        assertFalse(prefs.getBoolean("ISREGISTER", false));
        basic.pressButton();
        waitFor(() -> started(mec, EditTimeActivity.class), 10);
        // The same run as the Revolution test, with the 0xCA frame in front.
        assertEquals("CA 63 BB 6C 6D AE C6 C5", commands(basic));
        assertTrue(prefs.getBoolean("ISREGISTER", false));
    }

    @Test
    public void impulseSetsWaterAndThirdFunctions() {
        SimulatedWatch w = SimulatedWatch.add("Impulse", "FB-I 01", "C0:FF:EE:00:00:03");
        MECConnectActivity mec = search(R.id.relativeLayoutImpulse);
        waitFor(() -> started(mec, EditTimeActivity.class), 15);
        // Against the Revolution run, Impulse adds a 30 frame and three CA frames before C5.
        assertEquals("63 BB 6C 6D AE C6 30 CA CA CA C5", commands(w));
        assertEquals("Impulse", prefs.getString("Product", ""));
    }

    @Test
    public void aWrongConfirmReplyDropsTheWatch() {
        SimulatedWatch.add("Basic", "FB-B 01", "C0:FF:EE:00:00:01");
        MECConnectActivity mec = search(R.id.relativeLayoutBasic);
        // Waits only for the link, then hands the pairing screen a confirm reply through readApi
        // directly; the screen must reject it, disconnect and leave ISREGISTER false.
        waitFor(() -> FreebeeManager.getInstance(mec).isConnect(), 15);
        mec.readApi(FreebeeManager.api_check_confirm, FreebeeManager.hexStringToByteArray("CA0301005A"));
        assertFalse(FreebeeManager.getInstance(mec).isConnect());
        assertFalse(prefs.getBoolean("ISREGISTER", false));
    }

    @Test
    public void aWatchInSuspendModeGetsTheTimeAtOnce() {
        // With suspend set, the Revolution skips the edit screen and goes straight to
        // SyncTimeActivity.
        SimulatedWatch w = SimulatedWatch.add("Revolution", "FB-R 01", "C0:FF:EE:00:00:02").setSuspend(true);
        MECConnectActivity mec = search(R.id.relativeLayoutRevolution);
        waitFor(() -> started(mec, SyncTimeActivity.class), 15);
        assertTrue(text(w.last('Z')).startsWith("Z10:10:30/"));
    }

    @Test
    public void anOldFirmwareGetsTheTimeInsteadOfTheSleepWindow() {
        SimulatedWatch w = SimulatedWatch.add("Revolution", "FB-R 01", "C0:FF:EE:00:00:02").setVersion("ACMEWATCH-V02A");
        MECConnectActivity mec = search(R.id.relativeLayoutRevolution);
        waitFor(() -> started(mec, SyncTimeActivity.class), 15);
        // With the older version string, the run ends after AE with a 5A frame instead of the C6
        // and C5 frames of the default run.
        assertEquals("63 BB 6C 6D AE 5A", commands(w));
    }

    @Test
    public void noWatchInRangeShowsTheNoWatchPanelAndItsRetry() {
        // No watch is added before the search, so the no watch panel must appear.
        MECConnectActivity mec = search(R.id.relativeLayoutRevolution);
        View noWatch = mec.findViewById(R.id.relativeLayoutNoWatch);
        waitFor(() -> noWatch.getVisibility() == View.VISIBLE, 10);
        // Because the watch is added only after the panel shows, the retry click has to start a
        // fresh search, and it must hide the panel at once.
        SimulatedWatch.add("Revolution", "FB-R 01", "C0:FF:EE:00:00:02");
        mec.findViewById(R.id.imageViewNowatchRetry).performClick();
        assertEquals(View.INVISIBLE, noWatch.getVisibility());
        waitFor(() -> started(mec, EditTimeActivity.class), 15);
    }

    @Test
    public void timeSettingFromTheMenuSetsTheHandsAgain() {
        SimulatedWatch w = SimulatedWatch.add("Revolution", "FB-R 01", "C0:FF:EE:00:00:02");
        // Screens.paired stores w as already paired, so the launcher leads to the home menu rather
        // than the model list.
        Screens.paired(w.model, w.mac);
        Activity menu = next(Robolectric.buildActivity(LaunchActivity.class).setup().get());
        menu.findViewById(R.id.relativeLayoutTime).performClick();
        Activity time = next(menu);
        assertTrue(time instanceof NewTimeSettingActivity);
        time.findViewById(R.id.relativeLayoutTimeSetting).performClick();
        // The watch is out of range while EditTimeActivity is built, so buttonSet must stay
        // invisible until a connection is made.
        w.setInRange(false);
        // The activity is built from the intent the time setting row started, which gives a
        // controller that can pause, stop, restart and resume it later.
        ActivityController<EditTimeActivity> c = Robolectric.buildActivity(EditTimeActivity.class, shadowOf(time).getNextStartedActivity()).setup();
        Activity edit = c.get();
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.buttonSet).getVisibility());
        w.setInRange(true);
        // Moves the main looper clock on by 16 seconds, so work the screen posted with a delay
        // runs once the watch is back in range.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        waitFor(() -> w.last(0x6E) != null, 5);
        // Leaving for the home screen drops the watch; coming back connects it again.
        c.pause().stop();
        assertFalse(FreebeeManager.getInstance(edit).isConnect());
        c.restart().resume();
        waitFor(() -> FreebeeManager.getInstance(edit).isConnect(), 5);
        // The hour picker confirmed as it opens sets the 1 it shows.
        edit.findViewById(R.id.relativeLayoutHour).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.buttonSet).performClick();
        waitFor(() -> started(edit, SyncTimeActivity.class), 5);
        // The picker opens on 1, so confirming it unchanged gives Z01:00:00/; substring(0, 10)
        // covers exactly those ten characters.
        assertEquals("Z01:00:00/", text(w.last('Z')).substring(0, 10));
    }

    @Test
    public void aPickedWatchLostTwiceEmptiesTheImpulseList() {
        // Two Impulse watches, so the found list has rows to pick from.
        SimulatedWatch a = SimulatedWatch.add("Impulse", "FB-I 01", "C0:FF:EE:00:00:03");
        SimulatedWatch b = SimulatedWatch.add("Impulse", "FB-I 02", "C0:FF:EE:00:00:04");
        MECConnectActivity mec = search(R.id.relativeLayoutImpulse);
        ListView list = mec.findViewById(R.id.listView);
        waitFor(() -> mec.findViewById(R.id.relativeLayoutFound).getVisibility() == View.VISIBLE, 10);
        // Both watches leave range after the list has shown and before a row is clicked.
        a.setInRange(false);
        b.setInRange(false);
        shadowOf(list).performItemClick(0);
        // 32 seconds of main looper clock lets the screen's delayed work run; after that the list
        // must be empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
        assertEquals(0, list.getCount());
    }

    @Test
    public void bluetoothOffAsksToOpenItsSettings() {
        // Bluetooth is off on the shadow adapter before the screen starts, so the screen shows the
        // dialog that the next lines confirm.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SimulatedWatch w = SimulatedWatch.add("Revolution", "FB-R 01", "C0:FF:EE:00:00:02");
        Screens.paired(w.model, w.mac);
        // Screens.start builds the pairing screen directly with the register extra, skipping the
        // launcher and the model list.
        Activity mec = Screens.start(MECConnectActivity.class, new Intent().putExtra("fromRegister", true));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button must start the system Bluetooth settings action.
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(mec).getNextStartedActivity().getAction());
    }
}

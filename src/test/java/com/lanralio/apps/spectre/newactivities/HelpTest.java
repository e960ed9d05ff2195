/*
 * Each test either pairs a user with the watch at OLD or only sets the product and version
 * preferences. It builds screens with Robolectric and moves between them with tap, which clicks a
 * view, and open, which builds the intent the click started. Simulated watches are added per test,
 * and the frames they received and the user's database row show where a change or reset reached.
 * The firmware row's target depends on the stored product and version, which the tests either set
 * or let the new watch report.
 */
package com.lanralio.apps.spectre.newactivities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.EditTimeActivity;
import com.lanralio.apps.spectre.activities.SyncTimeActivity;
import com.lanralio.apps.spectre.newregisterActivity.MECConnectActivity;
import com.lanralio.apps.spectre.newregisterActivity.SelectWatchActivity;
import com.lanralio.apps.spectre.sim.SimulatedWatch;
import com.lanralio.apps.spectre.update.DfuActivityREV;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import com.lanralio.apps.spectre.Screens;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The help menu: change watch, reset, firmware, and the pages it opens. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    /**
     * NEW is the address of the second watch in the change-watch test.
     */
    static final String OLD = "C0:FF:EE:00:00:02", NEW = "C0:FF:EE:00:00:05";
    /**
     * Set by paired, and checked to stay the same after the watch is changed.
     */
    long userId;

    @Before
    public void setUp() {
        SimulatedWatch.install();
    }

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SPECTRE", 0);
    }

    /** A user paired with the watch at OLD. */
    void paired(String product, String version) {
        // Screens.paired stores SOLO-V03B, so this overwrites it with the version the test needs.
        userId = Screens.paired(product, OLD);
        prefs().edit().putString("watchversion", version).commit();
    }

    /**
     * Advances the main looper's clock by ms simulated milliseconds, running whatever falls due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Builds and sets up the activity named by the intent's component, cast to whatever type the
     * caller assigns it to. The intent must name a component.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** Taps a view and returns the screen it started. */
    static Intent tap(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(100);
        // getNextStartedActivity removes the intent it returns, so each tap sees only what its own
        // click started, or null if nothing was started.
        return shadowOf(a).getNextStartedActivity();
    }

    static NewHelpActivity help() {
        return Robolectric.buildActivity(NewHelpActivity.class).setup().get();
    }

    /**
     * A null intent, meaning nothing was started, fails here with a NullPointerException rather
     * than an assertion message.
     */
    static void assertOpens(Class<?> c, Intent i) {
        assertEquals(c.getName(), i.getComponent().getClassName());
    }

    @Test
    public void changeWatchPairsTheNewWatchToTheSameUser() throws Exception {
        paired("Revolution", "SOLO-V03B");
        // Both watches are in range, so the scan below lists two rows.
        SimulatedWatch old = SimulatedWatch.add("Revolution", "FB-R 01", OLD);
        SimulatedWatch fresh = SimulatedWatch.add("Revolution", "FB-R 02", NEW).setVersion("SOLO-V02A");
        FunctionActivity home = Robolectric.buildActivity(FunctionActivity.class).setup().get();
        NewHelpActivity help = open(tap(home, R.id.relativeLayoutHelp));
        ChangeWatchActivity change = open(tap(help, R.id.relativeLayoutChange));
        Intent i = tap(change, R.id.imageViewChange);
        assertOpens(SelectWatchActivity.class, i);
        SelectWatchActivity select = open(i);
        i = tap(select, R.id.relativeLayoutRevolution);
        assertOpens(MECConnectActivity.class, i);
        // fromHelp1 is carried from the select screen to the connect screen, and later into
        // EditTimeActivity, marking the change-watch path.
        assertTrue(i.getBooleanExtra("fromHelp1", false));
        MECConnectActivity connect = open(i);

        connect.findViewById(R.id.imageViewNext).performClick();
        idle(1000);
        ListView list = connect.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // The list order is not fixed, so the row is chosen by address.
        int row = ((BluetoothDevice) list.getAdapter().getItem(0)).getAddress().equals(NEW) ? 0 : 1;
        shadowOf(list).performItemClick(row);
        // Three simulated seconds let pairing with the new watch finish before the next screen is
        // checked.
        idle(3000);

        i = shadowOf(connect).getNextStartedActivity();
        assertOpens(EditTimeActivity.class, i);
        assertTrue(i.getBooleanExtra("fromHelp1", false));
        // The same user id remains, but the user's device row must now hold NEW.
        assertEquals(userId, prefs().getLong("USERID", -1));
        Cursor c = new MyDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(
                "select deviceMac from spectre_device where _id = (select userDeviceId from spectre_user where _id = ?)",
                new String[]{"" + userId});
        assertTrue(c.moveToFirst());
        assertEquals(NEW, c.getString(0));
        // The new watch received a 63 frame, while the old one received no frames at all.
        assertNotNull(fresh.last(0x63));
        assertTrue(old.frames.isEmpty());
        // The version the new watch reported decides the firmware row.
        assertOpens(DfuActivityREV.class, tap(help(), R.id.relativeLayoutFirmware));
    }

    @Test
    public void resetSetsTheHandsAndSendsTheCode() throws Exception {
        paired("Revolution", "SOLO-V03B");
        SimulatedWatch watch = SimulatedWatch.add("Revolution", "FB-R 01", OLD);
        ResetActivity reset = open(tap(help(), R.id.relativeLayoutReset));
        Intent i = tap(reset, R.id.imageViewReset);
        assertTrue(i.getBooleanExtra("fromReset", false));
        EditTimeActivity edit = open(i);
        idle(1000);

        edit.findViewById(R.id.relativeLayoutHour).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(R.id.view_number_picker);
        // The listener is called directly because setValue would not notify it; moving from 0 to 3
        // picks hour 3.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 0, 3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        edit.findViewById(R.id.buttonSet).performClick();
        idle(1000);
        // The hand-setting frame begins with the letter Z followed by the chosen time.
        assertTrue(new String(watch.last('Z')).startsWith("Z03:00:00/"));

        // The watch is reached once more, a second later, for the code.
        for (int n = 0; n < 50 && watch.last('s') == null; n++) {
            Thread.sleep(100);
            idle(100);
        }
        assertEquals("sg1234", new String(watch.last('s')));
        // Once the code is sent, the edit screen moves on to SyncTimeActivity.
        assertOpens(SyncTimeActivity.class, shadowOf(edit).getNextStartedActivity());
    }

    @Test
    public void firmwareUpdateOfARevolutionWatchEndsInHandSetting() throws Exception {
        paired("Revolution", "SOLO-V02A");
        DfuActivityREV dfu = open(tap(help(), R.id.relativeLayoutFirmware));
        // The description shows the stored version that the update will replace.
        assertTrue(((TextView) dfu.findViewById(R.id.textViewDes)).getText().toString().contains("SOLO-V02A"));

        dfu.findViewById(R.id.buttonUpdate).performClick();
        // After 60 simulated ms the update is under way, with progress strictly between 0 and 100.
        idle(60);
        int progress = ((ProgressBar) dfu.findViewById(R.id.progressBar)).getProgress();
        assertTrue(progress > 0 && progress < 100);
        // Back is ignored while the update runs.
        dfu.onBackPressed();
        assertFalse(dfu.isFinishing());

        // Two more simulated seconds complete the update. The screen then opens hand setting with
        // fromDFU, finishes itself and stores the new version.
        idle(2000);
        Intent i = shadowOf(dfu).getNextStartedActivity();
        assertOpens(EditTimeActivity.class, i);
        assertTrue(i.getBooleanExtra("fromDFU", false));
        assertTrue(dfu.isFinishing());
        assertEquals("SOLO-V03B", prefs().getString("watchversion", ""));
    }

    @Test
    public void firmwareIsUpToDateAtV03BAndOnTheOtherModels() throws Exception {
        // The lowercase case shows V03B is matched regardless of letter case, and Basic and
        // Impulse count as up to date with these versions.
        String[][] cases = {{"Revolution", "solo-v03b"}, {"Basic", "B-V01"}, {"Impulse", "I-V01"}};
        Intent i = null;
        for (String[] c : cases) {
            prefs().edit().putString("Product", c[0]).putString("watchversion", c[1]).commit();
            i = tap(help(), R.id.relativeLayoutFirmware);
            assertOpens(FirmwareDoneActivity.class, i);
        }
        // Only the last intent, from the Impulse case, is opened, to check its back button.
        Activity done = open(i);
        done.findViewById(R.id.imageViewBack).performClick();
        assertTrue(done.isFinishing());
    }

    @Test
    public void serviceInstructionsTermsAndPrivacyOpen() throws Exception {
        paired("Basic", "B-V01");
        NewHelpActivity help = help();
        int[] rows = {R.id.relativeLayoutService, R.id.relativeLayoutInstruction, R.id.relativeLayoutTerms, R.id.relativeLayoutPrivacy};
        // Terms and Privacy both open TermOfUseActivity.
        Class<?>[] pages = {ServiceActivity.class, InstructionActivity.class, TermOfUseActivity.class, TermOfUseActivity.class};
        for (int k = 0; k < rows.length; k++) {
            Intent i = tap(help, rows[k]);
            assertOpens(pages[k], i);
            // Each page is also built and set up, which fails if it cannot start.
            open(i);
        }
        // The menu button closes the help screen.
        help.findViewById(R.id.imageViewMenu).performClick();
        assertTrue(help.isFinishing());
    }
}

/*
 * Checks the settings and profile screens against a simulated watch: which frames they send on
 * confirm, what lands in the SPECTRE preferences and the spectre_user row, and what the height and
 * weight pickers return. Before each test the simulator is installed with one watch at a fixed MAC
 * and the app is paired with it. frame(cmd) reads the last frame the watch received for a command
 * byte as hex text, so expected frames are whole hex strings. Helpers open a picker from a row,
 * hand its result back to the caller, and fill a moving window through MovingActivity; tests idle
 * the main looper for simulated seconds after a confirm before reading frames or stored state.
 */
package com.lanralio.apps.spectre.newactivities;

import static com.lanralio.apps.spectre.managers.FreebeeManager.byteArrayToHexString;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.sim.SimulatedWatch;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import com.lanralio.apps.spectre.Screens;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The settings and profile screens with the simulated watch: what they send and save. */
@RunWith(RobolectricTestRunner.class)
public class SettingsProfileTest {
    static final String MAC = "C0:FF:EE:00:00:02";
    SimulatedWatch watch;
    long userId;

    /**
     * Runs before each test, so every test starts with a fresh simulator, this one watch and a
     * paired user whose id is kept.
     */
    @Before
    public void paired() {
        SimulatedWatch.install();
        watch = SimulatedWatch.add("Revolution", "FB-R 01", MAC);
        userId = Screens.paired("Revolution", MAC);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SPECTRE", 0);
    }

    /**
     * Reads the column from the first spectre_user row, which assumes the paired user is the only
     * one.
     */
    static String user(String column) {
        Cursor c = new MyDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("select " + column + " from spectre_user", null);
        c.moveToFirst();
        return c.getString(0);
    }

    /**
     * idleFor moves the looper's fake clock forward, running every task due within that many
     * seconds.
     */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * last returns null when no frame of that command arrived; the null is passed on so assertNull
     * can show a frame was never sent.
     */
    String frame(int command) {
        byte[] f = watch.last(command);
        return f == null ? null : byteArrayToHexString(f);
    }

    /** Taps a row of from and starts the screen it opens for a result. */
    static <T extends Activity> T open(Activity from, int row, Class<T> c) {
        // peek leaves the started intent queued, so back can later take the same intent to deliver
        // the picker's result.
        from.findViewById(row).performClick();
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(c.getName(), intent.getComponent().getClassName());
        return Screens.start(c, intent);
    }

    /**
     * Taps the picker's set button, takes the caller's queued intent and delivers the picker's
     * result code and intent to the caller, as a return from the picker would.
     */
    static void back(Activity from, Activity picker, int set) {
        picker.findViewById(set).performClick();
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Fills one moving-window row with a start and end hour and returns it to the settings screen.
     */
    static void window(NewSettingActivity2 setting, int row, int start, int end) {
        MovingActivity moving = open(setting, row, MovingActivity.class);
        Screens.pickHour(moving, R.id.textViewStart, start);
        Screens.pickHour(moving, R.id.textViewEnd, end);
        back(setting, moving, R.id.imageViewSet);
    }

    @Test
    public void confirmedSettingsGoToTheWatchThenAreSaved() {
        FunctionActivity home = Screens.start(FunctionActivity.class, new Intent());
        home.findViewById(R.id.relativeLayoutSetting).performClick();
        NewSettingActivity2 setting = Screens.start(NewSettingActivity2.class, shadowOf(home).getNextStartedActivity());
        // Two windows are set, so TimeCount becomes 2 and the second one is saved as StartHour1 13
        // and EndHour1 20.
        window(setting, R.id.relativeLayoutMoving0, 8, 18);
        window(setting, R.id.relativeLayoutMoving1, 13, 20);
        UnitActivity unit = open(setting, R.id.group_indicator_unit, UnitActivity.class);
        unit.findViewById(R.id.textViewLB).performClick();
        back(setting, unit, R.id.imageViewSet);
        // Choosing the textViewLB side in UnitActivity shows "lbs / feet" and is saved as units
        // "1".
        assertEquals("lbs / feet", ((TextView) setting.findViewById(R.id.textViewUnit)).getText().toString());

        setting.findViewById(R.id.imageViewConfirm).performClick();
        idle(2);
        // Frames are compared as whole hex strings, trailing bytes included, so any change to
        // their encoding shows here.
        assertEquals("6C070108001200" + "8E5A", frame(0x6C));
        assertEquals("6D07010D001400" + "965A", frame(0x6D));
        assertEquals("AE05000000B35A", frame(0xAE));
        assertEquals("C6070115000900EC5A", frame(0xC6));
        assertEquals("31040100365A", frame(0x31));
        assertEquals(2, prefs().getInt("TimeCount", 0));
        assertEquals(13, prefs().getInt("StartHour1", 0));
        assertEquals(20, prefs().getInt("EndHour1", 0));
        assertEquals("1", user("units"));
        assertTrue(setting.isFinishing());

        // The next visit shows and sends what was saved.
        setting = Screens.start(NewSettingActivity2.class, new Intent());
        assertEquals(2, setting.timeCount);
        assertEquals(8, setting.startHour0);
        assertEquals(18, setting.endHour0);
    }

    @Test
    public void olderFirmwareGetsNoSpecialFrameAndStillSaves() {
        // This watchversion value hides the special row and no 0x31 frame is sent, yet the confirm
        // still saves and closes.
        prefs().edit().putString("watchversion", "SOLO-V03A").commit();
        NewSettingActivity2 setting = Screens.start(NewSettingActivity2.class, new Intent());
        assertEquals(View.GONE, setting.findViewById(R.id.relativeLayoutSp).getVisibility());
        ((ToggleButton) setting.findViewById(R.id.switchSleep)).setChecked(false);
        setting.findViewById(R.id.imageViewConfirm).performClick();
        idle(2);
        assertEquals("C6070015000900EB5A", frame(0xC6));
        assertNull(frame(0x31));
        // The default of 1 makes the read prove that SleepTimeCount was written as 0 after the
        // sleep switch was turned off.
        assertEquals(0, prefs().getInt("SleepTimeCount", 1));
        assertTrue(setting.isFinishing());
    }

    @Test
    public void aWatchFoundByTheFallbackScanClosesTheNoticeAndGetsTheSettings() throws Exception {
        watch.setInRange(false);
        NewSettingActivity2 setting = Screens.start(NewSettingActivity2.class, new Intent());
        setting.findViewById(R.id.imageViewConfirm).performClick();
        // Forty simulated seconds with the watch out of range end with the notice still shown.
        idle(20);
        idle(20);
        assertTrue(setting.alertView.isShowing());
        // scanT is a thread of the screen; it runs in real time, not on the fake clock, so the
        // test waits for it to end before going on.
        setting.scanT.join();
        idle(1);
        watch.setInRange(true);
        idle(2);
        // Once the watch is back in range the notice closes, the settings frame arrives and the
        // screen finishes.
        assertFalse(setting.alertView.isShowing());
        assertEquals("31040100365A", frame(0x31));
        assertTrue(setting.isFinishing());
    }

    @Test
    public void goalsSetFromTheSettingsShowThereOnReturn() {
        // Keeping the controller lets the test pause and resume the settings screen, as happens on
        // return from the goal screen.
        ActivityController<NewSettingActivity2> controller = Robolectric.buildActivity(NewSettingActivity2.class).setup();
        NewSettingActivity2 setting = controller.get();
        setting.findViewById(R.id.group_indicator_StepGoal).performClick();
        StepSettingActivity goal = Screens.start(StepSettingActivity.class, shadowOf(setting).getNextStartedActivity());
        NumberPicker picker = goal.findViewById(R.id.numberPicker);
        // The listener reports a move from 7 to 11; on resume the step goal reads "12000s".
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 7, 11);
        goal.findViewById(R.id.imageViewConfirm).performClick();
        controller.pause().resume();
        assertEquals("12000s", ((TextView) setting.findViewById(R.id.textViewStepGoal)).getText().toString());
    }

    @Test
    public void profileSavesTheUserAndSendsItsFrames() {
        // One stored moving window, 7 to 19, is sent along with the profile frames on confirm.
        prefs().edit().putInt("TimeCount", 1).putInt("StartHour1", 7).putInt("EndHour1", 19).commit();
        FunctionActivity home = Screens.start(FunctionActivity.class, new Intent());
        home.findViewById(R.id.relativeLayoutProfile).performClick();
        MyProfileActivity profile = Screens.start(MyProfileActivity.class, shadowOf(home).getNextStartedActivity());
        MyHeightActivity height = open(profile, R.id.textViewHeightContent, MyHeightActivity.class);
        height.findViewById(R.id.textViewImperial).performClick();
        ((NumberPicker) height.findViewById(R.id.numberPicker)).setValue(72 - 36);
        back(profile, height, R.id.imageViewSet);
        assertEquals("6'0feet", ((TextView) profile.findViewById(R.id.textViewHeightContent)).getText().toString());
        assertEquals("132lbs", ((TextView) profile.findViewById(R.id.textViewWeightContent)).getText().toString());

        profile.findViewById(R.id.imageViewConfirm).performClick();
        idle(2);
        // Only the leading bytes of the 0x63 frame are fixed here; the rest is not checked.
        assertTrue(frame(0x63).startsWith("630A01B73C0000"));
        assertEquals("6C070109001500925A", frame(0x6C));
        assertEquals("6D070007001300" + "8E5A", frame(0x6D));
        assertEquals("AE05000000B35A", frame(0xAE));
        assertEquals("183", user("height"));
        assertEquals("1", user("units"));
        // The name is saved with its comma, as entered.
        assertEquals("Ann,Lee", user("userName"));
        assertTrue(profile.isFinishing());
    }

    @Test
    public void profileWithoutAFirstNameIsRefused() {
        MyProfileActivity profile = Screens.start(MyProfileActivity.class, new Intent());
        ((EditText) profile.findViewById(R.id.editTextFirstName)).setText("");
        profile.findViewById(R.id.imageViewConfirm).performClick();
        idle(2);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("Please fill in every required field.",
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        assertTrue(watch.frames.isEmpty());
        assertFalse(profile.isFinishing());
    }

    @Test
    public void heightAndWeightComeBackInBothUnits() {
        MyHeightActivity height = Screens.start(MyHeightActivity.class, new Intent()
                .putExtra("Unit", 0).putExtra("height", 170).putExtra("heightF", 0));
        height.findViewById(R.id.textViewImperial).performClick();
        NumberPicker picker = height.findViewById(R.id.numberPicker);
        // 170 cm shown in imperial is "5'7feet"; heightF comes back 67 inches, 170 / 2.54 being
        // 66.9.
        assertEquals("5'7feet", picker.getDisplayedValues()[picker.getValue()]);
        height.findViewById(R.id.imageViewSet).performClick();
        Intent h = shadowOf(height).getResultIntent();
        assertEquals(1, h.getIntExtra("unit", -1));
        assertEquals(170, h.getIntExtra("height", -1));
        assertEquals(67, h.getIntExtra("heightF", -1));

        MyWeightActivity weight = Screens.start(MyWeightActivity.class, new Intent()
                .putExtra("Unit", 1).putExtra("weight", 60).putExtra("weightF", 150));
        weight.findViewById(R.id.textViewMetric).performClick();
        weight.findViewById(R.id.imageViewSet).performClick();
        Intent w = shadowOf(weight).getResultIntent();
        assertEquals(0, w.getIntExtra("unit", -1));
        // 150 lbs shown in metric returns weight 68 (150 x 0.4536 = 68.04) and weightF 149, not
        // the 150 passed in.
        assertEquals(68, w.getIntExtra("weight", -1));
        assertEquals(149, w.getIntExtra("weightF", -1));
    }
}

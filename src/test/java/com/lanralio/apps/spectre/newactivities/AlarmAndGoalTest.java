/*
 * Each test pairs a user to one simulated Revolution watch and drives an alarm or step-goal screen
 * through its views. It then checks the last frame the watch received with a given first byte,
 * along with what landed in the SPECTRE preferences. Screens.waitFor runs the looper in real time
 * where the activities use their own timers or threads. The retry and notice paths instead idle
 * the looper in simulated seconds and inspect the activity's fields.
 */
package com.lanralio.apps.spectre.newactivities;

import static com.lanralio.apps.spectre.Screens.start;
import static com.lanralio.apps.spectre.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.Screens;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.sim.SimulatedWatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The daily alarm reaches the watch as its 69 frame, the step goal as its 65 frame. */
@RunWith(RobolectricTestRunner.class)
public class AlarmAndGoalTest {

    private SimulatedWatch watch;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        SimulatedWatch.install();
        watch = SimulatedWatch.add("Revolution", "FB-R 01", "C0:FF:EE:00:00:02");
        // Registers a user with this watch's model and address in the app's database and
        // preferences.
        Screens.paired(watch.model, watch.mac);
        // This is the same preferences file and mode that Screens.paired writes to.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SPECTRE", 0);
    }

    @Test
    public void aNewAlarmIsSentAndThenSaved() {
        NewAlarmActivity a = start(NewAlarmActivity.class, new Intent());
        TimePicker time = a.findViewById(R.id.timePicker);
        time.setHour(7);
        time.setMinute(30);
        a.findViewById(R.id.buttonM).performClick();
        a.findViewById(R.id.buttonF).performClick();
        ((ToggleButton) a.findViewById(R.id.switch1)).setChecked(true);
        // waitFor polls in real time until the activity finishes, and by then the frame must have
        // reached the watch.
        a.findViewById(R.id.imageViewSet).performClick();
        waitFor(a::isFinishing, 5);
        // repeat + Monday + Friday = 0x23 at 07:30, checksum (0x23 + 0x6E + 7 + 30) % 256 = 0xB6
        assertEquals("690523071EB65A", FreebeeManager.byteArrayToHexString(watch.last(0x69)));
        // The alarm is saved as separate day flags plus hour and minute, and days not chosen stay
        // false.
        assertTrue(prefs.getBoolean("alarm", false));
        assertTrue(prefs.getBoolean("isMon", false) && prefs.getBoolean("isFri", false) && prefs.getBoolean("isRepeat", false));
        assertFalse(prefs.getBoolean("isTue", false));
        assertEquals(7, prefs.getInt("hour", -1));
        assertEquals(30, prefs.getInt("min", -1));
    }

    @Test
    public void switchingTheAlarmOffSendsAnEmptyMask() {
        // An alarmRecord of the current time in seconds is stored with the alarm; the next test
        // shows the same alarm with no record appears switched off.
        prefs.edit().putBoolean("alarm", true).putBoolean("isMon", true).putInt("hour", 7).putInt("min", 30)
                .putLong("alarmRecord", System.currentTimeMillis() / 1000).commit();
        DailyAlarmActivity a = start(DailyAlarmActivity.class, new Intent());
        ListView list = a.findViewById(R.id.listViewAlarm);
        // With no recycled view passed, getView builds row 0 from the stored alarm.
        ToggleButton alarm = list.getAdapter().getView(0, null, list).findViewById(R.id.switchAlarm);
        assertTrue(alarm.isChecked());
        alarm.setChecked(false);
        // Polls until the switch's change is saved. The last 69 frame then keeps the stored time
        // with no days, and its checksum is (0x6E + 7 + 30) % 256 = 0x93.
        waitFor(() -> !prefs.getBoolean("alarm", true), 5);
        assertEquals("690500071E935A", FreebeeManager.byteArrayToHexString(watch.last(0x69)));
    }

    @Test
    public void theAlarmRowWritesNothingAndTheSwitchStillWorksAfterTheBackgroundScanEnds() throws Exception {
        // A one-shot alarm with no record is shown off, without a write.
        prefs.edit().putBoolean("alarm", true).putBoolean("isMon", true).putInt("hour", 7).putInt("min", 30).commit();
        DailyAlarmActivity a = start(DailyAlarmActivity.class, new Intent());
        ToggleButton alarm = alarmSwitch(a);
        assertFalse(alarm.isChecked());
        // Running the looper lets everything the screen queued happen, so a missing 69 frame shows
        // that opening the screen wrote nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(watch.last(0x69));

        // Not found twice, then the background scan times out: the next switch still reaches the watch.
        watch.setInRange(false);
        alarm.setChecked(true);
        // With the watch away, thirty-two simulated seconds are enough for the alert to be
        // showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
        assertTrue(a.alertView.isShowing());
        // scanT is the activity's background scan thread. Joining it waits until it has ended; the
        // timer task is then run by hand, as it would run when the scan times out.
        a.scanT.join();
        shadowOf(Looper.getMainLooper()).idle();
        a.new ScanTimerTask().run();
        watch.setInRange(true);
        // A row is built again here, so the switch that is set is not the one already toggled.
        alarmSwitch(a).setChecked(true);
        // With the watch back in range, a 69 frame must arrive within five real seconds.
        waitFor(() -> watch.last(0x69) != null, 5);
    }

    /**
     * Each call asks the adapter for row 0 anew, with no recycled view to reuse.
     */
    private static ToggleButton alarmSwitch(DailyAlarmActivity a) {
        ListView list = a.findViewById(R.id.listViewAlarm);
        return list.getAdapter().getView(0, null, list).findViewById(R.id.switchAlarm);
    }

    @Test
    public void theStepGoalPickedReachesTheWatchOrEndsInTheNoticeAfterOneRetry() {
        // The picker starts at value 7 when no goal has been saved.
        StepSettingActivity a = pickStepGoal(7, 11);
        waitFor(a::isFinishing, 5);
        // 12000 = 0x2EE0, checksum (0x65 + 0x04 + 0x2E + 0xE0) % 256 = 0x77
        assertEquals("65042EE0775A", FreebeeManager.byteArrayToHexString(watch.last(0x65)));
        // The picker value is saved, not the step count it stands for.
        assertEquals(11, prefs.getInt("STEPGOAL", -1));

        watch.setInRange(false);
        StepSettingActivity away = pickStepGoal(11, 4);
        // With the watch away, sixteen simulated seconds bring one failure and no notice yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(1, away.bluetoothFailcount);
        assertNull(away.alertView);
        // After the second failure the notice shows and the screen stays open. The picked value 4
        // is saved even though the watch never received it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(away.alertView.isShowing());
        assertFalse(away.isFinishing());
        assertEquals(4, prefs.getInt("STEPGOAL", -1));
    }

    /**
     * Asserts the picker's starting value, which after the first call is the 11 just saved. It
     * then calls the value-change listener directly, because NumberPicker.setValue does not notify
     * it.
     */
    private StepSettingActivity pickStepGoal(int from, int to) {
        StepSettingActivity a = start(StepSettingActivity.class, new Intent());
        NumberPicker picker = a.findViewById(R.id.numberPicker);
        assertEquals(from, picker.getValue());
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, from, to);
        a.findViewById(R.id.imageViewConfirm).performClick();
        return a;
    }
}

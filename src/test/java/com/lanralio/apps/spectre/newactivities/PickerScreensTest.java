/*
 * Drives the picker screens and checks the result intent each one hands back, plus what
 * RunSettingActivity writes to the SPECTRE preferences once confirmed. userWithUnits seeds one
 * spectre_user row and points USERID at it, because the run-setting and service screens read units
 * and the name from that row. pick sets a NumberPicker, taps a button and returns the result
 * intent after checking RESULT_OK. Tests that chain screens start the picker from the intent the
 * setting screen launched, then hand the picker's result back with receiveResult before tapping
 * confirm.
 */
package com.lanralio.apps.spectre.newactivities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.Screens;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

/** The picker screens: what each returns, and the run goal RunSettingActivity saves. */
@RunWith(RobolectricTestRunner.class)
public class PickerScreensTest {

    /**
     * Mode 0 is private mode; this is the file the tests read back after a confirm, so the goal
     * keys checked here are the ones the screens write.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SPECTRE", 0);
    }

    /**
     * units "1" gives the mile labels shown in runDistanceInMilesIsPickedByIndex, and "0" the
     * other lists; stride and stride_default are filled so the row is complete for screens that
     * read them.
     */
    private void userWithUnits(String units) {
        ContentValues user = new ContentValues();
        user.put("userName", "Ann,Lee");
        user.put("units", units);
        user.put("stride", "100");
        user.put("stride_default", "1");
        // commit() rather than apply() writes the id at once, so a screen started right after
        // finds this user.
        long id = new MyDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("spectre_user", null, user);
        prefs().edit().putLong("USERID", id).commit();
    }

    /**
     * setValue does not fire the picker's change listener, so this only works for screens that
     * read getValue() when the button is tapped; the assert fails the test if the screen did not
     * set RESULT_OK.
     */
    private static Intent pick(Activity a, int picker, int value, int button) {
        ((NumberPicker) a.findViewById(picker)).setValue(value);
        a.findViewById(button).performClick();
        ShadowActivity s = shadowOf(a);
        assertEquals(Activity.RESULT_OK, s.getResultCode());
        return s.getResultIntent();
    }

    @Test
    public void runTimePickedBecomesTheActiveGoalAndConfirmSavesIt() {
        userWithUnits("0");
        // Starting with runM_or_runD at 1 lets the final check of 0 prove that choosing a time
        // switches the active goal kind.
        prefs().edit().putInt("runM_or_runD", 1).commit();
        RunSettingActivity setting = Screens.start(RunSettingActivity.class, new Intent());
        setting.findViewById(R.id.relativeLayoutRunTime).performClick();
        // The same intent is used to start the picker and, later, to route its result back, so the
        // request code matches.
        Intent next = shadowOf(setting).getNextStartedActivityForResult().intent;
        RunTimeSettingActivity time = Screens.start(RunTimeSettingActivity.class, next);
        NumberPicker picker = time.findViewById(R.id.numberPicker);
        // The goal is kept as a list index, not minutes: index 12 shows "1hour5min", and 12 is
        // what RUNMGOAL ends up holding.
        assertEquals(5, picker.getValue());
        assertEquals("1hour5min", picker.getDisplayedValues()[12]);
        Intent result = pick(time, R.id.numberPicker, 12, R.id.imageViewConfirm);

        // receiveResult calls the setting screen's onActivityResult with the picker's intent, as
        // the system would on return.
        shadowOf(setting).receiveResult(next, Activity.RESULT_OK, result);
        assertEquals("1hour5min", ((TextView) setting.findViewById(R.id.textViewSetRunTimeContent)).getText().toString());
        setting.findViewById(R.id.imageViewConfirm).performClick();
        assertEquals(12, prefs().getInt("RUNMGOAL", -1));
        assertEquals(0, prefs().getInt("runM_or_runD", -1));
    }

    @Test
    public void runDistanceInMilesIsPickedByIndex() {
        userWithUnits("1");
        RunSettingActivity setting = Screens.start(RunSettingActivity.class, new Intent());
        setting.findViewById(R.id.relativeLayoutRunDistance).performClick();
        Intent next = shadowOf(setting).getNextStartedActivityForResult().intent;
        RunDistanceSettingActivity distance = Screens.start(RunDistanceSettingActivity.class, next);
        // With units "1" index 3 is labelled "2.0mile"; the extra returned is the index 3 itself,
        // and RUNDGOAL later stores that same index.
        assertEquals("2.0mile", ((NumberPicker) distance.findViewById(R.id.numberPicker)).getDisplayedValues()[3]);
        Intent result = pick(distance, R.id.numberPicker, 3, R.id.imageViewConfirm);
        assertEquals(3, result.getIntExtra("runDistance", -1));

        shadowOf(setting).receiveResult(next, Activity.RESULT_OK, result);
        assertEquals("2.0mile", ((TextView) setting.findViewById(R.id.textViewSetRundistanceContent)).getText().toString());
        setting.findViewById(R.id.imageViewConfirm).performClick();
        // Confirming after a distance pick sets runM_or_runD to 1, the reverse of the time case.
        assertEquals(1, prefs().getInt("runM_or_runD", -1));
        assertEquals(3, prefs().getInt("RUNDGOAL", -1));
    }

    @Test
    public void stridePickersReturnTheStrideOrTheDefault() {
        userWithUnits("0");
        StepLengthActivity step = Screens.start(StepLengthActivity.class, new Intent());
        NumberPicker picker = step.findViewById(R.id.numberPicker);
        assertEquals(0, picker.getValue());
        // A user's scroll reaches the listener; setValue alone does not.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 0, 131);
        step.findViewById(R.id.imageViewSet).performClick();
        Intent result = shadowOf(step).getResultIntent();
        // After the listener reports 131, check_stride comes back 0 and stride 170, so the
        // returned stride is 39 above the listener value here.
        assertEquals(0, result.getIntExtra("check_stride", -1));
        assertEquals(170, result.getIntExtra("stride", -1));

        RunLengthActivity run = Screens.start(RunLengthActivity.class, new Intent());
        picker = run.findViewById(R.id.numberPicker);
        // Moving the run picker from 5 to 0 returns check_run_stride 1 with run_stride 0, the
        // default case named in the test.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 5, 0);
        run.findViewById(R.id.imageViewSet).performClick();
        result = shadowOf(run).getResultIntent();
        assertEquals(1, result.getIntExtra("check_run_stride", -1));
        assertEquals(0, result.getIntExtra("run_stride", -1));
    }

    @Test
    public void birthdayComesInDayFirstAndGoesOutYearFirst() {
        // The incoming extra is day/month/year and the result is year/month/day: "05/03/1990"
        // comes back as "1990/03/05" under the key "Birthday".
        MyBirthdayActivity a = Screens.start(MyBirthdayActivity.class, new Intent().putExtra("birthday", "05/03/1990"));
        a.findViewById(R.id.imageViewNext).performClick();
        assertEquals("1990/03/05", shadowOf(a).getResultIntent().getStringExtra("Birthday"));
    }

    @Test
    public void sleepHabitAndMovingReturnTheHoursPicked() {
        SleepHabitActivity sleep = Screens.start(SleepHabitActivity.class, new Intent());
        Screens.pickHour(sleep, R.id.textViewStart, 23);
        Screens.pickHour(sleep, R.id.textViewEnd, 7);
        // The sleep screen shows the start hour zero-padded to two minutes digits, "23:00".
        assertEquals("23:00", ((TextView) sleep.findViewById(R.id.textViewStart)).getText().toString());
        sleep.findViewById(R.id.imageViewSet).performClick();
        assertEquals(23, shadowOf(sleep).getResultIntent().getIntExtra("StartSleepHour", -1));
        assertEquals(7, shadowOf(sleep).getResultIntent().getIntExtra("EndSleepHour", -1));

        // MovingActivity with moving 1 shows the window stored under StartHour1/EndHour1; the
        // start shows as "8:00", with no leading zero on the hour.
        prefs().edit().putInt("StartHour1", 8).putInt("EndHour1", 18).commit();
        MovingActivity moving = Screens.start(MovingActivity.class, new Intent().putExtra("moving", 1));
        assertEquals("8:00", ((TextView) moving.findViewById(R.id.textViewStart)).getText().toString());
        Screens.pickHour(moving, R.id.textViewEnd, 20);
        // OK on a picker left where it opened keeps that hour, not 0.
        moving.findViewById(R.id.textViewStart).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the dialog's posted callbacks finish before Set is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        moving.findViewById(R.id.imageViewSet).performClick();
        // The reopened start picker confirmed untouched still returns 8, and the end hour picked
        // earlier returns 20.
        assertEquals(8, shadowOf(moving).getResultIntent().getIntExtra("StartHour", -1));
        assertEquals(20, shadowOf(moving).getResultIntent().getIntExtra("EndHour", -1));
    }

    @Test
    public void specialModeReturnsTheSideChosen() {
        // Opened with special 0, tapping the textViewLB side returns special 1.
        SpecialActivity a = Screens.start(SpecialActivity.class, new Intent().putExtra("special", 0));
        a.findViewById(R.id.textViewLB).performClick();
        a.findViewById(R.id.imageViewSet).performClick();
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("special", -1));
    }

    @Test
    public void helpPagesOpenTheirAddressesAndMail() {
        InstructionActivity a = Screens.start(InstructionActivity.class, new Intent());
        a.findViewById(R.id.imageViewPdf).performClick();
        // Each icon starts an ACTION_VIEW for a fixed web address; getNextStartedActivity removes
        // what it returns, so the next call sees the download intent.
        Intent pdf = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals(Uri.parse("http://www.vendor.example/site/files/solo.pdf"), pdf.getData());
        a.findViewById(R.id.imageViewDownload).performClick();
        assertEquals(Uri.parse("http://www.vendor.example/download/"), shadowOf(a).getNextStartedActivity().getData());

        userWithUnits("0");
        ServiceActivity service = Screens.start(ServiceActivity.class, new Intent());
        // The greeting is "Hi " followed by the stored userName with its comma turned into a
        // space.
        assertEquals("Hi Ann Lee", ((TextView) service.findViewById(R.id.textViewHi)).getText().toString());
        service.findViewById(R.id.imageViewFeedback).performClick();
        // The feedback tap starts a chooser; the mail intent rides inside it as EXTRA_INTENT, so
        // the address is read from that inner intent.
        Intent mail = shadowOf(service).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("service@spectre-watch.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}

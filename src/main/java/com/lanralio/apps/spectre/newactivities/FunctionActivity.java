/*
 * Seven rows share one click listener that tells them apart by view identity. The step, run and
 * sleep rows go through choose(), which behaves differently when the menu was started for a
 * result. The other four rows always open their screen on top of this one, which stays in the back
 * stack.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.newactivities2.RunActivity2;
import com.lanralio.apps.spectre.newactivities2.SleepActivity2;
import com.lanralio.apps.spectre.newactivities2.StepActivity2;

import java.util.Calendar;

/**
 * The home menu. Opened as home it starts the screen of the row tapped. The step, run and sleep
 * screens open it for a result (request 777): their rows then return "choose" instead. Back
 * cancels.
 */
public class FunctionActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate; the listener compares the clicked view against these fields, so they
     * must be set before any click.
     */
    RelativeLayout relativeLayoutStep, relativeLayoutRun, relativeLayoutSleep, relativeLayoutSetting,
            relativeLayoutProfile, relativeLayoutTime, relativeLayoutHelp;

    View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == relativeLayoutStep) {
                choose("choose_step", StepActivity2.class);
            } else if (v == relativeLayoutRun) {
                choose("choose_run", RunActivity2.class);
            } else if (v == relativeLayoutSleep) {
                choose("choose_sleep", SleepActivity2.class);
            } else {
                // Any view not matched earlier opens NewHelpActivity, so the help row is the
                // fallback.
                Class<?> screen = v == relativeLayoutSetting ? NewSettingActivity2.class
                        : v == relativeLayoutProfile ? MyProfileActivity.class
                        : v == relativeLayoutTime ? NewTimeSettingActivity.class : NewHelpActivity.class;
                startActivity(new Intent(FunctionActivity.this, screen));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function);

        relativeLayoutStep = (RelativeLayout) findViewById(R.id.relativeLayoutStep);
        relativeLayoutRun = (RelativeLayout) findViewById(R.id.relativeLayoutRun);
        relativeLayoutSleep = (RelativeLayout) findViewById(R.id.relativeLayoutSleep);
        relativeLayoutSetting = (RelativeLayout) findViewById(R.id.relativeLayoutSetting);
        relativeLayoutProfile = (RelativeLayout) findViewById(R.id.relativeLayoutProfile);
        relativeLayoutTime = (RelativeLayout) findViewById(R.id.relativeLayoutTime);
        relativeLayoutHelp = (RelativeLayout) findViewById(R.id.relativeLayoutHelp);
        for (View row : new View[]{relativeLayoutStep, relativeLayoutRun, relativeLayoutSleep, relativeLayoutSetting,
                relativeLayoutProfile, relativeLayoutTime, relativeLayoutHelp}) {
            row.setOnClickListener(rowClickListener);
        }
    }

    /**
     * A data screen's row: returns "choose" to the data screen that asked for a result, or, as
     * home, opens that day screen for today (targetMonth 0-based).
     */
    private void choose(String choice, Class<?> dayScreen) {
        // getCallingActivity is non-null only when this screen was started with
        // startActivityForResult, so use as home falls to the else branch.
        if (getCallingActivity() != null) {
            Intent intent = new Intent();
            intent.putExtra("choose", choice);
            setResult(RESULT_OK, intent);
            // finish hands the result back to the data screen and takes the menu off its stack.
            finish();
        } else {
            // Today's date is read at tap time; Calendar.MONTH counts from 0, so March is sent as
            // 2, while targetDay counts from 1.
            Calendar today = Calendar.getInstance();
            Intent intent = new Intent(this, dayScreen);
            intent.putExtra("targetYear", today.get(Calendar.YEAR));
            intent.putExtra("targetMonth", today.get(Calendar.MONTH));
            intent.putExtra("targetDay", today.get(Calendar.DAY_OF_MONTH));
            // The day screen opens above the menu, so Back from it returns here.
            startActivity(intent);
        }
    }
}

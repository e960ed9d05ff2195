/*
 * Shows a number picker over a list of goal labels and returns the picked index to the caller.
 * onCreate builds the labels from goalValues, preselects savedGoal and, on confirm, returns the
 * index under resultKey. RunDistanceSettingActivity overrides these three methods to reuse the
 * same screen for the distance goal.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.lanralio.apps.spectre.R;

/**
 * Picks the run time goal in 5-minute steps. Returns the picker index as "runTime" with RESULT_OK;
 * RunSettingActivity saves it. RunDistanceSettingActivity picks the distance goal the same way.
 */
public class RunTimeSettingActivity extends AppCompatActivity {

    ImageView imageViewBack, imageViewConfirm;
    NumberPicker numberPicker;

    /**
     * Index k is (k+1)*5 minutes, labelled as RunSettingActivity shows it: 0 -> "5min",
     * 11 -> "1hour0min", 77 -> "6hour30min".
     */
    String[] goalValues() {
        String[] values = new String[78];
        for (int i = 0; i < values.length; i++) {
            // The label is built from the index: i = 12 gives 65 minutes, which is labelled
            // "1hour5min".
            int minutes = (i + 1) * 5;
            // Under an hour the hour part is left out. At 60 minutes and above the minute part is
            // still written, even when it is 0.
            values[i] = (minutes < 60 ? "" : minutes / 60 + getString(R.string.hour).toLowerCase())
                    + minutes % 60 + getString(R.string.min).toLowerCase();
        }
        return values;
    }

    /**
     * RUNMGOAL holds a picker index, not minutes. The default 5 is the index for 30 minutes.
     */
    int savedGoal() {
        return getSharedPreferences("SPECTRE", MODE_PRIVATE).getInt("RUNMGOAL", 5);
    }

    String resultKey() {
        return "runTime";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_setting);

        String[] values = goalValues();
        numberPicker = (NumberPicker) findViewById(R.id.numberPicker);
        StepLengthActivity.setNumberPickerTextColor(numberPicker, getResources().getColor(R.color.mec_dark_gray));
        // The range is set before setValue so that the saved index falls inside it. The labels
        // array has one entry per index in that range.
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(values.length - 1);
        numberPicker.setValue(savedGoal());
        numberPicker.setDisplayedValues(values);

        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        imageViewConfirm = (ImageView) findViewById(R.id.imageViewConfirm);
        imageViewConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The index itself is returned, not minutes; the caller turns it into a goal.
                intent.putExtra(resultKey(), numberPicker.getValue());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}

package com.lanralio.apps.spectre.newactivities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;

/**
 * Picks the weight in kg or in lbs. Reads "Unit", "weight" (kg) and "weightF" (lbs); returns
 * "unit", "weight" and "weightF" with RESULT_OK, the one not picked converted from the one picked.
 */
public class MyWeightActivity extends AppCompatActivity {

    ImageView imageViewBack, imageViewSet;
    RelativeLayout relativeLayoutUnit;
    TextView textViewMetric, textViewImperial;
    NumberPicker numberPicker;
    int unit = 0, weight = 60, weightF = 132;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener setClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            readPicker();
            Intent intent = new Intent();
            Bundle b = new Bundle();
            b.putInt("unit", unit);
            b.putInt("weight", weight);
            b.putInt("weightF", weightF);
            intent.putExtras(b);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    View.OnClickListener unitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            readPicker();
            showUnit(v == textViewMetric ? 0 : 1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_weight);

        Bundle bundle = getIntent().getExtras();
        unit = bundle.getInt("Unit", unit);
        weight = bundle.getInt("weight", weight);
        weightF = bundle.getInt("weightF", weightF);

        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);
        imageViewSet = (ImageView) findViewById(R.id.imageViewSet);
        imageViewSet.setOnClickListener(setClickListener);
        relativeLayoutUnit = (RelativeLayout) findViewById(R.id.relativeLayoutUnit);
        textViewMetric = (TextView) findViewById(R.id.textViewMetric);
        textViewImperial = (TextView) findViewById(R.id.textViewImperial);
        textViewMetric.setOnClickListener(unitClickListener);
        textViewImperial.setOnClickListener(unitClickListener);

        numberPicker = (NumberPicker) findViewById(R.id.numberPicker);
        StepLengthActivity.setNumberPickerTextColor(numberPicker, getResources().getColor(R.color.mec_dark_gray));
        showUnit(unit);
    }

    /** Index i shows 20+i kg, or 44+i lbs. */
    void showUnit(int newUnit) {
        unit = newUnit;
        relativeLayoutUnit.setBackgroundDrawable(getResources().getDrawable(unit == 0 ? R.drawable.set_unit_left : R.drawable.set_unit_right));
        textViewMetric.setTextColor(getResources().getColor(unit == 0 ? R.color.white : R.color.mec_light_gray));
        textViewImperial.setTextColor(getResources().getColor(unit == 0 ? R.color.mec_light_gray : R.color.white));
        String[] values = new String[unit == 0 ? 181 : 397];
        for (int i = 0; i < values.length; i++) {
            values[i] = unit == 0 ? (20 + i) + getString(R.string.kg) : (44 + i) + getString(R.string.lbs);
        }
        // The old labels go first: a shorter range than the labels set would throw.
        numberPicker.setDisplayedValues(null);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(values.length - 1);
        numberPicker.setDisplayedValues(values);
        int index = unit == 0 ? weight - 20 : weightF - 44;
        numberPicker.setValue(Math.max(0, Math.min(index, values.length - 1)));
    }

    /**
     * Takes the value shown in the current unit and converts it to the other with 1 kg = 2.2 lbs,
     * kg to lbs truncated as MyProfileActivity shows them.
     */
    void readPicker() {
        if (unit == 0) {
            weight = numberPicker.getValue() + 20;
            weightF = (int) ((double) weight * 2.2);
        } else {
            weightF = numberPicker.getValue() + 44;
            weight = (int) Math.round(weightF / 2.2);
        }
    }
}

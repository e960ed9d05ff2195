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
 * Picks the height in cm or in feet and inches. Reads "Unit", "height" (cm) and "heightF"
 * (inches); returns "unit", "height" and "heightF" with RESULT_OK, the one not picked converted
 * from the one picked.
 */
public class MyHeightActivity extends AppCompatActivity {

    ImageView imageViewBack, imageViewSet;
    RelativeLayout relativeLayoutUnit;
    TextView textViewMetric, textViewImperial;
    NumberPicker numberPicker;
    int unit = 0, height = 170, heightF = 67;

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
            b.putInt("height", height);
            b.putInt("heightF", heightF);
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
        setContentView(R.layout.activity_my_height);

        Bundle bundle = getIntent().getExtras();
        unit = bundle.getInt("Unit", unit);
        height = bundle.getInt("height", height);
        heightF = bundle.getInt("heightF", heightF);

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

    /** Index i shows 100+i cm, or 36+i inches written as the profile writes them (5'7feet). */
    void showUnit(int newUnit) {
        unit = newUnit;
        relativeLayoutUnit.setBackgroundDrawable(getResources().getDrawable(unit == 0 ? R.drawable.set_unit_left : R.drawable.set_unit_right));
        textViewMetric.setTextColor(getResources().getColor(unit == 0 ? R.color.white : R.color.mec_light_gray));
        textViewImperial.setTextColor(getResources().getColor(unit == 0 ? R.color.mec_light_gray : R.color.white));
        String[] values = new String[unit == 0 ? 131 : 55];
        for (int i = 0; i < values.length; i++) {
            values[i] = unit == 0 ? (100 + i) + getString(R.string.cm)
                    : (36 + i) / 12 + "'" + (36 + i) % 12 + getString(R.string.feet);
        }
        // The old labels go first: a shorter range than the labels set would throw.
        numberPicker.setDisplayedValues(null);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(values.length - 1);
        numberPicker.setDisplayedValues(values);
        int index = unit == 0 ? height - 100 : heightF - 36;
        numberPicker.setValue(Math.max(0, Math.min(index, values.length - 1)));
    }

    /** Takes the value shown in the current unit and converts it to the other (1 inch = 2.54 cm). */
    void readPicker() {
        if (unit == 0) {
            height = numberPicker.getValue() + 100;
            heightF = (int) Math.round(height / 2.54);
        } else {
            heightF = numberPicker.getValue() + 36;
            height = (int) Math.round(heightF * 2.54);
        }
    }
}

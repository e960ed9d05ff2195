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
 * from the one picked. MyWeightActivity picks the weight the same way.
 */
public class MyHeightActivity extends AppCompatActivity {

    ImageView imageViewBack, imageViewSet;
    RelativeLayout relativeLayoutUnit;
    TextView textViewMetric, textViewImperial;
    NumberPicker numberPicker;
    /** The value picked, in cm or kg, and in inches or lbs. */
    int unit = 0, value = 170, valueF = 67;
    /** The extras' key, the layout, and the picker's first value and length in each unit. */
    String key = "height";
    int layout = R.layout.activity_my_height;
    int first = 100, count = 131, firstF = 36, countF = 55;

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
            b.putInt(key, value);
            b.putInt(key + "F", valueF);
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
        setContentView(layout);

        Bundle bundle = getIntent().getExtras();
        unit = bundle.getInt("Unit", unit);
        value = bundle.getInt(key, value);
        valueF = bundle.getInt(key + "F", valueF);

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

    /** Inches are written as the profile writes them (5'7feet). */
    String label(int value) {
        return unit == 0 ? value + getString(R.string.cm) : value / 12 + "'" + value % 12 + getString(R.string.feet);
    }

    /** 1 inch = 2.54 cm. */
    int toImperial(int cm) {
        return (int) Math.round(cm / 2.54);
    }

    int toMetric(int inches) {
        return (int) Math.round(inches * 2.54);
    }

    /** Index i shows first+i in cm, or firstF+i in inches. */
    void showUnit(int newUnit) {
        unit = newUnit;
        UnitActivity.paintSwitch(relativeLayoutUnit, textViewMetric, textViewImperial, unit);
        String[] values = new String[unit == 0 ? count : countF];
        for (int i = 0; i < values.length; i++) {
            values[i] = label((unit == 0 ? first : firstF) + i);
        }
        // The old labels go first: a shorter range than the labels set would throw.
        numberPicker.setDisplayedValues(null);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(values.length - 1);
        numberPicker.setDisplayedValues(values);
        int index = unit == 0 ? value - first : valueF - firstF;
        numberPicker.setValue(Math.max(0, Math.min(index, values.length - 1)));
    }

    /** Takes the value shown in the current unit and converts it to the other. */
    void readPicker() {
        if (unit == 0) {
            value = numberPicker.getValue() + first;
            valueF = toImperial(value);
        } else {
            valueF = numberPicker.getValue() + firstF;
            value = toMetric(valueF);
        }
    }
}

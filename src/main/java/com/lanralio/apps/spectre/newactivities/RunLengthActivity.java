/*
 * Lets the user pick a running stride length and returns the pick to the caller. onCreate loads
 * the stored stride and its default flag from the SPECTRE preferences and builds a 172-entry
 * wheel: a default label at index 0, then 40 to 210 cm. The wheel listener converts each index to
 * centimetres, and the set button converts index 0 back to the default flag before returning both
 * values in the result intent. The wheel's text and divider colours are changed through reflection
 * on private NumberPicker fields. The preferences are read here but not written.
 */
package com.lanralio.apps.spectre.newactivities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.lanralio.apps.spectre.R;

import java.lang.reflect.Field;

public class RunLengthActivity extends AppCompatActivity {

    ImageView imageViewBack, imageViewSet;
    NumberPicker numberPicker;
    private String[] strideValues;
    /**
     * Stride in centimetres, equal to the picker index plus 39 once the wheel has moved; 0 is
     * returned when the default entry is chosen.
     */
    int run_stride = 100;
    /**
     * 1 means the first picker entry, the register_stride_default label, is the choice; 0 means a
     * centimetre value is.
     */
    int check_run_stride = 1;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finishes without setResult, so the caller receives RESULT_CANCELED and keeps its
            // previous values.
            finish();
        }
    };

    View.OnClickListener setClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Index 0 maps to 39 in the wheel listener, so 39 marks the default entry. It becomes
            // flag 1 with stride 0. If the wheel was never touched, the values loaded from
            // preferences are returned unchanged.
            if (run_stride == 39) {
                check_run_stride = 1;
                run_stride = 0;
            }
            Intent intent = new Intent();
            Bundle b = new Bundle();
            b.putInt("check_run_stride", check_run_stride);
            b.putInt("run_stride", run_stride);
            intent.putExtras(b);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_length);

        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        run_stride = settings.getInt("run_stride", 100);
        check_run_stride = settings.getInt("check_run_stride", 1);

        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        imageViewSet = (ImageView) findViewById(R.id.imageViewSet);
        imageViewSet.setOnClickListener(setClickListener);

        numberPicker = (NumberPicker) findViewById(R.id.numberPicker);

        // Index i above 0 is labelled (i + 39) followed by the cm string, so index 1 shows 40 and
        // index 171 shows 210.
        strideValues = new String[172];
        for (int i = 0; i < 172; i++) {
            if (i == 0) {
                strideValues[i] = getString(R.string.register_stride_default);
            } else {
                strideValues[i] = "" + (i + 39) + getString(R.string.cm);
            }

        }
        setNumberPickerTextColor(numberPicker, getResources().getColor(R.color.mec_dark_gray));
        setDividerColor(numberPicker, getResources().getColor(R.color.mec_light_gray));
        numberPicker.setMinValue(0);
        // The displayed-values array must cover every index from min to max, and here its 172
        // entries match the range 0 to 171.
        numberPicker.setMaxValue(strideValues.length - 1);
        if (check_run_stride == 1) {
            numberPicker.setValue(0);
        } else {
            // Example: a stored stride of 170 with flag 0 selects index 131, which is labelled
            // 170.
            numberPicker.setValue(run_stride - 39);
        }

        numberPicker.setDisplayedValues(strideValues);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Index 0 yields 39, which the set handler turns back into the default flag.
                run_stride = newVal + 39;
                Log.i("stepLength", "" + newVal + run_stride);

                // Any move clears the flag, even a move back to index 0; only the set handler
                // restores it.
                check_run_stride = 0;

            }
        });
    }

    /**
     * Colours both the wheel paint, read from the private field mSelectorWheelPaint by reflection
     * where the platform has it, and the EditText child. Returns true once the first EditText
     * child is found, and false if there is none.
     */
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        // Only the first EditText child, the picker's input field, gets coloured, and the loop
        // returns as soon as it finds one.
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                Field selectorWheelPaintField = null;
                try {
                    // getClass() is used, so on a NumberPicker subclass the field is not declared
                    // there, the exception is caught, and only the EditText colour is applied.
                    selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                if (selectorWheelPaintField != null) {
                    selectorWheelPaintField.setAccessible(true);
                    try {
                        ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
                ((EditText) child).setTextColor(color);
                // Invalidating makes the wheel redraw with the recoloured paint.
                numberPicker.invalidate();
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the fields declared by NumberPicker itself for mSelectionDivider and replaces it with
     * a solid ColorDrawable of the given colour. If the platform has no such field, the loop ends
     * without changing anything.
     */
    private void setDividerColor(NumberPicker picker, int color) {

        java.lang.reflect.Field fields[] = NumberPicker.class.getDeclaredFields();
        for (java.lang.reflect.Field field : fields) {
            if (field.getName().equals("mSelectionDivider")) {
                field.setAccessible(true);
                try {
                    field.set(picker, new ColorDrawable(color));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }
}

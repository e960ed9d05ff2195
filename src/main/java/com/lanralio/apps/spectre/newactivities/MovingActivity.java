/*
 * Lets the user pick start and end hours for one of two stored schedules and hands them back to
 * the caller. The "moving" extra picks which pair of SharedPreferences keys seeds the two hours.
 * Tapping either label opens NumberPickerDialog limited to 0–23, and only its OK button writes the
 * new hour into the shared startHour or endHour field and its label. The set button returns both
 * hours in a RESULT_OK intent; this class reads the preferences but never writes them. Leaving
 * with the back key takes a second press within three seconds.
 */
package com.lanralio.apps.spectre.newactivities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;

public class MovingActivity extends AppCompatActivity {
    ImageView imageViewBack, imageViewSet;
    TextView textViewStart, textViewEnd;
    /**
     * Defaults of 9 and 21 apply until onCreate loads the saved values; the labels append ":00"
     * with no padding, so 9 shows as "9:00".
     */
    int startHour = 9, endHour = 21;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moving);

        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        // Mode 0 reads the keys "StartHour0" and "EndHour0"; any other value reads the keys ending
        // in "1".
        int mode = getIntent().getExtras().getInt("moving", 0);

        imageViewSet = (ImageView) findViewById(R.id.imageViewSet);
        imageViewSet.setOnClickListener(setClickListener);

        textViewStart = (TextView) findViewById(R.id.textViewStart);
        textViewEnd = (TextView) findViewById(R.id.textViewEnd);

        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        if(mode == 0) {
            startHour = settings.getInt("StartHour0", 9);
            endHour = settings.getInt("EndHour0", 21);
        } else {
            startHour = settings.getInt("StartHour1", 9);
            endHour = settings.getInt("EndHour1", 21);
        }

        textViewStart.setText(startHour + ":00");
        textViewEnd.setText(endHour + ":00");

        textViewStart.setOnClickListener(clickStartTime);
        textViewEnd.setOnClickListener(clickEndTime);
    }

    /**
     * Set by the first back press and cleared three seconds later; only a press made while it is
     * true leaves the screen.
     */
    private boolean exit = false;

    @Override
    public void onBackPressed() {
        if (exit) {
            // Moves the whole task to the background instead of finishing, so the activity and its
            // picked hours stay alive.
            moveTaskToBack(true);
        } else {
            Toast.makeText(this, R.string.press_back, Toast.LENGTH_SHORT).show();
            exit = true;

            // The Handler is created on the main thread, so the reset also runs there and cannot
            // race with onBackPressed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);
        }
    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener setClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The hours leave only through this result intent; this listener stores nothing
            // itself.
            Intent intent = new Intent();
            Bundle b = new Bundle();
            b.putInt("StartHour", startHour);
            b.putInt("EndHour", endHour);
            intent.putExtras(b);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    View.OnClickListener clickStartTime = new View.OnClickListener() {
        public void onClick(View view) {
            // The arguments 23, 0 and startHour give the picker a 0–23 range that opens on the
            // current start hour; the callback fires only on OK, so Cancel leaves the field and
            // label unchanged.
            NumberPickerDialog customTimePickerDialog = new NumberPickerDialog(MovingActivity.this,
                    new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                            startHour = newVal;
                            textViewStart.setText(startHour + ":00");
                        }
                    }, 23, 0, startHour);
            customTimePickerDialog.setTitle(R.string.select_start_time);
            // A transparent window background lets only the inflated layout's own background show
            // around the picker.
            customTimePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            customTimePickerDialog.show();
        }
    };

    View.OnClickListener clickEndTime = new View.OnClickListener() {
        public void onClick(View view) {
            // Same dialog bound to endHour; the two hours are picked independently, so an end of 6
            // after a start of 22 is returned as picked.
            NumberPickerDialog customTimePickerDialog = new NumberPickerDialog(MovingActivity.this,
                    new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                            endHour = newVal;
                            textViewEnd.setText(endHour + ":00");
                        }
                    }, 23, 0, endHour);
            customTimePickerDialog.setTitle(R.string.select_end_time);
            customTimePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            customTimePickerDialog.show();
        }
    };

    // Dialog holding a single NumberPicker; reports the picked value only when OK is pressed
    public class NumberPickerDialog extends AlertDialog implements DialogInterface.OnClickListener,
            NumberPicker.OnValueChangeListener {
        /**
         * These three constants serve only as Bundle keys for saving and restoring the picker's
         * range and value.
         */
        private static final String maxValue = "最大值";
        private static final String minValue = "最小值";
        private static final String currentValue = "當前值";
        private final NumberPicker mNumberPicker;
        private final NumberPicker.OnValueChangeListener mCallback;
        private final String minValueStr;
        private final String maxValueStr;
        private final String currentValueStr;
        /**
         * oldVal keeps the previous value from the latest scroll; newVal is recorded, but OK reads
         * the live picker value instead.
         */
        private int oldVal, newVal;

        public NumberPickerDialog(Context context, NumberPicker.OnValueChangeListener callBack,
                                  int maxValueNumber, int minValueNumber, int currentValueNumber) {

            // Uses the Holo light dialog theme without an action bar; setIcon(0) below leaves the
            // title with no icon.
            super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

            minValueStr = minValue;
            maxValueStr = maxValue;
            currentValueStr = currentValue;
            mCallback = callBack;

            setIcon(0);

            Context themeContext = getContext();
            // Both buttons route to this dialog's onClick. AlertDialog dismisses itself after a
            // button click, so Cancel needs no case of its own.
            setButton(BUTTON_POSITIVE, getString(R.string.ok), this);
            setButton(BUTTON_NEGATIVE, getString(R.string.cancel), this);

            LayoutInflater inflater = (LayoutInflater) themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.view_number_picker_dialog, null);
            setView(view);
            mNumberPicker = (NumberPicker) view.findViewById(R.id.numberPicker);
            // The range is applied before the starting value, so the value is placed within the
            // 0–23 bounds the caller passed.
            mNumberPicker.setMaxValue(maxValueNumber);
            mNumberPicker.setMinValue(minValueNumber);
            mNumberPicker.setValue(currentValueNumber);
            // Listening here only caches the old and new values; the caller's callback is held
            // back until OK.
            mNumberPicker.setOnValueChangedListener(this);

        }

        @Override
        public Bundle onSaveInstanceState() {
            // Adds the range and value to AlertDialog's own saved state, so a recreated dialog
            // reopens at the same position.
            Bundle state = super.onSaveInstanceState();
            state.putInt(maxValueStr, mNumberPicker.getMaxValue());
            state.putInt(minValueStr, mNumberPicker.getMinValue());
            state.putInt(currentValueStr, mNumberPicker.getValue());
            return state;
        }

        @Override
        public void onRestoreInstanceState(Bundle savedInstanceState) {
            super.onRestoreInstanceState(savedInstanceState);
            final int maxValue = savedInstanceState.getInt(maxValueStr);
            final int minValue = savedInstanceState.getInt(minValueStr);
            final int currentValue = savedInstanceState.getInt(currentValueStr);
            // The range is restored before the value, in the same order as the constructor.
            mNumberPicker.setMaxValue(maxValue);
            mNumberPicker.setMinValue(minValue);
            mNumberPicker.setValue(currentValue);
        }


        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            this.oldVal = oldVal;
            this.newVal = newVal;
        }


        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case BUTTON_POSITIVE:
                    // The new value is read from the picker at click time, so it is right even
                    // without a scroll, in which case oldVal is 0. Example: opened at 9 and
                    // scrolled to 10, then 11, the callback gets 10 and 11.
                    mCallback.onValueChange(mNumberPicker, oldVal, mNumberPicker.getValue());
                    break;
            }
        }

        /**
         * Returns the dialog so the call can be chained; nothing in this file calls it.
         */
        public NumberPickerDialog setCurrentValue(int value) {
            mNumberPicker.setValue(value);
            return this;
        }
    }
}

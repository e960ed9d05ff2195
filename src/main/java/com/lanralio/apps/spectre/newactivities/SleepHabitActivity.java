/*
 * Lets the user pick sleep start and end hours (0 to 23) and hands them back to the activity that
 * started it. onCreate shows the hours stored in the SPECTRE preferences. Tapping either label
 * opens a NumberPickerDialog, whose OK button updates the matching field and label. The set button
 * returns both hours as result extras and finishes; this activity writes no preferences itself, so
 * storing them is up to the caller. Back finishes without setting a result.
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
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;

public class SleepHabitActivity extends AppCompatActivity {

    /**
     * Hours of the day, shown as H:00; both are overwritten from preferences in onCreate.
     */
    int startHour = 21;
    int endHour = 9;
    ImageView imageViewBack, imageViewSet;
    TextView textViewStart, textViewEnd;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener setClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            Bundle b = new Bundle();
            // The extra keys match the preference keys that onCreate reads.
            b.putInt("StartSleepHour",startHour);
            b.putInt("EndSleepHour",endHour);
            intent.putExtras(b);

            setResult(RESULT_OK, intent);
            finish();
        }
    };

    View.OnClickListener clickStartTime = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Range 0 to 23, starting at the current start hour. The callback runs only when OK is
            // pressed, so cancelling keeps the old value.
            NumberPickerDialog customTimePickerDialog = new NumberPickerDialog(SleepHabitActivity.this,
                    new NumberPicker.OnValueChangeListener() {

                        @Override
                        public void onValueChange(NumberPicker picker, int oldVal,
                                                  int newVal) {
                            startHour = newVal;
                            // No zero padding: hour 9 shows as 9:00 and hour 21 as 21:00.
                            textViewStart.setText(startHour+":00");
                        }
                    }, 23, 0, startHour);
            customTimePickerDialog.setTitle(R.string.select_start_time);
            // Clears the window background, leaving only the inflated layout visible.
            customTimePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            customTimePickerDialog.show();
        }
    };

    View.OnClickListener clickEndTime = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same flow as the start hour, applied to endHour and its label.
            NumberPickerDialog customTimePickerDialog = new NumberPickerDialog(SleepHabitActivity.this,
                    new NumberPicker.OnValueChangeListener() {

                        @Override
                        public void onValueChange(NumberPicker picker, int oldVal,
                                                  int newVal) {
                            endHour = newVal;
                            textViewEnd.setText(endHour+":00");
                        }
                    }, 23, 0, endHour);
            customTimePickerDialog.setTitle(R.string.select_end_time);
            customTimePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            customTimePickerDialog.show();
        }
    };

    /* NumberPickerDialog for sleep habit setting*/
    public class NumberPickerDialog extends AlertDialog implements DialogInterface.OnClickListener, NumberPicker.OnValueChangeListener {

        /**
         * Its bounds and value are set in the constructor and restored from saved state.
         */
        private final NumberPicker mNumberPicker;
        private final NumberPicker.OnValueChangeListener mCallback;
        /**
         * These three strings serve only as bundle keys in onSaveInstanceState and
         * onRestoreInstanceState.
         */
        private final String maxValue = "最大值";
        private final String minValue = "最小值";
        private final String currentValue = "當前值";
        /**
         * Latest values from the picker's own listener; oldVal is passed on to the callback when
         * OK is pressed.
         */
        private int oldVal;
        private int newVal;

        public NumberPickerDialog(Context context,
                                  NumberPicker.OnValueChangeListener callBack, int maxValueNumber, int minValueNumber,
                                  int currentValueNumber) {
            // Uses the platform Holo light dialog theme without an action bar, not the activity's
            // theme.
            super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
            mCallback = callBack;
            this.setIcon(0);
            Context themeContext = getContext();

            // Both buttons route to onClick below. Only the positive one acts, and the dialog
            // closes either way.
            this.setButton(BUTTON_POSITIVE, getString(R.string.ok), this);
            this.setButton(BUTTON_NEGATIVE, getString(R.string.cancel), this);

            // Inflates with the dialog's own context, so the picker layout picks up the dialog
            // theme.
            LayoutInflater inflater = (LayoutInflater) themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.view_number_picker_dialog, null);
            this.setView(view);

            mNumberPicker = (NumberPicker) view.findViewById(R.id.numberPicker);
            // Max is set before min; with the arguments 23 and 0, the range is 0 to 23.
            mNumberPicker.setMaxValue(maxValueNumber);
            mNumberPicker.setMinValue(minValueNumber);
            mNumberPicker.setValue(currentValueNumber);
            mNumberPicker.setOnValueChangedListener(this);
        }

        @Override
        public Bundle onSaveInstanceState() {
            // Saves the range and value so a recreated dialog shows the same picker state.
            Bundle state = super.onSaveInstanceState();
            state.putInt(maxValue, mNumberPicker.getMaxValue());
            state.putInt(minValue, mNumberPicker.getMinValue());
            state.putInt(currentValue, mNumberPicker.getValue());
            return state;
        }

        @Override
        public void onRestoreInstanceState(Bundle savedInstanceState) {
            super.onRestoreInstanceState(savedInstanceState);
            // Missing keys read as 0, which would give a 0 to 0 range.
            int maxValue = savedInstanceState.getInt(this.maxValue);
            int minValue = savedInstanceState.getInt(this.minValue);
            int currentValue = savedInstanceState.getInt(this.currentValue);
            mNumberPicker.setMaxValue(maxValue);
            mNumberPicker.setMinValue(minValue);
            mNumberPicker.setValue(currentValue);
        }

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // Keeps only the latest scroll; the caller is not told until OK is pressed.
            this.oldVal = oldVal;
            this.newVal = newVal;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case BUTTON_POSITIVE:
                    // report the picker's shown value, also when it was never scrolled
                    mCallback.onValueChange(mNumberPicker, oldVal, mNumberPicker.getValue());
                    break;
            }
        }

        /**
         * Returns this so the call can be chained after construction.
         */
        public NumberPickerDialog setCurrentValue(int value) {
            mNumberPicker.setValue(value);
            return this;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_habit);
        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        imageViewSet = (ImageView) findViewById(R.id.imageViewSet);
        imageViewSet.setOnClickListener(setClickListener);

        textViewStart = (TextView) findViewById(R.id.textViewStart);
        textViewEnd = (TextView) findViewById(R.id.textViewEnd);

        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        // These are the same keys the set button returns; the defaults are 21 and 9 when nothing
        // is stored.
        startHour = settings.getInt("StartSleepHour", 21);
        endHour = settings.getInt("EndSleepHour", 9);

        textViewStart.setText(startHour+":00");
        textViewEnd.setText(endHour+":00");

        // Each dialog opens at the field's current value, so a second tap starts from the last
        // confirmed hour.
        textViewStart.setOnClickListener(clickStartTime);
        textViewEnd.setOnClickListener(clickEndTime);
    }
}

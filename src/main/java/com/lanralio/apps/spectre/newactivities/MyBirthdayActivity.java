/*
 * Lets the user pick a birthday in a DatePicker and returns it to the caller. The "birthday"
 * extra, in day/month/year form, seeds the picker, which opens on today's date if that string is
 * empty or does not parse. Each date change is copied into the pickerYear, pickerMonth and
 * pickerDay fields. The next button reads those fields to build a "yyyy/MM/dd" string returned
 * with RESULT_OK. After init, the picker's inner number wheels are recoloured dark gray through
 * reflection.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.lanralio.apps.spectre.R;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MyBirthdayActivity extends AppCompatActivity {
    DatePicker datePicker;
    ImageView imageViewNext, imageViewBack;
    /**
     * These starting values are replaced in onCreate; pickerMonth is zero-based like
     * Calendar.MONTH, so 0 means January.
     */
    int pickerYear = 1990, pickerMonth = 1, pickerDay = 1;
    String birthdayStr = "";
    Calendar mCalendar = Calendar.getInstance();
    Resources system;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_birthday);
        birthdayStr = getIntent().getExtras().getString("birthday", "");
        Log.i("birthdayStr", birthdayStr);

        // A new calendar holds the current time, which stays in place when parsing fails, as it
        // does for the default empty string.
        mCalendar = new GregorianCalendar();
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        Date birthday = null;
        try {
            // Example: "05/03/1990" parses to 5 March 1990, giving pickerYear 1990, pickerMonth 2
            // and pickerDay 5.
            birthday = formatter.parse(birthdayStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (birthday != null) {
            mCalendar.setTime(birthday);
        }
        pickerYear = mCalendar.get(Calendar.YEAR);
        pickerMonth = mCalendar.get(Calendar.MONTH);
        pickerDay = mCalendar.get(Calendar.DAY_OF_MONTH);

        datePicker = (DatePicker) findViewById(R.id.datePicker);
        // The month passed to init comes from Calendar, so the zero-based value goes straight to
        // the picker without adjustment.
        datePicker.init(pickerYear, pickerMonth, pickerDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {
                pickerYear = year;
                pickerMonth = month;
                pickerDay = dayOfMonth;
                Log.d("Date", "Year=" + pickerYear + " Month=" + pickerMonth + " day=" + pickerDay);
            }
        });
        set_datepicker_text_colour();

        imageViewNext = (ImageView) findViewById(R.id.imageViewNext);
        imageViewNext.setOnClickListener(nextClickListener);

        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);
    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar nCalendar = Calendar.getInstance();
            // nCalendar keeps the current time of day, but only the date is formatted. The field
            // order differs from the input: month 2, day 5 of 1990 becomes "1990/03/05".
            nCalendar.set(pickerYear, pickerMonth, pickerDay);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
            Intent intent = new Intent();
            Bundle b = new Bundle();
            b.putString("Birthday", formatter.format(nCalendar.getTime()));
            intent.putExtras(b);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    private void set_datepicker_text_colour() {
        system= Resources.getSystem();
        // These ids are looked up by name in the framework's own resources, because the date
        // picker's inner wheels use ids from the android package.
        int day_id = system.getIdentifier("day", "id", "android");
        int month_id = system.getIdentifier("month", "id", "android");
        int year_id = system.getIdentifier("year", "id", "android");

        NumberPicker day_numberpicker = (NumberPicker) datePicker.findViewById(day_id);
        NumberPicker month_numberpicker = (NumberPicker) datePicker.findViewById(month_id);
        NumberPicker year_numberpicker = (NumberPicker) datePicker.findViewById(year_id);

        set_numberpicker_text_colour(day_numberpicker);
        set_numberpicker_text_colour(month_numberpicker);
        set_numberpicker_text_colour(year_numberpicker);
    }

    private void set_numberpicker_text_colour(NumberPicker number_picker)
    {
        final int count = number_picker.getChildCount();
        final int color_dark_gray = getResources().getColor(R.color.mec_dark_gray);
        // The field lookup, paint colour and redraw repeat for every child, so the work is the
        // same on each pass.
        for(int i = 0;i < count;i++){
            View child = number_picker.getChildAt(i);
            try{
                // The selector wheel paint is private, so it is recoloured through reflection
                Field wheelpaint_field = number_picker.getClass().getDeclaredField("mSelectorWheelPaint");
                wheelpaint_field.setAccessible(true);

                ((Paint)wheelpaint_field.get(number_picker)).setColor(color_dark_gray);
                ((EditText)child).setTextColor(color_dark_gray);
                // Redraws the picker so the changed wheel paint takes effect.
                number_picker.invalidate();
            }
            catch(NoSuchFieldException e){
                // Errors are only logged, so the picker keeps its default colours and the screen
                // still opens.
                Log.i("NumberPickerTextColor", e.toString());
            }
            catch(IllegalAccessException e){
                Log.i("NumberPickerTextColor", e.toString());
            }
            catch(IllegalArgumentException e){
                Log.i("NumberPickerTextColor", e.toString());
            }
        }
    }
}

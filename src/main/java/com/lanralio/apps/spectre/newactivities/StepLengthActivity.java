/*
 * Shows a wheel of stride lengths for the current user and returns the choice to the caller.
 * onCreate loads the stored stride and default flag from the spectre_user row whose id is kept in
 * the SPECTRE preferences, builds 172 labels, and positions the wheel from those values. Turning
 * the wheel updates stride and clears check_stride, and the set button packs both into a RESULT_OK
 * intent. Two helpers recolour the picker through reflection on its private fields.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.lang.reflect.Field;

public class StepLengthActivity extends AppCompatActivity {

    ImageView imageViewBack;
    ImageView imageViewSet;
    NumberPicker numberPicker;
    private String[] strideValues;
    /**
     * Stride in cm as shown on the wheel, equal to picker index plus 39; index 0 gives 39, which
     * the set button turns into the default case.
     */
    int stride = 100;
    /**
     * 1 means the user's default stride is in use, 0 means a stride was picked on the wheel.
     */
    int check_stride = 1;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener setClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // First picker entry means "use the default stride"
            if(stride == 39){
                // Example: moving the wheel to index 0 sets stride to 0 + 39 = 39 and check_stride
                // to 0; here that becomes check_stride 1 with stride 0, so the caller receives the
                // default flag rather than a 39 cm value.
                check_stride = 1;
                stride = 0;
            }
            Intent intent = new Intent();
            Bundle b = new Bundle();
            b.putInt("check_stride", check_stride);
            b.putInt("stride", stride);
            intent.putExtras(b);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_length);

        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        long userId = settings.getLong("USERID", 0);
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        // Columns are read by position in this select list, so changing the list shifts index 6
        // (stride) and 7 (stride_default); the code expects the user row to exist and both values
        // to be integer strings.
        Cursor cursor = db.rawQuery("select userName,gender,birth,units,height,weight,stride,stride_default from spectre_user where _id =?", new String[]{userId + ""});
        cursor.moveToFirst();
        stride = Integer.valueOf(cursor.getString(6));
        check_stride = Integer.valueOf(cursor.getString(7));
        cursor.close();
        db.close();
        dbhelper.close();


        imageViewBack=(ImageView)findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        imageViewSet=(ImageView)findViewById(R.id.imageViewSet);
        imageViewSet.setOnClickListener(setClickListener);

        numberPicker = (NumberPicker) findViewById(R.id.numberPicker);

        // Index 0 is the default label and each index i from 1 to 171 shows i + 39 cm, so the
        // wheel covers 40 to 210 cm.
        strideValues = new String[172];

        for(int i = 0; i < 172; i++){
            if(i==0)
                strideValues[i] = getString(R.string.register_stride_default);
            else
                strideValues[i] = (i+39) + getString(R.string.cm);
        }

        setNumberPickerTextColor(numberPicker, getResources().getColor(R.color.mec_dark_gray));
        setDividerColor(numberPicker, getResources().getColor(R.color.mec_light_gray));

        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(strideValues.length-1);

        // A stored custom stride s is placed at index s - 39, for example 175 cm at index 136;
        // this needs s between 40 and 210 so the index fits the 0 to 171 range.
        if(check_stride==1)
            numberPicker.setValue(0);
        else
            numberPicker.setValue(stride-39);

        // NumberPicker requires the label array to be at least as long as the value range, so the
        // 172 labels match setMaxValue(171) exactly.
        numberPicker.setDisplayedValues(strideValues);

        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                // Any wheel movement, including a move back to index 0, marks the stride as
                // custom; the set button then maps stride 39 back to the default.
                stride = newVal + 39;
                Log.i("stepLength", newVal + "" + stride);
                check_stride = 0;
            }
        });

    }

    /**
     * Recolours the private wheel paint, where the platform has it, and the input EditText through
     * reflection. Returns true only when an EditText child was found.
     */
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color) {

        boolean result = false;

        final int count = numberPicker.getChildCount();

        for(int i = 0; i < count; i++) {

            View child = numberPicker.getChildAt(i);

            // Only the first EditText child is recoloured because the loop breaks after it; a
            // picker without one is left untouched and false is returned.
            if (child instanceof EditText) {

                Field selectorWheelPaintField = null;
                try {
                    // getClass() gives the runtime class, and getDeclaredField looks only at that
                    // class; when the lookup throws, the trace is printed and only the EditText
                    // colour changes.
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
                // The redraw lets wheel items painted with the changed Paint show the new colour.
                numberPicker.invalidate();
                result = true;
                break;
            }
        }

        return result;
    }

    private void setDividerColor(NumberPicker picker, int color) {
        // Only fields declared by NumberPicker itself are scanned; if none is named
        // mSelectionDivider, the loop ends and the divider keeps its own drawable.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field field : pickerFields) {
            if (field.getName().equals("mSelectionDivider")) {
                field.setAccessible(true);
                try {
                    // The divider drawable is replaced by a plain ColorDrawable of the given
                    // colour; reflection failures are printed and the picker stays usable.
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

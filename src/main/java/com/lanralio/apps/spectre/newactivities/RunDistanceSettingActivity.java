package com.lanralio.apps.spectre.newactivities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

/**
 * Picks the run distance goal in steps of 0.5 km or mile, after the user's units. Returns the
 * picker index as "runDistance" with RESULT_OK; RunSettingActivity saves it.
 */
public class RunDistanceSettingActivity extends AppCompatActivity {

    ImageView imageViewBack, imageViewConfirm;
    NumberPicker numberPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_setting);

        long userId = getSharedPreferences("SPECTRE", MODE_PRIVATE).getLong("USERID", 0);
        int runDGoal = getSharedPreferences("SPECTRE", MODE_PRIVATE).getInt("RUNDGOAL", 9);
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select units from spectre_user where _id =?", new String[]{userId + ""});
        cursor.moveToFirst();
        // 0 shows km and any other value miles, as in RunSettingActivity.
        String unit = Integer.valueOf(cursor.getString(0)) == 0 ? "km" : "mile";
        cursor.close();
        db.close();
        dbhelper.close();

        // Index k is (k+1)*0.5: 0 -> "0.5km", 9 -> "5.0km", 89 -> "45.0km".
        String[] values = new String[90];
        for (int i = 0; i < values.length; i++) {
            values[i] = (i + 1) * 0.5 + unit;
        }
        numberPicker = (NumberPicker) findViewById(R.id.numberPicker);
        StepLengthActivity.setNumberPickerTextColor(numberPicker, getResources().getColor(R.color.mec_dark_gray));
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(values.length - 1);
        numberPicker.setValue(runDGoal);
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
                intent.putExtra("runDistance", numberPicker.getValue());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}

package com.lanralio.apps.spectre.newactivities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanralio.apps.spectre.utilities.MyDBHelper;

/**
 * Picks the run distance goal in steps of 0.5 km or mile, after the user's units. Returns the
 * picker index as "runDistance" with RESULT_OK; RunSettingActivity saves it.
 */
public class RunDistanceSettingActivity extends RunTimeSettingActivity {

    /** Index k is (k+1)*0.5: 0 -> "0.5km", 9 -> "5.0km", 89 -> "45.0km". */
    @Override
    String[] goalValues() {
        long userId = getSharedPreferences("SPECTRE", MODE_PRIVATE).getLong("USERID", 0);
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select units from spectre_user where _id =?", new String[]{userId + ""});
        cursor.moveToFirst();
        // 0 shows km and any other value miles, as in RunSettingActivity.
        String unit = Integer.valueOf(cursor.getString(0)) == 0 ? "km" : "mile";
        cursor.close();
        db.close();
        dbhelper.close();

        String[] values = new String[90];
        for (int i = 0; i < values.length; i++) {
            values[i] = (i + 1) * 0.5 + unit;
        }
        return values;
    }

    @Override
    int savedGoal() {
        return getSharedPreferences("SPECTRE", MODE_PRIVATE).getInt("RUNDGOAL", 9);
    }

    @Override
    String resultKey() {
        return "runDistance";
    }
}

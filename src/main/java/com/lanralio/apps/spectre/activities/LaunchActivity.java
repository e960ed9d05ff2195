/*
 * Decides where the app starts: the ISREGISTER flag in the SPECTRE preferences picks the home menu
 * or first-run set-up. Set-up makes sure a spectre_user row exists, then passes its _id to watch
 * selection with fromRegister set to true. The launcher finishes itself in both branches, so Back
 * from the next screen never returns to it.
 */
package com.lanralio.apps.spectre.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lanralio.apps.spectre.newactivities.FunctionActivity;
import com.lanralio.apps.spectre.newregisterActivity.SelectWatchActivity;
import com.lanralio.apps.spectre.utilities.DBConstants;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

/**
 * The launcher. A registered user goes to the home menu. On a first run a user row is made (or
 * the last one reused) with the defaults MECConnectActivity falls back to, and watch selection
 * opens for it.
 */
public class LaunchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        // The flag defaults to false, so a fresh install or cleared data always takes the set-up
        // branch.
        if (settings.getBoolean("ISREGISTER", false)) {
            startActivity(new Intent(this, FunctionActivity.class));
        } else {
            MyDBHelper dbhelper = new MyDBHelper(this);
            SQLiteDatabase db = dbhelper.getWritableDatabase();
            // Descending order puts the highest _id first, so moveToFirst reads the newest row,
            // and an empty table falls through to the insert.
            Cursor cursor = db.rawQuery("select _id from spectre_user order by _id DESC", null);
            long userId;
            if (cursor.moveToFirst()) {
                userId = cursor.getLong(0);
            } else {
                ContentValues values = new ContentValues();
                values.put(DBConstants.USER_NAME, "");
                values.put(DBConstants.USER_GENDER, "0");
                values.put(DBConstants.USER_BIRTH, "01/01/1990");
                values.put(DBConstants.USER_UNITS, "0");
                values.put(DBConstants.USER_HEIGHT, "170");
                values.put(DBConstants.USER_WEIGHT, "60");
                values.put(DBConstants.USER_STRIDE, "100");
                values.put(DBConstants.USER_STRIDE_DEFAULT, "1");
                // insert returns the new row's _id, the same kind of value the query branch reads.
                userId = db.insert(DBConstants.USER_TABLE_NAME, null, values);
            }
            // Everything is closed before the next screen starts; only the plain userId is carried
            // on.
            cursor.close();
            db.close();
            dbhelper.close();

            Intent intent = new Intent(this, SelectWatchActivity.class);
            intent.putExtra("fromRegister", true);
            intent.putExtra("userId", userId);
            startActivity(intent);
        }
        finish();
    }
}

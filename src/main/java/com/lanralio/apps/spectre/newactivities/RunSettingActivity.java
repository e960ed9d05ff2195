/*
 * Lets the user choose whether a run is aimed at a duration or a distance, and which value.
 * onCreate reads the stored mode and goal indices from the SPECTRE preferences and looks up the
 * user's unit in the spectre_user table. It then builds the label arrays that those indices point
 * into and styles the active row. Tapping a row opens a picker activity for a result, and
 * onActivityResult takes the returned index, makes that goal active and restyles both rows.
 * Nothing is stored until confirm writes the mode and both indices back; back just closes the
 * screen.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.util.Locale;

public class RunSettingActivity extends AppCompatActivity {

    ImageView imageViewBack, imageViewConfirm, imageViewRunTime, imageViewRunDistance;
    TextView textViewRundes, textViewSetRunTime, textViewSetRunTimeContent, textViewSetRunDistance, textViewSetRundistanceContent;
    RelativeLayout relativeLayoutRunTime, relativeLayoutRunDistance;

    /**
     * Labels for the 90 distance steps, 0.5 to 45.0 in steps of 0.5; the unit suffix is appended
     * only when a label is shown.
     */
    private String[] distanceValues;
    private String[] distanceValuesMile;
    /**
     * 78 duration labels, from 5 minutes to 6 hours 30 minutes in 5-minute steps, built in
     * onCreate.
     */
    private String[] timeValues;

    /**
     * 0 means the time goal is active and 1 the distance goal. runMGoal indexes timeValues
     * (0..77) and runDGoal the distance arrays (0..89). A value outside those ranges throws when
     * the labels are set.
     */
    int runM_or_runD = 0;
    int runMGoal = 5;
    int runDGoal = 9;
    /**
     * Read from the USERID preference and used only to look up the units column of the matching
     * spectre_user row.
     */
    long userId = 0;
    /**
     * 0 shows distances with a km suffix; any other value shows them with mile.
     */
    int unit = 0;

    /**
     * Closes without saving, so goal changes made on this screen are dropped.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    View.OnClickListener runTimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(RunSettingActivity.this, RunTimeSettingActivity.class);
            // Request code 666 marks a duration result in onActivityResult.
            startActivityForResult(intent, 666);
        }
    };

    View.OnClickListener runDistanceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(RunSettingActivity.this, RunDistanceSettingActivity.class);
            // Request code 777 marks a distance result in onActivityResult.
            startActivityForResult(intent, 777);
        }
    };

    View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            // Stores the mode and both indices, not the labels, under the same keys onCreate reads
            // back; each edit is committed on its own, synchronously.
            settings.edit().putInt("runM_or_runD", runM_or_runD).commit();
            settings.edit().putInt("RUNMGOAL", runMGoal).commit();
            settings.edit().putInt("RUNDGOAL", runDGoal).commit();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_setting);

        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        imageViewConfirm = (ImageView) findViewById(R.id.imageViewConfirm);
        imageViewConfirm.setOnClickListener(confirmClickListener);

        textViewRundes = (TextView) findViewById(R.id.textViewRundes);
        // Only the zh language combined with the CN country takes this branch; every other locale,
        // other Chinese ones included, uses the offsets in the else branch.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
            //simplify chinese
            Spannable content = new SpannableString(getResources().getString(R.string.setting_run_des));
            // Colours two two-character ranges. For a 20-character string these are [11,13) and
            // [8,10).
            content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.mec_circle_green)), content.length() - 9, content.length() - 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.mec_circle_green)), content.length() - 12, content.length() - 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textViewRundes.setText(content);
        }
        else
        {
            Spannable content = new SpannableString(getResources().getString(R.string.setting_run_des));
            // Colours the last eight characters and the four that end twelve from the end; for a
            // 30-character string that is [22,30) and [14,18). The string must be at least 16
            // characters long, or setSpan gets a negative start and throws.
            content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.mec_circle_green)), content.length() - 8, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.mec_circle_green)), content.length() - 16, content.length() - 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textViewRundes.setText(content);
        }

        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);

        // Defaults when nothing is stored: duration goal active, time index 5 (30 minutes) and
        // distance index 9 (5.0).
        runM_or_runD = settings.getInt("runM_or_runD", 0) ;
        runMGoal = settings.getInt("RUNMGOAL", 5);
        runDGoal = settings.getInt("RUNDGOAL", 9);
        userId = settings.getLong("USERID", 0);

        MyDBHelper dbhelper = new MyDBHelper(RunSettingActivity.this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        // The id is bound as a string argument. The cursor must hold a row: moveToFirst's result
        // is not checked, and getString throws on an empty result.
        Cursor cursor = db.rawQuery("select units from spectre_user where _id =?", new String[]{userId + ""});
        cursor.moveToFirst();
        // units is read as text and parsed, so a non-numeric value throws NumberFormatException.
        unit = Integer.valueOf(cursor.getString(0)).intValue();

        cursor.close();
        db.close();
        dbhelper.close();

        distanceValues = new String[90];
        for (int i = 0; i < 90; i++) {
            // Index i gives (i + 1) * 0.5 as a Java double string: index 0 is 0.5, index 9 is 5.0
            // and index 89 is 45.0.
            distanceValues[i] = (i + 1) * 0.5 + "";
        }

        // Holds the same values as distanceValues; only the suffix added at display time differs.
        distanceValuesMile = new String[90];
        for (int i = 0; i < 90; i++) {
            distanceValuesMile[i] = (i + 1) * 0.5 + "";
        }

        timeValues = new String[78];
        // num is the flat index across the 7 by 12 loop; i counts hours and j the 5-minute step
        // within a group of twelve.
        int num = 0;
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 12; j++) {
                // First group: indices 0 to 10 are 5 to 55 minutes, so the default index 5 is 30
                // minutes.
                if (num < 11) {
                    timeValues[num] = (j + 1) * 5 + getString(R.string.min).toLowerCase();
                } else if (num == 11) {
                    // Index 11 is 1 hour 0 minutes.
                    timeValues[num] = (i + 1) + getString(R.string.hour).toLowerCase() + "0" + getString(R.string.min).toLowerCase();
                } else if (num % 12 == 11) {
                    // The last slot of each later group of twelve is the next whole hour; for
                    // example, index 23 is 2 hours 0 minutes.
                    timeValues[num] = (i + 1) + getString(R.string.hour).toLowerCase() + "0" + getString(R.string.min).toLowerCase();
                } else {
                    // Here i already counts the full hours: index 12 (i = 1, j = 0) is 1 hour 5
                    // minutes and index 77 (i = 6, j = 5) is 6 hours 30 minutes.
                    timeValues[num] = i + getString(R.string.hour).toLowerCase() + (j + 1) * 5 + getString(R.string.min).toLowerCase();
                }

                num++;
                // Stops once index 77, the last array slot, is filled, so the final group ends at
                // 6 hours 30 minutes.
                if (num > 77)
                    break;
            }
            if (num > 77)
                break;
        }

        relativeLayoutRunTime = (RelativeLayout) findViewById(R.id.relativeLayoutRunTime);
        imageViewRunTime = (ImageView) findViewById(R.id.imageViewRunTime);
        textViewSetRunTime = (TextView) findViewById(R.id.textViewSetRunTime);
        textViewSetRunTimeContent = (TextView) findViewById(R.id.textViewSetRunTimeContent);
        relativeLayoutRunTime.setOnClickListener(runTimeClickListener);

        relativeLayoutRunDistance = (RelativeLayout) findViewById(R.id.relativeLayoutRunDistance);
        imageViewRunDistance = (ImageView) findViewById(R.id.imageViewRunDistance);
        textViewSetRunDistance = (TextView) findViewById(R.id.textViewSetRunDistance);
        textViewSetRundistanceContent = (TextView) findViewById(R.id.textViewSetRundistanceContent);
        relativeLayoutRunDistance.setOnClickListener(runDistanceClickListener);


        // Active row: white background, visible marker image and dark text; the other row is
        // grayed, with its image hidden and light text. Both labels are filled either way, so a
        // stored index outside its array throws here.
        if (runM_or_runD == 0) {
            relativeLayoutRunTime.setBackgroundColor(getResources().getColor(R.color.white));
            imageViewRunTime.setVisibility(View.VISIBLE);
            textViewSetRunTime.setTextColor(getResources().getColor(R.color.mec_dark_gray));
            textViewSetRunTimeContent.setTextColor(getResources().getColor(R.color.mec_dark_gray));

            relativeLayoutRunDistance.setBackgroundColor(getResources().getColor(R.color.mec_gray_background));
            imageViewRunDistance.setVisibility(View.INVISIBLE);
            textViewSetRunDistance.setTextColor(getResources().getColor(R.color.mec_light_gray));
            textViewSetRundistanceContent.setTextColor(getResources().getColor(R.color.mec_light_gray));

            textViewSetRunTimeContent.setText(timeValues[runMGoal]);
            if(unit == 0)
            {
                textViewSetRundistanceContent.setText(distanceValues[runDGoal] + "km");
            }
            else
            {
                textViewSetRundistanceContent.setText(distanceValuesMile[runDGoal] + "mile");
            }
        } else {
            relativeLayoutRunTime.setBackgroundColor(getResources().getColor(R.color.mec_gray_background));
            imageViewRunTime.setVisibility(View.INVISIBLE);
            textViewSetRunTime.setTextColor(getResources().getColor(R.color.mec_light_gray));
            textViewSetRunTimeContent.setTextColor(getResources().getColor(R.color.mec_light_gray));

            relativeLayoutRunDistance.setBackgroundColor(getResources().getColor(R.color.white));
            imageViewRunDistance.setVisibility(View.VISIBLE);
            textViewSetRunDistance.setTextColor(getResources().getColor(R.color.mec_dark_gray));
            textViewSetRundistanceContent.setTextColor(getResources().getColor(R.color.mec_dark_gray));

            textViewSetRunTimeContent.setText(timeValues[runMGoal]);
            if(unit == 0)
            {
                textViewSetRundistanceContent.setText(distanceValues[runDGoal] + "km");
            }
            else
            {
                textViewSetRundistanceContent.setText(distanceValuesMile[runDGoal] + "mile");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code, such as a cancelled picker, leaves the goals and styling as they
        // were.
        if (resultCode == RESULT_OK) {
            if (requestCode == 666)
            {
                // The result intent must carry extras; a missing runTime key falls back to index 5
                // (30 minutes). Picking a duration makes it the active goal.
                runMGoal = data.getExtras().getInt("runTime", 5);
                runM_or_runD = 0;

                relativeLayoutRunTime.setBackgroundColor(getResources().getColor(R.color.white));
                imageViewRunTime.setVisibility(View.VISIBLE);
                textViewSetRunTime.setTextColor(getResources().getColor(R.color.mec_dark_gray));
                textViewSetRunTimeContent.setTextColor(getResources().getColor(R.color.mec_dark_gray));

                relativeLayoutRunDistance.setBackgroundColor(getResources().getColor(R.color.mec_gray_background));
                imageViewRunDistance.setVisibility(View.INVISIBLE);
                textViewSetRunDistance.setTextColor(getResources().getColor(R.color.mec_light_gray));
                textViewSetRundistanceContent.setTextColor(getResources().getColor(R.color.mec_light_gray));

                textViewSetRunTimeContent.setText(timeValues[runMGoal]);
                // Same unit choice as in onCreate; the inactive distance row keeps showing its
                // current index.
                if(unit == 0)
                {
                    textViewSetRundistanceContent.setText(distanceValues[runDGoal] + "km");
                }
                else
                {
                    textViewSetRundistanceContent.setText(distanceValuesMile[runDGoal] + "mile");
                }
            }
            else if(requestCode == 777)
            {
                // A missing runDistance key falls back to index 5, which is 3.0, not the onCreate
                // default of 9.
                runDGoal = data.getExtras().getInt("runDistance", 5);
                runM_or_runD = 1;

                relativeLayoutRunTime.setBackgroundColor(getResources().getColor(R.color.mec_gray_background));
                imageViewRunTime.setVisibility(View.INVISIBLE);
                textViewSetRunTime.setTextColor(getResources().getColor(R.color.mec_light_gray));
                textViewSetRunTimeContent.setTextColor(getResources().getColor(R.color.mec_light_gray));

                relativeLayoutRunDistance.setBackgroundColor(getResources().getColor(R.color.white));
                imageViewRunDistance.setVisibility(View.VISIBLE);
                textViewSetRunDistance.setTextColor(getResources().getColor(R.color.mec_dark_gray));
                textViewSetRundistanceContent.setTextColor(getResources().getColor(R.color.mec_dark_gray));

                textViewSetRunTimeContent.setText(timeValues[runMGoal]);
                if(unit == 0)
                {
                    textViewSetRundistanceContent.setText(distanceValues[runDGoal] + "km");
                }
                else
                {
                    textViewSetRundistanceContent.setText(distanceValuesMile[runDGoal] + "mile");
                }
            }
        }

    }
}

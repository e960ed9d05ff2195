/*
 * Shows the time settings menu with two rows: time sync, which opens EditTimeActivity, and daily
 * alarm, which opens DailyAlarmActivity. The two row labels are reformatted so that each word sits
 * on its own line. The menu icon closes the screen.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.EditTimeActivity;

public class NewTimeSettingActivity extends AppCompatActivity {

    ImageView imageViewMenu;
    TextView textViewTimeSetting, textViewDailyAlarm;
    RelativeLayout relativeLayoutTimeSetting, relativeLayoutDailyAlarm;

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener timeSettingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The product is read from preferences on each click, but both branches start
            // EditTimeActivity with the same empty extras bundle, so the stored value does not
            // change where the click goes.
            SharedPreferences sharedPreferences = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            String product = sharedPreferences.getString("Product", "Basic");
            if (product.equals("Impulse")) {
                Intent intent = new Intent(NewTimeSettingActivity.this, EditTimeActivity.class);
                Bundle b = new Bundle();
                intent.putExtras(b);
                startActivity(intent);
            } else {
                Intent intent = new Intent(NewTimeSettingActivity.this, EditTimeActivity.class);
                Bundle b = new Bundle();
                intent.putExtras(b);
                startActivity(intent);
            }
        }
    };

    View.OnClickListener dailyAlarmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewTimeSettingActivity.this, DailyAlarmActivity.class);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_time_setting);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        textViewTimeSetting = (TextView) findViewById(R.id.textViewTimeSetting);
        textViewDailyAlarm = (TextView) findViewById(R.id.textViewDailyAlarm);

        // Every space becomes a line break, so a two-word label such as "Time Sync" displays as
        // "Time" over "Sync".
        String timeSettingString = getString(R.string.time_setting_title_time_sync);
        textViewTimeSetting.setText(timeSettingString.replace(" ", "\n"));

        // The same word-per-line treatment is applied to the daily alarm label.
        String dailyAlarmString = getString(R.string.notification_daily_alarm);
        textViewDailyAlarm.setText(dailyAlarmString.replace(" ", "\n"));

        relativeLayoutTimeSetting = (RelativeLayout) findViewById(R.id.relativeLayoutTimeSetting);
        relativeLayoutTimeSetting.setOnClickListener(timeSettingClickListener);

        relativeLayoutDailyAlarm = (RelativeLayout) findViewById(R.id.relativeLayoutDailyAlarm);
        relativeLayoutDailyAlarm.setOnClickListener(dailyAlarmClickListener);
    }
}

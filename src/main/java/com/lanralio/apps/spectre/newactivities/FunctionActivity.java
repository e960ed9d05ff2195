package com.lanralio.apps.spectre.newactivities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanralio.apps.spectre.R;

/**
 * The home menu. Opened as home it starts the screen of the row tapped. The step, run and sleep
 * screens open it for a result (request 777): their rows then return "choose" instead. Back
 * cancels.
 */
public class FunctionActivity extends AppCompatActivity {

    RelativeLayout relativeLayoutSetting, relativeLayoutProfile, relativeLayoutTime, relativeLayoutHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function);

        relativeLayoutSetting = (RelativeLayout) findViewById(R.id.relativeLayoutSetting);
        relativeLayoutSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FunctionActivity.this, NewSettingActivity2.class));
            }
        });
        relativeLayoutProfile = (RelativeLayout) findViewById(R.id.relativeLayoutProfile);
        relativeLayoutProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FunctionActivity.this, MyProfileActivity.class));
            }
        });

        relativeLayoutTime = (RelativeLayout) findViewById(R.id.relativeLayoutTime);
        relativeLayoutTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FunctionActivity.this, NewTimeSettingActivity.class));
            }
        });

        relativeLayoutHelp = (RelativeLayout) findViewById(R.id.relativeLayoutHelp);
        relativeLayoutHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FunctionActivity.this, NewHelpActivity.class));
            }
        });
    }
}

/*
 * Offers three watch models to pick from. A tap on any of them saves the model name under
 * "ProductC", then starts MECConnectActivity with a copy of this screen's extras. The back arrow
 * only closes the screen.
 */
package com.lanralio.apps.spectre.newregisterActivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanralio.apps.spectre.R;

/**
 * Picks the watch model to pair. The choice is stored as "ProductC", which MECConnectActivity
 * reads; this screen's extras are passed on unchanged and it stays on the back stack.
 */
public class SelectWatchActivity extends AppCompatActivity {

    ImageView imageViewBack;
    RelativeLayout relativeLayoutBasic, relativeLayoutRevolution, relativeLayoutImpulse;

    View.OnClickListener modelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any view that is neither the Revolution nor the Impulse layout maps to "Basic".
            String product = v == relativeLayoutRevolution ? "Revolution" : v == relativeLayoutImpulse ? "Impulse" : "Basic";
            // commit writes at once, so the value is in place before the next screen starts.
            getSharedPreferences("SPECTRE", MODE_PRIVATE).edit().putString("ProductC", product).commit();
            Intent intent = new Intent(SelectWatchActivity.this, MECConnectActivity.class);
            // All extras of the intent that opened this screen are copied onto the new one.
            intent.putExtras(getIntent());
            // No finish here, so back from the connect screen returns to this list.
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_watch);

        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        relativeLayoutBasic = (RelativeLayout) findViewById(R.id.relativeLayoutBasic);
        relativeLayoutRevolution = (RelativeLayout) findViewById(R.id.relativeLayoutRevolution);
        relativeLayoutImpulse = (RelativeLayout) findViewById(R.id.relativeLayoutImpulse);
        relativeLayoutBasic.setOnClickListener(modelClickListener);
        relativeLayoutRevolution.setOnClickListener(modelClickListener);
        relativeLayoutImpulse.setOnClickListener(modelClickListener);
    }
}

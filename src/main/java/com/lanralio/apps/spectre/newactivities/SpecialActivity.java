/*
 * Lets the user pick one of two modes, stored in special as 0 for the left, step-based option and
 * 1 for the right, time-based option, and hands the choice back to the activity that started this
 * screen. onCreate reads the starting mode from the launch intent and paints the matching state,
 * the two text tabs repaint it on each tap, and the set button returns special in a result intent.
 * The back image closes the screen without setting a result, while the system back key needs two
 * presses within three seconds and then sends the whole task to the background.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;

public class SpecialActivity extends AppCompatActivity {

    ImageView imageViewBack;
    ImageView imageViewSet;
    TextView textViewKG;
    TextView textViewLB;
    RelativeLayout relativeLayoutWeight;
    ImageView imageViewP;
    TextView textViewDes;
    TextView textViewS;

    /**
     * Only 0 selects the step layout; onCreate treats any other value from the intent as the time
     * layout but keeps that value unchanged until a tab is tapped.
     */
    int special = 0;

    View.OnClickListener kgClick = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // Step mode uses the left-highlighted background, white text on the KG tab and a
            // visible textViewS; these steps mirror the special == 0 branch in onCreate, so a
            // visual change must be made in both places.
            special = 0;
            relativeLayoutWeight.setBackgroundDrawable(getResources().getDrawable(R.drawable.set_unit_left));
            textViewKG.setTextColor(getResources().getColor(R.color.white));
            textViewLB.setTextColor(getResources().getColor(R.color.mec_light_gray));
            textViewS.setVisibility(View.VISIBLE);
            imageViewP.setImageDrawable(getResources().getDrawable(R.drawable.special_step_icon2));
            textViewDes.setText(getString(R.string.step_indication_des));
        }
    };

    View.OnClickListener lbClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            special = 1;
            // INVISIBLE rather than GONE keeps textViewS's space, so the layout does not shift
            // when switching tabs.
            textViewS.setVisibility(View.INVISIBLE);
            relativeLayoutWeight.setBackgroundDrawable(getResources().getDrawable(R.drawable.set_unit_right));
            textViewKG.setTextColor(getResources().getColor(R.color.mec_light_gray));
            textViewLB.setTextColor(getResources().getColor(R.color.white));
            imageViewP.setImageDrawable(getResources().getDrawable(R.drawable.special_time_icon));
            textViewDes.setText(getString(R.string.time_indication_des));
        }
    };

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener setClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The result carries only the "special" int, which the caller reads from the returned
            // extras after RESULT_OK.
            Intent intent = new Intent();
            Bundle b = new Bundle();
            b.putInt("special", special);
            intent.putExtras(b);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special);

        imageViewBack=(ImageView)findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry an extras bundle here; if it lacks the "special" key,
        // the field's initial 0 is the fallback and the screen opens in step mode.
        special =  bundle.getInt("special", special);

        imageViewSet=(ImageView)findViewById(R.id.imageViewSet);
        imageViewSet.setOnClickListener(setClickListener);

        relativeLayoutWeight=(RelativeLayout)findViewById(R.id.relativeLayoutWeight);

        textViewKG=(TextView)findViewById(R.id.textViewKG);
        textViewLB=(TextView)findViewById(R.id.textViewLB);
        imageViewP=(ImageView)findViewById(R.id.imageViewP);
        textViewDes=(TextView)findViewById(R.id.textViewDes);

        textViewKG.setOnClickListener(kgClick);
        textViewLB.setOnClickListener(lbClick);
        textViewS=(TextView)findViewById(R.id.textViewS);

        if(special==0){
            relativeLayoutWeight.setBackgroundDrawable(getResources().getDrawable(R.drawable.set_unit_left));
            textViewKG.setTextColor(getResources().getColor(R.color.white));
            textViewLB.setTextColor(getResources().getColor(R.color.mec_light_gray));
            textViewS.setVisibility(View.VISIBLE);
            imageViewP.setImageDrawable(getResources().getDrawable(R.drawable.special_step_icon2));
            textViewDes.setText(getString(R.string.step_indication_des));
        }else{
            relativeLayoutWeight.setBackgroundDrawable(getResources().getDrawable(R.drawable.set_unit_right));
            textViewKG.setTextColor(getResources().getColor(R.color.mec_light_gray));
            textViewLB.setTextColor(getResources().getColor(R.color.white));
            textViewS.setVisibility(View.INVISIBLE);
            imageViewP.setImageDrawable(getResources().getDrawable(R.drawable.special_time_icon));
            textViewDes.setText(getString(R.string.time_indication_des));
        }
    }

    /**
     * Set by the first back press and cleared by a delayed task 3000 ms later; a second press
     * while it is true backgrounds the task.
     */
    private boolean exit = false;

    @Override
    public void onBackPressed() {
        if (exit) {
            // moveTaskToBack(true) keeps the activity alive behind other apps instead of finishing
            // it.
            moveTaskToBack(true);
        } else {
            Toast.makeText(this, R.string.press_back, Toast.LENGTH_SHORT).show();
            exit = true;
            // This Handler is bound to the current thread's looper, the UI thread in
            // onBackPressed, so the reset runs there; a press after the window closes starts the
            // cycle again with another toast.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3000);
        }
    }
}

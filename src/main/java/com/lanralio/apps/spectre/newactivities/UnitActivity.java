/*
 * Shows a two-sided unit switch and returns the side picked. The incoming "unit" extra picks the
 * starting side. A tap on either label repaints the switch through showUnit, and the set button
 * returns the current value. paintSwitch is static so that MyHeightActivity can paint its own
 * switch the same way.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;

/**
 * Lets the user pick the units, 0 for kg / cm (left) or 1 for lbs / feet (right). Reads the
 * "unit" extra and returns the choice as "unit" with RESULT_OK; back returns nothing.
 */
public class UnitActivity extends AppCompatActivity {

    ImageView imageViewBack;
    ImageView imageViewSet;
    TextView textViewKG;
    TextView textViewLB;
    RelativeLayout relativeLayoutUnit;
    /**
     * Taps only ever set this to 0 or 1. The incoming extra is stored as given.
     */
    int unit = 0;

    View.OnClickListener kgClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showUnit(0);
        }
    };

    View.OnClickListener lbClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showUnit(1);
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
            Intent intent = new Intent();
            Bundle b = new Bundle();
            // The unit is returned even if the user did not change it.
            b.putInt("unit", unit);
            intent.putExtras(b);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit);

        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);
        imageViewSet = (ImageView) findViewById(R.id.imageViewSet);
        imageViewSet.setOnClickListener(setClickListener);

        relativeLayoutUnit = (RelativeLayout) findViewById(R.id.relativeLayoutUnit);
        textViewKG = (TextView) findViewById(R.id.textViewKG);
        textViewLB = (TextView) findViewById(R.id.textViewLB);
        textViewKG.setOnClickListener(kgClick);
        textViewLB.setOnClickListener(lbClick);

        // When the extra is missing, the default 0 selects the metric side.
        showUnit(getIntent().getIntExtra("unit", unit));
    }

    void showUnit(int newUnit) {
        // The field is set before painting so the value returned by set always matches the side
        // drawn.
        unit = newUnit;
        paintSwitch(relativeLayoutUnit, textViewKG, textViewLB, unit);
    }

    /** The chosen side (0 metric, 1 imperial) gets the dark half of the switch and white text. */
    static void paintSwitch(RelativeLayout unitSwitch, TextView metric, TextView imperial, int unit) {
        Resources res = unitSwitch.getResources();
        // Only 0 paints the left side; any other value paints the right side, as in the text
        // colours below.
        unitSwitch.setBackgroundDrawable(res.getDrawable(unit == 0 ? R.drawable.set_unit_left : R.drawable.set_unit_right));
        metric.setTextColor(res.getColor(unit == 0 ? R.color.white : R.color.mec_light_gray));
        imperial.setTextColor(res.getColor(unit == 0 ? R.color.mec_light_gray : R.color.white));
    }
}

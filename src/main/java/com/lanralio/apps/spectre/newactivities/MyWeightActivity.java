package com.lanralio.apps.spectre.newactivities;

import com.lanralio.apps.spectre.R;

/**
 * Picks the weight in kg or in lbs as MyHeightActivity picks the height. Reads "Unit", "weight"
 * (kg) and "weightF" (lbs); returns "unit", "weight" and "weightF" with RESULT_OK, the one not
 * picked converted from the one picked.
 */
public class MyWeightActivity extends MyHeightActivity {

    {
        key = "weight";
        layout = R.layout.activity_my_weight;
        value = 60;
        valueF = 132;
        first = 20;
        count = 181;
        firstF = 44;
        countF = 397;
    }

    @Override
    String label(int value) {
        return value + getString(unit == 0 ? R.string.kg : R.string.lbs);
    }

    /** 1 kg = 2.2 lbs, kg to lbs truncated as MyProfileActivity shows them. */
    @Override
    int toImperial(int kg) {
        return (int) (kg * 2.2);
    }

    @Override
    int toMetric(int lbs) {
        return (int) Math.round(lbs / 2.2);
    }
}

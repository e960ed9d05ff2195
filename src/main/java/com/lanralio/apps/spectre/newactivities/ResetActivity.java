/*
 * Shows the reset screen: a watch image matched to the stored product, a description whose closing
 * characters are highlighted, and a reset button. The reset button opens EditTimeActivity with a
 * fromReset flag. onCreate reads the caller's fromReset extra and the product from the SPECTRE
 * preferences before it picks the image and the highlight range.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.EditTimeActivity;

import java.util.Locale;

public class ResetActivity extends AppCompatActivity {

    ImageView imageViewBack, imageViewReset, imageViewWatch;
    /**
     * Set from the launching intent in onCreate; false unless the caller passed fromReset as true.
     */
    boolean fromReset = false;
    TextView textViewDes;
    String product = "";

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * For every product value, both branches open EditTimeActivity with fromReset set to true.
     */
    View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!product.equals("Impulse")) {
                Intent intent = new Intent(ResetActivity.this, EditTimeActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("fromReset", true);
                intent.putExtras(b);
                startActivity(intent);
            } else {
                Intent intent = new Intent(ResetActivity.this, EditTimeActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("fromReset", true);
                intent.putExtras(b);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset);

        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        imageViewReset = (ImageView) findViewById(R.id.imageViewReset);
        imageViewReset.setOnClickListener(resetClickListener);

        // getExtras() is dereferenced directly, so callers must attach an extras bundle, as
        // NewHelpActivity does. The default false covers a bundle that lacks the key.
        fromReset = getIntent().getExtras().getBoolean("fromReset", false);

        textViewDes = (TextView) findViewById(R.id.textViewDes);

        SharedPreferences sharedPreferences = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        product = sharedPreferences.getString("Product", "Basic");

        imageViewWatch = (ImageView) findViewById(R.id.imageViewWatch);
        // Only Revolution and Impulse swap the image; any other product, including the default
        // "Basic", keeps the drawable set in the layout.
        if (product.equals("Revolution")) {
            imageViewWatch.setImageDrawable(getResources().getDrawable(R.drawable.revolution_connect_now02));
        } else if (product.equals("Impulse")) {
            imageViewWatch.setImageDrawable(getResources().getDrawable(R.drawable.impulse_connect_now02));
        }

        // Simplified Chinese (zh-CN) highlights the two characters from length-10 up to length-8.
        // Example: a 40-character string colours indexes 30 and 31. Every other locale highlights
        // the last five characters, indexes 35 to 39. The string must be at least 10 or 5
        // characters long, or setSpan throws.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
            Spannable spannable = new SpannableString(getResources().getString(R.string.reset_des));
            // The exclusive-exclusive flags keep text inserted at either edge of the range from
            // taking on the white-on-dark-gray colours.
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), spannable.length()-10, spannable.length()-8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.mec_dark_gray)), spannable.length()-10, spannable.length()-8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textViewDes.setText(spannable);
        } else {
            Spannable spannable = new SpannableString(getResources().getString(R.string.reset_des));
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), spannable.length()-5, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.mec_dark_gray)), spannable.length()-5, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textViewDes.setText(spannable);
        }
    }
}

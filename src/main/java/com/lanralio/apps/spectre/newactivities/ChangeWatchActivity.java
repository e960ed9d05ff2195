/*
 * Shows a help screen that explains how to change the watch. The end of its description is
 * highlighted white on dark gray, and the highlighted range is chosen from the default locale
 * before the text is set. The "fromHelp1" extra is read from the launching intent into a field
 * when the screen is created. The back button closes the screen, and the change button opens
 * SelectWatchActivity with "fromHelp1" set to true.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Intent;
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
import com.lanralio.apps.spectre.newregisterActivity.SelectWatchActivity;

import java.util.Locale;

public class ChangeWatchActivity extends AppCompatActivity {
    TextView textView;
    ImageView imageViewBack, imageViewChange;
    /**
     * Holds the launching intent's "fromHelp1" extra, or false when the bundle lacks that key.
     */
    boolean fromHelp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_watch);

        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);
        imageViewChange = (ImageView) findViewById(R.id.imageViewChange);
        imageViewChange.setOnClickListener(changeClickListener);

        textView = (TextView) findViewById(R.id.textView);
        fromHelp = getIntent().getExtras().getBoolean("fromHelp1", false);

        // Highlight the trailing words of the description; their length depends on the locale
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry()
                .equalsIgnoreCase("cn")) {
            // For zh-CN the span runs from length-6 to length-2, so the last two characters stay
            // plain; in a 20-character string it covers indices 14 to 17.
            Spannable word = new SpannableString(getResources()
                    .getString(R.string.change_watch_des3));
            // The foreground and background spans share one range, so the highlighted words read
            // as white text on a dark-gray block.
            word.setSpan(new ForegroundColorSpan(getResources().getColor(R.color
                    .white)), word.length() - 6, word.length() - 2,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            word.setSpan(new BackgroundColorSpan(getResources().getColor(R.color
                    .mec_dark_gray)), word.length() - 6, word.length() - 2,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            textView.setText(word);
        } else {
            // In any other locale the last 12 characters are styled; in a 30-character string that
            // is indices 18 through 29.
            Spannable word = new SpannableString(getResources()
                    .getString(R.string.change_watch_des3));
            word.setSpan(new ForegroundColorSpan(getResources().getColor(R.color
                    .white)), word.length() - 12, word.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            word.setSpan(new BackgroundColorSpan(getResources().getColor(R.color
                    .mec_dark_gray)), word.length() - 12, word.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            textView.setText(word);
        }
    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener changeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Starts the watch selection on top of this screen without finishing it, so this
            // screen stays on the back stack.
            Intent intent = new Intent(ChangeWatchActivity.this, SelectWatchActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromHelp1", true);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };
}

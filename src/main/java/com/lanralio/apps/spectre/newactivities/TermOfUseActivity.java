/*
 * Shows the terms of use with their HTML markup rendered, and closes when the back image is
 * tapped.
 */
package com.lanralio.apps.spectre.newactivities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;

public class TermOfUseActivity extends AppCompatActivity {

    ImageView imageViewBack;
    TextView textViewDes;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_term_of_use);

        imageViewBack=(ImageView)findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        textViewDes=(TextView)findViewById(R.id.textViewDes);
        // Html.fromHtml turns the string resource's markup into styled text; no movement method is
        // set, so any links in it are shown but not clickable.
        textViewDes.setText(Html.fromHtml(getString(R.string.terms_of_use)));
    }
}

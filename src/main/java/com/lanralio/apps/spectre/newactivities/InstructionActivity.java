/*
 * Shows an instruction screen with three image buttons. Back finishes the screen, and the other
 * two each pass a fixed web address to whatever app handles ACTION_VIEW: one opens a PDF manual,
 * the other a download page.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.lanralio.apps.spectre.R;

public class InstructionActivity extends AppCompatActivity {
    ImageView imageViewBack, imageViewPdf, imageViewDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);

        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        imageViewDownload = (ImageView) findViewById(R.id.imageViewDownload);
        imageViewDownload.setOnClickListener(downloadClickListener);

        imageViewPdf = (ImageView) findViewById(R.id.imageViewPdf);
        imageViewPdf.setOnClickListener(pdfClickListener);
    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener pdfClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The PDF opens in an external app that the system chooses through ACTION_VIEW, not
            // inside this activity, which stays on the back stack.
            Uri uri = Uri.parse("http://www.vendor.example/site/files/solo.pdf");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    };

    View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Like the PDF button, this leaves the app for a browser and leaves this screen open
            // beneath it.
            Uri uri = Uri.parse("http://www.vendor.example/download/");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    };
}

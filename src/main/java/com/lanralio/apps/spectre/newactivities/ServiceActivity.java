/*
 * Shows a greeting with a user's name, plus two links: a feedback email and a website. onCreate
 * reads the name from the spectre_user row with the highest _id, then wires the back, feedback and
 * website images to their listeners.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

public class ServiceActivity extends AppCompatActivity {

    long userId = 0;
    ImageView imageViewBack, imageViewFeedback, imageViewWebsite;
    TextView textViewHi;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener feedbackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // ACTION_SEND with the contact address as the only recipient and an empty subject and
            // body.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ getString(R.string.contact_email_europe) });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            // Replaces the text/plain type set above, so message/rfc822 is the type the chooser
            // matches apps against.
            emailIntent.setType("message/rfc822");

            try {
                // An ActivityNotFoundException from starting the chooser is turned into a short
                // toast.
                startActivity(Intent.createChooser(emailIntent,
                        getString(R.string.send_email)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(ServiceActivity.this, getString(R.string.cant_send_email),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    View.OnClickListener websiteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String url = "http://www.vendor-site.example";
            // Opens the address in whichever app handles ACTION_VIEW for it.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);
        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        userId = settings.getLong("USERID", 0);
        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        textViewHi = (TextView) findViewById(R.id.textViewHi);
        SQLiteDatabase db;
        MyDBHelper dbhelper = new MyDBHelper(ServiceActivity.this);
        db = dbhelper.getReadableDatabase();
        // Takes the newest row by _id rather than the row matching userId. The table must not be
        // empty, because moveToFirst's result is not checked.
        Cursor c = db.rawQuery("select userName from spectre_user order by _id DESC", null);
        c.moveToFirst();
        String userName = c.getString(0);
        // The name is already held in a String, so closing the database, helper and cursor here
        // does not affect it.
        db.close();
        dbhelper.close();
        c.close();

        // Commas in the stored name become spaces, so "A,B" is shown as "A B".
        textViewHi.setText(getString(R.string.connect_hi) + " "+ userName.replace(","," "));
        imageViewFeedback = (ImageView) findViewById(R.id.imageViewFeedback);
        imageViewWebsite = (ImageView) findViewById(R.id.imageViewWebsite);
        imageViewFeedback.setOnClickListener(feedbackClickListener);
        imageViewWebsite.setOnClickListener(websiteListener);
    }
}

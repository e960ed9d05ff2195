/*
 * Shows the help menu and routes each row to its own screen. onCreate binds the rows to click
 * listeners and loads the stored product name into a field. The firmware row reads that field
 * together with a freshly read watch version to choose between the finished-firmware screen and
 * the Revolution update screen. Back presses use a flag that a delayed Handler task clears again
 * after three seconds.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.update.DfuActivityREV;

/**
 * Help menu screen. Each row opens its own screen (privacy the terms page, which holds the privacy
 * statement), the menu icon closes this one, and back needs two presses to send the task to the
 * background.
 */
public class NewHelpActivity extends AppCompatActivity {

    ImageView imageViewMenu;
    RelativeLayout relativeLayoutService, relativeLayoutInstruction, relativeLayoutFirmware,
            relativeLayoutChange, relativeLayoutReset, relativeLayoutTerms, relativeLayoutPrivacy;
    /**
     * Product name from the SPECTRE preferences, set at the end of onCreate. Clicks run on the
     * main thread only after onCreate returns, so fwClickListener always sees the loaded value
     * rather than this empty start value.
     */
    String product = "";
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    View.OnClickListener serviceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewHelpActivity.this, ServiceActivity.class);
            startActivity(intent);
        }
    };
    View.OnClickListener instructionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewHelpActivity.this, InstructionActivity.class);
            startActivity(intent);
        }
    };
    /**
     * Opens ChangeWatchActivity with the boolean extra fromHelp1 set to true, which the other
     * screen can read from its intent extras.
     */
    View.OnClickListener changeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewHelpActivity.this, ChangeWatchActivity.class);
            Bundle b = new Bundle();
            b.putBoolean("fromHelp1", true);
            intent.putExtras(b);
            startActivity(intent);
        }
    };
    /**
     * ResetActivity reads fromReset with getExtras() in its onCreate, so this screen always
     * supplies an extras bundle when it opens ResetActivity.
     */
    View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewHelpActivity.this, ResetActivity.class);
            Bundle b = new Bundle();
            b.putBoolean("fromReset", true);
            intent.putExtras(b);
            startActivity(intent);
        }
    };
    /**
     * Picks the firmware screen from two values: the product loaded in onCreate and the watch
     * version read from preferences at click time, so a version saved after this screen opened is
     * still seen.
     */
    View.OnClickListener fwClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences sharedPreferences = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            // With no stored version the default matches the case-insensitive test below, so a
            // Revolution without a saved version goes to FirmwareDoneActivity.
            String watchVersion = sharedPreferences.getString("watchversion", "SOLO-V03B");
            // Example: product "Revolution" with stored "solo-v03b" lowercases to a match and
            // opens FirmwareDoneActivity; any other version opens DfuActivityREV; products other
            // than Revolution, including the default "Basic", always open FirmwareDoneActivity.
            if (product.equals("Revolution")) {
                if (watchVersion.toLowerCase().equals("SOLO-V03B".toLowerCase())
                        || watchVersion.toLowerCase().equals("SOLO-V03B".toLowerCase())) {
                    Intent intent = new Intent(NewHelpActivity.this, FirmwareDoneActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(NewHelpActivity.this, DfuActivityREV.class);
                    startActivity(intent);
                }
            } else {
                Intent intent = new Intent(NewHelpActivity.this, FirmwareDoneActivity.class);
                startActivity(intent);
            }
        }
    };
    View.OnClickListener termsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewHelpActivity.this, TermOfUseActivity.class);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_help);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        relativeLayoutService = (RelativeLayout) findViewById(R.id.relativeLayoutService);
        relativeLayoutInstruction = (RelativeLayout) findViewById(R.id.relativeLayoutInstruction);
        relativeLayoutFirmware = (RelativeLayout) findViewById(R.id.relativeLayoutFirmware);
        relativeLayoutChange = (RelativeLayout) findViewById(R.id.relativeLayoutChange);
        relativeLayoutReset = (RelativeLayout) findViewById(R.id.relativeLayoutReset);
        relativeLayoutTerms = (RelativeLayout) findViewById(R.id.relativeLayoutTerms);
        relativeLayoutPrivacy = (RelativeLayout) findViewById(R.id.relativeLayoutPrivacy);

        relativeLayoutService.setOnClickListener(serviceClickListener);
        relativeLayoutInstruction.setOnClickListener(instructionClickListener);
        relativeLayoutFirmware.setOnClickListener(fwClickListener);
        relativeLayoutChange.setOnClickListener(changeClickListener);
        relativeLayoutReset.setOnClickListener(resetClickListener);
        relativeLayoutTerms.setOnClickListener(termsClickListener);
        relativeLayoutPrivacy.setOnClickListener(termsClickListener);

        // Read after every listener is attached; the default "Basic" applies when no product has
        // been stored.
        SharedPreferences sharedPreferences = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        product = sharedPreferences.getString("Product", "Basic");
    }

    /**
     * True for three seconds after the first back press; while it is true, the next press sends
     * the task to the background.
     */
    private boolean exit = false;

    @Override
    public void onBackPressed() {
        if (exit) {
            // moveTaskToBack(true) moves the whole task behind other apps even if this activity is
            // not its root, and keeps this activity alive rather than finishing it.
            moveTaskToBack(true);
        } else {
            Toast.makeText(NewHelpActivity.this, R.string.press_back, Toast.LENGTH_SHORT).show();
            exit = true;
            // The Handler is created on the main thread, so the reset runs there and never races
            // the flag with onBackPressed. Each first press posts its own reset, and none is
            // cancelled.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);
        }
    }
}

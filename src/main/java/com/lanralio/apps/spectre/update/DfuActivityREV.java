/*
 * Runs a firmware update over the DFU library. A progress listener is registered in onCreate and
 * unregistered in onDestroy. The update button reads the watch's MAC from the database, drops the
 * app's connection and starts the DFU service. The listener's callbacks move the progress bar. On
 * completion they store the new version and hand over to EditTimeActivity; on error they show the
 * button again. The updating flag, set on start and cleared on error, holds back navigation while
 * the update runs.
 */
package com.lanralio.apps.spectre.update;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.EditTimeActivity;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Updates a Revolution watch to firmware SOLO-V03B. The update button drops the app's own link to
 * the stored watch and sends it the firmware package (res/raw/firmware_solo_v03b), showing the
 * progress. When it is done the hand-setting screen opens with "fromDFU" (it waits for the watch
 * to restart) and this screen closes. Back is ignored while the update runs.
 */
public class DfuActivityREV extends AppCompatActivity {

    /**
     * This value is saved as "watchversion" on success and is shown as the target version in the
     * description.
     */
    static final String FIRMWARE_VERSION = "SOLO-V03B";

    ImageView imageViewBack;
    Button buttonUpdate;
    TextView textViewDes, textViewProgress;
    ProgressBar progressBar;
    /**
     * Set when the update starts and cleared only by onError. On completion the screen closes
     * instead.
     */
    boolean updating = false;

    DfuProgressListenerAdapter dfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            // The percent from the library goes straight to the bar and the text.
            progressBar.setProgress(percent);
            textViewProgress.setText(percent + "%");
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            Log.i("DfuActivityREV", "done " + deviceAddress);
            // commit saves the new version before the next screen opens, so the next visit here
            // shows it as the current version.
            getSharedPreferences("SPECTRE", MODE_PRIVATE).edit().putString("watchversion", FIRMWARE_VERSION).commit();
            Intent intent = new Intent(DfuActivityREV.this, EditTimeActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromDFU", true);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            Log.i("DfuActivityREV", "error " + error + " " + message);
            // Clearing the flag lets back work again, and the button comes back for a retry.
            updating = false;
            textViewProgress.setText(R.string.dfu_failed);
            buttonUpdate.setVisibility(View.VISIBLE);
        }
    };

    View.OnClickListener updateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The stored watch: the user's row names its device row, which holds the MAC.
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            long userId = settings.getLong("USERID", 0);
            MyDBHelper dbhelper = new MyDBHelper(DfuActivityREV.this);
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            // The inner select finds the device id of the user's row, and the outer select reads
            // that device's MAC.
            Cursor cursor = db.rawQuery("select deviceMac from spectre_device where _id = (select userDeviceId from spectre_user where _id = ?)",
                    new String[]{"" + userId});
            cursor.moveToFirst();
            String deviceMac = cursor.getString(0);
            cursor.close();
            db.close();
            dbhelper.close();

            // The display is reset before each start, so a retry begins again from 0%.
            updating = true;
            buttonUpdate.setVisibility(View.INVISIBLE);
            progressBar.setProgress(0);
            textViewProgress.setText("0%");
            // The app's own connection is dropped before the DFU service is started on the same
            // MAC.
            FreebeeManager.getInstance(DfuActivityREV.this).disconnectDevice();
            // The firmware package is given as a raw resource id, and the service is started from
            // this activity.
            new DfuServiceInitiator(deviceMac).setZip(R.raw.firmware_solo_v03b).start(DfuActivityREV.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu_rev);

        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow goes through onBackPressed so that it is also held back while
                // updating.
                onBackPressed();
            }
        });
        buttonUpdate = (Button) findViewById(R.id.buttonUpdate);
        buttonUpdate.setOnClickListener(updateClickListener);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        textViewProgress = (TextView) findViewById(R.id.textViewProgress);

        String watchVersion = getSharedPreferences("SPECTRE", MODE_PRIVATE).getString("watchversion", "");
        textViewDes = (TextView) findViewById(R.id.textViewDes);
        // The description is filled with the stored version, empty if none is saved, and the
        // target version.
        textViewDes.setText(getString(R.string.dfu_des, watchVersion, FIRMWARE_VERSION));

        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so callbacks stop reaching this screen once it is
        // gone.
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!updating) {
            super.onBackPressed();
        }
    }
}

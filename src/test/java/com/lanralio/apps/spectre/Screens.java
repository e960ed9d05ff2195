package com.lanralio.apps.spectre;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.NumberPicker;

import com.lanralio.apps.spectre.utilities.MyDBHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** What the host does for the tests and the start class: start the screens the app asks for, run its looper. */
public final class Screens {

    private Screens() {
    }

    /** Starts, as Android would, the activity that {@code from} started last. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started by " + from, intent != null);
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static <T extends Activity> T start(Class<T> c, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), c);
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** Picks an hour in the dialog that a start or end field opens: the picker's shown value goes back on OK. */
    public static void pickHour(Activity a, int field, int hour) {
        a.findViewById(field).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(hour);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, in real time for the app's own timers and threads, until done. */
    public static void waitFor(BooleanSupplier done, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A registered user paired to the watch of that model at that address, as pairing leaves them. Returns the user id. */
    public static long paired(String model, String mac) {
        SQLiteDatabase db = new MyDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues device = new ContentValues();
        device.put("deviceMac", mac);
        device.put("deviceName", "FB-" + model.charAt(0) + " 01");
        long deviceId = db.insert("spectre_device", null, device);
        ContentValues user = new ContentValues();
        user.put("userDeviceId", deviceId + "");
        user.put("userName", "Ann,Lee");
        user.put("gender", "1");
        user.put("birth", "05/03/1990");
        user.put("units", "0");
        user.put("height", "170");
        user.put("weight", "60");
        user.put("stride", "100");
        user.put("stride_default", "1");
        long userId = db.insert("spectre_user", null, user);
        RuntimeEnvironment.getApplication().getSharedPreferences("SPECTRE", 0).edit().putBoolean("ISREGISTER", true)
                .putLong("USERID", userId).putString("Product", model).putString("watchversion", "SOLO-V03B").commit();
        return userId;
    }
}

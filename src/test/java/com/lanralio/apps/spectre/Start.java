/*
 * Builds LaunchActivity, then uses Screens.start to build each activity the last shown screen
 * started, until a screen starts nothing. Once the looper settles, that final screen's decor view
 * is drawn into an ARGB bitmap and saved as a PNG.
 */
package com.lanralio.apps.spectre;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.lanralio.apps.spectre.activities.LaunchActivity;
import com.lanralio.apps.spectre.sim.SimulatedWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app from its launcher under Robolectric, with a simulated watch in range, and writes
 * the screen it shows to target/start.png. Run with {@code mvn test-compile surefire:test@start}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // The simulated Bluetooth layer is installed before any activity is built, and the added
        // watch is in range from the start.
        SimulatedWatch.install();
        SimulatedWatch.add("Revolution", "FB-R 01", "C0:FF:EE:00:00:02");

        Activity shown = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // getNextStartedActivity hands each started intent back only once, so the loop ends at the
        // first screen that starts nothing.
        for (Intent next; (next = shadowOf(shown).getNextStartedActivity()) != null; ) {
            shown = Screens.start(next);
        }
        shadowOf(Looper.getMainLooper()).idle();

        View screen = shown.getWindow().getDecorView();
        // The decor view is already laid out to the qualifiers: 360 by 640 dp at xhdpi, twice
        // mdpi, gives a 720 by 1280 pixel bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing " + shown.getClass().getSimpleName() + ": target/start.png");
    }
}

/*
 * Starts the main activity under Robolectric with native graphics, lays out its window at a fixed
 * 480 by 800 pixels and saves the drawing as a PNG, so the first screen can be inspected by eye;
 * it asserts nothing.
 */
package com.fenrotro.rapbattle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would (mvn -B test -Dtest=StartExample) and writes a screenshot of
 * its first screen to target/screenshot-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void startsAndShowsTheMenu() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted to the main looper during startup, so the drawn screen includes it.
        shadowOf(getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // The decor view is given an exact size by hand so that it has nonzero bounds to draw.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw real pixels into the bitmap.
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // when the test runs.
        FileOutputStream output = new FileOutputStream("target/screenshot-start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        output.close();
    }
}

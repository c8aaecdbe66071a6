/*
 * Runs one Robolectric test from a plain main method. The test launches MainActivity, advances the
 * main looper by ten seconds in steps while letting other threads run, then draws the decor view
 * into a bitmap and writes it as a PNG. The exit code is 0 only when the test passes.
 */
package it.jaldator.puzzlelib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app the way Robolectric hosts it: MainActivity on a landscape screen, the splash
 * left to run out, then what the window shows written to target/home.png. Run with
 * {@code mvn test-compile exec:java -Dexec.mainClass=it.jaldator.puzzlelib.AppStart -Dexec.classpathScope=test}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // A device's installer gives the app a native library folder; this one holds no AR library.
        File nativeLibs = new File("target/native-libs");
        nativeLibs.mkdirs();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = nativeLibs.getAbsolutePath();

        // Home's learn-more button pulses without end: frames run only as the clock is advanced.
        ShadowChoreographer.setPaused(true);
        // setup() takes the activity through create, start and resume until it is visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 40 steps of 250 ms advance the looper clock by 10 seconds, and the 20 ms real sleeps
        // give background threads time to post their results.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view; createBitmap throws if either side
        // is zero.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File out = new File("target/home.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("The window is drawn in " + out.getAbsolutePath());
    }
}

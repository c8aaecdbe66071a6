/*
 * Collects static test helpers: they advance Robolectric's main looper in small steps with short
 * real sleeps, wait for a condition up to a limit, and clear Picasso's static singleton by
 * reflection.
 */
package it.jaldator.puzzlelib;

import static org.junit.Assert.assertTrue;

import com.squareup.picasso.Picasso;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the screens' tests share with Robolectric as the app's host. */
public final class RobolectricHost {
    private RobolectricHost() {
    }

    /** Runs the main looper for that long, giving the app's threads (Picasso's too) real time. */
    public static void idle(long ms) throws InterruptedException {
        // The looper runs in 100 ms steps and the loop rounds up, so idle(250) runs three steps,
        // 300 ms of looper time.
        for (long t = 0; t < ms; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the condition holds, giving the app's threads real time too. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of 100 ms, 30 seconds of looper time, before the final assert fails
        // the test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Picasso keeps one instance across tests: each test starts without it. */
    public static void resetPicasso() throws Exception {
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // Setting the static field to null drops the instance that an earlier test left behind.
        singleton.set(null, null);
    }
}

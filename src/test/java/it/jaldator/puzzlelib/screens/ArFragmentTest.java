/*
 * Opens the AR screen through MainActivity and walks it from the alert to a tracked target using
 * the AR SDK's TestHooks. Because the licence check fails, openArBehindTheLicence performs by hand
 * the steps a successful start takes, reaching the private controller by reflection.
 * openArWithTarget then shows a target to that session. The static helpers are public so other
 * tests can reach the same states, and reset must run after each one to return TestHooks and
 * Picasso to where they start.
 */
package it.jaldator.puzzlelib.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;

import com.plattysoft.leonids.ParticleSystem;
import com.qualcomm.vuforia.TestHooks;
import com.qualcomm.vuforia.Vuforia;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.RobolectricHost;
import it.jaldator.puzzlelib.MainActivity;
import it.jaldator.puzzlelib.MainActivity.Screen;
import it.jaldator.puzzlelib.ar.ArglFragment;
import it.jaldator.puzzlelib.ar.GlViewHelper;
import it.jaldator.puzzlelib.ar.PuzzleGLView;
import it.jaldator.puzzlelib.view.AbstractHorizontalPopup;
import it.jaldator.puzzlelib.view.HorizontalActionPopup;
import it.jaldator.puzzlelib.view.SpeedPopup;

/** The AR screen as MainActivity opens it: the alert, the session, the AR bar and its effects. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ArFragmentTest {
    /** Target1 seen face on, its centre 40 of its units straight ahead of the camera. */
    public static final float[] FACING_POSE = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 40};

    @After
    public void tearDown() throws Exception {
        // Runs after every test, whether it passed or failed.
        reset();
    }

    /** The AR SDK stand-in and Picasso back as they start. */
    public static void reset() throws Exception {
        TestHooks.reset();
        RobolectricHost.resetPicasso();
    }

    /** MainActivity opens the AR screen and the alert's OK is tapped. */
    public static ArFragment openArAndTapOk() throws InterruptedException {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showScreen(Screen.ArIntro);
        // The alert may not be there right after showScreen, so the looper is idled until the
        // fragment manager holds it under the ArAlertDialog tag.
        RobolectricHost.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ArAlertDialog") != null);
        DialogFragment alert = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ArAlertDialog");
        assertTrue(alert.getView().findViewById(R.id.ok).performClick());
        // 200 ms let the tap's transaction place ArFragment in fragment_container.
        RobolectricHost.idle(200);
        return (ArFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public static ArglFragment arglFragment(ArFragment ar) {
        // ArFragment hosts ArglFragment in its child fragment manager under ar_layout.
        return (ArglFragment) ar.getChildFragmentManager().findFragmentById(R.id.ar_layout);
    }

    public static PuzzleGLView glView(View view) {
        // Depth-first search: the view itself, then each child in order; the first PuzzleGLView
        // found wins, and null means there is none in the tree.
        if (view instanceof PuzzleGLView)
            return (PuzzleGLView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PuzzleGLView found = glView(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private static boolean licenceRefused() {
        // The refusal is read from the log: any ARGLFragment entry whose message contains this
        // text.
        return ShadowLog.getLogsForTag("ARGLFragment").stream()
                .anyMatch(log -> log.msg.contains("licence key is missing"));
    }

    /**
     * The licence is refused; behind it the test does what a successful init goes on to do,
     * through the ArglFragment that ArFragment added: the tracker, the data set, its session
     * helper registered for frames, then the report that the session is up.
     */
    public static ArFragment openArBehindTheLicence() throws Exception {
        ArFragment ar = openArAndTapOk();
        ArglFragment argl = arglFragment(ar);
        RobolectricHost.idleUntil(ArFragmentTest::licenceRefused);
        RobolectricHost.idle(200);
        assertTrue(argl.initTracker());
        assertTrue(argl.loadDataSet());
        // controller is private, so reflection reads it to register it with Vuforia for frame
        // callbacks, as the session would.
        Field controller = ArglFragment.class.getDeclaredField("controller");
        controller.setAccessible(true);
        Vuforia.registerCallback((GlViewHelper) controller.get(argl));
        // Passing null to onControllerInit reports the session as started; after it a GL view must
        // be in the tree, unlike after the refusal alone.
        argl.onControllerInit(null);
        assertNotNull(glView(argl.getView()));
        return ar;
    }

    /** Behind the refused licence, the session sees Target1. */
    public static ArFragment openArWithTarget() throws Exception {
        ArFragment ar = openArBehindTheLicence();
        // showTarget must accept Target1, and the 200 ms that follow let the frame reach
        // ArFragment.
        assertTrue(TestHooks.showTarget("Target1", FACING_POSE));
        RobolectricHost.idle(200);
        return ar;
    }

    private static <T extends AbstractHorizontalPopup> T popup(View arBar, Class<T> type) {
        // Returns the first child of the bar with the requested popup type, or null if none is
        // there.
        for (int i = 0; i < ((ViewGroup) arBar).getChildCount(); i++)
            if (type.isInstance(((ViewGroup) arBar).getChildAt(i)))
                return type.cast(((ViewGroup) arBar).getChildAt(i));
        return null;
    }

    @Test
    public void alertOkAddsTheArViewAndTheRefusedLicenceKeepsTheIntro() throws Exception {
        ArFragment ar = openArAndTapOk();

        ArglFragment argl = arglFragment(ar);
        assertNotNull(argl);
        assertTrue(argl.getView().isAttachedToWindow());
        RobolectricHost.idleUntil(ArFragmentTest::licenceRefused);
        RobolectricHost.idle(200);

        // Without a session there is no GL view, the background intro stays visible and the AR bar
        // stays gone.
        assertNull(glView(argl.getView()));
        assertEquals(View.VISIBLE, ar.getView().findViewById(R.id.background).getVisibility());
        assertEquals(View.GONE, ar.getView().findViewById(R.id.arbar_layout).getVisibility());
    }

    @Test
    public void aFrameWithATargetShowsTheArBar() throws Exception {
        ArFragment ar = openArWithTarget();

        assertEquals(View.VISIBLE, ar.getView().findViewById(R.id.arbar_layout).getVisibility());
        // The tutorial text is hidden once a target is tracked.
        assertEquals(View.INVISIBLE, ar.getView().findViewById(R.id.tutorial_text_layout).getVisibility());
    }

    @Test
    public void withNoTargetFoundThePromptComesAfterSevenSeconds() throws Exception {
        ArFragment ar = openArBehindTheLicence();
        // 6.5 s after the session starts the prompt is still hidden, and one second later it and
        // the camera button show, so the timeout falls between 6.5 and 7.5 s.
        RobolectricHost.idle(6500);
        assertEquals(View.INVISIBLE, ar.getView().findViewById(R.id.error_layout).getVisibility());

        RobolectricHost.idle(1000);
        assertEquals(View.VISIBLE, ar.getView().findViewById(R.id.error_layout).getVisibility());
        assertEquals(View.VISIBLE, ar.getView().findViewById(R.id.camera_button).getVisibility());
    }

    /** The particles alive in each emitter that ArFragment keeps. */
    private static List<Integer> particlesAlive(ArFragment ar) throws Exception {
        // Both fields are private: ArFragment's emitters list and each ParticleSystem's particles
        // list are read by reflection to count the live particles per emitter.
        Field emitters = ArFragment.class.getDeclaredField("emitters");
        emitters.setAccessible(true);
        Field particles = ParticleSystem.class.getDeclaredField("particles");
        particles.setAccessible(true);
        List<Integer> alive = new ArrayList<Integer>();
        for (Object emitter : (List<?>) emitters.get(ar))
            alive.add(((List<?>) particles.get(emitter)).size());
        return alive;
    }

    @Test
    public void theSlowSpeedStreamsParticlesUntilCancelEndsThem() throws Exception {
        ArFragment ar = openArWithTarget();
        ViewGroup emitterLayout = ar.getView().findViewById(R.id.emitterLayout);
        int count = ar.getResources().getInteger(R.integer.emitterCount);

        // Opening the speed popup picks the first, slow, speed: four particles a second each,
        // living 15 s.
        ar.getView().findViewById(R.id.button_special_ar).performClick();
        RobolectricHost.idle(5000);
        // The layout holds one child besides the emitterCount emitter views.
        assertEquals(1 + count, emitterLayout.getChildCount());
        List<Integer> alive = particlesAlive(ar);
        assertEquals(count, alive.size());
        // After 5 s at four a second none has died yet, so about 20 are alive; the floor of 15
        // leaves room for timing.
        for (int particles : alive)
            assertTrue("particles alive: " + alive, particles >= 15);

        // The SpeedPopup item tagged 0 cancels: every emitter view is removed, leaving one child,
        // and the emitters list is emptied.
        popup(ar.getView().findViewById(R.id.arbar_layout), SpeedPopup.class).findViewWithTag(0).performClick();
        RobolectricHost.idle(100);
        assertEquals(1, emitterLayout.getChildCount());
        assertTrue(particlesAlive(ar).isEmpty());
    }

    @Test
    public void losingTheTargetResetsTheBar() throws Exception {
        ArFragment ar = openArWithTarget();
        View arBar = ar.getView().findViewById(R.id.arbar_layout);
        ar.getView().findViewById(R.id.button_background).performClick();
        RobolectricHost.idle(500);
        // The background popup is open before the target goes.
        assertEquals(View.VISIBLE, popup(arBar, HorizontalActionPopup.class).getVisibility());

        // From here on the frames carry no target.
        TestHooks.showNoTarget();
        RobolectricHost.idle(500);

        HorizontalActionPopup backgrounds = popup(arBar, HorizontalActionPopup.class);
        // The popup may be removed or only hidden, and either passes.
        assertFalse(backgrounds != null && backgrounds.getVisibility() == View.VISIBLE);
    }
}

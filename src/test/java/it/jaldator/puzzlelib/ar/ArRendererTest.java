/*
 * Tests the AR screen's renderer, which is reached by reflection from the fragment's GL view. One
 * test picks a background in the bar's popup and waits until the renderer's selected index follows
 * it. The other drives the renderer's surface callbacks by hand, drags and pinches a character,
 * and checks its origin and scale. tearDown resets the shared AR test state after each test.
 */
package it.jaldator.puzzlelib.ar;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.RobolectricHost;
import it.jaldator.puzzlelib.graphics.TextureSet;
import it.jaldator.puzzlelib.screens.ArFragment;
import it.jaldator.puzzlelib.screens.ArFragmentTest;
import it.jaldator.puzzlelib.view.HorizontalActionPopup;

/** The renderer of the AR screen, past the licence check, with Target1 in view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ArRendererTest {
    @After
    public void tearDown() throws Exception {
        ArFragmentTest.reset();
    }

    /**
     * Reads PuzzleGLView's private renderer field by reflection, from the GL view found in the AR
     * fragment's inner GL fragment.
     */
    private static ImageTargetRenderer renderer(ArFragment ar) throws Exception {
        Field field = PuzzleGLView.class.getDeclaredField("renderer");
        field.setAccessible(true);
        return (ImageTargetRenderer) field.get(ArFragmentTest.glView(ArFragmentTest.arglFragment(ar).getView()));
    }

    @Test
    public void aBackgroundPickReachesTheRenderer() throws Exception {
        ArFragment ar = ArFragmentTest.openArWithTarget();
        final ImageTargetRenderer renderer = renderer(ar);
        // Opens the background popup, then idles 500 ms so that the popup is added to the AR bar.
        ar.getView().findViewById(R.id.button_background).performClick();
        RobolectricHost.idle(500);

        ViewGroup arBar = ar.getView().findViewById(R.id.arbar_layout);
        View popup = null;
        // The popup is the bar's HorizontalActionPopup child; if there are several, the last one
        // is used, and if there is none the click below throws.
        for (int i = 0; i < arBar.getChildCount(); i++)
            if (arBar.getChildAt(i) instanceof HorizontalActionPopup)
                popup = arBar.getChildAt(i);
        popup.findViewWithTag(3).performClick();

        // The pick goes to the renderer through the GL thread's queue
        RobolectricHost.idleUntil(() -> renderer.selectedIndex == 3);
    }

    @Test
    public void aTouchAndAPinchMoveAndScaleACharacter() throws Exception {
        ImageTargetRenderer renderer = renderer(ArFragmentTest.openArWithTarget());
        // Calling the GL callbacks directly with null handles sets up a 1000×600 surface and draws
        // one frame, so the characters have their places before any touch.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1000, 600);
        renderer.onDrawFrame(null);

        // Target1 faces the camera, so the middle of the view is the middle of the target, where
        // Elsa stands.
        TextureSet elsa = null;
        for (TextureSet character : renderer.characters)
            if (character.baseName.equals("TargetPuzzle1/Elsa"))
                elsa = character;
        // Copied into a new PointF, so the start stays fixed whatever getOrigin returns after the
        // drag.
        PointF start = new PointF(elsa.getOrigin().x, elsa.getOrigin().y);

        // The down lands at the centre (500, 300), on Elsa; the move is 100 px to the right and
        // none down.
        renderer.onTouch(MotionEvent.ACTION_DOWN, new PointF(500, 300));
        renderer.onTouch(MotionEvent.ACTION_MOVE, new PointF(600, 300));
        renderer.onTouch(MotionEvent.ACTION_UP, new PointF(600, 300));
        // 40 units from a camera of focal length 600 px on a 640 px image that the screen shows
        // 1280 px wide, 100 px are 100 / 640 × 40 × 640 / 1200 = 3.33 units of the target.
        assertEquals(start.x + 10 / 3f, elsa.getOrigin().x, 0.01);
        assertEquals(start.y, elsa.getOrigin().y, 0.01);

        // A pinch held at one point, its factor going from 1 to 1.5, should scale Elsa to 1.5
        // times her default scale.
        renderer.onPinch(MotionEvent.ACTION_POINTER_DOWN, new PointF(600, 300), 1f);
        renderer.onPinch(MotionEvent.ACTION_MOVE, new PointF(600, 300), 1.5f);
        renderer.onPinch(MotionEvent.ACTION_POINTER_UP, new PointF(600, 300), 1.5f);
        // The check is against getDefaultScale, so the drag before it must leave the scale
        // unchanged.
        assertEquals(elsa.getDefaultScale() * 1.5f, elsa.getScale(), 0.001);
    }
}

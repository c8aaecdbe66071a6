/*
 * Static configuration for the puzzle screens: drawable resource ids, the list of target puzzle
 * texture sets, two particle effects built with the Leonids library, and helpers that turn a scale
 * factor into integer sizes. Callers supply the Activity or Context and the output Vector, and
 * nothing is kept between calls.
 */
package it.jaldator.puzzlelib.store;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.View;

import com.plattysoft.leonids.ParticleSystem;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.graphics.TextureSet;

import java.util.Vector;

public class PuzzleConfig {
    
    public static int getBackgroundDrawable() {
        return R.drawable.bg_puzzle_list;
    }
    
    /**
     * Appends fifteen texture sets to the caller's list in a fixed order, so list positions follow
     * the order of these calls, and entries already in the list are kept. The second argument
     * repeats the number in the asset folder name, and every entry shares the same scale of 8.
     */
    public static void addTargetPuzzles(Vector<TextureSet> list, Context ctx) {
        
        float scale = 8f;
        
        list.add(TextureSet.create(ctx, "TargetPuzzle1/Olaf", 1, 160, new PointF(16.998056f, 0.567007f), scale));
        list.add(TextureSet.create(ctx, "TargetPuzzle1/Anna", 1, 144, new PointF(16.747778f, 2.120861f), scale));
        list.add(TextureSet.create(ctx, "TargetPuzzle1/Kristoff", 1, 192, new PointF(24.526075f, 2.098164f), scale));
        list.add(TextureSet.create(ctx, "TargetPuzzle1/Sven", 1, 176, new PointF(6.008171f, 8.798273f), scale));
        list.add(TextureSet.create(ctx, "TargetPuzzle1/Elsa", 1, 128, new PointF(13.809259f, 2.314534f), scale));
        
        list.add(TextureSet.create(ctx, "TargetPuzzle2/Olaf", 2, 160, new PointF(16.780384f, 0.459366f), scale));
        list.add(TextureSet.create(ctx, "TargetPuzzle2/Anna", 2, 144, new PointF(25.655128f, 1.058735f), scale));
        list.add(TextureSet.create(ctx, "TargetPuzzle2/Elsa", 2, 128, new PointF(13.916984f, 1.462189f), scale));
        list.add(TextureSet.create(ctx, "TargetPuzzle2/KristoffSven", 2, 176, new PointF(20.381315f, 10.741125f), scale));
        
        list.add(TextureSet.create(ctx, "TargetPuzzle3/Olaf", 3, 160, new PointF(21.781282f, 2.599485f), scale));
        list.add(TextureSet.create(ctx, "TargetPuzzle3/AnnaElsa", 3, 144, new PointF(8.741286f, 3.538254f), scale));
        list.add(TextureSet.create(ctx, "TargetPuzzle3/KristoffSven", 3, 176, new PointF(24.859625f, 7.815580f), scale));
        
        list.add(TextureSet.create(ctx, "TargetPuzzle4/Hans", 4, 208, new PointF(12.629947f, 9.884798f), scale));
        list.add(TextureSet.create(ctx, "TargetPuzzle4/AnnaElsa", 4, 144, new PointF(21.230050f, 1.639301f), scale));
        list.add(TextureSet.create(ctx, "TargetPuzzle4/KristoffSvenOlaf", 4, 176, new PointF(6.374899f, 10.248346f), scale));
    }
    
    /*******************************************************************************
     * Animations
     *******************************************************************************/
    
    public static ParticleSystem buildSlowAnimation(Activity act, int id, int parentViewId, View anchor, float scale) {
        
        // Leonids emitter that holds at most 100 particles, each living 15000 ms, drawn with
        // drawable id and attached under the view with parentViewId.
        ParticleSystem emitter = new ParticleSystem(act, 100, id, 15000L, parentViewId);
        
        emitter.setRotationSpeed(60f);
        // Each particle's scale falls between half and all of the given scale: scale 2 gives 1 to
        // 2.
        emitter.setScaleRange(scale - 0.5f * scale, scale);
        // A tiny acceleration at 90 degrees points toward growing y, so down the screen. With
        // horizontal speed fixed at 0 and vertical speed 0.05 to 0.1, particles drift slowly
        // straight down.
        emitter.setAcceleration(0.00001F, 90);
        emitter.setSpeedByComponentsRange(0, 0, 0.05f, 0.1f);
        
        // Starts emitting at once from the bottom edge of anchor at 4 particles per second and
        // returns the running emitter.
        emitter.emitWithGravity(anchor, Gravity.BOTTOM, 4);
        
        return emitter;
    }
    
    public static ParticleSystem buildFastAnimation(Activity act, int id, int parentViewId, View anchor, float scale) {
        
        // Shorter 3000 ms lifetime than the slow effect, for a quick burst.
        ParticleSystem emitter = new ParticleSystem(act, 100, id, 3000L, parentViewId);
        
        emitter.setRotationSpeed(60f);
        emitter.setScaleRange(scale - 0.5f * scale, scale);
        // Speed up to 0.3 at angles 0 to 180, which with y growing downward covers the lower half.
        // Together with the stronger downward pull, the particles scatter and fall.
        emitter.setSpeedModuleAndAngleRange(0, 0.3f, 0, 180);
        emitter.setAcceleration(0.00013f, 90);
        
        // 30 particles per second from the bottom of anchor.
        emitter.emitWithGravity(anchor, Gravity.BOTTOM, 30);
        
        return emitter;
    }
    
    /**
     * These helpers ignore their argument and always return 0.
     */
    public static int zeroSpacing(float scale) {
        return 0;
    }
    
    public static int zeroOffsetX(float scale) {
        return 0;
    }
    
    public static int zeroOffsetY(float scale) {
        return 0;
    }
    
    public static int zeroInset() {
        return 0;
    }
    
    public static int scaleLarge(float scale) {
        // intValue truncates toward zero: scale 100 gives 35.47, so 35.
        return Float.valueOf(0.3547f * scale).intValue();
    }
    
    public static int scaleMedium(float scale) {
        // Scale 100 gives 20.82, truncated to 20.
        return Float.valueOf(0.2082f * scale).intValue();
    }
    
    public static int scaleSmall(float scale) {
        // Scale 100 gives 7.39, so 7. Any scale below about 13.5 yields 0.
        return Float.valueOf(0.0739f * scale).intValue();
    }
    
    public static int getBoxDrawable() {
        return R.drawable.box;
    }
    
}

/*
 * Declares the activity services that screens call: size queries for laying themselves out, screen
 * switching with optional arguments and back-stack handling, the music state, the upgrade purchase
 * flow and image saving.
 */
package it.jaldator.puzzlelib.core;

import android.graphics.Bitmap;
import android.os.Bundle;

import it.jaldator.puzzlelib.MainActivity.Screen;

/**
 * What the screens reach the activity through: the screen geometry, navigation, music, the
 * upgrade purchase and saving a picture.
 */
public interface FragmentHost {
    /** The whole window. */
    int getScreenWidth();

    int getScreenHeight();

    /** The area that full-screen backgrounds and each screen's root layout are sized to. */
    int getPuzzleWidth();

    int getPuzzleHeight();

    /** How far a screen-wide root is pulled back to the left. */
    int getHorizontalOffset();

    /** The margin of the back and side buttons. */
    int getSideMargin();

    /** The area of the puzzle screen's board and bar. */
    int getGameWidth();

    int getGameHeight();

    int getGamePaddingLeft();

    void showScreen(Screen screen);

    /** With back true, returns to the screen leaving nothing on the back stack. */
    void showScreen(Screen screen, boolean back);

    /**
     * Combines arguments passed to the new screen with the back flag of showScreen(Screen,
     * boolean).
     */
    void showScreen(Screen screen, Bundle arguments, boolean back);

    boolean isMusicOff();

    void toggleMusic();

    /**
     * isPurchasing and isPurchased are separate queries, so a screen can tell a purchase in
     * progress from a finished one.
     */
    boolean isPurchasing();

    boolean isPurchased();

    void launchUpgradePurchase();

    void beginWait();

    /** Writes the picture as a PNG into the device's pictures folder. */
    void saveImage(Bitmap bitmap);
}

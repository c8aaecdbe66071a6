/*
 * Checks that fitSize scales a picture into a board size with its aspect ratio kept.
 */
package it.jaldator.puzzlelib.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeviceUtilsTest {
    @Test
    public void pictureIsFittedToTheBoardKeepingItsAspectRatio() {
        // 400 by 100 scaled by 2 fills the 800 width, giving 800 by 200.
        PuzzleSize wide = DeviceUtils.fitSize(new PuzzleSize(800, 600), new PuzzleSize(400, 100), false);
        assertEquals(800, wide.width, 0.001);
        assertEquals(200, wide.height, 0.001);

        // 300 by 900 scaled by 2/3 fills the 600 height, giving 200 by 600.
        PuzzleSize tall = DeviceUtils.fitSize(new PuzzleSize(800, 600), new PuzzleSize(300, 900), true);
        assertEquals(200, tall.width, 0.001);
        assertEquals(600, tall.height, 0.001);

        // 3 by 2 fitted to 100 wide would be 66.67 high; the expected 66 means the height is cut
        // to a whole number, not rounded.
        PuzzleSize odd = DeviceUtils.fitSize(new PuzzleSize(100, 100), new PuzzleSize(3, 2), true);
        assertEquals(100, odd.width, 0.001);
        assertEquals(66, odd.height, 0.001);
    }
}

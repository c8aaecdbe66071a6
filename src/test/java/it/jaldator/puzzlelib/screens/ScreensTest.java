/*
 * Drives MainActivity under Robolectric through its screens as a user's taps would: splash to
 * home, home's music and info toggles, the AR entry, the learn-more pages, the puzzle grid with
 * its locked-puzzle gate and purchase, the level picker and the character bios. Each test builds
 * its own activity. After every tap or back press, time is advanced through RobolectricHost.idle
 * so that posted work and fragment transactions finish before the asserts read the fragment in
 * fragment_container. BillingStandIn keeps owned products in a static set, so tearDown clears the
 * upgrade after every test.
 */
package it.jaldator.puzzlelib.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.RobolectricHost;
import it.jaldator.puzzlelib.MainActivity;
import it.jaldator.puzzlelib.MainActivity.Screen;
import it.jaldator.puzzlelib.board.PuzzleBoard.PuzzleLevel;
import it.jaldator.puzzlelib.core.PuzzleItem;

/** The screens as a user works them, from the start of MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ScreensTest {
    /**
     * A new empty folder for each test, which the rule deletes afterwards. setUp makes it the
     * app's nativeLibraryDir, so a test that creates libVuforia.so here before building the
     * activity makes the AR library look packaged.
     */
    @Rule
    public TemporaryFolder nativeLibs = new TemporaryFolder();

    /**
     * Assigned by startAtHome or by the test itself, never shared between tests.
     */
    private MainActivity activity;

    /**
     * Runs before each test body, so both settings are in place before any activity is built.
     */
    @Before
    public void setUp() {
        // Home's learn-more button pulses without end; frames that ran by themselves would never
        // let the clock stop.
        ShadowChoreographer.setPaused(true);
        // What a device's installer gives the app: its native library folder, with no AR library.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = nativeLibs.getRoot().getPath();
    }

    @After
    public void tearDown() throws Exception {
        // The owned set is static, so an upgrade marked owned by boughtUpgradeUnlocksTheGrid would
        // otherwise still count as bought in later tests.
        BillingStandIn.setOwned(MainActivity.UPGRADE_PRODUCT_ID, false);
        RobolectricHost.resetPicasso();
    }

    /**
     * Gives null while no fragment has been committed to the container, which is why callers idle
     * before asking.
     */
    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * performClick returns true only when a click listener ran, so the assert also catches a view
     * with no handler. The 500 ms idle lets the transaction or posted work that the click started
     * run before the caller checks the screen.
     */
    private void tap(int id) throws InterruptedException {
        View view = activity.findViewById(id);
        assertTrue(view.performClick());
        RobolectricHost.idle(500);
    }

    /**
     * The splash stays about two seconds, as splashGivesWayToHomeAfterTwoSeconds pins down, so
     * 2500 ms always lands on home. The extra second matches the wait the first test makes before
     * it checks home's controls.
     */
    private void startAtHome() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RobolectricHost.idle(2500);
        assertTrue(current() instanceof HomeFragment);
        RobolectricHost.idle(1000);
    }

    @Test
    public void splashGivesWayToHomeAfterTwoSeconds() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(current() instanceof SplashFragment);
        // Still the splash at 1500 ms and home by 2500 ms, so the switch falls between those two
        // times.
        RobolectricHost.idle(1500);
        assertTrue(current() instanceof SplashFragment);
        RobolectricHost.idle(1000);
        assertTrue(current() instanceof HomeFragment);
        RobolectricHost.idle(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_puzzle).getVisibility());
        // Without the AR library in the native folder the AR entry takes no taps.
        assertFalse(activity.findViewById(R.id.ar_parent_layout).isEnabled());
    }

    @Test
    public void homeTogglesMusicAndInfoText() throws Exception {
        startAtHome();
        ImageView music = (ImageView) activity.findViewById(R.id.music_button);
        assertFalse(activity.isMusicOff());
        tap(R.id.music_button);
        assertTrue(activity.isMusicOff());
        // getCreatedFromResId gives the resource the icon was last loaded from, so each tap is
        // checked to swap music_off and music_on along with the flag.
        assertEquals(R.drawable.music_off, shadowOf(music.getDrawable()).getCreatedFromResId());
        tap(R.id.music_button);
        assertFalse(activity.isMusicOff());
        assertEquals(R.drawable.music_on, shadowOf(music.getDrawable()).getCreatedFromResId());

        TextView info = (TextView) activity.findViewById(R.id.info_text);
        tap(R.id.button_info);
        // The second tap gives INVISIBLE, not GONE, so the text keeps its place in the layout
        // while hidden.
        assertEquals(View.VISIBLE, info.getVisibility());
        tap(R.id.button_info);
        assertEquals(View.INVISIBLE, info.getVisibility());
    }

    @Test
    public void arEntryOpensTheArIntroWhenTheArLibraryIsPackaged() throws Exception {
        // Only the file's presence matters; newFile leaves it empty.
        nativeLibs.newFile("libVuforia.so");
        // Storage granted does not stand for the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startAtHome();
        assertTrue(activity.findViewById(R.id.ar_parent_layout).isEnabled());
        tap(R.id.ar_parent_layout);
        // Without camera permission the first tap only asks for CAMERA and stays on home. After
        // the grant, the same tap opens ArFragment.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(current() instanceof HomeFragment);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(R.id.ar_parent_layout);
        assertTrue(current() instanceof ArFragment);
    }

    @Test
    public void learnMorePagesGoForwardBackAndHome() throws Exception {
        startAtHome();
        tap(R.id.learn_more_button);
        assertTrue(current() instanceof InfoPageFragment);
        tap(R.id.forward_button);
        assertTrue(current() instanceof InfoSecondPageFragment);
        tap(R.id.back_button);
        assertTrue(current() instanceof InfoPageFragment);
        tap(R.id.home_button);
        assertTrue(current() instanceof HomeFragment);
        // Going home leaves no back stack entry after the two page moves, so a back press from
        // home does not land on an info page.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * Starts at home, opens the grid by tapping puzzle_parent_layout and returns the GridView so
     * tests can tap its items.
     */
    private GridView openGrid() throws InterruptedException {
        startAtHome();
        tap(R.id.puzzle_parent_layout);
        assertTrue(current() instanceof PuzzleGridFragment);
        return (GridView) activity.findViewById(R.id.grid_view);
    }

    @Test
    public void backKeyFromTheGridShowsHomesControls() throws Exception {
        openGrid();
        activity.onBackPressed();
        RobolectricHost.idle(1000);
        assertTrue(current() instanceof HomeFragment);
        // isShown is true only when the button and all its ancestors are visible, so it catches
        // home's controls left hidden after coming back from the grid.
        assertTrue(activity.findViewById(R.id.button_puzzle).isShown());
    }

    /**
     * Taps the grid item at position and expects the LockedPuzzleFragment dialog tagged Dialog. It
     * then clicks locker as many times as the first number in unlock_text asks, plus extraTaps;
     * with a text asking for 5 and extraTaps 1, that is 6 clicks.
     */
    private void passGate(GridView grid, int position, int extraTaps) throws InterruptedException {
        grid.performItemClick(null, position, position);
        RobolectricHost.idle(1000);
        LockedPuzzleFragment gate = (LockedPuzzleFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog");
        assertNotNull(gate);
        TextView text = (TextView) gate.getDialog().findViewById(R.id.unlock_text);
        // Only the first run of digits counts; the test fails if unlock_text has none.
        Matcher taps = Pattern.compile("(\\d+)").matcher(text.getText());
        assertTrue(taps.find());
        View locker = gate.getDialog().findViewById(R.id.locker);
        for (int i = Integer.parseInt(taps.group(1)) + extraTaps; i > 0; i--) {
            locker.performClick();
        }
        RobolectricHost.idle(750);
    }

    @Test
    public void gateSendsThePurchaseAndUnpaidKeepsThePuzzleLocked() throws Exception {
        GridView grid = openGrid();
        assertTrue(((PuzzleItem) grid.getAdapter().getItem(4)).isLocked());
        // A tap past the count asks for nothing more.
        passGate(grid, 4, 1);
        // Counting the fragments tagged Wait, rather than finding one by tag, catches a second
        // Wait that the extra tap might add.
        int waits = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if ("Wait".equals(fragment.getTag())) {
                waits++;
            }
        }
        assertEquals(1, waits);
        // Nothing is owned, so BillingStandIn answers unpaid on the main looper. Five seconds lets
        // that answer arrive and the Wait fragment go.
        RobolectricHost.idle(5000);
        assertFalse(activity.isPurchasing());
        assertFalse(activity.isPurchased());
        assertTrue(((PuzzleItem) grid.getAdapter().getItem(4)).isLocked());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Wait"));
    }

    @Test
    public void boughtUpgradeUnlocksTheGrid() throws Exception {
        GridView grid = openGrid();
        // Marked owned before the gate, so the purchase the gate sends is answered as bought.
        BillingStandIn.setOwned(MainActivity.UPGRADE_PRODUCT_ID, true);
        passGate(grid, 7, 0);
        // More time for the posted purchase answer to reach the activity and for item 7 to show
        // unlocked.
        RobolectricHost.idle(500);
        assertTrue(activity.isPurchased());
        assertFalse(((PuzzleItem) grid.getAdapter().getItem(7)).isLocked());
    }

    @Test
    public void fewerTapsThanAskedLeaveTheGateUp() throws Exception {
        GridView grid = openGrid();
        grid.performItemClick(null, 5, 5);
        RobolectricHost.idle(1000);
        LockedPuzzleFragment gate = (LockedPuzzleFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog");
        // The count in unlock_text is not read here; the test holds only while three stays below
        // it.
        for (int i = 0; i < 3; i++) {
            gate.getDialog().findViewById(R.id.locker).performClick();
        }
        RobolectricHost.idle(1000);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Dialog"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Wait"));
    }

    @Test
    public void levelPickerOpensThePuzzleAndGoesBackToTheGrid() throws Exception {
        GridView grid = openGrid();
        // Item 2 opens the level picker rather than the gate.
        grid.performItemClick(null, 2, 2);
        RobolectricHost.idle(1000);
        assertTrue(current() instanceof PuzzleLevelFragment);
        tap(R.id.hard);
        Fragment puzzle = current();
        assertTrue(puzzle instanceof PuzzleFragment);
        // Position 2 carries drawable puzzle3, and the hard button passes PuzzleLevelHard's
        // ordinal as the level argument.
        assertEquals(R.drawable.puzzle3, puzzle.getArguments().getInt("resourceId"));
        assertEquals(PuzzleLevel.PuzzleLevelHard.ordinal(), puzzle.getArguments().getInt("level"));

        RobolectricHost.idle(1000);
        activity.onBackPressed();
        RobolectricHost.idle(1000);
        assertTrue(current() instanceof PuzzleLevelFragment);
        // isShown confirms that the picker's controls are visible again after coming back from the
        // puzzle.
        assertTrue(activity.findViewById(R.id.easy).isShown());
        tap(R.id.back_button);
        assertTrue(current() instanceof PuzzleGridFragment);
        // The picker's back button returns to the grid with no back stack entry left.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tappedCharacterShowsItsBio() throws Exception {
        startAtHome();
        // Bios is opened directly through showScreen, not by a tap from home.
        activity.showScreen(Screen.Bios, false);
        RobolectricHost.idle(1500);
        TextView name = (TextView) activity.findViewById(R.id.chars_name);
        // Before any row is tapped, the first character's name is already shown.
        assertEquals("Anna", name.getText().toString());

        ListView list = (ListView) activity.findViewById(R.id.charsList);
        list.performItemClick(null, 1, 1);
        RobolectricHost.idle(1000);
        assertEquals("Elsa", name.getText().toString());
        // Elsa's bio spans several pages: the pager shows them with the arrows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
        // On the first page of the bio the left arrow takes no taps.
        assertFalse(activity.findViewById(R.id.arrow_left).isEnabled());

        tap(R.id.back_button);
        assertTrue(current() instanceof HomeFragment);
    }
}

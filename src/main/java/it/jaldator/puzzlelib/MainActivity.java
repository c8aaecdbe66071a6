/*
 * Sets up the single activity that hosts every screen. onCreate computes a landscape 16:9 layout
 * once, shifts the fragment container by the centring offset, reads the upgrade's details and
 * whether it was bought, and shows the splash screen on a fresh start. Screens then reach the
 * geometry, navigation, music, purchase and image saving through the FragmentHost methods. Music
 * follows the activity's resume and pause unless toggleMusic has turned it off. A purchase runs in
 * two steps, launchUpgradePurchase then beginWait, and ends with a local "purchase-event"
 * broadcast once purchased and purchasing are updated.
 */
package it.jaldator.puzzlelib;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.FrameLayout;

import com.android.vending.billing.BillingStandIn;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.core.FragmentHost;
import it.jaldator.puzzlelib.screens.ArFragment;
import it.jaldator.puzzlelib.screens.BiosFragment;
import it.jaldator.puzzlelib.screens.HomeFragment;
import it.jaldator.puzzlelib.screens.InfoPageFragment;
import it.jaldator.puzzlelib.screens.InfoSecondPageFragment;
import it.jaldator.puzzlelib.screens.LockedPuzzleFragment;
import it.jaldator.puzzlelib.screens.PuzzleFragment;
import it.jaldator.puzzlelib.screens.PuzzleGridFragment;
import it.jaldator.puzzlelib.screens.PuzzleLevelFragment;
import it.jaldator.puzzlelib.screens.SplashFragment;
import it.jaldator.puzzlelib.store.SkuDetails;

/**
 * The one activity: it works out the screen geometry, shows each screen in fragment_container,
 * plays the music and runs the upgrade purchase.
 */
public class MainActivity extends FragmentActivity implements FragmentHost {
    /**
     * The screens showScreen can open; createScreen maps each to a new fragment, and its name()
     * labels forward back-stack entries.
     */
    public enum Screen { Home, PuzzleGridView, PuzzleLevel, Puzzle, InfoPage, InfoSecondPage, ArIntro, Bios }

    /**
     * The same id is used to query the product's details, to check past purchases and to buy.
     */
    public static final String UPGRADE_PRODUCT_ID = "upgrade";

    /**
     * Set once by computeGeometry, in pixels, with width always the longer side.
     */
    private int screenWidth, screenHeight;
    private int puzzleWidth, puzzleHeight;
    private int horizontalOffset;
    private int sideMargin;
    private int gamePaddingLeft;

    private MediaPlayer music;
    private boolean musicOff = false;

    /**
     * Stays null when the details cannot be parsed.
     */
    private SkuDetails upgradeDetails;
    private boolean purchased = false;
    private boolean purchasing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // Computed before the container's margin is set, since that margin is horizontalOffset.
        computeGeometry();

        // The container starts at the offset, so a screen-wide root pulled back by it covers the
        // whole window.
        FrameLayout container = (FrameLayout) findViewById(R.id.fragment_container);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container.getLayoutParams();
        lp.leftMargin = horizontalOffset;
        container.setLayoutParams(lp);

        try {
            upgradeDetails = new SkuDetails(UPGRADE_PRODUCT_ID,
                    BillingStandIn.getSkuDetails(Collections.singletonList(UPGRADE_PRODUCT_ID)).get(0));
        } catch (JSONException e) {
            Log.e("MainActivity", "no details of the upgrade", e);
        }
        // Read on every creation, so a purchase made before this launch already counts as bought.
        purchased = BillingStandIn.getPurchases().contains(UPGRADE_PRODUCT_ID);

        // On a recreation the fragment manager brings back the screens already shown, so adding
        // the splash again would stack a second screen on them.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new SplashFragment()).commit();
        }
    }

    /**
     * The puzzle area is the largest 16:9 area inside the window, centred; the game area is the
     * puzzle area less a column of side buttons on each side.
     */
    private void computeGeometry() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Taking the larger and the smaller side makes the layout landscape whatever orientation
        // the metrics report.
        screenWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
        screenHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
        // Multiplying before the integer division keeps precision: for a 2400 x 1080 window, 1080
        // * 16 / 9 = 1920 is less than 2400, so puzzleWidth is 1920, while 2400 * 9 / 16 = 1350
        // gives way to a puzzleHeight of 1080.
        puzzleWidth = Math.min(screenWidth, screenHeight * 16 / 9);
        puzzleHeight = Math.min(screenHeight, screenWidth * 9 / 16);
        // The unused width is split evenly: (2400 - 1920) / 2 = 240 pixels on each side.
        horizontalOffset = (screenWidth - puzzleWidth) / 2;
        sideMargin = Math.round(puzzleWidth * 0.01f);
        // The side-button column scales with the full screen width, not the puzzle width: for a
        // width of 2400, sideMargin is round(19.2) = 19 and gamePaddingLeft is 19 + round(165.6) =
        // 185.
        gamePaddingLeft = sideMargin + Math.round(screenWidth * 0.069f);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!musicOff) {
            startMusic();
        }
    }

    @Override
    protected void onPause() {
        // Stopping and releasing in onPause frees the player while the activity is hidden;
        // onResume creates a new one.
        stopMusic();
        super.onPause();
    }

    private void startMusic() {
        if (music != null) {
            return;
        }
        // create returns null when the resource cannot be played, and the game then stays silent.
        music = MediaPlayer.create(this, R.raw.music);
        if (music != null) {
            music.setLooping(true);
            music.start();
        }
    }

    private void stopMusic() {
        if (music != null) {
            music.stop();
            // A released player cannot be started again, so the field is cleared and startMusic
            // creates a fresh one.
            music.release();
            music = null;
        }
    }

    @Override
    public boolean isMusicOff() {
        return musicOff;
    }

    @Override
    public void toggleMusic() {
        musicOff = !musicOff;
        if (musicOff) {
            stopMusic();
        } else {
            startMusic();
        }
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    @Override
    public int getPuzzleWidth() {
        return puzzleWidth;
    }

    @Override
    public int getPuzzleHeight() {
        return puzzleHeight;
    }

    @Override
    public int getHorizontalOffset() {
        return horizontalOffset;
    }

    @Override
    public int getSideMargin() {
        return sideMargin;
    }

    @Override
    public int getGameWidth() {
        // The padding comes off both sides: with the numbers above, 1920 - 2 * 185 = 1550.
        return puzzleWidth - 2 * gamePaddingLeft;
    }

    @Override
    public int getGameHeight() {
        return puzzleHeight;
    }

    @Override
    public int getGamePaddingLeft() {
        return gamePaddingLeft;
    }

    @Override
    public void showScreen(Screen screen) {
        showScreen(screen, null, false);
    }

    @Override
    public void showScreen(Screen screen, boolean back) {
        showScreen(screen, null, back);
    }

    /**
     * Going forward keeps the current screen on the back stack; going back clears the stack, so
     * nothing stays behind the screen returned to.
     */
    @Override
    public void showScreen(Screen screen, Bundle arguments, boolean back) {
        Fragment fragment = createScreen(screen);
        fragment.setArguments(arguments);
        FragmentManager fm = getSupportFragmentManager();
        if (back) {
            // A null name with the inclusive flag pops every entry, so the replace below starts
            // from an empty stack.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = fm.beginTransaction().replace(R.id.fragment_container, fragment);
        if (!back) {
            // Only forward moves are recorded, named after the screen opened, so Back returns to
            // the screen that was replaced.
            transaction.addToBackStack(screen.name());
        }
        transaction.commit();
    }

    private static Fragment createScreen(Screen screen) {
        switch (screen) {
            case PuzzleGridView:
                return new PuzzleGridFragment();
            case PuzzleLevel:
                return new PuzzleLevelFragment();
            case Puzzle:
                return new PuzzleFragment();
            case InfoPage:
                return new InfoPageFragment();
            case InfoSecondPage:
                return new InfoSecondPageFragment();
            case ArIntro:
                return new ArFragment();
            case Bios:
                return new BiosFragment();
            default:
                return new HomeFragment();
        }
    }

    @Override
    public boolean isPurchased() {
        return purchased;
    }

    @Override
    public boolean isPurchasing() {
        return purchasing;
    }

    /** Opens the waiting dialog, which starts the purchase through beginWait. */
    @Override
    public void launchUpgradePurchase() {
        LockedPuzzleFragment waitDialog = new LockedPuzzleFragment();
        Bundle args = new Bundle();
        args.putBoolean("wait", true);
        waitDialog.setArguments(args);
        waitDialog.show(getSupportFragmentManager(), "Wait");
    }

    @Override
    public void beginWait() {
        purchasing = true;
        BillingStandIn.purchase(upgradeDetails.getProductId(), new BillingStandIn.PurchaseListener() {
            @Override
            public void onPurchaseFinished(String productId, boolean bought) {
                purchasing = false;
                // The OR keeps an earlier purchase, so a failed or cancelled attempt never clears
                // purchased.
                purchased = purchased || bought;
                // Sent after both flags are updated, so screens receiving "purchase-event" read
                // the new isPurchased and isPurchasing values.
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("purchase-event"));
            }
        });
    }

    /** Writes the picture as a PNG into the device's pictures folder. */
    @Override
    public void saveImage(Bitmap bitmap) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // The current time in milliseconds keeps the file names of separate saves apart.
        File file = new File(dir, "puzzle_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e("MainActivity", "could not save " + file, e);
        }
    }
}

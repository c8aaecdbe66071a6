/*
 * Keeps one process-wide SoundPool with ten effects loaded when it is built, and plays them
 * through one named method each. getInstance creates the instance lazily under a lock and binds it
 * to the application context, so every caller shares the same pool and sound ids.
 */
package it.jaldator.puzzlelib.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import it.jaldator.frozen.R;

/** Plays the short effects, each loaded once from res/raw. */
public class SoundManager {
    /**
     * Set on the first getInstance and never cleared, so the pool stays loaded for the life of the
     * process.
     */
    private static SoundManager instance;

    private final SoundPool soundPool;
    private final int click;
    private final int select;
    private final int start;
    private final int success;
    private final int fail;
    private final int alert;
    private final int save;
    private final int stamp;
    private final int stickerMode;
    private final int erase;

    private SoundManager(Context context) {
        // At most four sounds play at once; a fifth play makes SoundPool stop one of the playing
        // streams.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        // load returns an id at once while decoding continues in the background, so a play issued
        // before loading finishes may stay silent.
        click = soundPool.load(context, R.raw.click, 1);
        select = soundPool.load(context, R.raw.select, 1);
        start = soundPool.load(context, R.raw.start, 1);
        success = soundPool.load(context, R.raw.success, 1);
        fail = soundPool.load(context, R.raw.fail, 1);
        alert = soundPool.load(context, R.raw.alert, 1);
        save = soundPool.load(context, R.raw.save, 1);
        stamp = soundPool.load(context, R.raw.stamp, 1);
        stickerMode = soundPool.load(context, R.raw.sticker_mode, 1);
        erase = soundPool.load(context, R.raw.erase, 1);
    }

    public static synchronized SoundManager getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the shared pool from holding on to the caller's
            // activity.
            instance = new SoundManager(context.getApplicationContext());
        }
        return instance;
    }

    private void play(int soundId) {
        // Full volume on both channels, priority 1, no repeat (loop 0) and normal speed (rate 1).
        soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
    }

    public void playClickSound() {
        play(click);
    }

    public void playSelectSound() {
        play(select);
    }

    public void playStartSound() {
        play(start);
    }

    public void playSuccessSound() {
        play(success);
    }

    public void playFailSound() {
        play(fail);
    }

    public void playAlertSound() {
        play(alert);
    }

    /** Opening the save dialog. */
    public void playSaveSound() {
        play(save);
    }

    /** A sticker stamped. */
    public void playStampSound() {
        play(stamp);
    }

    /** The finished puzzle moving into sticker mode. */
    public void playStickerModeSound() {
        play(stickerMode);
    }

    /** Undo and erase. */
    public void playEraseSound() {
        play(erase);
    }
}

/*
 * Drives SoundPlayer on a simulated media player and checks the player's state after each call,
 * advancing the main looper's clock to let playback run. Every clip lasts 1000 ms and is prepared
 * at once, and create keeps the shadow of the player SoundPlayer builds so the tests can read its
 * state.
 */
package com.km.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.km.life.dinosaur.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
    private ShadowMediaPlayer player;

    private SoundPlayer create() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        return new SoundPlayer(RuntimeEnvironment.getApplication(), R.raw.roar);
    }

    private static void playFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playAndPauseFollowThePlayingState() {
        SoundPlayer sound = create();
        // ASSERT makes any call that the player's current state forbids throw, so the pause before
        // play and the second pause pass only if SoundPlayer skips or allows them.
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        sound.pause();
        assertEquals(State.PREPARED, player.getState());
        sound.play();
        playFor(400);
        sound.pause();
        sound.pause();
        assertEquals(State.PAUSED, player.getState());
        sound.play();
        // 400 ms were already played, so 1000 more runs past the end and completes the clip; play
        // then starts it again.
        playFor(1000);
        assertEquals(State.PLAYBACK_COMPLETED, player.getState());
        sound.play();
        assertEquals(State.STARTED, player.getState());
    }

    @Test
    public void playLoopingRestartsUntilStopped() {
        SoundPlayer sound = create();
        sound.playLooping();
        playFor(2500);
        assertEquals(State.STARTED, player.getState());
        // 2500 ms of a looping 1000 ms clip puts the position at 2500 mod 1000 = 500.
        assertEquals(500, player.getCurrentPositionRaw());
        sound.stop();
        playFor(600);
        // After stop and another 600 ms the player is expected to be paused, not completed or
        // stopped.
        assertEquals(State.PAUSED, player.getState());
    }

    @Test
    public void releasedSoundIgnoresPlayAndPause() {
        SoundPlayer sound = create();
        sound.release();
        assertEquals(State.END, player.getState());
        sound.play();
        sound.pause();
        assertEquals(State.END, player.getState());
    }
}

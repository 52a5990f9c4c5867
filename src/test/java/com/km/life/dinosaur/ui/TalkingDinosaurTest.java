/*
 * Runs the talking screen end to end under Robolectric with a simulated microphone, accelerometer,
 * audio track and media players, waiting in real time for the activity's own threads. The
 * microphone returns LOUD buffers while loudBuffers is positive and QUIET ones otherwise, the
 * audio track records the rate and first sample of what is played, and the players created are
 * kept in order so sound can find the current one for a resource. Helpers open the screen through
 * the home button, then talk, shake and touch, waiting between steps for the frame shown, static
 * flags or played audio.
 */
package com.km.life.dinosaur.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.km.life.dinosaur.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TalkingDinosaurTest.DeviceAudioTrack.class)
public class TalkingDinosaurTest {
    /**
     * Fixed sample levels for quiet and loud microphone buffers; LOUD is fifty times QUIET.
     */
    private static final short QUIET = 100;
    private static final short LOUD = 5000;

    /** A device's AudioTrack: a write takes time to play, and what is played is kept. */
    @Implements(AudioTrack.class)
    public static class DeviceAudioTrack extends ShadowAudioTrack {
        /**
         * Volatile because the audio thread writes these while the test thread polls them.
         */
        static volatile int playedRate;
        static volatile short playedSample;
        @RealObject
        AudioTrack track;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            playedRate = track.getSampleRate();
            playedSample = data[offset];
            // The 5 ms sleep makes each write take time, as on a device, and returning size
            // reports every sample as written.
            pause(5);
            return size;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /** How many of the microphone's next buffers are loud. */
    private final AtomicInteger loudBuffers = new AtomicInteger();
    private final AtomicInteger buffersRead = new AtomicInteger();
    private ActivityController<TalkingDinosaur> controller;
    private TalkingDinosaur dinosaur;

    @Before
    public void setUp() {
        // These flags are static, so they are reset before each test to keep one test's state out
        // of the next.
        TalkingDinosaur.isTalking = TalkingDinosaur.isHurt = TalkingDinosaur.isDancing = false;
        TalkingDinosaur.danceFinished = TalkingDinosaur.resetRequested = TalkingDinosaur.isBored = false;
        DeviceAudioTrack.playedRate = 0;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Every player created is appended, so a resource that is loaded again after a restart has
        // several entries and sound picks the last.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Registers an accelerometer so getDefaultSensor finds one and the activity can listen for
        // shakes.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Each read uses up one loud buffer, and the count never drops below 0: with
                // loudBuffers at 1, one read is loud and all later reads are quiet.
                boolean loud = loudBuffers.getAndUpdate(n -> Math.max(0, n - 1)) > 0;
                Arrays.fill(data, offset, offset + size, loud ? LOUD : QUIET);
                buffersRead.incrementAndGet();
                // Sleeping 20 ms per buffer paces reads like a real microphone.
                pause(20);
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Runs the rest of the lifecycle so the activity ends its work before the next test.
            controller.pause().stop().destroy();
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for a condition while the device's clock runs along with real time. */
    private static void waitFor(BooleanSupplier condition) {
        // Allows at most 2000 tries of 20 ms, about 40 s, before failing; each try also advances
        // the main looper by 20 ms so posted and delayed work runs alongside the background
        // threads.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 2000);
            pause(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Opens the talking screen with the home screen's button and waits for the idle frame. */
    private void open() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        StarterActivity home = Robolectric.buildActivity(StarterActivity.class, launch).setup().get();
        ViewGroup content = home.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        controller = Robolectric.buildActivity(TalkingDinosaur.class, shadowOf(home).getNextStartedActivity());
        dinosaur = controller.setup().get();
        waitIdle();
    }

    private Bitmap shown() {
        // Compared by identity with the activity's frame arrays, so each check tests which exact
        // bitmap is on screen.
        return ((BitmapDrawable) dinosaur.dinoView.getDrawable()).getBitmap();
    }

    private void waitIdle() {
        // Idle means loading has finished and the first talking frame is showing.
        waitFor(() -> !dinosaur.loading && dinosaur.dinoView.getDrawable() != null
                && shown() == dinosaur.talkingBitmaps[0]);
    }

    private ShadowMediaPlayer sound(int id) {
        ShadowMediaPlayer last = null;
        for (ShadowMediaPlayer player : players) {
            // Keeps the latest match, or null if no player was created for id.
            last = player.getSourceResId() == id ? player : last;
        }
        return last;
    }

    /** Sends one accelerometer reading whose three axes add up to sum. */
    private void reading(float sum) {
        // Only the z axis carries the value, so the sum across the axes equals it; the timestamp
        // is fixed at 0.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setTimestamp(0)
                .setValues(new float[] {0, 0, sum}).build());
    }

    private void shake(float... sums) {
        for (float sum : sums) {
            // A 110 ms pause before each reading spaces the readings apart in real time.
            pause(110);
            reading(sum);
        }
    }

    private void touch() {
        dinosaur.dinoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    private void talk() {
        // Waits until the quiet level has been measured and any dance has finished before making
        // noise.
        waitFor(() -> dinosaur.minAmplitude != 0 && !TalkingDinosaur.danceFinished);
        DeviceAudioTrack.playedRate = 0;
        // Loud buffers keep coming until the listening frame shows; quiet buffers after that end
        // the phrase.
        loudBuffers.set(Integer.MAX_VALUE);
        waitFor(() -> shown() == dinosaur.listenBitmap);
        loudBuffers.set(0);
        waitFor(() -> DeviceAudioTrack.playedRate != 0);
        // Playback runs at half of 11025 Hz, 5512, so the recording plays back lower, and its
        // first sample is the LOUD level that was recorded.
        assertEquals(11025 / 2, DeviceAudioTrack.playedRate);
        assertEquals(LOUD, DeviceAudioTrack.playedSample);
        waitFor(() -> !TalkingDinosaur.isTalking);
        waitIdle();
    }

    private void dance() {
        // A jump from 9.8 to 69.8 between two spaced readings starts the dance; the third dance
        // frame and the started dance sound confirm it.
        shake(9.8f, 69.8f);
        assertTrue(TalkingDinosaur.isDancing);
        waitFor(() -> shown() == dinosaur.danceBitmaps[2]);
        assertEquals(State.STARTED, sound(R.raw.dance).getState());
    }

    @Test
    public void opensWithIdleFrameAndFullVolume() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The volume is set to 1 first, so the later check shows that the screen raised it to the
        // maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        open();
        assertTrue(dinosaur.findViewById(R.id.adView) instanceof AdView);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void talksBackLowerAfterLoudSound() {
        open();
        talk();
    }

    @Test
    public void shortNoiseIsFalseStart() {
        open();
        waitFor(() -> dinosaur.minAmplitude != 0);
        // A single loud buffer followed by more than ten quiet reads must not start recording,
        // talking or playback.
        loudBuffers.set(1);
        int read = buffersRead.get();
        waitFor(() -> buffersRead.get() > read + 10);
        assertFalse(TalkingDinosaur.isTalking || dinosaur.recording);
        assertEquals(0, DeviceAudioTrack.playedRate);
    }

    @Test
    public void touchPlaysHurtFramesWithRoar() {
        open();
        touch();
        assertEquals(State.STARTED, sound(R.raw.roar).getState());
        waitFor(() -> shown() == dinosaur.hurtBitmaps[3]);
        waitIdle();
        assertFalse(TalkingDinosaur.isHurt);
    }

    @Test
    public void shakeDancesAgainAndTalkWorksAfterDance() {
        open();
        dance();
        waitFor(() -> !TalkingDinosaur.isDancing);
        waitIdle();
        // After the dance the dance player is paused, not released, and talking still works before
        // a second dance.
        assertEquals(State.PAUSED, sound(R.raw.dance).getState());
        talk();
        dance();
    }

    @Test
    public void smallOrFastShakesDoNotDance() {
        open();
        // A rise of about 10 between spaced readings, followed by a reading sent with no pause,
        // must not start a dance.
        shake(9.8f, 20f);
        reading(32f);
        assertFalse(TalkingDinosaur.isDancing);
    }

    @Test
    public void backLeaves() {
        open();
        dinosaur.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dinosaur.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dinosaur.isFinishing());
        controller.pause().stop().destroy();
        controller = null;
        // Destroying the activity releases the roar player.
        assertEquals(State.END, sound(R.raw.roar).getState());
    }

    @Test
    public void stopReleasesAndStartRestores() {
        open();
        ShadowMediaPlayer danceSound = sound(R.raw.dance);
        // Stopping releases the dance player and frees the frames; restarting creates a new dance
        // player and reloads them, after which touch, talk and dance all work again.
        controller.pause().stop();
        assertEquals(State.END, danceSound.getState());
        assertNull(dinosaur.talkingBitmaps[0]);
        controller.restart().resume();
        assertNotSame(danceSound, sound(R.raw.dance));
        waitIdle();
        touch();
        waitFor(() -> shown() == dinosaur.hurtBitmaps[3]);
        waitIdle();
        talk();
        dance();
    }

    @Test
    public void amplitudeIsMeanLevelInDecibels() {
        // Built without running the lifecycle, since only computeAmplitudeDb is called.
        TalkingDinosaur dinosaur = Robolectric.buildActivity(TalkingDinosaur.class).get();
        // Only the first 2 samples count; their magnitudes average 3276.5, about a tenth of full
        // scale, which is expected as -20 dB. A count of 0 is expected to give 0, and silence
        // Integer.MIN_VALUE.
        assertEquals(-20, dinosaur.computeAmplitudeDb(new short[] {3276, -3277, 0}, 2));
        assertEquals(0, dinosaur.computeAmplitudeDb(new short[] {3276}, 0));
        assertEquals(Integer.MIN_VALUE, dinosaur.computeAmplitudeDb(new short[] {0, 0}, 2));
    }
}

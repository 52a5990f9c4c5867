/*
 * Wraps one MediaPlayer built from a resource, using the playing and looping flags to decide
 * whether play, pause and stop act, and restarting on completion while looping is set. Every
 * public method locks on the instance.
 */
package com.km.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.km.life.dinosaur.ui.TalkingDinosaur;

public class SoundPlayer {
    private boolean looping;
    private MediaPlayer player;
    private boolean playing;

    public SoundPlayer(Context context, int resourceId) {
        this.playing = false;
        this.looping = false;
        this.player = MediaPlayer.create(context, resourceId);
        this.player.setVolume(1000.0f, 1000.0f);
        this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Completion also clears the dinosaur screen's static danceFinished flag and
                // restamps its appStartTime, so this class shares that state.
                if (TalkingDinosaur.danceFinished) {
                    TalkingDinosaur.danceFinished = false;
                    TalkingDinosaur.appStartTime = System.currentTimeMillis();
                }
                // A looping sound plays on, so pause and stop still reach the player.
                SoundPlayer.this.playing = SoundPlayer.this.looping;
                // restart playback while looping is requested
                if (SoundPlayer.this.looping) {
                    mediaPlayer.start();
                }
            }
        });
    }

    public synchronized void play() {
        // The playing guard keeps a second play() from restarting a running sound; a null player
        // after release() makes this do nothing.
        if (!this.playing && this.player != null) {
            this.playing = true;
            this.player.start();
        }
    }

    public synchronized void pause() {
        if (this.playing && this.player != null) {
            this.playing = false;
            this.player.pause();
        }
    }

    public synchronized void stop() {
        try {
            // Clearing looping first stops the completion listener from restarting; pause keeps
            // the player ready for play() to start it again.
            this.looping = false;
            if (this.playing) {
                this.playing = false;
                this.player.pause();
            }
        } catch (Exception e) {
            Log.v("KM", "Audio Stop failed", e);
        }
    }

    public synchronized void playLooping() {
        // Unlike play(), this starts the player whatever the playing flag says.
        this.looping = true;
        this.playing = true;
        this.player.start();
    }

    /**
     * Frees the player; play and pause do nothing afterward.
     */
    public synchronized void release() {
        this.playing = false;
        this.player.release();
        this.player = null;
    }
}

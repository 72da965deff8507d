package com.torletro.you.utility;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/** Plays one audio file at a time. */
public class AudioPlayer {
    private static final String TAG = "AudioPlayer";

    /** A listener that only wants to know when the playback is over, however it ended. */
    public interface Listener extends AudioPlayListener {
        void onPlaybackDone();

        @Override
        default void onStateChanged(int state) {
            // STATE_PLAYING only marks the start, so any other state means the playback has ended.
            if (state != STATE_PLAYING) {
                onPlaybackDone();
            }
        }

        @Override
        default void onStopped() {
            onPlaybackDone();
        }

        @Override
        default void onError(int what) {
            onPlaybackDone();
        }
    }

    private MediaPlayer player;
    private AudioPlayListener listener;

    public void setListener(AudioPlayListener listener) {
        this.listener = listener;
    }

    public void play(String path) {
        // Only one player lives at a time. A playback still running is stopped first, and its
        // listener hears onStopped.
        stop();
        final MediaPlayer mediaPlayer = new MediaPlayer();
        // The field is set before prepare, so a stop() during a later callback can find this
        // player.
        player = mediaPlayer;
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The player is released before the listener runs, so a play() made from the
                // callback starts clean instead of stopping a released player.
                release(mp);
                if (listener != null) {
                    listener.onStateChanged(AudioPlayListener.STATE_STOPPED);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                release(mp);
                if (listener != null) {
                    listener.onError(what);
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException | RuntimeException e) {
            // A failed setDataSource, prepare or start releases the player and reports
            // MEDIA_ERROR_UNKNOWN. STATE_PLAYING is then never sent.
            Log.w(TAG, "[play] " + path + ": " + e);
            release(mediaPlayer);
            if (listener != null) {
                listener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN);
            }
            return;
        }
        if (listener != null) {
            listener.onStateChanged(AudioPlayListener.STATE_PLAYING);
        }
    }

    public void stop() {
        if (player != null) {
            MediaPlayer mediaPlayer = player;
            mediaPlayer.stop();
            release(mediaPlayer);
            if (listener != null) {
                listener.onStopped();
            }
        }
    }

    private void release(MediaPlayer mediaPlayer) {
        mediaPlayer.release();
        // A callback from an older player must not clear the reference to the player that replaced
        // it.
        if (player == mediaPlayer) {
            player = null;
        }
    }
}

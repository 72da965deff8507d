package com.torletro.you.utility;

/** Told how an AudioPlayer's playback goes. */
public interface AudioPlayListener {
    /**
     * These are the only two states onStateChanged reports. A stop() call goes to onStopped
     * instead.
     */
    int STATE_STOPPED = 0;
    int STATE_PLAYING = 1;

    /** STATE_PLAYING when playback starts, STATE_STOPPED when it has played to the end. */
    void onStateChanged(int state);

    /** AudioPlayer.stop() ended the playback. */
    void onStopped();

    /** The file could not be played; what is the MediaPlayer's error. */
    void onError(int what);
}

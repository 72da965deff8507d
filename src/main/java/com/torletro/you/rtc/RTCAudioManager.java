package com.torletro.you.rtc;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * The call's audio: while ringing it only remembers the user's audio settings; once the call is
 * taken it holds the audio focus and puts the device in communication mode; stop() gives both back.
 */
public class RTCAudioManager {
    private static final String TAG = "RTCAudioManager";

    public enum AudioState { UNINITIALIZED, RINGING, ACTIVE }

    private final AudioManager audioManager;
    private final Runnable onStateChanged;
    private AudioState state = AudioState.UNINITIALIZED;
    private int savedMode;
    private boolean savedSpeakerOn;

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "Audio focus: " + focusChange);
        }
    };

    private RTCAudioManager(Context context, Runnable onStateChanged) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.onStateChanged = onStateChanged;
    }

    public static RTCAudioManager create(Context context, Runnable onStateChanged) {
        return new RTCAudioManager(context, onStateChanged);
    }

    public void start() {
        savedMode = audioManager.getMode();
        savedSpeakerOn = audioManager.isSpeakerphoneOn();
        setState(AudioState.RINGING);
    }

    /** Takes the audio focus for the call. */
    public void startAudio() {
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /** Puts the device in communication mode, as a call. */
    public void activateAudio() {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setState(AudioState.ACTIVE);
    }

    public void setSpeakerOn(boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }

    public AudioState getState() {
        return state;
    }

    /** The ringer mode: AudioManager.RINGER_MODE_NORMAL, _VIBRATE or _SILENT. */
    public int getMode() {
        return audioManager.getRingerMode();
    }

    public void stop() {
        if (state == AudioState.UNINITIALIZED) {
            return;
        }
        audioManager.setSpeakerphoneOn(savedSpeakerOn);
        audioManager.setMode(savedMode);
        audioManager.abandonAudioFocus(focusListener);
        setState(AudioState.UNINITIALIZED);
    }

    private void setState(AudioState newState) {
        state = newState;
        if (onStateChanged != null) {
            onStateChanged.run();
        }
    }
}

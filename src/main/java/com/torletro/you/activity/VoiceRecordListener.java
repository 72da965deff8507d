package com.torletro.you.activity;

/** Hears a VoiceRecordFragment. */
public interface VoiceRecordListener {
    /**
     * True when a recording starts, false whenever one ends, whether it is kept or discarded.
     */
    void onRecordingStateChanged(boolean isRecording);

    /** A finished recording: its file, and a cover image made for it (null when none is made). */
    void onRecordFinished(String audioFilePath, String syntheticCoverPath);
}

package com.torletro.cesar.movie;

import com.torletro.cesar.audiofx.AudioFX;
import com.torletro.cesar.glfx.GLFX;

/**
 * An effect over a time span (us): what it does to the picture and to the sound.
 */
public class Effect {
    /**
     * May be null. copy keeps a null picture effect null.
     */
    private GLFX mEffect;
    private long mStartTime;
    private long mEndTime;
    private AudioFX mAudioEffect;

    public GLFX getEffect() {
        return mEffect;
    }

    public void setEffect(GLFX effect) {
        mEffect = effect;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    public AudioFX getAudioEffect() {
        return mAudioEffect;
    }

    public void setAudioEffect(AudioFX audioEffect) {
        mAudioEffect = audioEffect;
    }

    /**
     * A copy of the span with a copy of the picture effect; the sound effect is not carried over.
     */
    public Effect copy() {
        Effect copy = new Effect();
        copy.mEffect = mEffect != null ? mEffect.copy() : null;
        copy.mStartTime = mStartTime;
        copy.mEndTime = mEndTime;
        // mAudioEffect stays null, so the copy has no sound effect until one is set.
        return copy;
    }
}

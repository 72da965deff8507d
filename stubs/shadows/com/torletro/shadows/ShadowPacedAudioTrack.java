package com.torletro.shadows;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the pace of a device's audio output, which Robolectric's AudioTrack shadow lacks:
 * there, every write counts as played at once, so a player whose clock is the audio runs as fast
 * as it can decode. Here the playback head moves with the time the track has been playing (no
 * further than what was written), and a write waits while what it put in lies more than the
 * track's buffer ahead of the head. Set for all tests in robolectric.properties.
 */
@Implements(AudioTrack.class)
public class ShadowPacedAudioTrack extends ShadowAudioTrack {
    private static final long WAIT_MS = 2;

    @RealObject
    private AudioTrack track;
    private long mPlayedNs = 0;
    private long mPlayStartNs = -1;

    @Implementation
    @Override
    protected synchronized void play() {
        super.play();
        if (mPlayStartNs < 0) {
            mPlayStartNs = System.nanoTime();
        }
    }

    @Implementation
    protected synchronized void native_pause() {
        if (mPlayStartNs >= 0) {
            mPlayedNs += System.nanoTime() - mPlayStartNs;
            mPlayStartNs = -1;
        }
    }

    @Implementation
    protected void native_stop() {
        native_pause();
    }

    @Implementation
    @Override
    protected synchronized void flush() {
        super.flush();
        // Android ignores flush on a playing track, but here the played time always restarts from
        // zero, even while the track plays.
        mPlayedNs = 0;
        if (mPlayStartNs >= 0) {
            mPlayStartNs = System.nanoTime();
        }
    }

    @Implementation
    @Override
    protected synchronized int getPlaybackHeadPosition() {
        long playedNs = mPlayedNs + (mPlayStartNs >= 0 ? System.nanoTime() - mPlayStartNs : 0);
        return (int) Math.min(super.getPlaybackHeadPosition(), playedNs * track.getSampleRate() / 1000000000L);
    }

    @Implementation
    @Override
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean isBlocking) {
        int written = super.native_write_byte(data, offset, size, format, isBlocking);
        while (isBlocking && aheadFrames() > native_get_buffer_size_frames()) {
            try {
                Thread.sleep(WAIT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return written;
    }

    /**
     * Frames written and not yet played while the track plays; 0 while it does not.
     */
    private synchronized long aheadFrames() {
        return mPlayStartNs < 0 ? 0 : super.getPlaybackHeadPosition() - getPlaybackHeadPosition();
    }
}

/*
 * Plays 16-bit stereo PCM at 48 kHz through a streaming AudioTrack on its own thread. run loops in
 * render, blocking on mBlockObj while playback is stopped and otherwise pulling buffers from the
 * listener's onGetBuffer and writing them to the track. playAudio, pauseAudio and stopAudio flip
 * mIsStopPlay under mBlockObj and drive the track, while the track's position callbacks report
 * progress and completion back to the same listener. stopAudio releases the track, playAudio
 * rebuilds it, and releaseRenderer ends the loop.
 */
package com.torletro.cesar.renderengine.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.util.Log;

public class AudioRenderer extends Thread {
    private static final String TAG = "AudioRenderer";
    public static final int AT_SAMPLE_RATE = 48000;
    public static final int AT_SAMPLE_SIZE_BYTE = 2;
    public static final int AT_CHANNEL_COUNT = 2;
    public static final int AT_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private AudioTrack mAudioTrack = null;
    AudioRendererListener mListener = null;
    /**
     * Seconds at which the completion marker fires; times AT_SAMPLE_RATE it becomes a frame
     * position, 13 s giving 624000 frames.
     */
    private int mTotalTime = 13;
    /**
     * Monitor guarding mIsStopPlay; the render loop waits on it, and playAudio and releaseRenderer
     * wake it.
     */
    private Object mBlockObj = new Object();
    private boolean mIsStopPlay = true;
    private boolean mTerminated = false;

    /**
     * Maps a channel count to an AudioFormat output mask; counts other than 1, 2, 4 and 5 fall
     * back to CHANNEL_OUT_DEFAULT.
     */
    public static int getChannelOutConfig(final int channelCount) {
        int retval = AudioFormat.CHANNEL_OUT_DEFAULT;
        switch (channelCount) {
            case 1:
                retval = AudioFormat.CHANNEL_OUT_MONO;
                break;
            case 2:
                retval = AudioFormat.CHANNEL_OUT_STEREO;
                break;
            case 4:
                retval = AudioFormat.CHANNEL_OUT_QUAD;
                break;
            case 5:
            	retval = AudioFormat.CHANNEL_OUT_STEREO; // Five channels are played as stereo.
                break;
        }

        return retval;
    }

    public AudioRenderer() {
        super("AudioRenderer");
        initAudioTrack();
    }

    private void initAudioTrack() {
        if (mAudioTrack == null) {
            Log.i(TAG, "initAudioTrack");
            // Sets the priority of the calling thread, which is the constructing thread or
            // whichever thread calls playAudio.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
    
            // The track buffer is the platform minimum for this format, so stream writes block
            // once it fills, which paces the render loop.
            int minBufferSize = AudioTrack.getMinBufferSize(AT_SAMPLE_RATE, getChannelOutConfig(AT_CHANNEL_COUNT), AT_AUDIO_FORMAT);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AT_SAMPLE_RATE, getChannelOutConfig(AT_CHANNEL_COUNT), 
            		AT_AUDIO_FORMAT, minBufferSize, AudioTrack.MODE_STREAM);
            mAudioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onPeriodicNotification(AudioTrack track) {
                    if (mListener != null) {
                        mListener.onCurrentPlayBackTime(track.getPlaybackHeadPosition());
                    }
                }
    
                @Override
                public void onMarkerReached(AudioTrack track) {
                    if (mListener != null) {
                        mListener.onPlayBackComplete();
                    }
                }
            });
    
            // Playback head positions count frames, so the marker is seconds times sample rate.
            mAudioTrack.setNotificationMarkerPosition(mTotalTime * AT_SAMPLE_RATE);
        } 
    }

    /**
     * Each pass first waits while stopped, then copies track and listener under this object's lock
     * and writes outside it, so control methods are not held up by a blocking write; a write
     * exception is logged and the loop continues.
     */
    public void render() {
        while (!mTerminated) {
            synchronized (mBlockObj) {
                while (mIsStopPlay && !mTerminated) {
                    try {
                        mBlockObj.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (this.mListener != null) {
                AudioTrack audioTrack = null;
                AudioRendererListener listener = null;
                synchronized (this) {
                    audioTrack = mAudioTrack;
                    listener = mListener;
                }
                if (audioTrack != null) {
                    // A null buffer or null array is skipped and the loop asks again; otherwise
                    // the whole array is written, whatever mSize holds.
                    AudioBuffer audioBuffer = listener.onGetBuffer();
                    if (audioBuffer != null && audioBuffer.mBuffer != null) {
                    	int retval = 0;
                    	try {
                    		retval = audioTrack.write(audioBuffer.mBuffer, 0, audioBuffer.mBuffer.length);
                    	} catch (Exception e) {
                    		Log.e(TAG, "render write exception: " + e.getMessage());
                    	}
                        // Positive values are the number of bytes written and pass without
                        // logging.
                        switch (retval) {
                            case AudioTrack.ERROR_INVALID_OPERATION:
                                Log.w(TAG, "ERROR_INVALID_OPERATION");
                                break;
                            case AudioTrack.ERROR_BAD_VALUE:
                                Log.w(TAG, "ERROR_BAD_VALUE");
                                break;
                            case AudioTrack.ERROR:
                                Log.w(TAG, "ERROR");
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the track if stopAudio released it, then starts playback and wakes the render loop
     * only on the stopped-to-playing transition.
     */
    public synchronized void playAudio() {
    	initAudioTrack();
        Log.d(TAG, "playAudio");
        synchronized (mBlockObj) {
            if (mIsStopPlay) {
            	mAudioTrack.play();
                mIsStopPlay = false;
                mBlockObj.notifyAll();
            }
        }
    }

    /**
     * Pauses without flushing, so queued audio continues on the next playAudio.
     */
    public synchronized void pauseAudio() {
        if (mAudioTrack == null) {
            Log.w(TAG, "pauseAudio: mAudioTrack == null");
        } else {
            Log.d(TAG, "pauseAudio");
            synchronized (mBlockObj) {
                if (!mIsStopPlay) {
                    mIsStopPlay = true;
                    mAudioTrack.pause();
                }
            }
        }
    }
    
    public synchronized boolean isPlaying() {
    	boolean request = false;
    	synchronized (mBlockObj) {
    		request = !mIsStopPlay;
        }
    	return request;
    }

    /**
     * Unlike pauseAudio this discards queued data and releases the track; the next playAudio
     * builds a new one with fresh callbacks and marker.
     */
    public synchronized void stopAudio() {
        if (mAudioTrack == null) {
            Log.w(TAG, "stopAudio: mAudioTrack == null");
        } else {
            Log.d(TAG, "stopAudio");
            synchronized (mBlockObj) {
                mIsStopPlay = true;
            }
            mAudioTrack.pause();
            mAudioTrack.flush();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }
    
    public synchronized void setRenderListener(AudioRendererListener listener) {
        mListener = listener;
    }
    
    /**
     * Period is converted to frames, 2 seconds giving 96000; a track rebuilt after stopAudio does
     * not carry it, so it must be set again.
     */
    public synchronized void setPeriodicNotification(final int periodInSecond) {
        if (mAudioTrack == null) {
            Log.w(TAG, "setPeriodicNotification: mAudioTrack == null");
        } else {
            mAudioTrack.setPositionNotificationPeriod(AT_SAMPLE_RATE * periodInSecond);
        }
    }
    
    /**
     * Returns 0 when there is no track or the query throws.
     */
    public synchronized int getPlaybackHeadPosition() {
        int position = 0;
        if (mAudioTrack == null) {
            Log.w(TAG, "getPlaybackHeadPosition: mAudioTrack == null || mIsStopPlay");
        } else {
        	try {
                position = mAudioTrack.getPlaybackHeadPosition();
        	} catch (Throwable t) {
        		Log.w(TAG, "getPlaybackHeadPosition: ERROR!!", t);
        	}
        }
        return position;
    }
    
    /**
     * Sets mTerminated before notifying so the waiting loop sees it and exits; stopAudio then
     * releases the track.
     */
    public synchronized void releaseRenderer() {
        mTerminated = true;
        synchronized (mBlockObj) {
            mBlockObj.notify();
        }
        stopAudio();
    }
    
    @Override
    public void run() {
        render();
    }
    
    /**
     * Discards data written but not yet played while keeping the track.
     */
    public synchronized void flush() {
    	if (mAudioTrack != null) {
    		mAudioTrack.flush();
    	}
    }
}

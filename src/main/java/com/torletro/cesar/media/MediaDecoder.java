/*
 * Wraps one CLMediaCodec decoder for a single audio or video track, with every codec call made
 * under the object's lock. A video decoder renders straight into the given Surface unless software
 * decoding is requested, and an audio decoder never gets a surface. start caches the input and
 * output buffer arrays that the dequeue methods index into, and dequeueOutputBuffer refreshes them
 * when the codec reports new output buffers. dequeueInputBuffer stores the buffer index that the
 * following queueInputBuffer submits, so the two must alternate. Once release sets the codec to
 * null, each method that uses it logs a warning and returns null, -1 or nothing.
 */
package com.torletro.cesar.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.torletro.media.CLMediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A wrapper of {@link MediaCodec} decoder.
 */
public class MediaDecoder {
    private static final String TAG = "MediaDecoder";
    private static final boolean DEBUG_LOG = true;
    private static final boolean DEBUG_LOG_BUFFER = false;
    private void debugLog(String message) {
        if (DEBUG_LOG) {
            Log.d(TAG, mMediaPath+" ["+mMimetype+"]: " + message);
        }
    }
    private void debugLogBuffer(String message) {
        if (DEBUG_LOG_BUFFER) {
            debugLog(message);
        }
    }

    private CLMediaCodec mCodec;
    
    private ByteBuffer[] mInputBuffers;
    private ByteBuffer[] mOutputBuffers;
    
    private final String mMimetype;
    private final boolean mUseSoftwareDecode;
    /**
     * Static and so shared by all decoders: start increments it and release decrements it, for
     * video types only.
     */
    private static int mVideoCodecCounter = 0;
    
    /**
     * Index from the latest dequeueInputBuffer; negative when no buffer was free in time.
     */
    private int mCurrentInputBufferIndex;
    private final String mMediaPath;
    /**
     * True only for a video decoder configured with a non-null surface; release passes it as the
     * render flag.
     */
    private boolean bRenderToSurface = false;

    /**
     * Constructor of the {@link MediaDecoder}.
     * @param format {@link MediaFormat} for this decoder
     * @param surface {@link Surface} to receive the output of the decoder
     * @param mediaPath Media path for debug
     * @param useSoftwareDec use software decoder
     * @throws IOException Cannot create and configure MediaDecoder
     */
    MediaDecoder(MediaFormat format, Surface surface, String mediaPath, boolean useSoftwareDec) throws IOException {
        mUseSoftwareDecode = useSoftwareDec;
        mMediaPath = mediaPath;
        mMimetype = format.getString(MediaFormat.KEY_MIME);
        debugLog("MediaDecoder: mMimetype:"+mMimetype+" useSoftwareDecode:"+mUseSoftwareDecode);
        try {
            if (mUseSoftwareDecode) {
                // With no surface, decoded video frames come back in the output ByteBuffers
                // instead of being rendered.
                surface = null; // use software decoder
            }
            // A MIME type that is neither video nor audio leaves mCodec null, so later calls only
            // warn.
            if (mMimetype.startsWith("video/")) {
                mCodec = CLMediaCodec.createDecoderByType(mMimetype, mUseSoftwareDecode);
                mCodec.configure(format, surface, null, 0);
                if (surface != null)
                    bRenderToSurface = true;
            } else if (mMimetype.startsWith("audio/")) {
                mCodec = CLMediaCodec.createDecoderByType(mMimetype);
                mCodec.configure(format, null, null, 0);
            }
        } catch (Throwable cause) {
            // Any failure in creation or configuration is rethrown as an IOException with the
            // original cause.
            throw new IOException("Cannot create and configure MediaDecoder!", cause);
        }
    }
    
    synchronized void start() throws IOException {
        if (mCodec == null) {
            Log.w(TAG, "start: mCodec==null");
            return;
        }
        
        try {
            debugLog("start");
            mCodec.start();
            // These arrays are indexed by the buffer indices the codec hands out later.
            mInputBuffers = mCodec.getInputBuffers();
            mOutputBuffers = mCodec.getOutputBuffers();
        } catch (Throwable cause) {
            throw new IOException("Cannot start MediaDecoder!", cause);
        }
        
        if (mMimetype.startsWith("video/")) {
            mVideoCodecCounter++;
            debugLog("start: mVideoCodecCounter:"+mVideoCodecCounter);
        }
        debugLog("start END");
    }
    
    synchronized ByteBuffer dequeueInputBuffer(long timeoutUs) {
        ByteBuffer buffer = null;
        if (mCodec == null) {
            Log.w(TAG, "dequeueInputBuffer: mCodec==null");
            return buffer;
        }
        
        // Get input buffer, waiting up to timeoutUs microseconds.
        try {
            // A negative index means no buffer within timeoutUs, so null is returned; an exception
            // is logged and also gives null.
            mCurrentInputBufferIndex = mCodec.dequeueInputBuffer(timeoutUs);
            debugLogBuffer("dequeueInputBuffer: index:" +mCurrentInputBufferIndex);
            if (mCurrentInputBufferIndex >= 0) {
                buffer = mInputBuffers[mCurrentInputBufferIndex];
                buffer.clear();
            }
        } catch (Throwable re) {
            Log.w(TAG, "dequeueInputBuffer: error...", re);
        }
        
        return buffer;
    }
    
    synchronized void queueInputBuffer(int size, long presentationTimeUs, int flags) {
        if (mCodec == null) {
            Log.w(TAG, "queueInputBuffer: mCodec==null");
            return;
        }
        
        debugLogBuffer("queueInputBuffer: index:" +mCurrentInputBufferIndex);
        // Submits the buffer from the last dequeueInputBuffer, with data starting at offset 0.
        mCodec.queueInputBuffer(mCurrentInputBufferIndex, 0, size, presentationTimeUs, flags);
    }
    
    synchronized int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (mCodec == null) {
            Log.w(TAG, "dequeueOutputBuffer: mCodec==null");
            return -1;
        }
        
        // The index or info code goes back unchanged; callers handle format changes and try-again
        // themselves.
        int index = mCodec.dequeueOutputBuffer(info, timeoutUs);
        switch(index) {
        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
            debugLog("dequeueOutputBuffer: index:" +index + " INFO_OUTPUT_BUFFERS_CHANGED");
            // Both arrays are fetched again so later indices point into the codec's current
            // buffers.
            mInputBuffers = mCodec.getInputBuffers();
            mOutputBuffers = mCodec.getOutputBuffers();
            break;
        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
            break;
        case MediaCodec.INFO_TRY_AGAIN_LATER:
            break;
        default:
            break;
        }
        return index;
    }
       
    synchronized ByteBuffer getOutputBuffer(int index) {
        ByteBuffer buffer = null;
        if (mCodec == null) {
            Log.w(TAG, "getOutputBuffer: mCodec==null");
            return buffer;
        }
        
        if (index>=0) { // dequeue output buffer successfully
            // A null entry in the cached array gives null rather than an exception.
            if (mOutputBuffers[index] != null) {
                debugLogBuffer("getOutputBuffer: mOutputBuffers[index].capacity:" +mOutputBuffers[index].capacity());
                buffer = mOutputBuffers[index];
            } else {
                debugLogBuffer("getOutputBuffer: null");
            }
        }   
        
        return buffer;
    }
    
    synchronized void releaseOutputBuffer(int index) {
        if (mCodec == null) {
            Log.w(TAG, "releaseOutputBuffer: mCodec==null");
            return;
        }
        
        if (index>=0) { // dequeue output buffer successfully
            debugLogBuffer("releaseOutputBuffer: index:" +index);
            ByteBuffer buffer = mOutputBuffers[index];
            // Clearing resets position and limit before the buffer goes back to the codec.
            if (buffer != null)
                buffer.clear();
            
            // When rendering to a surface, releasing with true sends the frame to that surface.
            mCodec.releaseOutputBuffer(index, bRenderToSurface);
            debugLogBuffer("releaseOutputBuffer: index:" +index + " END");
        }
    }
    
    
    synchronized MediaFormat getOutputFormat() {
        if (mCodec == null) {
            Log.w(TAG, "getOutputFormat: mCodec==null");
            return null;
        }
        return mCodec.getOutputFormat();
    }
    
    synchronized void flush() {
        if (mCodec == null) {
            Log.w(TAG, "flush: mCodec==null");
            return;
        }
        debugLog("flush");
        mCodec.flush();
        debugLog("flush END ");
    }
    
    synchronized String getMimetype() {
        return mMimetype;
    }
    
    synchronized void stop() {
        if (mCodec == null) {
            Log.w(TAG, "stop: mCodec==null");
            return;
        }
        debugLog("stop");
        mCodec.stop();
        debugLog("stop END");
    }
    
    synchronized void release() {
        if (mCodec == null) {
            Log.w(TAG, "release: mCodec==null");
            return;
        }
        debugLog("release");
        
        // Stops before releasing, so callers need not call stop first.
        mCodec.stop();
        mCodec.release();
        
        mCodec = null;
        
        debugLog("release END");
        // Decrements the shared video count that start increments.
        if (mMimetype.startsWith("video/")) {
            mVideoCodecCounter--;
            debugLog("release: mVideoCodecCounter:"+mVideoCodecCounter);
        }
    }
}

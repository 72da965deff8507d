/*
 * Finds and configures an encoder for the format's MIME type, then feeds it either through an
 * input Surface or, for video below API 18, by reading GL pixels and converting them with
 * ColorConverter. The constructor tries each encoder from CodecUtil.getEncodersForType in order
 * and keeps the first that configures without throwing, else it throws IOException. start must run
 * before dequeueing or queueing buffers and before encodeCurrentFrameBuffer, because it caches the
 * buffer arrays and sets mStart. drainEncoder is called repeatedly to fetch output; when first
 * asked to end the stream it signals end of input once, on the surface path only.
 */
package com.torletro.cesar.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.torletro.media.CLMediaCodec;
import com.torletro.media.video.ColorConverter;
import com.torletro.media.video.FrameSizes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A wrapper of {@link MediaCodec} encoder.
 */
public class MediaEncoder {
    private static final String TAG = "MediaEncoder";
    private static final boolean DEBUG_LOG = true;
    private static final boolean DEBUG_LOG_BUFFER = false;
    private void debugLog(String message) {
        if (DEBUG_LOG) {
            Log.d(TAG, "[" + mMimeType + "]: " + message);
        }
    }
    private void debugLogBuffer(String message) {
        if (DEBUG_LOG_BUFFER) {
            debugLog(message);
        }
    }

    /**
     * True on API 18 and above.
     */
    private static final boolean HAVE_INPUT_SURFACE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

    private CLMediaCodec mCodec;
    private ByteBuffer[] mInputBuffers;
    private ByteBuffer[] mOutputBuffers;
    private MediaFormat mOutputFormat;
    private final String mMimeType;
    private final boolean mIsVideo;

    private int mCurrentInputBufferIndex;
    /**
     * Volatile because encodeCurrentFrameBuffer reads it without taking the lock.
     */
    private volatile boolean mStart;
    /**
     * Latches the first end-of-stream request so the signal is sent at most once per start.
     */
    private boolean mEndOfStream;
    /**
     * Timeout in microseconds for dequeue calls, so 1000 is 1 ms.
     */
    private final int TIMEOUT_USEC = 1000;

    private Surface mInputSurface;
    // Color conversion state, only for video encoding without input surface.
    private final int mInputColorFormat;
    /**
     * Bytes in one frame of the encoder's input color format; queued as the size of each converted
     * frame.
     */
    private final int mInputFrameSize;
    private final ColorConverter mColorConverter;
    /**
     * Holds one frame read back by glReadPixels before conversion.
     */
    private final ByteBuffer mPixelBuffer;
    
    /**
     * Constructor of the MediaEncoder.
     * @param format The MediaFormat of this MediaEncoder
     * @throws IOException Cannot create and configure MediaEncoder
     */
    MediaEncoder(MediaFormat format) throws IOException {
        mMimeType = format.getString(MediaFormat.KEY_MIME);
        mIsVideo = mMimeType.startsWith("video/");

        // Without an input surface, video frames must be color-converted manually.
        boolean needsColorConversion = !HAVE_INPUT_SURFACE && mIsVideo;

        debugLog("Mimetype:" + mMimeType + " Format:" + format);
        for (MediaCodecInfo codecInfo : CodecUtil.getEncodersForType(mMimeType)) {
            try {
                if (needsColorConversion) {
                    // Pick the first YUV420 planar or semi-planar color format
                    // the codec supports.
                    MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(mMimeType);
                    // Takes the first planar or semi-planar YUV420 entry in the codec's list;
                    // without one, the format keeps whatever color format it already had.
                    for (int colorFormat : caps.colorFormats) {
                        if ((colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) 
                         || (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
                            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                            break;
                        }
                    }
                }
                mCodec = CLMediaCodec.createByCodecName(codecInfo.getName());
                mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                if (needsColorConversion) {
                    mCodec.setInputMode(3);
                }
                debugLog("Successed to use encoder: " + codecInfo.getName());
                break;
            } catch (Throwable e) {
                Log.w(TAG, "Failed to use encoder: " + codecInfo.getName());
                if (mCodec != null) {
                    mCodec.release();
                    mCodec = null;
                }
            }
        }
        if (mCodec == null) {
            Log.e(TAG, "No supported encoder: Mimetype:" + mMimeType+" Format:"+format);
            throw new IOException("No supported encoder: Mimetype:" + mMimeType+" Format:"+format);
        }

        if (needsColorConversion) {
            final int width = format.getInteger(MediaFormat.KEY_WIDTH);
            final int height = format.getInteger(MediaFormat.KEY_HEIGHT);

            mInputColorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
            // FrameSizes gives the byte size of a width by height frame in the chosen color
            // format.
            mInputFrameSize = FrameSizes.getFrameSize(mInputColorFormat, width, height);
            // 2130741384 is the source format of the RGBA pixels read back from GL
            mColorConverter = ColorConverter.create(2130741384, mInputColorFormat);
            mPixelBuffer = ByteBuffer.allocateDirect(FrameSizes.getFrameSize(2130741384, width, height)).order(ByteOrder.nativeOrder());

        } else {
            // The surface and audio paths use none of the conversion state.
            mInputColorFormat = 0;
            mInputFrameSize = 0;
            mColorConverter = null;
            mPixelBuffer = null;
        }
    }

    @SuppressWarnings("deprecation")
    @TargetApi(18)
    synchronized Surface createInputSurface() {
        // Gives null for audio or below API 18; repeated calls return the same surface.
        if (HAVE_INPUT_SURFACE && mIsVideo) {
            debugLog("createInputSurface");
            if (mInputSurface == null) {
                mInputSurface = mCodec.createInputSurface();
            }
            return mInputSurface;
        }
        return null;
    }
    
    synchronized void flush() {
        debugLog("flush");
        mCodec.flush();
        debugLog("flush End");
    }
    
    synchronized void start() {
        debugLog("start");
        mEndOfStream = false;
        // mStart lets start be called again without restarting the codec, while still clearing the
        // end-of-stream latch and refreshing the buffer arrays.
        if (!mStart) {
            mCodec.start();
        }
        mInputBuffers = mCodec.getInputBuffers();
        mOutputBuffers = mCodec.getOutputBuffers();
        mStart = true;
        debugLog("start END");
    }
    
    synchronized void stop() {
        debugLog("stop");
        mCodec.stop();
        mStart = false;
        debugLog("stop END");
    }
    
    synchronized void release() {
        debugLog("release");
        // Stops only if started, then frees the surface, the codec and the converter.
        if (mStart) this.stop();
        if (mInputSurface != null) mInputSurface.release();
        
        mCodec.release();
        if (mColorConverter != null) mColorConverter.release();
        debugLog("release END");
    }
    
    synchronized int drainEncoder(MediaCodec.BufferInfo bufferInfo, boolean endOfStream) {
        debugLogBuffer("drainEncoder("+endOfStream+")");
        
        if (!mEndOfStream && endOfStream) {
            mEndOfStream = endOfStream;
            if (mInputSurface != null) {
                debugLogBuffer("sending EOS to encoder");
                signalEndOfInputStream();
            }
        }

        // Returns the output index or info code; for an index of 0 or more, the caller reads it
        // with getOutputBuffer and returns it with releaseOutputBuffer.
        int ret = mCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
        switch(ret) {
        case MediaCodec.INFO_TRY_AGAIN_LATER:
            // No output available yet
            debugLogBuffer("drainEncoder: try again...");
            if (endOfStream) {
                debugLogBuffer("no output available, spinning to await EOS");
            }
            break;
        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
            mOutputBuffers = mCodec.getOutputBuffers();
            break;
        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
            // getOutputFormat returns null until this case has run at least once.
            mOutputFormat = mCodec.getOutputFormat();
            debugLog("encoder output format changed: " + mOutputFormat);
            break;
        default:
            if (ret < 0) {
                Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + ret);
            }
            break;
        }
        return ret;
    }

    @TargetApi(18)
    private void signalEndOfInputStream() {
        mCodec.setEndOfStreamTimeout(2000000L);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mCodec.signalEndOfInputStream();
        }
    }
    
    synchronized MediaFormat getOutputFormat() { return mOutputFormat; }
    /**
     * A negative index, such as an info code from drainEncoder, gives null.
     */
    synchronized ByteBuffer getOutputBuffer(int index) { return (index < 0) ? null : mOutputBuffers[index]; }
    synchronized void releaseOutputBuffer(int index) {
        if (index >= 0) {
            debugLogBuffer("releaseOutputBuffer:"+index);
            ByteBuffer buffer = mOutputBuffers[index];
            if (buffer != null)
                buffer.clear();
            mCodec.releaseOutputBuffer(index, false);
        }
    }
    
    synchronized ByteBuffer dequeueInputBuffer() {
        debugLogBuffer("dequeueInputBuffer");
        mCurrentInputBufferIndex = mCodec.dequeueInputBuffer(TIMEOUT_USEC);
        ByteBuffer inputBuffer;
        if (mCurrentInputBufferIndex >= 0) {
            inputBuffer = mInputBuffers[mCurrentInputBufferIndex];
            inputBuffer.clear();
        } else {
            inputBuffer = null;
        }
        return inputBuffer;
    }
    
    synchronized void queueInputBuffer(int size, long presentationTimeUs, int flags) {
        debugLogBuffer("queueInputBuffer");
        mCodec.queueInputBuffer(mCurrentInputBufferIndex, 
                 0, 
                 size, 
                 presentationTimeUs,
                 flags);
    }

    public int getInputColorFormat() {
        return mInputColorFormat;
    }

    /**
     * Does nothing when an input surface exists or the encoder is not started; the GL calls read
     * from the framebuffer of the context current on the calling thread.
     */
    void encodeCurrentFrameBuffer(int width, int height, long presentationTimeUs) {
        if (mInputSurface != null) {
          debugLogBuffer("encodeCurrentFrameBuffer: getInputSurface() in use!");
        } else if (!mStart) {
          debugLogBuffer("encodeCurrentFrameBuffer: The encoder is not started!");
        } else {
          debugLogBuffer("encodeCurrentFrameBuffer");
          // Copy data from RGB frame buffer to YUV input buffer of the encoder.
          GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 4);
          GLES20.glReadPixels(0,
                              0,
                              width,
                              height,
                              GLES20.GL_RGBA,
                              GLES20.GL_UNSIGNED_BYTE,
                              mPixelBuffer);
          
          // A timeout of -1 makes the codec wait until an input buffer is free.
          int videoInBufferIndex = mCodec.dequeueInputBuffer(-1);
          if (videoInBufferIndex < 0) {
              Log.e(TAG, "Could not dequeue video encoder input buffer.");
          } else {
              mColorConverter.convert(mPixelBuffer,
                                        mInputBuffers[videoInBufferIndex], 
                                        width, height);
              // The offset is the input buffer's position after conversion, and the size is always
              // the fixed frame size.
              mCodec.queueInputBuffer(videoInBufferIndex, mInputBuffers[videoInBufferIndex].position(), 
                                     mInputFrameSize, presentationTimeUs, 0);
          }
        }
    }
}

package com.torletro.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper of {@link MediaCodec} that takes its decoders from the codec list.
 */
public class CLMediaCodec {
    /**
     * A single lookup shared by every decoder creation.
     */
    public static final CodecLookup codecLookup = new CodecLookup();

    private final MediaCodec mCodec;
    private final String mMimeType;

    private CLMediaCodec(MediaCodec codec, String mimeType) {
        mCodec = codec;
        mMimeType = mimeType;
    }

    /**
     * The codecs of the platform's codec list, looked up anew on each call.
     */
    public static class CodecLookup {
        public List<MediaCodecInfo> findCodecInfos(String mimeType) {
            List<MediaCodecInfo> infos = new ArrayList<MediaCodecInfo>();
            int count = MediaCodecList.getCodecCount();
            for (int i = 0; i < count; i++) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                for (String type : info.getSupportedTypes()) {
                    // Types match ignoring case. A codec is added once even if it lists the type
                    // twice.
                    if (type.equalsIgnoreCase(mimeType)) {
                        infos.add(info);
                        break;
                    }
                }
            }
            return infos;
        }
    }

    /**
     * The first decoder of the list for the type, or with softwareDecode the first software one
     * when there is one; the platform's choice when the list has none.
     */
    public static CLMediaCodec createDecoderByType(String mimeType, boolean softwareDecode) throws IOException {
        String name = null;
        for (MediaCodecInfo info : codecLookup.findCodecInfos(mimeType)) {
            // Encoders are skipped. Without softwareDecode the first decoder wins. With it, a
            // later software decoder replaces an earlier hardware one, but never another software
            // one.
            if (!info.isEncoder() && (name == null
                    || softwareDecode && isSoftware(info.getName()) && !isSoftware(name))) {
                name = info.getName();
            }
        }
        // When no decoder is listed for the type, the platform chooses and may throw IOException.
        MediaCodec codec = name != null ? MediaCodec.createByCodecName(name) : MediaCodec.createDecoderByType(mimeType);
        return new CLMediaCodec(codec, mimeType);
    }

    private static boolean isSoftware(String codecName) {
        // Decoders with these name prefixes count as software; all others count as hardware.
        return codecName.startsWith("OMX.google.") || codecName.startsWith("c2.android.");
    }

    public static CLMediaCodec createDecoderByType(String mimeType) throws IOException {
        return createDecoderByType(mimeType, false);
    }

    public static CLMediaCodec createByCodecName(String codecName) throws IOException {
        // Keeps no MIME type. isSurfaceSupported needs one, so it only suits codecs made by type.
        return new CLMediaCodec(MediaCodec.createByCodecName(codecName), null);
    }

    public String getName() {
        return mCodec.getName();
    }

    /**
     * Whether the decoder can hand its frames to a Surface instead of byte buffers.
     */
    public boolean isSurfaceSupported() {
        // Asks the capabilities for the MIME type the codec was created for.
        for (int colorFormat : mCodec.getCodecInfo().getCapabilitiesForType(mMimeType).colorFormats) {
            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                return true;
            }
        }
        return false;
    }

    public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        mCodec.configure(format, surface, crypto, flags);
    }

    public void start() {
        mCodec.start();
    }

    public void stop() {
        mCodec.stop();
    }

    public void release() {
        mCodec.release();
    }

    public void flush() {
        mCodec.flush();
    }

    @SuppressWarnings("deprecation")
    public ByteBuffer[] getInputBuffers() {
        return mCodec.getInputBuffers();
    }

    @SuppressWarnings("deprecation")
    public ByteBuffer[] getOutputBuffers() {
        return mCodec.getOutputBuffers();
    }

    public int dequeueInputBuffer(long timeoutUs) {
        return mCodec.dequeueInputBuffer(timeoutUs);
    }

    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        mCodec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        return mCodec.dequeueOutputBuffer(info, timeoutUs);
    }

    public void releaseOutputBuffer(int index, boolean render) {
        mCodec.releaseOutputBuffer(index, render);
    }

    public MediaFormat getOutputFormat() {
        return mCodec.getOutputFormat();
    }

    public Surface createInputSurface() {
        return mCodec.createInputSurface();
    }

    public void signalEndOfInputStream() {
        mCodec.signalEndOfInputStream();
    }

    /**
     * Called with 2 000 000 (us) before end of input is signalled; the platform codec has no
     * setting behind it, so nothing is done.
     */
    public void setEndOfStreamTimeout(long timeoutUs) {
    }

    /**
     * Called with 3 after configuring an encoder fed with converted frames; the platform codec has
     * no setting behind it, so nothing is done.
     */
    public void setInputMode(int mode) {
    }
}

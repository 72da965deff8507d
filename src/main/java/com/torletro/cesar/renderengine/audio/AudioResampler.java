/*
 * Wraps a native resampler from the AudioResampler library, addressed by the handle in mInstance.
 * The setters for input and output rate, channel count and bytes per sample, init,
 * estimateOutputSize and run each pass that handle to their native counterpart. release frees the
 * native instance, and finalize calls it as a fallback.
 */
package com.torletro.cesar.renderengine.audio;

import common.annotation.AccessedByNative;

public class AudioResampler {

    // Pointer to native instance
    @AccessedByNative
    private long mInstance;

    static {
        System.loadLibrary("AudioResampler");
    }

    /**
     * Package-private, so instances are created within this package, as
     * AudioCutData.createResampler does.
     */
    AudioResampler() {
        mInstance = nativeCreate();
    }

    public void setInFreq(int inFreq) {
        nativeSetInFreq(mInstance, inFreq);
    }

    public void setInCh(int inCh) {
        nativeSetInCh(mInstance, inCh);
    }

    public void setInByPS(int inByPS) {
        nativeSetInByPS(mInstance, inByPS);
    }

    public void setOutFreq(int outFreq) {
        nativeSetOutFreq(mInstance, outFreq);

    }

    public void setOutCh(int outCh) {
        nativeSetOutCh(mInstance, outCh);
    }

    public void setOutByPS(int outByPS) {
        nativeSetOutByPS(mInstance, outByPS);
    }

    public void init() {
        nativeInit(mInstance);
    }

    public int estimateOutputSize(int inputBufferSize) {
        return nativeEstimateOutputSize(mInstance, inputBufferSize);
    }

    /**
     * Passes both arrays and the input length to native code and returns its int result unchanged.
     */
    public int run(byte[] inbuf, int inbufSize, byte[] outbuf) {
        return nativeRun(mInstance, inbuf, inbufSize, outbuf);
    }

    /**
     * Zeroing the handle makes any later release, including the one from finalize, do nothing.
     */
    public void release() {
        if( mInstance != 0 ) {
            nativeRelease(mInstance);
            mInstance = 0;
        }
    }

    /**
     * Frees the native instance if it was never released explicitly; when this runs depends on
     * garbage collection.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    private native long nativeCreate();
    private native void nativeSetInFreq(long instance, int inFreq);
    private native void nativeSetInCh(long instance, int inCh);
    private native void nativeSetInByPS(long instance, int inByPS);
    private native void nativeSetOutFreq(long instance, int outFreq);
    private native void nativeSetOutCh(long instance, int outCh);
    private native void nativeSetOutByPS(long instance, int OutByPS);
    private native void nativeInit(long instance);
    private native int nativeEstimateOutputSize(long instance, int inputBufferSize);
    private native int nativeRun(long instance, byte[] input, int readSize, byte[] output);
    private native void nativeRelease(long instance);
}

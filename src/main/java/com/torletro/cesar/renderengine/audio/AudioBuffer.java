/*
 * Holds one chunk of audio bytes with its readiness, end-of-stream, index, size, flags, volume and
 * presentation time as public fields, plus accessors for index and readiness.
 */
package com.torletro.cesar.renderengine.audio;

public class AudioBuffer {
    public byte [] mBuffer = null;
    public boolean mIsReady = false;
    public boolean mEOF = false;
    public int mIndex = 0;
    public int mSize = 0;
    public int mFlags = 0;
    public float mVolume = 0;
    public long mPresentationTimeUs = 0;

    public AudioBuffer() {
    }

    /**
     * Allocates the byte array up front; the no-argument constructor leaves mBuffer null, which
     * the render loop treats as nothing to write.
     */
    public AudioBuffer(int size){
        mBuffer = new byte[size];
    }

    public void setIndex(int index){
        mIndex = index;
    }

    public int getIndex(){
        return mIndex;
    }

    public void setReadyState(boolean isReady){
        mIsReady = isReady;
    }

    public boolean isReady(){
        return mIsReady;
    }

}

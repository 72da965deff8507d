package com.torletro.you.transcode.mediacodec;

import java.util.LinkedList;

/**
 * A first-in first-out queue of frames between two stages of a {@link Transcoder}, holding at most
 * its max size. Once marked at end of stream it takes no more frames.
 */
public class FrameQueue<T> {
    private static final int DEFAULT_MAX_SIZE = 8;

    private final String mName;
    final LinkedList<T> mFrames = new LinkedList<T>();
    private int mMaxSize = DEFAULT_MAX_SIZE;
    private boolean mEndOfStream = false;

    public FrameQueue(String name) {
        mName = name;
    }

    public void setMaxSize(int maxSize) {
        mMaxSize = maxSize;
    }

    public int getMaxSize() {
        return mMaxSize;
    }

    public boolean isEmpty() {
        return mFrames.isEmpty();
    }

    public int size() {
        return mFrames.size();
    }

    public boolean canPush() {
        return !mEndOfStream && mFrames.size() < mMaxSize;
    }

    public void push(T frame) {
        mFrames.addLast(frame);
    }

    public void markEndOfStream() {
        mEndOfStream = true;
    }

    public boolean canPoll() {
        return !mFrames.isEmpty();
    }

    public T poll() {
        return mFrames.pollFirst();
    }

    @Override
    public String toString() {
        return mName + " " + mFrames.size() + "/" + mMaxSize + (mEndOfStream ? " EOS" : "");
    }
}

/*
 * One cut inside a segment, with start and end offsets and the effects applied to it. A null
 * effect list becomes an empty list, so readers can iterate without a null check. Releasing it
 * releases its cut.
 */
package com.torletro.cesar.movie;

import java.util.Collections;
import java.util.List;

public class SegmentCut implements SegmentItem {
    // @formatter:off
    private final Cut mCut;
    private final long mStartTime;
    private final long mEndTime;
    private final List<Effect> mEffectList;

    public SegmentCut(Cut cut, long startTimeOffset, long endTimeOffset, List<Effect> effectList) {
        mCut = cut;
        mStartTime = startTimeOffset;
        mEndTime = endTimeOffset;
        // Collections.emptyList is immutable, so adding to the returned list throws
        // UnsupportedOperationException when no list was given.
        mEffectList = effectList == null ? Collections.<Effect>emptyList() : effectList;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public Cut getCut() {
        return mCut;
    }
    
    public List<Effect> getEffectList() {
        return mEffectList;
    }
    // @formatter:on

    @Override
    public void release() {
        // A SegmentCut without a cut releases nothing.
        if (mCut != null) {
            mCut.release();
        }
    }
}

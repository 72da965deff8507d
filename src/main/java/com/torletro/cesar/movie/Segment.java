/*
 * A time span from a start time to an end time, holding the items that play within it. Callers add
 * items through the live list from getItemList, and release passes on to each item.
 */
package com.torletro.cesar.movie;

import java.util.ArrayList;
import java.util.List;

public class Segment {
    // @formatter:off
    private final long mStartTime;
    private final long mEndTime;
    private final List<SegmentItem> mItemList;

    public Segment(long startTime, long endTime) {
        mItemList = new ArrayList<SegmentItem>();
        mStartTime = startTime;
        mEndTime = endTime;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public List<SegmentItem> getItemList() {
        // Returns the live list, not a copy, so additions by callers become part of this segment.
        return mItemList;
    }
    // @formatter:on

    public void release() {
        // Releases every item, but the list keeps them.
        for (SegmentItem item : mItemList) {
            item.release();
        }
    }
}

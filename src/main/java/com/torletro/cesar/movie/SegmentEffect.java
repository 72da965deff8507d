/*
 * Pairs a transition's GLFX effect with the segment cuts it blends within one segment. Calling
 * release() passes release on to each held SegmentCut, but the effect itself is not released here.
 */
package com.torletro.cesar.movie;

import com.torletro.cesar.glfx.GLFX;

import java.util.Collections;
import java.util.List;

public class SegmentEffect implements SegmentItem {
    private GLFX mEffect;
    private List<SegmentCut> mSegmentCutList = Collections.emptyList();

    public SegmentEffect(GLFX effect, List<SegmentCut> segmentCutList) {
        mEffect = effect;
        mSegmentCutList = segmentCutList;
    }

    public GLFX getEffect() {
        return mEffect;
    }

    public void setEffect(GLFX effect) {
        mEffect = effect;
    }

    @Deprecated
    public List<SegmentCut> getSegmentCutList() {
        return mSegmentCutList;
    }

    /**
     * Frees only the cuts in the list, so cuts shared with the segment's own item list receive
     * release again from there.
     */
    public void release() {
        for (SegmentCut item : mSegmentCutList) {
            item.release();
        }
    }
}

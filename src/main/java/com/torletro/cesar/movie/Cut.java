package com.torletro.cesar.movie;

import java.util.ArrayList;
import java.util.List;

/**
 * A piece of a media placed on a track: it plays the media from mark-in to mark-out over its start
 * to end time (all us). Cuts are told apart by identity.
 */
public class Cut {
    private Media mMedia;
    private long mStartTime;
    private long mEndTime;
    private long mMarkInTime;
    private long mMarkOutTime;
    private List<Effect> mEffectList;
    /**
     * Set on a virtual cut to the cut it came from. addChild records the other direction, and
     * neither call sets the other.
     */
    private Cut mParent;
    /**
     * Only addChild touches it, so the list only grows.
     */
    private final List<Cut> mChildren = new ArrayList<Cut>();
    /**
     * Always full volume, since there is no setter.
     */
    private final float mVolume = 1.0f;

    public Media getMedia() {
        return mMedia;
    }

    public void setMedia(Media media) {
        mMedia = media;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    public long getMarkInTime() {
        return mMarkInTime;
    }

    public void setMarkInTime(long markInTime) {
        mMarkInTime = markInTime;
    }

    public long getMarkOutTime() {
        return mMarkOutTime;
    }

    public void setMarkOutTime(long markOutTime) {
        mMarkOutTime = markOutTime;
    }

    public List<Effect> getEffectList() {
        return mEffectList;
    }

    public void setEffectList(List<Effect> effectList) {
        mEffectList = effectList;
    }

    /**
     * The cut a virtual cut was made from, or null.
     */
    public Cut getParent() {
        return mParent;
    }

    public void setParent(Cut parent) {
        mParent = parent;
    }

    /**
     * Records a virtual cut made from this one.
     */
    public void addChild(Cut child) {
        mChildren.add(child);
    }

    public float getVolume() {
        return mVolume;
    }

    /**
     * Frees what the media holds for drawing.
     */
    public void release() {
        // A cut without media has nothing to free.
        if (mMedia != null) {
            mMedia.release();
        }
    }
}

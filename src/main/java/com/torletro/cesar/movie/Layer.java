/*
 * Holds a layer's data with no logic of its own; every field is null until its setter runs, and
 * the setters keep the given tracks and lists themselves, not copies.
 */
package com.torletro.cesar.movie;

import java.util.List;

/**
 * Up to two tracks of cuts, the transitions between their cuts, and the effects laid over them.
 */
public class Layer {
    private Track mTrack1;
    private Track mTrack2;
    private List<Transition> mTransitionList;
    /**
     * Effects over the whole layer, kept apart from the effect list each Cut holds.
     */
    private List<Effect> mEffectList;

    public Track getTrack1() {
        return mTrack1;
    }

    public void setTrack1(Track track1) {
        mTrack1 = track1;
    }

    public Track getTrack2() {
        return mTrack2;
    }

    public void setTrack2(Track track2) {
        mTrack2 = track2;
    }

    public List<Transition> getTransitionList() {
        return mTransitionList;
    }

    public void setTransitionList(List<Transition> transitionList) {
        mTransitionList = transitionList;
    }

    public List<Effect> getEffectList() {
        return mEffectList;
    }

    public void setEffectList(List<Effect> effectList) {
        mEffectList = effectList;
    }
}

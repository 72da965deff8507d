/*
 * Holds the cut list of one track, which the parser reads through getCutList(); toString prints
 * that list.
 */
package com.torletro.cesar.movie;

import java.util.List;

public class Track {
    private List<Cut> mCutList;

    public List<Cut> getCutList() {
        return mCutList;
    }

    public void setCutList(List<Cut> cutList) {
        this.mCutList = cutList;
    }

    @Override
    public String toString() {
        return "Track [mCutList=" + mCutList + "]";
    }
}

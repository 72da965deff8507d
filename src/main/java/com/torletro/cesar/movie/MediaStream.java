package com.torletro.cesar.movie;

import java.util.List;

/**
 * The video or the audio of a movie: groups of layers.
 */
public class MediaStream {
    /**
     * The caller's list itself is kept, so later changes to it show here.
     */
    private List<Group> mGroupList;

    public List<Group> getGroupList() {
        return mGroupList;
    }

    public void setGroupList(List<Group> groupList) {
        mGroupList = groupList;
    }
}

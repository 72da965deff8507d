/*
 * Loads circle groups in the background and shows them in the fragment's circle group.
 * loadGroupList asks the group DAO for the Circle type, sorts the result with GroupComparator and
 * copies it into a List<Object>. It returns null when the DAO returns null. On the UI thread,
 * showGroupList replaces the circle group's items, filters or refreshes, then reports the change
 * and the load status.
 */
package com.torletro.you.activity;

import android.os.AsyncTask;

import com.torletro.you.FriendManager;
import com.torletro.you.friends.FriendGroup;
import com.torletro.you.friends.GroupComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class FriendFragment$6 extends AsyncTask {
    final /* synthetic */ FriendFragment fragment;

    FriendFragment$6(FriendFragment fragment) {
        this.fragment = fragment;
    }

    protected List<Object> loadGroupList(Void... voids) {
        Thread.currentThread().setName("resetGroupList AsyncTask");
        List<Object> groupListClone = null;
        List<FriendGroup> groupList = FriendManager.getGroupDao().getGroupsByType(new String[]{"Circle"});
        if (groupList != null) {
            Collections.sort(groupList, new GroupComparator());
            // The list is filled with nulls up to the source size, because Collections.copy throws
            // when the destination is shorter.
            groupListClone = new ArrayList(Arrays.asList(new Object[groupList.size()]));
            Collections.copy(groupListClone, groupList);
        }
        return groupListClone;
    }

    protected void showGroupList(List<Object> groupListClone) {
        // A null list or a null adapter skips every step, so the previous circle items and the
        // load status stay as they were.
        if (groupListClone != null && this.fragment.friendListAdapter != null) {
            this.fragment.friendListAdapter.clearGroup(this.fragment.circleGroupKey.intValue(), false);
            this.fragment.friendListAdapter.addGroupItems(this.fragment.circleGroupKey.intValue(), groupListClone, false);
            if (this.fragment.isSearching()) {
                // Reapplies the active search text so that the new circles are filtered like the
                // rest of the list.
                this.fragment.friendListAdapter.filterGroup(this.fragment.circleGroupKey.intValue(), this.fragment.searchEditText.getText().toString());
            } else {
                this.fragment.refreshListView();
            }
            this.fragment.onGroupListChanged();
            this.fragment.updateListLoadStatus(FriendFragment$LIST_LOAD_STATUS_OP.OP_ADD, this.fragment.circleGroupKey);
        }
    }

    protected Object doInBackground(Object[] params) {
        return loadGroupList((Void[]) params);
    }

    protected void onPostExecute(Object languageList) {
        showGroupList((List) languageList);
    }
}

/*
 * Loads the friend list off the UI thread and shows it in the fragment's friend group.
 * doInBackground filters the DAO's friends, sorts them with FriendComparator and copies them into
 * a List<Object>. onPostExecute then passes that list to showFriendList on the UI thread.
 * showFriendList stores the list, folds Corporate users into one official-accounts entry placed
 * first, and replaces the adapter's friend group. It then reapplies the current search or
 * refreshes, and marks the friend group in the load status.
 */
package com.torletro.you.activity;

import android.os.AsyncTask;

import com.torletro.U.R;
import com.torletro.you.FriendManager;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.FriendComparator;
import com.torletro.you.friends.FriendGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class FriendFragment$4 extends AsyncTask {
    final /* synthetic */ FriendFragment fragment;

    FriendFragment$4(FriendFragment fragment) {
        this.fragment = fragment;
    }

    protected List<Object> loadFriendList(Void... voids) {
        Thread.currentThread().setName("resetFriendList AsyncTask");
        List<Friend> friendArray = this.fragment.filterFriends(FriendManager.getFriendDao().getFriends());
        Collections.sort(friendArray, new FriendComparator());
        // Collections.copy throws unless the destination is at least as long as the source, so the
        // list is first filled with size() nulls.
        List<Object> friendArrayClone = new ArrayList(Arrays.asList(new Object[friendArray.size()]));
        Collections.copy(friendArrayClone, friendArray);
        return friendArrayClone;
    }

    protected void showFriendList(List<Object> friendArrayClone) {
        int i;
        this.fragment.setFriendList(friendArrayClone, false);
        FriendGroup f = null;
        List<Object> viewerList = new ArrayList();
        for (i = 0; i < friendArrayClone.size(); i++) {
            Object obj = friendArrayClone.get(i);
            Friend friend = (Friend) obj;
            if (friend != null) {
                if (friend.getUserType().equals("Corporate")) {
                    // The first Corporate friend creates the group and each later one only
                    // increments memberCount. For example, three Corporate friends give one group
                    // and two increments.
                    if (f == null) {
                        f = this.fragment.createFriendGroup(this.fragment.getString(R.string.official_accounts), 1);
                    } else {
                        f.memberCount++;
                    }
                } else {
                    viewerList.add(obj);
                }
            }
        }
        if (f != null) {
            // Index 0 puts the official-accounts entry above every individual friend.
            viewerList.add(0, f);
        }
        this.fragment.friendListAdapter.clearGroup(this.fragment.friendGroupKey.intValue(), false);
        this.fragment.friendListAdapter.addGroupItems(this.fragment.friendGroupKey.intValue(), viewerList, false);
        // While a search is active, filterGroup applies the typed text to the new items instead of
        // a plain refresh.
        if (this.fragment.isSearching()) {
            this.fragment.friendListAdapter.filterGroup(this.fragment.friendGroupKey.intValue(), this.fragment.searchEditText.getText().toString());
        } else {
            this.fragment.refreshListView();
        }
        this.fragment.updateListLoadStatus(FriendFragment$LIST_LOAD_STATUS_OP.OP_ADD, this.fragment.friendGroupKey);
        this.fragment.onFriendListChanged();
    }

    protected Object doInBackground(Object[] params) {
        return loadFriendList((Void[]) params);
    }

    protected void onPostExecute(Object languageList) {
        showFriendList((List) languageList);
    }
}

/*
 * Loads organizations from the friend DAO in the background and shows them in the fragment's
 * organization group. The result is copied into a List<Object> without sorting, or stays null when
 * the DAO returns null. On the UI thread, showOrganizationList replaces the organization group's
 * items, filters or refreshes, then reports the group change and the load status.
 */
package com.torletro.you.activity;

import android.os.AsyncTask;

import com.torletro.you.FriendManager;
import com.torletro.you.friends.Friend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class FriendFragment$7 extends AsyncTask {
    final /* synthetic */ FriendFragment fragment;

    FriendFragment$7(FriendFragment fragment) {
        this.fragment = fragment;
    }

    protected List<Object> loadOrganizationList(Void... voids) {
        Thread.currentThread().setName("resetOrganizationList AsyncTask");
        List<Object> organList = null;
        List<Friend> organizationList = FriendManager.getFriendDao().getOrganizations();
        if (organizationList != null) {
            // No comparator is applied here, unlike the friend and circle loads, so the DAO's
            // order is kept; the nulls fill the list so that Collections.copy has room.
            organList = new ArrayList(Arrays.asList(new Object[organizationList.size()]));
            Collections.copy(organList, organizationList);
        }
        return organList;
    }

    protected void showOrganizationList(List<Object> organList) {
        // A null list or a null adapter means no update at all, so the old organization rows and
        // the load status stay.
        if (organList != null && this.fragment.friendListAdapter != null) {
            this.fragment.friendListAdapter.clearGroup(this.fragment.organizationGroupKey.intValue(), false);
            this.fragment.friendListAdapter.addGroupItems(this.fragment.organizationGroupKey.intValue(), organList, false);
            if (this.fragment.isSearching()) {
                this.fragment.friendListAdapter.filterGroup(this.fragment.organizationGroupKey.intValue(), this.fragment.searchEditText.getText().toString());
            } else {
                this.fragment.refreshListView();
            }
            this.fragment.onGroupListChanged();
            this.fragment.updateListLoadStatus(FriendFragment$LIST_LOAD_STATUS_OP.OP_ADD, this.fragment.organizationGroupKey);
        }
    }

    protected Object doInBackground(Object[] params) {
        return loadOrganizationList((Void[]) params);
    }

    protected void onPostExecute(Object languageList) {
        showOrganizationList((List) languageList);
    }
}

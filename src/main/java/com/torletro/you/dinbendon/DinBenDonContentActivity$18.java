/*
 * Background task that looks up a friend by user id through the API client, then shows that
 * friend's avatar in a poll option row. If no friend is found, it hides the avatar slot instead.
 */
package com.torletro.you.dinbendon;

import android.os.AsyncTask;
import android.view.View;

import com.torletro.you.friends.Friend;
import com.torletro.you.utility.LoadImageUtils;

class DinBenDonContentActivity$18 extends AsyncTask {
    final DinBenDonContentActivity activity;
    final String userId;
    final PollOptionViewHolder holder;

    DinBenDonContentActivity$18(DinBenDonContentActivity activity, String userId, PollOptionViewHolder holder) {
        super();
        this.activity = activity;
        this.userId = userId;
        this.holder = holder;
    }

    protected Friend findFriend(Void... params) {
        Friend friend = null;
        // A null user id skips the lookup and yields null, which hides the avatar.
        if (this.userId != null) {
            friend = this.activity.apiClient.getFriend(this.userId);
        }

        return friend;
    }

    protected void showFriend(Friend friend) {
        if (friend != null) {
            this.holder.avatarView.setVisibility(View.VISIBLE);
            LoadImageUtils.loadImage(this.activity, friend.avatarUrl, this.holder.avatarView);
        } else {
            // INVISIBLE rather than GONE keeps the avatar's space, so the row layout does not
            // shift.
            this.holder.avatarView.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.findFriend((Void[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        this.showFriend((Friend)result);
    }
}

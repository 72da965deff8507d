package com.torletro.you.utility;

import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.you.AppDataManager;
import com.torletro.you.FriendManager;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.friends.Friend;

import java.util.concurrent.Executor;

/**
 * Shows a user's avatar and name: from the local store, or else fetched from the server on the
 * executor (and kept in the store). A view reused for another user meanwhile is left alone.
 */
public class AvatarLoader {
    public static void load(final ImageView avatarView, final TextView nameView, final String userId,
                            final ApiClient apiClient, Executor executor) {
        // The tag records which user the view shows now. The fetch checks it before drawing.
        avatarView.setTag(userId);
        Friend friend = AppDataManager.getInstance().getFriend(userId);
        if (friend != null) {
            show(avatarView, nameView, friend);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Friend fetched = apiClient.queryFriend(userId);
                // If the server has no such user, the view is left as it is.
                if (fetched == null) {
                    return;
                }
                FriendManager.getInstance().addFriend(fetched);
                // The store is updated on the worker thread, but the views are touched only on the
                // UI thread.
                avatarView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been bound to another user while the fetch ran.
                        if (userId.equals(avatarView.getTag())) {
                            show(avatarView, nameView, fetched);
                        }
                    }
                });
            }
        });
    }

    private static void show(ImageView avatarView, TextView nameView, Friend friend) {
        nameView.setText(friend.getDisplayName());
        LoadImageUtils.loadAvatar(avatarView.getContext(), friend, avatarView);
    }
}

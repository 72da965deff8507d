package com.torletro.you.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.BaseActivity;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.InvitationFriend;
import com.torletro.you.utility.LoadImageUtils;

/**
 * A user's profile: extra "type" (FPA_PROFILE_TYPE's name) with a friend
 * (extra "friendObj") or an invitation (extra "InvitationFriend"). An invitation received is
 * accepted or declined here, one sent is cancelled: the result (RESULT_OK) hands back the
 * invitation and, for one received, extra "accept".
 */
public class FriendProfileActivity extends BaseActivity {
    /** What FriendProfileActivity shows (its extra "type", by name): a friend, or an invitation received or sent. */
    public enum FPA_PROFILE_TYPE {
        PROFILE_TYPE_VIEW_FRIEND,
        PROFILE_TYPE_REQUEST_INVITATION,
        PROFILE_TYPE_SENT_INVITATION
    }

    private InvitationFriend invitation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_profile);
        // The extra must be one of the enum's names; valueOf throws on any other string and on
        // null.
        FPA_PROFILE_TYPE type = FPA_PROFILE_TYPE.valueOf(getIntent().getStringExtra("type"));
        Friend friend = getIntent().getParcelableExtra("friendObj");
        invitation = getIntent().getParcelableExtra("InvitationFriend");
        // An invitation wins over friendObj: its user's id, name and avatar are shown instead.
        if (invitation != null) {
            friend = new Friend();
            friend.userId = invitation.userId;
            friend.displayName = invitation.displayName;
            friend.avatarUrl = invitation.avatarUrl;
        }
        // With neither extra, the name and avatar stay as the layout has them.
        if (friend != null) {
            ((TextView) findViewById(R.id.FriendProfileName)).setText(friend.getDisplayName());
            LoadImageUtils.loadAvatar(this, friend, (ImageView) findViewById(R.id.FriendProfileAvatar));
        }
        boolean received = type == FPA_PROFILE_TYPE.PROFILE_TYPE_REQUEST_INVITATION;
        // Accept and decline show only for a received invitation. They differ just in the "accept"
        // flag they return.
        show(R.id.FriendProfileAcceptBtn, received, true);
        show(R.id.FriendProfileDeclineBtn, received, false);
        // Cancel returns the same result as decline, with accept false.
        show(R.id.FriendProfileCancelInviteBtn, type == FPA_PROFILE_TYPE.PROFILE_TYPE_SENT_INVITATION, false);
        findViewById(R.id.FriendProfileBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void show(int buttonId, boolean visible, final boolean accept) {
        View button = findViewById(buttonId);
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a screen opened with a friend, invitation is null and the result carries
                // none.
                setResult(Activity.RESULT_OK, new Intent().putExtra("InvitationFriend", invitation).putExtra("accept", accept));
                finish();
            }
        });
    }
}

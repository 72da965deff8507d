/*
 * Fills the group info screen from the Group parcelable in the launching intent, showing its
 * display name and avatar, and closes when the back button is tapped.
 */
package com.torletro.you.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.BaseActivity;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.Group;
import com.torletro.you.utility.LoadImageUtils;

/** A group's info: the group of extra "Group", its name and picture. */
public class GroupInfoActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);
        Group group = getIntent().getParcelableExtra("Group");
        ((TextView) findViewById(R.id.GroupInfoName)).setText(group.displayName);
        // The avatar loader takes a Friend, so a new Friend is built with only the group's avatar
        // URL set, and the group's picture goes through the same loader as a friend's.
        Friend picture = new Friend();
        picture.avatarUrl = group.avatarUrl;
        LoadImageUtils.loadAvatar(this, picture, (ImageView) findViewById(R.id.GroupInfoAvatar));
        findViewById(R.id.GroupInfoBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

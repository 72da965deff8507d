/*
 * Each add button only starts another screen. This one stays underneath it, so leaving either
 * screen returns here, and the back button closes it.
 */
package com.torletro.you.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torletro.U.R;
import com.torletro.you.BaseActivity;

/** The ways to add a friend: find a user by public id, or invite by id and answer invitations. */
public class FriendAddActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_add);
        open(R.id.FriendAddByIdBtn, InvitationPublicIdActivity.class);
        open(R.id.FriendAddInvitationsBtn, FriendInvitationActivity.class);
        findViewById(R.id.FriendAddBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Wires one button to start the given screen by an explicit intent; the class is final so the
     * listener can capture it.
     */
    private void open(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FriendAddActivity.this, screen));
            }
        });
    }
}

package com.torletro.you.activity;

import android.os.Bundle;
import android.view.View;

import com.torletro.U.R;
import com.torletro.you.BaseActivity;

/** The ways to add a friend. */
public class FriendAddActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_add);
        findViewById(R.id.FriendAddBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

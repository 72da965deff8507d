/*
 * Dismisses the bind-account prompt. It stores a reminder time 1,814,400,000 ms from now and hides
 * BindAccountLayout. Visibility 8 is GONE, so the layout also gives up its space.
 */
package com.torletro.you.activity;

import android.view.View;
import android.view.View.OnClickListener;

import com.torletro.U.R;
import com.torletro.you.Globals;

class FriendFragment$42 implements OnClickListener {
    final /* synthetic */ FriendFragment fragment;

    FriendFragment$42(FriendFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        // remind again in 21 days
        Globals.getInstance().setBindAccountRemindTime(System.currentTimeMillis() + 1814400000L);
        this.fragment.getView().findViewById(R.id.BindAccountLayout).setVisibility(8);
    }
}

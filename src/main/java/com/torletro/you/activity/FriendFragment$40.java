/*
 * Shows the fragment's popup. The popup is built from the view of the first click and reused for
 * every later click.
 */
package com.torletro.you.activity;

import android.view.View;
import android.view.View.OnClickListener;

class FriendFragment$40 implements OnClickListener {
    final /* synthetic */ FriendFragment fragment;

    FriendFragment$40(FriendFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        if (this.fragment.popup == null) {
            this.fragment.popup = this.fragment.createPopup(v);
        }
        this.fragment.popup.show();
    }
}

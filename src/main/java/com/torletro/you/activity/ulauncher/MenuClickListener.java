/*
 * Opens the fragment's menu popup when the menu button is clicked.
 */
package com.torletro.you.activity.ulauncher;

import android.view.View;
import android.view.View.OnClickListener;

class MenuClickListener implements OnClickListener {
	MenuClickListener(FriendFragment f) {
		fragment = f;
	}
	
	@Override
	public void onClick(View v) {
		// The popup is built once, anchored to the first clicked view, and kept on the fragment
		// for later clicks.
		if (fragment.menuPopup == null) {
			fragment.menuPopup = fragment.createMenuPopup(v);
		}
		
		fragment.menuPopup.show();
	}
	
	final FriendFragment fragment;
}

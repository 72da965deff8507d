/*
 * Dialog button listener that does nothing, so a press leaves only the dialog's own default
 * dismissal.
 */
package com.torletro.you.activity.ulauncher;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class NoOpDialogListener implements OnClickListener {
	NoOpDialogListener(FriendFragment f) {
		fragment = f;
	}
	
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		//do nothing
	}

	final FriendFragment fragment;
}

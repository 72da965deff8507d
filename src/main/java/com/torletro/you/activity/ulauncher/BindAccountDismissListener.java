/*
 * Click handler for the bind-account prompt: it pushes the next reminder time into Globals and
 * hides the prompt layout in the fragment's view.
 */
package com.torletro.you.activity.ulauncher;

import android.view.View;
import android.view.View.OnClickListener;

import com.torletro.U.R;
import com.torletro.you.Globals;

class BindAccountDismissListener implements OnClickListener {
	BindAccountDismissListener(FriendFragment f) {
		fragment = f;
	}
	
	@Override
	public void onClick(View v) {
		long nowTimeMillis = System.currentTimeMillis();
		// Remind again in 21 days
		Globals.getInstance().setBindAccountRemindTime(nowTimeMillis + 1814400000L);
		fragment.getView().findViewById(R.id.BindAccountLayout).setVisibility(View.GONE);
	}
	
	final FriendFragment fragment;
}

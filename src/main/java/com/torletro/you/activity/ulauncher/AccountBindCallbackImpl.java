/*
 * Receives the result of an account-binding attempt for a FriendFragment: success calls the
 * fragment's onAccountBound, failure only logs the reason, and cancel does nothing.
 */
package com.torletro.you.activity.ulauncher;

import android.util.Log;

import com.torletro.you.module.bind.AccountBindCallback;

class AccountBindCallbackImpl implements AccountBindCallback {
	AccountBindCallbackImpl(FriendFragment f) {
		fragment = f;
	}

	@Override
	public void onSuccess() {
		fragment.onAccountBound();
	}

	@Override
	public void onFail(String reason) {
		Log.e("FriendFragment", "onBindAccountCallback fail:" + reason);
	}

	@Override
	public void onCancel() {
		
	}
	
	final FriendFragment fragment;
}

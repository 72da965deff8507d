/*
 * Handles the result of binding an account: success calls onAccountBound, failure only logs the
 * message, and cancel does nothing.
 */
package com.torletro.you.activity;

import android.util.Log;

import com.torletro.you.module.account.BindAccountCallback;

class FriendFragment$41 implements BindAccountCallback {
    final /* synthetic */ FriendFragment fragment;

    FriendFragment$41(FriendFragment fragment) {
        this.fragment = fragment;
    }

    public void onCancel() {
    }

    public void onSuccess() {
        this.fragment.onAccountBound();
    }

    public void onFail(String message) {
        Log.e("FriendFragment", "onBindAccountCallback fail:" + message);
    }
}

package com.torletro.you.activity.ulauncher;

import android.text.Editable;
import android.text.TextWatcher;

class FriendFragment$1 implements TextWatcher {
    final FriendFragment fragment;

    FriendFragment$1(FriendFragment friendFragment) {
        this.fragment = friendFragment;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Each filter whose bit is set in filterType gets the new query text; the section headers
        // and the empty text follow. Nothing is filtered when the adapter or the text is null.
        if (this.fragment.adapter != null && charSequence != null) {
            for (Integer num : this.fragment.filterTypes) {
                if ((this.fragment.filterType.intValue() & num.intValue()) != 0) {
                    this.fragment.adapter.setFilter(num.intValue(), charSequence.toString());
                }
            }
            this.fragment.updateCount();
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}

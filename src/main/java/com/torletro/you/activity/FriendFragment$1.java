/*
 * Filters the friend list as the search text changes. Each edit runs through the fragment's
 * adapter once for every view type in the fragment's filter list whose bit is set in its filter
 * mask. The before and after hooks do nothing.
 */
package com.torletro.you.activity;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Iterator;

class FriendFragment$1 implements TextWatcher {
    final FriendFragment fragment;

    FriendFragment$1(FriendFragment friendFragment) {
        this.fragment = friendFragment;
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Skips filtering when the adapter is not built yet or no text is given.
        if (this.fragment.adapter != null && s != null) {
            Iterator iterator = this.fragment.filterTypes.iterator();
            while (iterator.hasNext()) {
                Integer type = (Integer) iterator.next();
                // This is a bitwise test. With a mask of 6 and types 2, 4 and 8, only types 2 and
                // 4 are filtered.
                if ((this.fragment.filterMask.intValue() & type.intValue()) != 0) {
                    this.fragment.adapter.filter(type.intValue(), s.toString());
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}

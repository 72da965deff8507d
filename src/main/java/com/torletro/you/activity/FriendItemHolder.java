package com.torletro.you.activity;

import android.widget.CheckBox;
import android.widget.TextView;

/** The views of a FriendListAdapter row (the row's tag). */
class FriendItemHolder {
    /**
     * Looked up once when the row is inflated, then reused on every rebind.
     */
    CheckBox checkBox;
    TextView nameView;
}

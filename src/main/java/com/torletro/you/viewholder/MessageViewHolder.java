package com.torletro.you.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.U.R;

/** The views of one row of the chat screen's message list; the row keeps it as its tag. */
public class MessageViewHolder {
    /** Shown in the selection modes; selected while the row is checked. */
    public final View selectionIndicator;
    public final View bubble;
    public final TextView textView;
    public final ImageView imageView;
    public final TextView statusView;

    public MessageViewHolder(View row) {
        // Each id must be in the row's layout. A missing one gives null, and a view of another
        // type makes the cast throw.
        selectionIndicator = row.findViewById(R.id.chatMessageSelection);
        bubble = row.findViewById(R.id.chatMessageBubble);
        textView = (TextView) row.findViewById(R.id.chatMessageText);
        imageView = (ImageView) row.findViewById(R.id.chatMessageImage);
        statusView = (TextView) row.findViewById(R.id.chatMessageStatus);
        // Lets the list get the holder back from a recycled row with getTag instead of finding the
        // views again.
        row.setTag(this);
    }
}

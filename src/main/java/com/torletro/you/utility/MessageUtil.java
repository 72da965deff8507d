package com.torletro.you.utility;

import android.content.Context;

import com.torletro.you.chat.UnreadCountManager;
import com.torletro.you.database.MessageObj;

import org.apache.commons.lang3.math.NumberUtils;

public class MessageUtil {
    /** After a message of a chat is stored: counts the chat's unread messages again. */
    public static void handleMessage(Context context, MessageObj message) {
        // toLong gives 0 for a null or non-numeric group id, so such a message refreshes chat 0.
        UnreadCountManager.getInstance().refresh(NumberUtils.toLong(message.getGroupId()));
    }
}

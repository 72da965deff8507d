package com.torletro.you.activity.chatdialog;

import android.view.View;

import com.torletro.you.friends.Group;

/** Hears the chat input (ChatInputFragment): what the user typed, sent or tapped. */
public interface ChatActionListener {
    /**
     * ChatInputFragment itself calls only onSendClicked, onTypingTextComment and
     * onFinishTypingComment.
     */
    void onImportPhotoClick(View v);

    void onSendFileClick(View v);

    void onSendLocationClick(View v);

    void onSendInvitationClick(View v);

    void onTutorialShown();

    void onTutorialClosed();

    void onEmotionOpClick(View v);

    /** The send button: the text typed, whether it is too long, and whether an image goes with it. */
    void onSendClicked(View v, String text, Boolean textTooLong, Boolean image);

    /**
     * A recorded voice comment: its file, its duration, and the group it is sent to.
     */
    void onVoiceCommentSend(View v, String pathName, long duration, Group chatGroup);

    /** The text changed and is not empty. */
    void onTypingTextComment(View v, String text);

    /** The text was emptied. */
    void onFinishTypingComment(View v);

    void onTakePhotoClick(View v);
}

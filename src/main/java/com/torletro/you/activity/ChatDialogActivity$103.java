/*
 * Audio playback listener for the chat. While playback state is 1 the window keeps the screen on.
 * Any other state drops that flag, refreshes the played message, cancels the playback timer and
 * forgets which message was playing.
 */
package com.torletro.you.activity;

import com.torletro.you.utility.AudioPlayListener;

class ChatDialogActivity$103
    implements AudioPlayListener
{

    final ChatDialogActivity activity;

    @Override
    public void onStateChanged(int i)
    {
        // keep the screen on while state 1 lasts
        if(i == 1)
        {
            // 128 is the window flag that keeps the screen on.
            activity.getWindow().addFlags(128);
            return;
        }
        activity.getWindow().clearFlags(128);
        // The adapter updates the message only when the message reports that it needs it; the list
        // is redrawn either way.
        if(activity.playingMessage != null && activity.playingMessage.needsUpdate())
            activity.messageAdapter.updateMessage(activity.playingMessage);
        activity.messageAdapter.notifyDataSetChanged();
        if(activity.playbackTimer != null)
        {
            activity.playbackTimer.cancel();
            // Nulled after cancel, so later checks skip it and a new timer can be created.
            activity.playbackTimer = null;
        }
        activity.playingMessage = null;
    }

    /**
     * Stopping only cancels the timer; the screen flag and playingMessage stay as they are.
     */
    @Override
    public void onStopped()
    {
        if(activity.playbackTimer != null)
        {
            activity.playbackTimer.cancel();
            activity.playbackTimer = null;
        }
    }

    @Override
    public void onError(int i)
    {
        if(activity.playbackTimer != null)
        {
            activity.playbackTimer.cancel();
            activity.playbackTimer = null;
        }
    }

    ChatDialogActivity$103(ChatDialogActivity chatdialogactivity)
    {
        activity = chatdialogactivity;
    }
}

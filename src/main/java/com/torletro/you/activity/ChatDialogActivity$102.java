/*
 * Download listener for one message attachment. It keeps the message's downloading flag in step
 * with the download, registers the finished file with the media scanner, and hands the message
 * back to the activity. On failure it shows a server error message instead.
 */
package com.torletro.you.activity;

import android.media.MediaScannerConnection;
import android.util.Log;

import com.torletro.U.R;
import com.torletro.you.Globals;
import com.torletro.you.database.MessageObj;
import com.torletro.you.utility.DownloadListener;
import com.torletro.you.utility.UiUtils;

class ChatDialogActivity$102
    implements DownloadListener
{

    final ChatDialogActivity activity;
    final MessageObj mObj;

    @Override
    public void onSuccess(String s)
    {
        // Cleared before the other steps, so the flag is already false if a later step throws.
        mObj.downloading = false;
        Log.d("ChatDialogActivity", "download success");
        // Scanning path s lets the media store index the saved file; no scan callback is passed.
        MediaScannerConnection.scanFile(Globals.getInstance().getApplicationContext(), new String[] {
            s
        }, null, null);
        try
        {
            activity.onAttachmentDownloaded(mObj);
            return;
        }
        catch (IllegalArgumentException illegalargumentexception)
        {
            illegalargumentexception.printStackTrace();
        }
    }

    @Override
    public void onFailure()
    {
        mObj.downloading = false;
        Log.d("ChatDialogActivity", "download fail");
        UiUtils.showMessage(activity.getActivity(), activity.getString(R.string.error_server_response));
    }

    @Override
    public void onProgress(int i)
    {
        // Set on every progress report, so the message reads as downloading from the first report
        // onward.
        mObj.downloading = true;
        Log.d("ChatDialogActivity", (new StringBuilder()).append("download progress=").append(String.valueOf(i)).toString());
    }

    ChatDialogActivity$102(ChatDialogActivity chatdialogactivity, MessageObj messageobj)
    {
        activity = chatdialogactivity;
        mObj = messageobj;
    }
}

/*
 * Album-list click handler: it converts the clicked position to an album index and opens that
 * album's photo list with sharing to the user's own album enabled, expecting a result under
 * request code 15.
 */
package com.torletro.you.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torletro.you.database.GroupAlbumObj;

class ChatDialogActivity$2
    implements android.widget.AdapterView.OnItemClickListener
{

    final ChatDialogActivity activity;

    @Override
    public void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        // Position 0 is ignored.
        if(i > 0)
            try
            {
                // Header views come first; with 1 header, position 2 is album 1.
                i -= ((ListView)adapterview).getHeaderViewsCount();
                GroupAlbumObj groupalbumobj = (GroupAlbumObj)activity.albumAdapter.getItem(i);
                // A null album leaves the click with no effect.
                if(groupalbumobj != null)
                {
                    Intent intent = new Intent(activity, PhotoListActivity.class);
                    intent.putExtra("ShowShareToMyAlbum", true);
                    intent.putExtra("album", groupalbumobj);
                    activity.startActivityForResult(intent, 15);
                    return;
                }
            }
            catch(Exception exception)
            {
                // Any exception is printed and the click is dropped.
                exception.printStackTrace();
            }
    }

    ChatDialogActivity$2(ChatDialogActivity chatdialogactivity)
    {
        activity = chatdialogactivity;
    }
}

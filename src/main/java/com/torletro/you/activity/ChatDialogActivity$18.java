/*
 * Topic-list click handler: it converts the clicked list position to an adapter index and opens
 * that topic.
 */
package com.torletro.you.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torletro.you.database.TopicObj;

class ChatDialogActivity$18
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
                // List positions include header views; with 1 header, position 3 becomes topic
                // index 2.
                i -= ((ListView)adapterview).getHeaderViewsCount();
                TopicObj topicobj = (TopicObj)activity.topicAdapter.getItem(i);
                activity.openTopic(topicobj);
                return;
            }
            catch(Exception exception)
            {
                // Any failure, such as a bad cast or index, is printed and the click is dropped.
                exception.printStackTrace();
            }
    }

    ChatDialogActivity$18(ChatDialogActivity chatdialogactivity)
    {
        activity = chatdialogactivity;
    }
}

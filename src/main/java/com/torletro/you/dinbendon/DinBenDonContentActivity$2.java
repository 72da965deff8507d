/*
 * Click handler for a topic attachment. It gathers the refIds of all the topic's attachments and
 * looks up the tapped one in the media DAO. If found, it opens ShowMediaActivity at that item with
 * the full list.
 */
package com.torletro.you.dinbendon;

import android.content.Intent;
import android.view.View;

import com.torletro.you.AppDataManager;
import com.torletro.you.activity.ShowMediaActivity;
import com.torletro.you.bulletin.BulletinAttachment;
import com.torletro.you.database.CloudMedia;

import java.util.Iterator;

class DinBenDonContentActivity$2 implements View.OnClickListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$2(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        BulletinAttachment attachment = (BulletinAttachment)view.getTag();
        // The tapped view must carry its BulletinAttachment as its tag. A view without one does
        // nothing.
        if (attachment != null) {
            long[] mediaIds = new long[this.activity.topic.getAttachments().size()];
            int index = 0;

            // The iterator's order sets the array order. For example, three attachments give a
            // three-element array in list order.
            for(Iterator iterator = this.activity.topic.getAttachments().iterator(); iterator.hasNext(); ++index) {
                BulletinAttachment item = (BulletinAttachment)iterator.next();
                mediaIds[index] = item.refId;
            }

            CloudMedia media = AppDataManager.getMediaDao().getMedia(attachment.refId);
            // An attachment the media DAO does not know opens nothing.
            if (media != null) {
                Intent intent = new Intent(this.activity, ShowMediaActivity.class);
                intent.putExtra("albumId", media.getAlbumId());
                intent.putExtra("checkedMediaList", mediaIds);
                intent.putExtra("mediaId", media.getMediaId());
                // The extras give the viewer the album, the full set to page through, the starting
                // media, the group and the bulletin mode flag.
                intent.putExtra("Group", this.activity.group);
                intent.putExtra("bulletinMode", true);
                intent.putExtra("activityName", "BulletinContentActivity");
                this.activity.startActivity(intent);
            }
        }

    }
}

/*
 * Click listener for an audio attachment view: it reads the BulletinAttachment tag, refreshes the
 * shown duration from the matching cloud media when one exists, stops playback, and restores the
 * idle audio controls.
 */
package com.torletro.you.dinbendon;

import android.view.View;

import com.torletro.you.AppDataManager;
import com.torletro.you.bulletin.BulletinAttachment;
import com.torletro.you.database.CloudMedia;
import com.torletro.you.utility.CLUtility;

class DinBenDonContentActivity$6 implements View.OnClickListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$6(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        BulletinAttachment attachment = (BulletinAttachment) v.getTag();
        // A view without a tag is ignored entirely.
        if (attachment != null) {
            // A b of -1 skips the lookup, so the duration text stays as it was.
            if (attachment.b != -1) {
                CloudMedia cloudMedia = AppDataManager.h().a(attachment.b);
                if (cloudMedia != null) {
                    this.activity.audioDurationView.setText(CLUtility.s(cloudMedia.j().g));
                }
            }
            this.activity.stopPlayback();
            this.activity.audioOpView.setVisibility(0);
            this.activity.audioStopView.setVisibility(8);
        }
    }
}

/*
 * Reacts to cancelling the progress dialog by cancelling the attachment uploader, if one has been
 * created for this screen.
 */
package com.torletro.you.dinbendon;

import com.torletro.you.SelectorListener;

class DinBenDonOptionsChangeListener implements SelectorListener {
    final CreateDinBenDonOptionsActivity activity;

    DinBenDonOptionsChangeListener(CreateDinBenDonOptionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel() {
        if (activity.attachmentUploader != null)
            activity.attachmentUploader.cancel();
    }
}

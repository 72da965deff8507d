/*
 * Cancels the current media upload when the selector is cancelled. With no uploader set, it does
 * nothing.
 */
package com.torletro.you.dinbendon;

import com.torletro.you.SelectorListener;

class DinBenDonContentActivity$23 implements SelectorListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$23(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel() {
        if (this.activity.mediaUploader != null) {
            this.activity.mediaUploader.cancel();
        }

    }
}

package com.torletro.you.dinbendon;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The icons and labels of DinBenDonContentActivity's more dialog that change with the topic's
 * state (notifications, stuck, closed); null until a dialog has been built.
 */
class DialogViewHolder {
    final DinBenDonContentActivity activity;
    ImageView notificationImage, stickImage, closeImage;
    TextView notificationText, stickText, closeText;

    /**
     * Only the activity is set here; the view fields are assigned from outside when the dialog is
     * built.
     */
    DialogViewHolder(DinBenDonContentActivity activity) {
        this.activity = activity;
    }
}

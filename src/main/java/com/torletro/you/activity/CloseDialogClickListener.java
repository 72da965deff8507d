/*
 * Close-button handler for the didn't-receive-code dialog.
 */
package com.torletro.you.activity;

import android.content.DialogInterface;

class CloseDialogClickListener implements DialogInterface.OnClickListener {
    final DidntReceiveCodeListener listener;

    CloseDialogClickListener(DidntReceiveCodeListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing, because an AlertDialog dismisses itself after a button's handler returns, so
     * the tap still closes the dialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}

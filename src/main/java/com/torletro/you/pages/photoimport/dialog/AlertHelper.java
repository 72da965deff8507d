/*
 * Shows a two-button confirm dialog built by AlertDialogFactory in one call; both entry points
 * take string resource ids for the text and a listener per button.
 */
package com.torletro.you.pages.photoimport.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.torletro.you.dialog.AlertDialogFactory;

/** A confirm dialog: title, message and two buttons, each with its listener. */
public class AlertHelper {
    /**
     * Builds, fills and shows the dialog in one chained call, so the caller gets no handle to the
     * dialog and cannot dismiss it from code.
     */
    public static void showConfirmDialog(Context context, int titleId, int messageId, int positiveId, int negativeId,
            DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        AlertDialogFactory.createBuilder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(positiveId, positive)
                .setNegativeButton(negativeId, negative)
                .show();
    }

    /**
     * Same dialog as showConfirmDialog, with the arguments passed through in the same order.
     */
    public static void show(Context context, int titleId, int messageId, int positiveId, int negativeId,
            DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        showConfirmDialog(context, titleId, messageId, positiveId, negativeId, positive, negative);
    }
}

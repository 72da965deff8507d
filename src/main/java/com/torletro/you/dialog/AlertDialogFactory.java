/*
 * Builds the app's dialogs: plain AlertDialog builders, or a titleless Dialog for custom content.
 */
package com.torletro.you.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/** Makes the app's dialogs. */
public class AlertDialogFactory {
    public static AlertDialog.Builder createBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static AlertDialog.Builder newBuilder(Context context) {
        return createBuilder(context);
    }

    public static AlertDialog.Builder create(Context context) {
        return createBuilder(context);
    }

    /** A dialog without a title, for the caller's own content view. */
    public static Dialog createDialog(Context context) {
        Dialog dialog = new Dialog(context);
        // Android requires this before content is set, so the caller sets its view after this
        // returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}

package com.torletro.you.utility;

import android.app.Dialog;

public class DialogUtils {
    /** Dismisses a dialog that is showing; null or a dialog already gone is fine. */
    public static void dismissDialog(Dialog dialog) {
        // The isShowing check lets this be called twice, or after the dialog is gone.
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        dialog.dismiss();
    }

    public static void safeDismiss(Dialog dialog) {
        dismissDialog(dialog);
    }
}

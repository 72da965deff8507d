/*
 * Opens a dialog that shows the email the code was sent to and offers to resend the code or close.
 * The resend button hands off to ResendDialogClickListener, which reaches the activity's token and
 * service through this listener's activity field.
 */
package com.torletro.you.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.dialog.AlertDialogFactory;

class DidntReceiveCodeListener implements View.OnClickListener {
    final VerificationCodeActivity activity;

    DidntReceiveCodeListener(VerificationCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Without a confirmed email there is nothing to show or resend to, so the tap only logs
        // and builds no dialog.
        if (activity.registerEmail == null) {
            Log.d(activity.TAG, "[onDidntReceiveCode] Null of confirmed registerEmail");
            return;
        }
        AlertDialog.Builder alertDialogBuilder = AlertDialogFactory.createBuilder(activity);
        LayoutInflater li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the builder attaches it as the dialog's content view.
        View promptsView = li.inflate(R.layout.dialog_email_register_didnt_receive_code, null);
        TextView emailText = (TextView) (promptsView.findViewById(R.id.dialog_register_didnt_receive_code_phone));
        emailText.setText(activity.registerEmail);
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setNegativeButton(activity.getString(R.string.menu_resend), new ResendDialogClickListener(this));
        alertDialogBuilder.setPositiveButton(activity.getString(R.string.close), new CloseDialogClickListener(this));
        alertDialogBuilder.show();
    }
}

/*
 * The three strings travel in the fragment's argument Bundle, so they are still there if the
 * fragment is re-created, and onCreateDialog reads them back by the same keys.
 */
package com.torletro.you.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/** A message with one button that closes it; the title is the phone number concerned, if any. */
public class AlertDialogFragment extends DialogFragment {
    public static DialogFragment newInstance(String num, String message, String button) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("num", num);
        args.putString("message", message);
        args.putString("button", button);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("num"))
                .setMessage(args.getString("message"))
                .setPositiveButton(args.getString("button"), null)
                .create();
    }
}

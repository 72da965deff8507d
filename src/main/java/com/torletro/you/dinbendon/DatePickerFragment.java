/*
 * A dialog that opens on the deadline's current date, writes the chosen date into the shared
 * static calendar, and refreshes the date view. It keeps no state of its own: every read and write
 * goes through DeadlineSettingActivity's static fields, so deadlineCalendar and dateView must
 * exist before the dialog is shown.
 */
package com.torletro.you.dinbendon;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Picks the date of the deadline (DeadlineSettingActivity.deadlineCalendar) and shows it; the date
 * view, disabled while the picker is open, is enabled again when it closes.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar deadline = DeadlineSettingActivity.deadlineCalendar;
        // Calendar.MONTH is zero-based, like DatePickerDialog's month argument, so it passes
        // through unchanged.
        return new DatePickerDialog(getActivity(), this, deadline.get(Calendar.YEAR), deadline.get(Calendar.MONTH),
                deadline.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // set(year, month, day) leaves hour and minute as they were, so a time already picked
        // survives a date change.
        DeadlineSettingActivity.deadlineCalendar.set(year, month, dayOfMonth);
        // dd pads the day to two digits, so the fifth shows as 05.
        DeadlineSettingActivity.dateView.setText(new SimpleDateFormat("EEE, MMM dd, yyyy")
                .format(DeadlineSettingActivity.deadlineCalendar.getTime()));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, including cancel, so the view returns even when no date was
        // set.
        DeadlineSettingActivity.dateView.setEnabled(true);
    }
}

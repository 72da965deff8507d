/*
 * A dialog that opens on the deadline's current hour and minute, writes the choice into the shared
 * static calendar, and refreshes the time view. Like the date picker, it keeps no state of its
 * own, so deadlineCalendar and timeView must exist before it is shown.
 */
package com.torletro.you.dinbendon;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Picks the time of the deadline (DeadlineSettingActivity.deadlineCalendar) and shows it; the time
 * view, disabled while the picker is open, is enabled again when it closes.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar deadline = DeadlineSettingActivity.deadlineCalendar;
        // The dialog follows the device's 12 or 24-hour setting; HOUR_OF_DAY gives 0 to 23 either
        // way.
        return new TimePickerDialog(getActivity(), this, deadline.get(Calendar.HOUR_OF_DAY),
                deadline.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only hour and minute change, so the chosen date and the seconds stay as they were.
        DeadlineSettingActivity.deadlineCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        DeadlineSettingActivity.deadlineCalendar.set(Calendar.MINUTE, minute);
        // HH is the 0 to 23 hour and "a" appends the AM/PM marker: hour 14, minute 5 shows "14:05
        // PM", whatever mode the dialog used.
        DeadlineSettingActivity.timeView.setText(new SimpleDateFormat("HH:mm a")
                .format(DeadlineSettingActivity.deadlineCalendar.getTime()));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, including cancel, so the view is re-enabled even when no time
        // was set.
        DeadlineSettingActivity.timeView.setEnabled(true);
    }
}

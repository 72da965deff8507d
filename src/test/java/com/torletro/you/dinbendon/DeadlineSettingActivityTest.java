/*
 * Drives the deadline screen under Robolectric and checks two things: the static deadlineCalendar
 * and the result intent the screen sets when its back view is clicked. Each test builds a fresh
 * activity and changes the date through the picker dialog (via pickDate) or the reminder lead
 * through a list dialog. It then clicks back and reads the deadlineTime and notifyTime extras. The
 * assertions expect notifyTime to be the deadline minus the chosen lead even when the date changes
 * after the lead is picked, and 0 when no lead was chosen.
 */
package com.torletro.you.dinbendon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.torletro.U.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DeadlineSettingActivityTest {
    /**
     * Milliseconds in a minute; the products below that use it are computed in long arithmetic
     * because this field is long.
     */
    static final long MINUTE = 60 * 1000;

    @Test
    public void deadlineDefaultsToADayAheadOnTheNextFiveMinutesAndTheReminderLeadIsSubtracted() {
        // Read before the activity is built, so this lower bound can never be later than the
        // screen's own clock reading.
        long before = System.currentTimeMillis();
        DeadlineSettingActivity activity = Robolectric.buildActivity(DeadlineSettingActivity.class).setup().get();
        long deadline = DeadlineSettingActivity.deadlineCalendar.getTimeInMillis();
        // The default deadline sits on a five-minute boundary of epoch milliseconds, so 300000
        // divides it exactly.
        assertEquals(0, deadline % (5 * MINUTE));
        // Strictly more than a day after the test started, and at most a day plus five minutes
        // after now, which allows for rounding up. For example, a start at 12:03:20 gives a
        // deadline of 12:05:00 the next day.
        assertTrue(deadline > before + 24 * 60 * MINUTE && deadline <= System.currentTimeMillis() + 24 * 60 * MINUTE + 5 * MINUTE);
        // The screen must show the deadline in these same patterns, in the default locale and time
        // zone.
        assertEquals(new SimpleDateFormat("EEE, MMM dd, yyyy").format(new Date(deadline)),
                ((TextView) activity.findViewById(R.id.dateContent)).getText().toString());
        assertEquals(new SimpleDateFormat("HH:mm a").format(new Date(deadline)),
                ((TextView) activity.findViewById(R.id.time)).getText().toString());

        // Tapping the reminder view opens a list dialog; the text and notifyTime assertions tie
        // item 5 to a one-hour lead.
        activity.findViewById(R.id.notifydateContent).performClick();
        AlertDialog reminder = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(reminder).clickOnItem(5);
        reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper tasks posted by the dialog click before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 小時 前發送提醒", ((TextView) activity.findViewById(R.id.notifydateContent)).getText().toString());

        // Back finishes with RESULT_OK. notifyTime is the deadline minus the 60-minute lead, so a
        // 12:05 deadline gives an 11:05 reminder.
        activity.findViewById(R.id.back).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(deadline, shadowOf(activity).getResultIntent().getLongExtra("deadlineTime", 0));
        assertEquals(deadline - 60 * MINUTE, shadowOf(activity).getResultIntent().getLongExtra("notifyTime", 0));
    }

    @Test
    public void aPastDeadlineIsRefusedAndWithoutAReminderNoneIsSent() {
        DeadlineSettingActivity activity = Robolectric.buildActivity(DeadlineSettingActivity.class).setup().get();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // The picker changes only the date, so yesterday's date with the default time of day puts
        // the deadline in the past.
        pickDate(activity, yesterday);

        // Back with a past deadline shows the refusal toast and keeps the screen running instead
        // of finishing.
        activity.findViewById(R.id.back).performClick();
        assertEquals("不能選擇過往時間", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        Calendar nextWeek = Calendar.getInstance();
        nextWeek.add(Calendar.DAY_OF_MONTH, 7);
        pickDate(activity, nextWeek);
        assertEquals(new SimpleDateFormat("EEE, MMM dd, yyyy").format(nextWeek.getTime()),
                ((TextView) activity.findViewById(R.id.dateContent)).getText().toString());
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(DeadlineSettingActivity.deadlineCalendar.getTimeInMillis(),
                shadowOf(activity).getResultIntent().getLongExtra("deadlineTime", 0));
        // The -1 default tells a missing extra apart from one that is present; the screen puts 0
        // there when no lead was chosen.
        assertEquals(0, shadowOf(activity).getResultIntent().getLongExtra("notifyTime", -1));
    }

    @Test
    public void theReminderKeepsItsLeadWhenTheDeadlineMovesAfterIt() {
        DeadlineSettingActivity activity = Robolectric.buildActivity(DeadlineSettingActivity.class).setup().get();
        activity.findViewById(R.id.notifydateContent).performClick();
        AlertDialog reminder = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(reminder).clickOnItem(5);
        reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Calendar nextWeek = Calendar.getInstance();
        nextWeek.add(Calendar.DAY_OF_MONTH, 7);
        // The date moves after the lead is picked, yet the returned reminder is still 60 minutes
        // before the new deadline.
        pickDate(activity, nextWeek);

        activity.findViewById(R.id.back).performClick();
        long deadline = shadowOf(activity).getResultIntent().getLongExtra("deadlineTime", 0);
        assertEquals(DeadlineSettingActivity.deadlineCalendar.getTimeInMillis(), deadline);
        assertEquals(deadline - 60 * MINUTE, shadowOf(activity).getResultIntent().getLongExtra("notifyTime", 0));
    }

    /** Through the date picker; the date view is enabled again once it closes. */
    static void pickDate(DeadlineSettingActivity activity, Calendar date) {
        TextView dateView = (TextView) activity.findViewById(R.id.dateContent);
        // After the click and an idle loop, the date view is disabled while the picker shows.
        dateView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dateView.isEnabled());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog takes a zero-based month, which is what Calendar.MONTH already holds,
        // so the fields pass straight through.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        // Confirming and idling again closes the picker, and the view must then be enabled again.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dateView.isEnabled());
    }
}

/*
 * Drives two meeting screens through Robolectric. The breakout room list shows the rooms from its
 * launch intent, and a tap finishes it with the tapped room as its result. The waiting room starts
 * the meeting screen after exactly 2 s, turning its launch extras into the meeting's extras.
 */
package com.torletro.meeting.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.meeting.model.BreakoutRoom;
import com.torletro.meeting.page.m.MeetingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MeetingScreensTest {

    @Test
    public void tappedBreakoutRoomComesBackAsTheResult() {
        ArrayList<BreakoutRoom> rooms = new ArrayList<>();
        rooms.add(new BreakoutRoom("Room A", 3));
        rooms.add(new BreakoutRoom("Room B", 5));
        // The room list reaches the activity only through this extra key.
        Intent intent = new Intent().putParcelableArrayListExtra("BreakOutRoomList", rooms);
        BreakoutRoomActivity activity = Robolectric.buildActivity(BreakoutRoomActivity.class, intent).setup().get();
        // Runs pending main-thread work so the RecyclerView lays out its rows before one is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.BreakoutRoomRecyclerView);
        // Position 1 is the second room, Room B.
        RecyclerView.ViewHolder second = list.findViewHolderForAdapterPosition(1);
        assertEquals("Room B", ((TextView) second.itemView.findViewById(R.id.name)).getText().toString());
        assertEquals("5", ((TextView) second.itemView.findViewById(R.id.room_size)).getText().toString());
        // A tap on the row must finish the activity with that room as its result.
        second.itemView.performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        BreakoutRoom picked = shadow.getResultIntent().getParcelableExtra("breakoutRoom");
        assertEquals("Room B", picked.name);
        assertEquals(5, picked.size);
    }

    @Test
    public void waitingRoomStartsTheMeetingAfterTwoSeconds() {
        Intent intent = new Intent().putExtra("meetingId", "m-42").putExtra("isMicrophoneOn", false)
                .putExtra("isCameraOn", true);
        // Only created: the 2 s delay starts in onCreate.
        Activity activity = Robolectric.buildActivity(WaitingRoomTransitionActivityActivity.class, intent).create().get();

        // At 1999 ms nothing has started; one more millisecond starts the meeting, so the delay is
        // exactly 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent meeting = shadowOf(activity).getNextStartedActivity();
        assertEquals(MeetingActivity.class.getName(), meeting.getComponent().getClassName());
        assertEquals("m-42", meeting.getStringExtra("meetingId"));
        // Fixed values added by the waiting room; they were not in its launch intent.
        assertEquals("video", meeting.getStringExtra("meetingType"));
        assertEquals("waiting room", meeting.getStringExtra("source"));
        // The defaults are the opposite of the expected values, so an extra left out would fail.
        // isCameraOn arrives as isVideoOn.
        assertFalse(meeting.getBooleanExtra("isMicrophoneOn", true));
        assertTrue(meeting.getBooleanExtra("isVideoOn", false));
    }
}

/*
 * Shows a transition screen for two seconds, then opens the meeting with the microphone and camera
 * choices passed in.
 */
package com.torletro.meeting.page;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.torletro.U.R;
import com.torletro.meeting.page.m.MeetingActivity;
import com.torletro.you.BaseActivity;

public class WaitingRoomTransitionActivityActivity extends BaseActivity {
    private String meetingId;
    private String meetingType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiting_room_transition_activity);

        // Defaults match the extras' fallbacks (microphone on, camera off) and apply when the
        // intent is null or an extra is absent.
        boolean isMicrophoneOn = true;
        boolean isCameraOn = false;
        Intent intent = getIntent();
        if (intent != null) {
            isMicrophoneOn = intent.getBooleanExtra("isMicrophoneOn", true);
            isCameraOn = intent.getBooleanExtra("isCameraOn", false);
            meetingId = intent.getStringExtra("meetingId");
            // The type is fixed to video regardless of the intent's contents; with no intent it
            // stays null.
            meetingType = "video";
        }

        // Final copies are needed because the lambda can only capture effectively final locals.
        final boolean isMicrophoneOn_ = isMicrophoneOn;
        final boolean isCameraOn_ = isCameraOn;
        // The Handler binds to the current looper, the main one during onCreate, so startMeeting
        // runs on the UI thread 2000 ms later.
        new Handler().postDelayed(() -> startMeeting(isMicrophoneOn_, isCameraOn_), 2000);
    }

    private void startMeeting(boolean isMicrophoneOn, boolean isVideoOn) {
        MeetingActivity.start(this, meetingId, null, null, meetingType, null, null, null, "waiting room", null, null, isMicrophoneOn, isVideoOn, true);
    }
}

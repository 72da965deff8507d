package com.torletro.meeting.page.m;

import android.content.Context;
import android.content.Intent;

import com.torletro.you.BaseActivity;

/**
 * The meeting screen; here only its start, which hands every parameter on as an extra under the
 * parameter's name. The caller leaves the unnamed ones (argN) null and the last flag true.
 */
public class MeetingActivity extends BaseActivity {

    public static void start(Context context, String meetingId, String arg2, String arg3, String meetingType,
                             String arg5, String arg6, String arg7, String source, String arg9, String arg10,
                             boolean isMicrophoneOn, boolean isVideoOn, boolean arg13) {
        Intent intent = new Intent(context, MeetingActivity.class);
        // The keys are the contract with the reading side: changing a key breaks it, but renaming
        // a parameter does not.
        intent.putExtra("meetingId", meetingId);
        intent.putExtra("arg2", arg2);
        intent.putExtra("arg3", arg3);
        intent.putExtra("meetingType", meetingType);
        intent.putExtra("arg5", arg5);
        intent.putExtra("arg6", arg6);
        intent.putExtra("arg7", arg7);
        intent.putExtra("source", source);
        intent.putExtra("arg9", arg9);
        intent.putExtra("arg10", arg10);
        // Booleans go in as boolean extras and must be read with getBooleanExtra.
        intent.putExtra("isMicrophoneOn", isMicrophoneOn);
        intent.putExtra("isVideoOn", isVideoOn);
        intent.putExtra("arg13", arg13);
        context.startActivity(intent);
    }
}

/*
 * Drives one MediaRecorder from a single toggle button. A tap while idle asks for the microphone
 * permission and, once it is granted, records AAC audio into a new MPEG-4 file in the cache
 * directory. A tap while recording stops and releases the recorder. Whether the recorder field is
 * null is the only state that tells idle from recording, and the listener hears every change
 * between the two. A denied permission leaves the fragment idle and says nothing.
 */
package com.torletro.you.activity;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.torletro.U.R;
import com.torletro.you.utility.CLUtility;
import com.torletro.you.utility.Permission.Permission;
import com.torletro.you.utility.Permission.PermissionCallback;
import com.torletro.you.utility.Permission.PermissionManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a voice clip with the microphone: the button starts a recording (once the permission is
 * granted) and the next tap ends it and hands the file to the listener. stopRecording ends a
 * recording without handing it on.
 */
public class VoiceRecordFragment extends Fragment {
    private static final String TAG = "VoiceRecordFragment";
    /**
     * Called with no null check on start, stop and finish, so setListener must run before the
     * button is first tapped or stopRecording is called.
     */
    private VoiceRecordListener listener;
    /**
     * Non-null exactly while a recording is under way: startRecording sets it only after start
     * succeeds, and finishRecording and the failure path clear it.
     */
    private MediaRecorder recorder;
    /**
     * Path of the latest recording; it is kept after the recording ends so the tap handler can
     * pass it on or stopRecording can delete it.
     */
    private String path;
    private Button recordButton;

    public void setListener(VoiceRecordListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voice_record, container, false);
        recordButton = (Button) view.findViewById(R.id.voiceRecordButton);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null recorder means idle, so this tap starts a recording; otherwise the tap
                // ends the current one.
                if (recorder == null) {
                    PermissionManager.requestPermission(Permission.MICROPHONE, new PermissionCallback() {
                        @Override
                        public void onGranted() {
                            startRecording();
                        }

                        @Override
                        public void onDenied() {
                        }
                    }, getActivity());
                } else if (finishRecording()) {
                    // Only a complete file reaches the listener, and this fragment always passes
                    // null as the cover path.
                    listener.onRecordFinished(path, null);
                }
            }
        });
        return view;
    }

    private void startRecording() {
        // Each recording gets a fresh file name such as voice_<uuid>.m4a in the cache directory,
        // so a new take never overwrites an earlier one.
        path = new File(CLUtility.getCacheDirPath(getActivity()), "voice_" + CLUtility.newUuid() + ".m4a").getPath();
        recorder = new MediaRecorder();
        // MediaRecorder needs this order: audio source, then output format, then encoder and
        // output file, all before prepare; changing the order makes these calls throw.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(path);
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            // On failure the recorder is released and cleared, so the next tap tries again; the
            // button text and listener are left as they were, because the recording never started.
            Log.e(TAG, "can't record: " + e);
            recorder.release();
            recorder = null;
            return;
        }
        // Reached only after start has succeeded, so the button and the listener switch to the
        // recording state only for a real recording.
        recordButton.setText(R.string.voice_record_stop);
        listener.onRecordingStateChanged(true);
    }

    /** Ends the recording under way, if any, and discards it. */
    public void stopRecording() {
        // The host's way to cancel: a complete file is deleted instead of being handed to the
        // listener.
        if (finishRecording()) {
            new File(path).delete();
        }
    }

    /** @return whether a recording was under way and its file is complete */
    private boolean finishRecording() {
        if (recorder == null) {
            return false;
        }
        boolean complete = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stopped before any sound was taken
            complete = false;
        }
        // Release, clearing and the switch back to idle happen whether or not stop succeeded, so
        // the fragment is always idle after this returns.
        recorder.release();
        recorder = null;
        recordButton.setText(R.string.voice_record_start);
        listener.onRecordingStateChanged(false);
        return complete;
    }
}

/*
 * Inflates the playback layout, takes the video source from the launching intent, attaches the
 * standard playback controls and starts playing at once, with no waiting for a user tap.
 */
package com.torletro.you.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.torletro.U.R;
import com.torletro.you.BaseActivity;

import java.io.File;

/** Plays a video: its file on this device ("video_playback_path") when given, else its "video_playback_url". */
public class VideoPlaybackActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_playback);
        VideoView videoView = (VideoView) findViewById(R.id.videoPlaybackView);
        String path = getIntent().getStringExtra("video_playback_path");
        // A device path takes priority over the URL: it is turned into a file Uri, while the URL
        // string is parsed as it stands.
        videoView.setVideoURI(path != null ? Uri.fromFile(new File(path)) : Uri.parse(getIntent().getStringExtra("video_playback_url")));
        videoView.setMediaController(new MediaController(this));
        videoView.start();
    }
}

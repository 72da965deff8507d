/*
 * Lists a group's album videos using the photo list's screen and loading, and plays a tapped one
 * by its URL.
 */
package com.torletro.you.activity;

import android.content.Intent;
import android.os.Bundle;

import com.torletro.you.database.CloudMedia;
import com.torletro.you.friends.Group;

/** The videos of a group's album (extra "Group"); a tap plays one in VideoPlaybackActivity. */
public class VideoListActivity extends PhotoListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With no "album" extra, super.onCreate loads nothing; this call then sets the group's
        // name as the title and loads only the album's videos.
        super.onCreate(savedInstanceState);
        Group group = getIntent().getParcelableExtra("Group");
        show(group.displayName, group.albumId, "Video");
    }

    @Override
    void open(CloudMedia media) {
        Intent intent = new Intent(this, VideoPlaybackActivity.class);
        intent.putExtra("video_playback_url", media.getMediaInfo().url);
        intent.putExtra("mediaId", media.getMediaId());
        startActivity(intent);
    }
}

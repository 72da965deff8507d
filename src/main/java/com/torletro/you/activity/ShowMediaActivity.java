/*
 * Displays one cached media item full screen and cycles through the ids it was passed, loading
 * each from the local media store.
 */
package com.torletro.you.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.torletro.U.R;
import com.torletro.you.AppDataManager;
import com.torletro.you.BaseActivity;
import com.torletro.you.database.CloudMedia;
import com.torletro.you.utility.LoadImageUtils;

/**
 * Shows a stored media ("mediaId") full size; a tap moves on to the next of "checkedMediaList"
 * (the ids of the media it was opened among).
 */
public class ShowMediaActivity extends BaseActivity {
    private long[] mediaIds;
    private int index;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_media);
        imageView = (ImageView) findViewById(R.id.showMediaImage);
        long mediaId = getIntent().getLongExtra("mediaId", -1);
        mediaIds = getIntent().getLongArrayExtra("checkedMediaList");
        // Without the list, the viewer holds just the opened id, so every tap shows the same item
        // again.
        if (mediaIds == null) {
            mediaIds = new long[] {mediaId};
        }
        // If the id appears more than once, the last match wins. If it is absent, or "mediaId" was
        // not passed and is -1, index stays 0 and the first item shows.
        for (int i = 0; i < mediaIds.length; i++) {
            if (mediaIds[i] == mediaId) {
                index = i;
            }
        }
        imageView.setOnClickListener(v -> {
            // With 3 ids, a tap on index 2 goes back to index 0.
            index = (index + 1) % mediaIds.length;
            show();
        });
        show();
    }

    private void show() {
        CloudMedia media = AppDataManager.getMediaDao().getMedia(mediaIds[index]);
        if (media != null) {
            LoadImageUtils.loadMedia(media, imageView, true);
        }
    }
}

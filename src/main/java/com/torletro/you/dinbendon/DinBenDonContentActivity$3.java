/*
 * Click handler for a video attachment. It reads the BulletinAttachment from the tapped view's tag
 * and looks up its media record off the main thread. If the record has a remote url, it opens
 * VideoPlaybackActivity with that url. A view without a tag, a -1 id or a missing record opens
 * nothing.
 */
package com.torletro.you.dinbendon;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.torletro.you.AppDataManager;
import com.torletro.you.activity.VideoPlaybackActivity;
import com.torletro.you.bulletin.BulletinAttachment;
import com.torletro.you.database.CloudMedia;

import java.util.ArrayList;

class DinBenDonContentActivity$3 implements View.OnClickListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$3(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Views without an attachment tag are ignored.
        Object tagValue = view.getTag();
        if (tagValue != null) {
            // The lookup key is taken from the attachment's refId field.
            final long mediaId = ((BulletinAttachment) tagValue).refId;
            new AsyncTask<Void, Void, ArrayList<String>>() {
                @Override
                protected ArrayList<String> doInBackground(Void... params) {
                    // An id of -1 ends the lookup early with null, and onPostExecute then does
                    // nothing.
                    if (mediaId == -1) {
                        return null;
                    }
                    ArrayList<String> result = new ArrayList();
                    CloudMedia cloudMedia = AppDataManager.mediaDao().getMedia(mediaId);
                    if (cloudMedia != null) {
                        // The list order matters: index 0 holds the url and index 1 holds the
                        // local path, and onPostExecute reads them by those positions.
                        result.add(cloudMedia.getMediaInfo().url);
                        result.add(cloudMedia.getMediaInfo().localPath);
                        return result;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(ArrayList<String> result) {
                    if (result != null && !result.isEmpty()) {
                        String path = (String) result.get(0);
                        // Without a url no playback screen is started, even when a local path
                        // exists.
                        if (path != null) {
                            Intent intent = new Intent(activity, VideoPlaybackActivity.class);
                            intent.putExtra("video_playback_url", path);
                            String filePath = (String) result.get(1);
                            // The local path extra is added only when it is non-empty, so the
                            // player falls back to the url alone.
                            if (!(filePath == null || filePath.isEmpty())) {
                                intent.putExtra("video_playback_path", filePath);
                            }
                            intent.putExtra("mediaId", mediaId);
                            intent.putExtra("bulletinMode", true);
                            activity.startActivity(intent);
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }
}

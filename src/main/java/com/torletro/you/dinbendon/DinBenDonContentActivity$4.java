/*
 * Click handler for a voice attachment. It reads the attachment's mediaId from the tapped view's
 * tag and fetches the media record in the background. It then either downloads the audio and saves
 * the new local path, or plays the local file it already has. After either branch it marks the
 * topic as being edited and refreshes its state.
 */
package com.torletro.you.dinbendon;

import android.os.AsyncTask;
import android.view.View;

import com.torletro.you.AppDataManager;
import com.torletro.you.bulletin.BulletinAttachment;
import com.torletro.you.database.CloudMedia;

import java.util.ArrayList;

class DinBenDonContentActivity$4 implements View.OnClickListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$4(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Object tagValue = v.getTag();
        if (tagValue != null) {
            // Unlike the video handler, this one uses the attachment's mediaId field as the key.
            final long mediaId = ((BulletinAttachment) tagValue).mediaId;
            new AsyncTask<Void, Void, ArrayList<String>>() {
                @Override
                protected ArrayList<String> doInBackground(Void... params) {
                    if (mediaId == -1) {
                        return null;
                    }
                    ArrayList<String> result = new ArrayList();
                    CloudMedia cloudMedia = AppDataManager.mediaDao().getMedia(mediaId);
                    if (cloudMedia != null) {
                        // Here index 0 is the local path and index 1 is the url, the reverse of
                        // the video handler.
                        result.add(cloudMedia.getMediaInfo().localPath);
                        result.add(cloudMedia.getMediaInfo().url);
                        return result;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(ArrayList<String> result) {
                    if (result != null && !result.isEmpty()) {
                        String path = (String) result.get(0);
                        // A null local path, or one equal to "_", counts as not yet downloaded, so
                        // the url is fetched instead.
                        if (path == null || path.equals("_")) {
                            activity.downloadVoice((String) result.get(1), Long.toString(mediaId));
                            CloudMedia cloudMedia = AppDataManager.mediaDao().getMedia(mediaId);
                            // The path is read from downloadedVoicePath right after downloadVoice
                            // returns and is saved through updateMedia under "Original".
                            cloudMedia.getMediaInfo().localPath = activity.downloadedVoicePath;
                            AppDataManager.mediaDao().updateMedia(cloudMedia.getMediaId(), cloudMedia, "Original");
                        } else {
                            activity.startPlayback(path);
                        }
                        // Editing is flagged and the state refreshed whichever branch ran, but
                        // only when the lookup returned a result.
                        activity.editingTopic = true;
                        activity.refreshTopicState();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }
}

/*
 * Lists an album's media as image rows, fetched page by page on ChatDialogActivity's network
 * executor, cached in the media store, then added to the adapter on the UI thread. onCreate calls
 * show, which starts load; a row tap goes through open, which VideoListActivity overrides. The
 * share button uses the static myAlbumId and copyToAlbum helpers on the same executor. One
 * ApiClient serves every call and is shut down in onDestroy.
 */
package com.torletro.you.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.AppDataManager;
import com.torletro.you.BaseActivity;
import com.torletro.you.Globals;
import com.torletro.you.database.CloudMedia;
import com.torletro.you.database.GroupAlbumObj;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.friends.RequestParam;
import com.torletro.you.utility.CLUtility;
import com.torletro.you.utility.LoadImageUtils;
import com.torletro.you.utility.MediaParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The photos of an album (extra "album"), from the server (media.listMedia); a tap shows one in
 * ShowMediaActivity. With "ShowShareToMyAlbum" a button copies them into the user's own album.
 */
public class PhotoListActivity extends BaseActivity {
    private static final String TAG = "PhotoListActivity";

    /**
     * One client for this screen, used by load and the share button, and shut down in onDestroy.
     */
    final ApiClient apiClient = new ApiClient();
    ArrayAdapter<CloudMedia> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_list);
        adapter = new ArrayAdapter<CloudMedia>(this, R.layout.view_item_media) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.view_item_media, parent, false);
                LoadImageUtils.loadMedia(getItem(position), (ImageView) row.findViewById(R.id.mediaItemImage), false);
                return row;
            }
        };
        ListView list = (ListView) findViewById(R.id.mediaList);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> open(adapter.getItem(position)));
        final GroupAlbumObj album = (GroupAlbumObj) getIntent().getSerializableExtra("album");
        // Without an "album" extra the title is cleared and nothing loads, because show skips a
        // null albumId; VideoListActivity then calls show itself with the group's album.
        show(album == null ? null : album.getAlbumName(), album == null ? null : album.getAlbumId(), "Photo");
        View share = findViewById(R.id.mediaListShareBtn);
        share.setVisibility(getIntent().getBooleanExtra("ShowShareToMyAlbum", false) ? View.VISIBLE : View.GONE);
        // Every call blocks, so the copy runs on the network executor. It copies only the media
        // the adapter holds at tap time, and with none loaded it reports success once the user's
        // album is found.
        share.setOnClickListener(v -> ChatDialogActivity.networkExecutor.execute(() -> {
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < adapter.getCount(); i++) {
                ids.add(String.valueOf(adapter.getItem(i).getMediaId()));
            }
            boolean saved = copyToAlbum(apiClient, ids, myAlbumId(apiClient));
            CLUtility.showMessage(this, getString(saved ? R.string.chat_saved : R.string.error_server_response));
        }));
    }

    @Override
    protected void onDestroy() {
        apiClient.shutdown();
        super.onDestroy();
    }

    /** Shows the title and loads the album's media of the type ("Photo", "Video"). */
    void show(String title, final String albumId, final String type) {
        ((TextView) findViewById(R.id.mediaListTitle)).setText(title);
        if (albumId != null) {
            ChatDialogActivity.networkExecutor.execute(() -> load(albumId, type));
        }
    }

    /**
     * media.listMedia, a page ("pageIndex" from 1) at a time: {"totalSize", "results": [media]};
     * each is kept in the local store for the viewers.
     */
    private void load(String albumId, String type) {
        final List<CloudMedia> media = new ArrayList<>();
        // total starts at 1 so the first page is always fetched; listed counts results of every
        // type, so with totalSize 45 and pages of 20, listed goes 20, 40, 45 and the loop ends
        // after page 3.
        for (int page = 1, listed = 0, total = 1; listed < total; page++) {
            Pair<String, String> reply = apiClient.callApi("media", "listMedia", Arrays.asList(
                    new RequestParam("token", Globals.getInstance().getToken()), new RequestParam("albumId", albumId),
                    new RequestParam("pageIndex", String.valueOf(page))));
            try {
                JSONObject json = new JSONObject(reply.second);
                JSONArray results = json.getJSONArray("results");
                // An empty page sets total to listed, so the loop ends even when totalSize claims
                // more items than the server returns.
                total = results.length() == 0 ? listed : json.getInt("totalSize");
                listed += results.length();
                for (int i = 0; i < results.length(); i++) {
                    // Items of other types still count toward listed but are neither stored nor
                    // shown.
                    if (type.equals(results.getJSONObject(i).optString("type"))) {
                        CloudMedia item = MediaParser.parseMedia(albumId, results.getJSONObject(i));
                        AppDataManager.getMediaDao().save(item);
                        media.add(item);
                    }
                }
            } catch (JSONException | NullPointerException e) {
                Log.e(TAG, "[media.listMedia] status " + reply.first + ": " + reply.second);
                return;
            }
        }
        // The whole list is added at once, on the UI thread, after the last page.
        runOnUiThread(() -> adapter.addAll(media));
    }

    void open(CloudMedia media) {
        // The ids of all rows, in list order, let ShowMediaActivity step on from the tapped item.
        long[] ids = new long[adapter.getCount()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = adapter.getItem(i).getMediaId();
        }
        Intent intent = new Intent(this, ShowMediaActivity.class);
        intent.putExtra("albumId", media.getAlbumId());
        intent.putExtra("checkedMediaList", ids);
        intent.putExtra("mediaId", media.getMediaId());
        startActivity(intent);
    }

    /** The user's own album (album.myAlbum), null when the server did not answer it. */
    static String myAlbumId(ApiClient apiClient) {
        Pair<String, String> reply = apiClient.callApi("album", "myAlbum",
                Arrays.asList(new RequestParam("token", Globals.getInstance().getToken())));
        // A non-200 status gives null, and so does a 200 reply whose body lacks albumId.
        return "200".equals(reply.first) ? MediaParser.parseJson(reply.second).optString("albumId", null) : null;
    }

    /** Copies each media into the album (media.upload with "sourceMediaId"); whether all were copied. */
    static boolean copyToAlbum(ApiClient apiClient, List<String> mediaIds, String albumId) {
        // A null albumId returns false without any call. Otherwise the loop stops at the first
        // copy not answered with "200", and copies already made stay. An empty list gives true.
        boolean copied = albumId != null;
        for (int i = 0; copied && i < mediaIds.size(); i++) {
            copied = "200".equals(apiClient.callApi("media", "upload", Arrays.asList(
                    new RequestParam("token", Globals.getInstance().getToken()), new RequestParam("albumId", albumId),
                    new RequestParam("sourceMediaId", mediaIds.get(i)))).first);
        }
        return copied;
    }
}

package com.torletro.you.utility;

import android.content.Context;

import com.torletro.you.friends.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/** The app's shared helpers (UiUtils is the same class under the other name callers use). */
public class CLUtility {
    private static final String TAG = "CLUtility";

    /** Keeps the signed-in user's info in the preferences; null forgets it. */
    public static void saveUserInfo(Context context, UserInfo info) {
        String value = "";
        if (info != null) {
            try {
                value = new JSONObject()
                        .put("userId", info.userId)
                        .put("tempId", info.tempId)
                        .put("domain", info.domain)
                        .put("publicId", info.publicId)
                        .put("name", info.name)
                        .toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        PreferenceUtil.putString("userInfo", value, context);
    }

    /** The info saveUserInfo kept; its fields are null when none was saved. */
    public static UserInfo getUserInfo(Context context) {
        UserInfo info = new UserInfo();
        String value = PreferenceUtil.getString("userInfo", context);
        if (!value.isEmpty()) {
            try {
                JSONObject json = new JSONObject(value);
                info.userId = json.optString("userId", null);
                info.tempId = json.optString("tempId", null);
                info.domain = json.optString("domain", null);
                info.publicId = json.optString("publicId", null);
                info.name = json.optString("name", null);
            } catch (JSONException e) {
                android.util.Log.w(TAG, "[getUserInfo] " + e);
            }
        }
        return info;
    }

    public static UserInfo getCurrentUser(Context context) {
        return getUserInfo(context);
    }

    /** The length in ms of a video or audio file; 0 when it can't be read. */
    public static long getVideoDuration(String path) {
        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (java.io.IOException e) {
                // nothing to release
            }
        }
    }
}

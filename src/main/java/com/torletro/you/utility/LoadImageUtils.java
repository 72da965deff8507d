package com.torletro.you.utility;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.torletro.U.R;
import com.torletro.you.Globals;
import com.torletro.you.database.CloudMedia;
import com.torletro.you.friends.Friend;
import com.torletro.you.sticker.StickerObj;

import java.io.File;

/** Shows images through the image loader (its caches, its threads). */
public class LoadImageUtils {
    /**
     * The default picture covers loading, an empty url and failure, so a reused view does not keep
     * the previous image while loading.
     */
    private static final DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
            .cloneFrom(Globals.defaultImageOption)
            .showImageOnLoading(R.drawable.pic_default)
            .showImageForEmptyUri(R.drawable.pic_default)
            .showImageOnFail(R.drawable.pic_default)
            .build();

    public static void loadImage(String url, ImageView view) {
        ImageLoader.getInstance().displayImage(url, view, Globals.displayOptions);
    }

    /** The friend's avatar, or the default picture while there is none. */
    public static void loadAvatar(Context context, Friend friend, ImageView view) {
        ImageLoader.getInstance().displayImage(friend.avatarUrl, view, avatarOptions);
    }

    public static void loadFriendAvatar(Activity activity, Friend friend, ImageView view) {
        loadAvatar(activity, friend, view);
    }

    public static void loadFromFile(String path, ImageView view) {
        loadImage("file://" + path, view);
    }

    /** The media's own image (original) or its thumbnail, from the local copy when there is one. */
    public static void loadMedia(CloudMedia media, ImageView view, boolean original) {
        CloudMedia.FileInfo info = original ? media.getMediaInfo() : media.getThumbInfo();
        // A local path whose file is gone falls back to the url.
        if (info.localPath != null && new File(info.localPath).isFile()) {
            loadFromFile(info.localPath, view);
        } else {
            loadImage(info.url, view);
        }
    }

    public static void loadSticker(Context context, StickerObj sticker, ImageView view) {
        loadImage(sticker.getUrl(), view);
    }

    /** The image loader's cached copy of the url, null when it has none. */
    public static File getCachedFile(String url) {
        // This looks only in the disk cache, not in memory.
        return DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache());
    }
}

package com.torletro.media.video;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/**
 * Takes single frames of a video file as bitmaps (made by {@link VideoFrameFetcherBuilder}).
 */
public class VideoFrameFetcher
{
    /**
     * Which frame stands for a time: the key frame before or after it, the nearest key frame, or
     * the frame at it. Same order as MediaMetadataRetriever's OPTION_ codes.
     */
    public enum SeekTo
    {
        /**
         * ordinal() is passed as the retriever's option code, so this order must stay 0 to 3.
         */
        PREVIOUS_SYNC,
        NEXT_SYNC,
        CLOSEST_SYNC,
        CLOSEST
    }

    private final MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
    private int mMaxSize = 0;

    VideoFrameFetcher(String videoPath)
    {
        // A path the retriever cannot open throws here, from the constructor.
        mRetriever.setDataSource(videoPath);
    }

    /**
     * The longest side the bitmaps may have; 0 keeps the video's size.
     */
    public void setMaxSize(int maxSize)
    {
        mMaxSize = maxSize;
    }

    /**
     * The frame for the time (us), or null when the video has none there.
     */
    public Bitmap getFrameAtTime(long timeUs, SeekTo seekTo)
    {
        Bitmap frame = mRetriever.getFrameAtTime(timeUs, seekTo.ordinal());
        // Only shrinks, keeping the aspect ratio: 1920x1080 with a max size of 640 gives 640x360.
        // Frames already within the limit come back unscaled.
        if (frame != null && mMaxSize > 0 && Math.max(frame.getWidth(), frame.getHeight()) > mMaxSize) {
            float scale = (float) mMaxSize / Math.max(frame.getWidth(), frame.getHeight());
            frame = Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale),
                    Math.round(frame.getHeight() * scale), true);
        }
        return frame;
    }

    public void release()
    {
        try {
            mRetriever.release();
        } catch (java.io.IOException e) {
            // nothing is left to release
        }
    }
}

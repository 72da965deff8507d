/*
 * Binds a MediaExtractor to the first track whose MIME type begins with a given prefix. For tracks
 * that carry width and height, the stored format gains display size values read through a second
 * TrackReader pass. Reads, advances and seeks return 0 or false until start has positioned the
 * extractor. release makes them return 0 or false again. Every instance method except the
 * constructor is synchronized on the instance.
 */
package com.torletro.cesar.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.torletro.media.MediaSource.PathSource;
import com.torletro.media.TrackReader;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.Locale;

import lombok.SneakyThrows;

public class MediaSource extends Object {
    private final static String TAG = "MediaSource";
    private MediaExtractor mExtractor;
    private int mSelectedTrackIndex = -1;
    private MediaFormat mFormat = null;
    private boolean bStarted = false;

    /**
     * Lombok's SneakyThrows lets the IOException from setDataSource escape unchecked.
     */
    @SneakyThrows
    MediaSource(final String source, final String searchPrefixMimeType) {
        mExtractor = new MediaExtractor();
        mExtractor.setDataSource(source);
        for (int i = 0; i < mExtractor.getTrackCount(); i++) {
            MediaFormat format = mExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);

            Log.d(TAG, "Track mime:" + mime + " search prefix:" + searchPrefixMimeType);
            // For example, "video/avc" matches the prefix "video/", while any type containing
            // "unknown" in any case is passed over.
            if (mime.startsWith(searchPrefixMimeType) && !mime.toLowerCase(Locale.ENGLISH).contains("unknown") ) {
                mExtractor.selectTrack(i);
                mSelectedTrackIndex = i;
                mFormat = format;
                // Only formats with width and height, in practice video, get the extra display
                // dimensions.
                if (mFormat.containsKey(MediaFormat.KEY_WIDTH) && mFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
                    MediaFormat format2 = getTrackExtraFormat(source, searchPrefixMimeType);
                    // The display values are copied only when the second reader supplies both of
                    // them.
                    if (format2.containsKey("display_width") && format2.containsKey("display_height")) {
                        mFormat.setInteger("display_width", format2.getInteger("display_width"));
                        mFormat.setInteger("display_height", format2.getInteger("display_height"));
                    }
                }
                break;
            }
        }

        // Construction fails when no track matched, so every constructed instance has a selected
        // track and a format.
        if (mSelectedTrackIndex < 0) {
            throw new InvalidParameterException("Could not find any track of spcefic MIME Type: prefix:" + searchPrefixMimeType + " path:" + source);
        }
    }
    /**
     * Returns the first format whose MIME starts with the prefix. If none match, it falls through
     * to the last track's format; with zero tracks it returns null.
     */
    static MediaFormat getTrackExtraFormat(String media_path, String mime_type_start){
        PathSource media_source = new PathSource(media_path);
        TrackReader info = TrackReader.open(media_source.build());
        MediaFormat mFormat = null;
        for (int i = 0; i < info.getTrackCount(); i++) {
            mFormat = info.getTrackFormat(i);
            String mime = mFormat.containsKey(MediaFormat.KEY_MIME) ? mFormat.getString(MediaFormat.KEY_MIME) : "";
            if (mime.startsWith(mime_type_start)) {
                break;
            }
        }
        return mFormat;
    }

    synchronized MediaFormat getFormat() {
        return mFormat;
    }

    synchronized boolean advance() {
        if (!isStarted()) {
            return false;
        }
        return mExtractor.advance();
    }

    /**
     * Marks the source started, then seeks to the sync sample at or before the start position, so
     * reading may begin slightly before it.
     */
    synchronized void start(final long startPositionUs) {
        bStarted = true;
        mExtractor.seekTo(startPositionUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    }

    /**
     * Calling this twice is harmless. Afterwards, isStarted is false, so reads and seeks return 0
     * or false.
     */
    synchronized void release() {
        if (mExtractor != null) {
            bStarted = false;
            mExtractor.release();
            mExtractor = null;
        }
    }

    synchronized boolean isStarted() {
        return bStarted;
    }

    synchronized long getSampleTime(){
        return !isStarted() ? 0 : mExtractor.getSampleTime();
    }

    synchronized int readSampleData(ByteBuffer buffer, int offset) {
        return !isStarted() ? 0 : mExtractor.readSampleData(buffer, offset);
    }


    synchronized boolean seekTo(final long timeUs){
        return seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    }

    /**
     * A true result only means the seek was issued; it does not mean the extractor landed on
     * timeUs.
     */
    synchronized boolean seekTo(final long timeUs, final int mode){
        if (!isStarted()){
            return false;
        }
        mExtractor.seekTo(timeUs, mode);
        return true;
    }
}

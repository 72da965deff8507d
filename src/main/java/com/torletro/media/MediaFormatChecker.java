/*
 * Inspects a media path. An HTTP or HTTPS URL is only tagged. A local file must exist, and its
 * size, duration, container MIME type and video/audio presence are read once at construction
 * through MediaMetadataRetriever. Track formats are read lazily by getTracks: TrackReader is tried
 * first and MediaExtractor second, and both write the shared tracks and track_count fields, so
 * later calls return the stored array. findCodecInfo is an independent static lookup.
 */
package com.torletro.media;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Media file format checker.
 */
public class MediaFormatChecker {
    enum MediaType {
        UNKNOWN, LOCAL_FILE, DVD_VIDEO, HTTP_FILE,
    }

    private final static String TAG = "MediaFormatChecker";
    /**
     * Stays UNKNOWN only if the constructor throws; HTTP_FILE skips all probing, leaving fileSize
     * and durationUs at -1.
     */
    private MediaType mediaType = MediaType.UNKNOWN;
    /**
     * -1 means unknown; loadMetadata fills it only while it is not positive.
     */
    private long durationUs = -1;
    private long fileSize = -1;
    private String mimeContainer = "";
    private final String mimeVideoCodec = "";
    private final String mimeAudioCodec = "";
    private MediaFormat[] tracks;
    private int track_count;
    private boolean hasVideo = false;
    private boolean hasAudio = false;

    public MediaFormatChecker(final String path) throws IOException {
        // URLs return before the existence check, metadata loading and logging.
        if (isHttpUrl(path)) {
            mediaType = MediaType.HTTP_FILE;
            return;
        }

        File fdata = new File(path);
        if (fdata.exists() == false)
            throw new IOException(path);

        mediaType = MediaType.LOCAL_FILE;
        fileSize = fdata.length();
        // A non-null path is used as the data source, so the null context and uri are never read
        // here.
        loadMetadata(path, null, null);
        logInfo();
    }

    private static boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    void loadMetadata(String path, Context context, Uri uri) throws IOException {
        // Below API 10 every metadata field keeps its default.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
            return;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            if (path != null) {
                retriever.setDataSource(path);
            } else {
                retriever.setDataSource(context, uri);
            }

            // Metadata is in milliseconds, so a reported "5000" becomes 5,000,000 microseconds.
            if (durationUs <= 0) {
                // metadata duration is in milliseconds
                durationUs = Integer
                        .valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .intValue() * 1000L;
            }

            mimeContainer = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            // Presence is judged only by the key being non-null, whatever its value.
            hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) != null;
            hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) != null;
        } catch (Throwable e) {
            Log.w(TAG, "init exception ", e);
        } finally {
            // Runs on success and failure alike, so the retriever is always released.
            retriever.release();
        }
    }

    private void logInfo() {
        Log.d(TAG, "mFileSize: " + Long.toString(fileSize));
        Log.d(TAG, "mDurationUS: " + Long.toString(durationUs));
        Log.d(TAG, "mMIMEContainer: " + mimeContainer);
        Log.d(TAG, "mMIMEVideoCodec: " + mimeVideoCodec);
        Log.d(TAG, "mMIMEAudioCodec: " + mimeAudioCodec);
    }

    public static MediaCodecInfo findCodecInfo(String mimeType) {
        // Takes the first codec the lookup lists, or null when none handles the MIME type.
        List<MediaCodecInfo> infos = CLMediaCodec.codecLookup.findCodecInfos(mimeType);
        return infos.isEmpty() ? null : infos.get(0);
    }

    /**
     * @return Return track count
     */
    public final int getTrackCount() {
        // Stays 0 until a getTracks attempt has read a count.
        return track_count;
    }

    /**
     * Return track info, The MediaFormat length is getTrackCount() length.
     * @return Return all MediaFormats if video file can be parsed. Otherwise return null.
     */
    public final MediaFormat[] getTracks(String filePath) {
        // Once an attempt has assigned the array, later calls return it without reopening the
        // file.
        if (tracks != null) {
            return tracks;
        }

        // Any throwable from the reader path falls through to the MediaExtractor attempt.
        try {
            return getTracks_Reader(filePath);
        } catch (Throwable e) {
            // ignore and retry with MediaExtractor
        }

        try {
            return getTracks_Extractor(filePath);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    private final MediaFormat[] getTracks_Reader(final String filePath) {
        TrackReader trackReader = TrackReader.open(new MediaSource.PathSource(filePath).build());
        try {
            // The count and array are stored before the loop, so a failing reader leaves them for
            // the extractor attempt to overwrite.
            track_count = trackReader.getTrackCount();
            tracks = new MediaFormat[track_count];

            for (int i = 0; i < track_count; i++) {
                final MediaFormat format = trackReader.getTrackFormat(i);
                Log.v(TAG, "ch" + i + " MimeType = " + format.getString(MediaFormat.KEY_MIME));
                tracks[i] = format;
            }

            return tracks;
        } finally {
            trackReader.release();
        }
    }

    private final MediaFormat[] getTracks_Extractor(final String filePath) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(filePath);
            track_count = extractor.getTrackCount();
            tracks = new MediaFormat[track_count];

            for (int i = 0; i < extractor.getTrackCount(); i++) {
                final MediaFormat format = extractor.getTrackFormat(i);
                Log.v(TAG, "ch" + i + " MimeType = " + format.getString(MediaFormat.KEY_MIME));
                tracks[i] = format;
            }
            return tracks;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            extractor.release();
        }
        return null;
    }

    public final boolean hasVideo() {
        return this.hasVideo;
    }

    public final boolean hasAudio() {
        return this.hasAudio;
    }
}

package com.torletro.cesar.mediamanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;

import com.torletro.cesar.media.MediaPlaybackSession;
import com.torletro.cesar.media.MediaSession;
import com.torletro.cesar.media.MediaSinkBase;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The engine's decoding slots: each added video, audio or image gets a slot id. A video or audio
 * slot is a playback session on the file from its mark-in time; an image slot decodes the picture,
 * its longer side at most the max image size (0: any), and hands it to its sink on nextSample.
 */
public class MediaManager {
    /**
     * One instance for the process, so slot ids are shared by all callers.
     */
    private static final MediaManager sInstance = new MediaManager();

    private static class Slot {
        final String path;
        final long markInTimeUs;
        final boolean simpleMode;
        final int maxImageSize;
        final MediaPlaybackSession session;
        ImageSink imageSink;

        Slot(String path, long markInTimeUs, boolean simpleMode, int maxImageSize, MediaSession.Type type) {
            this.path = path;
            this.markInTimeUs = markInTimeUs;
            this.simpleMode = simpleMode;
            this.maxImageSize = maxImageSize;
            // A null type marks an image slot: it has no session, and the session checks below
            // depend on that.
            session = type != null ? MediaSession.createPlaybackSession(path, type) : null;
        }
    }

    /**
     * Guarded by this. Ids only ever count up and are not reused after release.
     */
    private final Map<Integer, Slot> mSlots = new HashMap<Integer, Slot>();
    private int mNextSlotId = 0;

    public static MediaManager getInstance() {
        return sInstance;
    }

    /**
     * @param simpleMode decode in software, to byte buffers
     */
    public synchronized int addVideo(String path, long markInTimeUs, long markOutTimeUs, boolean simpleMode) {
        return add(new Slot(path, markInTimeUs, simpleMode, 0, MediaSession.Type.VIDEO));
    }

    public synchronized int addAudio(String path, long markInTimeUs, long markOutTimeUs) {
        return add(new Slot(path, markInTimeUs, false, 0, MediaSession.Type.AUDIO));
    }

    public synchronized int addImage(String path, int maxImageSize) {
        return add(new Slot(path, 0, false, maxImageSize, null));
    }

    private int add(Slot slot) {
        int slotId = mNextSlotId++;
        mSlots.put(slotId, slot);
        return slotId;
    }

    public void prepare(int slotId, MediaSinkBase sink) {
        Slot slot = slot(slotId);
        // Only for video and audio slots. Simple mode asks the session for byte-buffer output.
        slot.session.addSink(sink, slot.simpleMode);
    }

    public void prepare(int slotId, ImageSink sink) {
        slot(slotId).imageSink = sink;
    }

    /**
     * Hands the next sample to the slot's sink; false once there is none left.
     */
    public boolean nextSample(int slotId) {
        Slot slot = slot(slotId);
        if (slot.session != null) {
            return slot.session.nextSample();
        }
        // An image has a single sample, so false follows right after it is handed over.
        slot.imageSink.onSampleRead(decodeImage(slot.path, slot.maxImageSize));
        return false;
    }

    public boolean requestFrame(int slotId, long timeUs, boolean isPlayMode) throws IOException {
        Slot slot = slot(slotId);
        return slot.session.requestFrame(timeUs, slot.markInTimeUs, isPlayMode);
    }

    public void seekToAudioSample(int slotId, long timeUs) {
        slot(slotId).session.seekToAudioSample(timeUs);
    }

    /**
     * The format of the slot's track, or null for an image.
     */
    public MediaFormat getFormat(int slotId) {
        Slot slot = slot(slotId);
        return slot.session != null ? slot.session.getFormat() : null;
    }

    public void release(int slotId) {
        Slot slot;
        // The slot is taken out under the lock but its session is released outside it, so a slow
        // release does not hold up other slot calls. An unknown or already released id does
        // nothing.
        synchronized (this) {
            slot = mSlots.remove(slotId);
        }
        if (slot != null && slot.session != null) {
            slot.session.release();
        }
    }

    /**
     * Null for an id never added or already released.
     */
    private synchronized Slot slot(int slotId) {
        return mSlots.get(slotId);
    }

    private static Bitmap decodeImage(String path, int maxImageSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only width and height, without decoding pixels, so the sample size
        // can be chosen before the real decode.
        if (maxImageSize > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles until the longer side fits. For example, 4000x3000 with max 1024 gives 4000,
            // then 2000, then 1000, so inSampleSize is 4.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxImageSize) {
                options.inSampleSize *= 2;
            }
        }
        return BitmapFactory.decodeFile(path, options);
    }
}

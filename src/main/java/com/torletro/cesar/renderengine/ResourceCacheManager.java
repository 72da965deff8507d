/*
 * Keeps MediaManager decoder slots and OES texture handlers open for the cuts of movie segments
 * that are about to play, and frees them once no loaded segment uses them. Preload, release and
 * blocking load requests become PrepareTask objects on a queue. One background thread serves that
 * queue, runs doPrepareSegment or doReleaseSegment, then reports through the task's callback. Cuts
 * are looked up through getKeyCut, so a child cut holding its parent's media object shares the
 * parent's slot and handler, and mSlotSegmentMap counts the segments using each slot. Samples and
 * bitmaps decoded for a slot reach the registered SampleListeners through ResourceSink or an
 * ImageSink, under the listener list's lock.
 */
package com.torletro.cesar.renderengine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.torletro.cesar.glfx.OESHandler;
import com.torletro.cesar.glfx.OESHandlerPool;
import com.torletro.cesar.glrenderer.GLRendererObjListener;
import com.torletro.cesar.media.MediaSample;
import com.torletro.cesar.media.MediaSinkBase;
import com.torletro.cesar.mediamanager.ImageSink;
import com.torletro.cesar.mediamanager.MediaManager;
import com.torletro.cesar.movie.Cut;
import com.torletro.cesar.movie.Media;
import com.torletro.cesar.movie.MediaAudio;
import com.torletro.cesar.movie.MediaImage;
import com.torletro.cesar.movie.MediaVideo;
import com.torletro.cesar.movie.Segment;
import com.torletro.cesar.movie.SegmentCut;
import com.torletro.cesar.movie.SegmentItem;
import com.torletro.cesar.util.DeviceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ResourceCacheManager {
    private static final String TAG = "ResourceCacheManager";
    private static final boolean DEBUG_LOG = false;
    /**
     * Returned by getCutSlotId for a cut with no slot; it equals the -1 that doLoadCut returns for
     * media of none of its three types.
     */
    public static final int EMPTY_SLOT_ID = -1;

    //maintain activated slotID
    private final Map<Cut, Integer> mCutSlotMap = Collections
            .synchronizedMap(new IdentityHashMap<Cut, Integer>());
    //maintain slotID-Segment map
    private final Map<Integer, Set<Segment>> mSlotSegmentMap = new HashMap<Integer, Set<Segment>>();
    /**
     * Keyed by the identity of the key cut and guarded by mLockOESHandler; holds the handler each
     * loaded video or image cut renders through.
     */
    private final Map<Cut, OESHandler> mCutOESHandlerMap = new IdentityHashMap<Cut, OESHandler>();
    private final Object mLockOESHandler = new Object();
    private final Object mLockSlotId = new Object();
    /**
     * Segments that doPrepareSegment ran to the end and doReleaseSegment has not removed yet;
     * isSegmentLoaded reads it.
     */
    private final List<Segment> mLoadedSegmentList = new ArrayList<Segment>();
    /**
     * Passed to MediaManager.addImage for each image cut, so setMaxImageSize only affects images
     * loaded after it is called.
     */
    private int mMaxImageSize = 0;

    /**
     * One queued request for the prepare thread. terminate marks the sentinel from
     * stopPrepareThread that ends the thread. completed is set just before the callback runs, and
     * cancelled is true only after an InvalidParameterException.
     */
    class PrepareTask {
        Segment segment;
        boolean doPrepare, cancelled, completed, terminate;
        ResourceTaskCallback callback;
        OESHandlerPool oeshandlerPool;
        /**
         * Collects the OES handlers freed by doReleaseSegment for this task; after a successful
         * run the thread clears it and drops it.
         */
        List<OESHandler> oesReleaseList;

        PrepareTask(Segment segment,
                OESHandlerPool oeshandlerPool, boolean doPrepare, ResourceTaskCallback callback,
                boolean terminate) {
            oesReleaseList = new ArrayList<OESHandler>();
            this.oeshandlerPool = oeshandlerPool;
            this.segment = segment;
            this.doPrepare = doPrepare;
            this.callback = callback;
            this.terminate = terminate;
        }
    }

    /**
     * Both methods are called on the prepare thread: onComplete after a prepare or release that
     * threw nothing, onError after an InvalidParameterException or IOException.
     */
    public interface ResourceTaskCallback {
        public void onComplete(PrepareTask task);

        public void onError(PrepareTask task);
    }

    public ResourceCacheManager() {
        startPrepareThread();
    }

    /**
     * Only queues the stop request, so tasks already queued still run first, and this returns
     * without waiting for the thread to end.
     */
    public void release() {
        stopPrepareThread();
    }

    public boolean isSegmentLoaded(Segment segment) {
        // indexOf compares with Segment.equals, not identity.
        return mLoadedSegmentList.indexOf(segment) >= 0;
    }

    /**
     * Returns at once; the load runs on the prepare thread, and callback, which may be null,
     * reports the outcome there.
     */
    public void preloadSegment(Segment segment, OESHandlerPool oeshandlerPool,
            ResourceTaskCallback callback) {
        addTask(segment, oeshandlerPool, true, callback);
    }

    public void releaseSegment(Segment segment, OESHandlerPool oeshandlerPool,
            ResourceTaskCallback callback) {
        addTask(segment, oeshandlerPool, false, callback);
    }

    public boolean loadSegment(Segment segment, OESHandlerPool oeshandlerPool) {
        Object lock = new Object();
        // A one-element array lets the anonymous callback record a failure that the enclosing
        // method reads after waking.
        final boolean[] failed = new boolean[1];
        // The caller holds lock while queuing, and both callbacks need lock to notify. So no
        // notify can fire before wait has released the monitor, and the loop on completed covers
        // early wakeups. Interrupts are swallowed and waiting goes on.
        synchronized (lock) {
            // Blocks until the prepare thread has handled the task
            final PrepareTask task = addTask(segment, oeshandlerPool, true,
                    new ResourceTaskCallback() {
                        @Override
                        public void onComplete(PrepareTask task) {
                            synchronized (lock) {
                                lock.notify();
                            }
                        }

                        @Override
                        public void onError(PrepareTask task) {
                            synchronized (lock) {
                                failed[0] = true;
                                lock.notify();
                            }
                        }
                    });
            while (!task.completed) {
                try {
                    lock.wait();
                } catch (InterruptedException ex) {
                }
            }
            // Returns false whenever the task ended through onError, for an
            // InvalidParameterException as well as an IOException.
            return !failed[0];
        }
    }

    /**
     * A cut without a slot returns true with no decoder work; otherwise the MediaManager result
     * for the slot is returned.
     */
    public boolean nextSample(Cut cut) {
        boolean result = true;
        Integer slotId = getCutSlotId(cut);
        if (slotId != EMPTY_SLOT_ID) {
            result = mMediaManager.nextSample(slotId);
            debugLog("Next buffer - " + slotId);
        }
        return result;
    }

    /**
     * The slot is found through the key cut, so a child cut seeks in its parent's decoder. An
     * IOException is logged and reported to ErrorHandler with the cut's media, and the method then
     * returns true.
     */
    public boolean requestFrame(Cut targetCut, long seekTimeMs, boolean seekNearestSample) {
        boolean result = true;
        Integer slotId = getCutSlotId(targetCut);
        if (slotId != EMPTY_SLOT_ID) {
            try {
                result = mMediaManager.requestFrame(slotId, seekTimeMs, seekNearestSample);
            } catch (IOException ex) {
                Media media = targetCut.getMedia();
                Log.e(TAG, "requestFrame IOException!", ex);
                ErrorHandler.handle(
                        ErrorHandler.makeErrorDetailInfoWithMedia(
                                ErrorHandler.Error.MEDIA_ERROR_IO, "requestFrame IOException!",
                                media));
            }
            debugLog("requestFrame done " + slotId + " - " + seekTimeMs + " " + targetCut);
        }

        return result;
    }

    public void seekToAudioSample(Cut cut, long timeInMs) {
        // Does nothing for a cut that has no slot.
        if (getCutSlotId(cut) != EMPTY_SLOT_ID) {
            Integer slotId = getCutSlotId(cut);
            mMediaManager.seekToAudioSample(slotId, timeInMs);
        }
    }

    /**
     * terminate is always false here; only stopPrepareThread builds a terminating task. The queue
     * is created without a capacity, so offer does not block.
     */
    private PrepareTask addTask(Segment segment, OESHandlerPool oeshandlerPool, boolean doPrepare,
            ResourceTaskCallback callback) {
        PrepareTask task = new PrepareTask(segment, oeshandlerPool, doPrepare, callback,
                false);
        mPrepareTaskQueue.offer(task);
        return task;
    }

    private Thread mPreparingThread = null;
    /**
     * FIFO order: tasks run one at a time in the order they were queued.
     */
    final BlockingQueue<PrepareTask> mPrepareTaskQueue = new LinkedBlockingQueue<PrepareTask>();
    boolean mTerminated = false;

    private void startPrepareThread() {
        // While a thread reference exists, another call starts nothing.
        if (mPreparingThread == null) {
            mTerminated = false;
            mPreparingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!mTerminated) {
                        try {
                            // take blocks until a task arrives; an InterruptedException from it is
                            // ignored and the loop waits again.
                            PrepareTask task = mPrepareTaskQueue.take();
                            if (!task.terminate) {
                                try {
                                    if (task.doPrepare)
                                        doPrepareSegment(task.segment, task.oeshandlerPool);
                                    else
                                        doReleaseSegment(task.segment, task);
                                    // completed is only set when a callback exists, so a task
                                    // queued with a null callback never shows completed.
                                    if (task.callback != null) {
                                        task.cancelled = false;
                                        task.completed = true;
                                        task.callback.onComplete(task);
                                    }
                                    if (task.oesReleaseList != null) {
                                        task.oesReleaseList.clear();
                                        task.oesReleaseList = null;
                                    }
                                } catch (InvalidParameterException ex) {
                                    Log.e(TAG, "", ex);
                                    if (task.callback != null) {
                                        task.cancelled = true;
                                        task.completed = true;
                                        task.callback.onError(task);
                                    }
                                } catch (IOException ex) {
                                    Log.e(TAG, "", ex);
                                    if (task.callback != null) {
                                        task.cancelled = false;
                                        task.completed = true;
                                        task.callback.onError(task);
                                    }
                                }
                            } else {
                                // Setting mTerminated as well as breaking keeps the loop condition
                                // false if control returns to it.
                                mTerminated = true;
                                break;
                            }
                        } catch (InterruptedException ex) {
                        }
                    }
                    Log.w(TAG, "ResourceCacheManager END");
                }
            }, "ResourceCacheManager");
            mPreparingThread.start();
        }
    }

    private void stopPrepareThread() {
        Log.d(TAG, "stopPrepareThread");
        if (mPreparingThread != null) {
            // A sentinel with no segment or callback; the thread stops when it reaches it, after
            // every task queued before it.
            PrepareTask task = new PrepareTask(null, null, false, null, true);
            mPrepareTaskQueue.offer(task);
            // The reference is cleared at once; nothing here joins the thread.
            mPreparingThread = null;
        }
        Log.d(TAG, "stopPrepareThread END");
    }

    /**
     * For each cut of the segment, this reuses the slot when its key cut already has one,
     * otherwise loads the cut. It records the segment in the slot's set so that doReleaseSegment
     * frees the slot only when the last segment using it is released. A cut that yields no slot is
     * logged and skipped. An IOException from doLoadCut ends the loop, so the segment is then not
     * added to mLoadedSegmentList.
     */
    final void doPrepareSegment(Segment segment, OESHandlerPool oeshandlerPool) throws IOException {
        Log.d(TAG, "doPrepareSegment");
        for (SegmentItem item : segment.getItemList()) {
            if (item instanceof SegmentCut) {
                Cut cut = ((SegmentCut)item).getCut();
                // A child cut whose media equals its parent's is swapped for the parent, so both
                // load one decoder.
                if (cut.getParent() != null && cut.getMedia().equals(cut.getParent().getMedia())) {
                    cut = cut.getParent();
                }

                Integer slotId = getCutSlotId(cut);
                Log.d(TAG,
                        "doPrepareSegment: checking... "
                        + (cut.getMedia() instanceof MediaAudio ? "Audio" : "Video/Image")
                        + " cut:" + cut);
                if (slotId != EMPTY_SLOT_ID) {
                    // The set compares by identity, so a segment holding two cuts that map to one
                    // parent is recorded once.
                    mSlotSegmentMap.get(slotId).add(segment);
                } else {
                    slotId = doLoadCut(cut, oeshandlerPool, false);
                    if (slotId == EMPTY_SLOT_ID) {
                        Log.e(TAG, "doPrepareSegment: Cannot load cut");
                        continue;
                    }
                    addCutSlotId(cut, slotId);
                    // A new slot starts its own identity set, which the segment is added to right
                    // after.
                    mSlotSegmentMap.put(slotId, Collections.newSetFromMap(
                            new IdentityHashMap<Segment, Boolean>()));
                    mSlotSegmentMap.get(slotId).add(segment);
                }
            }
        }
        mLoadedSegmentList.add(segment);
        Log.d(TAG, "doPrepareSegment End");
    }

    private void addOESHandlerForCut(Cut cut, OESHandler oesHandler) {
        synchronized (mLockOESHandler) {
            mCutOESHandlerMap.put(getKeyCut(cut), oesHandler);
        }
    }

    private void removeOESHandlerForCut(Cut cut) {
        synchronized (mLockOESHandler) {
            mCutOESHandlerMap.remove(getKeyCut(cut));
        }
    }

    /**
     * Returns null for a cut with no mapped handler, such as an audio cut or one never loaded.
     */
    public OESHandler oesHandlerForCut(Cut cut) {
        synchronized (mLockOESHandler) {
            return mCutOESHandlerMap.get(getKeyCut(cut));
        }
    }

    public boolean isCutLoaded(Cut cut) {
        return getCutSlotId(getKeyCut(cut)) != EMPTY_SLOT_ID;
    }

    private void addCutSlotId(Cut cut, Integer slotId) {
        synchronized (mLockSlotId) {
           mCutSlotMap.put(getKeyCut(cut), slotId);
        }
    }

    private void removeCutSlotId(Cut cut){
        synchronized (mLockSlotId){
            mCutSlotMap.remove(getKeyCut(cut));
        }
    }

    public int getCutSlotId(Cut cut) {
        // The lock makes the lookup and the null check one step against concurrent add and remove;
        // no entry gives EMPTY_SLOT_ID.
        synchronized (mLockSlotId) {
           Integer slotId = mCutSlotMap.get(getKeyCut(cut));
           return (slotId == null) ? EMPTY_SLOT_ID : slotId;
        }
    }

    /**
     * Compares media by reference and looks one level up only. For example, parent P with media M
     * and child C with the same M gives key P; a child with an equal but separate media object
     * keeps its own key C.
     */
    private static Cut getKeyCut(Cut cut) {
        Cut keyCut = cut;
        if (keyCut.getParent() != null && keyCut.getMedia() == keyCut.getParent().getMedia()) {
            keyCut = keyCut.getParent();
        }

        return keyCut;

    }

    /**
     * Undoes doPrepareSegment cut by cut. It drops the segment from each slot's set, and when a
     * set empties it releases the MediaManager slot, unmaps the cut and moves its OES handler into
     * task.oesReleaseList. Slots still used by other segments stay loaded.
     */
    final void doReleaseSegment(Segment segment, PrepareTask task) {
        Log.d(TAG, "doReleaseSegment");
        for (SegmentItem item : segment.getItemList()) {
            if (item instanceof SegmentCut) {
                Cut cut = ((SegmentCut)item).getCut();
                Integer slotId = getCutSlotId(cut);
                if (slotId != EMPTY_SLOT_ID) {
                    // Every slot mapped to a cut was given a set in doPrepareSegment, so this
                    // lookup finds one.
                    Set<Segment> segmentSet = mSlotSegmentMap.get(slotId);
                    segmentSet.remove(segment);
                    if (segmentSet.isEmpty()) {
                        Log.d(TAG,
                                "doReleaseSegment: slotID:" + slotId + " "
                                + (cut.getMedia() instanceof MediaAudio ? "Audio " : "Video/Image ")
                                + cut.getMedia().getPath());
                        mMediaManager.release(slotId);
                        removeCutSlotId(cut);
                        mSlotSegmentMap.remove(slotId);
                        // Hand the handler over to the task's release list
                        OESHandler oesHandler = oesHandlerForCut(cut);
                        if (oesHandler != null) {
                            task.oesReleaseList.add(oesHandler);
                        }
                        removeOESHandlerForCut(cut);
                    }
                }
            }
        }
        mLoadedSegmentList.remove(segment);
        Log.d(TAG, "doReleaseSegment End");
    }

    /**
     * First checks that the file exists for audio, video and image media, reporting
     * MEDIA_NOT_FOUND and throwing FileNotFoundException, which is an IOException. Errors from the
     * type loaders are reported to ErrorHandler as IO or unsupported, then rethrown to the prepare
     * thread. simpleMode only reaches the video loader.
     */
    private int doLoadCut(Cut cut, OESHandlerPool oeHandlerPool, boolean simpleMode)
            throws IOException {
        Media media = cut.getMedia();

        if ((media instanceof MediaAudio || media instanceof MediaVideo || media instanceof MediaImage)
                && !(new File(media.getPath()).exists())) {
            FileNotFoundException ex = new FileNotFoundException(media.getPath() + " not found");
            Log.e(TAG, media.getPath() + " not found" + ex);
            ErrorHandler.handle(ErrorHandler.makeErrorDetailInfoWithMedia(
                    ErrorHandler.Error.MEDIA_NOT_FOUND, media.getPath() + " not found", media));
            throw ex;
        }

        try {
            if (media instanceof MediaAudio) {
                return doLoadCutAudio(cut);
            } else if (media instanceof MediaVideo) {
                return doLoadCutVideo(cut, oeHandlerPool, simpleMode);
            } else if (media instanceof MediaImage) {
                return doLoadCutImage(cut, oeHandlerPool);
            }
        } catch (IOException ex) {
            Log.e(TAG, "IOException catched!", ex);
            ErrorHandler
                    .handle(ErrorHandler
                            .makeErrorDetailInfoWithMedia(ErrorHandler.Error.MEDIA_ERROR_IO,
                                    "ResourceCacheManager doLoadCut",
                                    media));
            throw ex;
        } catch (InvalidParameterException ex) {
            Log.e(TAG, "InvalidParameterException catched!", ex);
            ErrorHandler
                    .handle(ErrorHandler
                            .makeErrorDetailInfoWithMedia(ErrorHandler.Error.MEDIA_ERROR_UNSUPPORTED,
                                    "ResourceCacheManager doLoadCut InvalidParameterException!",
                                    media));
            throw ex;
        }
        return -1;
    }

    /**
     * Adds an image slot sized by mMaxImageSize and takes an idle handler in non-simple mode. The
     * handler is mapped before prepare, because the sink looks it up by cut. nextSample then asks
     * for the bitmap, which the sink draws onto the handler's surface before passing it to the
     * listeners.
     */
    private int doLoadCutImage(Cut cut, OESHandlerPool oeHandlerPool) {
        Log.d(TAG, "doLoadCutImage: " + cut.getMedia().getPath());
        int slotId = mMediaManager.addImage(cut.getMedia().getPath(), mMaxImageSize);
        final OESHandler oesHandler = oeHandlerPool.getIdelOESHandler(false);
        oesHandler.setGLRendererListener(new GLRendererObjListener() {
            @Override
            public void onTextureUpdated() {
            }

            @Override
            public void onGLReady() {
            }

            // Wakes any thread waiting on the listener list's monitor when the handler reports a
            // frame.
            @Override
            public void onFrameReady() {
                synchronized (mSampleListenerList) {
                    mSampleListenerList.notify();
                }
            }
        });
        addOESHandlerForCut(cut, oesHandler);
        mMediaManager.prepare(
                slotId,
                new ImageSink() {
                    @Override
                    public void onSampleRead(Bitmap bmp) {
                        // Drawing and listener calls run under the listener list's lock, so
                        // listener changes wait until the frame is delivered.
                        synchronized (mSampleListenerList) {
                            if (bmp != null) {
                                Log.d(TAG,
                                        "onSampleRead bmp resolution: "
                                                + bmp.getWidth() + "x" + bmp.getHeight());
                                // The handler is looked up again through the map, so it is
                                // whichever one is mapped to the key cut when the bitmap arrives.
                                OESHandler oesHandler = oesHandlerForCut(cut);
                                // Texture size and display size are both the bitmap size, and the
                                // whole texture, 0 to 1 on each axis, counts as valid.
                                oesHandler.setTextureSize(bmp.getWidth(), bmp.getHeight(),
                                        bmp.getWidth(), bmp.getHeight(),
                                        new RectF(0.0f, 0.0f, 1.0f, 1.0f));
                                try {
                                    Surface surface = oesHandler.getSurface();
                                    Paint pnt = new Paint();
                                    pnt.setDither(true);
                                    pnt.setAntiAlias(true);
                                    Canvas canvas = surface.lockCanvas(null);
                                    Log.d(TAG, "lockCanvas: " + Integer.toString(canvas.getWidth())
                                            + "x" + Integer.toString(canvas.getHeight()));
                                    // A null source rectangle takes the whole bitmap, and the
                                    // destination covers the whole canvas, so the bitmap is scaled
                                    // to the surface size whatever its aspect ratio.
                                    canvas.drawBitmap(
                                            bmp,
                                            null,
                                            new android.graphics.Rect(0, 0, canvas.getWidth(),
                                                    canvas.getHeight()),
                                            null);
                                    canvas.save();
                                    surface.unlockCanvasAndPost(canvas);
                                    oesHandler.forceOnFrameAvailable();
                                } catch (Throwable ex) {
                                    Log.e(TAG, "", ex);
                                }
                                for (SampleListener sl : mSampleListenerList) {
                                    sl.onSampleRead(cut, oesHandler, bmp);
                                }
                            }
                        }
                    }
                });
        // Starts the first read, which delivers the bitmap to the sink above.
        mMediaManager.nextSample(slotId);
        Log.d(TAG, "doLoadCutImage: END " + cut.getMedia().getPath());

        return slotId;
    }

    /**
     * simpleMode chooses the handler kind, is passed to MediaManager.addVideo and becomes the
     * sink's software-decode flag. The handler is mapped before the slot exists, so the sink's
     * surface is ready when prepare starts decoding.
     */
    private int doLoadCutVideo(Cut cut, OESHandlerPool oeHandlerPool, boolean simpleMode)
            throws IOException {
        Log.d(TAG, "doLoadCutVideo: " + cut.getMedia().getPath());
        final OESHandler oesHandler = oeHandlerPool.getIdelOESHandler(simpleMode);
        addOESHandlerForCut(cut, oesHandler);
        int slotId = mMediaManager.addVideo(cut.getMedia().getPath(), cut.getMarkInTime(),
                cut.getMarkOutTime(), simpleMode);
        try {
            mMediaManager.prepare(slotId,
                    new ResourceSink(cut, oesHandler.getSurface(), oesHandler, simpleMode));
        } catch (Exception ex) {
            // A file that can't be read gives its slot back, which no cut is mapped to. The handler
            // stays mapped: the segment's render objects are still built on it.
            mMediaManager.release(slotId);
            throw ex;
        }

        // Read after prepare. For example, width 1920, height 1088 and display_height 1080 give a
        // 1920x1088 texture shown as 1920x1080, along with the valid rectangle DeviceUtil computes
        // for the decoder mode.
        android.media.MediaFormat format = mMediaManager.getFormat(slotId);
        if (oesHandler != null && format != null && format.containsKey("width")
                && format.containsKey("height")) {
            int videoWidth = format.getInteger("width");
            int videoHeight = format.getInteger("height");
            int displayWidth = videoWidth;
            int displayHeight = videoHeight;

            if (format.containsKey("display_width")) {
                displayWidth = format.getInteger("display_width");
            }
            if (format.containsKey("display_height")) {
                displayHeight = format.getInteger("display_height");
            }

            RectF vtr = DeviceUtil.calculateValidVideoRectangleOfDecoder(
                    simpleMode, videoWidth, videoHeight);
            oesHandler.setTextureSize(videoWidth, videoHeight, displayWidth, displayHeight, vtr);
        }
        Log.d(TAG, "doLoadCutVideo: END " + cut.getMedia().getPath());
        return slotId;
    }

    /**
     * Audio gets no surface or handler: the sink receives nulls and a true software flag, so
     * listeners see a null handler for audio samples.
     */
    private int doLoadCutAudio(Cut cut) throws IOException {
        Log.d(TAG, "doLoadCutAudio: " + cut.getMedia().getPath());
        int slotId = mMediaManager.addAudio(cut.getMedia().getPath(), cut.getMarkInTime(),
                cut.getMarkOutTime());
        try {
            mMediaManager.prepare(slotId, new ResourceSink(cut, null, null, true));
        } catch (Exception ex) {
            // The slot is given back before the exception reaches doLoadCut, so no cut maps to it.
            mMediaManager.release(slotId);
            throw ex;
        }
        Log.d(TAG, "doLoadCutAudio: END " + cut.getMedia().getPath());
        return slotId;
    }

    /**
     * The list's own monitor guards it, and both sinks iterate under it, so adding or removing
     * waits for any delivery in progress.
     */
    public void addSampleListener(SampleListener listener) {
        synchronized (mSampleListenerList) {
            mSampleListenerList.add(listener);
        }
    }

    public void removeSampleListener(SampleListener listener) {
        synchronized (mSampleListenerList) {
            mSampleListenerList.remove(listener);
        }
    }

    public void clearSampleListener() {
        synchronized (mSampleListenerList) {
            mSampleListenerList.clear();
        }
    }

    /**
     * Decoded samples and image bitmaps arrive through separate onSampleRead forms; the boolean
     * results are ignored in this class.
     */
    public interface SampleListener {
        public boolean onSampleRead(Cut cut, OESHandler oes, MediaSample sample,
                boolean simpleMode);

        public boolean onSampleRead(Cut cut, OESHandler oes, Bitmap bmp);

        public boolean onOutputFormatChanged(Cut cut, OESHandler oes, MediaFormat format,
                boolean simpleMode);
    }

    /**
     * Also the monitor that image-frame notifications are sent on.
     */
    final List<SampleListener> mSampleListenerList = new ArrayList<SampleListener>();
    private final MediaManager mMediaManager = MediaManager.getInstance();

    /**
     * Sink handed to MediaManager.prepare for video and audio. It forwards each sample and format
     * change to every listener, tagged with the cut, handler and software flag given at
     * construction.
     */
    class ResourceSink implements MediaSinkBase {
        private final Cut cut;
        private final Surface surface;
        private final OESHandler oesHandler;
        private final boolean useSoftwareDecode;

        public ResourceSink(Cut cut, Surface surface, OESHandler oesHandler,
                boolean useSoftwareDecode) {
            this.cut = cut;
            this.surface = surface;
            this.oesHandler = oesHandler;
            this.useSoftwareDecode = useSoftwareDecode;
        }

        @Override
        public void onSampleRead(MediaSample sample) {
            synchronized (mSampleListenerList) {
                for (SampleListener sl : mSampleListenerList) {
                    sl.onSampleRead(cut, oesHandler, sample, useSoftwareDecode);
                }
            }
        }

        @Override
        public void onOutputFormatChanged(MediaFormat format) {
            synchronized (mSampleListenerList) {
                for (SampleListener sl : mSampleListenerList) {
                    sl.onOutputFormatChanged(cut, oesHandler, format, useSoftwareDecode);
                }
            }
        }

        @Override
        public Surface getDecoderSurface() {
            return this.surface;
        }
    }

    private void debugLog(String message) {
        // DEBUG_LOG is a false constant, so these messages are not logged.
        if (DEBUG_LOG) {
            Log.d(TAG, message);
        }
    }

    public void setMaxImageSize(int maxImageSize) {
        Log.d(TAG, "setMaxImageSize: " + maxImageSize);
        mMaxImageSize = maxImageSize;
    }
}

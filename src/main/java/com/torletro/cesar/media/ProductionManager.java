/*
 * Renders a list of video and audio segments into one encoded output file, doing all the work on a
 * dedicated handler thread. The public start, pause, resume and stop methods only post messages,
 * and HandlerCallback turns each message into a do* method, so state changes run on that thread;
 * renderer callbacks arrive through the video renderer listener. Start prepares the session, the
 * GL video renderer and the audio iterator. A self-reposting PROCESS message then writes one audio
 * buffer per step, renders a 30 fps frame whenever the frame clock has not passed the audio time,
 * and drains the session. A step waits on mBlockObj after requesting a frame and is woken by
 * onRenderDone or by doResume; completion, errors and stop all lead to doRelease.
 */
package com.torletro.cesar.media;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.torletro.cesar.exceptions.DecoderIllegalStateException;
import com.torletro.cesar.exceptions.NoSupportedEncoderException;
import com.torletro.cesar.exceptions.UnknownPrepareAudioException;
import com.torletro.cesar.exceptions.UnknownPrepareVideoException;
import com.torletro.cesar.movie.CutVirtual;
import com.torletro.cesar.movie.Media;
import com.torletro.cesar.movie.MediaImage;
import com.torletro.cesar.movie.MediaVideo;
import com.torletro.cesar.movie.Segment;
import com.torletro.cesar.movie.SegmentParser;
import com.torletro.cesar.renderengine.ErrorHandler;
import com.torletro.cesar.renderengine.ResourceCacheManager;
import com.torletro.cesar.renderengine.VideoIterator;
import com.torletro.cesar.renderengine.audio.AudioBuffer;
import com.torletro.cesar.renderengine.audio.AudioIterator;
import com.torletro.cesar.renderengine.audio.AudioIteratorConfig;
import com.torletro.cesar.util.DeviceUtil;
import com.torletro.media.video.VideoFrameFetcher;
import com.torletro.media.video.VideoFrameFetcherBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProductionManager {
    private static final String TAG = "ProductionManager";
    /**
     * Checked once in doPrepare and again at the start of every doProcess step until end of
     * stream.
     */
    private static final long MINIMUM_FREE_SIZE_BYTES = 100 * 1024 * 1024; // 100 MB
    
    /**
     * Monitor shared by doProcess, which waits on it, and by onRenderDone and doResume, which call
     * notify; a notify with no thread waiting has no effect.
     */
    final Object mBlockObj = new Object();
    /**
     * Created in doPrepare only when a session is requested, and released and nulled by doRelease;
     * pause-release and recovery keep the same session and only release or recover its encoder.
     */
    MediaProductionSession mProductionSession = null;

    /**
     * doPrepare sets PRODUCING, doPause sets PAUSE, release paths set RELEASE and doComplete sets
     * FINISHED; RESUME is set during recovery just before doPrepare replaces it with PRODUCING.
     */
    private ProductionStatus mStatus = ProductionStatus.PRODUCTION_STATUS_NONE;
    private OnEventListener mOnEventListener = null;
    private VideoIterator mVideoIterator = null;
    private AudioIterator mAudioIterator = null;
    /**
     * Written by onInitDone from the renderer and polled by doPrepareVideo, which loops until it
     * turns true.
     */
    boolean mVideoRendererInitDone = false;
    /**
     * Once true, the finally block of doProcess stops reposting PROCESS, and doResume no longer
     * restarts the loop.
     */
    private boolean mTerminated = false;
    /**
     * Set when the audio time reaches the total; together with mTerminated it makes doProcess
     * finish through doComplete(false).
     */
    private boolean mEndOfStream = false;
	
    // PTS
    private int mCurrVideoSegmentIndex = 0;
    /**
     * -1 means no switch is queued; doProcess sets it to the current index plus one when the
     * current segment nears its end, and clears it after the switch.
     */
    private int mNextVideoSegmentIndex = -1;
    private long mCurrVideoSegmentEndTimeUs;
    /**
     * Number of frames requested so far; frame n is stamped n * 1,000,000 / 30 us, so frame 45 is
     * at 1,500,000 us.
     */
    private int mCurrFrameIndex = 0;
    /**
     * Timestamp of the last audio buffer written; it drives segment lead, end of stream and
     * progress.
     */
    private long mPresentationTime = 0;
    
    // Cache snapshot
    private String mProduceFilePath;    
    /**
     * Replaced by the constructor argument, so this default is only used until the constructor
     * finishes.
     */
    private String mCacheDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
    private final String mCacheProductionDirectory = "produce";
    /**
     * Absolute paths of the PNG snapshots written by doPreprocessing; clearCacheFiles deletes them
     * and empties the list.
     */
    private final List<String> mCacheFiles = new ArrayList<String>();
    private final String mCachePrefixFilename = "snapshot-";
    
    private final ResourceCacheManager mResourceCacheManager;
    private final ProductionFormat mProductionFormat;
    /**
     * One frame interval at 30 fps in microseconds: 1,000,000 / 30 = 33,333.33, truncated to
     * 33,333.
     */
    private final long mVideoTimeStamp;
    private final MediaFormat mVideoFormat;
    private final MediaFormat mAudioFormat;
    private final List<Segment> mVideoSegments;
    private final List<Segment> mAudioSegments;
    /**
     * Later of the last video segment end and the last audio segment end; the end-of-stream and
     * progress computations compare the audio time against it.
     */
    private final long mTotalProduceTime;
    private final Handler mHandler;
    
    /// Prepare a little earlier specified by this for smoother
    private final long mLeadPrepareTimeUs;
    
    /**
     * Logging helpers; both debug flags are constant true, so every debug and verbose message is
     * written.
     */
    private static class Logger {
    	private final static boolean DEBUG_LOG = true;
        private final static boolean DEBUG_LOG_RUN = true;
    	private static long startTime;
        
        private Logger() {}

        static void logProduceStart(long startTime) {
            Logger.startTime = startTime;
        }

        /**
         * Elapsed nanoTime divided by 1000 twice gives milliseconds, e.g. 2,500,000,000 ns logs as
         * 2500ms.
         */
        static void logProduceEnd(long endTime) {
            Log.i(TAG, "Total time: " + (endTime - startTime) / 1000 / 1000 + "ms");
        }

        static void debugLog(String msg) {
            if (DEBUG_LOG) Log.d(TAG, msg);
        }

        static void debugLogProcess(String msg) {
        	if (DEBUG_LOG_RUN) Log.v(TAG, msg);
        }
    }
    
    /**
     * Callbacks run on the handler thread: onPrepared after preparation, onProduction with 0 to
     * 100 after each step, and onCompleted only when the end of stream is reached without error.
     */
    public interface OnEventListener {
        void onPrepared();
        void onProduction(int progress);
        void onCompleted();
    }
    
    enum ProductionStatus {
        PRODUCTION_STATUS_NONE,
        PRODUCTION_STATUS_PRODUCING,
        PRODUCTION_STATUS_PAUSE,
        PRODUCTION_STATUS_RESUME,
        PRODUCTION_STATUS_RELEASE,
        PRODUCTION_STATUS_FINISHED
    }
    
    /**
     * Maps each message code to a do* call; PAUSE and RESUME carry their Boolean flag in obj. It
     * returns true when handled. Any Throwable from a do* method is logged and reported to
     * ErrorHandler with a category chosen by exception type, then false is returned; nothing is
     * released here.
     */
    static class HandlerCallback implements Handler.Callback {
        final ProductionManager productionManager;
        
        private final static int START = 0;
        private final static int PROCESS = 1;
        private final static int RESUME = 2;
        private final static int PAUSE = 3;
        private final static int RELEASE = 4;
        
        HandlerCallback(ProductionManager productionManager) {
            this.productionManager = productionManager;
        }
        
        /**
         * The specific catches come before Throwable, so an InterruptedException from doProcess or
         * an IllegalStateException rethrown after drain is reported as an unknown error.
         */
        public boolean handleMessage(Message msg) {
            try {
                switch (msg.what) {
                   case START:
                        this.productionManager.doStart();
                        return true;
                    case PROCESS: 
                        this.productionManager.doProcess();
                        return true;
                    case RESUME: {
                        this.productionManager.doResume((Boolean) msg.obj);
                        return true;
                    }
                    case PAUSE:
                        this.productionManager.doPause((Boolean) msg.obj);
                        return true;
                    case RELEASE:
                        this.productionManager.doRelease();
                        return true;
                    default: {
                        break;
                    }
                }
            } catch (NoSupportedEncoderException e) { 
                Log.w(TAG, "No supported encoder error!", e);
                ErrorHandler.handle(ErrorHandler.makeErrorDetailInfo(
                        ErrorHandler.Error.MEDIA_ERROR_NO_ENCODER,
                        ErrorHandler.Extra.EXTRA_NONE,
                        "No supported encoder error!" + e.toString()));
            } catch (DecoderIllegalStateException e) {
                Log.w(TAG, "Decoder illegal state exception!", e);
                ErrorHandler.handle(ErrorHandler.makeErrorDetailInfo(
                        ErrorHandler.Error.MEDIA_ERROR_DECODER,
                        ErrorHandler.Extra.EXTRA_NONE,
                        "Decoder illegal state exception!" + e.toString()));
            } catch (UnknownPrepareVideoException e) { 
                Log.w(TAG, "UnknownPrepareVideoException!", e);
                ErrorHandler.handle(ErrorHandler.makeErrorDetailInfo(
                        ErrorHandler.Error.MEDIA_ERROR_PREPARE,
                        ErrorHandler.Extra.EXTRA_VIDEO,
                        "UnknownPrepareVideoException!" + e.toString()));
            } catch (UnknownPrepareAudioException e) {
                Log.w(TAG, "UnknownPrepareAudioException!", e);
                ErrorHandler.handle(ErrorHandler.makeErrorDetailInfo(
                        ErrorHandler.Error.MEDIA_ERROR_PREPARE,
                        ErrorHandler.Extra.EXTRA_AUDIO,
                        "UnknownPrepareAudioException!" + e.toString()));
            }
            catch (Throwable e) {
                Log.w(TAG, "Production failed!", e);
                ErrorHandler.handle(ErrorHandler.makeErrorDetailInfo(
                        ErrorHandler.Error.MEDIA_ERROR_UNKNOWN,
                        ErrorHandler.Extra.EXTRA_NONE,
                        "startProduction fail!" + e.toString()));
            }

            return false;
        }
    }
    
    /**
     * Constructor. The format is trimmed to multiples of 16 in place before any format is built,
     * so the caller's object is changed too. Both iterators share one ResourceCacheManager, the
     * segment lists are kept by reference, and a new handler thread is started here.
     */
    public ProductionManager(ProductionFormat productionFormat, List<Segment> videoSegments,
                             List<Segment> audioSegments, String cacheDirectory, long leadPrepareTimeUs) {
        Logger.debugLog("ProductionManager constructor");
        checkProductionFormat(productionFormat);
        
        this.mResourceCacheManager = new ResourceCacheManager();
        mCurrVideoSegmentIndex = 0;
        mNextVideoSegmentIndex = -1;
        mPresentationTime = 0;
        mEndOfStream = false;
        
        AudioIteratorConfig audioConfig = new AudioIteratorConfig();
        audioConfig.outputSampleRate = productionFormat.mSampleRate;
        audioConfig.outputChannelCount = productionFormat.mChannelCount;
        this.mProductionFormat = productionFormat;
        // 1.0 / 30 * 1,000,000 = 33,333.33, cast to 33,333 us.
        this.mVideoTimeStamp = (long) (1.0 / 30 * 1000000);
        this.mVideoFormat = MediaSession.createVideoFormat(
                                MediaFormat.MIMETYPE_VIDEO_AVC,
                                productionFormat.mWidth,
                                productionFormat.mHeight,
                                productionFormat.mBitRateVideo,
                                30,
                                1);
        this.mAudioFormat = MediaSession.createAudioFormat(
                                MediaFormat.MIMETYPE_AUDIO_AAC,
                                productionFormat.mSampleRate,
                                productionFormat.mChannelCount,
                                128000);
        this.mVideoIterator = new VideoIterator(false, true, mResourceCacheManager);
        this.mAudioIterator = new AudioIterator(audioConfig, mResourceCacheManager);
        
        this.mVideoSegments = videoSegments;
        this.mAudioSegments = audioSegments;
        
        long totalVideoTime = 0;
        // An empty list leaves the time at 0; the last segment is taken as the one ending latest.
        if (mVideoSegments.size() > 0) {
        	Segment seg = mVideoSegments.get(mVideoSegments.size() - 1);
            totalVideoTime = seg.getEndTime();
        }
        
        long totalAudioTime = 0;
        if (mAudioSegments.size() > 0) {
            Segment seg = mAudioSegments.get(mAudioSegments.size() - 1);
            totalAudioTime = seg.getEndTime();
        }
        // E.g. video ending at 12,000,000 us and audio at 10,000,000 us give a total of 12,000,000
        // us.
        this.mTotalProduceTime = (totalVideoTime > totalAudioTime) ? totalVideoTime : totalAudioTime;
        
        final HandlerThread handlerThread = new HandlerThread("handlerCallback");
        handlerThread.start();
        // The callback is bound to this looper, so every do* method runs on the new thread in
        // posting order.
        this.mHandler = new Handler(handlerThread.getLooper(), new HandlerCallback(this));

        Logger.debugLog("setCacheDirectory: " + cacheDirectory);
        this.mCacheDirectory = cacheDirectory;
        
        Logger.debugLog("setLeadPrepareTimeUs");
        this.mLeadPrepareTimeUs = leadPrepareTimeUs;
        
        Logger.debugLog("ProductionManager constructor end");
    }

    /**
     * Called by doStart with all flags true and by recovery with only video. If the disk check
     * fails, mTerminated is already true and no session is created; doStart still posts PROCESS,
     * and that step fails the same check and completes with error.
     */
    private void doPrepare(boolean prepareSession, boolean prepareVideo, boolean prepareAudio) {
    	Logger.debugLog("doPrepare");
        Logger.logProduceStart(System.nanoTime());
    	this.mTerminated = false;
        this.mStatus = ProductionStatus.PRODUCTION_STATUS_PRODUCING;
        this.mNextVideoSegmentIndex = -1;
    	
        File file = new File(mProductionFormat.mOutputPath);
        // Directory of the output file, cut at the last separator, e.g. /a/b/out.mp4 gives /a/b;
        // the disk checks measure free space there.
        this.mProduceFilePath = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(File.separator));
        if (!checkDiskSpace(this.mProduceFilePath)) 
        	return;
        
        // Runs before video preparation, so cuts that held video already point at PNG snapshots
        // when the renderer starts.
        this.doPreprocessing();
        
        if (prepareSession) {
            // Any failure while creating the session is wrapped, so HandlerCallback reports it as
            // a missing encoder.
            try {
                this.mProductionSession = MediaSession.createProductionSession(mProductionFormat.mOutputPath,
                        this.mVideoTimeStamp, this.mVideoFormat, this.mAudioFormat);
            } catch (Throwable e) {
                throw new NoSupportedEncoderException(e);
            }
        }
        
        if (prepareVideo) {
        	// IllegalStateException becomes a decoder state error; anything else becomes a prepare
        	// error for that track.
        	try {
        		this.doPrepareVideo();
            } catch (IllegalStateException e) {
            	throw new DecoderIllegalStateException(e);
            } catch (Throwable e1) {
            	throw new UnknownPrepareVideoException(e1);
            }
        }

        if (prepareAudio) {
        	try {
        		this.doPrepareAudio();
            } catch (IllegalStateException e) {
            	throw new DecoderIllegalStateException(e);
            } catch (Throwable e2) {
                throw new UnknownPrepareAudioException(e2);
            }
        }

        // Starts whichever session exists; on recovery this is the session created on the first
        // run.
        this.mProductionSession.start();
        // Points the renderer at the current segment: segment 0 on the first run, and the segment
        // in progress on recovery.
        this.mVideoIterator.resetSegment(this.mVideoSegments.get(this.mCurrVideoSegmentIndex)); 

        if (mOnEventListener != null && mTerminated == false) {
            this.mOnEventListener.onPrepared();
        }
        Logger.debugLog("doPrepare end");
    }
    
    /**
     * doStopProcessing sets mTerminated, so no further step is posted. Snapshot files are deleted,
     * both iterators are stopped, and the session is released. All three references end up null.
     */
    final void doRelease() {
    	Logger.debugLog("doRelease");

        doStopProcessing();
        this.clearCacheFiles();
        
        if (this.mAudioIterator != null) {
        	this.mAudioIterator.stop();
        }
        this.mAudioIterator = null;
        
        if (this.mVideoIterator != null) {
        	this.mVideoIterator.stop();
        }
        this.mVideoIterator = null;
        
        if (this.mProductionSession != null) {
        	this.mProductionSession.release();
        }
        this.mProductionSession = null;

        mStatus = ProductionStatus.PRODUCTION_STATUS_RELEASE;
        Logger.debugLog("doRelease end");
    }
    
    private void doComplete(boolean error) {
        Logger.debugLog("doComplete");

        // status update
        if (mStatus != ProductionStatus.PRODUCTION_STATUS_RELEASE) {
            // Only a production not yet released is released here and marked FINISHED; one that is
            // already released keeps status RELEASE.
            doRelease();
            mStatus = ProductionStatus.PRODUCTION_STATUS_FINISHED;
            mCurrFrameIndex = 0;
        }

        // error notification
        if (error) {
            Log.w(TAG, "errorHappens... deleting file...");
            // On error the partly written output file is removed along with the snapshots.
            File file = new File(mProductionFormat.mOutputPath);
            if (file.exists()) {
                file.delete();
            }
            this.clearCacheFiles();
        }

        // event notification
        if (mOnEventListener != null && mEndOfStream && !error) {
            // Reports success only for a real end of stream; a stop or a disk failure ends without
            // onCompleted.
            Logger.logProduceEnd(System.nanoTime());
            mOnEventListener.onCompleted();
            clearCacheFiles();
        }
        Logger.debugLog("doComplete end");
    }

    /**
     * Only a PRODUCING run becomes PAUSE and loses its queued step. With release true, the
     * renderer and encoder are torn down for any status except FINISHED, which returns at once.
     */
    final void doPause(boolean release) {
    	Logger.debugLog("doPause");
        if (mStatus != ProductionStatus.PRODUCTION_STATUS_FINISHED) {
            if (mStatus == ProductionStatus.PRODUCTION_STATUS_PRODUCING) {
            	mStatus = ProductionStatus.PRODUCTION_STATUS_PAUSE;
            	mHandler.removeMessages(HandlerCallback.PROCESS);
            }
            if (release) {
            	doPauseReleaseProduction();
            }
        } else {
        	return;
        }
        Logger.debugLog("doPause end");
    }

    /**
     * If the run is not producing, doResume(false) notifies mBlockObj; with mTerminated now set,
     * it cannot post PROCESS again.
     */
    private void doStopProcessing() {
    	Logger.debugLog("doStopProcessing");
    	this.mTerminated = true;
    	if (mStatus != ProductionStatus.PRODUCTION_STATUS_PRODUCING) {
    		doResume(false);
    	}
    	Logger.debugLog("doStopProcessing end");
    }
    
    /**
     * Preparation runs first on this thread, so the first PROCESS step sees the prepared session
     * and iterators.
     */
    final void doStart() {
    	Logger.debugLog("doStart");
    	this.doPrepare(true, true, true);
    	mHandler.sendEmptyMessage(HandlerCallback.PROCESS);
    	Logger.debugLog("doStart end");
    }

    /**
     * PAUSE with recover false posts PROCESS and returns to PRODUCING. A RELEASE status is left
     * unchanged, and then recover true rebuilds the encoder and renderer through
     * doResumeRecoverProduction. Every non-finished call notifies mBlockObj.
     */
    final void doResume(boolean recoverIfPossible) {
    	Logger.debugLog("doResume");
    	if (mStatus != ProductionStatus.PRODUCTION_STATUS_FINISHED) {
    		if (mStatus != ProductionStatus.PRODUCTION_STATUS_RELEASE) {
    			if (mStatus == ProductionStatus.PRODUCTION_STATUS_PAUSE && !mTerminated && !recoverIfPossible) {
    				mHandler.sendEmptyMessage(HandlerCallback.PROCESS);
    			}
    			mStatus = ProductionStatus.PRODUCTION_STATUS_PRODUCING;
    		}
        	synchronized(mBlockObj) {
            	mBlockObj.notify();
            }
        	if (recoverIfPossible) {
        		doResumeRecoverProduction();
        	}
    	} else {
    		return;
    	}    	
    	Logger.debugLog("doResume end");
    }

    /**
     * One production step: it writes an audio buffer, requests at most one video frame and waits
     * until rendering finishes, drains the session, and reports progress. The finally block either
     * completes the run or posts the next step, so the loop continues as long as mTerminated stays
     * false.
     */
    final void doProcess() throws InterruptedException {
    	Logger.debugLogProcess("doProcess");
    	
        try {
            // After end of stream the free-space check is skipped so the final drain and
            // completion can still run.
            if (mEndOfStream || checkDiskSpace(this.mProduceFilePath)){
            	// ok, do nothing
            } else {
            	doComplete(true);
            	return;
            }
            
            if (mTerminated) return;
                        
            // E.g. with a segment ending at 5,000,000 us, a lead of 500,000 us and audio at
            // 4,600,000 us, 400,000 <= 500,000 queues the next segment.
            if (mVideoSegments.size() > mCurrVideoSegmentIndex + 1 && mNextVideoSegmentIndex < 0) {
                Segment seg = mVideoSegments.get(mCurrVideoSegmentIndex);
                /// Prepare a little earlier than actual time specified by mLeadPrepareTimeUs for smoother.
                if (seg.getEndTime() - mPresentationTime <= mLeadPrepareTimeUs)
                    mNextVideoSegmentIndex = mCurrVideoSegmentIndex + 1;
                // This is updated only while no switch is queued, so it keeps the end of the
                // segment that is being left.
                mCurrVideoSegmentEndTimeUs = seg.getEndTime();
            }
                
            // Audio sets the pace: each step consumes exactly one buffer, and its timestamp
            // decides whether a frame is due.
            AudioBuffer output = this.mAudioIterator.getAudioBuffer();       
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, output.mSize, output.mPresentationTimeUs, output.mFlags);
            this.mProductionSession.writeAudioSampleData(output.mBuffer, info);
            
            mPresentationTime = output.mPresentationTimeUs;            
            // Frame clock from the frame count, e.g. frame 2 is 66,666 us.
            long videoTime = 1000000L * mCurrFrameIndex / 30;
            
            // The switch waits for the frame clock, not the audio, to reach the segment end; with
            // an end at 5,000,000 us this is frame 150.
            if (mNextVideoSegmentIndex > 0 && videoTime >= mCurrVideoSegmentEndTimeUs) {
                this.mVideoIterator.resetSegment(mVideoSegments.get(mNextVideoSegmentIndex));
                mCurrVideoSegmentIndex = mNextVideoSegmentIndex;
                mNextVideoSegmentIndex = -1;
            }

            Logger.debugLog("Video/Audio/Total production time: " +
                    videoTime + "/" +
                    mPresentationTime + "/" +
                    mTotalProduceTime);

            // A frame is rendered only if its time is not past the audio time, and at most one per
            // step. E.g. audio at 64,000 us with frame 2 at 66,666 us renders nothing this step.
            if (videoTime <= output.mPresentationTimeUs) {
                mCurrFrameIndex++;
                synchronized(mBlockObj) {
                    mVideoIterator.setPresentationTime(videoTime);
                    mVideoIterator.prepareNext(videoTime, false, false, false);
                    mVideoIterator.next(videoTime);
                    Logger.debugLogProcess("waiting... VideoIterator::next");
                    // Blocks the handler thread until onRenderDone or doResume calls notify.
                    mBlockObj.wait();
                }
            }
            
            // E.g. audio at 12,010,000 us against a total of 12,000,000 us ends the stream on this
            // step.
            if (mPresentationTime >= mTotalProduceTime) {
                Logger.debugLog("EndOfStream");
                mEndOfStream = true;
                mTerminated = true;
            }            
            try {
                // On IllegalStateException the production is released before the exception reaches
                // HandlerCallback.
                this.mProductionSession.drain((long) videoTime, mPresentationTime, mEndOfStream);
            } catch (IllegalStateException e) {
            	doRelease();
                throw e;
            }
            
            // Blocks when the status changed during this step, until a doResume or onRenderDone
            // notify.
            if (mStatus != ProductionStatus.PRODUCTION_STATUS_PRODUCING) {
                synchronized (mBlockObj) {
                	Logger.debugLogProcess("waiting... ProductionSession::drain");
                    mBlockObj.wait();
                }
            }
            
                
            if (mOnEventListener != null) {
                // Percent from audio time over total time: 3000000 of 12000000 us gives 25; the
                // last audio buffer may end past the total, which is still 100. A zero total time
                // divides by zero in float and casts to an undefined-looking int, so callers
                // should not pass empty segment lists.
                int progress = Math.min(100, (int) (1f * mPresentationTime / mTotalProduceTime * 100f));
                mOnEventListener.onProduction(progress);
            }
        } finally {
            // End of stream completes normally; a plain stop only halts, and otherwise the next
            // step is queued behind any pending messages.
            if (mEndOfStream && mTerminated) {
            	doComplete(false);
            } else if (!mTerminated) {
                mHandler.sendEmptyMessage(HandlerCallback.PROCESS);
            }
            Logger.debugLogProcess("doProcess end");
        }
    }

    /**
     * Rounds width and height down to multiples of 16 in the given object, e.g. 1080 becomes 1072
     * because 1080 % 16 is 8, while 1920 stays 1920.
     */
    private void checkProductionFormat(ProductionFormat productionFormat) {
    	Log.d(TAG, "checkProductionFormat: GLVendorEncoder16Limitation: before: " + productionFormat);
    	if (productionFormat.mWidth % 16 > 0) productionFormat.mWidth -= productionFormat.mWidth % 16;
    	if (productionFormat.mHeight % 16 > 0) productionFormat.mHeight -= productionFormat.mHeight % 16;
    	Log.d(TAG, "checkProductionFormat: GLVendorEncoder16Limitation: after: " + productionFormat);
    }
    
	/*
	 * @param path - The file system path to check for available free size
	 * @return true - there is at least MINIMUM_FREE_SIZE_BYTES (100 MB) free size.
	 *         false - there is less than MINIMUM_FREE_SIZE_BYTES free size.
	 */
	private boolean checkDiskSpace(String path) {
		// Below the limit, STORAGE_FULL is reported and mTerminated is set, which also stops the
		// PROCESS loop.
		long freeSize = DeviceUtil.getFreeSpaceBytes(path);
        Logger.debugLogProcess("freeSize: " + path + " " + freeSize + " bytes");
        if (freeSize < MINIMUM_FREE_SIZE_BYTES) {
            final String CALLER = "Producing fail!";        
            ErrorHandler.handle(ErrorHandler.makeErrorDetailInfo(
                                ErrorHandler.Error.STORAGE_FULL, 
                                ErrorHandler.Extra.EXTRA_NONE, 
                                CALLER));
            mTerminated = true;
            return false;
        }
		return true;
    }
    
    /**
     * Each cut whose media is a video gets one snapshot PNG of its frame, and the cut's media is
     * swapped for an image at that path. Running it again rebuilds the list from the cuts.
     */
    private void doPreprocessing() {
        Logger.debugLog("doPreprocessing");
        
        this.mCacheFiles.clear();
        List<CutVirtual> cutVList = SegmentParser.getAllCutVirtual(this.mVideoSegments);
        for (CutVirtual cutV : cutVList) {
            if (cutV.getMedia() instanceof MediaVideo) {
                // The index comes from the list size, giving snapshot-0, snapshot-1 and so on.
                String fileName = mCachePrefixFilename + this.mCacheFiles.size();
                String video = getVideoFrame(fileName, cutV.getMedia().getPath(),
                		cutV.getFrameTimeUs(), cutV.getMarkInTime());
                this.mCacheFiles.add(video);
                
                Media media = new MediaImage();
                media.setPath(video);
                cutV.setMedia(media);
            }
        }
        
        Logger.debugLog("doPreprocessing end");
    }
    
    /**
     * Writes the frame nearest timeUs as a PNG in the produce folder and returns its path;
     * duration is only logged. IO failures become RuntimeException, and the fetcher is released in
     * every case.
     */
    private String getVideoFrame(String fileName, String videoPath, long timeUs, long duration) {
        String outPath;
        Bitmap img1;
        
        // Gives <cache>/produce/<name>.png; mkdirs creates the folder when it does not exist.
        outPath = this.mCacheDirectory + '/' + this.mCacheProductionDirectory + '/';
        outPath = outPath + fileName + ".png";
        File file = new File(outPath);
        file.getParentFile().mkdirs();

        Logger.debugLog("getVideoFrame: " + videoPath + " " + outPath + " " + timeUs + " " + duration);

        VideoFrameFetcherBuilder fetcher = new VideoFrameFetcherBuilder(videoPath);
        VideoFrameFetcher fetcher1 = fetcher.build();
        try {
            fetcher1.setMaxSize(0);
            img1 = fetcher1.getFrameAtTime(
            	timeUs,
                VideoFrameFetcher.SeekTo.CLOSEST);
            FileOutputStream out = new FileOutputStream(new File(outPath));
            // PNG is lossless, so the quality argument has no effect on the result.
            img1.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            fetcher1.release();
        }
        return outPath;
    }

    /**
     * Renderer callbacks: init sets the flag polled by doPrepareVideo, render-done wakes the
     * waiting step, and each swapped buffer is sent to the encoder.
     */
    private final VideoIterator.VideoRendererListener.Base mVideoRendererListener = new VideoIterator.VideoRendererListener.Base() {
        @Override
        public void onInitDone() {
            Logger.debugLog("onInitDone");
            mVideoRendererInitDone = true;
        }

        @Override
        public void onRenderDone() {
            Logger.debugLogProcess("onRenderDone");
            synchronized(mBlockObj) {
                mBlockObj.notify();
            }

        }

        @Override
        public void onSwapBuffers(int width, int height, long presentationTimeUs) {
            // Negative timestamps are skipped and not encoded.
            if (presentationTimeUs >= 0) {
                Logger.debugLogProcess("onSwapBuffers: presentationTimeUs:" + presentationTimeUs);
                mProductionSession.encodeCurrentFrameBuffer(width, height, presentationTimeUs);
            }
        }
    };

    /**
     * The session must already exist, because its input surface becomes the render target. Setup
     * ends only after onInitDone has been received.
     */
    private void doPrepareVideo() {
        mVideoRendererInitDone = false;
        this.mVideoIterator.setVideoRendererListener(this.mVideoRendererListener);
        this.mVideoIterator.setViewSize(this.mProductionFormat.mWidth, this.mProductionFormat.mHeight);
        this.mVideoIterator.setSurface(null, mProductionSession.getInputSurface());
        this.mVideoIterator.EnablePresentationTime(true);
        this.mVideoIterator.startGLRender();
        // Polls every 10 ms; an interrupt is printed and the loop keeps waiting.
        while (!mVideoRendererInitDone) {
            // waiting for initialization of GLES thread...
        	try {
        	    Log.w(TAG, "doPrepareVideo: Video renderer does not initialize correctly... waiting...");
        		Thread.sleep(10);
            } catch (InterruptedException e) {
            	e.printStackTrace();
            }
        }
    }
    
    private void doPrepareAudio() {
        this.mAudioIterator.start();
        // The duration comes from the video segments only and can be shorter than
        // mTotalProduceTime when the audio runs longer.
        this.mAudioIterator.setSegments(this.mAudioSegments, getDuration());
        this.mAudioIterator.seekTo(0);
        this.mAudioIterator.startProduction();
    }
    
    private long getDuration() {
        long duration = 0;
        if (this.mVideoSegments.size() > 0) {
            Segment seg = this.mVideoSegments.get(this.mVideoSegments.size() - 1);
            duration = seg.getEndTime();
        }
        return duration;
    }

    public void start() {
    	mHandler.sendEmptyMessage(HandlerCallback.START);
    }
    
    public void pause(boolean release) {
        // Queued steps are removed first, so none of them runs before the pause is handled.
        mHandler.removeMessages(HandlerCallback.PROCESS);
    	Message msg = mHandler.obtainMessage();
    	msg.what = HandlerCallback.PAUSE;
    	// Autoboxed to Boolean; HandlerCallback casts it back.
    	msg.obj = release;
    	mHandler.sendMessage(msg);
    }
    
    public void resume(boolean recover) {
    	Message msg = mHandler.obtainMessage();
        msg.what = HandlerCallback.RESUME;
        msg.obj = recover;
        mHandler.sendMessage(msg);
    }
    
    public void stop() {
        mHandler.removeMessages(HandlerCallback.PROCESS);
        // Queued steps are removed so that release follows the current step directly.
        mHandler.sendEmptyMessage(HandlerCallback.RELEASE);
    }
    
    public void setOnEventCallbackListener(OnEventListener listener) {
        this.mOnEventListener = listener;
    }

    /**
     * A file that fails to delete is skipped silently; the list is cleared anyway.
     */
    private void clearCacheFiles() {
        for (String file : this.mCacheFiles) {
            File f = new File(file);
            if (f.delete()) {
                Logger.debugLog("clearCacheFiles: deleted: " + file);
            }
        }
        this.mCacheFiles.clear();
    }
    
    /**
     * Marks the run RELEASE and drops the renderer and the encoder but keeps the session, which
     * doResumeRecoverProduction needs.
     */
    private void doPauseReleaseProduction() {
    	Logger.debugLog("doPauseReleaseProduction");
    	mStatus = ProductionStatus.PRODUCTION_STATUS_RELEASE;
    	
    	if (mVideoIterator != null)
    		this.mVideoIterator.stop();
    	this.mVideoIterator = null;

        if (this.mProductionSession != null) {
        	mProductionSession.releaseEncoder(true, false);
        }
        
        doStopProcessing();
        Logger.debugLog("doPauseReleaseProduction end");
    }
    
    /**
     * Needs the session kept by a pause-release. The encoder is rebuilt first; then the frame
     * count is restored from the muxer time and a fresh renderer is prepared, resuming the segment
     * that was in progress.
     */
    private void doResumeRecoverProduction() {
    	Logger.debugLog("doResumeRecoverProduction");
    	
    	if (mProductionSession == null) {
    	    Log.w(TAG, "mProductionSession has been released !");
    	    return;
    	}
    	
    	/// Recover Production    	
    	try {
			this.mProductionSession.recoverEncoder(this.mVideoFormat, null);
		} catch (IOException e) {
			Log.e(TAG, "recoverEncoder fail!" + e);
        	ErrorHandler.handle(ErrorHandler.makeErrorDetailInfo(
                    ErrorHandler.Error.MEDIA_ERROR_IO,
                    ErrorHandler.Extra.EXTRA_NONE,
                    "recoverEncoder fail!"));
        	return;
		}
    	
        // Next frame after the last muxed one, e.g. 1,000,000 / 33,333 = 30, plus 1 gives 31,
        // stamped 1,033,333 us.
        mCurrFrameIndex = (int) (mProductionSession.getMuxerVideoTimeUs() / this.mVideoTimeStamp) + 1;
    	this.mVideoIterator = new VideoIterator(false, true, mResourceCacheManager);            
        
        /// Resume production
        mStatus = ProductionStatus.PRODUCTION_STATUS_RESUME;
        // Rerunning preparation also rebuilds the snapshots and restarts the existing session
        // before the loop resumes.
        doPrepare(false, true, false);
        mHandler.sendEmptyMessage(HandlerCallback.PROCESS);
        Logger.debugLog("doResumeRecoverProduction");
    }
}

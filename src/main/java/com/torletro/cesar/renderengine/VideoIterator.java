/*
 * Drives segment-by-segment GL rendering of a movie. It compiles a segment's cuts into renderer
 * objects, hands them to the GL renderer thread, and preloads the following segment so that
 * switching to it costs little. Frame data arrives asynchronously from the resource cache through
 * the sample listener, which queues buffer updates onto the GL thread and marks cuts as no longer
 * preparing. next() blocks on the shared RenderState monitor until the renderer's onRenderDone
 * callback sets it back to IDLE. Current and next segment data live in mCurrData and mNextData.
 * The next-data monitor lets nextSegment() wait for a preload that is still in flight, and the
 * release monitor lets synchronous releases wait for GL cleanup.
 */
package com.torletro.cesar.renderengine;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.torletro.cesar.glfx.OESHandler;
import com.torletro.cesar.glfx.OESHandlerPool;
import com.torletro.cesar.glrenderer.GLRenderer;
import com.torletro.cesar.glrenderer.GLRenderer20;
import com.torletro.cesar.glrenderer.GLRendererBase;
import com.torletro.cesar.glrenderer.GLRendererBase.GLRendererListener;
import com.torletro.cesar.glrenderer.GLRendererBase.RenderMode;
import com.torletro.cesar.media.MediaSample;
import com.torletro.cesar.movie.Cut;
import com.torletro.cesar.movie.Media;
import com.torletro.cesar.movie.MediaVideo;
import com.torletro.cesar.movie.Segment;
import com.torletro.cesar.movie.SegmentCut;
import com.torletro.cesar.movie.SegmentItem;
import com.torletro.cesar.renderengine.ResourceCacheManager.PrepareTask;
import com.torletro.cesar.renderengine.ResourceCacheManager.ResourceTaskCallback;
import com.torletro.cesar.util.MediaUtil;

import java.util.ArrayList;
import java.util.List;

/** 
 * {@code VideoIterator} renders segments and prepares the cuts of the next segment ahead of time. 
 * It needs to call the following functions in sequence 
 * <pre>{@code 
 * 1.setSurface() 
 * 2.startGLRender() 
 * 3.resetSegment() 
 * 4.next() // seek
 * 5.prepareNext() // prepare the data you need for next time ...
 * 6.next()
 * 7.prepareNext()
 * 8.next()
 * 9.prepareNext()
 * 10.next()...
 * for seek action....
 * 11.seekToSegment()
 * 12.next()
 * 13.out while(true) loop
 * stop()
 * }</pre>
 * 
 */
public class VideoIterator {

	/**
	 * Below API 18 the GLES 2.0 renderer is forced regardless of the constructor flag.
	 */
	private static final boolean ALWAYS_GLES20 = Build.VERSION.SDK_INT < 18;

	private static final String TAG = "VideoIterator";
	private static final boolean DEBUG_LOG = true;
	private static final boolean DEBUG_LOG_RUN = false;
	
	/**
	 * Size of the OES handler pool shared by the renderer and the resource cache.
	 */
	private static final int OES_COUNT = 4;
	/**
	 * Selects GLRenderer20 or GLRenderer and decides which surface type setSurface forwards.
	 */
	private final boolean mIsOpenGLES20;
	private VideoComposer mVideoComposer = null;	
	ResourceCacheManager mResourceCacheManager = null;
	/**
	 * Handshake monitor: next() sets RENDER and waits until the render-done callback sets IDLE and
	 * notifies.
	 */
	RenderState mRenderState = new RenderState(this);
	VideoRendererListener mVideoRendererListener = null;
	GLRendererBase mGLRenderer = null;
	private OESHandlerPool mOESHandlerPool = null;
	
	/**
	 * Data of the segment currently bound to the renderer; it is replaced by resetSegment or
	 * nextSegment and nulled by releaseDataResource.
	 */
	VideoData mCurrData = null;
	/**
	 * Preloaded data for the upcoming segment, set by setNextData from the preload callback and
	 * consumed by nextSegment.
	 */
	private VideoData mNextData = null;
	/**
	 * Set when a preload fails, so that getNextData stops waiting and nextSegment refuses to
	 * advance; cleared when a new preload starts.
	 */
	boolean mNextSegmentLoadFailed = false;
	/**
	 * Segment whose preload last completed; setNextSegment ignores a repeat request for it, and
	 * resetSegment clears it so that the next request loads again.
	 */
	Segment mNextSegment = null;
	/**
	 * Guards the assignment of mNextData and wakes threads waiting in getNextData.
	 */
	private final Object mNextDataLock = new Object();
	/**
	 * Lets a synchronous releaseData block until the cache's release callback has finished GL
	 * cleanup.
	 */
	final Object mReleaseLock = new Object();

	public interface VideoRendererListener {
		
		/**
		 * Empty defaults, so listeners override only the callbacks they need.
		 */
		public abstract class Base implements VideoRendererListener {
			@Override
			public void onSwapBuffers(int frameNumber, int renderFrameCount, long time) {
			}
			@Override
			public void onInitDone() {
			}
			@Override
			public void onRenderDone() {
			}		
		}
		
		void onSwapBuffers(int frameNumber, int renderFrameCount, long encodeTime);

		void onInitDone();
		void onRenderDone();
		
	}
	
	/**
	 * Receives decoded samples and format changes from the resource cache; any GL work is queued
	 * onto the renderer thread instead of running on the caller's thread.
	 */
	private ResourceCacheManager.SampleListener mSampleListener = new ResourceCacheManager.SampleListener() {
        // Marks a cut's frame as delivered, which lets the synchronous wait in prepareNext end.
        private void removeCutFromPrepare(Cut cut) {
            if (mCurrData != null)
                mCurrData.removeFromPreparingCutList(cut);
        }

		@Override
		public boolean onSampleRead(Cut cut, final OESHandler handler, final MediaSample sample, boolean isSeek) {
			// Only video cuts carry a media buffer to upload; other media just clear their pending
			// mark.
			if (cut.getMedia() instanceof MediaVideo) {
				// The buffer upload is queued so that it runs on the GL thread; handler and sample
				// are captured as finals for the runnable.
				mGLRenderer.queueEvent(new Runnable() {
					@Override
					public void run() {
						handler.setMediaBufferGL(sample.buffer);
					}
				},false);
			}
            removeCutFromPrepare(cut);
			return true;
		}
		@Override
		public boolean onSampleRead(Cut cut, OESHandler handler, Bitmap bmp) {
            removeCutFromPrepare(cut);
			return true;
		}
		@Override
		public boolean onOutputFormatChanged(Cut cut, final OESHandler handler, MediaFormat mediaFormat, boolean isSeek) {
			// Returns true only for video cuts, whose new width, height and color format are
			// queued to the handler on the GL thread.
			boolean result = false;
			if (cut.getMedia() instanceof MediaVideo) {
				result =true;
				// The values are read now, on the calling thread, so the queued runnable never
				// reads the MediaFormat later.
				final int width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
				final int height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
				final int colorFormat = mediaFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
				mGLRenderer.queueEvent(new Runnable() {
					@Override
					public void run() {
						handler.setBufferChangedGL(width, height, colorFormat);
					}
				},false);
			}				
			return result;
		}
		
	};

	/**
	 * Constructor of VideoIterator
	 * @param isApiLevel18 Whether to use the OpenGL ES 2.0 renderer. Below API level 18 it is always used.
	 * @param isProduction Indicate for production. If {@code true}, the GLES 2.0 output is upside down and no fixed render size is set.
	 * @param resourceCacheManager The {@code resourceCacheManager} to hold all cached data
	 */
	public VideoIterator(boolean isApiLevel18, boolean isProduction, ResourceCacheManager resourceCacheManager) {
		super();
		debugLog("VideoIterator: isOpenGLES20:" + isApiLevel18 + " isProduction:" + isProduction);
		// For example, on API 17 the GLES 2.0 path is taken even when isApiLevel18 is false.
		mIsOpenGLES20 = ALWAYS_GLES20 || isApiLevel18;
		// The pool must exist before initRenderer runs, because that method passes it to the
		// renderer constructor.
		mOESHandlerPool = new OESHandlerPool(OES_COUNT);
		initRenderer(isProduction);
		mResourceCacheManager = resourceCacheManager;
		// From here on, samples for any loaded segment are routed to this instance until stop
		// removes the listener.
		mResourceCacheManager.addSampleListener(mSampleListener);
        mVideoComposer = new VideoComposer();
	}
	
	private void initRenderer(boolean isProduction) {
		if (mIsOpenGLES20) {
			mGLRenderer = new GLRenderer20(mOESHandlerPool);
			// Only production output is flipped; otherwise the renderer's default orientation is
			// kept.
			if (isProduction)
				mGLRenderer.setUpsideDown(isProduction);
		} else
			mGLRenderer = new GLRenderer(mOESHandlerPool);
		if (!isProduction)
			mGLRenderer.setRenderSize(1280, 720);
		mGLRenderer.setGLRenderEngineListener(new GLRendererListener() {
			@Override
			public void onInitDone() {
				debugLog("onInitDone");
				// Runs once the GL side reports its init done; the cache's image size is capped at
				// 2048.
				mResourceCacheManager.setMaxImageSize(2048);
				if (mVideoRendererListener!=null)
					mVideoRendererListener.onInitDone();
			}
			@Override
			public void onRenderDone(long time) {
				debugLogRun("onRenderDone: " + time + "ms");
				// A completion that arrives when no render is pending is ignored, so neither a
				// waiter nor the listener is told about it.
				synchronized (mRenderState) {
					if (!mRenderState.state.equals(RenderStateValue.RENDER))
						return;
					mRenderState.state = RenderStateValue.IDLE;
					// The state is set to IDLE before notify, so the loop in next() sees IDLE and
					// returns.
					mRenderState.notify();
				}
                if (mVideoRendererListener!=null)
                    mVideoRendererListener.onRenderDone();
			}
			@Override
			public void onSwapBuffers(int frameNumber, int renderFrameCount, long time) {
				if (mVideoRendererListener!=null)
					mVideoRendererListener.onSwapBuffers(frameNumber, renderFrameCount, time);
			}
		});
		// ON_DEMAND means a frame is drawn only when next() calls requestRender.
		mGLRenderer.setRenderMode(RenderMode.ON_DEMAND);					
	}

	/* Debug functions */
	final void debugLog(String txt) {
		// DEBUG_LOG is true, so these logs are active; debugLogRun's flag is false, which silences
		// the per-frame logs.
		if (DEBUG_LOG)
			Log.d(TAG,txt);		
	}	
	private void debugLogV(String txt) {
		if (DEBUG_LOG)
			Log.v(TAG,txt);		
	}
	final void debugLogRun(String txt) {
		if (DEBUG_LOG_RUN)
			Log.d(TAG,txt);
	}
	
	/**
	 * Set the PresentationTime on the renderer.
	 * @param time The preferred PresentationTime
	 */
	public void setPresentationTime(long time) {
		mGLRenderer.setPresentationTime(time);
	}
	/**
	 * Enable PresentationTime or not.
	 * @param enable whether the renderer uses the value of setPresentationTime(..)
	 */
    public void EnablePresentationTime(boolean enable) {
        mGLRenderer.EnablePresentationTime(enable);
    }
	/**
	 * Set the view size of the renderer and the composer
	 */
	public void setViewSize(int width, int height) {
		debugLog("setViewSize: width:" + width + " height:" + height);
		// stopGLRender nulls the renderer, so this guard covers calls made after a stop.
		if (mGLRenderer == null) {
			Log.w(TAG, "setViewSize: GLRenderEngine is null");
			return;
		}
		mGLRenderer.setViewSize(width, height);
		mVideoComposer.setViewSize(width, height);
	}
	/**
	 * @param surfaceTexture is only used for GLES 2.0
	 * @param surface is only used otherwise
	 */
	public void setSurface(SurfaceTexture surfaceTexture, Surface surface) {
		debugLog("setSurface");
		// Which argument is used depends on the renderer chosen at construction; the other one is
		// ignored.
		if (mIsOpenGLES20)
			mGLRenderer.setSurface(surfaceTexture);
		else
			mGLRenderer.setSurface(surface);
	}
	/**
	 * Start GLRender
	 */
	public void startGLRender() {
		debugLog("startGLRender mGLRenderer:" + mGLRenderer);
		// Starting only when the thread is not alive avoids a second start on a running renderer
		// thread.
		if (!mGLRenderer.isAlive())
			mGLRenderer.start();
	}
	/**
	 * Stop GLRender. 
	 */
	public void stopGLRender() {
		debugLog("stopGLRender mGLRenderer:" + mGLRenderer);
		// Interrupting asks the renderer thread to finish. The reference is then dropped;
		// afterwards only setViewSize and the release callback check it for null.
		if (mGLRenderer != null)
			mGLRenderer.interrupt();
		debugLog("stopGLRender END mGLRenderer:" + mGLRenderer);
		mGLRenderer = null;
	}
	/**
	 * Set the listener for renderer callbacks. 
	 */
	public void setVideoRendererListener(VideoRendererListener videoRendererListener) {
		mVideoRendererListener = videoRendererListener;
	}
	/**
	 * clear current Segment. would set to null in GLRenderer
	 */
	public void clearSegment() {
		// Detaches the object list so the renderer draws nothing, while the segment data itself is
		// kept.
		mGLRenderer.setRenderObjectList(null);
	}
	/**
	 * Reset current Segment.
	 * Init all OpenGL objects in Segment and set to GLRenderer
	 * @param segment	{@link Segment}
	 */
	public void resetSegment(Segment segment) {
        // Resetting to the segment that is already loaded does nothing, so its GL objects and
        // cached frames are kept.
        if (mCurrData!=null && segment == mCurrData.getSegment()) {
            Log.w(TAG,"resetSegment: segment == mCurrData.getSegment()");
            return;
        }
		debugLog("resetSegment");
		// Forgets the preloaded segment, so a later setNextSegment for it loads again.
		mNextSegment = null;
		// The renderer must stop drawing the old objects before releaseDataResource destroys them.
		mGLRenderer.setRenderObjectList(null);
		// Blocks until both the current and the next data are released.
		releaseDataResource();
        // The cache loads the segment's resources into the OES pool before compileSegment builds
        // renderer objects from them.
        mResourceCacheManager.loadSegment(segment, mOESHandlerPool);
		mCurrData = new VideoData(segment, mVideoComposer.compileSegment(segment, mResourceCacheManager, mGLRenderer));
		debugLogV("resetSegment: " + mCurrData.getSegment().getStartTime() + " " +mCurrData.getSegment().getEndTime());
		// Objects are initialized with async false before they become the render list, so the
		// first next() draws objects that are ready.
		mGLRenderer.initGLRendererObjList(mCurrData.getGlRendererObjList(), false);
		mGLRenderer.setRenderObjectList(mCurrData.getGlRendererObjList());
		debugLog("resetSegment END");
	}
	/**
	 * Seek to some segment. If next segment data is ready, moves to the next segment instead of reloading. 
	 * @param segment stands for current Iterator's position
	 */
	public void seekToSegment(Segment segment) {
		// Without current data there is nothing to compare against, so resetSegment must have run
		// first.
		if (mCurrData == null) {
			Log.w(TAG, "seekToSegment: mCurrData == null");
			return;
        }
		
		debugLog("seekToSegment");
		// Same segment: keep everything. Preloaded segment: swap in mNextData. Anything else: full
		// reload through resetSegment.
		if (mCurrData!=null && segment == mCurrData.getSegment()) {
			debugLogV("seekToSegment: do nothing...");
		} else if (mNextData !=null && segment == mNextData.getSegment()) {	//use next data
			debugLogV("seekToSegment: next segment...");
			nextSegment();
		} else {//reload data
			debugLogV("seekToSegment: reset segment...");
			resetSegment(segment);
		}
		debugLog("seekToSegment END");
	}
	
	private void releaseData(final VideoData data, final boolean async) {
		// Null data, or data without a segment, has nothing to release.
		if (data == null || data.getSegment() == null)
			return;
		// Holding the lock across the request means a callback on another thread can notify only
		// once this thread is waiting, because wait releases the lock.
		synchronized (mReleaseLock) {
			debugLog("releaseData: " + data.getSegment().getStartTime() + " " + data.getSegment().getEndTime());
			mResourceCacheManager.releaseSegment(data.getSegment(), mOESHandlerPool, new ResourceTaskCallback() {
				@Override
				public void onError(PrepareTask task) {
					// Errors still notify, so a synchronous caller is not left waiting.
					synchronized (mReleaseLock) {
						mReleaseLock.notify();
					}
				}
				@Override
				public void onComplete( PrepareTask task ) {
					// Skipped once the renderer has been stopped and nulled.
					if (mGLRenderer == null)
						return;

					debugLog("releaseData: destoryGLRendererObjList");
					if( !async ) {
						try {
							Thread.sleep( 5 );
						} catch (InterruptedException e) {
						}
					}
					// Cleanup order: renderer objects first, then the OES handlers the task lists
					// for release, and finally the data itself is reset.
					mGLRenderer.destoryGLRendererObjList(data.getGlRendererObjList(), false);
					debugLog("releaseData: releaseOESHandler");
					if ( task!=null ) {
						if( task.oesReleaseList!=null ) {
							for( OESHandler oesHandler : task.oesReleaseList ) {
								mGLRenderer.releaseOESHandler( oesHandler, false );
							}
						}
					}
					debugLog("releaseData: releaseOESHandler END");

					data.reset();	
	
					debugLog("releaseData: destoryGLRendererObjList END");
					debugLog("releaseData: " + data.getSegment().getStartTime() + " " + data.getSegment().getEndTime() + " END");
					synchronized (mReleaseLock) {
						mReleaseLock.notify();
					}						
				}
			});
			// Async releases return at once; sync releases block here until the callback notifies.
			if (!async) {
				try {
					debugLog("releaseData... waiting...");
					mReleaseLock.wait();
					debugLog("releaseData... waiting... END");
				} catch (InterruptedException e) {
					// On interrupt the method returns without waiting any further.
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Requests frames for video cuts that the next segment uses but the current one does not,
	 * skipping cuts the cache has already loaded.
	 */
	private void prepareNewVideoCut() {
        if (mCurrData == null) {
            Log.w(TAG, "prepareNewVideoCut: mCurrData == null");
            return;
        }
        if (mNextData==null) {
			Log.w(TAG, "prepareNewVideoCut: mNextData == null");
			return;
		}
		debugLog("prepareNewCut");
		List<Cut> nextVideoList = getVideoCutFromSegment(mNextData.getSegment());
		List<Cut> currVideoList = getVideoCutFromSegment(mCurrData.getSegment());
		for (Cut currCut : currVideoList) {
			debugLogV("prepareNewCut: currvideo: " + currCut.getMedia().getPath());
		}
		for (Cut nextCut : nextVideoList) {
			// Example: current cuts {A,B} and next cuts {B,C}; only C is requested, and only if
			// the cache has not loaded it.
			if (!currVideoList.contains(nextCut)) {
				if ( mResourceCacheManager.isCutLoaded( nextCut ) ) {
				} else {
					debugLogV("prepareNewCut: nextVideoList: " + nextCut.getMedia().getPath());
					// The -1 time and the load flag go to MediaUtil.getMediaSeek to pick the seek
					// position; the load flag also adds the cut to mCurrData's preparing list.
					requestVideoCutFrame(nextCut, -1, true, false, true);
				}
			}
		}
		// Both lists are fresh copies from getVideoCutFromSegment, so clearing them touches no
		// segment.
		nextVideoList.clear();
		currVideoList.clear();
		debugLog("prepareNewCut END");
	}
	
	private void resetNextData() {
		if (mNextData !=null ) {
			debugLog("resetNextData");
			// Released synchronously, so the old preload's GL objects are gone before a new
			// preload starts.
			releaseData(mNextData,false);
			mNextData = null;
		}
	}	
	/**
	 * Set Next segment. In order to continue to get next segment in the video
	 * @param segment Current Iterator's position
	 */
	final void setNextData(Segment segment, boolean async) {	
		debugLog("setNextData: start:" + segment.getStartTime() + " end:" + segment.getEndTime());
        synchronized (mNextDataLock) {
            // Built while holding the lock, so getNextData never sees mNextData until this block
            // ends.
            mNextData = new VideoData(segment,mVideoComposer.compileSegment(segment, mResourceCacheManager, mGLRenderer));
            // Must follow the assignment, because prepareNewVideoCut reads mNextData.
            prepareNewVideoCut();
            if (mNextData != null) {
                debugLogV("setNextData: initGL...");
                // The async flag passed to setNextSegment decides whether GL objects are built
                // asynchronously.
                mGLRenderer.initGLRendererObjList(mNextData.getGlRendererObjList(), async);
            } else {
                Log.e(TAG,"setNextData mNextData == null");
            }
            // Wakes a nextSegment call that is blocked in getNextData.
            mNextDataLock.notify();
        }
		debugLog("setNextData: start:" + segment.getStartTime() + " end:" + segment.getEndTime() + " END");
	}
    /**
     * Called by nextSegment; the wait pairs with the notify in setNextData and with the one in the
     * preload's onError.
     */
    private VideoData getNextData() {
        synchronized (mNextDataLock) {
            // A loop guards against spurious wakeups. The wait ends early, returning null, when
            // the preload fails or the thread is interrupted.
            while (mNextData == null && !mNextSegmentLoadFailed) {
                try {
                    Log.w(TAG,"getNextData: waiting... not ready yet...");
                    mNextDataLock.wait();
                    Log.w(TAG,"getNextData: waiting... done...");
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so that callers can still see it.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return mNextData;
        }
    }
	/**
	 * Preload next segment. In order to continue to get next segment
	 * @param segment will preload data. will not set to the renderer
	 * @param async Use async({@code true}) or sync({@code false}) to process OpenGL objects 
	 */
	public void setNextSegment(final Segment segment, final boolean async) {
		// A repeat request for the segment whose preload completed does nothing; mNextSegment is
		// set only on completion, so a repeat made while a preload is in flight starts another
		// one.
		if (mNextSegment != segment) {
			debugLog("setNextSegment: start:" + segment.getStartTime() + " end:" + segment.getEndTime());
			// Cleared before the request so that an earlier failure does not block the new
			// preload.
			mNextSegmentLoadFailed = false;
			resetNextData();
			mResourceCacheManager.preloadSegment(segment, mOESHandlerPool, new ResourceTaskCallback() {
				@Override
				public void onError(PrepareTask task) {
					synchronized (mNextDataLock) {
						mNextSegmentLoadFailed = true;
						mNextDataLock.notify();
					}
				}
				@Override
				public void onComplete(PrepareTask task) {
					// Uses the segment carried by the task, not the captured argument.
					Segment segmentToDo = task.segment;
					setNextData(segmentToDo, async);
					// Recorded only after setNextData, so a failed preload leaves mNextSegment
					// unchanged and a retry goes ahead.
					mNextSegment = segmentToDo;
					debugLog("setNextSegment: start:" + segmentToDo.getStartTime() + " end:" + segmentToDo.getEndTime() + " END");
				}				
			});
		}
	}
	/**
	 * Move to next segment
	 */
	public void nextSegment() {
		// After a failed preload the current segment stays in place.
		if (mNextSegmentLoadFailed) {
			Log.w(TAG,"nextSegment: mNextSegmentLoadFailed == true");
			return;
		}
		debugLog("nextSegment");
		VideoData releaseData = mCurrData;
		// May block until the preload callback finishes setNextData.
		VideoData nextData = getNextData();
		if (nextData == null) {
			Log.w(TAG,"nextSegment: next data not available");
			return;
		}
		// The preloaded data becomes current, and the old data is then released asynchronously, so
		// this call does not wait for GL cleanup.
		mCurrData = nextData;
		mNextData = null;	
		releaseData(releaseData, true);
		mGLRenderer.setRenderObjectList(mCurrData.getGlRendererObjList());
		debugLog("nextSegment: END " + mCurrData.getSegment().getStartTime() + " " + mCurrData.getSegment().getEndTime());
	}
	/**
	 * Prepare OES data and buffering for next time. 
	 * @param async Use async({@code true}) or sync({@code false}) to wait for the requested frames
	 * @return {@code false} if there is no current segment data, otherwise {@code true}
	 */
	public boolean prepareNext(long microSeconds, boolean async, boolean isNewSegment, boolean isPlayMode) {
		if (mCurrData == null) {
			Log.w(TAG,"prepareNext: mCurrData == null");
			return false;
		}
		debugLogRun("prepareNext");
		mCurrData.clearPreparingCutList();
		List<Cut> currVideoList = getVideoCutFromSegment(mCurrData.getSegment());
		for (Cut currCut : currVideoList) {
			// isLoad false and isPrepare true steer how MediaUtil.getMediaSeek maps microSeconds
			// to a media position.
			requestVideoCutFrame(currCut, microSeconds, false, true, isPlayMode);										
		}
		currVideoList.clear();
		if (!async) {
			debugLogRun("prepareNext: sync...");
			// Polls every 10 ms until the sample listener has removed every pending cut;
			// interrupts are ignored.
			while (!mCurrData.isPreparingCutListEmpty()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
			debugLogRun("prepareNext: sync... END");
		}
		// Runs after the frame requests, so the renderer prepares its objects for the same
		// microSeconds.
		mGLRenderer.prepareGLRenderObjList(mCurrData.getGlRendererObjList(), microSeconds, true, false, false);
		return true;
	}
	/**
	 * Request a render and wait until it is done
	 * @return {@code true}
	 */
	public boolean next(long time_us) {
		debugLogRun("next");
		// RENDER is set before requestRender, so the completion callback accepts the frame it
		// reports.
		mRenderState.state = RenderStateValue.RENDER;
		mGLRenderer.requestRender();
		synchronized (mRenderState) {
			// The loop tolerates spurious wakeups; interrupts are swallowed and the wait goes on.
			while (!mRenderState.state.equals(RenderStateValue.IDLE)) {
				try {
					mRenderState.wait();
				} catch (InterruptedException ex) {  
				}					
			}
			return true;
		}
	}
	
	/**
	 * Adds the cut to the preparing list when loading, converts the time into a media seek
	 * position, and asks the cache for that frame.
	 */
	private void requestVideoCutFrame(Cut cut, long time_us, boolean isLoad, boolean isPrepare, boolean isPlayMode) {
		if (mCurrData == null) {
			Log.w(TAG,"nextSegment: mCurrData == null");
			return;
		}
		if (cut == null) {
			Log.w(TAG,"nextSegment: cut == null");
			return;
		}

		boolean hasNext = false;
		Media media = cut.getMedia();
		if (isLoad) {
			mCurrData.addToPreparingCutList(cut);
		}
        // A negative mark-in is only logged; the request still goes ahead.
        if (cut.getMarkInTime() < 0) {
            Log.e(TAG,"requestCutFrame: getMarkInTime < 0");
        }
		long mediaSeek = MediaUtil.getMediaSeek(cut, time_us, isLoad, isPrepare, true);
		hasNext = mResourceCacheManager.requestFrame(cut, mediaSeek,isPlayMode);
		debugLogRun("requestCutFrame: hasNext:" + hasNext + " timeUS:" + time_us + " cut.end:" + cut.getEndTime() + " mediaSeek:" + mediaSeek + " path:" + media.getPath());
	}
	
	/**
	 * Collects the cuts of video media, in item order, into a new list; items that are not cuts
	 * and cuts of other media are skipped.
	 */
	private List<Cut> getVideoCutFromSegment(Segment segment) {
		if(segment==null) {
			Log.w(TAG,"getVideoCutFromSegment: segment == null");
			return null;
		}
		List<Cut> list = new ArrayList<Cut>();
		for (SegmentItem item : segment.getItemList()) {
			if (item instanceof SegmentCut) {
				SegmentCut segmentCut = (SegmentCut) item;
				Cut cut = segmentCut.getCut();
				if (cut.getMedia() instanceof MediaVideo) {
					list.add(cut);
				}
			}
		}
		return list;
	}
	
	/**
	 * Releases segment data synchronously while the cache and renderer are still set, then
	 * detaches the listener and nulls the cache, renderer and pool.
	 */
	public void stop() {
		debugLog("stop");
		// Must run before the cache is nulled, because releaseData calls it.
		releaseDataResource();
		mResourceCacheManager.removeSampleListener(mSampleListener);
		mResourceCacheManager = null;
		stopGLRender();
		mOESHandlerPool = null;
		debugLog("stop End");
	}
	private void releaseDataResource() {
		debugLog("releaseDataResource");
		// Both releases are synchronous, so the GL objects are destroyed before the references are
		// cleared.
		releaseData(mCurrData,false);
		releaseData(mNextData,false);
		mCurrData = null;
		mNextData = null;
		debugLog("releaseDataResource END");
	}
	

}

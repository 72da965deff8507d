/*
 * Wraps a render engine for preview playback and a production manager for writing output, and the
 * mode given at construction decides which one can exist. A movie's video and audio streams are
 * validated, then split into segments by SegmentParser into shared lists guarded by mSegmentLock,
 * and those lists go to whichever engine is active. Both engines report through callbacks that
 * become Messages posted to an EventHandler on the caller's looper or the main looper.
 * EventHandler maps each message code to the registered prepared, completion, seek or production
 * listener. Playback calls return early when no render engine exists, and production is driven
 * only through startProduction.
 */
package com.torletro.cesar.editingmanager;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.torletro.cesar.media.ProductionFormat;
import com.torletro.cesar.media.ProductionManager;
import com.torletro.cesar.movie.MediaStream;
import com.torletro.cesar.movie.Movie;
import com.torletro.cesar.movie.MovieValidator;
import com.torletro.cesar.movie.Segment;
import com.torletro.cesar.movie.SegmentParser;
import com.torletro.cesar.renderengine.ErrorHandler;
import com.torletro.cesar.renderengine.ErrorHandler.ErrorDetailInfo;
import com.torletro.cesar.renderengine.RenderEngine;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class EditingManager {
	private static final boolean DEBUG_LOG = true;
	private static final String TAG = "EditingManager";
	
	/**
	 * Handed to both the render engine and the production manager, in microseconds: 1,500,000 us
	 * is 1.5 s.
	 */
	private static final long LEAD_PREPARE_TIME_US = 1500000; //1.5 second
	
	/**
	 * Only the two playback modes create a render engine. PRODUCTION leaves it null and NONE
	 * builds nothing, so every playback call then returns early.
	 */
	public enum Mode
	{
		NONE,
		PLAYBACK_NORMAL,
		PLAYBACK_REPEAT,
		PRODUCTION;
		
		public boolean isProduction() {
			return this == PRODUCTION;
		}
	}
	
	// Instance
	private RenderEngine mRenderEngine = null;
	private ProductionManager mProductionManager = null;
	
	/**
	 * Both engines' callbacks are posted through this handler, so listeners run on the looper it
	 * was bound to.
	 */
	EventHandler mEventHandler = null;
	
	// For Playback
    OnPreparedListener mOnPreparedListener = null;
    OnCompletionListener mOnCompletionListener = null;
    OnSeekCompleteListener mOnSeekCompleteListener = null;
	
    // For Production
    OnProductionListener mOnProductionListener = null;
    
    // Local data
    private MovieValidator  mMovieValidator = new MovieValidator();
	/**
	 * Replaced together with mAudioSegments on each parseAndSetMovie, and these same lists are
	 * handed to the render engine or the production manager.
	 */
	private List<Segment>	mVideoSegments = null;
	private List<Segment>	mAudioSegments = null;
    private Object        	mSegmentLock = new Object();
    
    /**
     * Starts as NONE so setMode sees a change for every requested mode except NONE.
     */
    Mode                    mMode = Mode.NONE;
	
	private boolean mIsOpenGLES20 = false;

	
	/**
	 * Binds the handler to the constructing thread's looper when that thread has one, so listener
	 * callbacks run there; otherwise they run on the main looper.
	 */
	public EditingManager(boolean isOpenGLES20, Mode mode)
	{
		Looper looper;
		if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, this, looper);
        } else {
            mEventHandler = null;
        }
		
		if (DEBUG_LOG) Log.i(TAG, "EditingManager");
		
		mIsOpenGLES20 = isOpenGLES20;		
		// Because mMode starts at NONE, passing NONE skips setMode's body and leaves the manager
		// with no render engine.
		setMode(mode);
	}

	public interface OnPreparedListener
	{
		void onPrepared(EditingManager mp, Movie movie);
	};
	public void setOnPreparedListener(OnPreparedListener onPreparedListener)
	{
		mOnPreparedListener = onPreparedListener;
	}

	public interface OnCompletionListener
	{
		void onCompletion(EditingManager mp, Movie movie);
	};
	public void setOnCompletionListener(OnCompletionListener onCompletionListener)
	{
		mOnCompletionListener = onCompletionListener;
	}
	
	public interface OnSeekCompleteListener
	{
		void onSeekComplete(EditingManager mp, Movie movie);
	};
	public void setOnSeekCompleteListener(OnSeekCompleteListener onSeekCompleteListener)
	{
		mOnSeekCompleteListener = onSeekCompleteListener;
	}
	

	public interface OnErrorListener
	{
		boolean onError(EditingManager mp, ErrorDetailInfo errorInfo);
	};
	/**
	 * Registered with ErrorHandler together with this manager rather than kept in a field, so
	 * errors do not pass through EventHandler.
	 */
	public void setOnErrorListener(OnErrorListener onErrorListener)
	{
		ErrorHandler.setOnErrorListener(onErrorListener, this);
	}
	
	
	public interface OnProductionListener
	{
		boolean onProgressChanged(EditingManager mp, Movie movie, int percent);
	};
	public void setOnProductionProgressListener(OnProductionListener onProductionListener)
	{
		mOnProductionListener = onProductionListener;
	}
    
	
	/**
	 * Only logs and returns when no render engine exists, as in PRODUCTION and NONE modes; the
	 * same guard opens every playback call below.
	 */
	public void setViewSize(int width, int height)
	{
    	if(mRenderEngine == null) {
    		if (DEBUG_LOG) Log.e(TAG, "setViewSize: mRenderEngine == null");
    		return;
    	}
		if (DEBUG_LOG) Log.i(TAG, "setViewSize " + width + "x" + height);
        mRenderEngine.setViewSize(width, height);
	}
	
	private void setMode(Mode mode)
	{
		// Acts only on a change of mode. PRODUCTION stops and drops any render engine, and
		// releaseRenderEngine logs an error when there was none. The playback modes stop any
		// running production before building the engine.
		if (mMode != mode) {
			if (DEBUG_LOG) Log.i(TAG, "Set mode to " + mode);
			// mMode is assigned before initRenderEngine(), which reads mMode when constructing the
			// engine.
			mMode = mode;
			
			if (mode.equals(Mode.PRODUCTION)) {
		        releaseRenderEngine();
		        mRenderEngine = null;
			} 
			else {
				stopProduction();
				initRenderEngine();
			}
		}
	}
	
	public Mode getMode()
	{
		return mMode;
	}
		
	public void setSurface(SurfaceTexture previewSurface, Surface recordSurface)
	{
    	if(mRenderEngine == null) {
    		if (DEBUG_LOG) Log.e(TAG, "setSurface: mRenderEngine == null");
    		return;
    	}
		if (DEBUG_LOG) Log.i(TAG, "setSurface");
        mRenderEngine.setSurface(previewSurface, recordSurface);
	}
	
	// Render engine control
	public void startAsync()
	{
    	if(mRenderEngine == null) {
    		if (DEBUG_LOG) Log.e(TAG, "start: mRenderEngine == null");
    		return;
    	}
		
		if (DEBUG_LOG) Log.i(TAG, "start");
        
        // Starts the engine thread first and then issues start() to the engine; repeat mode
        // re-enters here from EventHandler after each completion.
        mRenderEngine.startRenderEngineThread();
        mRenderEngine.start();
		
		if (DEBUG_LOG) Log.i(TAG, "start END");
	}
	
	/**
	 * Only stop() is called and the engine object is kept, so startAsync can be called on it
	 * again.
	 */
	public void stopAsync()
	{
    	if(mRenderEngine == null) {
    		if (DEBUG_LOG) Log.e(TAG, "stop: mRenderEngine == null");
    		return;
    	}
		
		if (DEBUG_LOG) Log.i(TAG, "stop");
        
        mRenderEngine.stop();
		
		if (DEBUG_LOG) Log.i(TAG, "stop END");
	}
	
	/**
	 * Validation of both streams happens before any parsing, so a rejected movie leaves the
	 * previously stored segment lists untouched. On success the engine receives the movie with
	 * freshly parsed video and audio segments.
	 */
	public boolean setMovie(Movie movie)
	{
    	if(mRenderEngine == null) {
    		if (DEBUG_LOG) Log.e(TAG, "setMovie: mRenderEngine == null");
    		return false;
    	}
    	
    	if (!mMovieValidator.validate(movie.getVideoStream())) {
    		if(DEBUG_LOG) Log.e(TAG, "setMovie: Video stream validate FAIL");
    		return false;
    	}
    	
    	if (!mMovieValidator.validate(movie.getAudioStream())) {
    		if(DEBUG_LOG) Log.e(TAG, "setMovie: Audio stream validate FAIL");
    		return false;
    	}
    	
    	if (!parseAndSetMovie(movie)) {
            if (DEBUG_LOG) Log.e(TAG, "setMovie: parseAndSetMovie FAIL");
            return false;
    	}
    	
    	if(DEBUG_LOG) Log.i(TAG, "setMovie: " + movie);
        
        mRenderEngine.updateMovie(movie, mVideoSegments, mAudioSegments);
        
    	if(DEBUG_LOG) Log.i(TAG, "setMovie End");
    	
    	return true;
	}
	
	/*
	 * 	Trigger prepare work ASYNC
	 * 	EditingManager.OnPreparedListener.onPrepared() will be callback after prepared, if onPreparedListener is set.
	 */
	public void prepareAsync(long seekTimeUs)
	{
    	if(mRenderEngine == null) {
    		if (DEBUG_LOG) Log.e(TAG, "prepareAsync: mRenderEngine == null");
    		return;
    	}
    	
		if (DEBUG_LOG) Log.i(TAG, "prepareAsync: seekTimeUs:" + seekTimeUs);
        
        // Completion comes back through the engine's event callback as message code 1, which
        // EventHandler turns into onPrepared with the engine-supplied movie.
        mRenderEngine.prepare(seekTimeUs);
	}
	
	public void pauseAsync()
	{
    	if(mRenderEngine == null) {
    		if (DEBUG_LOG) Log.e(TAG, "pause: mRenderEngine == null");
    		return;
    	}
		
		if (DEBUG_LOG) Log.i(TAG, "pause");

        mRenderEngine.pause();
		
		if (DEBUG_LOG) Log.i(TAG, "pause END");
	}
	
	/**
	 * timeMs goes unchanged to the engine; seek completion returns as message code 4 and reaches
	 * OnSeekCompleteListener.
	 */
	public void seekToAsync(long timeMs)
	{
    	if(mRenderEngine == null) {
    		if (DEBUG_LOG) Log.e(TAG, "seekTo: mRenderEngine == null");
    		return;
    	}
		
		mRenderEngine.seekTo(timeMs);
	}
	

	public void fastseekToAsync(long timeMs)
	{
    	if(mRenderEngine == null) {
    		if (DEBUG_LOG) Log.e(TAG, "fastseekTo: mRenderEngine == null");
    		return;
    	}
		
        mRenderEngine.fastseekTo(timeMs);
	}
	
	/**
	 * Returns -1 when there is no engine, which covers all of PRODUCTION mode; otherwise it
	 * returns the engine's value.
	 */
	public long getDuration()
	{
    	if(mRenderEngine == null) {
    		if (DEBUG_LOG) Log.e(TAG, "getDuration: mRenderEngine == null");
    		return -1;
    	}
		
		return mRenderEngine.getDuration();
	}
	
	public long getCurrentPosition()
	{
		if (mRenderEngine == null) {
			if (DEBUG_LOG) Log.e(TAG, "getCurrentPosition: mRenderEngine == null");
			return -1;
		}
		return mRenderEngine.getCurrentPosition();
	}
	
	/**
	 * Reports false with no engine, so production mode never reports playing.
	 */
	public boolean isPlaying()
	{
    	if(mRenderEngine == null) {
    		return false;
    	}
		
		return mRenderEngine.isPlaying();
	}
	
	
	// Production
	public void startProduction(Movie movie, int width, int height, int bitrate, int frameRate, int numOfChannels, String format, String outputPath)
	{
		// PRODUCTION is the only mode with no render engine. Other modes log and return here
		// before any parsing.
		if(mMode != Mode.PRODUCTION) {
			if(DEBUG_LOG) Log.e(TAG, "startProduction Error, wrong mode!!!");
			return;
		}
			
		if(DEBUG_LOG) Log.i(TAG, "startProduction");

		// Holds mSegmentLock across parsing and manager creation, so the manager is built from the
		// lists just parsed. parseAndSetMovie takes the same lock again, which Java's reentrant
		// monitors allow.
		synchronized(mSegmentLock) {

			if (!parseAndSetMovie(movie)) {
	            return;
	    	}
			
			ProductionFormat productionFormat = new ProductionFormat(width, height, bitrate, frameRate, numOfChannels, format); 
			
			initialProduction(productionFormat, outputPath);
		}
		
		if(DEBUG_LOG) Log.i(TAG, "startProduction END");
	}
	
	/**
	 * With no manager, pause and resume only log. The true flag is passed unchanged to the
	 * manager.
	 */
	public void pauseProduction()
	{
		if(DEBUG_LOG) Log.i(TAG, "pauseProduction");
		
		if(mProductionManager != null) {
			mProductionManager.pause(true);
		}
		
		if(DEBUG_LOG) Log.i(TAG, "pauseProduction END");
	}
	
	public void resumeProduction()
	{
		if(DEBUG_LOG) Log.i(TAG, "resumeProduction");
		
		if(mProductionManager != null) {
			mProductionManager.resume(true);
		}
		
		if(DEBUG_LOG) Log.i(TAG, "resumeProduction END");
	}
	
	/**
	 * With no manager this only logs. The field is cleared either way, so later pause and resume
	 * calls do nothing.
	 */
	public void stopProduction()
	{
		if (DEBUG_LOG) Log.i(TAG, "stopProduction");
		
		if (mProductionManager != null) {
			mProductionManager.stop();
		}
		mProductionManager = null;
		
		if (DEBUG_LOG) Log.i(TAG, "stopProduction END");
	}
	
	private void initRenderEngine()
	{
    	if (mRenderEngine != null) {
    		if(DEBUG_LOG) Log.e(TAG, "initRenderEngine: mRenderEngine already init.");
    		return;
    	}
    	
        // Reads mMode, which setMode assigns before calling here.
        mRenderEngine = new RenderEngine(mIsOpenGLES20, mMode);
        mRenderEngine.setLeadPrepareTimeUs(LEAD_PREPARE_TIME_US);
        // Each engine event becomes a Message whose what is the event code and arg1 its argument.
        // The movie is stored beside it in EventHandler's map, and the returned boolean is whether
        // Handler queued the message.
        mRenderEngine.setOnEventCallbackListener( new RenderEngine.OnEventListener() {
    		@Override
			public boolean onEvent(RenderEngine renderEngine, Movie movie, int event, int arg1) {
    			Message m = new Message();
    			m.what = event;
    			m.arg1 = arg1;
    			m.arg2 = 0;
    			
    			return mEventHandler.sendMessage(m, movie);
			}
		} );
	}
	
	private void releaseRenderEngine()
	{
    	if(mRenderEngine == null) {
    		if (DEBUG_LOG) Log.e(TAG, "releaseRenderEngine: mRenderEngine == null");
    		return;
    	}
		
    	if (DEBUG_LOG) Log.i(TAG, "releaseRenderEngine");
        
        // stop() is the only teardown call before the reference is dropped.
        mRenderEngine.stop();
    	mRenderEngine = null;
    	
    	if (DEBUG_LOG) Log.i(TAG, "releaseRenderEngine END");
	}
	
	private void initialProduction(ProductionFormat productionFormat, String outputPath)
	{
		if(DEBUG_LOG) Log.i(TAG, "initialProduction");
		
		// An existing manager is stopped and cleared before the new one is built.
		if(mProductionManager != null) {
			stopProduction();
		}
		
		
		mProductionManager = new ProductionManager(
				productionFormat, 
				mVideoSegments, 
				mAudioSegments, 
				outputPath,
				LEAD_PREPARE_TIME_US
		);
		
        // These events use the one-argument sendMessage, so no movie is stored and listeners get a
        // null movie for codes 500, 501 and 502. Codes 501 and 502 reuse the playback prepared and
        // completion listeners.
        mProductionManager.setOnEventCallbackListener( new ProductionManager.OnEventListener() {
    		@Override
			public void onProduction(int arg1) {
    			Message m = new Message();
    			m.what = 500; // RENDER_PRODUCTION_PROGRESS
    			m.arg1 = arg1;
    			m.arg2 = 0;
    			
    			mEventHandler.sendMessage(m);
			}
    		
    		@Override
            public void onPrepared() {
                Message m = new Message();
                m.what = 501; // RENDER_PRODUCTION_PREPARED
                mEventHandler.sendMessage(m);
            }
    		
    		@Override
    		public void onCompleted() {
    			Message m = new Message();
    			m.what = 502; // RENDER_PRODUCTION_COMPLETE
    			mEventHandler.sendMessage(m);
    		}
		} );
		
		// The listener is attached before start(), so events raised once the manager starts
		// already have a handler.
		mProductionManager.start();
		
		if(DEBUG_LOG) Log.i(TAG, "initialProduction END");
	}
	
	/**
	 * Adds video at index 0 and audio at index 1, then reads the parser's result back in that same
	 * order.
	 */
	private boolean parseAndSetMovie(Movie movie)
	{
		synchronized(mSegmentLock) {
			
			//parse
			ArrayList<MediaStream> inputStreamList = new ArrayList<MediaStream>();

			inputStreamList.add(movie.getVideoStream());
	    	inputStreamList.add(movie.getAudioStream());
	    	
	    	List<List<Segment>> segmentResult = SegmentParser.parseAll(inputStreamList);
	    	
			mVideoSegments = segmentResult.get(0);
			mAudioSegments = segmentResult.get(1);
			
			//DEBUG: show segment information
			if(mVideoSegments != null) {
				for(Segment seg : mVideoSegments){
					Log.i(TAG, "Video Segment : " + seg.getStartTime() + " - " + seg.getEndTime());
				}
			}
			
			if(mAudioSegments != null) {
				for(Segment seg : mAudioSegments){
					Log.i(TAG, "Audio Segment : " + seg.getStartTime() + " - " + seg.getEndTime());
				}
			}

			return true;
		}
	}

	/**
	 * Being static, it holds no outer reference. Its constructor receives the same EditingManager
	 * twice: manager is used to read listeners and mode, and mEditingManager is passed to
	 * callbacks and repeat controls.
	 */
	static class EventHandler extends Handler
    {
        private final EditingManager manager;
        private EditingManager mEditingManager;
        /**
         * IdentityHashMap keys on each Message object itself rather than equals(), so every posted
         * message finds only its own movie. Access is synchronized because senders put entries and
         * the looper thread removes them.
         */
        private Map<Message,Movie> mMovieList = new IdentityHashMap<Message,Movie>();
        
        public EventHandler(EditingManager manager, EditingManager m, android.os.Looper looper) {
            super(looper);
            this.manager = manager;
            mEditingManager = m;
        }

        
        /**
         * Stores the movie before queuing, so handleMessage finds it when the message arrives.
         */
        public boolean sendMessage(Message msg, Movie movie )
		{
			synchronized (mMovieList) {
				mMovieList.put(msg,movie);
			}
			return super.sendMessage(msg);
		}
        
		@Override
        public void handleMessage(Message msg)
        {
        	Movie movie;
        	synchronized (mMovieList) {
        		// Removing the entry keeps the map from growing. A message sent without a movie
        		// finds no entry here and yields null.
        		movie = mMovieList.remove(msg);
        	}
        
            // Codes 0 to 4 come from the render engine and 500 to 502 from the production manager.
            // Code 3 has no case and falls to default.
            switch(msg.what)
            {
        	case 0: 
        		if (DEBUG_LOG) Log.i(TAG, "RENDER_NOP");
        		break;
        		
			case 1:
				if (DEBUG_LOG) Log.i(TAG, "RENDER_PREPARED");
				if (manager.mOnPreparedListener != null) {
					manager.mOnPreparedListener.onPrepared(mEditingManager, movie);
				}
				break;
				
			case 2:
				if (DEBUG_LOG) Log.i(TAG, "RENDER_PLAYBACK_COMPLETE");
				if (manager.mOnCompletionListener != null) {
					manager.mOnCompletionListener.onCompletion(mEditingManager, movie);
				}
				
				// repeat mode restarts playback from the beginning
				if (manager.mMode.equals(Mode.PLAYBACK_REPEAT)) {
					// In PLAYBACK_REPEAT the completion listener runs first, then playback seeks
					// to 0 and starts again, so onCompletion fires once per loop.
					mEditingManager.seekToAsync(0);
					mEditingManager.startAsync();
				}
				break;
				
                
			case 4:
				if (DEBUG_LOG) Log.i(TAG, "RENDER_SEEK_COMPLETE");
				if (manager.mOnSeekCompleteListener != null) {
					manager.mOnSeekCompleteListener.onSeekComplete(mEditingManager, movie);
				}
				break;
				
			case 500:
				if (DEBUG_LOG) Log.i(TAG, "RENDER_PRODUCTION_PROGRESS: " + msg.arg1 + "%" );
				if (manager.mOnProductionListener != null) {
					// The listener's boolean result is ignored.
					manager.mOnProductionListener.onProgressChanged(mEditingManager, movie, msg.arg1);;
				}
				break;
				
			case 501:
				if (DEBUG_LOG) Log.i(TAG, "RENDER_PRODUCTION_PREPARED");
				if (manager.mOnPreparedListener != null) {
					manager.mOnPreparedListener.onPrepared(mEditingManager, movie);
				}
				break;
			case 502:
				if (DEBUG_LOG) Log.i(TAG, "RENDER_PRODUCTION_COMPLETE");
				if (manager.mOnCompletionListener != null) {
					manager.mOnCompletionListener.onCompletion(mEditingManager, movie);
				}
				break;
				
			default:
				// Unknown codes are logged even when DEBUG_LOG is off, and no listener is called.
				Log.e(TAG, "Unknown message type " + msg.what);
           }
        }
    }
	
}

package com.torletro.cesar.renderengine.audio;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.torletro.cesar.glfx.OESHandler;
import com.torletro.cesar.media.MediaSample;
import com.torletro.cesar.movie.Cut;
import com.torletro.cesar.movie.CutVirtual;
import com.torletro.cesar.movie.Media;
import com.torletro.cesar.movie.MediaAudio;
import com.torletro.cesar.movie.Segment;
import com.torletro.cesar.movie.SegmentCut;
import com.torletro.cesar.movie.SegmentItem;
import com.torletro.cesar.renderengine.ResourceCacheManager;
import com.torletro.cesar.util.MediaUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class AudioIterator
{
    private Thread mThread = null;
	final Object mBlockObj = new Object();
    private static final String TAG = "AudioIterator";
    private static final boolean DEBUG_LOG = true;
    private static final boolean DEBUG_LOG_BUFFER = false;
    private static final boolean DEBUG_LOG_RUN = true;
    
    // Handle media resources
	private ResourceCacheManager mResourceCacheManager = null;
	
	// Handle audio render
	private AudioRenderer mAudioRenderer = null;
    private List<Segment> mAudioSegments = null;
    
    // Queue of mixed audio buffers.
    private Queue<AudioBuffer> mMixedBufferQueue = new LinkedList<AudioBuffer>();
    /**
     * Copied into every queued buffer; set to end of stream once media time passes the duration.
     */
    private int mFlags = 0;
	
	// Use to pass handle object to callback
	AudioCutData mCurrentMediaSampleAudioCutData = null;
	
	private boolean mTerminated = false;
	/**
	 * mWaterlevel: renderer may start consuming. mBufReady: queued buffers belong to the current
	 * position.
	 */
	boolean mWaterlevel = false;
	boolean mBufReady = false;
	private boolean mEndOfStream = false;
	private boolean mIsAudioRenderer = false;
	
	//Parameters for seek and buffer
	private long mSeekTimeUs = -1;
	private long mPlaybackStartTimeUs = 0;
	private long mCurrPosUs = 0;
	private long mGlobalDurationUs = 0;
	
	int mSampleRate = -1;
	int mChannelCount = -1;
	int mSampleSize = -1;
	
	private static final int PERIOD_TIME = 1;
	private static final long US_PER_WRITE = 30000;	// 30ms per write
	private static final int QUEUE_SIZE = 20;
	
	final AudioIteratorConfig mConfig;
	private final int mFixedBufferSize;
	
	// Notified with the current playback position
	OnPositionUpdateListener mOnPositionUpdateListener;
	
	// Lock for segment data , accessing segment data , it should check "mTerminated"
	private final Object mSegmentLock = new Object();  
	private final Object mPlaybackLock = new Object();
	private final Object mTimeLock = new Object();
	
    public AudioIterator(AudioIteratorConfig config, ResourceCacheManager resourceCacheManager)
	{
		debugLog("AudioIterator:");
				
		mConfig = config;
		mResourceCacheManager = resourceCacheManager;		
		initialSinkListener();
		// Frames are truncated before multiplying by the frame size, so the result is always whole
		// frames: at 48000 Hz, 16-bit stereo, 30000 * 48000 / 1000000 = 1440 frames, times 2 * 2 =
		// 5760 bytes. At 22050 Hz, 661.5 frames become 661.
		mFixedBufferSize = (int)(US_PER_WRITE * mConfig.outputSampleRate / 1000000 * mConfig.outputSampleSize * mConfig.outputChannelCount);
		assert mFixedBufferSize % (mConfig.outputSampleSize * mConfig.outputChannelCount) == 0 
			: "Buffer size must be multiple of audio frame size.";
	}
   
	/** Creates the audio renderer and attaches the render listener.
     */
    public void initialAudioRenderer() {
		mAudioRenderer = new  AudioRenderer();
		mAudioRenderer.setPeriodicNotification(PERIOD_TIME);
		initialRendererListener();
    }
 
    private void initialRendererListener() {
        if (mAudioRenderer != null) {
            debugLog("initialRendererListener:");
            mAudioRenderer.setRenderListener(new AudioRendererListener() {
                
                @Override
                public void onPlayBackComplete() {
                    Log.d(TAG, "on Audio PlayBack Complete: ");
                }
                
                @Override
                public void onCurrentPlayBackTime(int position) {
                    if (mOnPositionUpdateListener != null) {
                        mOnPositionUpdateListener.onPositionUpdate(getCurrPosition());
                    }
                }
                
                @Override
                public AudioBuffer onGetBuffer() {
                    debugLogBuffer("onGetBuffer");
                    
                    // An empty queue lowers the water level, so the renderer waits until the
                    // producer refills past 10 buffers, unless the stream has ended or stop() ran.
                    if (getMixedBufferSize() == 0) {
                        mWaterlevel = false;
                    }

                    synchronized(mBlockObj) {
                        // use while ro avoid spurious wake-up.
                        while (!mWaterlevel && !mTerminated && !mEndOfStream) {
                            try {
                              Log.w(TAG, "onGetBuffer... waiting... mWaterlevel == false");
                              mBlockObj.wait();
                            } catch (InterruptedException e) {
                              e.printStackTrace();
                            }
                        }
                    }

                    AudioBuffer buffer = getOneMixedBuffer();
                    synchronized(mBlockObj) {
                        // A buffer taken after seekTo or setSegments cleared mBufReady belongs to
                        // the old position and is replaced by null.
                        if (!mBufReady) {
                            buffer = null;
                        }
                        // Wakes the producer if it is waiting on a full queue.
                        mBlockObj.notify();
                    }
                    debugLogBuffer("onGetBuffer DONE");
                    return buffer;
                }
            });
        }
    }

	private void initialSinkListener() {
		if (mResourceCacheManager != null) {
			debugLog("initialSinkListener");
			mResourceCacheManager.addSampleListener(mAudioSampleListener);
		}
	}
    
    private void removeSinkListener() {
		if (mResourceCacheManager != null) {
			debugLog("initialSinkListener");
			mResourceCacheManager.removeSampleListener(mAudioSampleListener);
		}
    }
    
	// Get current playing time.
	public long getCurrPosition() {				
	  double sample_rate = mConfig.outputSampleRate;
	  synchronized(mTimeLock) {
		  if(mAudioRenderer != null && mAudioRenderer.isPlaying()) {
			  // Head position is in frames, converted at the output sample rate and offset by the
			  // seek start. At 48000 Hz, 96000 frames after a seek to 5 s gives 7,000,000 us. While the renderer is
			  // not playing, the last value is returned.
			  mCurrPosUs = (long)(((double)mAudioRenderer.getPlaybackHeadPosition() / sample_rate) * 1000000) + mPlaybackStartTimeUs;
	      }
	      return mCurrPosUs;
	  }
	}

	/**
	 * Get audio segment via time.
     * @param segments Segment list to search.
     * @param time Time to look up.
     * @return index of the first segment whose end time is not before "time". -1, if not found.
     */
	private int getAudioSegmentIndexByTime(List<Segment> segments, long time) {
	  debugLogRun("getAudioSegmentIndexByTime: " + time);
		if (segments != null) {
		  for(int i=0; i<segments.size(); i++) {
		    // Returns the first segment whose end is at or after the time. It returns -1 for a
		    // null list or a time past every end.
		    if(segments.get(i).getEndTime() >= time) {
		        return i;
		    }
		  }
		}
		return -1;
	}
 
   private void releaseSegment(Segment seg) {
       if(seg != null && mResourceCacheManager != null) {
           debugLogRun("releaseSegment: startTime:" + seg.getStartTime() + " endTime:" + seg.getEndTime());
           mResourceCacheManager.releaseSegment(seg, null, null);
           debugLogRun("releaseSegment: END " + "startTime:" + seg.getStartTime() + " endTime:" + seg.getEndTime());
       }
   }

	public void seekTo(long time)	{
		debugLog("seekTo: " + time);
		
		// Seeking from end of stream clears the end flag and position first, so playback can
		// restart.
		if(isEndOfStream()) {
			reset();
		}
		
		// Set flag before update parameters.
		synchronized(mBlockObj) {
			mBufReady = false;
		}
		
		synchronized(mTimeLock) {
		  // A non-negative value is a pending seek, taken and cleared to -1 by doRun.
		  mSeekTimeUs = time;
		  mPlaybackStartTimeUs= mSeekTimeUs;
		  mCurrPosUs = mSeekTimeUs;
		  
	      if(mAudioRenderer != null) {
	        mAudioRenderer.flush();
	      }
		}
		
		debugLog("seekTo: " + time + " END");
	}
	
	/**
	 * Load or preload the segment at the given index.
     * @param segments Segment list to load from.
     * @param index Index of the segment in the list.
     * @param usePreload True is for preload segment data.
     * @return Segment for the specific index (return null if invalid index)
	 */
	private Segment loadSegmentByIndex(List<Segment> segments, int index, boolean usePreload) {
	    Segment returnSegment = null;
	    
	    if (segments != null && segments.size() > 0) {
	        debugLogRun("loadSegmentByIndex: index:" + index + " preload:" + usePreload);
	        
    		// An out-of-range index returns null without loading anything.
    		if (index >= 0 && index < segments.size()) {
    			returnSegment = segments.get(index);
    		}
    		
    		if (returnSegment != null) {
                if (usePreload) {
                    mResourceCacheManager.preloadSegment(returnSegment, null, null);
                } else {
                    mResourceCacheManager.loadSegment(returnSegment, null);
                }
    		}
    		
            debugLogRun("loadSegmentByIndex: END index:" + index + " preload:" + usePreload);	        
	    } else {
	        returnSegment = null;
	    }
	    
		return returnSegment;
	}

	private void prepareFixedBuffer(ArrayList<AudioCutData> newList) {
		if (newList.size() == 0) {
		  Log.e(TAG, "prepareFixedBuffer currAudioCutDataList==0");
		  return;
		}
		debugLogBuffer("prepareFixedBuffer");
		for (int i=0; i<newList.size(); i++) {
		    AudioCutData currAcd = newList.get(i);
		    AudioBuffer fixedBuffer = currAcd.getFixedAudioBuffer();
		    AudioBuffer dynBuffer = currAcd.getAudioBuffer();
		    debugLogBuffer("Ready buffer for cut [" + i + "]");
		    
		    /** If there is no Audio sample , pad the sample with 0.
		     * Means that no data to fill the FixedBuffer,
		     * So need to set FixedBuffer fully with 0, and finish the job here.
		     */ 
		    if (currAcd.getAudioSample() == null) {
		        fixedBuffer = new AudioBuffer(mFixedBufferSize);
		        fixedBuffer.mIndex = 0; // set empty here.
		        fixedBuffer.mEOF = true;
		        fixedBuffer.mIsReady = true;
		        currAcd.setFixedAudioBuffer(fixedBuffer);
		        continue;
		    }
		    
		    fixedBuffer.mIsReady = false;
		    /** Do not check synchronized(dynBuffer), that dynBuffer is accessed in only one thread
		     * Do not check synchronized(FixedBuffer), that FixedBuffer is accessed in only one thread
		     */
			// Fill the "Dynamic" buffer into the "Fixed" Buffer
		    while (fixedBuffer.mIsReady == false) {
				// The dynamic buffer holds resampled bytes of variable length, and the fixed
				// buffer is always mFixedBufferSize. For example, 4000 bytes left against 5760
				// free copies all 4000 and fetches a new sample. The next pass then copies 1760
				// bytes and keeps the rest of that sample for the next fixed buffer.
				int dynBufferRemainSpace = dynBuffer.mBuffer.length - dynBuffer.mIndex;
				int fixedBufferRemainSpace = fixedBuffer.mBuffer.length - fixedBuffer.mIndex;
				boolean dynRemainLessFixRemain = (fixedBufferRemainSpace >= dynBufferRemainSpace);
				if (dynRemainLessFixRemain) {
				  //Dynamic buffer is not fully used. Move it to Fixed buffer
                  System.arraycopy(dynBuffer.mBuffer, dynBuffer.mIndex, fixedBuffer.mBuffer, fixedBuffer.mIndex, dynBufferRemainSpace);

                  fixedBuffer.mIndex += dynBufferRemainSpace;
                  dynBuffer.mIndex = 0;
                } else {
                  /** Dynamic buffer is too large to fill "Fixed" buffer. 
                   * So fill "Fixed" buffer fully in this time, and reserve some buffer for next "Fixed" buffer
                   */
                  System.arraycopy(dynBuffer.mBuffer, dynBuffer.mIndex, fixedBuffer.mBuffer, fixedBuffer.mIndex, fixedBufferRemainSpace);
                  
                  fixedBuffer.mIndex += fixedBufferRemainSpace;
                  dynBuffer.mIndex += fixedBufferRemainSpace;
                }
				//Final buffer for current cut
				if (dynRemainLessFixRemain) {
			        //Get new sample for next Dynamic Buffer
                    currAcd.setAudioSample(getMediaSample(currAcd, -1));
                    
                    if (currAcd.getAudioSample() != null && currAcd.getAudioSample().sample != null && currAcd.getAudioSample().info.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                        byte[] inBuffer = currAcd.getAudioSample().sample;
                        byte[] outBuffer = new byte[currAcd.getResampler().estimateOutputSize(inBuffer.length)];
                        int actualSize = currAcd.getResampler().run(inBuffer, inBuffer.length, outBuffer);
                        dynBuffer.mBuffer = Arrays.copyOfRange(outBuffer, 0, actualSize);
                    } else {
                        /* Finish the job if there is no Audio sample here. 
                         * Fill the fixed buffer with 0.
                         * Release resource.
                         */ 
                        for(int j = fixedBuffer.mIndex; j < fixedBuffer.mBuffer.length; j++) {
                            fixedBuffer.mBuffer[j] = 0;
                        }
                        fixedBuffer.mIndex = fixedBuffer.mBuffer.length;
                        fixedBuffer.mEOF = true;    
                        currAcd.setAudioSample(null);
                        currAcd.setAudioBuffer(null);
                    }
				}
			  
				if (fixedBuffer.mIndex == fixedBuffer.mBuffer.length) {
				  // one "Fixed" buffer is filled with enough data.
				  fixedBuffer.mIsReady = true;
				  // The index goes back to 0 so the mixer reads from the start and the next call
				  // refills from the start.
				  fixedBuffer.mIndex = 0;
				}
            }
		    debugLogBuffer("Ready buffer for cut [" + i + "] END");
		}
        debugLogBuffer("prepareFixedBuffer DONE");
	}

	private MediaSample getMediaSample(AudioCutData currAcd, long mediaSeekTo) {
	    MediaSample readSample = null;
	    debugLogBuffer("getMediaSample: mediaSeekTo:" + mediaSeekTo + " path:" + currAcd.getCut().getMedia().getPath());
	    
	    // A fresh holder for this cut. mAudioSampleListener stores each sample the cache reads for
	    // this cut into it, and the loop reads the sample back from it.
	    mCurrentMediaSampleAudioCutData = new AudioCutData(currAcd.getCut(), null);
	    try {
            boolean continueRead = true;
            while (!mTerminated &&
                mResourceCacheManager.getCutSlotId( currAcd.getCut()) != -1) {
                
                if (mediaSeekTo != -1) {
                    debugLogRun("getMediaSample: mediaSeekTo:" + mediaSeekTo + " path:" + currAcd.getCut().getMedia().getPath());
                    mResourceCacheManager.seekToAudioSample(currAcd.getCut(), mediaSeekTo);
                } else {
                    debugLogBuffer("getMediaSample: nextSample " + currAcd.getCut().getMedia().getPath());
                    continueRead = mResourceCacheManager.nextSample(mCurrentMediaSampleAudioCutData.getCut());
                }
                
                readSample = mCurrentMediaSampleAudioCutData.getAudioSample();
                
                // This reduces to: stop when the read reports no more data, or when a sample with
                // a non-null payload has arrived. Samples without a payload are skipped by reading
                // the next one.
                if (continueRead == false || (readSample != null && (readSample == null || readSample.sample != null))) {
                    break;
                }

                // Only the first pass seeks; every later pass reads the following sample.
                mediaSeekTo = -1; // continue to next one sample
            }
        } catch (UnsupportedOperationException e) {
            readSample = null;
        } catch (UnknownError e) {
            readSample = null;
        }
        debugLogBuffer("getMediaSample: END: " + currAcd.getCut().getMedia().getPath());
        return readSample;
	}
		  
	private void initAudioCutData(ArrayList<AudioCutData> currAudioCutDataList, ArrayList<AudioCutData> prevAudioCutDataList, long currentMediaTime, boolean seeking) {
		if (currAudioCutDataList == null) {
		  return;
		}
		
        debugLogRun("initAudioCutData: currPosUs:" + currentMediaTime + " currAudioCutDataList.size():" + currAudioCutDataList.size());
		for (int i = 0; i < currAudioCutDataList.size(); i++) {
		    AudioCutData currAcd = currAudioCutDataList.get(i);

  		  // Mark-in time is expected to be non-negative.
  		  if (currAcd.getCut().getMarkInTime() < 0) {
  		    Log.e(TAG, "initAudioCutData: getMarkInTime < 0");
  		  }
		  
		  // Check if data is exist in AudioCutDataList.
		  boolean isNewData = true;
		  // Cuts are matched by reference. A cut not played in the previous list is new, which
		  // decides both how getMediaSeek positions it and whether its resampler is configured.
		  for(AudioCutData srcData: prevAudioCutDataList) {
            if (currAcd.getCut() == srcData.getCut()) {
		      isNewData = false;
		    }
		  }
		  
          long seekTo = MediaUtil.getMediaSeek(currAcd.getCut(), currentMediaTime, isNewData, seeking, false);
          
          // Request specific MediaSample
          MediaSample tempSample = getMediaSample(currAcd, seekTo);
                                  
          if (tempSample != null && tempSample.sample != null) {
              currAcd.setFixedAudioBuffer(new AudioBuffer(mFixedBufferSize));
              currAcd.setAudioSample(tempSample);
              if (seeking) {
                currAcd.setAudioBuffer(new AudioBuffer());
              }
                
              debugLogRun("initAudioCutData: isNewData:" + isNewData + " index:" + i + " mediaSeek:" + seekTo + " filePath:" + currAcd.getCut().getMedia().getPath());
                
              if (currAcd.getResampler() == null) {
                  currAcd.createResampler();  
              }
                
              // Resamplers of reused cuts keep their existing settings. New ones take the input
              // format from the last onOutputFormatChanged.
              if (isNewData) {
                  currAcd.getResampler().setInFreq(mSampleRate);
                  currAcd.getResampler().setInCh(mChannelCount);
                  currAcd.getResampler().setInByPS(mSampleSize);
                  currAcd.getResampler().setOutFreq(mConfig.outputSampleRate);
                  currAcd.getResampler().setOutCh(mConfig.outputChannelCount);
                  currAcd.getResampler().setOutByPS(mConfig.outputSampleSize); 
                  currAcd.getResampler().init();
                  
                  debugLogRun("initAudioCutData: init resampler: index:" + i + " filePath:" + currAcd.getCut().getMedia().getPath());
              }
                
              int estimateOutputSize = currAcd.getResampler().estimateOutputSize(currAcd.getAudioSample().sample.length);
              byte[] outBuf = new byte[estimateOutputSize];
              int outBufSize = currAcd.getResampler().run( currAcd.getAudioSample().sample, currAcd.getAudioSample().sample.length, outBuf);
              debugLogRun("initAudioCutData: after resampler" + "index:" + i + " estimateSize:" + estimateOutputSize + " outBufSize:" + outBufSize);
              // The resampled first sample replaces the dynamic data only when a dynamic buffer
              // exists. A new one is created only when seeking.
              if (currAcd.getAudioBuffer() != null) {
                  currAcd.getAudioBuffer().mBuffer = Arrays.copyOfRange(outBuf, 0, outBufSize);
              }
          } else {
              // On a failed read, all buffers are cleared. prepareFixedBuffer then emits silence
              // for this cut.
              currAcd.setAudioSample(null);
              currAcd.setAudioBuffer(null);
              currAcd.setFixedAudioBuffer(null);
          }
		}
        debugLogRun("initAudioCutData DONE");
	}
	
	/**
     * It handles the case when one newCutData is compared with oldCutData
     * @param audioCutDataList1 current AudioCutDataList which is built from new Segment
     * @param audioCutDataList0 old AudioCutDataList which was previously used
	 */
	private void removeUnusedCutData(ArrayList<AudioCutData> audioCutDataList1, ArrayList<AudioCutData> audioCutDataList0) {
		// Nothing is released when the new list is null or empty.
		if (audioCutDataList1 == null || audioCutDataList1.size() <= 0	||
            audioCutDataList0 == null) {
		  return;
		}
		
        debugLogRun("removeUnusedCutData");
		
		/* Find the data in audioCutDataList0, but not in audioCutDataList1
    */
        for(int i = 0; i < audioCutDataList0.size(); i++) {
          boolean isSame = false;
        
          for(int j = 0; j < audioCutDataList1.size(); j++) {
            if(audioCutDataList1.get(j).getCut() == audioCutDataList0.get(i).getCut()) {
              isSame = true;
            }
          }
          
          // If new segment does not contain "i-th" audio cut, release the data.
          if (!isSame) {
            debugLogRun("removeUnusedCutData: index:" + i + " path:" + audioCutDataList0.get(i).getCut().getMedia().getPath());
            audioCutDataList0.get(i).release();
          }
        }
        debugLogRun("removeUnusedCutData DONE");
    }
    
    /*
     * Get AudioCutData List from Current Segment
     * Insert new segment data into currAudioCutDataList
     */
    private ArrayList<AudioCutData> getNewCutList(Segment currSegment, long currentMediaTime, ArrayList<AudioCutData> candidateList) {
        if (currSegment == null) {
          return null;
        }

		debugLogRun("getNewCutList");
        ArrayList<AudioCutData> newList = new ArrayList<AudioCutData>();
		for (SegmentItem segmentItem : currSegment.getItemList()) {
            if (segmentItem instanceof SegmentCut) {
              SegmentCut segmentCut = (SegmentCut) segmentItem;
              
              Cut cut = segmentCut.getCut();
              Media media = cut.getMedia();
              if (!(cut instanceof CutVirtual) && (media instanceof MediaAudio)) {
                AudioCutData foundAcd = null;
                if (candidateList != null) {
                  for (AudioCutData acd : candidateList) {
                    // Reuse matches with equals(), which keeps the cut's resampler and leftover
                    // bytes so audio continues across a segment boundary.
                    if (acd.getCut().equals(cut)) {
                      foundAcd = acd;
                      break;
                    }
                  }
                }
                
                if (foundAcd != null) {
                  // reuse previous one.
                  newList.add( foundAcd );
                } else {
                  // found new audio cut
                  newList.add( new AudioCutData(cut, segmentCut));
                }
				debugLogRun("getNewCutList: " + cut);
              }
            }
		}
		debugLogRun("getNewCutList DONE: size:" + newList.size());
		return newList;
	}
	
	private void prepareNullMixedBuffer(long currentMediaTime) {
    debugLogBuffer("prepareNullMixedBuffer");
    AudioBuffer preparedBuf = new AudioBuffer(mFixedBufferSize);
    // A silent buffer keeps the timeline advancing when there is no segment or no audio cut.
    preparedBuf.mSize = mFixedBufferSize;
    preparedBuf.mPresentationTimeUs = currentMediaTime;
    preparedBuf.mFlags = mFlags;
    addToMixedBuffer(preparedBuf);
    debugLogBuffer("prepareNullMixedBuffer DONE: preparedBuf.mPresentationTimeUs:" + preparedBuf.mPresentationTimeUs);
	}
  
	/*
	 *  Split a 16-bit sample into two little-endian bytes
	 */
	private byte[] convertSampleTo16bitsBuffer(short val) {
      // Low byte first: 0x1234 becomes 0x34, 0x12.
      byte[] modifyBuf = new byte[2];                    
      modifyBuf[0] = (byte) val;
      modifyBuf[1] = (byte) (val >> 8);
      return modifyBuf;
	}
	
	private short convert16bitsBufferToSample(byte[] buffer, int index) {
	  // Each byte is masked with 0xff so a negative byte is not sign-extended over the other byte.
	  // The bytes 0xFF, 0x7F give 0x7FFF.
	  return (short)((((short)(buffer[index+1] & 0xff)) << 8) | ((short)(buffer[index] & 0xff)));
	}
	
	/*
	 *  Mix up data from different buffers:  currAudioCutDataList, then put the date into mMixedBufferQueue;
	 */
	private void prepareMixedBuffer(Segment currSegment, ArrayList<AudioCutData> currAudioCutDataList, long currentMediaTime) {
      if (currAudioCutDataList.size() == 0) {
		  Log.e(TAG, "prepareMixedBuffer currAudioCutDataList==0");
		  return;
		}
		
		Map<Cut, Double> volumeMap = AudioComposer.compileAudioRendererMap(currSegment, currentMediaTime);
		int trackCount = currAudioCutDataList.size();
        debugLogBuffer("prepareMixedBuffer: trackCount:" + trackCount);
        AudioBuffer preparedBuf = new AudioBuffer(mFixedBufferSize);

        // Steps 2 bytes at a time, so the output must be 16-bit samples. Interleaved channels are
        // mixed sample by sample.
        for(int pos = 0; pos < mFixedBufferSize; pos += 2) {
			int mixedData = 0;
			for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
				double volume = 1.0;
                // Per-cut volumes apply only when the map covers at least every track. Otherwise
                // all tracks mix at 1.0.
                if (volumeMap != null && volumeMap.size() >= trackCount) {
                    volume = volumeMap.get( (currAudioCutDataList.get(trackIndex)).getCut() );
                }
				// The sum is kept as an int and clamped to the 16-bit range below: 30000 + 10000
				// stores 32767.
				mixedData += (int)(volume *  convert16bitsBufferToSample((currAudioCutDataList.get(trackIndex)).getFixedAudioBuffer().mBuffer, pos));
			}
			
            byte[] mixedBytes = convertSampleTo16bitsBuffer((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixedData)));
            preparedBuf.mBuffer[pos] = mixedBytes[0];
            preparedBuf.mBuffer[pos + 1] = mixedBytes[1];
		}
        
		//Create the mixed audio buffer and queue it for the renderer.
        preparedBuf.mSize = mFixedBufferSize;
        preparedBuf.mPresentationTimeUs = currentMediaTime;  
        preparedBuf.mFlags = mFlags;
        addToMixedBuffer(preparedBuf); 
        debugLogBuffer("prepareMixedBuffer DONE: preparedBuf.mPresentationTimeUs:" + preparedBuf.mPresentationTimeUs);
	}
  
	public void start() {
        debugLog("start");
		
		// Only one producer thread is ever created; later calls do nothing.
		if (mThread == null) {
		    mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);                    
                    doRun();
                }
		    }, TAG);
		    debugLog("start: Thread.start...");
	        mThread.setName(TAG);
	        mThread.start();
	    }
	}
	
	public void startAudioRenderer() {
	    if (mAudioRenderer != null) {
            mIsAudioRenderer = true;
            // The renderer is started and paused at once, so sound begins only on startPlayback.
            // The flag lets doRun restart it on seeks and new lists.
            mAudioRenderer.start();
            mAudioRenderer.pauseAudio();
	    }
	}
    
	public void stop()
  {
      debugLog("stop");
      // The listener is removed first so no further samples are stored. Both waits are then woken
      // so doRun can see mTerminated and exit.
      removeSinkListener();
      mTerminated = true;
      
      synchronized(mBlockObj) {
          mBlockObj.notifyAll();
      }
      
      synchronized (mPlaybackLock) {
          mPlaybackLock.notify();
      }
      debugLog("stop End");
  }
  
	/*
	 * The main loop to get audio data and fill data into the playback.
	 */
	final void doRun() {
        debugLogRun("doRun");
			
		Segment prevSegment = null;	
		Segment currSegment = null;
			
        int segmentIndex = -1;
			
		long currentMediaTime = 0;
		long seekTime = -1;
		
		ArrayList<AudioCutData> prevAudioCutDataList = new ArrayList<AudioCutData>();
        ArrayList<AudioCutData> currAudioCutDataList = prevAudioCutDataList;
        
        List<Segment> currAudioSegments = null;
        boolean bLoadedSegment = false;
        
		clearMixedBuffer();
        
			while (!mTerminated) {
                List<Segment> newSegments = getSegments();
                // New segment data is available, so need to reset status
                if( newSegments != null ) {
                    currAudioSegments = newSegments;
                    segmentIndex = 0;
                    currentMediaTime = 0;
                    mEndOfStream = false;
                    bLoadedSegment = false;
                    if (mIsAudioRenderer) {
                        resetAudioRenderer();
                    }
                    clearMixedBuffer();
                    continue;
                }
                
	            // Wait while paused or at the end of stream.
                if (mEndOfStream || (mAudioRenderer != null && !mAudioRenderer.isPlaying())) {
                    synchronized(mPlaybackLock) {
                        try {
                          mPlaybackLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    continue;
                }
                
		        // Handle a pending seek
		        if (mSeekTimeUs >= 0) {
                    debugLogRun("seeking... start mSeekTimeUs:" + mSeekTimeUs);
                    currentMediaTime = mSeekTimeUs;
                    seekTime = mSeekTimeUs;
                    mSeekTimeUs = -1;
                    segmentIndex = getAudioSegmentIndexByTime(currAudioSegments, currentMediaTime);
                    bLoadedSegment = false;
                    if (mIsAudioRenderer) {
                        resetAudioRenderer();
                    }
                    clearMixedBuffer();
                    // Makes the segment playing before the seek the one released below, unless the
                    // seek lands in the same segment.
                    prevSegment = currSegment;
                } 
                
                if (bLoadedSegment == false) {
                    bLoadedSegment = true;
                    // segmentIndex gives the next segment index to be loaded.
                    currSegment = loadSegmentByIndex(currAudioSegments, segmentIndex, false);
                    if(currSegment != null) {
                        // get Audio data list of current Segment.
                        currAudioCutDataList = getNewCutList(currSegment, seekTime, prevAudioCutDataList);
                        removeUnusedCutData(currAudioCutDataList, prevAudioCutDataList);
                        initAudioCutData(currAudioCutDataList, prevAudioCutDataList, seekTime, seekTime != -1);
                        // allow for continuous segment
                        // Only consume the old segment, which is behind current segment
                        if(prevSegment != currSegment) {
                            releaseSegment(prevSegment);
                        }
                     }
                 }
                
		            // Check if whole media data come to end.
		            // Edge condition: if there is no Segment or empty segment, currentMediaTime > mGlobalDurationUs
		            if (currentMediaTime > mGlobalDurationUs + US_PER_WRITE ) {
		                Log.w(TAG, "isEndOfStream");
		                releaseSegment(prevSegment);
		                releaseSegment(currSegment);
		                mEndOfStream = true;		            
		                mFlags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
		                prepareNullMixedBuffer(currentMediaTime);
		                prevAudioCutDataList = currAudioCutDataList;
		                // The last buffers go out even when fewer than the water level are left.
		                synchronized (mBlockObj) {
		                    mWaterlevel = true;
		                    mBufReady = true;
		                    mBlockObj.notify();
		                }
		                continue;
		            }
			
			    if (currSegment != null && currentMediaTime >= currSegment.getEndTime()) {
		            debugLogRun("[SEGMENT END] bufferTimeUs:" + currentMediaTime + " endTime:" + currSegment.getEndTime());
		            // Completely consume audio segment, move idx to the next segment, and set flag for "bLoadedSegment".
		            prevSegment = currSegment;
	                // The loop restarts with the same media time, so the next segment is loaded
	                // before any buffer is made.
	                segmentIndex++;
			        prevAudioCutDataList = currAudioCutDataList;
			        bLoadedSegment = false;
	                continue;
	            }

			    //Mixed buffer queue is already full... Let renderer empty the queue first.
			    synchronized (mBlockObj) {
		          // Waits once, at 20 queued buffers, until the consumer takes one or stop() wakes
		          // it.
		          if (getMixedBufferSize() >= QUEUE_SIZE) {
				    try {
                      debugLogBuffer("Mixed buffer queue is full... Waiting...");
                      mBlockObj.wait();
                    } catch (InterruptedException e) {
                      e.printStackTrace();
                    }
                  }
                }
                
                // Prepare "Fixed" buffer
                if (segmentIndex != -1 && currAudioCutDataList != null && currAudioCutDataList.size() != 0) {
                    // prepareFixedBuffer must run first: it guarantees every cut has a filled
                    // fixed buffer for the mixer.
                    prepareFixedBuffer(currAudioCutDataList);
                    prepareMixedBuffer(currSegment, currAudioCutDataList, currentMediaTime);
                } else {
                    prepareNullMixedBuffer(currentMediaTime);
                }
                                
			    synchronized(mBlockObj) {
                    //Notify ready if we've accumulated enough mixed buffer
                    //This makes the renderer wait until this point before it renders
                    if (getMixedBufferSize() > 10) {
                        mWaterlevel = true;
                        mBufReady = true;
                        mBlockObj.notify();
                        debugLogBuffer("Mixed buffer queue is filling correctly...");
                    }
                    currentMediaTime += US_PER_WRITE;
                    // Only the first buffer after a seek is treated as seeking.
                    seekTime = -1;
                    prevAudioCutDataList = currAudioCutDataList;
                }
            }
            
        	if (currSegment != null) {
                releaseSegment(currSegment);
        	}
      
            // Release the previous segment as well
            if(prevSegment != null) {
                releaseSegment(prevSegment);
            }
      
            if (mAudioRenderer != null) {
                mAudioRenderer.releaseRenderer();
                mAudioRenderer = null;
            }
      
            mResourceCacheManager.removeSampleListener(mAudioSampleListener);
            mResourceCacheManager = null;
            
           // handle case which setSegment when while loop has exited.
            synchronized (mSegmentLock) {
                // Drops any list set after the loop exited so it is never picked up.
                mAudioSegments = null;
            }
            debugLogRun("doRun DONE");
	}

    private void resetAudioRenderer() {
        // TODO:We just stop the playing audio,
        // but we also need to reset the mAudioCutDataList, when we flush
        // mAudioRenderer.
        if (mAudioRenderer.isPlaying()) {
            debugLogRun("resetAudioRenderer: stop and play");
            mAudioRenderer.stopAudio();
            mAudioRenderer.playAudio();
        }
    }
	
    private synchronized List<Segment> getSegments() {
        // Hands the pending list over once and clears it, so each setSegments causes exactly one
        // reset in doRun.
        List<Segment> segmentList = mAudioSegments;
        mAudioSegments = null;
        return segmentList;
    }
    
	/*
	 * Called by main thread, set audio segment
	 */
    public synchronized void setSegments(List<Segment> segmentList, long globalDurationUs) {
        // segmentList must be non-null.
        debugLog("setSegment: segments.size = " + segmentList.size());
        
        //TODO: what's proper flag when updating parameters?
        synchronized(mBlockObj) {
            mBufReady = false;
        }

        mGlobalDurationUs = globalDurationUs;
        mAudioSegments = segmentList;
        
        synchronized (mPlaybackLock) {
            mPlaybackLock.notify();
        }
	}
    final int getMixedBufferSize() {
 		synchronized (mMixedBufferQueue) {
 		  return mMixedBufferQueue.size();
 		}
	}

	private void addToMixedBuffer(AudioBuffer mixedBuffer) {
 		synchronized (mMixedBufferQueue) {
 			debugLogBuffer("addToMixedBuffer");
            mMixedBufferQueue.add(mixedBuffer);
        }
	}
    
	private void clearMixedBuffer() {
 		synchronized (mMixedBufferQueue) {
 			debugLogBuffer("clearMixedBuffer");
 			mMixedBufferQueue.clear();
        }
	}
  
	//Get one available mixed buffer for consuming.
	final AudioBuffer getOneMixedBuffer() {
 		synchronized (mMixedBufferQueue) {
 			debugLogBuffer("getOneMixedBuffer");
            return mMixedBufferQueue.poll();
        }
	}
  
	public void startPlayback()
	{
        // Refused at end of stream; seekTo must reset first.
        if(mAudioRenderer == null){
            Log.w(TAG, "startPlayback: mAudioRenderer == null");
            return;
        } else if (isEndOfStream()) {
            Log.w(TAG, "startPlayback: isEndOfStream()");
            return;
        }
        debugLog("startPlayback");
        mAudioRenderer.playAudio();
        
        synchronized (mPlaybackLock) {
            mPlaybackLock.notify();
        }
	}
  
	public void pausePlayback()
	{
	  if(mAudioRenderer != null){
	    debugLog("pausePlayback");
      mAudioRenderer.pauseAudio();
	  }
	}
	
	public void stopPlayback()
	{
      if(mAudioRenderer != null){
	    debugLog("stopPlayback");
        mAudioRenderer.stopAudio();
	  }
	}
	
    /**
     * Wakes the producer without changing any state.
     */
    public void startProduction() {
        synchronized (mPlaybackLock) {
            mPlaybackLock.notify();
        }
    }

    //============================================
    // Flag for debug
    //============================================
	private void debugLog(String msg)
	{
		if (DEBUG_LOG)
		{
			Log.i(TAG, msg);
		}
	}

	private void debugLogRun(String msg)
	{
		if (DEBUG_LOG_RUN)
		{
			Log.d(TAG, "[doRun] " + msg);
		}
	}
	
	final void debugLogBuffer(String msg)
	{
		if (DEBUG_LOG_BUFFER)
		{
			Log.d(TAG, msg);
		}
	}
	
    private ResourceCacheManager.SampleListener mAudioSampleListener = new ResourceCacheManager.SampleListener(){

        @Override
        public boolean onSampleRead(Cut key, OESHandler obj, MediaSample sample, boolean requestTexture) {
            // Store the sample for the cut currently being read
            if ( mCurrentMediaSampleAudioCutData != null && mCurrentMediaSampleAudioCutData.getCut() == key ) {
                debugLogBuffer("onSampleRead " +mCurrentMediaSampleAudioCutData.getCut().getMedia().getPath() +" presentationTimeUs " + sample.info.presentationTimeUs);
                mCurrentMediaSampleAudioCutData.setAudioSample(sample);
                return true;
            }
            return false;
        }

        @Override
        public boolean onSampleRead(Cut key, OESHandler obj, Bitmap bitmap) {
            // Do not handle it
            return false;
        }

        @Override
        public boolean onOutputFormatChanged(Cut key, OESHandler obj, MediaFormat mediaFormat, boolean updateSurface) {
            // Save the audio format parameters
            if (mediaFormat != null) {
                boolean status = false;
                if (mediaFormat.getString(MediaFormat.KEY_MIME).indexOf("audio") != -1) {
                    mSampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    mChannelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    // The sample size comes from the output configuration, not from the media
                    // format.
                    mSampleSize = mConfig.outputSampleSize; 
                    status = true;
                }
                return status;
            }
            return false;
        }
    };

    public void setOnPositionUpdateListener(OnPositionUpdateListener listener) {
        mOnPositionUpdateListener = listener;
    }
    
    public interface OnPositionUpdateListener {
        void onPositionUpdate(long currPosition);
    }

    public boolean isEndOfStream() {
        synchronized(mBlockObj) {
            return mEndOfStream;
        }
    }
    
    private void reset() {
        debugLogBuffer("reset");
        
        synchronized(mBlockObj) {
            mEndOfStream = false;
            // Also cleared: mFlags, so later buffers no longer carry the end-of-stream flag.
            mPlaybackStartTimeUs = 0;
            mCurrPosUs = 0;
            mFlags = 0;
        }
        
        if (mAudioRenderer != null) {
            mAudioRenderer.stopAudio();
        }
    }
    
    public AudioBuffer getAudioBuffer() {
        debugLogBuffer("getAudioBuffer");
        AudioBuffer buffer = null;
        
        // Lock order is mBlockObj then mMixedBufferQueue, the same as in doRun.
        synchronized (mBlockObj) {
            if (getMixedBufferSize() == 0) {
                mBufReady = false;
            }
            
            // TODO: while or if?
            while (mBufReady == false) {
                try {
                    mBlockObj.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
            // Take one mixed buffer for the caller
            synchronized (mMixedBufferQueue) {
                buffer = mMixedBufferQueue.poll();
            }
            
            // Frees the producer once the queue drops below QUEUE_SIZE.
            if (getMixedBufferSize() < QUEUE_SIZE) {
                mBlockObj.notify();
            }
        }
        debugLogBuffer("getAudioBuffer DONE");
        return buffer;
    }
}

/*
 * Transcodes one source media file into an output file through the editing engine's production
 * mode. The constructor reads the source's metadata once into a map, initialises the engine and
 * creates an EditingManager whose events all go to one ProductionListener wrapping the caller's
 * callback. start() builds a movie holding one full-length cut per track type the metadata reports
 * and starts production at a size derived from the source dimensions. The metadata accessors fall
 * back to fixed defaults when a key is missing or does not parse. pause, resume and stop forward
 * to the manager until release() drops it.
 */
package com.torletro.you.transcode;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.util.Pair;

import com.torletro.cesar.editingmanager.EditingManager;
import com.torletro.cesar.movie.Cut;
import com.torletro.cesar.movie.Effect;
import com.torletro.cesar.movie.Group;
import com.torletro.cesar.movie.Layer;
import com.torletro.cesar.movie.Media;
import com.torletro.cesar.movie.MediaAudio;
import com.torletro.cesar.movie.MediaStream;
import com.torletro.cesar.movie.MediaVideo;
import com.torletro.cesar.movie.Movie;
import com.torletro.cesar.movie.Track;
import com.torletro.cesar.movie.Transition;
import com.torletro.you.Globals;
import com.torletro.you.utility.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaTranscodeHelper_CESAR {
	enum TYPE {
		Video,
		Audio;
	}

	private String mSourcePath = "";
	private String mOutputPath = "";
	private TranscodeCallback mListener = null;
	/**
	 * Keyed by MediaMetadataRetriever key constants; a value is null when the retriever returned
	 * nothing for that key.
	 */
	private Map<Integer, String> mMetadata = new HashMap<Integer, String>();
	
    private boolean mGLES2Only = false;
	private EditingManager mEditingManager = null;


	public MediaTranscodeHelper_CESAR(String source, String destination, TranscodeCallback listener) {
		mSourcePath = source;
		mOutputPath = destination;
		mListener = listener;
		
		// Runs before the manager exists; if setDataSource throws, the exception leaves the
		// constructor because loadMetadata has no catch.
		loadMetadata();
		
		// The engine is initialised before the EditingManager is constructed.
		Globals.initEditingEngine();
		// Get GLES2Only
		mGLES2Only = isGles2Only();
		// Init editing manager
		mEditingManager = new EditingManager(mGLES2Only, EditingManager.Mode.PRODUCTION);
		// One listener object receives the prepared, completion, progress and error events.
		ProductionListener oProdListener = new ProductionListener(this, mListener);
		mEditingManager.setOnPreparedListener(oProdListener);
		mEditingManager.setOnCompletionListener(oProdListener);
		mEditingManager.setOnProductionProgressListener(oProdListener);
		mEditingManager.setOnErrorListener(oProdListener);
	}
	
	public void start() {
		Movie movie = buildMovie();
    	Pair<Integer, Integer> oOutputSize = getOutputSize();
    	String sCacheDir = UiUtils.getCacheDirPath(Globals.getInstance().getApplicationContext());
		// Width and height come from getOutputSize, already scaled, snapped to multiples of 16 and
		// swapped for rotation.
		mEditingManager.startProduction(movie, 
				oOutputSize.first, oOutputSize.second, 
				800*1000, 22050, 1, 
				mOutputPath, sCacheDir);
	}
	
	public void pause() {
		if (mEditingManager != null) {
			mEditingManager.pauseProduction();
		}
	}
	
	public void resume() {
		if (mEditingManager != null) {
			mEditingManager.resumeProduction();
		}
	}
	
	/**
	 * The output file is deleted whether or not production finished, so a partial result is
	 * removed.
	 */
	public void stop() {
		if (mEditingManager != null) {
			mEditingManager.stopProduction();
		}
		File tempFile = new File(mOutputPath);
		if (tempFile != null && tempFile.exists()) {
			tempFile.delete();
		}
	}
    
    /**
     * After this, mEditingManager is null, so pause, resume and stop skip the engine and stop only
     * deletes the output file.
     */
    public void release() {
        if (null != mEditingManager) {
        	mEditingManager.stopProduction();
        	
        	mEditingManager.setOnPreparedListener(null);
        	mEditingManager.setOnSeekCompleteListener(null);
        	mEditingManager.setOnCompletionListener(null);
        	mEditingManager.setOnErrorListener(null);

            mEditingManager = null;
        }
    }
    
    
	private boolean isGles2Only() {
		ActivityManager am = (ActivityManager)Globals.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 is 2.0 and
		// anything up to it counts as GLES2-only.
		if (info.reqGlEsVersion <= 0x20000) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private void loadMetadata() {
		try{
			MediaMetadataRetriever oMetaRetriever = new MediaMetadataRetriever();
			oMetaRetriever.setDataSource(mSourcePath);
			if(oMetaRetriever != null){
				mMetadata.put(MediaMetadataRetriever.METADATA_KEY_DURATION,
						oMetaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
				mMetadata.put(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO,
						oMetaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO));
				mMetadata.put(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO,
						oMetaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
				mMetadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
						oMetaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
				mMetadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
						oMetaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
				mMetadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,
						oMetaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
				// Releases the retriever only after all six keys have been read into mMetadata.
				try { oMetaRetriever.release(); } catch (java.io.IOException e) { }
			}
		}finally{

		}
	}
	
	private long getDuration() {
		long oDuration = 0;
		
		try {
			oDuration = Long.parseLong(mMetadata.get(MediaMetadataRetriever.METADATA_KEY_DURATION));
			// The retriever reports milliseconds; multiplying by 1000 gives microseconds, so
			// "5000" becomes 5000000. A missing value stays 0.
			oDuration = oDuration*1000;
		} catch (Exception ex) {
			Log.d("MediaTranscodeHelper_C", Log.getStackTraceString(ex));
		}
		
		return oDuration;
	}
	
	private boolean hasVideoTrack() {
		boolean oHasVideoTrack = false;
		
		try {
			// A missing key gives null, whose equals call throws; the catch then leaves the result
			// false.
			oHasVideoTrack = mMetadata.get(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO).equals("yes");
		} catch (Exception ex) {
			Log.d("MediaTranscodeHelper_C", Log.getStackTraceString(ex));
		}
		
		return oHasVideoTrack;
	}
	
	private boolean hasAudioTrack() {
		boolean oHasAudioTrack = false;
		
		try {
			oHasAudioTrack = mMetadata.get(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO).equals("yes");
		} catch (Exception ex) {
			Log.d("MediaTranscodeHelper_C", Log.getStackTraceString(ex));
		}
		
		return oHasAudioTrack;
	}
	
	private int getVideoWidth() {
		// 640 and the 480 below are the fallbacks used when the size keys are missing or not
		// numeric.
		int oWidth = 640;
		
		try {
			oWidth = Integer.valueOf(mMetadata.get(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
		} catch (Exception ex) {
			Log.d("MediaTranscodeHelper_C", Log.getStackTraceString(ex));
		}
		
		return oWidth;
	}
	
	private int getVideoHeight() {
		int oHeight = 480;
		
		try {
			oHeight = Integer.valueOf(mMetadata.get(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
		} catch (Exception ex) {
			Log.d("MediaTranscodeHelper_C", Log.getStackTraceString(ex));
		}
		
		return oHeight;
	}
	
	private Pair<Integer, Integer> getOutputSize() {
		int oOriW = getVideoWidth();
		int oOriH = getVideoHeight();
		int oOutW = 640;
		int oOutH = 480;
		
		double scale = 1;
		// Scale starts at 1, so the source is never enlarged; it shrinks so that both sides fit
		// within 640. If either side is 0, scale stays 1.
		if(!(oOriW == 0 || oOriH == 0)) {
			scale = Math.min(scale, Math.min(640.0/oOriW, 640.0/oOriH));
		}
		
		// Example: 1280x720 gives scale 0.5, so 640x360. Subtracting the remainder rounds down to
		// a multiple of 16, giving 640x352.
		oOutW = (int)Math.ceil(oOriW * scale);
		if(oOutW%16 > 0)
			oOutW -= oOutW%16;
		oOutH = (int)Math.ceil(oOriH * scale);
		if(oOutH%16 > 0)
			oOutH -= oOutH%16;
		
		Media.RotationAngleZ oRotation = getRotation();
		// For quarter-turn rotations, width and height swap so the output follows the displayed
		// orientation.
		if(oRotation.equals(Media.RotationAngleZ.ROTATION_90) || oRotation.equals(Media.RotationAngleZ.ROTATION_270)) {
			int oTmp = oOutW;
			oOutW = oOutH;
			oOutH = oTmp;
		}
		
		return Pair.create(oOutW, oOutH);
	}
	
	private Media.RotationAngleZ getRotation() {
		Media.RotationAngleZ oRotation = Media.RotationAngleZ.ROTATION_0;
		
		try {
			String orientation = mMetadata.get(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			if (orientation.equals("0")) {
				oRotation = Media.RotationAngleZ.ROTATION_0;
			} else if (orientation.equals("270")) {
				oRotation = Media.RotationAngleZ.ROTATION_90;
			} else if (orientation.equals("180")) {
				oRotation = Media.RotationAngleZ.ROTATION_180;
			} else if (orientation.equals("90")) {
				oRotation = Media.RotationAngleZ.ROTATION_270;
			}
		} catch (Exception ex) {
			Log.d("MediaTranscodeHelper_C", Log.getStackTraceString(ex));
		} 
		
		return oRotation;
	}
	
	private Movie buildMovie() {
		long oDuration = getDuration();
		MediaStream oVS = null;
		MediaStream oAS = null;
		
		if (hasVideoTrack()) {
			// Each stream gets one cut spanning 0 to the full duration, in one track, in a layer
			// with no second track, transitions or effects.
			oVS = createStream(createLayer(createTrack(createCut(mSourcePath, 0, oDuration, TYPE.Video)), null, null, null));
		}
		
		if (hasAudioTrack()) {
			oAS = createStream(createLayer(createTrack(createCut(mSourcePath, 0, oDuration, TYPE.Audio)), null, null, null));
		}
		
		// A track type the metadata does not report is passed to Movie as null.
		return new Movie(oVS, oAS);
	}
	
	/**
	 * All given layers go into a single group, which is the stream's only group.
	 */
	private static MediaStream createStream(Layer... layers)
	{
		MediaStream oStream = new MediaStream();

		List<Group> listGroup = new ArrayList<Group>();
		oStream.setGroupList(listGroup);
		Group oGroup = new Group();
		listGroup.add(oGroup);

		List<Layer> listLayer = new ArrayList<Layer>();
		oGroup.setLayerList(listLayer);

		Collections.addAll(listLayer, layers);

		return oStream;
	}
	
	private Layer createLayer(Track track1, Track track2, List<Transition> transitionList, List<Effect> effectList)
	{
		Layer oLayer = new Layer();
		
		oLayer.setTrack1(track1);
		oLayer.setTrack2(track2);
		oLayer.setTransitionList(transitionList);
		oLayer.setEffectList(effectList);

		return oLayer;
	}

	/**
	 * The cuts keep the order in which they are passed.
	 */
	private Track createTrack(Cut... cuts)
	{
		Track oTrack = new Track();
		
		List<Cut> cutList = new ArrayList<Cut>();
		oTrack.setCutList(cutList);

		Collections.addAll(cutList, cuts);

		return oTrack;
	}

	private Cut createCut(String mediaPath, long startTimeMs, long endTimeMs, TYPE mediaType)
	{
		Cut oCut = new Cut();
		
		Media oMedia = null;
        if (mediaType == TYPE.Video) {
            MediaVideo oMediaVideo = new MediaVideo();
            // Uses the same angle mapping as getOutputSize, so the frame rotation matches the
            // swapped output size.
            oMediaVideo.setRotationAngle(Media.RotationAngleX.ROTATION_0, Media.RotationAngleY.ROTATION_0, getRotation());
            oMedia = oMediaVideo; 
        }
        else if (mediaType == TYPE.Audio) {
        	oMedia = new MediaAudio();
        }
        // Both TYPE values assign oMedia above, so it is non-null here.
        oMedia.setPath(mediaPath);

        oCut.setMedia(oMedia);
        oCut.setStartTime(startTimeMs);
        oCut.setEndTime(endTimeMs);
        // The mark-in point is always 0, and the mark-out point is the cut length. With the single
        // cut from buildMovie, that length equals the full duration.
        oCut.setMarkInTime(0);
        oCut.setMarkOutTime(endTimeMs - startTimeMs);

		return oCut;
	}
}

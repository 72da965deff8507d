/*
 * Builds error records and routes them to one process-wide listener. Callers create an
 * ErrorDetailInfo either from an explicit error and extra, or from a Media whose subtype picks the
 * extra and whose path is kept. handle logs the record, then passes it to the listener along with
 * the EditingManager registered with it. Both are static and are set together by
 * setOnErrorListener. Until then, or once the manager has been garbage-collected, handle only
 * logs.
 */
package com.torletro.cesar.renderengine;

import android.util.Log;

import com.torletro.cesar.editingmanager.EditingManager;
import com.torletro.cesar.editingmanager.EditingManager.OnErrorListener;
import com.torletro.cesar.movie.Media;
import com.torletro.cesar.movie.MediaAudio;
import com.torletro.cesar.movie.MediaImage;
import com.torletro.cesar.movie.MediaVideo;

import java.lang.ref.WeakReference;

public class ErrorHandler {
	
	private static final String TAG = ErrorHandler.class.getSimpleName();
	
	/**
	 * Error type for error handler.
	 */
	public static enum Error {
		// error that refer to MediaPlayer's error
		MEDIA_ERROR_UNKNOWN					(1),
		MEDIA_ERROR_IO						(-1004),
		MEDIA_ERROR_UNSUPPORTED				(-1010),
		MEDIA_ERROR_NO_ENCODER				(-1011),
		MEDIA_ERROR_DECODER					(-1012),
		MEDIA_ERROR_PREPARE					(-1013),
		MEDIA_ERROR_MALFORMED				(-1007),
		MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK	(200),
		MEDIA_ERROR_SERVER_DIED				(100),
		MEDIA_ERROR_TIMED_OUT				(-110),
		// error that refer to file exceeding number error
		MEDIA_NOT_FOUND						(-9001),
		// error that refer to storage low space error
		STORAGE_FULL						(-8001);
		private final int errorCode;
		
		private Error(int code) {
			this.errorCode = code;
		}
		
		public int getCode() {
			return this.errorCode;
		}
	}
	
	/**
	 * Extra information that can be attached to the above error type
	 */
	public static enum Extra {
		EXTRA_NONE			(0),
		EXTRA_VIDEO			(1),
		EXTRA_AUDIO			(2),
		EXTRA_IMAGE			(3),
		EXTRA_SEEK			(4);
		
		private final int extraCode;
		
		private Extra(int code) {
			this.extraCode = code;
		}
		
		public int getCode() {
			return this.extraCode;
		}
	}
	
	public static final class ErrorDetailInfo {
		public final Error error;
		public final Extra extra;
		public final String errorText;
		public final String mediaPath;
		
		/**
		 * Package-private, so callers outside this package get records only through the two
		 * factory methods below.
		 */
		ErrorDetailInfo(Error error, Extra extra, String errorText, String mediaPath) {
			this.error = error;
			this.extra = extra;
			this.errorText = errorText;
			this.mediaPath = mediaPath;
		}
		
		@Override
		public String toString() {
			// errorText is left out of this string, so the log line shows only the error, extra
			// and path.
			return error.toString() + "\n" + extra.toString() + "\n" + mediaPath;
		}
	}
	
	private static OnErrorListener mOnErrorListener = null;
	private static WeakReference<EditingManager> mEditingManager = null;
	
	public static ErrorDetailInfo makeErrorDetailInfo(Error error, Extra extra, String errorText) {
		// No media here, so mediaPath is an empty string and toString ends with an empty line.
		return new ErrorDetailInfo(error, extra, errorText, "");
	}
	
	/**
	 * A media matching none of the three types keeps EXTRA_NONE. A null media passes no check and
	 * then throws NullPointerException on getPath.
	 */
	public static ErrorDetailInfo makeErrorDetailInfoWithMedia(Error error, String errorText, Media media) {
		Extra extra = Extra.EXTRA_NONE;
		if(media instanceof MediaAudio) {
			extra = Extra.EXTRA_AUDIO;
		} else if(media instanceof MediaVideo) {
			extra = Extra.EXTRA_VIDEO;
		} else if(media instanceof MediaImage) {
			extra = Extra.EXTRA_IMAGE;
		}
		return new ErrorDetailInfo(error, extra, errorText, media.getPath());
	}
	
	public static void handle(ErrorDetailInfo info) {
		Log.e(TAG, info.toString());
		// The manager is held weakly, so it may already be collected; a null result skips the
		// listener call.
		EditingManager editingManager = mEditingManager != null ? mEditingManager.get() : null;
		if(editingManager != null && mOnErrorListener != null) {
			mOnErrorListener.onError(editingManager, info);
		}
	}
	
	public static void setOnErrorListener(OnErrorListener onErrorListener, EditingManager editingManager) {
		mOnErrorListener = onErrorListener;
		// Replaces any earlier pair, so only one listener and manager are active at a time.
		mEditingManager = new WeakReference<EditingManager>(editingManager);
	}
}

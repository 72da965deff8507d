package com.torletro.MP4Reindex;

import android.util.Log;

public class MP4ReindexAPI {
	
	protected long nativePtr;
	
	public MP4ReindexAPI() {
		nativePtr = Create();
		Log.d("CLMP4Reindex", "[MP4ReindexAPI] Get ICLMP4Reindex ptr = " + nativePtr);
	}

	static {
		// A load failure is only logged, so the class still initializes. The first native call,
		// Create() in the constructor, then throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("CLMP4Reindex");
			System.loadLibrary("com_torletro_MP4Reindex_MP4ReindexAPI");
		} catch (UnsatisfiedLinkError ule) {
			Log.d("CLMP4Reindex", "[MP4ReindexAPI] loadLibrary fail: " + ule);
		}
	}

	public native long Create();  //return ICLMP4Reindex pointer(long)
	public native boolean Init(long ICLMP4Reindex, String inputFilePath);
	public native boolean Release(long ICLMP4Reindex);
	public native long GetFileSize(long ICLMP4Reindex);
	public native boolean Seek(long ICLMP4Reindex, long position);
	public native int Read(long ICLMP4Reindex, byte[] buffer, int size);

	/*
	 *	Purpose: give the input video file path
	 *	Parameters:
	 *	- inputFilePath : the input video file path
	 *	Return: TRUE: success, FALSE: fail
	 */
	public boolean open(String inputFilePath) {
		// A zero handle means Create() returned no native instance, so every wrapper checks it and
		// returns its failure value without calling into native code.
		if (nativePtr == 0) {
			Log.d("CLMP4Reindex", "[MP4ReindexAPI][Init] this.ptr is NULL!!!");
			return false;
		}
		return Init(nativePtr, inputFilePath);
	}
	
	/*
	 * 	Purpose: get the virtual file length
	 * 	Parameters:
	 * 	Return: the virtual file length (OK) OR -1 (fail)
	 */
	public long getFileSize() {
		if (nativePtr == 0) {
			Log.d("CLMP4Reindex", "[MP4ReindexAPI][GetFileSize] this.ptr is NULL!!!");
			return -1;
		}
		return GetFileSize(nativePtr);
	}
	
	/*
	 * 	Purpose: move the file pointer to the specific position
	 * 	Parameters:
	 *  - position	  : the file pointer position (bytes)
	 * 	Return: TRUE: success, FALSE: fail
	 */
	public boolean seekTo(long position) {
		if (nativePtr == 0) {
			Log.d("CLMP4Reindex", "[MP4ReindexAPI][Seek] this.ptr is NULL!!!");
			return false;
		}
		return Seek(nativePtr, position);
	}
	
	/*
	 * 	Purpose: read the specific data from the current position
	 * 	Parameters:
	 * 	- buffer	 : input byte array.
	 *  - bufferSize : the request data amount (bytes).
	 *  Return: return the real data amount
	 */
	public int read(byte[] buffer, int bufferSize) {
		if(nativePtr == 0) {
			Log.d("CLMP4Reindex", "[MP4ReindexAPI][Read] this.ptr is NULL!!!");
			// Returns 0 bytes rather than -1 when there is no native handle, so callers cannot
			// tell this apart from an empty read.
			return 0;
		}
		return Read(nativePtr, buffer, bufferSize);
	}
	
	/*
	 * 	Purpose: release the native instance
	 * 	Parameters:
	 * 	Return: TRUE: success, FALSE: fail
	 */
	public boolean release() {
		if(nativePtr == 0) {
			Log.d("CLMP4Reindex", "[MP4ReindexAPI][Release] this.ptr is NULL!!!");
			return false;
		}
		return Release(nativePtr);
	}
	
}

package com.torletro.cesar.renderengine.audio;

/**
 * Callbacks for the render thread; position values are in frames, not milliseconds.
 */
public interface AudioRendererListener {
	/**
	 * Is called while the source is being played.
	 * @param currentTime
	 *            Current playback head position in frames.
	 */
	public  void onCurrentPlayBackTime(final int currentTime);
	/**
	 * Is called when the playback marker is reached.
	 */
	public  void onPlayBackComplete();
	/**
	 * Is called by the render thread to get the next buffer.
	 * @return AudioBuffer Returns audio buffer to be rendered.
	 */
	public  AudioBuffer onGetBuffer();
}

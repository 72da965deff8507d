/*
 * Bundles per-cut audio state: the cut and its SegmentCut, a working AudioBuffer and a second
 * fixed one, the latest MediaSample, and an optional native resampler. Construction creates both
 * buffers empty with no sample; release clears references and frees the resampler.
 */
package com.torletro.cesar.renderengine.audio;

import com.torletro.cesar.media.MediaSample;
import com.torletro.cesar.movie.Cut;
import com.torletro.cesar.movie.SegmentCut;

class AudioCutData {

	private Cut cut = null;
	private AudioBuffer audiobuffer = null;
    private AudioBuffer fixedaudiobuffer = null;
	private AudioResampler resampler = null;
	private MediaSample audiosample = null;
	private SegmentCut segmentCut = null;
	
	public AudioCutData(Cut cut, SegmentCut segCut) {
		setCut(cut);
		setAudioBuffer(new AudioBuffer());
		setFixedAudioBuffer(new AudioBuffer());
		setAudioSample(null);
		setSegmentCut(segCut);
	}
	
	/**
	 * Frees any existing resampler first, so replacing it does not leave the old native instance
	 * allocated.
	 */
	public void createResampler() {
		releaseResampler();
		resampler = new AudioResampler();
	}
	
	public void releaseResampler() {
		if (resampler != null) {
			resampler.release();
			resampler = null;
		}
	}
	
	public AudioResampler getResampler() {
		return resampler;
	}
	
	public void release() {
		reset();
		releaseResampler();
	}
	
	/**
	 * Leaves the fixed buffer in place; only the cut, working buffer, sample and SegmentCut are
	 * cleared.
	 */
	private void reset() {
		setCut(null);
		setAudioBuffer(null);
		setAudioSample(null);
		setSegmentCut(null);
	}
	
	public AudioBuffer getAudioBuffer() {
		return audiobuffer;
	}

	public void setAudioBuffer(AudioBuffer audiobuffer) {
		this.audiobuffer = audiobuffer;
	}

	public MediaSample getAudioSample() {
		return audiosample;
	}

	public void setAudioSample(MediaSample audiosample) {
		this.audiosample = audiosample;
	}

	public Cut getCut() {
		return cut;
	}

	public void setCut(Cut cut) {
		this.cut = cut;
	}

    public AudioBuffer getFixedAudioBuffer() {
        return fixedaudiobuffer;
    }

    public void setFixedAudioBuffer(AudioBuffer audiobuffer) {
        this.fixedaudiobuffer = audiobuffer;
    }

	public SegmentCut getSegmentCut() {
		return segmentCut;
	}

	public void setSegmentCut(SegmentCut segmentCut) {
		this.segmentCut = segmentCut;
	}
	
}

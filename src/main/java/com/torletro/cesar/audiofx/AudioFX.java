/*
 * Holds one gain weight, set at construction and readable or replaceable later, with no processing
 * of its own.
 */
package com.torletro.cesar.audiofx;

public class AudioFX {
	
	private static final String TAG = "AudioFX";
	private double mGainWeight = 0.0;
	
	public AudioFX(double gainWeight) 
	{
		super();
		mGainWeight = gainWeight;
	}
	
	public double getGainWeight()
	{
		return mGainWeight;
	}
	
	public void setGainWeight(double gainWeight)
	{
		mGainWeight = gainWeight;
	}
}

/*
 * Holds the output audio format, defaulting to 48 kHz, 2 bytes per sample and two channels, with a
 * printable summary.
 */
package com.torletro.cesar.renderengine.audio;

public class AudioIteratorConfig {
    public int outputSampleRate = 48000;
    public int outputSampleSize = 2;
    public int outputChannelCount = 2;

    @Override
    public String toString() {
        return "outputSampleRate:" + outputSampleRate + " outputSampleSize:" +
                outputSampleSize + " outputChannelCount:" + outputChannelCount;
    }
}

package com.torletro.media.video;

import android.media.MediaCodecInfo.CodecCapabilities;

/**
 * Frame sizes of raw video colour formats.
 */
public class FrameSizes {
    /**
     * The bytes of one width x height frame in the given colour format.
     */
    public static int getFrameSize(int colorFormat, int width, int height) {
        switch (colorFormat) {
            case ColorConverter.COLOR_FormatRGBA8888:
                // 4 bytes a pixel.
                return width * height * 4;
            case CodecCapabilities.COLOR_FormatYUV420Planar:
            case CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
            case CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
            case CodecCapabilities.COLOR_FormatYUV420Flexible:
                // Full-size luma plus two quarter-size chroma planes gives 1.5 bytes a pixel, so
                // 1280x720 takes 1,382,400.
                return width * height * 3 / 2;
            default:
                // Other formats throw instead of guessing a size.
                throw new IllegalArgumentException("Unknown colour format " + colorFormat);
        }
    }
}

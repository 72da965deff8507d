package com.torletro.media;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Puts codecs in Robolectric's codec list; it is emptied after each test, so each test adds its
 * own before its first use of the list.
 */
public final class TestCodecs {
    public static void add(String name, String mime, boolean encoder) {
        // The format carries only the MIME type; the encoder flag is set on both the capabilities
        // and the codec.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder().setMediaFormat(format).setIsEncoder(encoder);
        // Video capabilities list COLOR_FormatSurface as their one colour format; audio ones list
        // none.
        if (mime.startsWith("video/")) {
            capabilities.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(capabilities.build()).build());
    }

    private TestCodecs() {
    }
}

/*
 * Checks that getEncodersForType matches the MIME type regardless of case. Of the five codecs
 * registered, the decoder, the OMX.google encoder, the c2 encoder and the AAC encoder must all be
 * left out, leaving only OMX.hw.avc.encoder.
 */
package com.torletro.cesar.media;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodecInfo;

import com.torletro.media.TestCodecs;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecUtilTest {
    @Test
    public void onlyUsableOmxEncodersOfTheTypeAreListed() {
        TestCodecs.add("OMX.hw.avc.decoder", "video/avc", false);
        TestCodecs.add("OMX.google.h264.encoder", "video/avc", true);
        TestCodecs.add("c2.android.avc.encoder", "video/avc", true);
        TestCodecs.add("OMX.hw.aac.encoder", "audio/mp4a-latm", true);
        TestCodecs.add("OMX.hw.avc.encoder", "video/avc", true);

        // The upper-case type must still match video/avc.
        List<MediaCodecInfo> encoders = CodecUtil.getEncodersForType("VIDEO/AVC");

        assertEquals(1, encoders.size());
        assertEquals("OMX.hw.avc.encoder", encoders.get(0).getName());
    }
}

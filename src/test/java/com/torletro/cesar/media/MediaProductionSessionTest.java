/*
 * Feeds PCM buffers through a production session with a registered AAC encoder and checks that a
 * non-empty file comes out. A second test checks that the constructor throws IOException when no
 * encoder is registered.
 */
package com.torletro.cesar.media;

import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.torletro.media.TestCodecs;

import java.io.File;
import java.io.IOException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaProductionSessionTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void audioIsEncodedAndMuxedIntoTheFile() throws Exception {
        TestCodecs.add("OMX.hw.aac.encoder", "audio/mp4a-latm", true);
        File output = new File(folder.getRoot(), "out.mp4");
        MediaProductionSession session = new MediaProductionSession(output.getPath(), 0, null, aac());
        session.start();

        // As production does: one PCM buffer, then one drain, the last drain ending the stream.
        byte[] pcm = new byte[400];
        for (int i = 0; i < 5; i++) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Presentation times run 0, 2268, 4536, 6804 and 9072 µs, one step per 400-byte
            // buffer.
            info.set(0, pcm.length, i * 2268L, 0);
            session.writeAudioSampleData(pcm, info);
            // Only the fifth drain passes true and ends the stream.
            session.drain(0, info.presentationTimeUs, i == 4);
        }
        session.release();

        assertTrue(output.length() > 0);
    }

    @Test(expected = IOException.class)
    public void withoutAnEncoderNoSessionIsMade() throws Exception {
        // This test registers no encoder, so construction must fail with IOException.
        new MediaProductionSession(new File(folder.getRoot(), "out.mp4").getPath(), 0, null, aac());
    }

    private static MediaFormat aac() {
        // 44100 Hz stereo at 128000 bit/s; both tests use the same format.
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        return format;
    }
}

/*
 * Decodes a registered one-second AAC track through a playback session, with a sink that records
 * output formats and samples. It then checks the sample rate, the end-of-stream flag on the last
 * sample and the number of bytes that came out.
 */
package com.torletro.cesar.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.view.Surface;

import com.torletro.cesar.TestMedia;

import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackSessionTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 60000)
    public void aRegisteredAudioTrackDecodesToItsEnd() throws Exception {
        String path = TestMedia.register(folder.newFile(), false, true, 1000000);
        MediaPlaybackSession session = MediaSession.createPlaybackSession(path, MediaSession.Type.AUDIO);
        final List<MediaSample> samples = new ArrayList<>();
        final List<MediaFormat> formats = new ArrayList<>();
        session.addSink(new MediaSinkBase() {
            @Override
            public void onOutputFormatChanged(MediaFormat format) {
                formats.add(format);
            }

            @Override
            public Surface getDecoderSurface() {
                return null;
            }

            @Override
            public void onSampleRead(MediaSample sample) {
                samples.add(sample);
            }
        }, false);

        // Each call moves the session on by one step; false ends the loop.
        while (session.nextSample()) {
        }
        session.release();

        // The first output format keeps the track's 44100 Hz.
        assertEquals(44100, formats.get(0).getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertTrue(samples.get(samples.size() - 1).isReachedEOS());
        // The track holds 16384 bytes, so the sum must be above 16384 - 4 * 512 = 14336 and at
        // most 16384.
        int bytes = 0;
        for (MediaSample sample : samples) {
            bytes += sample.getSampleLength();
        }
        // The input ends the session; what the decoder still holds then is not drained.
        assertTrue(bytes > 16384 - 4 * 512 && bytes <= 16384);
    }
}

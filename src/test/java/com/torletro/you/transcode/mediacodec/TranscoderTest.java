/*
 * Runs Transcoder, which is started, joined and checked with isAlive like a thread, on fake media
 * under Robolectric. The tests cover video plus audio, audio alone and a missing input, and check
 * the final status, progress and finish callback. Before each test, AVC and AAC decoders are
 * registered. Each test builds a temp file whose tracks ShadowMediaExtractor serves, then run
 * starts the transcoder, joins it for up to 30 seconds and returns it for the assertions. The
 * listener writes the progress list and finish counter, and the test reads them only once the
 * thread has ended.
 */
package com.torletro.you.transcode.mediacodec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.torletro.media.TestCodecs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TranscoderTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Plain fields: the listener fills them, and the test reads them only after run has joined the
     * transcoder thread.
     */
    private final List<Integer> progress = new ArrayList<>();
    private int finishedCalls;

    @Before
    public void registerDecoders() {
        TestCodecs.add("OMX.hw.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, false);
        TestCodecs.add("OMX.google.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC, false);
    }

    @Test
    public void videoAndAudioAreTranscodedToTheEnd() throws Exception {
        Transcoder transcoder = run(mediaFile(true, true));

        assertEquals(Transcoder$TRANSCODER_STATUS.STATUS_SUCCESS, transcoder.getStatus());
        assertEquals(1, finishedCalls);
        assertTrue(transcoder.isFinished());
        // getProgress is a fraction, so 1.0 times 100 gives 100; the int cast truncates, so 0.999
        // would give 99 and fail.
        assertEquals(100, (int) (transcoder.getProgress() * 100));
        assertTrue(new File(folder.getRoot(), "out.mp4").length() > 0);
        assertTrue(progress.size() > 0);
        // Each reported percent must be at least the one before it, so progress never goes
        // backwards.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
    }

    @Test
    public void audioAloneIsTranscoded() throws Exception {
        Transcoder transcoder = run(mediaFile(false, true));

        assertEquals(Transcoder$TRANSCODER_STATUS.STATUS_SUCCESS, transcoder.getStatus());
        assertEquals(1, finishedCalls);
    }

    @Test
    public void aMissingInputEndsAsInvalid() throws Exception {
        // No tracks are registered for this never-created path, yet the transcoder must still
        // finish once, with 0 progress and the invalid-input status.
        Transcoder transcoder = run(new File(folder.getRoot(), "missing.mp4").getPath());

        assertEquals(Transcoder$TRANSCODER_STATUS.STATUS_ERROR_INVALID_INPUT, transcoder.getStatus());
        assertEquals(0, (int) (transcoder.getProgress() * 100));
        assertEquals(1, finishedCalls);
    }

    /**
     * Creates an empty temp file and registers tracks for its path. Video is a 320x240 AVC track
     * with 1500 zero bytes of sample data; audio is a 44100 Hz stereo AAC track with 3000 bytes.
     * Each lasts 1000000 microseconds, the unit of KEY_DURATION.
     */
    private String mediaFile(boolean video, boolean audio) throws Exception {
        File file = folder.newFile();
        DataSource source = DataSource.toDataSource(file.getPath());
        if (video) {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
            format.setLong(MediaFormat.KEY_DURATION, 1000000L);
            ShadowMediaExtractor.addTrack(source, format, new byte[1500]);
        }
        if (audio) {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
            format.setLong(MediaFormat.KEY_DURATION, 1000000L);
            ShadowMediaExtractor.addTrack(source, format, new byte[3000]);
        }
        return file.getPath();
    }

    private Transcoder run(String input) throws Exception {
        Transcoder transcoder = new Transcoder();
        transcoder.setInputPath(input);
        transcoder.setOutputPath(new File(folder.getRoot(), "out.mp4").getPath());
        transcoder.setProgressListener(new ProgressCallback() {
            @Override
            public void onProgress(int percent) {
                progress.add(percent);
            }

            @Override
            public void onFinished(Transcoder t) {
                finishedCalls++;
            }
        });
        transcoder.start();
        // The join is capped at 30 seconds, and the next assertion turns a hung transcoder into a
        // failure rather than a test that waits forever.
        transcoder.join(30000);
        assertTrue("transcoder still running", !transcoder.isAlive());
        return transcoder;
    }
}

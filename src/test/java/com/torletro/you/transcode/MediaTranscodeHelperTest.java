/*
 * Checks under Robolectric that MediaTranscodeHelper_CESAR re-encodes a registered local clip and
 * that stop afterwards removes what it wrote. The test first registers AVC and AAC codecs through
 * TestCodecs and fake retriever metadata for the source path. It then builds the helper with a
 * callback that logs events and percentages, starts it, and waits through TestMedia.idleUntil
 * until the log shows completion. After that it asserts on the log, the progress list and the
 * output file, and finally calls stop and release.
 */
package com.torletro.you.transcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.torletro.cesar.TestMedia;
import com.torletro.cesar.renderengine.ErrorHandler;
import com.torletro.media.TestCodecs;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaTranscodeHelperTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Thread-safe lists, since the callback may run on a thread other than the one making the
     * assertions.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Integer> progress = new CopyOnWriteArrayList<>();

    @Test(timeout = 120000)
    public void aLocalVideoIsReencodedAndStopDeletesTheOutput() throws Exception {
        TestCodecs.add("OMX.hw.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, true);
        TestCodecs.add("OMX.hw.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC, true);
        String source = TestMedia.register(folder.newFile("in.mp4"), true, true, 1000000);
        DataSource dataSource = DataSource.toDataSource(source);
        // Keys are held as strings only so that keys and values fit one array; the loop parses
        // them back to ints, so the retriever shadow answers, for example, duration 1000 and
        // rotation 90 for this data source.
        String[][] metadata = {
                {"" + MediaMetadataRetriever.METADATA_KEY_DURATION, "1000"},
                {"" + MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes"},
                {"" + MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes"},
                {"" + MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320"},
                {"" + MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240"},
                {"" + MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90"}};
        for (String[] entry : metadata) {
            ShadowMediaMetadataRetriever.addMetadata(dataSource, Integer.parseInt(entry[0]), entry[1]);
        }
        File output = new File(folder.getRoot(), "out.mp4");

        MediaTranscodeHelper_CESAR helper = new MediaTranscodeHelper_CESAR(source, output.getPath(), new TranscodeCallback() {
            @Override
            public void onPrepared() {
                events.add("prepared");
            }

            @Override
            public void onProgress(int percent) {
                progress.add(percent);
            }

            @Override
            public void onComplete() {
                events.add("complete");
            }

            @Override
            public void onError(ErrorHandler.ErrorDetailInfo errorInfo) {
                events.add("error " + errorInfo.error);
            }
        });
        helper.start();

        // Blocks until "complete" is logged; if the helper only ever reports an error, the
        // 120-second test timeout ends the wait.
        TestMedia.idleUntil(() -> events.contains("complete"));
        // Size 2 with "prepared" first and "complete" present leaves only one order, prepared then
        // complete, with no error between them.
        assertEquals("prepared", events.get(0));
        assertEquals(2, events.size());
        // Only the last report is pinned: whatever came before, progress has to end at 100.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertTrue(output.length() > 0);

        // Stop called after completion is expected to delete the finished output file, not just
        // halt work.
        helper.stop();
        assertFalse(output.exists());
        helper.release();
    }
}

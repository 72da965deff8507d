/*
 * Checks MediaFormatChecker against media described through Robolectric's shadows rather than real
 * files. The first test registers metadata, two extractor tracks and one decoder for a temporary
 * path. It then reads back has-video, has-audio, the tracks in order and codec lookup by MIME
 * type. The second test checks that a path with no file is refused in the constructor.
 */
package com.torletro.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaFormatCheckerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aFileWithVideoAndAudioIsReportedAsBoth() throws Exception {
        // The file must exist, although it stays empty; all its contents come from the shadows
        // keyed by this path.
        String path = folder.newFile("clip.mp4").getPath();
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        // Track order here sets the order getTracks returns: video at index 0, audio at index 1.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[10]);
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[10]);
        // Registers the only decoder in the codec list, so lookup by video/avc finds it and
        // video/hevc finds nothing.
        TestCodecs.add("OMX.hw.avc.decoder", "video/avc", false);

        MediaFormatChecker checker = new MediaFormatChecker(path);

        assertTrue(checker.hasVideo());
        assertTrue(checker.hasAudio());
        MediaFormat[] tracks = checker.getTracks(path);
        assertEquals(2, checker.getTrackCount());
        assertEquals("video/avc", tracks[0].getString(MediaFormat.KEY_MIME));
        assertEquals("audio/mp4a-latm", tracks[1].getString(MediaFormat.KEY_MIME));
        assertEquals("OMX.hw.avc.decoder", MediaFormatChecker.findCodecInfo("video/avc").getName());
        assertNull(MediaFormatChecker.findCodecInfo("video/hevc"));
    }

    @Test(expected = IOException.class)
    public void aMissingFileIsRefused() throws Exception {
        // The file is never created, so the constructor throws IOException.
        new MediaFormatChecker(new File(folder.getRoot(), "gone.mp4").getPath());
    }
}

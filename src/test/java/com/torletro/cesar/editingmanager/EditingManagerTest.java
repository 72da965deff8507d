/*
 * Runs the editing engine end to end under Robolectric with test AVC and AAC codecs registered.
 * The tests cover exporting a short movie with a video and an audio stream to a file, exporting
 * into a place with no free space, and playing a movie in repeat mode. Listeners record event
 * names, progress percents, error kinds and completion positions into copy-on-write lists, which
 * can be read while listeners add to them. Each test runs the main looper through
 * TestMedia.idleUntil until the awaited record appears, then checks what came before it.
 */
package com.torletro.cesar.editingmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;

import com.torletro.cesar.TestMedia;
import com.torletro.cesar.movie.MediaAudio;
import com.torletro.cesar.movie.MediaVideo;
import com.torletro.cesar.movie.Movie;
import com.torletro.cesar.renderengine.ErrorHandler;
import com.torletro.media.TestCodecs;
import com.torletro.you.Globals;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditingManagerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    private final List<ErrorHandler.Error> errors = new CopyOnWriteArrayList<>();
    private final List<Long> positions = new CopyOnWriteArrayList<>();

    @Before
    public void startEngine() {
        // Export needs an AVC and an AAC encoder to pick from; they are added before
        // initEditingEngine.
        TestCodecs.add("OMX.hw.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, true);
        TestCodecs.add("OMX.hw.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC, true);
        Globals.initEditingEngine();
    }

    @Test(timeout = 120000)
    public void aMovieOfAVideoAndAnAudioCutExportsToAFile() throws Exception {
        File output = new File(folder.getRoot(), "out.mp4");
        EditingManager manager = produce(output);

        // Waits for the end of production; prepared must have been the very first event.
        TestMedia.idleUntil(() -> events.contains("complete"));
        assertEquals("prepared", events.get(0));
        // Progress ends at 100 and never goes backwards between reports.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
        assertTrue(errors.isEmpty());
        // A non-empty output file shows that encoded data reached it.
        assertTrue(output.length() > 0);
        manager.stopProduction();
    }

    @Test(timeout = 120000)
    public void exportingToAFolderWithoutRoomFailsAsStorageFull() throws Exception {
        // /proc holds no files: its file system reports no free space.
        EditingManager manager = produce(new File("/proc/out.mp4"));

        // The failure must come as STORAGE_FULL, and before any prepared event is recorded.
        TestMedia.idleUntil(() -> !errors.isEmpty());
        assertEquals(ErrorHandler.Error.STORAGE_FULL, errors.get(0));
        assertFalse(events.contains("prepared"));
        manager.stopProduction();
    }

    @Test(timeout = 120000)
    public void playbackPlaysToTheEndAndInRepeatModeStartsAgain() throws Exception {
        EditingManager player = new EditingManager(true, EditingManager.Mode.PLAYBACK_REPEAT);
        listen(player);
        player.setViewSize(320, 240);
        player.setSurface(new SurfaceTexture(0), null);
        assertTrue(player.setMovie(movie(500000)));

        player.prepareAsync(0);
        TestMedia.idleUntil(() -> events.contains("prepared"));
        // The reported duration equals the movie's 500000 µs, and the position starts at 0.
        assertEquals(500000, player.getDuration());
        assertEquals(0, player.getCurrentPosition());

        player.startAsync();
        TestMedia.idleUntil(() -> events.contains("complete"));
        // The position at completion is near the end: above 400000 of 500000 µs.
        assertTrue(positions.get(0) > 400000);
        // Repeat: back to the start and playing again, to the end once more.
        TestMedia.idleUntil(() -> events.size() >= 4);
        assertEquals(Arrays.asList("prepared", "complete", "seek", "complete"), events.subList(0, 4));
        assertTrue(errors.isEmpty());
        player.stopAsync();
    }

    private EditingManager produce(File output) throws Exception {
        EditingManager manager = new EditingManager(false, EditingManager.Mode.PRODUCTION);
        listen(manager);
        // Percents are stored in order of arrival for the never-decreasing check.
        manager.setOnProductionProgressListener((mp, movie, percent) -> progress.add(percent));
        // 0.2 s: fewer audio buffers than the audio queue's water level.
        manager.startProduction(movie(200000), 320, 240, 800000, 22050, 1, output.getPath(), folder.getRoot().getPath());
        return manager;
    }

    /**
     * Records each event name in arrival order; completion also stores the position at that
     * moment, and errors store only their Error kind.
     */
    private void listen(EditingManager manager) {
        manager.setOnPreparedListener((mp, movie) -> events.add("prepared"));
        manager.setOnCompletionListener((mp, movie) -> {
            positions.add(mp.getCurrentPosition());
            events.add("complete");
        });
        manager.setOnSeekCompleteListener((mp, movie) -> events.add("seek"));
        manager.setOnErrorListener((mp, info) -> errors.add(info.error));
    }

    private Movie movie(long durationUs) throws Exception {
        // One registered file with a video and an audio track of the given length feeds both
        // streams of the movie.
        String source = TestMedia.register(folder.newFile(), true, true, durationUs);
        return new Movie(TestMedia.stream(new MediaVideo(), source, durationUs),
                TestMedia.stream(new MediaAudio(), source, durationUs));
    }
}

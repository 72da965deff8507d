/*
 * Drives VideoIterator on a real render thread and checks the tree of render objects it builds for
 * one segment, how it draws a frame, and how it seeks. start() creates the iterator, waits for its
 * onInitDone callback, and returns it. Each test then loads a segment with resetSegment and ends
 * with stop() and the release of the cache it shares with the iterator. The tests inspect the
 * package-visible fields mCurrData and mNextSegment directly.
 */
package com.torletro.cesar.renderengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.torletro.cesar.TestMedia;
import com.torletro.cesar.glfx.GLFXParamTexture;
import com.torletro.cesar.glfxmanager.GLFXManager;
import com.torletro.cesar.glrenderer.GLRendererObj;
import com.torletro.cesar.movie.Cut;
import com.torletro.cesar.movie.Effect;
import com.torletro.cesar.movie.MediaTitle;
import com.torletro.cesar.movie.MediaVideo;
import com.torletro.cesar.movie.Segment;
import com.torletro.cesar.movie.SegmentCut;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoIteratorTest {
    /**
     * Each media path comes from a fresh temporary file registered through TestMedia.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 60000)
    public void aCutWithTwoEffectsAndSnowCompilesIntoOneChainAndIsDrawn() throws Exception {
        MediaVideo media = new MediaVideo();
        media.setPath(TestMedia.register(folder.newFile(), true, false, 1000000));
        Cut cut = new Cut();
        cut.setMedia(media);
        cut.setEndTime(1000000);
        cut.setMarkOutTime(1000000);
        // Two Default effects with ParticleSnow between them. The assertions show the snow
        // attaches to the first Default and is not a third link in the chain.
        cut.setEffectList(Arrays.asList(effect("private_", "Default"), effect("particle", "ParticleSnow"),
                effect("private_", "Default")));
        Segment segment = new Segment(0, 1000000);
        segment.getItemList().add(new SegmentCut(cut, 0, 1000000, null));

        ResourceCacheManager cache = new ResourceCacheManager();
        VideoIterator iterator = start(cache);

        // resetSegment builds the render objects for the segment synchronously, so the tree can be
        // read right after it returns.
        iterator.resetSegment(segment);
        // The last effect draws the first one's output; the first reads the video and has the
        // snow drawn over it.
        List<GLRendererObj> renderObjs = iterator.mCurrData.getGlRendererObjList();
        assertEquals(1, renderObjs.size());
        GLRendererObj last = renderObjs.get(0);
        // The chain nests: the last effect's sub-object is the first effect, and the snow is a
        // single-FB child of the first.
        GLRendererObj first = last.getSubRendererObjList().get(0);
        GLRendererObj snow = first.getSingleFBRendererObjList().get(0);
        // Only the innermost effect holds a media handler, because it alone reads the video. The
        // outer one reads its child's output.
        assertEquals(1, first.getMediaHandlerList(true, true).size());
        assertTrue(last.getMediaHandlerList(true, true).isEmpty());
        assertEquals("ParticleSnow", snow.getGLFX().getName());

        // Prepares and draws the frame at 0.5 s; next returns true once a frame was drawn.
        iterator.prepareNext(500000, false, true, false);
        assertTrue(iterator.next(500000));
        // Only the outermost object draws to the screen. The inner effect renders to an FBO, and
        // the snow renders into its parent.
        assertEquals(GLRendererObj.Mode.RENDER_TO_SCREEN, last.getMode());
        assertEquals(GLRendererObj.Mode.RENDER_TO_FBO, first.getMode());
        assertEquals(GLRendererObj.Mode.RENDER_TO_PARENT, snow.getMode());

        // Stops the render thread before releasing the cache it draws from.
        iterator.stop();
        cache.release();
    }

    @Test(timeout = 60000)
    public void seekingPastThePreloadedSegmentMovesToTheSegmentAskedFor() throws Exception {
        // Cuts without effects get the effect manager's default one.
        GLFXManager.getInstance(RuntimeEnvironment.getApplication());
        Segment first = segment(0), second = segment(1000000), third = segment(2000000);
        ResourceCacheManager cache = new ResourceCacheManager();
        VideoIterator iterator = start(cache);
        iterator.resetSegment(first);
        iterator.setNextSegment(second, false);
        // Waits until the iterator has preloaded second. That way the seek below must skip a
        // preloaded segment rather than one not yet asked for.
        TestMedia.idleUntil(() -> iterator.mNextSegment == second);

        // Seeking to a segment other than the preloaded one must make it current, not second.
        iterator.seekToSegment(third);
        assertSame(third, iterator.mCurrData.getSegment());

        iterator.stop();
        cache.release();
    }

    @Test(timeout = 60000)
    public void aTitleWithAShadowDrawsTheShadowThenTheText() throws Exception {
        MediaTitle title = new MediaTitle();
        title.setEffect(GLFXManager.getInstance(RuntimeEnvironment.getApplication()).getEffect("title", "SlideUp"));
        // Turns a shadow on, so the title yields a second bitmap, drawn as its own render object.
        title.setShadowAttrs(0xff000000, 4, 0, 2, true);
        Cut cut = new Cut();
        cut.setMedia(title);
        cut.setEndTime(1000000);
        Segment segment = new Segment(0, 1000000);
        segment.getItemList().add(new SegmentCut(cut, 0, 1000000, null));
        ResourceCacheManager cache = new ResourceCacheManager();
        VideoIterator iterator = start(cache);

        iterator.resetSegment(segment);
        // The title's effect has a background: both draw over it, the shadow first.
        List<GLRendererObj> renderObjs = iterator.mCurrData.getGlRendererObjList().get(0).getSingleFBRendererObjList();
        assertEquals(2, renderObjs.size());
        // The object drawn first samples getBitmap(0, true), the second samples getBitmap(0,
        // false). By the test's name, the first is the shadow.
        assertSame(title.getBitmap(0, true), firstTexture(renderObjs.get(0)));
        assertSame(title.getBitmap(0, false), firstTexture(renderObjs.get(1)));

        iterator.stop();
        cache.release();
    }

    private static Bitmap firstTexture(GLRendererObj renderObj) {
        return ((GLFXParamTexture) renderObj.getGLFX().getParameter("texture0")).getBitmap();
    }

    private static VideoIterator start(ResourceCacheManager cache) throws InterruptedException {
        // A null surface is used, so drawing happens without a real window.
        VideoIterator iterator = new VideoIterator(false, true, cache);
        final CountDownLatch initDone = new CountDownLatch(1);
        iterator.setVideoRendererListener(new VideoIterator.VideoRendererListener.Base() {
            @Override
            public void onInitDone() {
                initDone.countDown();
            }
        });
        iterator.setViewSize(320, 240);
        iterator.setSurface(null, null);
        iterator.startGLRender();
        // Fails the test if the GL thread has not finished initialising within 10 s.
        assertTrue(initDone.await(10, TimeUnit.SECONDS));
        return iterator;
    }

    /** One second of a video cut, from start on. */
    private Segment segment(long start) throws Exception {
        MediaVideo media = new MediaVideo();
        media.setPath(TestMedia.register(folder.newFile(), true, false, 1000000));
        Cut cut = new Cut();
        cut.setMedia(media);
        cut.setStartTime(start);
        cut.setEndTime(start + 1000000);
        // Each cut plays its media from 0 to 1 s, whatever its place on the timeline.
        cut.setMarkOutTime(1000000);
        Segment segment = new Segment(start, start + 1000000);
        segment.getItemList().add(new SegmentCut(cut, start, start + 1000000, null));
        return segment;
    }

    /**
     * Wraps a named effect from the manager in an Effect spanning the first second.
     */
    private static Effect effect(String category, String name) {
        Effect effect = new Effect();
        effect.setEffect(GLFXManager.getInstance(RuntimeEnvironment.getApplication()).getEffect(category, name));
        effect.setEndTime(1000000);
        return effect;
    }
}

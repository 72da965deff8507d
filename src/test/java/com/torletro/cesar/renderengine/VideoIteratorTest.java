package com.torletro.cesar.renderengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torletro.cesar.TestMedia;
import com.torletro.cesar.glfxmanager.GLFXManager;
import com.torletro.cesar.glrenderer.GLRendererObj;
import com.torletro.cesar.movie.Cut;
import com.torletro.cesar.movie.Effect;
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
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 60000)
    public void aCutWithTwoEffectsAndSnowCompilesIntoOneChainAndIsDrawn() throws Exception {
        MediaVideo media = new MediaVideo();
        media.setPath(TestMedia.register(folder.newFile(), true, false, 1000000));
        Cut cut = new Cut();
        cut.setMedia(media);
        cut.setEndTime(1000000);
        cut.setMarkOutTime(1000000);
        cut.setEffectList(Arrays.asList(effect("private_", "Default"), effect("particle", "ParticleSnow"),
                effect("private_", "Default")));
        Segment segment = new Segment(0, 1000000);
        segment.getItemList().add(new SegmentCut(cut, 0, 1000000, null));

        ResourceCacheManager cache = new ResourceCacheManager();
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
        assertTrue(initDone.await(10, TimeUnit.SECONDS));

        iterator.resetSegment(segment);
        // The last effect draws the first one's output; the first reads the video and has the
        // snow drawn over it.
        List<GLRendererObj> renderObjs = iterator.mCurrData.getGlRendererObjList();
        assertEquals(1, renderObjs.size());
        GLRendererObj last = renderObjs.get(0);
        GLRendererObj first = last.getSubRendererObjList().get(0);
        GLRendererObj snow = first.getSingleFBRendererObjList().get(0);
        assertEquals(1, first.getMediaHandlerList(true, true).size());
        assertTrue(last.getMediaHandlerList(true, true).isEmpty());
        assertEquals("ParticleSnow", snow.getGLFX().getName());

        iterator.prepareNext(500000, false, true, false);
        assertTrue(iterator.next(500000));
        assertEquals(GLRendererObj.Mode.RENDER_TO_SCREEN, last.getMode());
        assertEquals(GLRendererObj.Mode.RENDER_TO_FBO, first.getMode());
        assertEquals(GLRendererObj.Mode.RENDER_TO_PARENT, snow.getMode());

        iterator.stop();
        cache.release();
    }

    private static Effect effect(String category, String name) {
        Effect effect = new Effect();
        effect.setEffect(GLFXManager.getInstance(RuntimeEnvironment.getApplication()).getEffect(category, name));
        effect.setEndTime(1000000);
        return effect;
    }
}

/*
 * Builds a one-layer movie in memory and checks how SegmentParser splits it into timed segments
 * and how MovieValidator accepts or refuses it. The movie has two cuts on separate tracks, a
 * transition across their join at 2 s, and one effect over the whole layer. stream() writes the
 * transition and layerEffect fields, so each test calls it before reading them. All times are in
 * microseconds.
 */
package com.torletro.cesar.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torletro.cesar.glfx.GLFX;
import com.torletro.cesar.glfx.GLFXParamFloat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MovieTest {
    /**
     * Cut A fills 0–2 s of the timeline and plays its media from 0 to 2 s.
     */
    private final Cut cutA = cut("a.mp4", 0, 2000000, 0, 2000000);
    /**
     * Cut B fills 2–4 s of the timeline but plays its media from 0.5 s to 2.5 s, so its first
     * shown frame is at media time 500000.
     */
    private final Cut cutB = cut("b.mp4", 2000000, 4000000, 500000, 2500000);
    private final Transition transition = new Transition();
    private final Effect layerEffect = new Effect();

    private MediaStream stream() {
        GLFX cross = effect("Cross");
        // Gives the transition effect a float parameter under this name before it is handed to the
        // code under test.
        GLFXParamFloat percentage = new GLFXParamFloat(1, 0, 0);
        percentage.setName("IDS_Tr_Param_Percentage_Name");
        cross.addParameter(percentage);
        transition.setEffect(cross);
        // The transition spans 1.5–2.5 s, half a second on each side of the 2 s join between A and
        // B.
        transition.setStartTime(1500000);
        transition.setEndTime(2500000);
        transition.setCutList(Arrays.asList(cutA, cutB));
        layerEffect.setEffect(effect("Tint"));
        layerEffect.setEndTime(4000000);

        Layer layer = new Layer();
        layer.setTrack1(new Track());
        layer.getTrack1().setCutList(Collections.singletonList(cutA));
        layer.setTrack2(new Track());
        layer.getTrack2().setCutList(Collections.singletonList(cutB));
        layer.setTransitionList(Collections.singletonList(transition));
        layer.setEffectList(Collections.singletonList(layerEffect));
        Group group = new Group();
        group.setLayerList(Collections.singletonList(layer));
        MediaStream stream = new MediaStream();
        stream.setGroupList(Collections.singletonList(group));
        return stream;
    }

    @Test
    public void aMovieWithATransitionParsesIntoSegmentsWithVirtualCuts() {
        // The null second stream still yields a segment list, which the test checks is empty and
        // as long as the first.
        List<List<Segment>> streams = SegmentParser.parseAll(Arrays.asList(stream(), null));

        List<Segment> video = streams.get(0);
        // The transition edges at 1.5 s and 2.5 s and the join at 2 s split 0–4 s into these four
        // segments.
        long[] bounds = {0, 1500000, 2000000, 2500000, 4000000};
        assertEquals(bounds.length - 1, video.size());
        for (int i = 0; i < video.size(); i++) {
            assertEquals(bounds[i], video.get(i).getStartTime());
            assertEquals(bounds[i + 1], video.get(i).getEndTime());
        }
        // The missing stream spans the same time, empty.
        assertEquals(4000000, streams.get(1).get(0).getEndTime());
        assertTrue(streams.get(1).get(0).getItemList().isEmpty());

        // Transition in: cut B is not playing yet, so its first frame stands in.
        List<SegmentItem> in = video.get(1).getItemList();
        assertSame(cutA, ((SegmentCut) in.get(0)).getCut());
        // Between 1.5 s and 2 s cut B has not begun, so a CutVirtual holds it at its mark-in
        // frame, 500000, and points back to B.
        CutVirtual stillB = (CutVirtual) ((SegmentCut) in.get(1)).getCut();
        assertEquals(500000, stillB.getFrameTimeUs());
        assertSame(cutB, stillB.getParent());
        assertSame(transition.getEffect(), ((SegmentEffect) in.get(2)).getEffect());

        // Transition out: cut A has ended, so its last frame stands in, under a copy of the effect.
        List<SegmentItem> out = video.get(2).getItemList();
        assertSame(cutB, ((SegmentCut) out.get(0)).getCut());
        assertEquals(2000000, ((CutVirtual) ((SegmentCut) out.get(1)).getCut()).getFrameTimeUs());
        GLFX outEffect = ((SegmentEffect) out.get(2)).getEffect();
        // The outgoing half gets its own GLFX copy, with the same name as the transition's effect.
        assertNotSame(transition.getEffect(), outEffect);
        assertEquals("Cross", outEffect.getName());
        assertEquals(2, SegmentParser.getAllCutVirtual(video).size());

        // The layer effect is copied once per cut and that copy serves every segment of the cut.
        Effect onA = ((SegmentCut) video.get(0).getItemList().get(0)).getEffectList().get(0);
        Effect onB = ((SegmentCut) out.get(0)).getEffectList().get(0);
        assertSame(onA, ((SegmentCut) in.get(0)).getEffectList().get(0));
        assertNotSame(layerEffect, onA);
        assertNotSame(onA, onB);
        // The copy also holds its own GLFX, not the layer effect's.
        assertNotSame(layerEffect.getEffect(), onA.getEffect());
    }

    @Test
    public void aTransitionOverACutOutsideItsLayerIsRefused() {
        MediaStream stream = stream();
        MovieValidator validator = new MovieValidator();
        assertTrue(validator.validate(stream));

        // Replaces the transition's second cut with cut c, which has B's timeline span but lies on
        // neither track of the layer.
        List<Cut> cuts = new ArrayList<>(transition.getCutList());
        cuts.set(1, cut("c.mp4", 2000000, 4000000, 0, 2000000));
        transition.setCutList(cuts);
        assertFalse(validator.validate(stream));
    }

    private static GLFX effect(String name) {
        // Only the name varies; the other constructor arguments are fixed for all test effects.
        return new GLFX(name, "1", "private_", "com.torletro.U", null, null, null, "Effects/private_/" + name, true);
    }

    /**
     * Builds a video cut with timeline span start–end and media span markIn–markOut.
     */
    private static Cut cut(String path, long start, long end, long markIn, long markOut) {
        Media media = new MediaVideo();
        media.setPath(path);
        Cut cut = new Cut();
        cut.setMedia(media);
        cut.setStartTime(start);
        cut.setEndTime(end);
        cut.setMarkInTime(markIn);
        cut.setMarkOutTime(markOut);
        return cut;
    }
}

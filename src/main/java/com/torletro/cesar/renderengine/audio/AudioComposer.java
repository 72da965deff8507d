/*
 * Builds, for one playback time, a map from each audio cut in a segment to its mixing weight. A
 * first pass collects every SegmentCut whose media is MediaAudio, weighting it by the first
 * effect's gain times the cut volume, or 1.0 when there are no effects. A second pass walks
 * SegmentEffects and scales those weights by a linear crossfade over the segment's time span,
 * fading out each effect's first cut and fading in the rest. Keys are compared by identity, so
 * distinct Cut objects that are equal stay separate entries.
 */
package com.torletro.cesar.renderengine.audio;

import android.util.Log;

import com.torletro.cesar.movie.Cut;
import com.torletro.cesar.movie.Effect;
import com.torletro.cesar.movie.MediaAudio;
import com.torletro.cesar.movie.Segment;
import com.torletro.cesar.movie.SegmentCut;
import com.torletro.cesar.movie.SegmentEffect;
import com.torletro.cesar.movie.SegmentItem;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class AudioComposer {
    private final static String TAG = "AudioComposer";
    private final static boolean DEBUG_LOG = false;
    private final static int FADEOUT_CUTINDEX = 0;

    private AudioComposer() {
    }

    /**
     * Returns null when the segment or its item list is null; otherwise returns a map that may be
     * empty.
     */
    public static Map<Cut, Double> compileAudioRendererMap(final Segment segment, final long time) {
        // Null checks
        Map<Cut, Double> audioCutMap = null;
        if (segment == null) {
            Log.e(TAG, "getAudioRendererObjList: null segment");
        } else if (segment.getItemList() == null) {
            Log.e(TAG, "getAudioRendererObjList: null segmentItemList");
        } else {
            // Other initialization
            audioCutMap = new IdentityHashMap<Cut, Double>();

            for (SegmentItem segmentItem : segment.getItemList()) {
                if (!(segmentItem instanceof SegmentCut)) {
                    continue;
                }
                SegmentCut segmentCut = (SegmentCut) segmentItem;
                Cut cut = segmentCut.getCut();

                if (!(cut.getMedia() instanceof MediaAudio)) {
                    Log.e(TAG, "getAudioRendererObjList: cut.media is not MediaAudio... " + cut);
                    continue;
                }
                double weight = 1.0;
                // Only the first effect in the list contributes, and the cut volume is applied
                // only in this branch, so a cut without effects gets 1.0 whatever its volume.
                if (segmentCut.getEffectList() != null && segmentCut.getEffectList().size() > 0) {
                    weight = segmentCut.getEffectList().get(0).getAudioEffect().getGainWeight() * cut.getVolume();
                } else {
                    weight = 1.0;
                }
                audioCutMap.put(cut, weight);
                debugLog("SegmentCut: weight:" + weight + " cut:" + cut);
            }

            // Fraction of the segment elapsed at time: with start 1000, end 3000 and time 1500,
            // increaseWeight is 0.25 and decreaseWeight is 0.75.
            double increaseWeight = (double) (time - segment.getStartTime()) / (segment.getEndTime() - segment.getStartTime());
            double decreaseWeight = 1.0 - increaseWeight;
            for (SegmentItem segmentItem : segment.getItemList()) {
                if (!(segmentItem instanceof SegmentEffect)) {
                    continue;
                }
                SegmentEffect segmentEffect = (SegmentEffect) segmentItem;
                List<SegmentCut> segCutList = segmentEffect.getSegmentCutList();
                if (segCutList.size() > 0) {
                    for (int i = 0; i < segCutList.size(); i++) {
                        // Index FADEOUT_CUTINDEX (0) fades out and every later cut fades in; with
                        // a base weight of 0.8 and increaseWeight 0.25, cut 0 becomes 0.6 and the
                        // others 0.2.
                        double newWeight = (i == FADEOUT_CUTINDEX) ? decreaseWeight : increaseWeight;
                        Cut cut = segCutList.get(i).getCut();
                        // Cuts not added in the first pass are skipped, so transition cuts
                        // only get a weight when they also appear as audio SegmentCuts.
                        Double baseWeight = audioCutMap.get(cut);
                        if (baseWeight == null) {
                            continue;
                        }
                        // The base is reread from the map, so a cut listed in more than one effect
                        // is scaled once per effect.
                        newWeight *= baseWeight;
                        audioCutMap.put(cut, newWeight);
                        debugLog("SegmentEffect: newWeight:" + newWeight + " cut:" + cut);
                    }
                }
            }
        }

        return audioCutMap;
    }

    /**
     * DEBUG_LOG is a false constant, so every message is dropped here.
     */
    private static void debugLog(final String log) {
        if (!DEBUG_LOG) {
            return;
        }
        Log.d(TAG, log);
    }
}

/*
 * Splits each media stream's timeline into segments whose edges are the cut and transition edges,
 * then lists, per segment, the cuts and transitions active in it. parseAll finds the latest cut
 * end across all streams, so every stream's segments cover the same span, and then calls parse
 * once per stream. parse gathers edges in a sorted set and walks consecutive pairs as segments,
 * adding a SegmentCut per overlapping cut and a SegmentEffect per overlapping transition. A
 * transition cut absent from a segment gets a CutVirtual linked to its parent, and
 * getAllCutVirtual later gathers these.
 */
package com.torletro.cesar.movie;

import android.util.Log;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Has no fields besides the log tag; all methods are static and share state only through their
 * arguments.
 */
public class SegmentParser {
    private static final String TAG = "SegmentParser";

    /**
     * Returns one segment list per input stream, in input order. Example: streams whose last cuts
     * end at 5000 and 8000 both get segments that span 0 to 8000.
     */
    public static List<List<Segment>> parseAll(List<MediaStream> mediaStreamList) {
        long maxDuration = 0;
        for (MediaStream item : mediaStreamList) {
            long rawDuration = getEndTime(item);
            maxDuration = Math.max(maxDuration, rawDuration);
        }
        // Reached when no stream has a cut ending after 0, including an empty input list, so the
        // span falls back to 100 * 1000 time units.
        if (maxDuration == 0) {
            // Fallback when no cut defines an end time
            maxDuration = 100 * 1000;
        }

        List<List<Segment>> resultList = new ArrayList<List<Segment>>();
        for (MediaStream stream : mediaStreamList) {
            List<Segment> segmentList = parse(stream, maxDuration);
            resultList.add(segmentList);
        }

        return resultList;
    }

    /**
     * Transition edges are added as boundaries too, so a transition ending after maxDuration
     * extends this stream's last segment past that span.
     */
    private static List<Segment> parse(MediaStream stream, long maxDuration) {
        List<Segment> segmentList = new ArrayList<Segment>();

        // A null stream has no groups, so it becomes one segment with no items over the whole
        // span, which keeps the result list aligned with the input list.
        if (stream == null) {
            segmentList.add(newEmptySegment(0, maxDuration));
            return segmentList;
        }

        // Get each transition/cut time, and generate segment boundaries.
        SortedSet<Long> timeSet = new TreeSet<Long>();
        // 0 and maxDuration are always boundaries, so a stream with no cuts still yields one
        // segment; the TreeSet drops repeated times and iterates them in ascending order.
        timeSet.add((long)0);
        timeSet.add(maxDuration);
        final List<Group> groupList = stream.getGroupList();
        for (Group group : groupList) {
            if (group == null) continue;
            List<Layer> layerList = group.getLayerList();
            for (Layer layer : layerList) {
                if (layer == null) continue;
                // Both tracks of a layer are scanned the same way, and a null track is skipped.
                Track[] trackArray = {layer.getTrack1(), layer.getTrack2()};
                for(Track track : trackArray) {
                    if (track == null) continue;
                    List<Cut> cutList = track.getCutList();
                    for (Cut cut : cutList) {
                        if(cut == null) continue;
                        addTime(timeSet, cut);
                    }
                }

                List<Transition> transitionList = layer.getTransitionList();
                if (transitionList != null) {
                    for (Transition transition : transitionList) {
                        if (transition == null) continue;
                        addTime(timeSet, transition);
                    }
                }
            }
        }

        // Keyed by identity, this lets a layer effect applied to the same cut reuse one copy
        // across all segments, while different cuts get separate copies.
        IdentityHashMap<Effect, Map<Cut, Effect>> effectCutPairMap = new IdentityHashMap<Effect, Map<Cut, Effect>>();
        // we now built a sorted timeset of all cut intervals, let's extract the
        // segments
        long startTime = -1;
        // Consecutive set entries form segments: with times {0, 2000, 5000} the first pass only
        // records 0, and then segments 0-2000 and 2000-5000 are made.
        for (long currentTime : timeSet) {
            // -1 means no start has been seen yet, so the smallest time only becomes the first
            // start.
            if (startTime == -1) {
                startTime = currentTime;
                continue;
            }
            long endTime = currentTime;

            // Here we have the time interval for our new segment
            Segment currentSegment = new Segment(startTime, endTime);
            segmentList.add(currentSegment);

            // Items of the current segment
            List<SegmentItem> itemList = currentSegment.getItemList();

            // Now getting track cuts for current segment
            for (Group group : groupList) {
                if (group == null) continue;
                List<Layer> layerList = group.getLayerList();
                for (Layer layer : layerList) {
                    if (layer == null) continue;
                    Track[] trackArray = {layer.getTrack1(), layer.getTrack2()};
                    for(Track track : trackArray) {
                        if (track == null) continue;
                        List<Cut> cutList = track.getCutList();
                        for (Cut cut : cutList) {
                            if(cut == null) continue;
                            // if the cut is present for the current segment
                            // time interval
                            if (intervalOverlap(startTime, endTime,
                                    cut.getStartTime(), cut.getEndTime())) {
                                // Stays null when the layer has no effect list, so the SegmentCut
                                // receives null; a layer whose effects all miss this segment gives
                                // an empty list instead.
                                List<Effect> applicableEffectPerCut = null;
                                if (layer.getEffectList() != null) {
                                    // apply effects on it and store
                                    applicableEffectPerCut = new ArrayList<Effect>();
                                    for (Effect effect : layer.getEffectList()) {
                                        if (effect == null) continue;
                                        // The effect is tested against the segment interval, not
                                        // the cut's, since the cut is already known to overlap the
                                        // segment.
                                        if (intervalOverlap(startTime, endTime,
                                                effect.getStartTime(), effect.getEndTime())) {
                                            applicableEffectPerCut.add(getEffectPerCut(effectCutPairMap, effect, cut));
                                        }
                                    }
                                }
                                // add that cut and effect on it for this
                                // segment
                                addToSegmentItemList(itemList, startTime, endTime,
                                        cut, applicableEffectPerCut);
                            }
                        }
                    }
                    List<Transition> transitionList = layer.getTransitionList();
                    if (transitionList != null) {

                        for (Transition transition : transitionList) {
                            // Transitions without an effect also add no boundaries in addTime, so
                            // both passes ignore them.
                            if (transition == null || transition.getEffect() == null) continue;
                            if (intervalOverlap(startTime, endTime,
                                    transition.getStartTime(), transition.getEndTime())) {
                                // Gathers the SegmentCuts this transition blends in the current
                                // segment: existing ones found by identity in itemList, or virtual
                                // ones created below.
                                List<SegmentCut> segmentCutList = new ArrayList<SegmentCut>();
                                for (Cut cut : transition.getCutList()) {
                                    if (cut == null) continue;
                                    for(SegmentItem item : itemList) {
                                        if (item != null && item instanceof SegmentCut) {
                                            SegmentCut matchCut = (SegmentCut)item;
                                            if (matchCut.getCut() == cut) {
                                                segmentCutList.add(matchCut);
                                            }
                                        }
                                    }

                                    // Put CutVirtual and SegmentCut if the SegmentCut does not exist.
                                    boolean cut_add = true;
                                    // A second identity search decides whether a virtual cut is
                                    // needed, because the loop above does not record whether it
                                    // found a match.
                                    for (SegmentItem item : itemList) {
                                        if (item instanceof SegmentCut) {
                                            SegmentCut segCut = (SegmentCut) item;
                                            if (segCut.getCut() == cut) {
                                                cut_add = false;
                                                break;
                                            }
                                        }
                                    }
                                    // The cut doesn't cover this segment, e.g. a transition from
                                    // 4000 to 5000 over a cut ending at 4000, so a CutVirtual
                                    // holding one frame time of that cut is made.
                                    if (cut_add) {
                                        long frameTimeUs = 0;
                                        // In the segment where the transition begins, the cut's
                                        // mark-in time is used; every later segment of the same
                                        // transition uses mark-out. Example: for transition
                                        // 4000-5000 split at 4500, segment 4000-4500 takes mark-in
                                        // and 4500-5000 takes mark-out.
                                        if (startTime == transition.getStartTime()) {
                                            // Transition-In
                                            frameTimeUs = cut.getMarkInTime();
                                        } else {
                                            // Transition-Out
                                            frameTimeUs = cut.getMarkOutTime();
                                        }

                                        // The virtual cut spans exactly this segment and is
                                        // appended to itemList, so a later transition in the same
                                        // segment that includes this cut finds and reuses it.
                                        Cut cutVirtual = createVirtualCut(cut, frameTimeUs, startTime, endTime);
                                        SegmentCut segCut = new SegmentCut(cutVirtual, startTime, endTime, null);
                                        segmentCutList.add(segCut);
                                        addToSegmentItemList(itemList, startTime, endTime, segCut);
                                    }
                                }

                                // Copy the transition unless it starts at this segment, then setup effect's percentage parameter.
                                Transition tv = transition;
                                // The original Transition is used only for the segment that begins
                                // where it begins; later segments get a new Transition with a
                                // copied GLFX, so each segment's percentage bounds are set on its
                                // own effect instance.
                                if (transition.getStartTime() != startTime) {
                                    // Create a virtual Transition object.
                                    tv = new Transition();
                                    tv.setStartTime(transition.getStartTime());
                                    tv.setEndTime(transition.getEndTime());
                                    if (transition.getEffect() != null) {
                                        // Use GLFX.copy() to generate a new object.
                                        tv.setEffect(transition.getEffect().copy());
                                    }
                                    // The list is new, but the Cut objects in it are the same ones
                                    // the original transition holds.
                                    tv.setCutList(new ArrayList<Cut>(transition.getCutList()));
                                }

                                // Normalize the percentage parameter in range 0.0 - 1.0
                                long duration = tv.getEndTime() - tv.getStartTime();
                                // Example: transition 4000-6000 and segment 5000-6000 give offset
                                // 0.5 and end 1.0, so the range becomes 0.5. A zero-length
                                // transition never gets here, because its single time is a
                                // boundary and cannot lie strictly inside a segment.
                                float textureOffset = (float)(startTime - tv.getStartTime()) / (float)duration;
                                float textureRange = (float)(endTime - tv.getStartTime()) / (float)duration;
                                tv.setBoundEffect(textureOffset, textureRange);

                                // The SegmentEffect is appended after the cuts it refers to, and
                                // it holds tv's GLFX, which for later segments is the copy.
                                addToSegmentItemList(itemList, startTime, endTime, tv,
                                        segmentCutList);
                            }
                        }
                    }
                }
            }
            // Time to process next segment.
            startTime = endTime;
        }

        return segmentList;
    }

    /**
     * Collects the CutVirtual objects from all segments in segment order; List.contains compares
     * with equals, and a repeat is logged and skipped.
     */
    public static List<CutVirtual> getAllCutVirtual(List<Segment> segments) {
        List<CutVirtual> cutList = new ArrayList<CutVirtual>();
        for (Segment item : segments) {
            List<SegmentItem> itemList = item.getItemList();
            for(SegmentItem segItem : itemList) {
                if (!(segItem instanceof SegmentCut)) continue;
                SegmentCut segCut = (SegmentCut) segItem;
                // Only virtual cuts are gathered; ordinary Cut instances inside SegmentCuts are
                // passed over.
                if (!(segCut.getCut() instanceof CutVirtual)) continue;
                CutVirtual cv = (CutVirtual)segCut.getCut();
                // Skip duplicates.
                if (cutList.contains(cv)) {
                    Log.e(TAG, "getAllCutVirtual: it exists duplicate CutVirtual.. " + cv);
                    continue;
                }

                cutList.add(cv);
            }
        }
        return cutList;
    }

    /**
     * Builds a CutVirtual spanning the segment, which keeps the parent's media and mark times and
     * adds the chosen frame time.
     */
    private static Cut createVirtualCut(Cut cut, long frameTimeUs,
            long segStartTime, long segEndTime) {
        Log.d(TAG, "createVirtualCut: " + segStartTime + "-" + segEndTime
                + " frameTimeUs:" + frameTimeUs + " " + cut);

        CutVirtual vc = new CutVirtual();

        // Set the basic parameter.
        vc.setMedia(cut.getMedia());
        vc.setStartTime(segStartTime);
        vc.setEndTime(segEndTime);
        vc.setFrameTimeUs(frameTimeUs);
        vc.setMarkInTime(cut.getMarkInTime());
        vc.setMarkOutTime(cut.getMarkOutTime());

        // Set parent
        vc.setParent(cut);
        // Links both ways, so each call adds one more child to the parent cut.
        cut.addChild(vc);

        // Copy each effect of the original cut over the segment interval.
        if (cut.getEffectList() != null) {
            // Each parent effect is rebuilt as a new Effect with a copied GLFX, and its times are
            // set to the segment so it covers the virtual cut's whole span; unlike
            // getEffectPerCut, no audio effect is set.
            List<Effect> elist = new ArrayList<Effect>();
            for (Effect ef: cut.getEffectList()) {
                // Use GLFX.copy() to keep it safe and to has a different instance with others.
                Effect e = new Effect();
                e.setEffect(ef.getEffect().copy());

                e.setStartTime(segStartTime);
                e.setEndTime(segEndTime);
                elist.add(e);
            }
            vc.setEffectList(elist);
        }
        return vc;
    }

    /**
     * Appends a SegmentCut that was already built, such as one holding a virtual cut; the log line
     * reads the cut's media, so that media must be non-null.
     */
    private static void addToSegmentItemList(List<SegmentItem> objectList,
            long startTime, long endTime, SegmentCut segCut) {
        String clsName = segCut.getCut().getMedia().getClass().getSimpleName();
        String path = segCut.getCut().getMedia().getPath();
        Log.v(TAG, "addToSegmentItemList: [SegmentCut] " + clsName + " " + startTime + "-" + endTime + " " + path);
        objectList.add(segCut);
    }
    
    /**
     * Wraps the transition's effect and the cuts it blends into a SegmentEffect; the log line
     * needs the effect to be non-null.
     */
    private static void addToSegmentItemList(
            List<SegmentItem> objectList, long startTime, long endTime,
            Transition transition, List<SegmentCut> segmentCutList) {
        Log.v(TAG, "addToSegmentItemList: [SegmentEffect] " + transition.getEffect().getName() + " " + startTime + "-" + endTime );
        objectList.add(new SegmentEffect(transition.getEffect(), segmentCutList));
    }

    /**
     * Creates the SegmentCut for a real cut with the segment bounds and its per-cut effect copies,
     * which may be null.
     */
    private static void addToSegmentItemList(List<SegmentItem> objectList, long startTime,
            long endTime, Cut cut, List<Effect> applicableEffectList) {
        String cutClsName = cut.getMedia().getClass().getSimpleName();
        String mediaPath = cut.getMedia().getPath();
        Log.v(TAG, "addToSegmentItemList: [SegmentCut] " + cutClsName + " " + startTime + "-" + endTime + " " + mediaPath);
        objectList.add(new SegmentCut(cut, startTime, endTime,
                applicableEffectList));
    }

    /**
     * Returns one copy per effect and cut pair, creating it on the first request. Both map levels
     * compare by identity, so equal but distinct Effect or Cut objects get separate copies. After
     * copying, the audio effect is assigned from the original effect.
     */
    private static Effect getEffectPerCut(
            Map<Effect, Map<Cut, Effect>> effectCutPairMap, Effect effect,
            Cut cut) {
        Map<Cut, Effect> cutEffectMap = effectCutPairMap.get(effect);
        if (cutEffectMap == null) {
            cutEffectMap = new IdentityHashMap<Cut, Effect>();
            effectCutPairMap.put(effect, cutEffectMap);
        }
        Effect effectPerCut = cutEffectMap.get(cut);
        if (effectPerCut == null) {
            effectPerCut = effect.copy();
            cutEffectMap.put(cut, effectPerCut);
            effectPerCut.setAudioEffect(effect.getAudioEffect());
        }
        return effectPerCut;
    }

    /**
     * Builds a segment with no items, used for a null stream.
     */
    private static Segment newEmptySegment(long startTime, long endTime) {
        return new Segment(startTime, endTime);
    }

    /**
     * The test is strict at both ends, so intervals that only touch don't overlap: segment
     * 2000-5000 and cut 5000-8000 give false, while cut 4999-8000 gives true.
     */
    private static boolean intervalOverlap(long startTime, long endTime, long cutStartTime, long cutEndTime) {
        return (startTime < cutEndTime && endTime > cutStartTime);
    }
    
    /**
     * Adds both edges of the cut; the set ignores a repeated time.
     */
    private static void addTime(SortedSet<Long> timeSet, Cut cut) {
        String clsName = cut.getMedia().getClass().getSimpleName();
        Log.v(TAG, "addTime: " + clsName + " " + cut.getStartTime());
        timeSet.add(cut.getStartTime());

        Log.v(TAG, "addTime: " + clsName + " " + cut.getEndTime());
        timeSet.add(cut.getEndTime());
    }

    private static void addTime(SortedSet<Long> timeSet, Transition transition) {
        // Transitions without an effect add no boundaries, and they are skipped per segment too.
        if (transition.getEffect() != null) {
            // The contains checks only limit the log lines, since TreeSet.add would ignore a
            // repeated time anyway.
            if(!timeSet.contains(transition.getStartTime())) {
                Log.v(TAG, "addTime: " + transition.getStartTime() + " " + transition.getEffect().getName());
                timeSet.add(transition.getStartTime());
            }
            if(!timeSet.contains(transition.getEndTime())) {
                Log.v(TAG, "addTime: " + transition.getEndTime() + " " + transition.getEffect().getName());
                timeSet.add(transition.getEndTime());
            }
        }
    }

    /**
     * Returns the largest cut end over all tracks of the stream, ignoring transitions and effects.
     * It returns 0 for a null stream or one without cuts, and it is never below 0.
     */
    private static long getEndTime(MediaStream item) {
        long duration = 0;
        if (item != null) {
            final List<Group> groupList = item.getGroupList();
            for (Group group : groupList) {
                if (group == null) continue;
                List<Layer> layerList = group.getLayerList();
                for (Layer layer : layerList) {
                    if (layer == null) continue;
                    Track[] trackArray = {layer.getTrack1(), layer.getTrack2()};
                    for(Track track : trackArray) {
                        if (track == null) continue;
                        List<Cut> cutList = track.getCutList();
                        for (Cut cut : cutList) {
                            if (cut == null) continue;
                            duration = Math.max(duration, cut.getEndTime());
                        }
                    }
                }
            }
        }
        return duration;
    }
}

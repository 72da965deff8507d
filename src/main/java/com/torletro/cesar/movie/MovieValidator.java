/*
 * Walks a movie down through its streams, groups and layers, and checks that every cut a layer's
 * transitions refer to lies in one of that layer's two tracks. Within a stream, the walk stops at
 * the first invalid group or layer, and the failing cut's media path is logged as an error. A null
 * stream only logs a warning and counts as valid. Keeps no state between calls.
 */
package com.torletro.cesar.movie;

import android.util.Log;

public class MovieValidator {
    private static final String TAG = "MovieValidator";

    public boolean validate(Movie movie) {
        // The movie is valid only when both streams are valid; both streams are always checked
        // @formatter:off
        boolean isValid = validate(movie.getVideoStream());
        isValid = validate(movie.getAudioStream()) && isValid;
        // @formatter:on
        return isValid;
    }

    public boolean validate(MediaStream stream) {
        // Starts true, so a null stream or an empty group list passes.
        boolean isValid = true;
        if (stream != null) {
            for (Group group : stream.getGroupList()) {
                isValid = validate(group);
                if (!isValid) {
                    break;
                }
            }
        } else {
            Log.w(TAG, "validate: stream == null");
        }
        return isValid;
    }

    private boolean validate(Group group) {
        // A group with no layers is valid.
        boolean isValid = true;
        for (Layer layer : group.getLayerList()) {
            isValid = validate(layer);
            if (!isValid) {
                break;
            }
        }
        return isValid;
    }

    private boolean isInInterval(long testTime, long startTime, long endTime) {
        // Both ends are inclusive: 5 lies in the interval from 5 to 10.
        return startTime <= testTime && testTime <= endTime;
    }

    private boolean isInTrack(Cut cut, Track track) {
        if (track == null) {
            return false;
        }
        boolean found = false;
        for (Cut thisCut : track.getCutList()) {
            // Compares by identity, so only the very same Cut object in the track counts, not an
            // equal copy.
            if (cut == thisCut) {
                found = true;
                break;
            }
        }
        return found;
    }

    private boolean validate(Layer layer) {
        boolean isValid = true;
        if (layer != null) {
            // Track cut lists are not checked
            for (Track track : new Track[] { layer.getTrack1(), layer.getTrack2() }) {
                if (track != null) {
                    track.getCutList();
                }
            }
            // A layer without a transition list passes.
            if (layer != null && layer.getTransitionList() != null) {
                transitionLoop: for (Transition t : layer.getTransitionList()) {
                    for (Cut c : t.getCutList()) {
                        // The cut must sit in track1 or track2; a null track never contains it.
                        // The labelled break leaves both loops at the first stray cut.
                        if (!isInTrack(c, layer.getTrack1()) && !isInTrack(c, layer.getTrack2())) {
                            Log.e(TAG, "[" + c.getMedia().getPath() + "] ERROR: cut is not in track1 or track2");
                            isValid = false;
                            break transitionLoop;
                        }
                    }
                }
            }
        }
        return isValid;
    }
}

package org.webrtc;

import java.util.LinkedList;

/** Stand-in for the WebRTC engine's MediaStream (see PeerConnection): a named set of tracks. */
public class MediaStream {
    public final LinkedList<AudioTrack> audioTracks = new LinkedList<AudioTrack>();
    private final String label;

    MediaStream(String label) {
        this.label = label;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public String label() {
        return label;
    }
}

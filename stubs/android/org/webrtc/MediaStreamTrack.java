package org.webrtc;

/** Stand-in for the WebRTC engine's MediaStreamTrack (see PeerConnection): a track, named by its id. */
public class MediaStreamTrack {
    private final String id;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}

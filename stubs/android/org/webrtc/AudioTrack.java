package org.webrtc;

/** Stand-in for the WebRTC engine's AudioTrack (see PeerConnection): the microphone's track. */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}

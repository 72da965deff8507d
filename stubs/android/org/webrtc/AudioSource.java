package org.webrtc;

/** Stand-in for the WebRTC engine's AudioSource (see PeerConnection): the microphone; it captures nothing. */
public class AudioSource {
    AudioSource() {
    }
}

package org.webrtc;

/** Stand-in for the WebRTC engine's SdpObserver (see PeerConnection): results of SDP calls. */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}

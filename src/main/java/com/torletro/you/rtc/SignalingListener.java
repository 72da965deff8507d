package com.torletro.you.rtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/** Hears the peer connection (PeerConnectionClient), on its thread. */
public interface SignalingListener {
    void onLocalSessionDescription(SessionDescription sdp);

    void onLocalIceCandidate(IceCandidate candidate);

    /** ICE connected: media flows. */
    void onStreamConnected();

    void onIceDisconnected();

    void onPeerError(String error);

    void onPeerWarning(String warning);
}

package org.webrtc;

/** Stand-in for the WebRTC engine's StatsObserver (see PeerConnection.getStats). */
public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}

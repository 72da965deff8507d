package com.torletro.you.rtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/** Hears the signalling channel (RTCSignaler). */
public interface CallStateListener {
    /**
     * roomInfo carries the ICE servers and constraints the peer connection is built from.
     */
    void onRoomConnected(RoomInfo roomInfo);

    void onRemoteSessionDescription(SessionDescription sdp);

    /** id: the candidate as it came over the wire (Base64), or null. */
    void onRemoteIceCandidate(String id, IceCandidate candidate);

    void onChannelOpen();

    void onPeerError(String error);
}

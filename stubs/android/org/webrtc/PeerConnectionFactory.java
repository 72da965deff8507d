package org.webrtc;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the WebRTC engine's PeerConnectionFactory (see PeerConnection): makes peer
 * connections, streams and the microphone's track, and owns the one signalling thread their
 * callbacks run on.
 */
public class PeerConnectionFactory {
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "SignalingThread");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * constraints is ignored here; WebRTC reads options from it.
     */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        return new PeerConnection(signalingThread, iceServers, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public void dispose() {
        signalingThread.shutdown();
    }
}

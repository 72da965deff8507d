/*
 * Drives one WebRTC peer connection that sends a local audio stream. The calls go in this order:
 * init creates the factory, createPeerConnection builds the connection and adds the audio track,
 * and createOffer or createAnswer together with setRemoteDescription carry out the exchange. Every
 * public method except getStats, pause, resume and the static preferCodec queues its work on one
 * single-thread executor, and so does each engine callback that does work, so the fields change in
 * call order on that thread. Results go to the SignalingListener, and the first error sets
 * isError, which stops all later engine calls.
 */
package com.torletro.you.rtc;

import android.content.Context;
import android.util.Log;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.VideoRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGLContext;

/**
 * The call's peer connection on the WebRTC engine: the local stream with the microphone's track,
 * the offer or answer, remote candidates held until the remote description is set. Engine calls run
 * one at a time on this client's thread; what happens is told to the SignalingListener from there.
 */
public class PeerConnectionClient {
    private static final String TAG = "PeerConnectionClient";
    private static final String STREAM_ID = "ARDAMS";
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";

    /**
     * Orders all work on one thread; once close shuts it down, execute() drops new tasks.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private SignalingListener events;
    private MediaConstraints sdpMediaConstraints;
    /**
     * Set in localSdpObserver.onCreateSuccess and read in its onSetSuccess, so the listener gets
     * the same description that was set.
     */
    private SessionDescription localSdp;
    /** Remote candidates that came before the remote description; null once it is set. */
    private List<IceCandidate> queuedRemoteCandidates = new ArrayList<IceCandidate>();
    /**
     * Set only on the executor thread by reportError and never cleared; it gates the engine calls
     * and the listener reports.
     */
    private boolean isError;

    /**
     * The listener is stored at once, but the factory is made on the executor, so
     * createPeerConnection must come after init for its queued task to find a factory.
     */
    public void init(Context context, boolean hwCodec, EGLContext renderEGLContext, SignalingListener events) {
        this.events = events;
        Log.d(TAG, "Hardware video codec: " + hwCodec);
        execute(new Runnable() {
            @Override
            public void run() {
                factory = new PeerConnectionFactory();
            }
        });
    }

    /**
     * Voice calls send and receive audio; video calls also ask for the peer's video. This device
     * sends no video (no camera in this engine), so the renderers and the video settings go unused.
     */
    public void createPeerConnection(VideoRenderer.Callbacks localRender, VideoRenderer.Callbacks remoteRender,
                                     final RoomInfo roomInfo, int startBitrate, final boolean voiceOnly,
                                     String resolution, boolean cpuUsageDetection, String fps) {
        execute(new Runnable() {
            @Override
            public void run() {
                // For a voice-only call, OfferToReceiveVideo becomes "false", so the offer or
                // answer asks for audio alone.
                sdpMediaConstraints = new MediaConstraints();
                sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
                        String.valueOf(!voiceOnly)));
                // The connection's ICE events arrive through pcObserver, which queues them back
                // onto this executor.
                peerConnection = factory.createPeerConnection(roomInfo.iceServers, roomInfo.pcConstraints, pcObserver);
                MediaStream stream = factory.createLocalMediaStream(STREAM_ID);
                stream.addTrack(factory.createAudioTrack(AUDIO_TRACK_ID, factory.createAudioSource(roomInfo.audioConstraints)));
                // The stream is added before any offer or answer is made, so the local description
                // carries the audio track.
                peerConnection.addStream(stream);
                Log.d(TAG, "Peer connection created, ICE servers: " + roomInfo.iceServers);
            }
        });
    }

    public void createOffer() {
        execute(new Runnable() {
            @Override
            public void run() {
                // If createPeerConnection has not run yet, or after an error, the offer is
                // silently skipped.
                if (peerConnection != null && !isError) {
                    peerConnection.createOffer(localSdpObserver, sdpMediaConstraints);
                }
            }
        });
    }

    public void createAnswer() {
        execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    peerConnection.createAnswer(localSdpObserver, sdpMediaConstraints);
                }
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    peerConnection.setRemoteDescription(remoteSdpObserver, sdp);
                }
            }
        });
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        execute(new Runnable() {
            @Override
            public void run() {
                // Candidates that arrive before createPeerConnection or after an error are
                // dropped.
                if (peerConnection == null || isError) {
                    return;
                }
                // A non-null queue means the remote description is not set yet;
                // remoteSdpObserver.onSetSuccess empties the queue later.
                if (queuedRemoteCandidates != null) {
                    queuedRemoteCandidates.add(candidate);
                } else if (!peerConnection.addIceCandidate(candidate)) {
                    // A refused candidate is only a warning, so the call goes on with the other
                    // candidates.
                    events.onPeerWarning("Remote candidate refused: " + candidate.sdp);
                }
            }
        });
    }

    /** False when there is no peer connection to ask. */
    public boolean getStats(StatsObserver observer, MediaStreamTrack track) {
        // Runs on the caller's thread rather than the executor; the local copy makes the null
        // check and the getStats call use the same reference.
        PeerConnection pc = peerConnection;
        return pc != null && !isError && pc.getStats(observer, track);
    }

    /** A video call would stop its camera here; this device sends no video, so nothing stops. */
    public void pause() {
        Log.d(TAG, "pause");
    }

    public void resume() {
        Log.d(TAG, "resume");
    }

    /**
     * The dispose task runs after every task already queued, and shutdown() then refuses new ones,
     * so engine callbacks that arrive after disposal are dropped by execute().
     */
    public void close() {
        execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) {
                    peerConnection.dispose();
                    peerConnection = null;
                }
                if (factory != null) {
                    factory.dispose();
                    factory = null;
                }
                Log.d(TAG, "Closed.");
            }
        });
        executor.shutdown();
    }

    /** Drops the task once closed: the engine may still call back with work in flight. */
    private void execute(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException closed) {
            Log.d(TAG, "Closed; dropped a task.");
        }
    }

    /**
     * Logs at once on the caller's thread, but the flag is checked and set on the executor, so
     * only the first error reaches onPeerError and later ones are only logged.
     */
    private void reportError(final String error) {
        Log.e(TAG, "Peer connection error: " + error);
        execute(new Runnable() {
            @Override
            public void run() {
                if (!isError) {
                    isError = true;
                    events.onPeerError(error);
                }
            }
        });
    }

    /**
     * Puts the codec (e.g. "opus") first in the payload list of the SDP's audio (or video) "m=" line,
     * which makes it the one used; the SDP is returned unchanged when it has no such section or codec.
     */
    public static String preferCodec(String sdpDescription, String codec, boolean isAudio) {
        String[] lines = sdpDescription.split("\r\n");
        String media = isAudio ? "m=audio " : "m=video ";
        // Matches a whole line such as "a=rtpmap:111 opus/48000/2" for codec "opus", ignoring
        // case, and captures the payload number "111".
        Pattern rtpmap = Pattern.compile("^a=rtpmap:(\\d+) " + Pattern.quote(codec) + "(/\\d+)+$", Pattern.CASE_INSENSITIVE);
        int mLineIndex = -1;
        String payload = null;
        // Stops as soon as a payload is found; only the first m-line of the wanted kind is
        // searched.
        for (int i = 0; i < lines.length && payload == null; i++) {
            if (lines[i].startsWith("m=")) {
                // Reaching a new m-line while inside the wanted section means that section had no
                // matching rtpmap, so the search ends.
                if (mLineIndex != -1) {
                    break;
                }
                // Any m-line of another kind sets the index back to -1, so rtpmap lines there are
                // skipped.
                mLineIndex = lines[i].startsWith(media) ? i : -1;
            } else if (mLineIndex != -1) {
                Matcher codecMatcher = rtpmap.matcher(lines[i]);
                if (codecMatcher.matches()) {
                    payload = codecMatcher.group(1);
                }
            }
        }
        if (payload == null) {
            Log.w(TAG, "No " + media + "section with codec " + codec);
            return sdpDescription;
        }
        // Example: "m=audio 9 UDP/TLS/RTP/SAVPF 111 103 9" with payload "9" is rebuilt as "m=audio
        // 9 UDP/TLS/RTP/SAVPF 9 111 103". The first three fields are kept as they are, so a port
        // equal to the payload survives.
        String[] origMLineParts = lines[mLineIndex].split(" ");
        StringBuilder mLine = new StringBuilder();
        for (int i = 0; i < 3 && i < origMLineParts.length; i++) {
            mLine.append(origMLineParts[i]).append(' ');
        }
        mLine.append(payload);
        // Only the payload list from the fourth field on is filtered, which removes the payload's
        // old place so it appears once.
        for (int i = 3; i < origMLineParts.length; i++) {
            if (!origMLineParts[i].equals(payload)) {
                mLine.append(' ').append(origMLineParts[i]);
            }
        }
        lines[mLineIndex] = mLine.toString();
        StringBuilder newSdp = new StringBuilder();
        // Each line gets "\r\n", including the last one, whether or not the input ended with it.
        for (String line : lines) {
            newSdp.append(line).append("\r\n");
        }
        return newSdp.toString();
    }

    private final PeerConnection.Observer pcObserver = new PeerConnection.Observer() {
        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            execute(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "IceConnectionState: " + newState);
                    // Of all the states, only these three act; any other state is only logged.
                    if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                        events.onStreamConnected();
                    } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                        events.onIceDisconnected();
                    } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                        reportError("ICE connection failed.");
                    }
                }
            });
        }

        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            execute(new Runnable() {
                @Override
                public void run() {
                    events.onLocalIceCandidate(candidate);
                }
            });
        }
    };

    /** The offer or answer made here: set as the local description, then handed to the listener. */
    private final SdpObserver localSdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            execute(new Runnable() {
                @Override
                public void run() {
                    // The description is kept even when it will not be set, but onSetSuccess never
                    // fires in that case.
                    localSdp = sdp;
                    if (peerConnection != null && !isError) {
                        // Setting the local description with localSdpObserver means its
                        // onSetSuccess reports the local side only, because remote descriptions
                        // use remoteSdpObserver.
                        peerConnection.setLocalDescription(localSdpObserver, sdp);
                    }
                }
            });
        }

        @Override
        public void onSetSuccess() {
            execute(new Runnable() {
                @Override
                public void run() {
                    if (!isError) {
                        events.onLocalSessionDescription(localSdp);
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(String error) {
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            reportError("setSDP error: " + error);
        }
    };

    /** The peer's offer or answer: once set, the candidates that waited for it are added. */
    private final SdpObserver remoteSdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
            execute(new Runnable() {
                @Override
                public void run() {
                    // The null check on the queue keeps a second successful remote set from
                    // draining the queue again.
                    if (peerConnection == null || isError || queuedRemoteCandidates == null) {
                        return;
                    }
                    List<IceCandidate> queued = queuedRemoteCandidates;
                    // The queue is set to null before the loop, so candidates queued after this
                    // task go straight to the connection in addRemoteIceCandidate.
                    queuedRemoteCandidates = null;
                    for (IceCandidate candidate : queued) {
                        if (!peerConnection.addIceCandidate(candidate)) {
                            events.onPeerWarning("Remote candidate refused: " + candidate.sdp);
                        }
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(String error) {
        }

        @Override
        public void onSetFailure(String error) {
            reportError("setSDP error: " + error);
        }
    };
}

/*
 * Runs one voice or video call screen from ringing to hang-up. A static launcher checks microphone
 * permission and starts the activity with a group, an initiator flag and a voice-only flag.
 * onCreate fetches call info and ICE servers on a background task, and the caller then sends an
 * invite over chat. Signaling and the peer connection start once both the room and the GL context
 * are ready. Chat events for this call are turned into JSON for the signaling client, gated by a
 * CallState step machine, and local SDP and candidates wait until the call is accepted. Timeouts
 * on one Handler and every hang-up path lead into disconnect, which sends the final call-status
 * message and chooses an error screen, chat dialog or plain finish.
 */
package com.torletro.you.rtc;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.ActivityTracker;
import com.torletro.you.AppDataManager;
import com.torletro.you.BaseActivity;
import com.torletro.you.Globals;
import com.torletro.you.activity.ChatDialogActivity;
import com.torletro.you.analytics.AnalyticsLogger;
import com.torletro.you.chat.CallMessageFilter;
import com.torletro.you.chat.ChatConnectionManager;
import com.torletro.you.chat.ChatMessage;
import com.torletro.you.chat.ConnectionListener;
import com.torletro.you.chat.MessageFactory;
import com.torletro.you.chat.MessageStore;
import com.torletro.you.database.MessageObj;
import com.torletro.you.event.EventBus;
import com.torletro.you.event.EventListener;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.friends.Group;
import com.torletro.you.tracking.EventTracker;
import com.torletro.you.tracking.TrackedEvent;
import com.torletro.you.utility.CLUtility;
import com.torletro.you.utility.LoadImageUtils;
import com.torletro.you.utility.MessageUtil;
import com.torletro.you.utility.Permission.Permission;
import com.torletro.you.utility.Permission.PermissionCallback;
import com.torletro.you.utility.Permission.PermissionManager;
import com.torletro.you.utility.TimeFormatter;
import com.torletro.you.utility.ULogUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jivesoftware.smack.packet.Presence;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoRendererGui.ScalingType;

public class RTCActivity extends BaseActivity
                         implements SignalingListener ,
                                    CallEventListener,
                                    CallStateListener{
    private static final String TAG = "RTCActivity";
    /**
     * Read from the app settings in onCreate; when true, the overlay stats view is added and stats
     * polling starts after the peer connection is created.
     */
    private static boolean debugMode = false;
    /**
     * Sentinel meaning "leave the intent's flags alone"; launchIntent calls setFlags only for any
     * other value.
     */
    private static int noFlags = -1;
    /**
     * Hosts the video renderers and also serves as the scheduler for the one-second stats poll
     * through postDelayed.
     */
    GLSurfaceView glView;
    // Controls
    private ImageButton scalingModeButton;
    /**
     * Overlay made visible by showScreenOffView together with hiding the menu bar; the null checks
     * there cover a layout without these views.
     */
    private View screenOffView;

    /**
     * The receive and send stats views are filled by showStats, but only when this one is visible
     * at poll time.
     */
    TextView recvStatsView;
    private TextView sendStatsView;
    /**
     * Always created so statsRunnable can test its visibility, but attached to the window only in
     * debug mode.
     */
    TextView statsView;
    /**
     * Shows incoming, calling or connecting text, and after connection the running call timer.
     */
    TextView statusText;
    /**
     * Shown while the chat connection is down or ICE is disconnected; toggled only through
     * setWarningVisible.
     */
    TextView warningText;

    /**
     * Created on the main thread in onCreate and used for the ring, connect, ICE-disconnect and
     * timer runnables; set to null in onDestroy after all four are removed, which stops the
     * self-reposting timer.
     */
    Handler handler;
    /**
     * Built by scheduleCallTimeout; removed when the call is accepted on either side, so it only
     * fires if nobody answers within 60 seconds.
     */
    Runnable callTimeoutRunnable;
    /**
     * Stamped when the call is accepted; onStreamConnected subtracts it from the connect time to
     * report how long the call took to establish.
     */
    long callStartTime;
    /**
     * Non-null only while the duration timer runs; startCallTimer checks it to avoid starting a
     * second timer, and stopCallTimer clears it.
     */
    Runnable callTimerRunnable;

    /**
     * Looping ring played until stopRingtone stops it and drops the reference.
     */
    MediaPlayer ringtonePlayer;
    /**
     * One-shot hang-up tone whose completion listener ends the call.
     */
    private MediaPlayer hangupPlayer;

    /**
     * Created on the UI thread once the GL context exists and set to null by disconnect; the
     * callbacks return early when it is null, so late events after hang-up are dropped.
     */
    PeerConnectionClient peerConnectionClient = null;
    private LinearLayout menuBar;
    /**
     * Posts to the UI thread because callers include the chat connection listener and
     * peer-connection callbacks, which may run on other threads.
     */
    private void setWarningVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    warningText.setVisibility(View.VISIBLE);
                } else {
                    warningText.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Resubmits each queued sender to the single-thread executor in list order, then clears the
     * list so each one is retried once per reconnect.
     */
    final void retryFailedMessages() {
        Log.d(TAG, "[retryFailedMessages] start - (" + pendingMessages.size() + ")");
        for (MessageSender messageSender : pendingMessages) {
            executor.execute(messageSender);
        }
        pendingMessages.clear();
    }

    /**
     * Shows the warning while the chat connection is down, and resends queued messages when the
     * connection returns or presence becomes available.
     */
    private ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void onConnectionChanged(boolean isConnected) {
            Log.d(TAG, "CLXMPPConnectionListener mConnectionListner in isConnected " + isConnected);
            ULogUtility.log(TAG, "CLXMPPConnectionListener mConnectionListner in isConnected =" + isConnected);
            setWarningVisible(!isConnected);
            if(isConnected){
                retryFailedMessages();
            }
        }

        @Override
        public void onPresenceChanged(final Presence.Type presence) {
            // Presence changes are moved to the UI thread before retrying, so the pending list is
            // used on the same thread as the other UI-side work.
            RTCActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (presence == Presence.Type.available) {
                        retryFailedMessages();
                    }
                }
            });
        }
    };
    // Peer
    RTCAudioManager audioManager = null;
    /**
     * Once a non-busy status has gone out, sendCallStatus returns at once, so later hang-up paths
     * cannot send a second final status for this call.
     */
    private boolean statusSent = false;  // for prevent multiple send message
    /**
     * Obtained only for the callee in onCreate; startVibration and stopVibration do nothing while
     * it is null.
     */
    private Vibrator vibrator;
    private SharedPreferences prefs;
    /**
     * Stays 0 unless the bitrate preference is set to something other than "Default".
     */
    private int startBitrate;
    /**
     * Loaded from preferences, then forced off in onCreate for voice-only calls before the peer
     * connection is built.
     */
    boolean hwCodecEnabled;
    private String resolution;
    private boolean cpuUsageDetection;
    private String fps;
    long callTimerBase = 0;
    boolean connected;
    private boolean voiceOnly;
    /**
     * One worker thread, so invite, accept, status, text replies and retries go out in the order
     * they were submitted.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Kept so onDestroy can cancel the call-info fetch if the screen closes first.
     */
    private AsyncTask<Void, Void, Boolean> callSetupTask;

    // Calls
    JSONArray iceServers = null;
    /**
     * Read from the "GROUP" extra; its userId is the room name, the peer id for messages and one
     * side of the caller/callee pair.
     */
    Group group;
    /**
     * Milliseconds since the timer base, updated every tick; sendCallStatus reports it as the
     * duration, so it is 0 for calls that never connected.
     */
    long callDuration = 0;
    ProximityMonitor proximityMonitor;
    ApiClient callInfoFetcher;
    /**
     * From the "CALLID" extra for the callee; the caller generates a random UUID during setup.
     * While it is null, the message listener accepts events for any call.
     */
    String callId;
    /**
     * Marks that the end of the call has already been accounted for. When disconnect finds it
     * false, it opens an UNABLE_TO_REACH or UNABLE_MAKE_CALL error screen and then sets it.
     */
    boolean callFinished = false;
    /**
     * Set only by the 60-second ring timeout; it makes disconnect send "timeout" for the caller
     * and leave finish() to sendMessageAsync.
     */
    boolean timedOut = false;
    /**
     * Set by the back button; like timedOut, it keeps disconnect from calling finish() and keeps
     * onDestroy from disconnecting a second time.
     */
    boolean userHangUp;
    boolean speakerOn = false;
    /**
     * Error screen that disconnect opens once when callFinished is already set; it is then cleared
     * so it is shown only once.
     */
    RTCErrorActivity.ErrorType pendingError = null;
    /**
     * A second call intent that arrived after the peer hung up; onDestroy starts it once this
     * screen is gone.
     */
    private Intent pendingIntent;
    /**
     * When set, a caller who hangs up before acceptance sends no "cancel" status, because the call
     * already ended for another reason.
     */
    boolean callDeclined = false;
    /**
     * Decides whether local SDP and candidates are sent at once or queued, and makes disconnect
     * send "normal" instead of cancel, reject or timeout.
     */
    boolean callAccepted = false;
    /**
     * Lets only the first peer error or warning reach onCriticalError.
     */
    boolean errorShown;
    /**
     * True between onResume and onPause; onCriticalError acts only when this is false.
     */
    private boolean inForeground;
    private boolean relaunchPending = false;
    // Rendering
    private VideoRenderer.Callbacks localRenderer;
    private VideoRenderer.Callbacks remoteRenderer;
    /**
     * Toggled between fill and fit by the scaling button and applied to the remote view by
     * updateVideoViews.
     */
    ScalingType scalingType;

    // Messages
    private CloseDialogReceiver closeDialogReceiver;
    /**
     * Registered only when the callee vibrates instead of ringing.
     */
    private RingerModeReceiver ringerModeReceiver;
    /**
     * Local candidates gathered before acceptance, kept in arrival order and sent once the call is
     * accepted.
     */
    private List<IceCandidate> pendingIceCandidates = new ArrayList<IceCandidate>();
    /**
     * Only the latest local description produced before acceptance is kept; a newer one overwrites
     * it.
     */
    private SessionDescription pendingSessionDescription;
    /**
     * Starts at NOT_READY and moves only through updateCallState; the SDP and accept handlers
     * compare it to reject events that arrive at the wrong step.
     */
    private CallState callState = CallState.NOT_READY;
    // Candidate Ids which has been parsed from json string.
    Set<String> parsedCandidateIds = new HashSet<String>();
    /**
     * Senders waiting for the chat connection; retryFailedMessages drains it.
     */
    List<MessageSender> pendingMessages = new ArrayList<MessageSender>();
    // Is either initiator or receiver, which is from startCall method.
    boolean initiator;
    // The peer's user id, used as the room name.
    String roomName;
    // Room parameters; null until the room is connected.
    RoomInfo roomInfo;
    // Signaling channel for the call.
    SignalingChannel signalingClient;
    /**
     * Time of the latest stream connection; on the first connection it is used to compute the
     * establish time.
     */
    private long connectedTime;
    /**
     * Makes sure the establish-time events are logged only once per call; stopCallTimer resets it.
     */
    private boolean streamEstablished = false;

    /**
     * Polls stats once a second while debug views exist. When both views are hidden it only
     * reschedules itself; otherwise the next poll is scheduled from the stats callback. Polling
     * stops once the peer connection is gone.
     */
    final Runnable statsRunnable = new Runnable() {
        @Override
        public void run() {
            if (peerConnectionClient == null) {
                return;
            }
            if (statsView.getVisibility() == View.INVISIBLE && recvStatsView.getVisibility() == View.INVISIBLE) {
                glView.postDelayed(this, 1000);
                return;
            }
            // A null track asks for stats across the whole connection; a false return is only
            // logged, and no new poll is scheduled in that case.
            if (!peerConnectionClient.getStats(new StatsObserver() {
                @Override
                public void onComplete(final StatsReport[] reports) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (statsView.getVisibility() == View.VISIBLE) {
                                showCandidateStats(reports);
                            }
                            if (recvStatsView.getVisibility() == View.VISIBLE) {
                                showStats(reports);
                            }
                        }
                    });
                    glView.postDelayed(statsRunnable, 1000);
                }
            }, null)) {
                Log.e(TAG, "getStats() return false!");
            }
        }
    };

    /**
     * Ends the call after the hang-up tone has played, so every path through playHangupSound
     * finishes through finishCall.
     */
    private MediaPlayer.OnCompletionListener hangupCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            ULogUtility.log(TAG, "User tap cancel button to finish this voice call.");
            finishCall();
        }
    };

    /**
     * Routes RTC chat events to their handlers, and consumes a message only when its handler
     * returns true. Unknown event types and events in the wrong state are left unconsumed.
     */
    private EventListener messageListener = new EventListener() {
        @Override
        public boolean onEvent(ChatMessage message, Map<String, String> info) {
            boolean consumed = false;
            // An event passes when it carries info and either no call id is known yet or the ids
            // match, e.g. the callee's own callId against the caller's "callId" field.
            if (info != null && (callId == null || callId.equals(info.get("callId")))) {
                String eventType = info.get("eventType");
                boolean noError;
                if (eventType.equals("client.rtc.candidate")) {
                    Log.d(TAG, "receive candidate");
                    noError = onIceCandidateMessage(message, info);
                } else if (eventType.equals("client.rtc.offer")) {
                    Log.d(TAG, "receive offer");
                    noError = onSdpReceived(message, info, "offer");
                } else if (eventType.equals("client.rtc.answer")) {
                    Log.d(TAG, "receive answer");
                    noError = onSdpReceived(message, info, "answer");
                } else if (eventType.equals("client.rtc.accept")) {
                    Log.d(TAG, "receive accept");
                    noError = onCallAccepted(message, info);
                } else {
                    noError = false;
                }
                consumed = noError;
            } else {
                Log.e(TAG, "[onReceive]" + (info == null ? "info == null." : "Event not for this call."));
            }
            return consumed;
        }
    };

    /**
     * Watches Call-type messages. When one has this call's id, the peer has ended the call and the
     * end flags are set on the UI thread. Any Call message with status "normal" is tagged with
     * this class's name as its context; others get null.
     */
    private CallMessageFilter callMessageFilter = new CallMessageFilter() {
        @Override
        public boolean isExclusive() {
            return false;
        }

        @Override
        public String filterMessage(ChatMessage message) {
            String messageContext = null;
            if (message.getMessageType() == MessageObj.MessageType.Call) {
                MessageObj msgObj = message.getMessage(message.getMessageId());
                String msgCallId = msgObj.getField("callId");
                final String status = msgObj.getField("status");
                if (callId != null && msgCallId != null && callId.equals(msgCallId)) {
                    // The flags are set on the UI thread after the tone starts; its completion
                    // then calls disconnect, where callFinished plus a busy pendingError opens the
                    // CALLEE_IS_BUSY screen.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            logStatus("Hung up");
                            stopRingtone();
                            playHangupSound();
                            connected = false;
                            callDeclined = true;
                            hungUpByPeer = true;
                            callFinished = true;
                            if (status != null && status.equals("busy")) {
                                pendingError = RTCErrorActivity.ErrorType.CALLEE_IS_BUSY;
                            }
                        }
                    });
                }
                // This tagging depends only on the status, not on whether the call id matched.
                if (status != null && status.equals("normal")) {
                    messageContext = RTCActivity.class.toString();
                }
            }
            return messageContext;
        }

        @Override
        public void onMessageSent(ChatMessage message) {

        }
    };

    /**
     * A second call arriving while this screen runs: if the peer has not hung up, that caller gets
     * "busy" for its own call id. Otherwise the intent is stored and relaunched from onDestroy.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Group otherGroup = intent.getParcelableExtra("GROUP");
        if(otherGroup != null){
            String otherCallId = intent.getStringExtra("CALLID");
            if(!hungUpByPeer){
                // A "busy" status never sets statusSent, so this call can still send its own final
                // status later.
                sendCallStatus(otherGroup, otherCallId, "busy");
            } else{
                relaunchPending = true;
                pendingIntent = intent;
            }
        }
    }

    /**
     * Shortcut for an outgoing voice-only call.
     */
    public static void startCall(Group group, Activity activity) {
        startCallWithOptions(group, activity, true, true);
    }

    /**
     * Packs the group and flags into the extras that onCreate reads under "GROUP", "INITIATOR" and
     * "VOICE_ONLY".
     */
    public static void startCallWithOptions(Group group, Activity activity,
                                            boolean isStarter, boolean voiceOnly) {

        Bundle extras = new Bundle();
        extras.putParcelable("GROUP", group);
        extras.putBoolean("INITIATOR", isStarter);
        extras.putBoolean("VOICE_ONLY", voiceOnly);
        RTCActivity.startWithPermissionCheck(extras, activity, noFlags);
    }

    /**
     * Launches at once if microphone permission is already held; otherwise it hands the same
     * extras and flags to a CallStarter, which becomes the permission callback.
     */
    public static void startWithPermissionCheck(final Bundle extras, final Activity activity, final int flags) {
        if (PermissionManager.hasPermission(Permission.MICROPHONE, activity)) {
            RTCActivity.launchIntent(activity, extras, flags);
        } else {
            PermissionManager.requestPermission(Permission.MICROPHONE,
                    new CallStarter(extras, activity, flags), activity);
        }
    }

    /**
     * Passing noFlags (-1) keeps the default intent flags; any other value replaces them through
     * setFlags.
     */
    static void launchIntent(Activity activity, Bundle extras, int flags) {
        Intent intent = new Intent(activity, RTCActivity.class);
        if (flags != noFlags) {
            intent.setFlags(flags);
        }
        intent.putExtras(extras);
        activity.startActivity(intent);
    }

    @SuppressWarnings({"deprecation"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        debugMode = Globals.settings.getBoolean("voiceCallDebug", false);

        // With readAgain false, the defaults from the XML are written only if they were never
        // applied before, so user choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.rtc_preferences, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Intent intent = getIntent();
        initiator = intent.getBooleanExtra("INITIATOR", false);
        callId = intent.getStringExtra("CALLID");
        streamEstablished = false;
        if (initiator) {
            EventTracker.track(new TrackedEvent("Make Call"));
            AnalyticsLogger.logEvent("U_VoiceCall_MakeCall_Event", callId);
        } else {
            EventTracker.track(new TrackedEvent("Receive Call"));
        }
        // Defaults to a voice-only call when the extra is missing.
        voiceOnly = intent.getBooleanExtra("VOICE_ONLY", true);
        this.loadPreferences();

        // Runs after loadPreferences so the voice-only override wins over the stored codec
        // preference.
        if (voiceOnly) {
            hwCodecEnabled = false;
        }

        // requestWindowFeature must come before setContentView; the window flags let an incoming
        // call turn the screen on and show over the lock screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // Create UI controls.
        setContentView(R.layout.activity_rtc);
        connected = false;
        this.roomInfo = null;
        recvStatsView = (TextView) findViewById(R.id.recv_stat);
        sendStatsView = (TextView) findViewById(R.id.send_stat);
        glView = (GLSurfaceView) findViewById(R.id.glview);
        screenOffView = findViewById(R.id.screenoff);

        // Create video renderers.
        VideoRendererGui.setView(glView, new Runnable() {
            @Override
            public void run() {
                initPeerConnection();
            }
        });

        if (!voiceOnly) {
            scalingType = ScalingType.SCALE_ASPECT_FILL;
            remoteRenderer = VideoRendererGui.create(0, 0, 100, 100, scalingType, false);
            localRenderer = VideoRendererGui.create(0, 0, 100, 100, scalingType, true);
        }
        // Must exist before scheduleCallTimeout and the accept handler, which both post to it.
        handler = new Handler();

        findViewById(R.id.button_accept).setOnClickListener(new View.OnClickListener() {
            // A denied permission ends the call the same way as the disconnect button: the hang-up
            // tone plays and its completion finishes the call.
            final PermissionCallback callback = new PermissionCallback() {
                @Override
                public void onGranted() {
                    ULogUtility.log(TAG, "Accept MICROPHONE Permission.");
                    acceptCall();
                }

                @Override
                public void onDenied() {
                    ULogUtility.log(TAG, "Denied MICROPHONE Permission.");
                    callFinished = true;
                    stopRingtone();
                    playHangupSound();
                }
            };

            @Override
            public void onClick(View v) {
                ULogUtility.log(TAG, "Callee tap accept button.");
                if (PermissionManager.hasPermission(Permission.MICROPHONE, RTCActivity.this)) {
                    ULogUtility.log(TAG, "It already has MICROPHONE Permission");
                    acceptCall();
                } else {
                    ULogUtility.log(TAG, "It request MICROPHONE Permission. Show requestPermission Dialog.");
                    PermissionManager.requestPermission(Permission.MICROPHONE, this.callback, RTCActivity.this);
                }
            }

            // Cancels the ring timeout and starts audio. It then sends the accept, advances the
            // state and flushes any queued SDP and candidates through onCallAnswered, and arms a
            // 20-second connect timeout that startCallTimer clears once media flows.
            final void acceptCall() {
                AnalyticsLogger.logEvent("U_VoiceCall_ReceiveCall_Event_V2", callId);
                callStartTime = System.currentTimeMillis();
                ULogUtility.log(TAG, "Callee accepts the call!");
                logStatus("ACCEPT");
                if (handler != null) {
                    handler.removeCallbacks(callTimeoutRunnable);
                }
                callAccepted = true;
                if (audioManager != null) {
                    audioManager.startAudio();
                    audioManager.activateAudio();
                }
                onCallAnswered(true);
                ULogUtility.log(TAG, "Callee accepts the call step: finish sending accept message");
                findViewById(R.id.button_accept).setVisibility(View.GONE);
                ULogUtility.log(TAG, "Callee accepts the call step: stopPlayRington");
                stopRingtone();
                if (statusText != null) {
                    statusText.setText(getString(R.string.connecting));
                    statusText.setContentDescription("[AID]Call_Connecting");
                }
                handler.postDelayed(connectTimeoutRunnable, 20000);
            }
        });

        findViewById(R.id.button_disconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button blocks further taps, so a second hang-up tone cannot start
                // while the first is playing.
                view.setEnabled(false);
                logStatus("Disconnecting call");
                ULogUtility.log(TAG, "Tap disconnect button to disconnect call");
                callFinished = true;
                stopRingtone();
                playHangupSound();
            }
        });

        // The choice is remembered in speakerOn because stopRingtone restores it after the
        // callee's ring forced the speaker on.
        findViewById(R.id.speaker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isSelected()) {
                    v.setSelected(false);
                    speakerOn = false;
                    if (audioManager != null) {
                        audioManager.setSpeakerOn(false);
                    }
                } else {
                    v.setSelected(true);
                    speakerOn = true;
                    if (audioManager != null) {
                        audioManager.setSpeakerOn(true);
                    }
                }

            }
        });

        scalingModeButton = (ImageButton) findViewById(R.id.button_scaling_mode);
        scalingModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the remote view uses this setting once connected; the local preview
                // switches to fit in the corner.
                if (scalingType == ScalingType.SCALE_ASPECT_FILL) {
                    scalingType = ScalingType.SCALE_ASPECT_FIT;
                } else {
                    scalingType = ScalingType.SCALE_ASPECT_FILL;
                }
                updateVideoViews();
            }
        });

        callInfoFetcher = new ApiClient(this);

        // Created even when not shown, so statsRunnable can always read its visibility.
        statsView = new TextView(this);
        if (debugMode) {
            statsView.setTextColor(Color.BLACK);
            statsView.setBackgroundColor(Color.WHITE);
            statsView.setAlpha(0.4f);
            statsView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 5);
            statsView.setVisibility(View.INVISIBLE);
            addContentView(statsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The group extra is required here; its userId becomes the room name.
        group = intent.getParcelableExtra("GROUP");
        roomName = group.userId;

        findViewById(R.id.button_accept).setVisibility(initiator ? View.GONE : View.VISIBLE);
        scalingModeButton.setVisibility(this.voiceOnly ? View.GONE : View.VISIBLE);
        LoadImageUtils.loadImage(group.avatarUrl, (ImageView) findViewById(R.id.avatar));
        TextView nameTextView = (TextView) findViewById(R.id.name);
        nameTextView.setText(group.displayName);
        statusText = (TextView) findViewById(R.id.status);
        warningText = (TextView) findViewById(R.id.warning);
        chatButton = findViewById(R.id.button_chat);
        menuBar = (LinearLayout) findViewById(R.id.menubar);

        // Only the callee sees the chat button; it opens the quick-reply context menu built in
        // onCreateContextMenu.
        if (!initiator) {
            statusText.setText(R.string.incoming_call);
            statusText.setContentDescription("[AID]Call_IncomingCall");
            chatButton.setVisibility(View.VISIBLE);
            registerForContextMenu(chatButton);
            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openContextMenu(chatButton);
                }
            });
        }

        // Armed for both sides: it limits how long the caller waits and how long the callee rings.
        scheduleCallTimeout();
        ActivityTracker.getInstance().trackStart(getClass().getSimpleName());
        // All three registrations are undone in onDestroy.
        EventBus.getInstance().register(messageListener);
        ChatConnectionManager.getInstance().addConnectionListener(connectionListener);
        ChatConnectionManager.getInstance().addMessageFilter(callMessageFilter);
        checkRoomExists();

        // A caller with no chat connection ends at once. onDestroy then calls disconnect:
        // callDeclined suppresses "cancel", and because callFinished is still false and the chat
        // is offline, the UNABLE_MAKE_CALL screen opens.
        if (initiator && !ChatConnectionManager.getInstance().isConnected()) {
            callDeclined = true;
            finish();
        } else {
            startCallSetup(initiator);
            if (!initiator) {
                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            }

            IntentFilter filter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
            closeDialogReceiver = new CloseDialogReceiver(this);
            registerReceiver(closeDialogReceiver, filter);
            ULogUtility.log(TAG, "Finish all initialize work.");
        }

    }

    /**
     * After 60 seconds without acceptance, the runnable ends the call as unreachable. disconnect
     * then sends "timeout" from the caller or "reject" from the callee, and shows the error only
     * to the caller.
     */
    private void scheduleCallTimeout() {
        callTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                timedOut = true;
                callFinished = true;
                pendingError = RTCErrorActivity.ErrorType.UNABLE_TO_REACH;
                disconnect(false);
            }
        };
        handler.postDelayed(callTimeoutRunnable, 60000);
    }

    /**
     * Synchronized because it runs both on the setup background thread (after the invite) and on
     * the UI thread. A caller moves NOT_READY → WAIT_FOR_ACCEPT → WAIT_FOR_ANSWER → CONNECTING; a
     * callee moves NOT_READY → WAIT_FOR_OFFER → CONNECTING.
     */
    final void updateCallState() {
        synchronized (this) {
            callState = callState.nextState(initiator);
        }
    }

    /**
     * Creates the monitor lazily once and restarts it on every resume; onPause stops it.
     */
    private void startProximityMonitor() {
        if (proximityMonitor == null) {
            proximityMonitor =  ProximityMonitor.create(this, new ProximityCallback(this));
        }
        proximityMonitor.start();
    }

    private void stopProximityMonitor() {
        if (proximityMonitor != null) {
            proximityMonitor.stop();
        }
    }

    /**
     * Runs on the UI thread after setup succeeds. The ids are ordered so fromId is always the
     * caller. The audio manager is started before startRingtone, because the callee's ring
     * decision reads its mode.
     */
    final void startSignaling() {
        // Create the signaling client.
        String fromId, toId;
        if (initiator) {
            fromId = Globals.getCurrentUser().getUserId();
            toId = this.group.userId;
        } else {
            fromId = this.group.userId;
            toId = Globals.getCurrentUser().getUserId();
        }
        signalingClient = new RTCSignaler(this, RTCActivity.this, fromId, toId, callId, group);
        // Passes null when the call info had no ICE server list.
        String iceServersStr = (null == iceServers) ? null : iceServers.toString();
        signalingClient.connect(roomName.toString(), initiator,iceServersStr);

        final Runnable stateChangeCallback = new Runnable() {
            @Override
            public void run() {
                onAudioManagerStateChanged();
            }
        };
        audioManager = RTCAudioManager.create(this, stateChangeCallback);
        Log.d(TAG, "Initializing the audio manager...");
        audioManager.start();
        this.startRingtone(initiator);
    }

    /**
     * startBitrate stays 0 unless the bitrate preference is set to something other than "Default";
     * for example, a custom setting with no stored value yields 1000.
     */
    private void loadPreferences() {
        if (!prefs.getString("startbitrate_preference", "Default").equals("Default")) {
            startBitrate = prefs.getInt("startbitratevalue_preference", 1000);
        }
        hwCodecEnabled = prefs.getBoolean("hwcodec_preference", true);
        resolution = prefs.getString("resolution_preference", "Default");
        fps = prefs.getString("fps_preference", "Default");
        cpuUsageDetection = prefs.getBoolean("cpu_usage_detection", true);
    }

    /**
     * Covers both orders of readiness. If the room connected first, the stored roomInfo is handled
     * here; if the GL context comes first, handleRoomConnected finds the client already built.
     */
    final void initPeerConnection() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    peerConnectionClient = new PeerConnectionClient();
                    peerConnectionClient.init(RTCActivity.this, hwCodecEnabled,
                            VideoRendererGui.getEGLContext(), RTCActivity.this);
                }
                if(roomInfo != null){
                    // Room was connected before the EGL context was ready.
                    Log.w(TAG, "EGL context is ready after room connection.");
                    handleRoomConnected(roomInfo);
                }
            }
        });


    }


    /**
     * Pauses rendering and media, and marks the screen as background so later critical peer errors
     * disconnect the call.
     */
    @Override
    public void onPause() {
        super.onPause();
        glView.onPause();
        inForeground = false;
        if (peerConnectionClient != null) {
            peerConnectionClient.pause();
        }
        stopProximityMonitor();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        glView.onResume();
        inForeground = true;
        if (peerConnectionClient != null) {
            peerConnectionClient.resume();
        }
        startProximityMonitor();
    }

    /**
     * Disconnects unless the timeout or back button already did. It then clears all handler
     * callbacks and nulls the handler so self-reposting runnables stop, and starts any stored
     * second-call intent last.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        ChatConnectionManager.getInstance().removeMessageFilter(callMessageFilter);
        EventBus.getInstance().unregister(messageListener);
        ChatConnectionManager.getInstance().removeConnectionListener(connectionListener);
        ActivityTracker.getInstance().trackStop(getClass().getSimpleName());
        if(!timedOut && !userHangUp){
            disconnect(false);
        }
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(callTimerRunnable);
            handler.removeCallbacks(callTimeoutRunnable);
            handler.removeCallbacks(iceDisconnectRunnable);
            handler.removeCallbacks(connectTimeoutRunnable);
            handler = null;
        }
        inForeground = false;
        localRenderer = null;
        remoteRenderer = null;
        unregisterForContextMenu(chatButton);
        if (closeDialogReceiver != null) {
            unregisterReceiver(closeDialogReceiver);
            closeDialogReceiver = null;
        }
        if (ringerModeReceiver != null) {
            unregisterReceiver(ringerModeReceiver);
            ringerModeReceiver = null;
        }
        if (callSetupTask != null) {
            callSetupTask.cancel(true);
        }
        stopVibration();
        if(relaunchPending){
            Log.d("test", "in ondestroy, launch new activity");
            startActivity(pendingIntent);
        }
    }

    /**
     * Item ids 0 to 3 match the cases in onContextItemSelected; each title becomes the reply text.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, 0, 0, getString(R.string.cant_talk_right_now));
        menu.add(0, 1, 0, getString(R.string.i_am_in_a_meeting));
        menu.add(0, 2, 0, getString(R.string.i_will_call_you_later));
        menu.add(0, 3, 0, getString(R.string.urgent_calls_only));
    }

    /**
     * Tracks which canned reply was picked, then sends the item's title as a chat message and ends
     * the call through sendTextReply.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                EventTracker.track(new TrackedEvent("Reply With Msg", "Can't talk right now"));
                break;
            case 1:
                EventTracker.track(new TrackedEvent("Reply With Msg", "I am in a meeting"));
                break;
            case 2:
                EventTracker.track(new TrackedEvent("Reply With Msg", "I will call you later"));
                break;
            case 3:
                EventTracker.track(new TrackedEvent("Reply With Msg", "Urgent call only"));
                break;
        }
        sendTextReply(item.getTitle().toString());
        return super.onContextItemSelected(item);
    }

    /**
     * Before connection the local preview fills the screen. Once connected it shrinks to a 28
     * percent square whose corner sits at 70 percent across and down, and the remote view fills
     * the screen.
     */
    final void updateVideoViews() {
        // Only update Video views when it is Video call.
        if(!voiceOnly){
            VideoRendererGui.update(remoteRenderer, 0, 0, 100, 100, scalingType);
            if (connected) {
                VideoRendererGui.update(localRenderer, 70, 70, 28, 28, ScalingType.SCALE_ASPECT_FIT);
            } else {
                VideoRendererGui.update(localRenderer, 0, 0, 100, 100, scalingType);
            }
        }
   }

    /**
     * userHangUp keeps disconnect from calling finish() again after super already finished, and
     * keeps onDestroy from disconnecting a second time.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        userHangUp = true;
        disconnect(false);
    }

    // onAudioManagerChangedState
    final void onAudioManagerStateChanged()  {
        Log.d(TAG, "onAudioManagerChangedState");
        if (audioManager != null) {
            logStatus(audioManager.getState().toString());
        }
    }

    /**
     * Sends one final status: "normal" if accepted, "timeout" or "cancel" for an unaccepted caller
     * (cancel skipped if declined), and "reject" for a callee. It then releases media and audio
     * and picks what to show: an error when callFinished was unset, else a pending error, else the
     * chat dialog if asked.
     */
    private void disconnect(boolean showChatDialog) {
        Log.d(TAG, "disconnect");
        if (callAccepted) {
            if (signalingClient != null) {
                signalingClient.disconnect();
                signalingClient = null;
            }
            sendCallStatus(this.group, this.callId, "normal");

        } else {
            if (initiator) {
                if (timedOut) {
                    sendCallStatus(this.group, this.callId, "timeout");
                } else if (!callDeclined) {
                    sendCallStatus(this.group, this.callId, "cancel");
                }
            } else {
                sendCallStatus(this.group, this.callId, "reject");
            }
        }
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        stopRingtone();
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }
        // When timed out or hung up by back, finish() is skipped here; sendMessageAsync finishes
        // after the status message is sent, and back has already finished the activity.
        if (!isFinishing() && !timedOut && !userHangUp) {
            finish();
        }

        if(!callFinished) {
            if (ChatConnectionManager.getInstance().isConnected()) {
                if(!userHangUp){
                    openErrorActivity(RTCErrorActivity.ErrorType.UNABLE_TO_REACH.toString());
                }
            } else {
                openErrorActivity(RTCErrorActivity.ErrorType.UNABLE_MAKE_CALL.toString());
            }
            callFinished = true;
        } else if(pendingError != null) {
            Log.d(TAG, "open error activity: " + pendingError.toString());
            // A timeout's error is shown only to the caller; a callee whose ring timed out just
            // closes.
            if (!timedOut || initiator) {
                openErrorActivity(pendingError.toString());
            }
            pendingError = null;
        } else if(showChatDialog) {
            openChatDialog();
        }
    }

    // Disconnect on a critical error while not in foreground.
    private void onCriticalError(String errorMessage) {
        // In the foreground nothing is torn down here. Callers set errorShown first, so any later
        // error is dropped too.
        if (!inForeground) {
            Log.e(TAG, "Critical error: " + errorMessage);
            ULogUtility.log(TAG, "Critical error: " + errorMessage);
            disconnect(false);
        }
    }

    // Log |msg|.
    private void logStatus(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Returns null for a pair whose googActiveConnection is "false", so callers skip inactive
     * pairs. Otherwise it builds one name=value line per entry, with every "goog" removed from
     * names, e.g. googRtt=30 becomes "Rtt=30".
     */
    private String formatCandidatePair(StatsReport report) {
        StringBuilder sb = new StringBuilder();
        for (StatsReport.Value value : report.values) {
            if (value.name.equals("googActiveConnection") &&
                    value.value.equals("false")) {
                return null;
            }
            String formattedName = value.name.replace("goog", "");
            sb.append(formattedName).append("=").append(value.value).append("\n");
        }
        return sb.toString();
    }

    /**
     * Prepends this poll's lines to the existing text, so the newest stats are on top. Bandwidth
     * names are shortened step by step, e.g. googAvailableSendBandwidth → AvailableSendBandwidth →
     * SendBandwidth → Send.
     */
    private void showCandidateStats(StatsReport[] reports) {
        StringBuilder sb = new StringBuilder();
        for (StatsReport report : reports) {
            if (report.id.equals("bweforvideo")) {
                for (StatsReport.Value value : report.values) {
                    String formattedName = value.name.replace("goog", "");
                    String rawName = formattedName.replace("Available", "");
                    rawName = rawName.replace("Bandwidth", "");
                    rawName = rawName.replace("Bitrate", "");
                    rawName = rawName.replace("Enc", "");
                    sb.append(rawName).append("=").append(value.value).append(" ");
                }
                sb.append("\n");
            } else if (report.type.equals("googCandidatePair")) {
                String formattedCandidate = formatCandidatePair(report);
                if (null == formattedCandidate) {
                    continue;
                }
                sb.append(formattedCandidate);
            } else {
                continue;
            }
            sb.append("\n");
        }
        statsView.setText(sb.toString() + statsView.getText());
    }

    /**
     * Later values with the same name overwrite earlier ones.
     */
    private Map<String, String> toStatsMap(StatsReport report){
        Map<String, String> map = new HashMap<String, String>();
        for (StatsReport.Value value : report.values) {
            map.put(value.name, value.value);
        }
        return map;
    }

    /**
     * Runs only after connection. It keeps the full audio send and receive ssrc maps (track id
     * containing ARDAMSa0) and the last active candidate pair, then writes them to the receive and
     * send views.
     */
    private void showStats(StatsReport[] reports) {
        if (!connected) {
            return;
        }
        StringBuilder sendInfo = new StringBuilder();
        StringBuilder recvInfo = new StringBuilder();

        String fps = null;
        String targetBr = null;
        String actualBr = null;
        String candidateInfo = "";
        for (StatsReport report : reports) {
            if (report.type.equals("ssrc") && report.id.contains("ssrc")) {
                if (report.id.contains("send")) {
                    Map<String, String> map = toStatsMap(report);
                    String trackId = map.get("googTrackId");
                        if (null != trackId){
                            // Video
                            if (trackId.contains("ARDAMSv0")) {
                                fps = map.get("googFrameRateSent");
                                String codecImplementationName = map.get("googCodecName");
                            } else if (trackId.contains("ARDAMSa0")) {
                                StringBuilder sb = new StringBuilder();
                                for(Map.Entry<String, String> entry: map.entrySet()){
                                    String key = entry.getKey().replace("goog", "");
                                    sb.append(key).append("=").append(entry.getValue()).append("\n");
                                }
                                sendInfo = sb;
                            }
                        }
                } else if (report.id.contains("recv")) {
                    Map<String, String> map = toStatsMap(report);
                    String trackId = map.get("googTrackId");
                        if (null != trackId){
                            // Video
                            if (trackId.contains("ARDAMSv0")) {
                                String codecImplementationName = map.get("googCodecName");
                            } else if (trackId.contains("ARDAMSa0")) {
                                StringBuilder sb = new StringBuilder();
                                for(Map.Entry<String, String> entry: map.entrySet()){
                                    String key = entry.getKey().replace("goog", "");
                                    sb.append(key).append("=").append(entry.getValue()).append("\n");
                                }
                                recvInfo = sb;
                            }
                        }
                } else if(report.id.equals("bweforvideo")){
                    Map<String, String> map = toStatsMap(report);
                    targetBr = map.get("googTargetEncBitrate");
                    actualBr = map.get("googActualEncBitrate");
                } else{
                    Log.v(TAG, report.id);
                }
            } else if (report.type.equals("googCandidatePair")) {
                String formattedCandidate = formatCandidatePair(report);
                if (null == formattedCandidate) {
                    continue;
                }
                candidateInfo = formattedCandidate;
            } else if (report.type.equals("googLibjingleSession")) {
                Log.v(TAG, report.type);
            }
        }

        String finalInfo = "";
        if(fps != null){
            finalInfo += ("Fps:  " + fps + "\n");
        }
        if(targetBr != null){
            finalInfo += ("Target BR: " + targetBr + "\n");
        }
        if(actualBr != null){
            finalInfo += ("Actual BR: " + actualBr + "\n");
        }

        recvStatsView.setText(recvInfo + "\n" + candidateInfo);
        sendStatsView.setText(sendInfo);
    }

    /**
     * Stores roomInfo first so initPeerConnection can finish the work if the peer connection
     * client does not exist yet. Once it exists, the connection is created, and only the
     * initiating side creates the offer.
     */
    private void handleRoomConnected(RoomInfo roomInfo) {
        this.roomInfo = roomInfo;
        // The EGL renderer views might not be set yet.
        if(peerConnectionClient == null){
            Log.w(TAG, "Room is connected, but EGL context is not ready yet.");
        }else{
            logStatus("Creating peer connection...");
            peerConnectionClient.createPeerConnection(localRenderer, remoteRenderer, this.roomInfo,
                    startBitrate, voiceOnly, resolution, cpuUsageDetection, fps);
            if (debugMode) {
                glView.postDelayed(statsRunnable, 1000);
            }

            if (this.roomInfo.initiator) {
                logStatus("Creating OFFER...");
                peerConnectionClient.createOffer();
            }
        }
    }

    @Override
    public void onRoomConnected(final RoomInfo roomInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleRoomConnected(roomInfo);
            }
        });
    }

    @Override
    public void onRemoteSessionDescription(
            final SessionDescription sdp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    return;
                }
                logStatus("Received remote " + sdp.type + " ...");
                peerConnectionClient.setRemoteDescription(sdp);
                if (!roomInfo.initiator) {
                    logStatus("Creating ANSWER...");
                    peerConnectionClient.createAnswer();
                }
            }
        });
    }

    @Override
    public void onRemoteIceCandidate(final String id, final IceCandidate candidate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (id != null) {
                    parsedCandidateIds.add(id);
                }
                if (peerConnectionClient == null) {
                    return;
                }
                peerConnectionClient.addRemoteIceCandidate(candidate);
            }
        });
    }

    @Override
    public void onPeerWarning(final String warning) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!errorShown) {
                    errorShown = true;
                    onCriticalError(warning);
                }
            }
        });
    }

    // Local descriptions are held back until the call is accepted.
    @Override
    public void onLocalSessionDescription(final SessionDescription sdp) {
        if(callAccepted) {
            sendSessionDescription(sdp);
        } else {
            pendingSessionDescription = sdp;
        }
    }

    /**
     * Rewrites the SDP to prefer the codec named in settings ("opus" by default), sends it as an
     * offer or an answer depending on the room role, and advances the call state. It is dropped if
     * signaling is already closed.
     */
    private void sendSessionDescription(final SessionDescription sdp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (signalingClient == null) {
                    return;
                }
                logStatus("Sending " + sdp.type + " ...");
                SessionDescription sdpPreferingOpus =
                        new SessionDescription(
                            sdp.type,
                            PeerConnectionClient.preferCodec(sdp.description, Globals.settings.getString("preferedAudioCodec", "opus"), true));
                if (roomInfo.initiator) {
                    signalingClient.sendOffer(sdpPreferingOpus);
                    updateCallState();
                } else {
                    signalingClient.sendAnswer(sdpPreferingOpus);
                    updateCallState();
                }
            }
        });
    }

    @Override
    public void onLocalIceCandidate(final IceCandidate candidate) {
        if(callAccepted) {
            sendIceCandidate(candidate);
        } else{
            pendingIceCandidates.add(candidate);
        }
    }

    private void sendIceCandidate(final IceCandidate candidate){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (signalingClient != null) {
                    signalingClient.sendCandidate(candidate);
                }
            }
        });
    }

    /**
     * Cancels any pending ICE-disconnect teardown. On the first connection it logs the establish
     * time, e.g. accepted at 10,000 ms and connected at 11,500 ms gives 1500 ms. It stops
     * listening for signaling events and, on the UI thread, starts the timer and switches to the
     * connected layout.
     */
    @Override
    public void onStreamConnected() {
        if (iceDisconnectRunnable != null) {
            handler.removeCallbacks(iceDisconnectRunnable);
        }
        connectedTime = System.currentTimeMillis();
        if (!streamEstablished) {
            ULogUtility.log(TAG, "Voice call stream is connected first time.");
            streamEstablished = true;
            EventTracker.track(new TrackedEvent("Establish Time"), connectedTime - callStartTime);
            AnalyticsLogger.logTimedEvent("VoiceCall_EstablishTime_Event", TimeFormatter.formatElapsed(connectedTime - callStartTime));
            if (!initiator) {
                AnalyticsLogger.logEvent("VoiceCall_Establish_Success_V2", callId);
            }
        }
        EventBus.getInstance().unregister(messageListener);
        setWarningVisible(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startCallTimer();
                stopRingtone();
                chatButton.setVisibility(View.GONE);
                ULogUtility.log(TAG, "Connected");
                logStatus("Connected");
                connected = true;
                updateVideoViews();
            }
        });
    }

    /**
     * Created once on the first ICE drop and reused, so onStreamConnected can remove every
     * scheduled copy.
     */
    private Runnable iceDisconnectRunnable;

    /**
     * Gives a dropped connection 30 seconds to recover; onStreamConnected cancels the teardown if
     * media resumes in time.
     */
    @Override
    public void onIceDisconnected() {
        if(iceDisconnectRunnable == null){
            iceDisconnectRunnable = new Runnable() {
                @Override
                public void run() {
                    ULogUtility.log(TAG, "The duration of unstable network is more than 30000-> Disconnected.");
                    logStatus("Disconnected");
                    connected = false;
                    disconnect(false);
                }
            };
        }
        ULogUtility.log(TAG, "onIceDisconnected, network is unstable. Wait for 30s");
        setWarningVisible(true);
        handler.postDelayed(iceDisconnectRunnable, 30000);
    }

    @Override
    public void onChannelOpen() {
    }

    @Override
    public void onPeerError(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!errorShown) {
                    errorShown = true;
                    onCriticalError(error);
                }
            }
        });
    }

    /**
     * Only valid while waiting for acceptance; otherwise it returns false and the event is not
     * consumed. It mirrors the callee's acceptCall: cancels the ring timeout, starts audio, arms
     * the 20-second connect timeout and flushes the queued offer and candidates. The state
     * advances when the offer is sent.
     */
    private boolean onCallAccepted(final ChatMessage message, final Map<String, String> info) {
        if (callState != CallState.WAIT_FOR_ACCEPT) {
            return false;
        }
        callStartTime = System.currentTimeMillis();
        handler.removeCallbacks(callTimeoutRunnable); //Cancel wait-for-accept timeout
        stopRingtone();

        if (audioManager != null) {
            audioManager.startAudio();
            audioManager.activateAudio();
        }
        callStartTime = System.currentTimeMillis();
        final String logString = "RTC event " + message.getContent() + " " + info.toString();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (statusText != null) {
                    statusText.setText(getString(R.string.connecting));
                    statusText.setContentDescription("[AID]Call_Connecting");
                }
            }
        });
        handler.postDelayed(connectTimeoutRunnable, 20000);

        callAccepted = true;
        if(pendingSessionDescription != null){
            sendSessionDescription(pendingSessionDescription);
        }
        for(IceCandidate iceCandidate : pendingIceCandidates){
            sendIceCandidate(iceCandidate);
        }
        Log.d(TAG, logString);
        return true;
    }

    private boolean onSdpReceived(ChatMessage message, Map<String, String> info, String type) {
        // Java gives && precedence over ||, so an offer is refused unless the state is
        // WAIT_FOR_OFFER, and an answer unless it is WAIT_FOR_ANSWER.
        if (callState != CallState.WAIT_FOR_OFFER && type.equals("offer")
                || callState != CallState.WAIT_FOR_ANSWER && type.equals("answer")) {
            return false;
        }

        String content = "RTC event " + message.getContent() + " " + info.toString();
        // Repackages the chat fields into the signaling format, e.g.
        // {"eventType":"answer","msg":{"sdp":"v=0..."}}; a missing "sdp" field yields an empty msg
        // object.
        JSONObject jObj = new JSONObject();
        JSONObject sdp = new JSONObject();
        try {
            // SDP
            String sdpStr = info.get("sdp");
            if (sdpStr != null) {
                sdp.put("sdp", sdpStr);
            }
            jObj.put("eventType", type);
            jObj.put("msg", sdp);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (signalingClient != null) {
            signalingClient.onSignalMessage(jObj.toString());
        }
        Log.d(TAG, content);
        return true;
    }

    /**
     * Builds {"eventType":"candidate","msg":{...}} from any of id, label and candidate found in
     * the info. A candidate string already in parsedCandidateIds is skipped but still reported as
     * consumed.
     */
    private boolean onIceCandidateMessage(ChatMessage message, Map<String, String> info) {
        String content = "RTC event " + message.getContent() + " " + info.toString();
        JSONObject jObj = new JSONObject();
        JSONObject candidate = new JSONObject();
        try {
            // candidate
            String id = info.get("id");
            if (id != null) {
                candidate.put("id", id);
            }
            String label = info.get("label");
            if (label != null) {
                candidate.put("label", label);
            }
            String candidateStr = info.get("candidate");
            if (candidateStr != null) {
                if(parsedCandidateIds.contains(candidateStr)){
                    Log.d(TAG, "Ignore: The candidate \"" + candidateStr + "\" has been parsed before.");
                    return true;
                } else {
                    candidate.put("candidate", candidateStr);
                }
            }
            jObj.put("eventType", "candidate");
            jObj.put("msg", candidate);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (signalingClient != null) {
            signalingClient.onSignalMessage(jObj.toString());
        }
        Log.d(TAG, content);
        return true;
    }

    private void startCallSetup(final boolean isStarter) {
        // Fetches call info for the peer's id when calling, or the user's own id when receiving.
        // NumberUtils.toLong gives 0 for a non-numeric id.
        callSetupTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... nothings) {
                long userId = isStarter
                        ? NumberUtils.toLong(CLUtility.toId(group.userId))
                        : Globals.getCurrentUser().getNumericId();
                final String jsonStr = callInfoFetcher.getCallInfo(userId);
                JSONObject jObj = null;
                iceServers = null;
                // A null response skips all parsing and continues with iceServers null.
                // Unparseable JSON ends setup, and an explicit "supportsVoiceCall": false ends it
                // with the NOT_SUPPORT_VERSION error. A missing key is only logged.
                if (jsonStr != null) {
                    try {
                        jObj = new JSONObject(jsonStr);
                    } catch (JSONException e) {
                        Log.e(TAG, "[parseJObj] Parse error. JSONstr=" + jsonStr);
                    }
                    if (jObj == null) {
                        return false;
                    }
                    if (isStarter) {
                        try {
                            boolean supportsVoiceCall = jObj.getBoolean("supportsVoiceCall");
                            if(!supportsVoiceCall){
                                callDeclined = true;
                                callFinished = true;
                                pendingError = RTCErrorActivity.ErrorType.NOT_SUPPORT_VERSION;
                                return false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        iceServers = jObj.getJSONArray("iceServers");
                        Log.d(TAG, "mIceServers=" + iceServers);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The caller creates the call id here, on the background thread, before the invite
                // is built, so the invite and later status messages share it.
                if (roomName == null || roomName.equals("")) {
                    logStatus("Empty or missing room name!");
                    return false;
                } else if (initiator) {
                    callId = UUID.randomUUID().toString();
                    sendInvite();
                    updateCallState();
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                if (isStarter) {
                    statusText.setText(R.string.calling);
                    statusText.setContentDescription("[AID]Call_Calling");
                }
                if (!ok) {
                    finish();
                } else {
                    onCallSetupReady();
                }
            }
        };
        callSetupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the accept first, then moves the callee from NOT_READY to WAIT_FOR_OFFER, then flushes
     * anything queued before acceptance.
     */
    private void onCallAnswered(boolean autoAccept) {
        sendAccept();

        updateCallState();
        if(pendingSessionDescription != null){
            sendSessionDescription(pendingSessionDescription);
        }
        for(IceCandidate iceCandidate : pendingIceCandidates){
            sendIceCandidate(iceCandidate);
        }
    }

    /**
     * Sends the invite as an RTC chat message into the group's chat. It carries caller, callee,
     * call id and "voice" or "video", and is queued on the ordered executor.
     */
    final void sendInvite() {
        if (group == null) {
            Log.e(TAG, "group is null");
            return;
        }
        JSONObject jObj;
        try {
            jObj = new JSONObject();
            jObj.put("eventType", "client.rtc.invite");
            jObj.put("callerId", Globals.getCurrentUser().getUserId());
            jObj.put("calleeId", group.userId);
            jObj.put("callId", callId);
            jObj.put("callType", this.voiceOnly? "voice" : "video");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // jObj is always non-null here, because a JSON failure returned earlier.
        String rtcInfo = jObj != null ? jObj.toString() : null;
        MessageObj msgObj = MessageFactory.create(String.valueOf(group.chatId), MessageObj.MessageType.RTC, rtcInfo, 0, null);
        MessageSender messageSender = new MessageSender(this, msgObj, group.userId);
        executor.execute(messageSender);
    }

    /**
     * Same message shape as the invite, with the event type "client.rtc.accept" and the peer named
     * as caller. The acceptance time is stamped again here.
     */
    private void sendAccept() {
        if (group == null) {
            Log.e(TAG, "group is null");
            return;
        }
        callStartTime = System.currentTimeMillis();
        JSONObject jObj;
        try {
            jObj = new JSONObject();
            jObj.put("eventType", "client.rtc.accept");
            jObj.put("callerId", group.userId); //the one who makes the call
            jObj.put("calleeId", Globals.getCurrentUser().getUserId()); //the one who accepts the call
            jObj.put("callId", callId);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        String rtcInfo = jObj != null ? jObj.toString() : null;
        MessageObj msgObj = MessageFactory.create(String.valueOf(group.chatId), MessageObj.MessageType.RTC, rtcInfo, 0, null);
        MessageSender messageSender = new MessageSender(this, msgObj, group.userId);
        executor.execute(messageSender);
    }


    /**
     * Setup finishes on a background thread; signaling is started on the UI thread.
     */
    final void onCallSetupReady() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startSignaling();
            }
        });
    }
    private void saveMessage(String peerId, MessageObj msg) {
        List<MessageObj> msgList = new ArrayList<MessageObj>();
        msgList.add(msg);
        MessageStore.getInstance().saveMessages(peerId, msgList);
    }

    /**
     * On the message thread it marks the message with status "2", lets updateCallStatus override
     * that, sends it, saves it in both stores and hands it on. It finishes the activity afterwards
     * when a timeout or back press kept disconnect from finishing.
     */
    private void sendMessageAsync(final String peerId, final MessageObj msg) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("SendRtcMessage");
                if (group != null) {
                    msg.setSendStatus("2");
                    updateCallStatus(msg);
                    ChatConnectionManager.getInstance().sendMessage(msg);
                    AppDataManager.getInstance().saveMessage(msg);
                    saveMessage(peerId, msg);
                    MessageUtil.handleMessage(RTCActivity.this, msg);
                    if (timedOut || userHangUp) {
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Only while offline, and only for a "normal" status where this user is the callee, the send
     * status is set to "0" instead of "2".
     */
    private void updateCallStatus(MessageObj message){
        if (!ChatConnectionManager.getInstance().isConnected() && null != message){
            String status = message.getField("status");
            String calleeId = message.getField("calleeId");
            if ("normal".equals(status) && Globals.getCurrentUser().getUserId().equals(calleeId)){
                message.setSendStatus("0");
            }
        }
    }

    @Override
    public void onMessageRetry(MessageObj msg, String peerId) {
        MessageSender messageSender = new MessageSender(this, msg, group.userId);
        executor.execute(messageSender);
    }

    /**
     * A "busy" status swaps the roles and does not set statusSent. For example, a caller answering
     * another incoming call with busy lists that other party as caller and itself as callee, and
     * its own final status can still be sent later.
     */
    private void sendCallStatus(Group g, String callId, String status) {
        if (statusSent)
            return;
        if (g == null) {
            Log.e(TAG, "group is null");
            return;
        }
        ULogUtility.log(TAG, "sendRtcMessage. status =  " + status);

        Log.d(TAG, "sendRtcMessage. status =  " + status);
        // Taken from the running timer, so an unaccepted or unconnected call reports 0.
        long duration = callDuration;
        String callerId;
        String calleeId;

        if (this.initiator && !status.equals("busy")) {
            callerId = Globals.getCurrentUser().getUserId();
            calleeId = g.userId;
        } else {
            callerId = g.userId;
            calleeId = Globals.getCurrentUser().getUserId();
        }
        String peerId = g.userId;

        JSONObject jObj = null;
        try {
            jObj = new JSONObject();
            jObj.put("callerId", callerId); //the one who makes the call
            jObj.put("calleeId", calleeId); //the one who accepts the call
            jObj.put("callId", callId);
            jObj.put("status", status);
            jObj.put("duration", duration);
            jObj.put("callType", this.voiceOnly? "voice" : "video");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String rtcInfo = jObj != null ? jObj.toString() : null;
        MessageObj msgObj = MessageFactory.create(String.valueOf(g.chatId), MessageObj.MessageType.Call, rtcInfo, 0, null);
        msgObj.setCallId(callId);
        sendMessageAsync(peerId, msgObj);
        if (!status.equals("busy")) {
            statusSent = true;
        }
    }

    /**
     * Setting callFinished makes disconnect open the chat dialog instead of an error. The status
     * is queued before the text reply, so the single-thread executor sends "reject" first.
     */
    private void sendTextReply(String text) {
        callFinished = true;
        String peerId = group.userId;
        MessageObj msgObj = MessageFactory.create(String.valueOf(group.chatId), MessageObj.MessageType.Text, text, 0, null);
        disconnect(true);
        sendMessageAsync(peerId, msgObj);
    }

    // Finishes the activity when a record for this call already exists.
    private void checkRoomExists() {
        // The lookup runs off the UI thread. callFinished is set so that the disconnect in
        // onDestroy opens no unreachable error for an already recorded call.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... nothing) {
                if (callId != null && AppDataManager.getInstance().findCallRecord(callId) != null) {
                    callFinished = true;
                    return true;
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean existed) {
                if (existed) {
                    finish();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clears the connect timeout, then starts one self-reposting tick per second. The base time is
     * set only when no timer runs, so a reconnect after an ICE drop keeps counting. For example,
     * 65,000 ms elapsed is passed to formatTimer as "65000".
     */
    final void startCallTimer() {
        handler.removeCallbacks(connectTimeoutRunnable);
        if (callTimerRunnable == null) {
            callTimerBase = System.currentTimeMillis();
            callTimerRunnable = new Runnable() {
                @Override
                public void run() {
                    callDuration = System.currentTimeMillis() - callTimerBase;
                    if (statusText != null) {
                        statusText.setText(CLUtility.formatTimer(String.valueOf(callDuration)));
                        statusText.setContentDescription("[AID]Call_Connected");
                    }
                    if (handler != null && callTimerRunnable != null) {
                        handler.postDelayed(callTimerRunnable, 1000);
                    }
                }
            };
            handler.post(callTimerRunnable);
        }
    }

    /**
     * Logs the final duration once and resets streamEstablished; it does nothing if the timer
     * never started or the handler is already gone.
     */
    private void stopCallTimer() {
        if (callTimerRunnable != null && handler != null) {
            handler.removeCallbacks(callTimerRunnable);
            callTimerRunnable = null;
            streamEstablished = false;
            EventTracker.track(new TrackedEvent("Call Time"), callDuration);
            AnalyticsLogger.logTimedEvent("VoiceCall_CallTime_Event", TimeFormatter.formatDuration(callDuration));
        }
    }

    /**
     * errorMsg is an ErrorType name, passed under "type" along with the group.
     */
    private void openErrorActivity(String errorMsg) {
        ULogUtility.log(TAG, "openErrorActivity type = " + errorMsg);
        Intent intent = new Intent(this, RTCErrorActivity.class);
        intent.putExtra("Group", group);
        intent.putExtra("type", errorMsg);
        startActivity(intent);
    }

    private void openChatDialog() {
        Intent intent = new Intent(this, ChatDialogActivity.class);
        intent.putExtra("Group", group);
        startActivity(intent);
    }

    /**
     * The caller hears the bundled beacon tone. The callee plays the default ringtone through the
     * speaker only when the audio manager's mode equals RINGER_MODE_NORMAL; otherwise the phone
     * vibrates and ringer-mode changes are watched. Playback errors are logged and the call
     * continues without a ring.
     */
    private void startRingtone(boolean isStarter) {
        if (isStarter || (audioManager != null && audioManager.getMode() == AudioManager.RINGER_MODE_NORMAL)) {
            AssetFileDescriptor assetFileDescriptor = this.getResources().openRawResourceFd(R.raw.beacon);
            Uri ringtoneUri = Settings.System.DEFAULT_RINGTONE_URI;
            if ((isStarter && assetFileDescriptor != null) || (!isStarter && ringtoneUri != null)) {
                try {
                    ringtonePlayer = new MediaPlayer();
                    if (isStarter) {
                        ringtonePlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(),
                                assetFileDescriptor.getLength());
                    } else {
                        ringtonePlayer.setDataSource(this, ringtoneUri);
                    }
                    ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    if (!initiator) {
                        audioManager.setSpeakerOn(true);
                    }
                    ringtonePlayer.setLooping(true);
                    ringtonePlayer.prepare();
                    ringtonePlayer.start();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // The data source has already been taken from the descriptor, so it can be
                    // closed right after setup.
                    assetFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            startVibration();
            ringerModeReceiver = new RingerModeReceiver(this);
            IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
            registerReceiver(ringerModeReceiver, filter);
        }
    }

    /**
     * The pattern waits 0 ms, vibrates for 1000 ms and pauses for 2000 ms; repeat index 0 loops
     * this 3-second cycle until cancel.
     */
    final void startVibration() {
        if (vibrator != null) {
            long[] pattern = { 0, 1000, 2000 }; // OFF/ON/OFF/ON...
            vibrator.vibrate(pattern, 0);
        }
    }

    final void stopVibration() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    /**
     * Can be called repeatedly: the player is dropped after the first stop. It also puts the
     * speaker back to the user's choice after the callee's ring forced it on.
     */
    final void stopRingtone() {
        if (ringtonePlayer != null) {
            ringtonePlayer.stop();
            ringtonePlayer = null;
        }
        if(audioManager != null){
            audioManager.setSpeakerOn(speakerOn);
        }
        stopVibration();
    }

    /**
     * The timer is stopped first so the call duration is logged before teardown.
     */
    final void finishCall() {
        stopCallTimer();
        disconnect(false);
    }
    /**
     * On success the completion listener ends the call after the tone. Any setup failure or a
     * missing asset ends it at once, so every path reaches finishCall.
     */
    final void playHangupSound() {
        AssetFileDescriptor assetFileDescriptor = this.getResources().openRawResourceFd(R.raw.synth);
        if (assetFileDescriptor != null) {
            try {
                hangupPlayer = new MediaPlayer();
                hangupPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(),
                        assetFileDescriptor.getLength());
                hangupPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                hangupPlayer.setLooping(false);
                hangupPlayer.setOnCompletionListener(hangupCompletionListener);
                hangupPlayer.prepare();
                hangupPlayer.start();
            } catch (IllegalArgumentException e) {
                ULogUtility.log(TAG, "daHandupAction IllegalArgumentException");
                finishCall();
                e.printStackTrace();
            } catch (SecurityException e) {
                ULogUtility.log(TAG, "daHandupAction SecurityException");
                finishCall();
                e.printStackTrace();
            } catch (IllegalStateException e) {
                ULogUtility.log(TAG, "daHandupAction IllegalStateException");
                finishCall();
                e.printStackTrace();
            } catch (IOException e) {
                ULogUtility.log(TAG, "daHandupAction IOException");
                finishCall();
                e.printStackTrace();
            } catch (NullPointerException e) {
                ULogUtility.log(TAG, "daHandupAction NullPointerException");
                finishCall();
                e.printStackTrace();
            }
            try {
                assetFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            ULogUtility.log(TAG, "daHandupAction stopUI");
            finishCall();
        }
    }

    final void showScreenOffView(){
        if(screenOffView != null && menuBar != null) {
            screenOffView.setVisibility(View.VISIBLE);
            menuBar.setVisibility(View.GONE);
        }
    }
    final void hideScreenOffView(){
        if(screenOffView != null && menuBar != null) {
            screenOffView.setVisibility(View.GONE);
            menuBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Armed for 20 seconds after acceptance; startCallTimer removes it when media connects,
     * otherwise it tears the call down.
     */
    Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            logStatus("Disconnected for connection timeout.");
            ULogUtility.log(TAG, "Disconnected for connection timeout.");
            connected = false;
            disconnect(false);
        }
    };
    /**
     * Shown only to the callee and hidden once connected; onDestroy unregisters its context menu.
     */
    View chatButton;
    /**
     * Set when a Call message for this call arrives; onNewIntent uses it to choose between
     * replying busy and relaunching the second call.
     */
    boolean hungUpByPeer;

    /**
     * Steps of the signaling handshake. Each value gives its successor: the initiator flag matters
     * only from NOT_READY, and CONNECTING wraps back to NOT_READY.
     */
    public static enum CallState {
        NOT_READY {
            @Override
            public CallState nextState(boolean initiator) {
                Log.d(TAG, "State: " + (initiator ? "WAIT_FOR_ACCEPT" : "WAIT_FOR_OFFER"));
                return initiator ? WAIT_FOR_ACCEPT : WAIT_FOR_OFFER;
            }
        },
        WAIT_FOR_ACCEPT {
            @Override
            public CallState nextState(boolean initiator) {
                Log.d(TAG, "State: WAIT_FOR_ANSWER");
                return WAIT_FOR_ANSWER;
            }
        },
        WAIT_FOR_OFFER {
            @Override
            public CallState nextState(boolean initiator) {
                Log.d(TAG, "State: CONNECTING");
                return CONNECTING;
            }
        },
        WAIT_FOR_ANSWER {
            @Override
            public CallState nextState(boolean initiator) {
                Log.d(TAG, "State: CONNECTING");
                return CONNECTING;
            }
        },
        CONNECTING {
            @Override
            public CallState nextState(boolean initiator) {
                Log.d(TAG, "State: NOT_READY");
                return NOT_READY;
            }
        };

        public abstract CallState nextState(boolean initiator);
    }
}

/*
 * Sets up a WebRTC call by trading offer, answer and ICE candidate messages over the app's chat
 * channel. connect queues connectRoom on the executor. connectRoom builds the ICE server list,
 * wraps it in a RoomInfo and queues handleRoomResponse, which marks the room CONNECTED and hands
 * the RoomInfo to the CallStateListener. The send methods run on the same executor: each wraps ids
 * and Base64 text in JSON and passes it through sendRtcMessage to chatSender. Incoming payloads
 * enter onSignalMessage on the caller's thread and are routed by eventType, using the initiator
 * flag set during connect.
 */
package com.torletro.you.rtc;

import android.util.Log;

import com.android.vending.billing.util.Base64;
import com.android.vending.billing.util.Base64DecoderException;
import com.torletro.you.chat.MessageFactory;
import com.torletro.you.database.MessageObj;
import com.torletro.you.friends.Group;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection.IceServer;
import org.webrtc.SessionDescription;

/**
 * Handles the initial setup of a WebRTC call.
 */
public class RTCSignaler implements SignalingChannel {
  private static final String TAG = "RTCSignaler";

  /**
   * Possible room states exposed to the client.
   */
  enum ConnectionState { NEW, CONNECTED, CLOSED, ERROR }

  String roomName;
  /**
   * Null until connectRoom runs. sendOffer sends only while this is CONNECTED, and reportError
   * uses ERROR so the listener hears one error until connectRoom or closeRoom resets it.
   */
  ConnectionState state;
  /**
   * Copied from RoomInfo in handleRoomResponse; onSignalMessage accepts answers only when it is
   * true and offers only when it is false.
   */
  private boolean initiator;

  /**
   * These three ids are copied into every outgoing offer, answer and candidate.
   */
  String callerId;
  String calleeId;
  String callId;

  private CallEventListener chatSender;
  private Group group;
  public CallStateListener listener;

  private final Semaphore semaphore = new Semaphore(1, true);
  /**
   * Receives every queued step: the room setup, the room response, each send, the close and each
   * error report.
   */
  private final SerialExecutor executor;

  public RTCSignaler(CallStateListener eventListener, CallEventListener chatSender, String callerId, String calleeId, String callId, Group group) {
    this.listener = eventListener;
    this.chatSender = chatSender;
    this.callerId = callerId;
    this.calleeId = calleeId;
    this.callId = callId;
    this.group = group;
    executor = new SerialExecutor();
  }

  @Override
  public void connect(final String roomName, final boolean initiator, final String iceInfoMsg) {
    executor.clear();
    // connectRoom queues handleRoomResponse itself, so the room becomes CONNECTED only in a later
    // executor task, not inside this one.
    executor.execute(new Runnable() {
      @Override
      public void run() {
        connectRoom(roomName, initiator, iceInfoMsg);
      }
    });
  }

  @Override
  public void disconnect() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        closeRoom();
      }
    });
    executor.shutdown();
  }

  private void connectRoom(String roomName, boolean initiator, String iceInfoMsg) {
    Log.d(TAG, "Connect to room: " + roomName);
    this.roomName = roomName;
    this.state = ConnectionState.NEW;

    List<PeerConnection.IceServer> iceServerList
        = new LinkedList<PeerConnection.IceServer>();
    // Expects a JSON array such as [{"connectionString":"turn:x","un":"a","ps":"b"}], which gives
    // one server with credentials. An entry missing un or ps gives a server without credentials,
    // and an entry missing connectionString is skipped.
    if (iceInfoMsg != null && !iceInfoMsg.isEmpty()) {
      try {
        JSONArray iceArray = new JSONArray(iceInfoMsg);
        for (int i = 0; i < iceArray.length(); i++) {
          JSONObject item = iceArray.getJSONObject(i);
          if (item != null) {
            String userName = item.optString("un", null);
            String pass = item.optString("ps", null);
            String serverId = item.optString("connectionString", null);
            if (serverId != null) {
              if (userName != null && pass != null) {
                iceServerList.add(new IceServer(serverId, userName, pass));
              } else {
                iceServerList.add(new IceServer(serverId));
              }
            }
          }
        }
        Log.d(TAG, "ICE server entries: " + iceArray.length());

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    // Fallback STUN/TURN servers when none were provided
    if (iceServerList.size() == 0) {
      iceServerList.add(new IceServer("stun:stun.l.google.com:19302"));
      iceServerList.add(new IceServer("turn:203.0.113.1:80?transport=udp", "TURN_USERNAME", "TURN_PASSWORD"));
      iceServerList.add(new IceServer("turn:203.0.113.1:80?transport=tcp", "TURN_USERNAME", "TURN_PASSWORD"));
      iceServerList.add(new IceServer("turn:203.0.113.1:3478?transport=udp", "TURN_USERNAME", "TURN_PASSWORD"));
      iceServerList.add(new IceServer("turn:203.0.113.1:3478?transport=tcp", "TURN_USERNAME", "TURN_PASSWORD"));
    }

    // All three MediaConstraints are empty and the last four arguments are null, so the ICE list
    // and the initiator flag are the only data passed on.
    final RoomInfo roomInfo = new RoomInfo(
        iceServerList,
        initiator,
        new MediaConstraints(),
        new MediaConstraints(),
        new MediaConstraints(),
        null,
        null,
        null,
        null);

    // Runs as a separate task after this one returns, not as a direct call.
    executor.execute(new Runnable() {
      @Override
      public void run() {
        handleRoomResponse(roomInfo);
      }
    });
  }

  /**
   * Sets CLOSED from any state, ERROR included. The CONNECTED check changes only the log output.
   */
  final void closeRoom() {
    Log.d(TAG, "Disconnect. Room state: " + state);
    if (state == ConnectionState.CONNECTED) {
      Log.d(TAG, "Closing room.");
    }
    state = ConnectionState.CLOSED;
  }

  private void handleRoomResponse(RoomInfo info) {
    Log.d(TAG, "Room connection completed.");
    // Only a warning; the receiver still connects and waits.
    if (!info.initiator && info.offer == null) {
      Log.w(TAG, "No offer SDP in room response.");
    }
    initiator = info.initiator;
    // Set before notifying the listener, so an offer sent from onRoomConnected is queued and finds
    // CONNECTED.
    state = ConnectionState.CONNECTED;
    listener.onRoomConnected(info);

    if (!info.initiator) {
      if (info.offer != null) {
        listener.onRemoteSessionDescription(info.offer);
      }
      if (info.candidates != null) {
        for (IceCandidate candidate : info.candidates) {
          // A null first argument marks candidates that came from the room response.
          // onSignalMessage passes the still-encoded string instead.
          listener.onRemoteIceCandidate(null, candidate);
        }
      }
    }
  }

  @Override
  public void sendOffer(final SessionDescription sdp) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // The offer is dropped and reported as an error. The answer and candidate senders make no
        // such check.
        if (state != ConnectionState.CONNECTED) {
          reportError("Sending offer SDP in non connected state.");
          return;
        }
        JSONObject json = new JSONObject();
        // Base64 lets the SDP sit in a JSON string field, and decodeBase64 on the other side reads
        // it back as UTF-8.
        String content = Base64.encode(sdp.description.getBytes());
        putJsonField(json, "callerId", callerId);
        putJsonField(json, "calleeId", calleeId);
        putJsonField(json, "callId", callId);
        putJsonField(json, "sdp", content);

        // sendRtcMessage adds this as eventType, giving for example
        // {"callerId":..,"calleeId":..,"callId":..,"sdp":"<base64>","eventType":"client.rtc.offer"}.
        sendRtcMessage(roomName, json.toString(), "client.rtc.offer");
      }
    });
  }

  @Override
  public void sendAnswer(final SessionDescription sdp) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        JSONObject json = new JSONObject();
        String content = Base64.encode(sdp.description.getBytes());
        putJsonField(json, "callerId", callerId);
        putJsonField(json, "calleeId", calleeId);
        putJsonField(json, "callId", callId);
        putJsonField(json, "sdp", content);

        sendRtcMessage(roomName, json.toString(), "client.rtc.answer");
      }
    });
  }

  @Override
  public void sendCandidate(final IceCandidate candidate) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        JSONObject json = new JSONObject();
        putJsonField(json, "callerId", callerId);
        putJsonField(json, "calleeId", calleeId);
        putJsonField(json, "callId", callId);
        // The m-line index goes out as a number under label and the mid under id. onSignalMessage
        // reads them back with getInt("label") and getString("id").
        putJsonField(json, "label", candidate.sdpMLineIndex);
        putJsonField(json, "id", candidate.sdpMid);
        putJsonField(json, "candidate", Base64.encode(candidate.sdp.getBytes()));

        sendRtcMessage(roomName, json.toString(), "client.rtc.candidate");
      }
    });
  }

  @Override
  public void onSignalMessage(String msg) {
    try {
      Log.d(TAG, msg.toString());
      JSONObject json = new JSONObject(msg);
      // Expects an outer object whose msg field holds a nested JSON string, with eventType
      // candidate, answer or offer. A missing msg throws and is reported as a parse error.
      String msgStr = json.getString("msg");
      String errorStr = json.optString("error");

      // An empty msg is treated as an error reply, with its error text reported when present.
      if(msgStr.length() > 0){
        String eventType = json.optString("eventType");
        JSONObject jmsg = new JSONObject(msgStr);
        if(eventType.equals("candidate")){
          String candidate = jmsg.getString(("candidate"));
          // Undecodable Base64 yields an empty string, which still becomes the candidate's SDP.
          String candidateDecode = decodeBase64(candidate);

          Log.d(TAG, "candidate: " + "id=" + jmsg.getString(("id")) + " label="+ jmsg.getString("label") +" candidate=" + candidateDecode);

          IceCandidate c = new IceCandidate(jmsg.getString(("id")),jmsg.getInt("label"),candidateDecode );

          listener.onRemoteIceCandidate(candidate, c);
        }
        else if(eventType.equals("answer")){
          String sdp = decodeBase64(jmsg.getString("sdp"));
          Log.d(TAG, "answer: " + "sdp=" + sdp);

          // fromCanonicalForm maps the lower-case eventType, here "answer", onto the
          // SessionDescription type.
          if (initiator) {
            SessionDescription answerSDP = new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(eventType), sdp);
            listener.onRemoteSessionDescription(answerSDP);
          } else {
            reportError("Received answer for call initiator: " + msg);
          }
        }
        else if(eventType.equals("offer")){
          String sdp = decodeBase64(jmsg.getString("sdp"));
          Log.d(TAG, "offer: " + "sdp=" + sdp);
          if (!initiator) {
            SessionDescription offerSDP = new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(eventType), sdp);
            listener.onRemoteSessionDescription(offerSDP);
          } else {
            reportError("Received offer for call receiver: " + msg);
          }
        }
        else{
          Log.e(TAG, "unexpected");
          reportError("Unexpected message: " + msg);
        }
      }
      else{
        Log.e(TAG, "unexpected msg");
        if(errorStr != null && errorStr.length()>0){
          reportError("error message: " + errorStr);

        }
        else reportError("Unexpected message: " + msg);
      }

    } catch (JSONException e) {
      // Also covers malformed nested msg text and missing sdp, id or label fields.
      reportError("message JSON parsing error: " + e.toString());
    }
  }


  // --------------------------------------------------------------------
  // Helper functions.
  private void reportError(final String errorMessage) {
    // Logs at once, but the state change and the listener callback run later on the executor.
    Log.e(TAG, errorMessage);
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (state != ConnectionState.ERROR) {
          state = ConnectionState.ERROR;
          listener.onPeerError(errorMessage);
        }
      }
    });
  }

  /**
   * Turns the checked JSONException into an unchecked one, so a failed put ends the running
   * executor task.
   */
  private static void putJsonField(JSONObject json, String name, Object val) {
    try {
      json.put(name, val);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Sends to group.jid. The JSON text is parsed again so that eventType can be added to it.
   */
  private void sendRtcMessage(String roomName, String jsonInfo, String eventType) {
    String to = group.jid;

    JSONObject json = null;
    try {
      if (jsonInfo != null && !jsonInfo.isEmpty())
        json = new JSONObject(jsonInfo);
      else
        json = new JSONObject();

      json.put("eventType", eventType);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // If jsonInfo fails to parse, json stays null and the message goes out with null content. If
    // only the put fails, it goes out without eventType.
    String content = null;
    if (json != null)
      content = json.toString();

    MessageObj msg = MessageFactory.createMessage(String.valueOf(group.groupId), MessageObj.MessageType.RTC, content, 0, null);
    chatSender.onMessageRetry(msg, to);
  }

  /**
   * Returns an empty string on bad Base64 or a charset failure, so callers can't tell a failure
   * from empty input.
   */
  private static String decodeBase64(String encoded) {
    String dString = "";
    try {
      dString = new String(Base64.decode(encoded), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (Base64DecoderException e) {
      e.printStackTrace();
    }
    return dString;
  }

}

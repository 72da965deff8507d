/*
 * Handles the server reply to leaving a group. On status "200" with a body that parses as JSON, it
 * removes the group from the event center under its id. It then dispatches a member-left event for
 * the current user, with no chat context, to the event center's listeners. Non-200 replies and
 * unparsable bodies are only logged.
 */
package com.torletro.you.activity;

import android.util.Log;

import com.torletro.you.Globals;
import com.torletro.you.event.EventCenter;
import com.torletro.you.friends.Group;
import com.torletro.you.friends.RequestCallback;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class FriendFragment$18 implements RequestCallback {
    final FriendFragment fragment;
    final Group group;

    FriendFragment$18(FriendFragment friendFragment, Group group) {
        this.fragment = friendFragment;
        this.group = group;
    }

    @Override
    public void onResponse(String id, String action, String statusCode, String resp) {
        JSONObject json = null;
        if (statusCode == null || !statusCode.equals("200")) {
            Log.d("FriendFragment", "[leaveGroup] status code = " + statusCode);
            return;
        }
        try {
            json = new JSONObject(resp);
        } catch (JSONException e) {
            Log.e("FriendFragment", "[FriendListFriends] Parse error. JSONstr=" + resp);
        }
        // The parsed JSON is never read; a successful parse alone counts as the leave being done.
        if (json != null) {
            Log.d("FriendFragment", "[leaveGroup] Finish");
            EventCenter.removeGroup(this.group, String.valueOf(this.group.id));
            Map<String, String> eventMap = EventCenter.buildMemberLeftEvent(String.valueOf(this.group.id), String.valueOf(Globals.getInstance().getUserId()));
            EventCenter.getInstance().dispatch(null, eventMap);
        }
    }
}

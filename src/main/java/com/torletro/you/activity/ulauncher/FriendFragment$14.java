/*
 * API callback for leaving a group. It runs only when the status is "200" and the body parses as
 * JSON. It then takes the group off the event bus and publishes an event built from the group id
 * and the registered user's id.
 */
package com.torletro.you.activity.ulauncher;

import android.util.Log;

import com.torletro.you.Globals;
import com.torletro.you.event.EventBus;
import com.torletro.you.friends.ApiCallback;
import com.torletro.you.friends.Group;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class FriendFragment$14 implements ApiCallback {
    final Group group;
    final FriendFragment fragment;

    FriendFragment$14(FriendFragment friendFragment, Group group) {
        this.fragment = friendFragment;
        this.group = group;
    }

    @Override
    public void onResult(String str, String str2, String str3, String str4) {
        // The status arrives as a string, so "200" is compared as text; any other code, or null,
        // is only logged.
        if (str3 == null || !str3.equals("200")) {
            Log.d("FriendFragment", "[leaveGroup] status code = " + str3);
            return;
        }
        JSONObject jSONObject = null;
        // If the body does not parse, the error is logged and jSONObject stays null, so the group
        // is kept.
        try {
            jSONObject = new JSONObject(str4);
        } catch (JSONException e) {
            Log.e("FriendFragment", "[FriendListFriends] Parse error. JSONstr=" + str4);
        }
        if (jSONObject != null) {
            Log.d("FriendFragment", "[leaveGroup] Finish");
            // The group is removed before the event is published, so listeners reacting to the
            // event no longer find it on the bus.
            EventBus.removeGroup(this.group, String.valueOf(this.group.groupId));
            Map<String, String> createEventData = EventBus.createEventData(String.valueOf(this.group.groupId), String.valueOf(Globals.getInstance().getRegisteredUserId()));
            EventBus.getInstance().publish(null, createEventData);
        }
    }
}

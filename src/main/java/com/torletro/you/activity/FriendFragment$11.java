/*
 * Handles the server reply to a group load: it closes the progress dialog, parses the reply and
 * hands the parsed group to the fragment. A status other than "200", a body that is not JSON, a
 * missing "result" object or a null result from the parser leaves the fragment untouched, with at
 * most a log line.
 */
package com.torletro.you.activity;

import android.app.ProgressDialog;
import android.util.Log;

import com.torletro.you.friends.Group;
import com.torletro.you.friends.RequestCallback;
import com.torletro.you.utility.FriendJsonParser;

import org.json.JSONException;
import org.json.JSONObject;

class FriendFragment$11 implements RequestCallback {
    final FriendFragment fragment;
    final ProgressDialog dialog;

    FriendFragment$11(FriendFragment friendFragment, ProgressDialog progressDialog) {
        this.fragment = friendFragment;
        this.dialog = progressDialog;
    }

    @Override
    public void onResponse(String id, String action, String statusCode, String resp) {
        // The dialog is dismissed before anything else, so it closes on failure as well as on
        // success.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        Group group = null;
        if (statusCode == null || !statusCode.equals("200")) {
            Log.d("FriendFragment", "statusCode = " + statusCode);
        } else {
            JSONObject json = null;
            try {
                json = new JSONObject(resp);
            } catch (JSONException e) {
                Log.e("FriendFragment", "[FriendListFriends] Parse error. JSONstr=" + resp);
            }
            JSONObject results = null;
            if (json != null) {
                try {
                    results = json.getJSONObject("result");
                } catch (JSONException e2) {
                    Log.e("FriendFragment", "[FriendListFriends] 'results' missing. JSONstr=" + resp);
                }
            }
            if (results != null) {
                group = FriendJsonParser.parseGroup(results);
            }
        }
        // Only a parsed group reaches the fragment; a null group ends the call quietly.
        if (group != null) {
            this.fragment.handleGroupLoaded(group);
        }
    }
}

/*
 * Handles the response to a group request: it dismisses the fragment's progress dialog, parses a
 * 200 response into a Group, saves it through FriendManager's group helper and passes it to the
 * fragment's onGroupLoaded.
 */
package com.torletro.you.activity.ulauncher;

import android.util.Log;

import com.torletro.you.FriendManager;
import com.torletro.you.friends.ApiCallback;
import com.torletro.you.friends.Group;
import com.torletro.you.utility.MediaParser;

import org.json.JSONException;
import org.json.JSONObject;

class FriendListResponseHandler implements ApiCallback {
	FriendListResponseHandler(FriendFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onResponse(String method, String url, String statusCodeString, String results) {
		Group fp = null;
		// Dismisses only while the activity exists, is not finishing and the dialog is showing,
		// since dismissing a dialog whose window is gone can throw.
		if (fragment.getActivity() != null && !fragment.getActivity().isFinishing() && fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
			fragment.progressDialog.dismiss();
		}

		// The status arrives as text, so only the exact string 200 counts as success; any other
		// code is logged and fp stays null.
		if (statusCodeString != null && statusCodeString.equals("200")) {

			JSONObject jo = null;
			JSONObject jo_results = null;
			try {
				jo = new JSONObject(results);
			} catch (JSONException e) {
				Log.e("FriendFragment","[FriendListFriends] Parse error. JSONstr=" + results);
				// Returning here skips both the save and onGroupLoaded.
				return;
			}

			try {
				jo_results = jo.getJSONObject("result");
			} catch (JSONException e) {
				Log.e("FriendFragment","[FriendListFriends] 'results' missing. JSONstr=" + results);
				return;
			}

			fp = MediaParser.parseGroup(jo_results);
			FriendManager.getGroupHelper().save(fp);

		} else {
			Log.d("FriendFragment", "statusCode = " + statusCodeString);
		}
		
		if(fp != null)
			fragment.onGroupLoaded(fp);
	}

	final FriendFragment fragment;
}

/*
 * Shows the signed-in user's id and the friend invitations they have received, and lets them
 * invite someone by typed text or accept or decline a listed invitation. onCreate binds the views
 * and then sends two requests through FriendApi, one for user info and one for the invitation
 * list, each carrying the session token from Globals. Each response callback checks for a "200"
 * status string, parses the JSON body with parseUserId or parseInvitations, and posts the view
 * change to the UI thread with runOnUiThread. Every row's accept and decline buttons share one
 * listener each and find their invitation through the view tag that getView sets.
 */
package com.torletro.you.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.BaseActivity;
import com.torletro.you.Globals;
import com.torletro.you.friends.FriendApi;
import com.torletro.you.friends.RequestCallback;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendInvitationActivity extends BaseActivity {


    TextView userIdView;
	EditText inviteeInput;
	ListView invitationList;
	
	/**
	 * Created in onCreate before any request is sent; every request method below goes through it,
	 * so none of them may run before onCreate has set it.
	 */
	FriendApi friendApi = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_invitation);
        
        friendApi = new FriendApi(getActivity());
        
        // getActivity() returns this activity, so this lookup is the same as the plain
        // findViewById calls that follow.
        userIdView = (TextView)getActivity().findViewById(R.id.FriendInvitationUserId);
        invitationList = (ListView)findViewById(R.id.FriendInvitationListInvitation);
        inviteeInput = (EditText)findViewById(R.id.FriendInvitationInviteeEditText);
        View btn = findViewById(R.id.FriendInvitationInviteButton);
        btn.setOnClickListener(inviteListener);
        btn = findViewById(R.id.FriendInvitationBackBtn);
        btn.setOnClickListener(backListener);
        
        // Both loads are sent back to back without waiting on each other; their replies may arrive
        // in either order, and each one updates only its own view.
        loadUserInfo();
        loadInvitations();
        
        
	}
	/**
	 * Gives the anonymous listeners and callbacks a typed handle on this activity; it simply
	 * returns this.
	 */
	final Activity getActivity() { return this; }
	
    
    private View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };
    
    /**
     * Empty input sends nothing, but the text is not trimmed, so a field holding only spaces is
     * still sent as the invitee.
     */
    private View.OnClickListener inviteListener = new View.OnClickListener() {
        public void onClick(View v) {
            String inviteeStr = inviteeInput.getText().toString();
            if(inviteeStr != null && !inviteeStr.equals("")) {
                sendInvitation(inviteeStr);
            }
        }
    };
    /**
     * Posts friend/invite with the token and the raw invitee text; the reply is not read, so the
     * invitation list shown is not reloaded afterwards.
     */
    final void sendInvitation(String inviteeStr) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        String token = Globals.getInstance().getToken();
        pairs.add(new BasicNameValuePair("token", token));
        pairs.add(new BasicNameValuePair("invitee", inviteeStr));
        friendApi.sendRequest("friend", "invite", pairs, new RequestCallback(){
            @Override
            public void onResponse(String path, String funcName, String responseStr, String JSONstr) {
            }
        });
    }
    
    /**
     * One listener serves every row's accept button; the row's item is read back from the button
     * tag, which getView rebinds on each call, so a recycled row always acts on the invitation it
     * currently shows.
     */
    View.OnClickListener acceptListener = new View.OnClickListener(){
        public void onClick(View v) {
            FriendInvitationItem item = (FriendInvitationItem)v.getTag();
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            String token = Globals.getInstance().getToken();
            pairs.add(new BasicNameValuePair("token", token));
            pairs.add(new BasicNameValuePair("inviteId", item.inviteId));
            friendApi.sendRequest("friend", "acceptInvitations", pairs, new RequestCallback(){
                @Override
                public void onResponse(String path, String funcName, String responseStr, String JSONstr) {
                }
            });
        }
    };
    
    /**
     * Same request shape as acceptListener, the token plus the row's inviteId, sent to
     * declineInvitations instead.
     */
    View.OnClickListener declineListener = new View.OnClickListener(){
        public void onClick(View v) {
            FriendInvitationItem item = (FriendInvitationItem)v.getTag();
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            String token = Globals.getInstance().getToken();
            pairs.add(new BasicNameValuePair("token", token));
            pairs.add(new BasicNameValuePair("inviteId", item.inviteId));
            friendApi.sendRequest("friend", "declineInvitations", pairs, new RequestCallback(){
                @Override
                public void onResponse(String path, String funcName, String responseStr, String JSONstr) {
                }
            });
        }
    };
    
    /**
     * Requests friend/listSelfInvitations and, on a "200" status, replaces the list's adapter with
     * a new one holding the parsed invitations.
     */
    private void loadInvitations() {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        String token = Globals.getInstance().getToken();
        pairs.add(new BasicNameValuePair("token", token));
        friendApi.sendRequest("friend", "listSelfInvitations", pairs, new RequestCallback(){
            @Override
            public void onResponse(String path, String funcName, String responseStr, String JSONstr) {
                // responseStr carries the status code as text; null or any other value such as
                // "401" is logged and the list stays as it was.
                if(responseStr == null) {
                    Log.d("FriendInvitationACT", "Response is null");
                    return;
                }
                if(!responseStr.equals("200")) {
                    Log.d("FriendInvitationACT", "statusCode=" + responseStr);
                    return;
                }
                
                final List<FriendInvitationItem> items = parseInvitations(JSONstr);
                // Null means the body or its results array could not be read; an empty list still
                // installs an empty adapter and clears any rows shown.
                if(items == null) {
                    return;
                }
                final Activity act = getActivity();
                // The adapter is built and set inside runOnUiThread so the ListView is changed on
                // the UI thread.
                act.runOnUiThread(new Runnable(){
                    public void run() {
                        ArrayAdapter<FriendInvitationItem> adapter
                            = new ArrayAdapter<FriendInvitationItem>(act, R.layout.view_item_friend_invitation, items){
                            // Listeners are attached only when a row is first inflated because
                            // they are shared; the name and both button tags are set on every call
                            // so a recycled row shows and acts on the item at pos.
                            public View getView(int pos, View convertView, ViewGroup parent) {
                                View v = convertView;
                                if(null == v) {
                                    LayoutInflater vi
                                        = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    v = vi.inflate(R.layout.view_item_friend_invitation, parent, false);
                                    v.findViewById(R.id.FriendInvitationAcceptBtn).setOnClickListener(acceptListener);
                                    v.findViewById(R.id.FriendInvitationDeclineBtn).setOnClickListener(declineListener);
                                }
                                
                                FriendInvitationItem item = getItem(pos);
                                ((TextView)v.findViewById(R.id.FriendInvitationName)).setText(item.displayName);
                                ((Button)v.findViewById(R.id.FriendInvitationAcceptBtn)).setTag(item);
                                ((Button)v.findViewById(R.id.FriendInvitationDeclineBtn)).setTag(item);
                                
                                return v;
                            }
                        };
                        invitationList.setAdapter(adapter);
                    }
                });
            }
        });
    }
    
    /**
     * Expects an object with a results array whose entries have string fields inviteId and
     * displayName. An unreadable body or missing results gives null; entries that are not objects
     * or lack either field are logged and skipped, so three entries with one missing displayName
     * yield two items.
     */
    final List<FriendInvitationItem> parseInvitations(String JSONstr) {
        JSONObject resultRaw = null;
        try {
            resultRaw = new JSONObject(JSONstr);
        } catch (JSONException e) {
            Log.e("FriendInvitationACT", "[FriendListInvitation] Parse error. JSONstr=" + JSONstr);
            return null;
        }
        JSONArray invitations = null;
        try {
            invitations = resultRaw.getJSONArray("results");
        } catch (JSONException e) {
            Log.e("FriendInvitationACT", "[FriendListInvitation] 'results' missing. JSONstr=" + JSONstr);
            return null;
        }
        List<FriendInvitationItem> invitationList = new ArrayList<FriendInvitationItem>();
        for(int i=0; i<invitations.length(); ++i) {
            JSONObject invitationObj = null;
            try {
                invitationObj = invitations.getJSONObject(i);
            } catch (JSONException e) {
                Log.e("FriendInvitationACT", "[FriendListInvitation] inviationObj parse error. JSONstr=" + JSONstr);
                continue;
            }
            String inviteId = null;
            String displayName = null;
            try {
                inviteId = invitationObj.getString("inviteId");
                displayName = invitationObj.getString("displayName");
            } catch (JSONException e) {
                Log.e("FriendInvitationACT", "[FriendListInvitation] 'inviteId' or 'displayName' missing. JSONstr=" + JSONstr);
                continue;
            }
            // The item is built with this activity passed in, and its two fields are filled
            // afterwards.
            FriendInvitationItem invite = new FriendInvitationItem(this);
            invite.inviteId = inviteId;
            invite.displayName = displayName;
            invitationList.add(invite);
        }
        return invitationList;
    }

    /**
     * Requests user/userInfo and, on a "200" status, shows the parsed userId in the user id view
     * on the UI thread.
     */
    private void loadUserInfo() {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        String token = Globals.getInstance().getToken();
        pairs.add(new BasicNameValuePair("token", token));
        friendApi.sendRequest("user", "userInfo", pairs, new RequestCallback(){
            @Override
            public void onResponse(String path, String funcName, String responseStr, String JSONstr) {
                if(responseStr == null) {
                    Log.d("FriendInvitationACT", "Response is null");
                    return;
                }
                if(!responseStr.equals("200")) {
                    Log.d("FriendInvitationACT", "statusCode=" + responseStr);
                    return;
                }
                final String userId = parseUserId(JSONstr);
                if(userId == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        Log.d("FriendInvitationACT", userId);
                        userIdView.setText(userId);
                        
                    }
                });
            }
        });
    }
    /**
     * Reads result.userId from the body; an unreadable body, a missing result object or a missing
     * userId is logged and yields null, which the caller treats as nothing to show.
     */
    final String parseUserId(String JSONstr) {
        JSONObject simpleInfoObj = null;
        try {
            simpleInfoObj = new JSONObject(JSONstr);
        } catch (JSONException e) {
            Log.e("FriendInvitationACT", "[UserUserInfo] Parse error. JSONstr=" + JSONstr);
            return null;
        }
        JSONObject resultRaw = null;
        try {
            resultRaw = simpleInfoObj.getJSONObject("result");
        } catch (JSONException e) {
            Log.e("FriendInvitationACT", "[UserUserInfo] 'result' missing. JSONstr=" + JSONstr);
            return null;
        }

        String userId = null;
        try {
            userId = resultRaw.getString("userId");
        } catch (JSONException e) {
            Log.e("FriendInvitationACT", "[UserUserInfo] 'userId' missing. JSONstr=" + JSONstr);
        }
        return userId;
    }

}

/*
 * Looks up another user by public ID and sends them a friend invitation, and shows the signed-in
 * user's own public ID or a link to set one. A search submitted from the keyboard calls
 * searchFriend, which stores the parsed result in the friend field and shows that user's card. The
 * invite button reads that field, so it does nothing until a search has succeeded. The FriendApi
 * created in onCreate carries both requests and is released in onDestroy.
 */
package com.torletro.you.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.BaseActivity;
import com.torletro.you.Globals;
import com.torletro.you.chat.CircleImageView;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.FriendApi;
import com.torletro.you.friends.RequestCallback;
import com.torletro.you.friends.UserInfo;
import com.torletro.you.utility.FriendJsonParser;
import com.torletro.you.utility.LoadImageUtils;
import com.torletro.you.utility.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class InvitationPublicIdActivity extends BaseActivity {

    /**
     * Hides the soft keyboard before finishing so it does not stay open over the previous screen.
     */
    final void close() {
        UiUtils.setSoftKeyboardVisible(getActivity(), false);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation_public_id);
        // The cached user info feeds refreshMyId and is updated in place when the ID editor
        // returns a new value.
        userInfo = UiUtils.getUserInfo(getActivity());
        findViewById(R.id.BackBtn).setOnClickListener(backClickListener);

        clearSearchImage = findViewById(R.id.SearchEditXImage);
        // The clear icon is always visible, whether or not the field holds text.
        clearSearchImage.setVisibility(View.VISIBLE);
        clearSearchImage.setOnClickListener(clearClickListener);

        searchEditText = (EditText) findViewById(R.id.SearchEditText);
        searchEditText.setHint(getResources().getString(R.string.search_by_id));
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action starts a lookup, and an empty field is ignored, so no
                // request is sent with a blank ID.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String input = searchEditText.getText().toString();
                    if (input != null && !input.isEmpty()) {
                        searchFriend(input);
                    }
                }
                // Returning true consumes every editor action, including ones that trigger no
                // search.
                return true;
            }
        });

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    UiUtils.setSoftKeyboardVisible(getActivity(), true);
                }
            }
        });

        friendInfoLayout = (RelativeLayout) findViewById(R.id.layoutFriendInfo);
        friendPhoto = (CircleImageView) findViewById(R.id.DisplayPhotoCircleImageView);
        friendPhoto.setHasBorder(true);
        friendName = (TextView) findViewById(R.id.DisplayNameTextView);
        inviteButton = (Button) findViewById(R.id.InviteBtn);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // friend is null until a search returns status 200, so taps before that are
                // ignored.
                if (friend != null) {
                    inviteFriend(friend.userId);
                }
            }
        });
        friend = null;
        api = new FriendApi(getActivity());

        refreshMyId();
    }

    /**
     * Detaches every listener set on this screen and releases the API client before the base
     * teardown.
     */
    @Override
    public void onDestroy() {
        findViewById(R.id.BackBtn).setOnClickListener(null);
        clearSearchImage.setOnClickListener(null);
        searchEditText.setOnEditorActionListener(null);
        searchEditText.setOnFocusChangeListener(null);
        inviteButton.setOnClickListener(null);
        findViewById(R.id.InvitationIdEditMyId).setOnClickListener(null);
        if (api != null) {
            api.release();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 1 is the one editMyIdListener uses to open the ID editor. Only
            // RESULT_OK replaces the cached ID, with the "Data" extra, and redraws the ID area.
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    userInfo.publicId = data.getStringExtra("Data");
                    refreshMyId();
                }
                break;
        }
    }

    /**
     * Last user found by searchFriend, read by the invite button and overwritten by each
     * successful search.
     */
    Friend friend;
    private FriendApi api;
    private UserInfo userInfo;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            close();
        }
    };

    private View.OnClickListener editMyIdListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the ID editor. Its answer comes back through onActivityResult with request
            // code 1.
            Intent intent = new Intent(getActivity(), ProfileInfoUpdateUserIDActivity.class);
            startActivityForResult(intent, 1);
        }
    };

    private View clearSearchImage;
    EditText searchEditText;
    RelativeLayout friendInfoLayout;
    CircleImageView friendPhoto;
    TextView friendName;
    Button inviteButton;

    /**
     * Returns this activity so the anonymous listeners and callbacks can pass it where an Activity
     * is needed.
     */
    final Activity getActivity() {
        return this;
    }

    private View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchEditText.setText("");
        }
    };

    /**
     * Sends the token and the typed public ID to the friendInfoViaPublicID function of the friend
     * module. The progress dialog is dismissed for every response, but only status 200 changes the
     * screen.
     */
    private void searchFriend(String publicId) {
        UiUtils.setSoftKeyboardVisible(getActivity(), false);
        final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.processing));

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        Globals global = Globals.getInstance();
        String tok = global.getToken();
        nameValuePairs.add(new BasicNameValuePair("token", tok));
        nameValuePairs.add(new BasicNameValuePair("publicId", publicId));

        api.sendRequest("friend", "friendInfoViaPublicID", nameValuePairs, new RequestCallback() {
            @Override
            public void onResponse(String module, String func, String status, String response) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // A null status is only logged. Any status other than 200 leaves the previous
                // result on screen.
                if (status == null) {
                    Log.d("InvitationPublicIdACT", "Response is null");
                } else if (status.equals("200")) {
                    // The parsed friend is stored before switching threads, so the UI runnable and
                    // the invite button read the same object.
                    friend = toFriend(response);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Finding yourself shows a warning and hides the invite button, but
                            // the card is still shown. For any other user the button is made
                            // visible again, in case an earlier self-search hid it.
                            if (friend.userId == Globals.getInstance().getRegisteredUserId()) {
                                UiUtils.showMessage(getActivity(), getString(R.string.add_yourself_friend));
                                inviteButton.setVisibility(View.INVISIBLE);
                            } else {
                                inviteButton.setVisibility(View.VISIBLE);
                            }
                            friendInfoLayout.setVisibility(View.VISIBLE);
                            LoadImageUtils.loadFriendAvatar(InvitationPublicIdActivity.this, friend, friendPhoto);
                            friendName.setText(friend.getDisplayName());
                        }
                    });
                }
            }
        });
    }

    /**
     * Parses the raw response to JSON first, then builds a Friend from that JSON.
     */
    final Friend toFriend(String response) {
        return FriendJsonParser.parseFriend(FriendJsonParser.parseJson(response));
    }

    /**
     * With no ID set, the edit view stays visible and opens the ID editor when tapped. Otherwise
     * the edit view is removed from layout and the ID text is filled in. Nothing happens if no
     * user info was loaded.
     */
    private void refreshMyId() {
        if (userInfo != null) {
            View editIdView = findViewById(R.id.InvitationIdEditMyId);
            if (userInfo.publicId == null || userInfo.publicId.equals("")) {
                editIdView.setOnClickListener(editMyIdListener);
            } else {
                editIdView.setVisibility(View.GONE);
                TextView myIdText = (TextView) findViewById(R.id.InvitationIdMyId);
                myIdText.setText(userInfo.publicId);
            }
        }
    }

    /**
     * The enabled state of the button acts as an in-flight flag: it is cleared before sending, and
     * a second tap returns early until the request fails.
     */
    private void inviteFriend(long friendId) {
        if (!inviteButton.isEnabled()) {
            return;
        }

        inviteButton.setEnabled(false);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        Globals global = Globals.getInstance();
        String tok = global.getToken();
        nameValuePairs.add(new BasicNameValuePair("token", tok));
        // The invitee is sent as the decimal string of the numeric user ID.
        nameValuePairs.add(new BasicNameValuePair("inviteeId", String.valueOf(friendId)));
        final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.processing));

        api.sendRequest("invite", "inviteFriend", nameValuePairs, new RequestCallback() {
            @Override
            public void onResponse(String module, String func, String status, String response) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // On success the activity closes, so the button stays disabled. Any other status,
                // including null, re-enables it for a retry.
                if (status != null && status.equals("200")) {
                    UiUtils.showMessage(getActivity(), getString(R.string.success));
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            close();
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            inviteButton.setEnabled(true);
                        }
                    });
                }
            }
        });
    }
}

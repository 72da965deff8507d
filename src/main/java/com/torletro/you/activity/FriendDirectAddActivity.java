/*
 * Handles a link that adds a user as a friend. It first checks that the URI host is "invite" and
 * the tab query parameter is "addFriend", then reads userId. It fetches that user through
 * FriendApi ("user"/"userInfo") and turns the JSON "result" object into a Friend. On the UI thread
 * it either shows the avatar and name and sends "friend"/"add", or opens the profile directly for
 * Corporate users that have an id. After a successful add it shows a message, and for Corporate or
 * Official users it saves the friend locally and opens the profile.
 */
package com.torletro.you.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.BaseActivity;
import com.torletro.you.FriendManager;
import com.torletro.you.Globals;
import com.torletro.you.chat.CircleImageView;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.FriendApi;
import com.torletro.you.friends.RequestCallback;
import com.torletro.you.utility.FriendJsonParser;
import com.torletro.you.utility.StringUtils;
import com.torletro.you.utility.UiUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendDirectAddActivity extends BaseActivity {

    CircleImageView avatarView;
    TextView nameView;
    String userId;
    private FriendApi friendApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_direct_add);
        findViewById(R.id.BackBtn).setOnClickListener(backListener);

        Uri uri = getIntent().getData();
        String tab;

        Log.d("FriendDirectAddActivity", "Get url=" + uri.toString());
        // On either early return only the back button is wired, and no request is sent.
        if (!uri.getHost().equals("invite")) {
            Log.d("FriendDirectAddActivity", "host name wrong");
            return;
        }

        tab = uri.getQueryParameter("tab");
        // Calling equals on the literal also gives false, not an exception, when tab is absent.
        if (!"addFriend".equals(tab)) {
            Log.d("FriendDirectAddActivity", "tab wrong");
            return;
        }


        // A missing userId is still sent to userInfo, but addFriend later ignores a null or empty
        // id.
        userId = uri.getQueryParameter("userId");
        Log.d("FriendDirectAddActivity", "Get user id=" + userId);

        avatarView = (CircleImageView) findViewById(R.id.DisplayPhotoCircleImageView);
        avatarView.setHasBorder(true);
        nameView = (TextView) findViewById(R.id.DisplayNameTextView);
        friendApi = new FriendApi(getActivity());
        requestUserInfo(userId);
    }

    private View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    final Activity getActivity() {
        return this;
    }

    private void requestUserInfo(final String userId) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("token", Globals.getInstance().getToken()));
        params.add(new BasicNameValuePair("userId", userId));
        Log.d("FriendDirectAddActivity", "send friend=" + userId);
        // Only the view updates are posted to the UI thread, while the status checks and parsing
        // run wherever the callback is delivered.
        friendApi.sendRequest("user", "userInfo", params, new RequestCallback() {
            @Override
            public void onResponse(String module, String method, String statusCode, String responseStr) {
                // A null status code is treated as no response at all.
                if (statusCode == null) {
                    Log.d("FriendDirectAddActivity", "Response is null");
                    return;
                }

                // Only the exact string "200" continues, so a code such as "201" stops here.
                if (!statusCode.equals("200")) {
                    Log.d("FriendDirectAddActivity", "statusCode=" + statusCode);
                    return;
                }

                final Friend friend = parseFriend(responseStr);
                if (friend == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // friend is already known to be non-null, so the branch depends only on
                        // userType. For example, an "Official" user takes this path and is then
                        // sent to the profile by the add callback.
                        if (friend == null || ! friend.userType.equals("Corporate")) {
                            DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .cloneFrom(Globals.defaultImageOption)
                                .showImageForEmptyUri(R.drawable.pic_default)
                                .build();

                            ImageLoader.getInstance().displayImage(friend.avatarUrl, avatarView, options, null);
                            nameView.setText(friend.getDisplayName());
                            // Adds by the id from the link, not by friend.id.
                            addFriend(FriendDirectAddActivity.this.userId, friend);
                        } else {
                            // A Corporate user without an id is added through the link id but not
                            // displayed; one with an id goes straight to the profile without any
                            // add request.
                            if (!StringUtils.isPresent(friend.id)) {
                                addFriend(FriendDirectAddActivity.this.userId, friend);
                            } else {
                                openProfile(friend);
                            }
                        }
                    }
                });


            }
        });
    }

    final void addFriend(String userId, final Friend friend) {
        // Guards against a link that had no userId parameter.
        if (userId == null || userId.isEmpty())
            return;

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("token", Globals.getInstance().getToken()));
        params.add(new BasicNameValuePair("userId", userId));
        friendApi.sendRequest("friend", "add", params, new RequestCallback() {
            @Override
            public void onResponse(String module, String method, String statusCode, String responseStr) {
                if (statusCode == null) {
                    Log.d("FriendDirectAddActivity", "Response is null");
                    return;
                }

                if (!statusCode.equals("200")) {
                    Log.d("FriendDirectAddActivity", "statusCode=" + statusCode);
                    return;
                }

                // Compares the link id with the registered id as text. With link id "42" and
                // registered id 42, the message says you added yourself, and the steps below still
                // run.
                if (FriendDirectAddActivity.this.userId.equals(String.valueOf(Globals.getInstance().getRegisteredUserId()))) {
                    UiUtils.showMessage(getActivity(), getString(R.string.add_yourself_friend));
                } else {
                    UiUtils.showMessage(getActivity(), getString(R.string.success));
                }

                // Only Corporate and Official users are saved with hidden set to false and then
                // shown. For other types the user stays on this screen.
                if (friend.userType.equals("Corporate") || friend.userType.equals("Official")) {
                    friend.hidden = false;
                    FriendManager.getInstance().saveFriend(friend, true, true);
                    openProfile(friend);
                }
            }
        });
    }

    private void openProfile(Friend f) {
        Intent intent = new Intent(getApplicationContext(), FriendProfileActivity.class);
        // The profile type is passed as the enum constant's name string.
        intent.putExtra("type", FriendProfileActivity.FPA_PROFILE_TYPE.PROFILE_TYPE_VIEW_FRIEND.name());
        intent.putExtra("friendObj", f);
        startActivity(intent);
        // Finishing here means going back from the profile skips this screen.
        finish();
    }

    /**
     * Returns null, after logging the raw response, if the text is not a JSON object or has no
     * "result" object. Otherwise it returns whatever FriendJsonParser builds.
     */
    final Friend parseFriend(String responseStr) {
        Friend result = null;
        JSONObject json;

        try {
            json = new JSONObject(responseStr);
        } catch (JSONException e) {
            Log.e("FriendDirectAddActivity", "[user.userInfo] Parse error. JSONstr=" + responseStr);
            return result;
        }

        JSONObject user;
        try {
            // getJSONObject throws both when "result" is missing and when it is not an object.
            user = json.getJSONObject("result");
        } catch (JSONException e) {
            Log.e("FriendDirectAddActivity", "[user.userInfo] 'result' missing. JSONstr=" + responseStr);
            return result;
        }

        result = FriendJsonParser.parse(user);
        return result;
    }

}

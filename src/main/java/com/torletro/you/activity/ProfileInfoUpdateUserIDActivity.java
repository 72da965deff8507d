/*
 * Reads a public id from the text field and, when Done is tapped, sends it to the server on
 * Globals.taskExecutor. On success it updates the locally saved user info and returns the id to
 * the caller; otherwise it shows a message and stays open. Back closes without setting a result.
 */
package com.torletro.you.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;

import com.torletro.U.R;
import com.torletro.you.BaseActivity;
import com.torletro.you.Globals;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.friends.RequestParam;
import com.torletro.you.friends.UserInfo;
import com.torletro.you.utility.CLUtility;

import java.util.Arrays;

/**
 * Sets the user's public id (user.updatePublicId), by which others find the user. The result
 * (RESULT_OK) hands back the id as extra "Data"; an id another user has is refused with a message.
 */
public class ProfileInfoUpdateUserIDActivity extends BaseActivity {
    private EditText idEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_info_update_user_id);
        idEdit = (EditText) findViewById(R.id.UpdateUserIdEditText);
        findViewById(R.id.UpdateUserIdBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.UpdateUserIdDoneBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are trimmed, so "  abc " is sent as "abc", and an empty or
                // all-space entry does nothing.
                final String publicId = idEdit.getText().toString().trim();
                if (!publicId.isEmpty()) {
                    save(publicId);
                }
            }
        });
    }

    private void save(final String publicId) {
        Globals.taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Pair<String, String> reply = new ApiClient().callApi("user", "updatePublicId", Arrays.asList(
                        new RequestParam("token", Globals.getInstance().getToken()), new RequestParam("publicId", publicId)));
                // Any status other than "200" shows the taken-id message, whatever the cause.
                if (!"200".equals(reply.first)) {
                    CLUtility.showMessage(ProfileInfoUpdateUserIDActivity.this, getString(R.string.friends_public_id_taken));
                    return;
                }
                // The stored user info changes only after the server accepted the id, so the local
                // copy does not take an id the server refused.
                UserInfo info = CLUtility.getUserInfo(ProfileInfoUpdateUserIDActivity.this);
                info.publicId = publicId;
                CLUtility.saveUserInfo(ProfileInfoUpdateUserIDActivity.this, info);
                // setResult and finish run on the UI thread, after the new id is saved.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(Activity.RESULT_OK, new Intent().putExtra("Data", publicId));
                        finish();
                    }
                });
            }
        });
    }
}

package com.torletro.you.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.torletro.U.R;
import com.torletro.you.BaseActivity;
import com.torletro.you.friends.ApiCallback;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.friends.Friend;
import com.torletro.you.utility.CLUtility;

import java.util.ArrayList;

/**
 * Names a group and shows its members: extras "INTENT_IS_NEW_GROUP", "addAdmins", "addMembers"
 * (Friends), "name", "circleType", "imageItem". Done answers RESULT_OK with them and the name as
 * typed; Back answers RESULT_CANCELED with "originalMembers" (the members less the admins),
 * "name", "deleteMembers" (none removed here) and "imageItem", so the member picker resumes.
 * A new group that no screen waits for (the friends tab's "New group") has its members picked
 * here through GroupCreateActivity, whose answer brings them and the type; Done then creates the
 * group on the server (group.createGroup) with the name as typed, and the members hear of it by
 * the server's event.
 */
public class GroupEditActivity extends BaseActivity {
    /** GroupCreateActivity, the member picker. */
    private static final int REQUEST_PICK_MEMBERS = 1;

    private EditText nameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_edit);
        nameEdit = (EditText) findViewById(R.id.GroupEditName);
        nameEdit.setText(getIntent().getStringExtra("name"));
        showMembers();
        // Picking and server creation apply only when no screen waits for a result;
        // getCallingActivity is null unless this was started for a result. Otherwise Done hands
        // the extras back.
        final boolean create = getIntent().getBooleanExtra("INTENT_IS_NEW_GROUP", false) && getCallingActivity() == null;
        View pickButton = findViewById(R.id.GroupEditAddMembersBtn);
        pickButton.setVisibility(create ? View.VISIBLE : View.GONE);
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Long> listMembers = new ArrayList<>();
                for (Friend member : originalMembers()) {
                    listMembers.add(member.userId);
                }
                // The picker gets the non-admin members both as user ids and as Friend objects.
                Intent picker = new Intent(GroupEditActivity.this, GroupCreateActivity.class)
                        .putExtra("circleType", getIntent().getStringExtra("circleType"))
                        .putExtra("listMembers", listMembers)
                        .putParcelableArrayListExtra("originalMembers", originalMembers());
                startActivityForResult(picker, REQUEST_PICK_MEMBERS);
            }
        });
        findViewById(R.id.GroupEditDoneBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new group is made on the server instead; no result is set.
                if (create) {
                    createGroup();
                    return;
                }
                // All incoming extras go back unchanged, except "name", which takes the typed
                // text.
                Intent result = new Intent().putExtras(getIntent()).putExtra("name", nameEdit.getText().toString());
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });
        findViewById(R.id.GroupEditBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void showMembers() {
        StringBuilder names = new StringBuilder();
        for (Friend member : members("addMembers")) {
            // Joined with ", ": for example, Ann and Bo show as "Ann, Bo".
            names.append(names.length() > 0 ? ", " : "").append(member.getDisplayName());
        }
        ((TextView) findViewById(R.id.GroupEditMembers)).setText(names);
    }

    /** The picker's answer: the members (the user among them, as admin) and the type; the name stays as typed here. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_MEMBERS && resultCode == Activity.RESULT_OK && data != null) {
            // The picker's extras overwrite same-named ones here (such as "addMembers" and
            // "circleType"). "name" is put back after, so a name in the answer never replaces what
            // was typed.
            getIntent().putExtras(data).putExtra("name", nameEdit.getText().toString());
            showMembers();
        }
    }

    /** group.createGroup with the name, type and members' user ids; the screen closes once it is made. */
    private void createGroup() {
        StringBuilder memberIds = new StringBuilder();
        for (Friend member : members("addMembers")) {
            // User ids are joined by commas with no spaces: 12 and 34 give "12,34". No members
            // gives an empty string.
            memberIds.append(memberIds.length() > 0 ? "," : "").append(member.userId);
        }
        new ApiClient().callApiAsync("group", "createGroup", ApiClient.withToken("displayName", nameEdit.getText().toString(),
                "type", getIntent().getStringExtra("circleType"), "members", memberIds.toString()), new ApiCallback() {
            @Override
            public void onComplete(String response) {
                // Posted to the UI thread, since the callback's thread is not assumed.
                runOnUiThread(GroupEditActivity.this::finish);
            }

            @Override
            public void onFail(VolleyError error) {
                // On failure the screen stays open with the typed name, so Done can be tried
                // again.
                CLUtility.showMessage(GroupEditActivity.this, getString(R.string.account_error_server));
            }
        });
    }

    private ArrayList<Friend> members(String extra) {
        ArrayList<Friend> members = getIntent().getParcelableArrayListExtra(extra);
        // A missing extra counts as no members.
        return members != null ? members : new ArrayList<Friend>();
    }

    /** The members less the admins. */
    private ArrayList<Friend> originalMembers() {
        ArrayList<Friend> originalMembers = new ArrayList<>();
        for (Friend member : members("addMembers")) {
            boolean admin = false;
            for (Friend a : members("addAdmins")) {
                // Compared by userId, so the two extras need not share Friend instances.
                admin |= a.userId == member.userId;
            }
            if (!admin) {
                originalMembers.add(member);
            }
        }
        return originalMembers;
    }

    @Override
    public void onBackPressed() {
        // Back always answers RESULT_CANCELED, with the typed name and an empty "deleteMembers",
        // so the caller's picker can resume in the same state.
        Intent result = new Intent().putParcelableArrayListExtra("originalMembers", originalMembers())
                .putExtra("name", nameEdit.getText().toString())
                .putExtra("deleteMembers", new long[0])
                .putExtra("imageItem", getIntent().getStringExtra("imageItem"));
        setResult(Activity.RESULT_CANCELED, result);
        finish();
    }
}

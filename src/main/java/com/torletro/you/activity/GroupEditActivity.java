package com.torletro.you.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.BaseActivity;
import com.torletro.you.friends.Friend;

import java.util.ArrayList;

/**
 * Names a group and shows its members: extras "INTENT_IS_NEW_GROUP", "addAdmins", "addMembers"
 * (Friends), "name", "circleType", "imageItem". Done answers RESULT_OK with them and the name as
 * typed; Back answers RESULT_CANCELED with "originalMembers" (the members less the admins),
 * "name", "deleteMembers" (none removed here) and "imageItem", so the member picker resumes.
 */
public class GroupEditActivity extends BaseActivity {
    private EditText nameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_edit);
        nameEdit = (EditText) findViewById(R.id.GroupEditName);
        nameEdit.setText(getIntent().getStringExtra("name"));
        StringBuilder names = new StringBuilder();
        for (Friend member : members("addMembers")) {
            names.append(names.length() > 0 ? ", " : "").append(member.getDisplayName());
        }
        ((TextView) findViewById(R.id.GroupEditMembers)).setText(names);
        findViewById(R.id.GroupEditDoneBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

    private ArrayList<Friend> members(String extra) {
        ArrayList<Friend> members = getIntent().getParcelableArrayListExtra(extra);
        return members != null ? members : new ArrayList<Friend>();
    }

    @Override
    public void onBackPressed() {
        ArrayList<Friend> originalMembers = new ArrayList<>();
        for (Friend member : members("addMembers")) {
            boolean admin = false;
            for (Friend a : members("addAdmins")) {
                admin |= a.userId == member.userId;
            }
            if (!admin) {
                originalMembers.add(member);
            }
        }
        Intent result = new Intent().putParcelableArrayListExtra("originalMembers", originalMembers)
                .putExtra("name", nameEdit.getText().toString())
                .putExtra("deleteMembers", new long[0])
                .putExtra("imageItem", getIntent().getStringExtra("imageItem"));
        setResult(Activity.RESULT_CANCELED, result);
        finish();
    }
}

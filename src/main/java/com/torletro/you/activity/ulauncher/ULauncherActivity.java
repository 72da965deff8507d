package com.torletro.you.activity.ulauncher;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.BaseActivity;
import com.torletro.you.Globals;
import com.torletro.you.activity.RegistrationPhoneActivity;

/**
 * The app's start. A user who has not signed up is sent to sign-up; for a registered user the
 * session starts and the home shows: a title bar with the edit button, the friends tab in
 * launcherContent, and the friends badge.
 */
public class ULauncherActivity extends BaseActivity {
    /** Why ULauncherActivity.updateFriendBadge is called: the friend or invitation lists changed. */
    public enum UpdateFriendBadgeType {
        UFB_TYPE_UPDATE
    }

    private TextView titleView;
    private TextView editView;
    private View friendBadge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An unregistered user goes to sign-up. finish() keeps Back from returning here, and
        // returning early skips the session and the layout, so the view fields stay null.
        if (!isRegistered()) {
            startActivity(new Intent(this, RegistrationPhoneActivity.class));
            finish();
            return;
        }
        Globals.getInstance().initUserSession();
        setContentView(R.layout.activity_ulauncher);
        titleView = (TextView) findViewById(R.id.launcherTitle);
        editView = (TextView) findViewById(R.id.launcherEditBtn);
        friendBadge = findViewById(R.id.launcherFriendBadge);
        setTitle(getString(R.string.friends_friends_title_frieds));
        // After a recreation the fragment manager restores the friends tab itself; adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.launcherContent, new FriendFragment()).commit();
        }
    }

    /** The sign-up flow stores REGISTER once it has finished. */
    static boolean isRegistered() {
        return RegistrationPhoneActivity.getRegisterStatus() == RegistrationPhoneActivity.RegisterStatus.REGISTER;
    }

    /** setTitle(...) shows the title in the home's title bar. */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // titleView is null until the layout is set, and always null on the unregistered path.
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public TextView getEditView() {
        return editView;
    }

    /** Shows or hides the badge of the friends tab. */
    public void updateFriendBadge(UpdateFriendBadgeType type, boolean show) {
        friendBadge.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}

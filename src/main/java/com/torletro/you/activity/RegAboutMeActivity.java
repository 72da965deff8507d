package com.torletro.you.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Pair;

import com.torletro.U.R;
import com.torletro.you.BaseActivity;
import com.torletro.you.Globals;
import com.torletro.you.activity.RegistrationPhoneActivity.RegisterStatus;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.friends.RequestParam;
import com.torletro.you.utility.CLUtility;
import com.torletro.you.utility.DialogUtils;
import com.torletro.you.utility.PreferenceUtil;

import java.util.Arrays;

/**
 * The last step of sign-up (after the e-mail code or link, or phone sign-up without the TW
 * server): it ends sign-up as phone sign-up's success does (token, user info, chat login, user
 * session, then the home), registering the held account with the server (user.register) first
 * when no token is held yet. With no token from the server it shows the error and closes.
 */
public class RegAboutMeActivity extends BaseActivity {
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog stays up until the background work answers on the main thread.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
        final ApiClient apiClient = new ApiClient(this);
        Globals.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // finishSignUp makes server calls, so it runs on the pool. Dialogs and navigation
                // are touched only inside runOnUiThread.
                final boolean registered = finishSignUp(apiClient);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.dismissDialog(progressDialog);
                        if (registered) {
                            RegistrationPhoneActivity.openHome(RegAboutMeActivity.this);
                        } else {
                            CLUtility.showMessage(RegAboutMeActivity.this, getString(R.string.error_server_response));
                        }
                        // The page closes on success and on failure alike. On failure only the
                        // error message is left.
                        finish();
                    }
                });
            }
        });
    }

    /** Runs off the main thread; false when the server gave no token. */
    private boolean finishSignUp(ApiClient apiClient) {
        String token = Globals.getInstance().getAccessToken();
        // An empty access token means none is held yet, so the held account is registered first.
        // getAccessToken must not return null here.
        if (token.isEmpty()) {
            Pair<String, String> reply = apiClient.callApi("user", "register", Arrays.asList(
                    new RequestParam("accountToken", Globals.getInstance().getAccountToken()),
                    new RequestParam("accountSource", Globals.getInstance().getAccountSource())));
            // Only status "200" with a parsable token goes on. Anything else returns false before
            // anything is stored.
            token = "200".equals(reply.first) ? RegistrationPhoneActivity.parseTokenFromJson(reply.second) : null;
            if (token == null) {
                return false;
            }
            // The status is recorded as REGISTER, then the token is kept.
            PreferenceUtil.putString("RegisterStatus", RegisterStatus.REGISTER.toString(), Globals.getInstance());
            RegistrationPhoneActivity.saveToken(token);
        }
        // This runs with either the held token or the newly registered one.
        RegistrationPhoneActivity.saveUserInfo(this, apiClient, token);
        return true;
    }
}

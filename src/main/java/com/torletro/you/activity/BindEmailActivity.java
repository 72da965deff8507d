/*
 * The address is checked on the device first, and only a valid one is sent, with a progress dialog
 * up. On success the returned accountToken replaces the stored login account before the code
 * screen starts and this one finishes. On any failure, parse errors included, the dialog closes
 * and a message is shown.
 */
package com.torletro.you.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.BaseActivity;
import com.torletro.you.Globals;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.module.api.AccountApi;
import com.torletro.you.module.api.ResponseListener;
import com.torletro.you.utility.CLUtility;
import com.torletro.you.utility.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * E-mail sign-up, opened from phone sign-up for a result; as EmailConnectActivity (registerType 2)
 * it links another e-mail to the account. Next registers the address with the server
 * (account.registerEmail) and opens VerificationCodeActivity for its code, with registerType as
 * verifyFrom.
 */
public class BindEmailActivity extends BaseActivity {
    public static int Child_CODE = 1;
    private TextView emailEditText;
    private ApiClient apiClient;
    /**
     * Kept as a field so onDestroy can close it if the activity goes away while a request is still
     * out; it stays null until the first valid request.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_email);
        apiClient = new ApiClient(this);
        emailEditText = (TextView) findViewById(R.id.BindEmailEditText);
        findViewById(R.id.BindEmailNextBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming keeps spaces typed before or after the address from failing the pattern
                // match.
                registerEmail(emailEditText.getText().toString().trim());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DialogUtils.dismissDialog(progressDialog);
    }

    private void registerEmail(final String email) {
        // An invalid address stops here: no request is sent and no dialog is shown.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            CLUtility.showMessage(this, getString(R.string.bind_email_invalid));
            return;
        }
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
        AccountApi.registerEmail(apiClient, Globals.getInstance().getAccountToken(), email, new ResponseListener<String>() {
            @Override
            public void onSuccess(String response) {
                String accountToken;
                try {
                    // A reply that is not JSON or has no accountToken is routed to onError, which
                    // closes the dialog and shows the parse message.
                    accountToken = new JSONObject(response).getString("accountToken");
                } catch (JSONException e) {
                    onError(e.getMessage());
                    return;
                }
                DialogUtils.dismissDialog(progressDialog);
                // The new token is saved with source "Email", so later getAccountToken calls
                // return it rather than the account used before.
                Globals.getInstance().setLoginAccount(accountToken, "Email", true);
                Globals.getInstance().setRegisterEmail(email);
                // verifyFrom carries this screen's registerType extra, 0 when absent, e.g. 2 when
                // it was opened as EmailConnectActivity.
                Intent intent = new Intent(BindEmailActivity.this, VerificationCodeActivity.class)
                        .putExtra("registerEmail", email).putExtra("accountToken", accountToken)
                        .putExtra("VerificationCodeActivity.verifyFrom", getIntent().getIntExtra("registerType", 0));
                startActivity(intent);
                // Finishing means Back from the code screen does not return to this form.
                finish();
            }

            @Override
            public void onError(String error) {
                DialogUtils.dismissDialog(progressDialog);
                // The raw error is turned into user-facing text by AccountApi.getErrorMessage
                // before it is shown.
                CLUtility.showMessage(BindEmailActivity.this, AccountApi.getErrorMessage(BindEmailActivity.this, error));
            }
        });
    }
}

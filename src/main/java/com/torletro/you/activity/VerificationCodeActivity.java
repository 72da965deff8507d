/*
 * Lets a user confirm a registered email either by typing a verification code or by returning
 * through a verifyEmail link. onCreate reads the email, token and origin from the intent extras
 * and wires each button to a small listener class that calls back into this activity. Submitting a
 * code shows a progress dialog and sends the code through AccountApi; VerifyCodeListener then
 * either moves on through goToNextStep or reveals the warning area. onStart checks the current
 * intent's data for a verified link, and onNewIntent replaces that intent so that a later link is
 * seen.
 */
package com.torletro.you.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.BaseActivity;
import com.torletro.you.Globals;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.module.api.AccountApi;
import com.torletro.you.module.api.ResponseListener;
import com.torletro.you.utility.CLUtility;
import com.torletro.you.utility.DialogUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VerificationCodeActivity extends BaseActivity {
    /**
     * Read by the listener classes for their log tags.
     */
    String TAG = "VerificationCodeActivity";
    /**
     * Email from the launching intent; it stays null when no extras were given, which
     * DidntReceiveCodeListener and submitVerificationCode both check.
     */
    String registerEmail;
    /**
     * Token from the launching intent; in this code only the resend path reads it.
     */
    String accountToken;
    LinearLayout warningArea;
    ProgressDialog progressDialog;
    /**
     * Created in onCreate, so the listeners and the task that use it rely on onCreate having run
     * before any click.
     */
    ApiClient friendService;
    private static final int processorCount = Runtime.getRuntime().availableProcessors();
    static ThreadGroup networkThreadGroup = new ThreadGroup("NetAsyncTask");
    /**
     * Static, so it is shared by every instance of this activity. With 4 processors the pool keeps
     * 5 core threads and queues up to 128 tasks. It adds threads up to 21 only once that queue is
     * full, and those extra threads stop after 1 idle second. Any submit beyond that is rejected
     * by the executor's default policy, which throws.
     */
    public static ThreadPoolExecutor networkExecutor = new ThreadPoolExecutor(
            processorCount + 1,
            (processorCount * 5) + 1,
            1,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(128),
            new NetworkThreadFactory());

    private TextView emailTextView;
    private TextView verificationCodeEditText;
    private TextView infoCheckMailText;
    private TextView didntReceiveCodeText;
    private TextView skipTextView;

    /**
     * Stays -1 until read from the extras; 1 or 2 hide the skip link, and 0 makes goToNextStep
     * open RegAboutMeActivity.
     */
    private int verifyFrom = -1;

    /**
     * The listener objects are created along with the activity, before onCreate, but they read its
     * fields only when they fire.
     */
    ResponseListener<String> resendCodeListener = new ResendCodeListener(this);
    private View.OnClickListener backClickListener = new BackClickListener(this);
    private View.OnClickListener skipClickListener = new SkipClickListener(this);
    private View.OnClickListener nextClickListener = new NextClickListener(this);
    public ResponseListener<String> verifyCodeListener = new VerifyCodeListener(this);
    private View.OnClickListener linkAnotherEmailListener = new LinkAnotherEmailListener(this);
    private View.OnClickListener didntReceiveCodeListener = new DidntReceiveCodeListener(this);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any progress dialog left showing, then clears click listeners so the views no
        // longer point at listeners that hold this activity.
        DialogUtils.dismissDialog(progressDialog);
        if (infoCheckMailText != null) {
            infoCheckMailText.setOnClickListener(null);
        }
        if (skipTextView != null) {
            skipTextView.setOnClickListener(null);
        }
        if (didntReceiveCodeText != null) {
            didntReceiveCodeText.setOnClickListener(null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that getIntent in a later onStart sees the new link data
        // instead of the launching intent.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();
        if (intent != null) {
            Uri url = intent.getData();
            // Runs on every start, so the same link is checked again each time the screen returns;
            // the global verified flag in checkVerifiedUrl keeps it from acting twice.
            checkVerifiedUrl(url);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_code);
        readIntentExtras();
        initViews();
        friendService = new ApiClient(this);
    }

    /**
     * Reached from the back button. It hides the keyboard and still returns RESULT_OK with an
     * empty intent.
     */
    final void exitWithSuccess() {
        CLUtility.setSoftInputVisible(this, false);
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void readIntentExtras() {
        // Bundle.getInt gives 0 when the key is missing, so a bundle without the origin extra sets
        // verifyFrom to 0 rather than leaving it at -1.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            registerEmail = bundle.getString("registerEmail");
            accountToken = bundle.getString("accountToken");
            verifyFrom = bundle.getInt("VerificationCodeActivity.verifyFrom");
        }
    }

    private void initViews() {
        findViewById(R.id.RegistrationBackBtn).setOnClickListener(backClickListener);
        emailTextView = (TextView) findViewById(R.id.RegEmailRegistrationMail);
        if (registerEmail != null) {
            emailTextView.setText(registerEmail);
        }
        skipTextView = (TextView) findViewById(R.id.skipTextView);
        skipTextView.setOnClickListener(skipClickListener);
        infoCheckMailText = (TextView) findViewById(R.id.infoCheckMailText);
        warningArea = (LinearLayout) findViewById(R.id.RegEmailWarningArea);
        warningArea.setVisibility(View.GONE);
        findViewById(R.id.RegEmailRegistrationNextBtn).setOnClickListener(nextClickListener);
        didntReceiveCodeText = (TextView) findViewById(R.id.DidntReceiveVerifyCodeBtn);
        didntReceiveCodeText.setOnClickListener(didntReceiveCodeListener);
        String underlineText = getResources().getString(R.string.resend_email_code_again);
        // Parsed as HTML, so any markup in the string resource is rendered rather than shown as
        // text.
        didntReceiveCodeText.setText(Html.fromHtml(underlineText));
        // When another email can be linked, the check-mail text becomes a link that starts the
        // unlink task; otherwise it is gray plain text with no click handler.
        if (!CLUtility.canLinkAnotherEmail()) {
            underlineText = getResources().getString((R.string.registration_email_resend_warn_check_mail));
            infoCheckMailText.setText(underlineText);
            infoCheckMailText.setTextColor(getResources().getColor(R.color.you_color_normal_gray_text));
            infoCheckMailText.setOnClickListener(null);
        } else {
            underlineText = getResources().getString(R.string.link_with_another_email);
            infoCheckMailText.setText(Html.fromHtml(underlineText));
            infoCheckMailText.setOnClickListener(linkAnotherEmailListener);
        }
        verificationCodeEditText = (TextView) findViewById(R.id.RegEmailVerificationCodeEditText);
        // The skip link is hidden when the screen was opened with origin 1 or 2; for 0 or -1 it
        // stays visible.
        if (verifyFrom == 2 || verifyFrom == 1) {
            skipTextView.setVisibility(View.GONE);
        }
    }

    final void submitVerificationCode() {
        String verificationCode = verificationCodeEditText.getText().toString();
        // An empty code or a missing email only logs, so no request is sent and no dialog appears.
        if (verificationCode.isEmpty() || registerEmail == null || registerEmail.isEmpty()) {
            Log.d(TAG, "verificationCode or registerEmail is empty!!! ");
        } else {
            // VerifyCodeListener dismisses this dialog later, through goToNextStep on success or
            // directly on error.
            progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
            // The request uses the token held in Globals, not the accountToken extra.
            AccountApi.verifyEmailCode(friendService, Globals.getInstance().getAccountToken(), verificationCode, verifyCodeListener);
        }
    }

    final void goToNextStep() {
        // Only origin 0 goes on to RegAboutMeActivity; for other values the screen just closes.
        if (verifyFrom == 0) {
            Intent intentRegAboutMe = new Intent(VerificationCodeActivity.this, RegAboutMeActivity.class);
            startActivity(intentRegAboutMe);
        }
        // Both skip and a successful verification end in this method, so the progress dialog from
        // a submit is dismissed here.
        if (!isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        finish();
    }

    private void checkVerifiedUrl(Uri url) {
        // Acts only on a link whose host is verifyEmail. For example, isVerified=true while
        // Globals is still unverified marks the email verified, sends the notification and opens
        // RegAboutMeActivity. With isVerified=false, a missing parameter or an already verified
        // state, the method only logs.
        if (url != null && url.getHost().equals("verifyEmail")) {
            Log.d(TAG, "[checkVerifiedURL] url = " + url);
            // getBooleanQueryParameter treats a missing parameter as the default false and the
            // values false and 0 as false; any other value counts as true.
            boolean verified = url.getBooleanQueryParameter("isVerified", false);
            if (verified && Globals.getInstance().isEmailVerified() == false) {
                Globals.getInstance().setEmailVerified(verified);
                CLUtility.notifyEmailVerified(getApplicationContext());
                Intent intent = new Intent(VerificationCodeActivity.this, RegAboutMeActivity.class);
                startActivity(intent);
            }
        }
    }
}

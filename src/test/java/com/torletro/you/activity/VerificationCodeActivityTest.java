/*
 * Robolectric tests of the email verification screen, run against a local test server that each
 * test starts fresh. setUp registers an email account through ApiClient and stores its token in
 * Globals as the login account. open builds the screen with that email, the token and a verifyFrom
 * value. The tests then work the screen's views and check the verification flag in Globals, the
 * account in the server state and which screen opens next. submit and nextScreen are the shared
 * steps for entering a code and reading the next started activity.
 */
package com.torletro.you.activity;

import static com.torletro.you.TestServer.params;
import static com.torletro.you.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.stubs.server.Server;
import com.torletro.you.Globals;
import com.torletro.you.TestServer;
import com.torletro.you.friends.ApiClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VerificationCodeActivityTest {
    /**
     * Registered in setUp, and expected back both on the screen and in the resend dialog.
     */
    static final String EMAIL = "ann@example.com";
    Server server;
    /**
     * Token from the registerEmail reply; it goes to the screen as an extra and is the key into
     * server.state.accounts.
     */
    String accountToken;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // callApi returns a pair whose second element is parsed as the JSON reply; if the reply
        // has no accountToken, getString throws and every test fails in setup.
        accountToken = new JSONObject(new ApiClient().callApi("account", "registerEmail", params("email", EMAIL)).second)
                .getString("accountToken");
        // Set before any screen is built, since the tests later read isEmailVerified from this
        // same Globals instance.
        Globals.getInstance().setLoginAccount(accountToken, "Email", true);
    }

    @After
    public void tearDown() {
        // Stops this test's server so the next test gets a fresh state.
        server.stop();
    }

    /**
     * setup() runs the activity through create, start and resume, so its views are ready to be
     * clicked.
     */
    VerificationCodeActivity open(int verifyFrom) {
        Intent intent = new Intent(Globals.getInstance(), VerificationCodeActivity.class)
                .putExtra("registerEmail", EMAIL).putExtra("accountToken", accountToken)
                .putExtra("VerificationCodeActivity.verifyFrom", verifyFrom);
        return Robolectric.buildActivity(VerificationCodeActivity.class, intent).setup().get();
    }

    static String nextScreen(Activity activity) {
        // getNextStartedActivity is null when nothing was started, so this throws and the test
        // fails when the screen opened no next step.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    void submit(VerificationCodeActivity activity, String code) {
        ((TextView) activity.findViewById(R.id.RegEmailVerificationCodeEditText)).setText(code);
        // The next button submits whatever text is in the code field at that moment.
        activity.findViewById(R.id.RegEmailRegistrationNextBtn).performClick();
    }

    @Test
    public void emailCodeIsVerifiedAfterAWrongOneIsRefused() throws Exception {
        VerificationCodeActivity activity = open(0);
        assertEquals(EMAIL, ((TextView) activity.findViewById(R.id.RegEmailRegistrationMail)).getText().toString());
        View warning = activity.findViewById(R.id.RegEmailWarningArea);
        // The code the server last generated for this address.
        String code = server.state.lastCode(EMAIL);
        // Sends a code that cannot be the real one: 1111 when the real code is 0000, otherwise
        // 0000.
        submit(activity, code.equals("0000") ? "1111" : "0000");
        // The refusal comes back asynchronously, so the test polls until the warning area is
        // visible.
        waitFor(() -> warning.getVisibility() == View.VISIBLE);
        assertFalse(Globals.getInstance().isEmailVerified());

        submit(activity, code);
        // The screen finishes only after a successful check, so both the local flag and the server
        // account are checked after that.
        waitFor(() -> activity.isFinishing());
        assertTrue(Globals.getInstance().isEmailVerified());
        assertTrue(server.state.accounts.get(accountToken).emailVerified);
        assertEquals(RegAboutMeActivity.class.getName(), nextScreen(activity));
    }

    @Test
    public void codeIsResent() throws Exception {
        VerificationCodeActivity activity = open(1);
        // With verifyFrom 1 the skip link is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.skipTextView).getVisibility());
        activity.findViewById(R.id.DidntReceiveVerifyCodeBtn).performClick();
        // The didn't-receive button opens a dialog showing the address; its negative button asks
        // the server to send the code again.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(EMAIL, ((TextView) dialog.findViewById(R.id.dialog_register_didnt_receive_code_phone)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Two mails in the outbox: the one sent at registration and the resent one.
        waitFor(() -> server.state.outbox.size() == 2);
        waitFor(() -> "Success".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registeredUserLinksAnotherEmail() throws Exception {
        // A stored user id means the user has already registered before this screen opens.
        Globals.getInstance().setUserId("1001");
        VerificationCodeActivity activity = open(2);
        activity.findViewById(R.id.infoCheckMailText).performClick();

        waitFor(() -> activity.isFinishing());
        // Tapping the check-mail text leaves the account without an email and opens
        // EmailConnectActivity.
        assertNull(server.state.accounts.get(accountToken).email);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmailConnectActivity.class.getName(), next.getComponent().getClassName());

        // The intent the screen started is replayed to build EmailConnectActivity, and that
        // screen's next started intent builds the second verification screen.
        EmailConnectActivity connect = Robolectric.buildActivity(EmailConnectActivity.class, next).setup().get();
        ((TextView) connect.findViewById(R.id.BindEmailEditText)).setText("ann@example.org");
        connect.findViewById(R.id.BindEmailNextBtn).performClick();
        waitFor(() -> connect.isFinishing());
        VerificationCodeActivity second = Robolectric.buildActivity(VerificationCodeActivity.class,
                shadowOf(connect).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, second.findViewById(R.id.skipTextView).getVisibility());
        submit(second, server.state.lastCode("ann@example.org"));
        waitFor(() -> second.isFinishing());
        assertEquals("ann@example.org", server.state.accounts.get(accountToken).email);
        assertTrue(server.state.accounts.get(accountToken).emailVerified);
        // After the linked address is verified, the second screen finishes without opening
        // anything.
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void verifyLinkOpensTheNextStep() {
        // The link must resolve through the manifest to this activity; with isVerified=true the
        // screen marks the email verified and goes on without a code.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("u://verifyEmail?isVerified=true"));
        assertEquals(VerificationCodeActivity.class.getName(),
                Globals.getInstance().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        VerificationCodeActivity activity = Robolectric.buildActivity(VerificationCodeActivity.class, link).setup().get();
        assertTrue(Globals.getInstance().isEmailVerified());
        assertEquals(RegAboutMeActivity.class.getName(), nextScreen(activity));
    }

    @Test
    public void skipGoesOnAndBackReturnsOk() {
        VerificationCodeActivity skipped = open(0);
        skipped.findViewById(R.id.skipTextView).performClick();
        // Skip finishes the screen and goes on to RegAboutMeActivity.
        assertTrue(skipped.isFinishing());
        assertEquals(RegAboutMeActivity.class.getName(), nextScreen(skipped));

        VerificationCodeActivity back = open(0);
        back.findViewById(R.id.RegistrationBackBtn).performClick();
        assertTrue(back.isFinishing());
        // Back finishes with RESULT_OK and starts no other screen.
        assertEquals(Activity.RESULT_OK, shadowOf(back).getResultCode());
        assertNull(shadowOf(back).getNextStartedActivity());
    }
}

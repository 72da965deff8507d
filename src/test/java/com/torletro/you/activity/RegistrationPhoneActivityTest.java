/*
 * Walks the sign-up and log-in screens from a fresh launcher against an in-process server started
 * for each test. Each test reaches RegistrationPhoneActivity the way a new user would and then
 * follows buttons, dialogs and recorded intents, building each next screen from the previous one's
 * started intent. Server state, Globals and the chat connection are checked at the end of each
 * flow. tearDown clears the Facebook and Google sign-ins so later tests start signed out.
 */
package com.torletro.you.activity;

import static com.torletro.you.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.torletro.U.R;
import com.torletro.stubs.server.Server;
import com.torletro.stubs.server.State;
import com.torletro.you.Globals;
import com.torletro.you.TestServer;
import com.torletro.you.activity.RegistrationPhoneActivity.RegisterStatus;
import com.torletro.you.activity.ulauncher.ULauncherActivity;
import com.torletro.you.chat.ChatConnectionManager;
import com.torletro.you.utility.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class RegistrationPhoneActivityTest {
    Server server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
        ChatConnectionManager.getInstance().disconnect();
        // The Google account that otherSignUpWays sets would otherwise carry into later tests, and
        // the Facebook token is cleared the same way.
        AccessToken.setCurrentAccessToken(null);
        GoogleSignIn.setSignedInAccount(null);
    }

    /** A new user starts the app: the launcher hands on to sign-up. */
    static RegistrationPhoneActivity openFromLauncher() {
        // With no stored registration the launcher must hand on to RegistrationPhoneActivity. The
        // assert fails fast if it goes elsewhere, and the recorded intent is reused so that its
        // extras reach the screen.
        ULauncherActivity launcher = Robolectric.buildActivity(ULauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(RegistrationPhoneActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(RegistrationPhoneActivity.class, next).setup().get();
    }

    /** An SMS as the phone delivers it (SMS-DELIVER PDU, UCS-2 text). */
    static Intent sms(String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The fixed 16-byte header is written first, with its final entry set to the body's byte
        // length (UTF-16BE gives two bytes per character, so 15 characters make 30). The body
        // follows, and the result travels as a one-element pdus array marked 3gpp.
        pdu.write(new byte[] {0, 4, 4, (byte) 0x81, 0x21, 0x43, 0, 8, 0x52, 0x10, 0x10, 0, 0, 0, 0, (byte) body.length}, 0, 16);
        pdu.write(body, 0, body.length);
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp");
    }

    @Test
    public void newUserSignsUpByPhoneAndReachesTheHome() throws Exception {
        // RECEIVE_SMS is granted up front because the flow later delivers the code by SMS
        // broadcast.
        shadowOf(Globals.getInstance()).grantPermissions(Manifest.permission.RECEIVE_SMS);
        RegistrationPhoneActivity activity = openFromLauncher();
        // The default country is the United States. The number below is typed with formatting that
        // the confirm dialog strips.
        assertEquals("United States (1)", ((TextView) activity.findViewById(R.id.RegPhoneCountryCodeEditText)).getText().toString());
        ((TextView) activity.findViewById(R.id.RegPhonePhoneNumberEditText)).setText("(202) 555-0143");
        View verify = activity.findViewById(R.id.RegPhoneVerifyBtn);
        assertTrue(verify.isEnabled());
        verify.performClick();

        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.phonenumber) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows the number normalised: "(202) 555-0143" loses its punctuation and gains
        // the +1 prefix, giving "+1 2025550143".
        assertEquals("+1 2025550143", ((TextView) dialog.findViewById(R.id.phonenumber)).getText().toString());
        dialog.findViewById(R.id.confirm).performClick();
        // Confirming switches to the code-entry area at once. The code request goes out in the
        // background, hence the wait for the server to record a code under "1 2025550143".
        assertEquals(View.VISIBLE, activity.findViewById(R.id.RegPhonelayoutRegistrationArea).getVisibility());
        waitFor(() -> server.state.lastCode("1 2025550143") != null);

        // The SMS arrives and fills the code in.
        String code = server.state.lastCode("1 2025550143");
        // Idling the main looper delivers the broadcast to the activity's receiver before the code
        // field is read.
        activity.sendBroadcast(sms("Your code: " + code));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(code, ((TextView) activity.findViewById(R.id.RegPhoneVerificationCodeEditText)).getText().toString());
        activity.findViewById(R.id.RegPhoneRegistrationNextBtn).performClick();

        // The screen finishing marks the end of registration. After it come checks on the status,
        // on the registered id against the server user behind the token, and on the live chat
        // connection.
        waitFor(() -> activity.isFinishing());
        assertEquals(RegisterStatus.REGISTER, RegistrationPhoneActivity.getRegisterStatus());
        State.User user = server.state.tokens.get(Globals.getInstance().getAccessToken());
        assertEquals(user.userId, String.valueOf(Globals.getInstance().getRegisteredUserId()));
        assertTrue(ChatConnectionManager.getInstance().isConnected());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(ULauncherActivity.class.getName(), home.getComponent().getClassName());
        // The home intent is really launched to show the launcher stays open for a registered
        // user, and it is then destroyed to release it.
        ActivityController<ULauncherActivity> launcher = Robolectric.buildActivity(ULauncherActivity.class, home).setup();
        assertFalse(launcher.get().isFinishing());
        launcher.pause().stop().destroy();
    }

    @Test
    public void newUserSignsUpByEmailAndReachesTheHome() throws Exception {
        RegistrationPhoneActivity phone = openFromLauncher();
        phone.findViewById(R.id.email_connent_button).performClick();
        BindEmailActivity email = Robolectric.buildActivity(BindEmailActivity.class,
                shadowOf(phone).getNextStartedActivityForResult().intent).setup().get();
        TextView address = (TextView) email.findViewById(R.id.BindEmailEditText);
        // An address with no domain suffix is refused on the device: a toast appears and no
        // account reaches the server.
        address.setText("ann@example");
        email.findViewById(R.id.BindEmailNextBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Enter a valid e-mail address.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.state.accounts.isEmpty());

        address.setText("ann@example.com");
        email.findViewById(R.id.BindEmailNextBtn).performClick();
        waitFor(() -> email.isFinishing());
        Intent next = shadowOf(email).getNextStartedActivity();
        // verifyFrom 0 marks the code screen as reached from e-mail binding. The default of -1
        // would show the extra was missing.
        assertEquals(0, next.getIntExtra("VerificationCodeActivity.verifyFrom", -1));
        VerificationCodeActivity code = Robolectric.buildActivity(VerificationCodeActivity.class, next).setup().get();
        ((TextView) code.findViewById(R.id.RegEmailVerificationCodeEditText)).setText(server.state.lastCode("ann@example.com"));
        code.findViewById(R.id.RegEmailRegistrationNextBtn).performClick();
        waitFor(() -> code.isFinishing());

        // The about-me screen finishes by itself with no input, which completes registration.
        RegAboutMeActivity last = Robolectric.buildActivity(RegAboutMeActivity.class, shadowOf(code).getNextStartedActivity()).setup().get();
        waitFor(() -> last.isFinishing());
        State.User user = server.state.tokens.get(Globals.getInstance().getAccessToken());
        // The server user behind the current token must hold the verified address, tying the
        // e-mail path to the same checks as the phone path.
        assertEquals("ann@example.com", user.account.email);
        assertTrue(user.account.emailVerified);
        assertEquals(user.userId, String.valueOf(Globals.getInstance().getRegisteredUserId()));
        assertTrue(ChatConnectionManager.getInstance().isConnected());
        Intent home = shadowOf(last).getNextStartedActivity();
        assertEquals(ULauncherActivity.class.getName(), home.getComponent().getClassName());
        ActivityController<ULauncherActivity> launcher = Robolectric.buildActivity(ULauncherActivity.class, home).setup();
        assertFalse(launcher.get().isFinishing());
        launcher.pause().stop().destroy();
    }

    @Test
    public void backOnTheFirstPageOffersSignUpOrLogIn() {
        RegistrationPhoneActivity activity = openFromLauncher();
        // Back on the first page finishes the screen and opens RegisterActivity for result, where
        // log-in is then chosen.
        activity.findViewById(R.id.RegistrationBackBtn).performClick();
        assertTrue(activity.isFinishing());
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        register.findViewById(R.id.RegisterLogInBtn).performClick();

        RegistrationPhoneActivity login = Robolectric.buildActivity(RegistrationPhoneActivity.class,
                shadowOf(register).getNextStartedActivity()).setup().get();
        // Log-in reuses RegistrationPhoneActivity, and the intent from RegisterActivity switches
        // its title and note texts.
        assertEquals("Log in", ((TextView) login.findViewById(R.id.RegPhoneTitleTextView)).getText().toString());
        assertEquals("Confirm your country and enter your phone number to log in.",
                ((TextView) login.findViewById(R.id.RegPhoneConfirmPhoneNote)).getText().toString());
    }

    @Test
    public void pendingRegistrationResumesOnTheCodePageAndAWrongCodeIsRefused() throws Exception {
        // A stored REGISTER_PHONE status with country, number and region stands for a sign-up
        // interrupted after the number was sent, so the screen opens straight on the code page.
        PreferenceUtil.putString("RegisterStatus", "REGISTER_PHONE", Globals.getInstance());
        Globals.getInstance().setRegisterCountryCode("886");
        Globals.getInstance().setRegisterPhoneNumber("912345678");
        Globals.getInstance().setRegisterRegionCode("TW");
        RegistrationPhoneActivity activity = openFromLauncher();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.RegPhonelayoutRegistrationArea).getVisibility());
        assertEquals("+886 912345678", ((TextView) activity.findViewById(R.id.RegPhoneRegistrationPhoneNumber)).getText().toString());

        // Asking for a new SMS makes the server record a fresh code, which the wait below
        // observes.
        activity.findViewById(R.id.RegPhoneRegistrationDidntReceiveSMSBtn).performClick();
        waitFor(() -> server.state.lastCode("886 912345678") != null);
        // Picks a code that must differ from the real one: "0000", or "1111" when the real code is
        // "0000".
        String wrong = server.state.lastCode("886 912345678").equals("0000") ? "1111" : "0000";
        ((TextView) activity.findViewById(R.id.RegPhoneVerificationCodeEditText)).setText(wrong);
        activity.findViewById(R.id.RegPhoneRegistrationNextBtn).performClick();

        TextView warning = (TextView) activity.findViewById(R.id.RegPhoneRegistrationWarningDescription);
        waitFor(() -> warning.getVisibility() == View.VISIBLE);
        assertEquals("The code is not correct.", warning.getText().toString());
        assertFalse(activity.isFinishing());
        // A refused code leaves the status at START_VERIFY_PHONE and the access token empty, so no
        // sign-up took place.
        assertEquals(RegisterStatus.START_VERIFY_PHONE, RegistrationPhoneActivity.getRegisterStatus());
        assertEquals("", Globals.getInstance().getAccessToken());
    }

    @Test
    public void emptyNumberIsRefused() throws Exception {
        RegistrationPhoneActivity activity = openFromLauncher();
        View verify = activity.findViewById(R.id.RegPhoneVerifyBtn);
        // With no number the button is disabled. The click, the short sleep and the idle give any
        // background work time to show a dialog, and none may appear.
        assertFalse(verify.isEnabled());
        verify.performClick();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(RegisterStatus.UNREGISTER, RegistrationPhoneActivity.getRegisterStatus());
    }

    @Test
    public void countryPickedFromTheListIsShownAndItsPrefixStripped() {
        RegistrationPhoneActivity activity = openFromLauncher();
        TextView number = (TextView) activity.findViewById(R.id.RegPhonePhoneNumberEditText);
        // The number is typed with the +886 prefix, which choosing Taiwan strips, leaving
        // 912345678.
        number.setText("+886912345678");
        activity.findViewById(R.id.RegPhoneCountryCodeArea).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.RegPhonelayoutCountryCodeArea).getVisibility());

        ListView list = (ListView) activity.findViewById(R.id.RegPhoneCountryCodeListView);
        // findPosition gives Taiwan's row, so the click does not depend on the list's order.
        int taiwan = activity.countryAdapter.findPosition("TW");
        list.performItemClick(null, taiwan, taiwan);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.RegPhonelayoutSetupArea).getVisibility());
        assertEquals("Taiwan (886)", ((TextView) activity.findViewById(R.id.RegPhoneCountryCodeEditText)).getText().toString());
        assertEquals("912345678", number.getText().toString());
        assertEquals("886", activity.countryCode);
    }

    @Test
    public void otherSignUpWays() {
        // A Google account that is already signed in makes the Google button visible. With none,
        // it is hidden.
        GoogleSignIn.setSignedInAccount(new GoogleSignInAccount("google-id-token"));
        RegistrationPhoneActivity withGoogle = openFromLauncher();
        assertEquals(View.VISIBLE, withGoogle.findViewById(R.id.google_login_button).getVisibility());
        GoogleSignIn.setSignedInAccount(null);

        RegistrationPhoneActivity activity = openFromLauncher();
        assertEquals(View.GONE, activity.findViewById(R.id.google_login_button).getVisibility());
        activity.findViewById(R.id.fb_login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Under this test the Facebook click ends in the failure toast.
        assertEquals("Facebook sign-in failed.", ShadowToast.getTextOfLatestToast());

        ((TextView) activity.findViewById(R.id.RegPhonePhoneNumberEditText)).setText("2025550143");
        activity.findViewById(R.id.email_connent_button).performClick();
        // The typed number reaches the e-mail screen unchanged in the phone extra.
        Intent email = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BindEmailActivity.class.getName(), email.getComponent().getClassName());
        assertEquals("2025550143", email.getStringExtra("phone"));
    }
}

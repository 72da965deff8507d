/*
 * Drives the phone-number sign-up and login screen, from choosing a country to storing the server
 * token and leaving for the next screen. A country list read from an XML asset fills an adapter,
 * and showPage switches between the setup, country and registration areas while the page field
 * tracks which one is visible. A verify click checks the number with the server on a worker
 * thread, then offers to send an SMS; requesting the SMS starts a once-a-second countdown and an
 * async registerPhone call. Submitting the code runs VerifyTask, and completeRegistration then
 * either calls user.register or stores the account locally before onRegisterSuccess saves the
 * token and navigates. Progress is kept in preferences as a RegisterStatus, so a restart while in
 * REGISTER_PHONE reopens the registration page with the saved number.
 */
package com.torletro.you.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.U.R.id;
import com.torletro.U.R.layout;
import com.torletro.U.R.string;
import com.torletro.you.BaseActivity;
import com.torletro.you.Globals;
import com.torletro.you.activity.ulauncher.ULauncherActivity;
import com.torletro.you.chat.ChatConnectionManager;
import com.torletro.you.dialog.AlertDialogFactory;
import com.torletro.you.friends.ApiCallback;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.friends.RequestParam;
import com.torletro.you.friends.UserInfo;
import com.torletro.you.module.login.FacebookLoginHelper;
import com.torletro.you.module.login.GoogleLoginHelper;
import com.torletro.you.module.login.LoginListener;
import com.torletro.you.utility.CLUtility;
import com.torletro.you.utility.DialogUtils;
import com.torletro.you.utility.Permission.Permission;
import com.torletro.you.utility.Permission.PermissionManager;
import com.torletro.you.utility.PreferenceUtil;
import com.torletro.you.widgetpool.LoginButtonProxy;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RegistrationPhoneActivity extends BaseActivity {
    /**
     * Key into countryCodes, taken from the default locale's country in readIntentExtras, or "US"
     * when the locale's country is not in the list.
     */
    String regionCode;
    String countryCode;
    String phoneNumber;
    String registerRegion;
    /**
     * Keyed by each country element's "id" attribute; loadCountryCodes replaces it with an empty
     * map first, so it stays empty rather than null when the asset cannot be read.
     */
    Map<String, CountryCode> countryCodes = null;
    private FacebookLoginHelper fbLoginHelper;
    private GoogleLoginHelper googleLoginHelper;
    ApiClient apiClient;
    View loadingView;
    /**
     * Cancelled in onDestroy; a new one is created for each accepted code submission.
     */
    private AsyncTask<Void, Void, Pair<String, String> > verifyTask;
    /**
     * Stops submitVerificationCode from starting a second VerifyTask while one runs; each verify
     * click resets it to false.
     */
    boolean isVerifying;
    private ApiCallback registerCallback;
    ProgressDialog progressDialog;

    private Timer smsTimer;
    private BroadcastReceiver smsReceiver;

    private static LoginListener facebookListener;
    private static LoginListener googleListener;

    private final String defaultRegion = "US";

    private ScrollView setupArea;
    private RelativeLayout countryCodeArea;
    private ScrollView registrationArea;
    private ListView countryCodeListView;
    private TextView titleView;
    private TextView confirmPhoneNote;
    private TextView countryCodeEditText;
    TextView phoneNumberEditText;
    TextView verificationCodeEditText;
    TextView registrationWarning;
    private TextView registrationPhoneNumber;
    TextView smsTimerView;
    TextView verifyButton;
    View goToVerificationCode;
    private TextView orText;

    /**
     * Decides which login helper receives onActivityResult and which branch resumeLoginFlow takes;
     * set to "Phone" on each accepted verify click and after a 200 checkPhone reply.
     */
    String loginType = "Phone";
    boolean resetPending = false;
    /**
     * Comes from the "verifyPin" field of the checkPhone reply; onResume resumes the login flow
     * only while it is true.
     */
    boolean needVerifyPin = false;
    /**
     * Comes from the "useTWServer" field of the checkPhone reply and is what completeRegistration
     * stores with a local account.
     */
    private boolean useTwServer = false;
    /**
     * Passed as the useTWServer argument of completeRegistration for the Facebook and Google
     * branches of resumeLoginFlow.
     */
    boolean loginFlag = false;

    /**
     * 0 selects the sign-up texts and the terms note; any other value from the "registerType"
     * extra selects the login texts.
     */
    int registerType = 0;

    /**
     * showPage makes exactly one of setupArea, countryCodeArea and registrationArea visible for
     * each value.
     */
    private enum Page {
        Setup,
        CountryCode,
        Registeration
    }

    /**
     * Stored in preferences by its name, so renaming a constant makes older stored values read
     * back as UNREGISTER.
     */
    public enum RegisterStatus {
        UNREGISTER,
        REGISTER_PHONE,
        START_VERIFY_PHONE,
        REGISTER
    }

    private Page page;
    CountryCodeAdapter countryAdapter;
    private TextView verifyPhoneNote;
    private RelativeLayout verifyPhoneNoteArea;
    private LoginButtonProxy facebookLoginButton;
    private SignInButton googleSignInButton;
    private Button googleLoginButton;
    private Button emailConnectButton;
    boolean notifyAlreadyConnected = false;

    private void setRegisterStatus(RegisterStatus status) {
        // In bind-account mode nothing is persisted or cleared, so an existing registration state
        // survives account binding.
        if(!getIntent().getBooleanExtra("isBindAccount", false)) {
            PreferenceUtil.putString("RegisterStatus", status.toString(), Globals.getInstance());
            if (status.equals(RegisterStatus.UNREGISTER)) {
                Globals.getInstance().setRegisterCountryCode("");
                Globals.getInstance().setRegisterPhoneNumber("");
                Globals.getInstance().setRegisterRegionCode("");
            }
        }
    }
    /**
     * A missing, empty or unknown stored name yields UNREGISTER, because valueOf's exception is
     * caught and the default is kept.
     */
    public static RegisterStatus getRegisterStatus() {
        RegisterStatus status = RegisterStatus.UNREGISTER;
        String statusStr = PreferenceUtil.getString("RegisterStatus", Globals.getInstance());
        if(!statusStr.isEmpty()) {
            try {
                status = RegisterStatus.valueOf(statusStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    final void showStatusError(String num) {
        // Posted to the UI thread because checkPhoneRegistered calls it from the worker thread
        // started by a verify click.
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = getFragmentManager();
                DialogFragment alertDialog = null;
                alertDialog = AlertDialogFragment.newInstance(num, getString(com.torletro.U.R.string.registration_server_error), getString(com.torletro.U.R.string.login_label));
                alertDialog.show(fm, "fragment_alert_dialog_confirm");
            }
        });
    }
    final void resetFacebook() {
        fbLoginHelper.reset();
    }
    final void resetGoogle() {
        googleLoginHelper.reset();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fbLoginHelper = new FacebookLoginHelper(this);
        googleLoginHelper = new GoogleLoginHelper(this);
        setContentView(layout.activity_register_phone);
        loadCountryCodes();
        bindViews();
        setupCountryList();
        readIntentExtras();
        updateTitleTexts();
        checkPhonePermission();
        stripTaiwanPrefix();
        registerSmsReceiver();

        // Both helpers share this client; they get it after bindViews, which has already given
        // them their buttons.
        apiClient = new ApiClient(getHostActivity());
        fbLoginHelper.setApiClient(apiClient);
        fbLoginHelper.setLoginListener(createFacebookListener());
        googleLoginHelper.setApiClient(apiClient);
        googleLoginHelper.setLoginListener(createGoogleListener());

        // Reopens verification after a restart: the saved entries are, in order, country code,
        // phone number and region. Every other stored status, including START_VERIFY_PHONE and
        // REGISTER, is reset to UNREGISTER.
        if (getRegisterStatus().equals(RegisterStatus.REGISTER_PHONE)) {
            String[] data = Globals.getInstance().getRegisterPhoneInfo();
            countryCode = data[0];
            phoneNumber = data[1];
            registerRegion = data[2];
            Globals.getInstance().setRegisterCountryCode(countryCode);
            Globals.getInstance().setRegisterPhoneNumber(phoneNumber);
            Globals.getInstance().setRegisterRegionCode(registerRegion);
            showPage(Page.Registeration);
        } else {
            setRegisterStatus(RegisterStatus.UNREGISTER);
        }
    }

    /**
     * Keeps the listener in a static field and returns it; only onLoginError acts, resetting both
     * helpers and showing the message that matches the source string.
     */
    private LoginListener createFacebookListener() {
        facebookListener = new LoginListener() {
            // Facebook / Google callback
            @Override
            public void onFetchMeFinished(UserInfo info) {

            }

            @Override
            public void onUserLogin(String id, String source) {
            }

            @Override
            public void onUserCancelLogin(String source) {
            }

            @Override
            public void onLoginError(String errMsg, String source) {
                fbLoginHelper.reset();
                googleLoginHelper.reset();
                if(source.equals("Facebook")) {
                    CLUtility.showMessage(getHostActivity(), getString(com.torletro.U.R.string.error_facebook_login));
                }
                else if(source.equals("Google")) {
                    CLUtility.showMessage(getHostActivity(), getString(com.torletro.U.R.string.error_google_plus_login));
                }
            }
        };
        return facebookListener;
    }
    /**
     * Built the same way as the Facebook listener, and its onLoginError also resets both helpers
     * and picks the message by source.
     */
    private LoginListener createGoogleListener() {
        googleListener = new LoginListener() {
            // Facebook / Google callback
            @Override
            public void onFetchMeFinished(UserInfo info) {

            }

            @Override
            public void onUserLogin(String id, String source) {
            }

            @Override
            public void onUserCancelLogin(String source) {
            }

            @Override
            public void onLoginError(String errMsg, String source) {
                fbLoginHelper.reset();
                googleLoginHelper.reset();
                if(source.equals("Facebook")) {
                    CLUtility.showMessage(getHostActivity(), getString(com.torletro.U.R.string.error_facebook_login));
                }
                else if(source.equals("Google")) {
                    CLUtility.showMessage(getHostActivity(), getString(com.torletro.U.R.string.error_google_plus_login));
                }
            }
        };
        return googleListener;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Only after a checkPhone reply that asked for a PIN does returning to the screen continue
        // the login flow.
        if (needVerifyPin) {
            resumeLoginFlow();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed and the task cancelled without interrupting it; the receiver is
        // unregistered and the timer stopped so no broadcast or tick reaches a destroyed activity.
        DialogUtils.dismissDialog(progressDialog);
        if (verifyTask != null) {
            verifyTask.cancel(false);
        }
        unregisterSmsReceiver();
        stopSmsTimer();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded only to the helper matching loginType; with "Phone" neither helper
        // sees them, including the BindEmailActivity result.
        if(this.loginType.equals("Facebook")) {
            fbLoginHelper.onActivityResult(requestCode, resultCode, data);
        }
        if(this.loginType.equals("Google")) {
            googleLoginHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back is handled on key up and consumed, so the page-by-page logic in handleBackPress
        // replaces the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            result = true;
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    private void bindViews() {
        countryCodeListView = (ListView)findViewById(id.RegPhoneCountryCodeListView);
        titleView = (TextView)findViewById(id.RegPhoneTitleTextView);
        confirmPhoneNote = (TextView)findViewById(id.RegPhoneConfirmPhoneNote);

        countryCodeEditText = (TextView)findViewById(id.RegPhoneCountryCodeEditText);
        phoneNumberEditText = (TextView)findViewById(id.RegPhonePhoneNumberEditText);
        verificationCodeEditText = (TextView)findViewById(id.RegPhoneVerificationCodeEditText);
        smsTimerView = (TextView)findViewById(id.textViewSMSTimer);

        setupArea = (ScrollView)findViewById(id.RegPhonelayoutSetupArea);
        countryCodeArea = (RelativeLayout)findViewById(id.RegPhonelayoutCountryCodeArea);
        registrationArea = (ScrollView)findViewById(id.RegPhonelayoutRegistrationArea);

        findViewById(id.RegPhoneCountryCodeArea).setOnClickListener(countryCodeClickListener);
        findViewById(id.RegistrationBackBtn).setOnClickListener(backClickListener);
        verifyButton = (TextView)findViewById(id.RegPhoneVerifyBtn);
        verifyButton.setOnClickListener(verifyClickListener);
        // Stays disabled until the phone text watcher or a finished check turns it back on.
        verifyButton.setEnabled(false);
        goToVerificationCode = (View)findViewById(id.RegPhoneGoToVerificationCode);
        goToVerificationCode.setOnClickListener(goToVerificationClickListener);
        findViewById(id.RegPhoneRegistrationNextBtn).setOnClickListener(nextClickListener);
        findViewById(id.RegPhoneRegistrationDidntReceiveSMSBtn).setOnClickListener(didntReceiveSmsClickListener);

        registrationWarning = (TextView)findViewById(id.RegPhoneRegistrationWarningDescription);
        registrationPhoneNumber = (TextView)findViewById(id.RegPhoneRegistrationPhoneNumber);

        orText = (TextView) findViewById(id.orText);

        findViewById(id.RegPhonelayoutSetupArea).setOnTouchListener(new SetupAreaTouchListener(this));

        findViewById(id.RegPhonelayoutRegistrationArea).setOnTouchListener(new RegistrationAreaTouchListener(this));

        loadingView = (View)findViewById(id.loading);

        // The resource is HTML whose link carries "&locale=en_US"; that exact text becomes the
        // device locale, so a zh_TW locale yields "&locale=zh_TW". Without that exact substring
        // the text is left unchanged.
        String privacy_url = getString(R.string.registration_phone_verify_terms_privacy);
        String defaultLocale = "en_US";
        String newLocale = Locale.getDefault().toString();
        privacy_url = privacy_url.replace("&locale=" + defaultLocale, "&locale=" + newLocale);

        verifyPhoneNoteArea = (RelativeLayout) findViewById(R.id.RegPhoneVerifyPhoneNoteArea);

        verifyPhoneNote = (TextView)findViewById(id.RegPhoneVerifyPhoneNote);

        // Needed so links inside the HTML text react to taps.
        verifyPhoneNote.setMovementMethod(LinkMovementMethod.getInstance());
        verifyPhoneNote.setText(Html.fromHtml(privacy_url));

        facebookLoginButton = (LoginButtonProxy) findViewById(id.fb_login_button);
        fbLoginHelper.setLoginButton(facebookLoginButton);

        googleSignInButton = (SignInButton) findViewById(R.id.google_signin_button);
        googleLoginButton = (Button) findViewById(R.id.google_login_button);
        // A result of 0 means Play services are available; any other result hides the Google login
        // button.
        if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != 0) {
            googleLoginButton.setVisibility(View.GONE);
        }
        googleLoginHelper.setSignInButton(googleSignInButton);
        googleLoginHelper.setLoginButton(googleLoginButton);

        // Binding an account hides the other login options and the security note; sign-up shows
        // them.
        if(getIntent().getBooleanExtra("isBindAccount",false)) {
            orText.setText(getResources().getString(string.or_login_with));
            findViewById(R.id.loginOtherLayout).setVisibility(View.GONE);
            findViewById(R.id.loginOtherWayLayout).setVisibility(View.GONE);
            findViewById(R.id.securityCommitmentsTextView).setVisibility(View.GONE);
        }
        else {
            orText.setText(getResources().getString(string.or_sign_up_with));
            findViewById(R.id.loginOtherLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.loginOtherWayLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.securityCommitmentsTextView).setVisibility(View.VISIBLE);
        }

        emailConnectButton = (Button) findViewById(R.id.email_connent_button);
        emailConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                Intent intent = new Intent(getHostActivity(), BindEmailActivity.class);
                // The phone extra is added only when the field has non-blank text, and it is
                // passed untrimmed.
                if(!phoneNumberEditText.getText().toString().trim().isEmpty()) {
                    args.putString("phone", phoneNumberEditText.getText().toString());
                    intent.putExtras(args);
                }
                startActivityForResult(intent, BindEmailActivity.Child_CODE);
            }
        });

        phoneNumberEditText.addTextChangedListener(new PhoneNumberTextWatcher(this));
    }
    /**
     * Acts only when country code, typed number and region are all non-empty; otherwise the click
     * does nothing. For country code 886 without SMS permission, the status and fields are still
     * updated but no server check starts.
     */
    final class VerifyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            verificationCodeEditText.setText("");
            isVerifying = false;

            final String code = countryCode;
            final String pNumber = phoneNumberEditText.getText().toString();
            final String rCode = regionCode;

            // Status and fields are saved before the permission check, so a later restart can
            // reopen the registration page for this number.
            if (code != null && !code.isEmpty() && pNumber != null && !pNumber.isEmpty() && rCode != null && !rCode.isEmpty()) {
                setRegisterStatus(RegisterStatus.REGISTER_PHONE);
                countryCode = code;
                phoneNumber = pNumber;
                registerRegion = rCode;
                loginType = "Phone";
                if (!countryCode.equals("886") || PermissionManager.hasPermission(Permission.SMS, getHostActivity())) {
                    progressDialog = (ProgressDialog)CLUtility.showProgressDialog((Context)getHostActivity(), (CharSequence)null, (CharSequence)getHostActivity().getString(string.logging_in));
                    registrationWarning.setVisibility(View.GONE);
                    goToVerificationCode.setVisibility(View.GONE);
                    verifyButton.setEnabled(false);
                    // The checkPhone call returns its reply directly, so it runs on a new thread
                    // to keep it off the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // A true result means a 200 reply with both countryCode and
                            // phoneNumber fields, which then leads to the send-SMS dialog.
                            if (checkPhoneRegistered(countryCode, phoneNumber)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Skips the dialog if the activity is already finishing
                                        // when the reply arrives.
                                        if (!isFinishing()) {
                                            DialogUtils.dismissDialog(progressDialog);
                                            showSendSmsDialog();
                                            verifyButton.setEnabled(true);
                                        }
                                    }
                                });
                            } else {
                                // Keeps onResume from resuming the flow after a failed check.
                                needVerifyPin = false;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogUtils.dismissDialog(progressDialog);
                                        verifyButton.setEnabled(true);
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        }
    }
    /**
     * Shows the registration page and requests a first SMS, not a resend, for the selected country
     * and the current field text.
     */
    final class GoToVerificationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showPage(Page.Registeration);
            requestVerificationSms(countryCode, phoneNumberEditText.getText().toString(), regionCode, false);
        }
    }
    final class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            handleBackPress();
        }
    }
    final class CountryCodeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showPage(Page.CountryCode);
        }
    }

    /**
     * The adapter is built from countryCodes, so loadCountryCodes must have run; taps go to
     * countryItemClickListener.
     */
    private void setupCountryList() {
        countryAdapter = new CountryCodeAdapter(this, countryCodes);
        countryCodeListView.setAdapter(countryAdapter);
        countryCodeListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        countryCodeListView.setOnItemClickListener(countryItemClickListener);
    }

    /**
     * These listeners are created by field initializers at construction, before onCreate, so they
     * exist when bindViews attaches them.
     */
    private AdapterView.OnItemClickListener countryItemClickListener = new CountryItemClickListener(this);
    private View.OnClickListener backClickListener = new BackClickListener();
    private View.OnClickListener countryCodeClickListener = new CountryCodeClickListener();
    private View.OnClickListener verifyClickListener = new VerifyClickListener();
    private View.OnClickListener goToVerificationClickListener = new GoToVerificationClickListener();
    private View.OnClickListener nextClickListener = new NextClickListener(this);
    private View.OnClickListener didntReceiveSmsClickListener = new DidntReceiveSmsClickListener(this);

    private void readIntentExtras() {
        Bundle data = getIntent().getExtras();
        if (data != null) {
            // Prefills the number from the "Phone" extra only when it is non-empty.
            String phoneStr = data.getString("Phone");
            if (phoneStr != null && !phoneStr.isEmpty()) {
                phoneNumberEditText.setText(phoneStr);
            }
            registerType = data.getInt("registerType", 0);
            Globals.getInstance().setRegisterType(registerType);
        }
        // For a fr_FR locale this is "FR"; a locale without a country gives "", which is not found
        // and falls back to "US". If "US" is missing too, -1 is passed on.
        regionCode = Locale.getDefault().getCountry();
        int index = countryAdapter.findPosition(regionCode);
        if (index == -1) {
            regionCode = defaultRegion;
            index = countryAdapter.findPosition(regionCode);
        }
        countryAdapter.setSelectedPosition(index);
        countryCodeListView.setSelection(index);
        showPage(Page.Setup);
    }

    private void updateTitleTexts() {
        // 0 chooses the sign-up texts and shows the terms note; any other value chooses the login
        // texts and hides the note.
        if (registerType == 0) {
            titleView.setText(getResources().getString(string.registration_phone_setup_title));
            confirmPhoneNote.setText(getResources().getString(string.registration_phone_confirm_phone_note_to_sign_up));
            verifyButton.setText(getResources().getString(string.registration_phone_setup_title));
            orText.setText(getResources().getString(string.or_sign_up_with));
            verifyPhoneNoteArea.setVisibility(View.VISIBLE);
        } else {
            titleView.setText(getResources().getString(string.registration_title));
            confirmPhoneNote.setText(getResources().getString(string.registration_phone_confirm_phone_note_to_login));
            verifyButton.setText(getResources().getString(string.registration_title));
            orText.setText(getResources().getString(string.or_login_with));
            verifyPhoneNoteArea.setVisibility(View.INVISIBLE);
        }
    }

    private void checkPhonePermission() {
        // Only when the selected region's code is 886 is the device number read.
        CountryCode info = countryCodes.get(regionCode);
        if (info != null && info.code.equals("886")) {
            requestPhonePermission();
        }
    }

    private void requestPhonePermission() {
        // Prefills only when PHONE_STATE is already granted; no permission prompt is shown here.
        if (PermissionManager.hasPermission(Permission.PHONE_STATE, this)) {
            fillLine1Number();
        }
    }

    private void fillLine1Number() {
        TelephonyManager tMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String mPhoneNumber = tMgr.getLine1Number();
        // A null line number leaves the field as it is.
        if (mPhoneNumber != null) {
            phoneNumberEditText.setText(mPhoneNumber);
        }
    }

    private void stripTaiwanPrefix() {
        // Only strip the prefix if the TW country is selected.
        CountryCode info = countryCodes.get(regionCode);
        // With 886 selected, "+886912345678" becomes "912345678" and "886912345678" becomes
        // "912345678"; other numbers stay unchanged.
        if (info != null && info.code.equals("886")) {
            String phone = phoneNumberEditText.getText().toString();
            if (phone.startsWith("+886")) {
                phoneNumberEditText.setText(phone.substring(4));
            } else if (phone.startsWith("886")) {
                phoneNumberEditText.setText(phone.substring(3));
            }
        }
    }

    /**
     * A touch while the code field has focus hides the keyboard, clears focus and is consumed;
     * otherwise it returns false so the scroll view handles it.
     */
    class SetupAreaTouchListener implements View.OnTouchListener {
        SetupAreaTouchListener(RegistrationPhoneActivity ctx) {
            mCtx = ctx;
        }
        RegistrationPhoneActivity mCtx;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mCtx.verificationCodeEditText.isFocused()) {
                CLUtility.hideSoftKeyboard(mCtx.getSystemService(Context.INPUT_METHOD_SERVICE),   mCtx.verificationCodeEditText);
                mCtx.verificationCodeEditText.clearFocus();
                return true;
            }
            return false;
        }
    }
    /**
     * Same behaviour as the setup area listener, for the registration scroll area.
     */
    class RegistrationAreaTouchListener implements View.OnTouchListener {
        RegistrationAreaTouchListener(RegistrationPhoneActivity ctx) {
            mCtx = ctx;
        }
        RegistrationPhoneActivity mCtx;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mCtx.verificationCodeEditText.isFocused()) {
                CLUtility.hideSoftKeyboard(mCtx.getSystemService(Context.INPUT_METHOD_SERVICE),   mCtx.verificationCodeEditText);
                mCtx.verificationCodeEditText.clearFocus();
                return true;
            }
            return false;
        }
    }

    final void handleBackPress() {
        // Country list goes back to setup, and registration goes back to setup after resetting the
        // stored status. Only on the setup page does back leave: outside bind-account mode it
        // clears the registering flag and opens RegisterActivity first.
        if (page == Page.CountryCode) {
            showPage(Page.Setup);
        } else if (page == Page.Registeration) {
            setRegisterStatus(RegisterStatus.UNREGISTER);
            showPage(Page.Setup);
        } else {
            if(!getIntent().getBooleanExtra("isBindAccount",false)) {
                CLUtility.setRegistering((Activity) getHostActivity(), false);
                startActivityForResult(new Intent(this, RegisterActivity.class), 0);
            }
            finish();
        }
    }

    /**
     * Sets titles and visibility for the chosen page, then records it in page so handleBackPress
     * knows where it is.
     */
    private void showPage(Page newPage) {
        if (newPage == Page.CountryCode) {
            titleView.setText(getString(string.registration_phone_country_title));
            setupArea.setVisibility(View.INVISIBLE);
            countryCodeArea.setVisibility(View.VISIBLE);
            registrationArea.setVisibility(View.INVISIBLE);
            registrationWarning.setVisibility(View.GONE);
            verifyPhoneNoteArea.setVisibility(View.INVISIBLE);
        } else if (newPage == Page.Registeration) {
            titleView.setText(getString(string.registration_phone_registration_title));
            setupArea.setVisibility(View.INVISIBLE);
            countryCodeArea.setVisibility(View.INVISIBLE);
            registrationArea.setVisibility(View.VISIBLE);

            // Each entry clears any previous code; the number is shown as "+886 912345678" only
            // when both parts are non-empty.
            verificationCodeEditText.setText("");
            if (countryCode != null && !countryCode.isEmpty() && phoneNumber != null && !phoneNumber.isEmpty()) {
                registrationPhoneNumber.setText("+" + countryCode + " " + phoneNumber);
                registrationPhoneNumber.setVisibility(View.VISIBLE);
            } else {
                registrationPhoneNumber.setVisibility(View.GONE);
            }


            verifyPhoneNoteArea.setVisibility(View.INVISIBLE);
        } else {
            // The setup page restores the title matching registerType, then refreshes the country
            // text, which also strips a matching prefix.
            if (registerType == 0) {
                titleView.setText(getResources().getString(string.registration_phone_setup_title));
                verifyPhoneNoteArea.setVisibility(View.VISIBLE);
            } else {
                titleView.setText(getResources().getString(string.registration_login_btn));
                verifyPhoneNoteArea.setVisibility(View.INVISIBLE);
            }

            setupArea.setVisibility(View.VISIBLE);
            countryCodeArea.setVisibility(View.INVISIBLE);
            registrationArea.setVisibility(View.INVISIBLE);
            registrationWarning.setVisibility(View.GONE);

            showSelectedCountry();
        }
        page = newPage;
    }

    /**
     * @return true: Registered. false: Phone number is invalid/Network error.
     */
    private boolean checkPhoneRegistered(String countryCode, String phoneNumber) {
        // Blocking; runs on the worker thread started by a verify click. A null status code
        // returns false without a dialog, a non-200 code shows the server error dialog, and a 200
        // reply is parsed.
        boolean ret = false;
        List<RequestParam> paramList = new ArrayList<RequestParam>();

        paramList.add(new RequestParam("countryCode", countryCode));
        paramList.add(new RequestParam("phoneNumber", phoneNumber));

        Pair<String, String > reply = apiClient.callApi("user", "checkPhone", paramList);
        String statusCode = reply.first;
        if (statusCode != null) {
            if (statusCode.equals("200")) {
                ret = parseCheckPhoneResponse(reply.second);
                loginType = "Phone";
            }
            else {
                Log.d("RegistrationPhoneACT", "statusCode = " + statusCode);
                showStatusError(phoneNumber);
            }
        }
        return ret;
    }

    /**
     * Cancelling the previous timer keeps only one countdown ticking; SmsTimerTask runs at once
     * and then every 1000 ms.
     */
    private void startSmsTimer() {
        if (smsTimerView != null) {
            smsTimerView.setVisibility(View.VISIBLE);
        }
        if (smsTimer != null) {
            smsTimer.cancel();
        }
        smsTimer = new Timer();
        smsTimer.schedule(new SmsTimerTask(this), 0, 1000);
    }
    /**
     * Also run from onDestroy and before each code submission, so it must tolerate a missing timer
     * or view.
     */
    final void stopSmsTimer() {
        if (smsTimerView != null) {
            smsTimerView.setVisibility(View.INVISIBLE);
        }
        if (smsTimer != null) {
            smsTimer.cancel();
            smsTimer = null;
        }
    }
    /**
     * The timer starts before the request so the countdown shows immediately;
     * RegisterPhoneCallback receives the resend flag and the number to handle the async reply.
     */
    final void requestVerificationSms(final String countryCode, final String phoneNumber, final String regionCode, boolean resend) {
        startSmsTimer();
        if (resend) {
            CLUtility.showMessage((Activity)getHostActivity(), getString(string.resending));
        }
        List<RequestParam> paramList = new ArrayList<RequestParam>();
        paramList.add(new RequestParam("countryCode", countryCode));
        paramList.add(new RequestParam("phoneNumber", phoneNumber));
        paramList.add(new RequestParam("regionCode", regionCode));

        apiClient.callApiAsync("user", "registerPhone", paramList, new RegisterPhoneCallback(this, resend, countryCode, phoneNumber));
    }
    private void showSelectedCountry() {
        // Shows "<display name> (<code>)" for the selected region; an unknown region leaves the
        // field as it is.
        CountryCode info = countryCodes.get(regionCode);
        if (info != null) {
            String item = info.name + " (" + info.code + ")";
            countryCodeEditText.setText(item);
            stripTaiwanPrefix();
        }
    }

    private void loadCountryCodes() {
        // A missing asset or parser setup error returns early, leaving the map empty.
        countryCodes = new HashMap<String, CountryCode> ();
        AssetManager assetManager = getApplicationContext().getAssets();
        InputStream input;
        try {
            String path = "data/countriesCode.xml";
            input = assetManager.open(path);
        } catch (IOException e) {
            Log.e("RegistrationPhoneACT", Log.getStackTraceString(e));
            return;
        }
        XmlPullParser parser = Xml.newPullParser();
        try {
            // auto-detect the encoding from the stream
            parser.setInput(input, null);
            // With namespaces off, getName returns the raw tag name that is compared with
            // "country".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        } catch (XmlPullParserException e) {
            Log.e("RegistrationPhoneACT", Log.getStackTraceString(e));
            return;
        }
        parseCountryXml(parser);
    }

    /**
     * Walks the parser events and turns each "country" start tag into an entry; later duplicates
     * of an id replace earlier ones. A parse error ends the loop but keeps what was read so far.
     */
    private void parseCountryXml(XmlPullParser parser) {
        Locale currentLocale = Locale.getDefault();
        CountryCode info;
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String XmlVersion = parser.getName();
                        if (XmlVersion != null && XmlVersion.equals("country")) {
                            info = new CountryCode(this);
                            info.id = parser.getAttributeValue(null, "id");
                            info.code = parser.getAttributeValue(null, "code");
                            // Display name of the region id in the current locale, so "DE" shows
                            // as "Germany" in English and "Allemagne" in French.
                            info.name = new Locale("", info.id).getDisplayCountry(currentLocale);
                            countryCodes.put(info.id, info);
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            Log.e("RegistrationPhoneACT", Log.getStackTraceString(e));
        } catch (IOException e) {
            Log.e("RegistrationPhoneACT", Log.getStackTraceString(e));
        }
    }

    /**
     * Runs on the worker thread. Malformed JSON returns false after resetting
     * notifyAlreadyConnected. Missing countryCode or phoneNumber also returns false but still
     * reads the PIN fields. The server's countryCode and phoneNumber replace the typed values.
     */
    private boolean parseCheckPhoneResponse(String JSONstr) {
        boolean ret = false;
        JSONObject json;
        try {
            notifyAlreadyConnected = false;
            json = new JSONObject(JSONstr);
        } catch (JSONException e) {
            Log.e("RegistrationPhoneACT", "[UserRegister] Parse error. JSONstr=" + JSONstr);
            return false;
        }
        try {
            countryCode = json.getString("countryCode");
            phoneNumber = json.getString("phoneNumber");
            if (json.has("notifyAlreadyConnected")) {
                notifyAlreadyConnected = json.getBoolean("notifyAlreadyConnected");
            }
            Globals.getInstance().setRegisterCountryCode(countryCode);
            Globals.getInstance().setRegisterPhoneNumber(phoneNumber);
            Globals.getInstance().setRegisterRegionCode(registerRegion);
            ret = true;
        } catch (JSONException e) {
            Log.e("RegistrationPhoneACT", "[parseToken] 'countryCode' or 'phoneNumber' missing. JSONstr=" + JSONstr);
        }

        try {
            // Read as a pair: if "verifyPin" is present but "useTWServer" is missing,
            // needVerifyPin takes the new value and useTwServer keeps its old one.
            needVerifyPin = json.getBoolean("verifyPin");
            useTwServer = json.getBoolean("useTWServer");
        } catch (JSONException e) {
            Log.e("RegistrationPhoneACT", "[parseToken] 'verifyPin' or 'useTWServer' missing. JSONstr=" + JSONstr);
        }
        return ret;
    }

    /**
     * Null gives false; otherwise the whole string must match Patterns.PHONE.
     */
    public static final boolean isValidPhoneNumber(String phoneNumber) {
        if (phoneNumber == null)
            return false;
        return android.util.Patterns.PHONE.matcher(phoneNumber).matches();
    }
    final Activity getHostActivity() {
        return this;
    }
    private void setDialogWidth(Dialog dialog) {
        // Worked example: a 1440 px wide screen gives 930 × 1440 / 1080 = 1240 px.
        final DisplayMetrics dm = new DisplayMetrics();
        getHostActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Scale the dialog width to 930px per 1080px of screen width.
        int dialogWidth = (int)(930 * (dm.widthPixels / 1080.0f));
        android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = dialogWidth;
    }
    /**
     * Reuses an existing receiver instance and listens for the SMS_RECEIVED broadcast action.
     */
    private void registerSmsReceiver() {
        if (smsReceiver == null) {
            smsReceiver = new SmsReceiver(this);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(smsReceiver, filter);
    }
    private void unregisterSmsReceiver() {
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
        }
    }
    /**
     * The countdown stops first. Code, country code and number must all be non-empty; the loading
     * view is shown on each accepted submission, but isVerifying lets only one VerifyTask run at a
     * time.
     */
    final void submitVerificationCode() {
        stopSmsTimer();
        final String verificationCode = verificationCodeEditText.getText().toString();
        if (verificationCode != null && !verificationCode.isEmpty()
                && countryCode != null && !countryCode.isEmpty()
                && phoneNumber != null && !phoneNumber.isEmpty()) {
            setRegisterStatus(RegisterStatus.START_VERIFY_PHONE);
            loadingView.setVisibility(View.VISIBLE);
            if (!isVerifying) {
                isVerifying = true;
                verifyTask = new VerifyTask(this, verificationCode);
                verifyTask.execute();
            }
        }
        else {
            Log.d("RegistrationPhoneACT", "verificationCode or Country or PhoneNumber is empty!!! ");
        }
    }
    /**
     * A null id goes to the failure path. With useTWServer the account token goes to user.register
     * asynchronously; otherwise the account is stored locally using the useTwServer field from
     * checkPhone, not this argument, and registration finishes with the id as token.
     */
    final void completeRegistration(String id, String source, boolean useTWServer) {
        Log.d("RegistrationPhoneACT", "[CLRegister] Start.");
        if (id == null) {
            Log.e("RegistrationPhoneACT", "[CLRegister] id is null");
            finishRegistrationWith(null);
        } else if (useTWServer) {
            List<RequestParam> paramList = new ArrayList<RequestParam>();
            paramList.add(new RequestParam("accountToken", id));
            paramList.add(new RequestParam("accountSource", source));
            registerCallback = new RegisterCallback(this, useTWServer);
            Log.d("RegistrationPhoneACT", "user.register calling");
            apiClient.callApiAsync("user", "register", paramList, registerCallback);
        } else {
            Globals.getInstance().setLoginAccount(id, source, this.useTwServer);
            finishRegistrationWith(id);
        }
    }
    /**
     * Always passes false, so success leads to RegAboutMeActivity rather than the home screen.
     */
    final void finishRegistrationWith(final String CLtoken) {
        onRegisterSuccess(CLtoken, false);
    }
    final void onRegisterSuccess(final String CLtoken, final boolean useTWServer) {
        // A non-null token marks REGISTER, saves the token, fetches user info only for the TW
        // server, and navigates. A null token shows the alert on the UI thread, dismisses progress
        // and shows the server error message.
        if (CLtoken != null) {
            setRegisterStatus(RegisterStatus.REGISTER);
            saveToken(CLtoken);
            if (useTWServer) {
                saveUserInfo(this, apiClient, CLtoken);
            }
            navigateAfterRegister(useTWServer);
        } else {
            Log.e("RegistrationPhoneACT", "[CLRegister] Fail.");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fm = getFragmentManager();
                    DialogFragment alertDialog = null;
                    alertDialog = AlertDialogFragment.newInstance(null, getString(com.torletro.U.R.string.registration_server_error), getString(com.torletro.U.R.string.login_label));
                    alertDialog.show(fm, "fragment_alert_dialog_confirm");
                }
            });
            if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            CLUtility.showMessage(getHostActivity(), getString(com.torletro.U.R.string.error_server_response));
        }
    }
    /**
     * Keeps the server's token with the registration time and the token's expiry. The end of
     * sign-up here and in RegAboutMeActivity.
     */
    static void saveToken(String CLtoken) {
        Globals.getInstance().setRegisterTime(new Date().getTime());
        // Set accessToken expire time to 3 weeks
        Globals.getInstance().setAccessTokenExpireTime(System.currentTimeMillis() + 3 * 7 * 24 * 60 * 60 * 1000L);
        // The old token must be read and replaced in ApiClient before setAccessToken overwrites
        // it.
        if (Globals.getInstance().hasPendingTokenUpdate()) {
            String oldToken = Globals.getInstance().getAccessToken();
            ApiClient.replaceToken( oldToken,  CLtoken);
            Globals.getInstance().setPendingTokenUpdate(false);
        }
        Globals.getInstance().setAccessToken(CLtoken);
        Log.d("RegistrationPhoneACT", "[CLRegister] Success. CLtoken=" + CLtoken);
    }

    /**
     * Keeps the user's info from the server (user.userInfo) and logs into chat with it; no info,
     * no chat login. Runs off the main thread.
     */
    static void saveUserInfo(Context context, ApiClient apiClient, String CLtoken) {
        UserInfo userInfo = apiClient.getUserInfo();
        // Called even when userInfo is null; only the Globals fields and the chat login depend on
        // it being non-null.
        CLUtility.saveUserInfo(context, userInfo);
        if (userInfo != null) {
            String id = userInfo.userId;
            Globals.getInstance().setUserId(id);
            String temp_id = userInfo.tempId;
            Globals.getInstance().setTempId(temp_id);
            String domain = userInfo.domain;
            Globals.getInstance().setDomain(domain);
            Log.d("RegistrationPhoneACT", "XMPP authenticate start");
            ChatConnectionManager.getInstance().authenticate(temp_id, CLtoken, false, null);
            Log.d("RegistrationPhoneACT", "XMPP authenticate end");
        }
    }

    /**
     * Starts the user session and opens the home in place of the sign-up screens.
     */
    static void openHome(Context context) {
        Globals.getInstance().initUserSession();
        Globals.getInstance().loadUserData();
        Intent intent = new Intent(context.getApplicationContext(), ULauncherActivity.class);
        // NEW_TASK is needed because an application context starts the activity, and CLEAR_TASK
        // removes the sign-up screens from the back stack.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * The TW server path opens home, other paths open RegAboutMeActivity; either way the progress
     * dialog is closed and this activity finishes so back does not return here.
     */
    private void navigateAfterRegister(final boolean useTWServer) {
        Intent intent;
        if (useTWServer) {
            openHome(this);
        } else {
            intent = new Intent(getHostActivity(), RegAboutMeActivity.class);
            startActivity(intent);
        }
        if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        finish();
    }


    /**
     * Returns null for malformed JSON or a missing "token" field; {"token":"abc"} gives "abc".
     */
    static String parseTokenFromJson(String jsonStr) {
        JSONObject jsonObj = null;
        String token = null;
        try {
            jsonObj = new JSONObject(jsonStr);
        } catch (JSONException e) {
            Log.e("RegistrationPhoneACT", "[UserRegister] Parse error. JSONstr=" + jsonStr);
            return null;
        }
        try {
            token = jsonObj.getString("token");
        } catch (JSONException e) {
            Log.e("RegistrationPhoneACT", "[UserRegister] 'success' missing. JSONstr=" + jsonStr);
        }
        return token;
    }
    /**
     * Cannot be dismissed by back or by touching outside, so LoggedInOkClickListener on the OK
     * button decides what happens next.
     */
    final void showAlreadyLoggedInDialog() {
        final Dialog dialog = new Dialog(getHostActivity(), android.R.style.Theme_Holo_Light_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout.dialog_alert_is_loggedin);
        View btn = dialog.findViewById(com.torletro.U.R.id.ok);
        btn.setOnClickListener(new LoggedInOkClickListener(this, dialog));

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    /**
     * Shows the number as "+<country code> <number>", with cancel and confirm handlers and a
     * dismiss listener, and is shown only if the activity is not finishing.
     */
    final void showSendSmsDialog() {
        final Dialog dialog = AlertDialogFactory.createDialog(this);
        dialog.setContentView(layout.dialog_send_verification_sms);
        setDialogWidth(dialog);

        View btn = dialog.findViewById(id.cancel);
        btn.setOnClickListener(new CancelSmsClickListener(this, dialog));

        btn = dialog.findViewById(id.confirm);
        btn.setOnClickListener(new ConfirmSmsClickListener(this, dialog));

        dialog.setOnDismissListener(new SendSmsDismissListener(this));

        TextView numberView = (TextView) dialog.findViewById(id.phonenumber);
        numberView.setText("+" + countryCode + " " + phoneNumber);
        if (!isFinishing()) {
            dialog.show();
        }
    }
    /**
     * True whenever the SMS permission is not yet granted.
     */
    final boolean needsSmsPermission() {
        if (!PermissionManager.hasPermission(Permission.SMS, this)) {
            return true;
        }
        return false;
    }
    /**
     * SmsPermissionCallback receives the user's answer.
     */
    final void requestSmsPermission() {
        PermissionManager.requestPermission(Permission.SMS, new SmsPermissionCallback(this), getHostActivity());
    }
    private boolean isRegisteredLocally() {
        // A stored registered user id of 0 means no local registration.
        return Globals.getInstance().getRegisteredUserId() != 0;
    }
    /**
     * With a local registration, Phone shows the already-logged-in dialog or the send-SMS dialog
     * depending on notifyAlreadyConnected, Facebook or Google complete registration with the
     * helper's token, and other types reset both helpers. Without one, Phone re-enables verify;
     * other types reset the helpers only if resetPending, clearing the flag.
     */
    private void resumeLoginFlow() {
        if (isRegisteredLocally()) {
            if (this.loginType.equals("Phone")) {
                if (notifyAlreadyConnected) {
                    showAlreadyLoggedInDialog();
                } else {
                    showSendSmsDialog();
                }
            }
            else if (this.loginType.equals("Facebook")) {
                completeRegistration(fbLoginHelper.getAccountToken(), "Facebook", loginFlag);
            }
            else if (this.loginType.equals("Google")) {
                completeRegistration(googleLoginHelper.getAccountToken(), "Google", loginFlag);
            }
            else if (this.loginType.equals("Phone")) {
                verifyButton.setEnabled(true);
            }
            else {
                resetFacebook();
                resetGoogle();
            }
        }
        else {
            if (this.loginType.equals("Phone")) {
                verifyButton.setEnabled(true);
            }
            else {
                if (resetPending) {
                    resetPending = false;
                    resetFacebook();
                    resetGoogle();
                }
            }
        }
    }

}

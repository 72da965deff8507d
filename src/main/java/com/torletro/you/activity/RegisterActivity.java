package com.torletro.you.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torletro.U.R;
import com.torletro.you.BaseActivity;

/**
 * Where Back on sign-up's first page leads: sign up or log in, each by phone
 * (RegistrationPhoneActivity with its registerType: 0 sign up, 1 log in).
 */
public class RegisterActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // 0 and 1 are the registerType values RegistrationPhoneActivity reads, for sign up and log
        // in.
        findViewById(R.id.RegisterSignUpBtn).setOnClickListener(new RegisterTypeClickListener(0));
        findViewById(R.id.RegisterLogInBtn).setOnClickListener(new RegisterTypeClickListener(1));
    }

    final class RegisterTypeClickListener implements View.OnClickListener {
        final int registerType;

        RegisterTypeClickListener(int registerType) {
            this.registerType = registerType;
        }

        @Override
        public void onClick(View v) {
            startActivity(new Intent(RegisterActivity.this, RegistrationPhoneActivity.class).putExtra("registerType", registerType));
            // This page finishes, so Back from the phone page does not return here.
            finish();
        }
    }
}

/*
 * Keeps the registration screen's country code and Verify button in step with the phone number
 * field, and acts only once each edit is done.
 */
package com.torletro.you.activity;

import android.text.Editable;
import android.text.TextWatcher;

/** Typing the number takes the selected region's calling code and enables Verify for a phone number. */
class PhoneNumberTextWatcher implements TextWatcher {
    final RegistrationPhoneActivity activity;

    PhoneNumberTextWatcher(RegistrationPhoneActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // A regionCode with no entry in countryCodes leaves the earlier countryCode in place
        // rather than clearing it.
        CountryCode info = activity.countryCodes.get(activity.regionCode);
        if (info != null) {
            activity.countryCode = info.code;
        }
        // The whole field text is checked after every edit, not just the changed part.
        activity.verifyButton.setEnabled(RegistrationPhoneActivity.isValidPhoneNumber(s.toString()));
    }
}

/*
 * Reads the messages carried by an SMS broadcast and puts the first code-like number it finds into
 * the registration screen's code field.
 */
package com.torletro.you.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Fills the code field from an incoming verification SMS: its first run of 4 or more digits. */
class SmsReceiver extends BroadcastReceiver {
    /**
     * Matches four or more digits in a row, so "Code 123456, valid 10 min" yields 123456, while
     * "10" is too short to match.
     */
    private static final Pattern CODE = Pattern.compile("\\d{4,}");

    final RegistrationPhoneActivity activity;

    SmsReceiver(RegistrationPhoneActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null) {
            return;
        }
        // Messages are scanned in order and the first match ends the scan; a null message or body
        // is read as empty text.
        for (SmsMessage message : messages) {
            String body = message == null ? null : message.getMessageBody();
            Matcher matcher = CODE.matcher(body == null ? "" : body);
            if (matcher.find()) {
                Log.d("RegistrationPhoneACT", "[SmsReceiver] code received");
                activity.verificationCodeEditText.setText(matcher.group());
                return;
            }
        }
    }
}

/*
 * Sends the country code, phone number and typed code in the background, then acts on the reply on
 * the UI thread. An account token from a "200" reply goes on to the activity's
 * completeRegistration; any other reply hides the loading view and shows the wrong-code warning.
 */
package com.torletro.you.activity;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.torletro.U.R;
import com.torletro.you.friends.RequestParam;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the SMS code with the server (user.verifyPhoneCode). The account token it answers is
 * registered with the same server (completeRegistration, source "Phone"); a refused code shows
 * the warning on the code page.
 */
class VerifyTask extends AsyncTask<Void, Void, Pair<String, String>> {
    final RegistrationPhoneActivity activity;
    final String code;

    VerifyTask(RegistrationPhoneActivity activity, String code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    protected Pair<String, String> doInBackground(Void... params) {
        // countryCode and phoneNumber are read from the activity when the task runs, so they are
        // the values current then, not when the task was built.
        List<RequestParam> paramList = new ArrayList<RequestParam>();
        paramList.add(new RequestParam("countryCode", activity.countryCode));
        paramList.add(new RequestParam("phoneNumber", activity.phoneNumber));
        paramList.add(new RequestParam("code", code));
        return activity.apiClient.callApi("user", "verifyPhoneCode", paramList);
    }

    @Override
    protected void onPostExecute(Pair<String, String> reply) {
        // isVerifying is cleared on every outcome, accepted or refused.
        activity.isVerifying = false;
        String accountToken = null;
        // A "200" reply with no "accountToken" string is logged and then handled like a refused
        // code.
        if ("200".equals(reply.first)) {
            try {
                accountToken = new JSONObject(reply.second).getString("accountToken");
            } catch (JSONException e) {
                Log.e("RegistrationPhoneACT", "[VerifyTask] 'accountToken' missing. JSONstr=" + reply.second);
            }
        }
        if (accountToken != null) {
            activity.completeRegistration(accountToken, "Phone", true);
        } else {
            Log.d("RegistrationPhoneACT", "[VerifyTask] statusCode=" + reply.first);
            activity.loadingView.setVisibility(View.GONE);
            activity.registrationWarning.setText(activity.getString(R.string.registration_phone_wrong_code));
            activity.registrationWarning.setVisibility(View.VISIBLE);
        }
    }
}

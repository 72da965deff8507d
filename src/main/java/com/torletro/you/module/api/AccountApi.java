/*
 * Sends the sign-up screens' e-mail account calls to the server's "account" module through an
 * ApiClient and hands each answer to a ResponseListener on the main thread. Each public call
 * passes alternating name and value strings to call(), which pairs them into RequestParams and
 * sends them asynchronously. Status "200" yields the raw body; any other status yields an error
 * name, taken from the body's "error" field or else the status itself. getErrorMessage maps that
 * name to a string for display.
 */
package com.torletro.you.module.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torletro.U.R;
import com.torletro.you.friends.ApiCallback;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.friends.RequestParam;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The e-mail account calls (module "account") of the sign-up screens. */
public class AccountApi {
    /**
     * One handler on the main looper, shared by every call, so listener callbacks always run on
     * the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** A held account token (else empty) gets the e-mail; without one the server makes a new account. */
    public static void registerEmail(ApiClient client, String accountToken, String email, ResponseListener<String> listener) {
        call(client, "registerEmail", listener, "accountToken", accountToken, "email", email);
    }

    public static void verifyEmailCode(ApiClient client, String accountToken, String code, ResponseListener<String> listener) {
        call(client, "verifyEmailCode", listener, "accountToken", accountToken, "code", code);
    }

    public static void resendVerificationCode(ApiClient client, String accountToken, ResponseListener<String> listener) {
        call(client, "resendVerificationCode", listener, "accountToken", accountToken);
    }

    /** The text to show for an error that a listener's onError received. */
    public static String getErrorMessage(Context context, String error) {
        return context.getString("InvalidCode".equals(error) ? R.string.account_error_invalid_code : R.string.account_error_server);
    }

    private static String errorName(String status, String body) {
        try {
            // A null body yields the status, and so does JSON without an "error" field. For
            // example, status "500" with body "{}" gives "500". A body that is not JSON falls to
            // the catch and also gives the status.
            return body == null ? status : new JSONObject(body).optString("error", status);
        } catch (JSONException e) {
            return status;
        }
    }

    private static void call(ApiClient client, String method, final ResponseListener<String> listener, String... nameValues) {
        List<RequestParam> params = new ArrayList<>();
        // nameValues must alternate name and value. With an odd count, the last name reads past
        // the end of the array and throws.
        for (int i = 0; i < nameValues.length; i += 2) {
            params.add(new RequestParam(nameValues[i], nameValues[i + 1]));
        }
        client.callApiAsync("account", method, params, new ApiCallback() {
            @Override
            public void onResponse(String module, String method, final String status, final String body) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if ("200".equals(status)) {
                            listener.onSuccess(body);
                        } else {
                            listener.onError(errorName(status, body));
                        }
                    }
                });
            }
        });
    }
}

package com.torletro.you.friends;

import com.android.volley.VolleyError;

/**
 * The answer to an asynchronous server call, delivered on ApiClient's worker thread. ApiClient
 * calls onResponse only; the other forms its implementers write are reached from it in turn:
 * onResult, onRegisterCallback, then onComplete(body) for status "200" or onFail otherwise.
 */
public interface ApiCallback {
    /**
     * @param status the HTTP status as a String ("200" on success), null when no answer came
     */
    default void onResponse(String module, String method, String status, String body) {
        // An implementer that overrides onResponse cuts off all the other forms.
        onResult(module, method, status, body);
    }

    default void onResult(String module, String method, String status, String body) {
        onRegisterCallback(module, method, status, body);
    }

    default void onRegisterCallback(String module, String method, String status, String body) {
        // A null status (no answer) goes to onFail too, e.g. "groupbulletin.getTopic status null";
        // a 404 gives "... status 404".
        if ("200".equals(status)) {
            onComplete(body);
        } else {
            onFail(new VolleyError(module + "." + method + " status " + status));
        }
    }

    default void onComplete(String response) {
    }

    default void onFail(VolleyError error) {
    }
}

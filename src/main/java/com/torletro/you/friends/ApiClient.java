package com.torletro.you.friends;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.torletro.U.R;
import com.torletro.you.FriendManager;
import com.torletro.you.Globals;
import com.torletro.you.utility.FriendJsonParser;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's server client. A call is an HTTP POST of form fields to &lt;base&gt;/&lt;module&gt;/&lt;method&gt;;
 * its answer is (status as a String, "200" on success, or null when no answer came; body). The
 * base is the setting {@link #BASE_URL_KEY}, by default R.string.server_base_url. Synchronous
 * calls answer a Pair; asynchronous ones run on this client's worker threads and answer there,
 * through ApiCallback.onResponse. The other names the screens use are the same two calls.
 */
public class ApiClient {
    private static final String TAG = "ApiClient";
    public static final String BASE_URL_KEY = "serverBaseUrl";
    /**
     * One thread shared by all clients, so token replacements run one at a time, in the order they
     * were asked.
     */
    private static final ExecutorService tokenExecutor = Executors.newSingleThreadExecutor();

    private final int threads;
    /**
     * volatile because cancel swaps the pool while worker threads compare against it.
     */
    private volatile ExecutorService executor;

    public ApiClient() {
        this(1);
    }

    public ApiClient(Context context) {
        this(1);
    }

    /** @param threads how many asynchronous calls run at once */
    public ApiClient(int threads) {
        // threads must be at least 1, or newFixedThreadPool throws IllegalArgumentException.
        // cancel makes its new pool with the same count.
        this.threads = threads;
        executor = Executors.newFixedThreadPool(threads);
    }

    public static String getBaseUrl() {
        // The setting is read on every call, so a changed base takes effect on the next call.
        return Globals.settings.getString(BASE_URL_KEY, Globals.getInstance().getString(R.string.server_base_url));
    }

    public Pair<String, String> callApi(String module, String method, List<? extends NameValuePair> params) {
        return callApi(module, method, params, null);
    }

    /** With a file, the fields go in the query and the file is the body (an upload). */
    public static Pair<String, String> callApi(String module, String method, List<? extends NameValuePair> params, File file) {
        String url = getBaseUrl() + "/" + module + "/" + method;
        HttpURLConnection connection = null;
        try {
            String form = encode(params);
            // For an upload the fields ride in the query string, because the body is the file.
            // Either way the URL looks like <base>/groupbulletin/getTopic.
            connection = (HttpURLConnection) new URL(file == null ? url : url + "?" + form).openConnection();
            // 15 s to connect and 60 s to read. Either timeout is an IOException and is answered
            // as (null, null).
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", file == null ? "application/x-www-form-urlencoded" : "application/octet-stream");
            try (OutputStream out = connection.getOutputStream()) {
                if (file == null) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                } else {
                    try (InputStream in = new FileInputStream(file)) {
                        copy(in, out);
                    }
                }
            }
            int status = connection.getResponseCode();
            // From status 400 up, the body is on the error stream, where getInputStream would
            // throw. The error stream can be null, leaving the body empty.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    copy(stream, body);
                }
            }
            return new Pair<>(String.valueOf(status), body.toString("UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, module + "." + method + " failed: " + e);
            return new Pair<>(null, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public Pair<String, String> sendRequest(String module, String method, List<? extends NameValuePair> params) {
        return callApi(module, method, params);
    }

    public Pair<String, String> requestSync(String module, String method, List<? extends NameValuePair> params) {
        return callApi(module, method, params);
    }

    public void callApiAsync(final String module, final String method, final List<? extends NameValuePair> params, final ApiCallback callback) {
        // The pool is read once, so the test below can tell whether cancel replaced it after this
        // call was queued. After shutdown, execute throws RejectedExecutionException.
        final ExecutorService owner = executor;
        owner.execute(new Runnable() {
            @Override
            public void run() {
                Pair<String, String> reply = callApi(module, method, params);
                // A call cancelled meanwhile answers no one.
                if (callback != null && owner == executor) {
                    // The callback runs on this client's worker thread, not the main thread.
                    callback.onResponse(module, method, reply.first, reply.second);
                }
            }
        });
    }

    public void send(String module, String method, List<? extends NameValuePair> params, ApiCallback callback) {
        callApiAsync(module, method, params, callback);
    }

    public void sendRequest(String module, String method, List<? extends NameValuePair> params, ApiCallback callback) {
        callApiAsync(module, method, params, callback);
    }

    public void request(String module, String method, List<? extends NameValuePair> params, ApiCallback callback) {
        callApiAsync(module, method, params, callback);
    }

    /** Drops the calls not answered yet: their callbacks are not called. */
    public void cancel() {
        // Queued calls never run. Running ones are interrupted, and if they still finish, the
        // owner test drops their answer. Later calls go to the fresh pool.
        executor.shutdownNow();
        executor = Executors.newFixedThreadPool(threads);
    }

    /** Lets the calls already made finish and answer, then stops the worker threads. */
    public void shutdown() {
        // The pool is not replaced, so any later asynchronous call on this client is rejected.
        executor.shutdown();
    }

    /** The user's token, then the name-value pairs, as a call's fields. */
    public static List<RequestParam> withToken(String... nameValues) {
        List<RequestParam> params = new ArrayList<>();
        params.add(new RequestParam("token", Globals.getInstance().getToken()));
        // nameValues must come in pairs; an odd count throws ArrayIndexOutOfBoundsException. E.g.
        // withToken("userId", "7") gives token, then userId=7.
        for (int i = 0; i < nameValues.length; i += 2) {
            params.add(new RequestParam(nameValues[i], nameValues[i + 1]));
        }
        return params;
    }

    /** The signed-in user (user.userInfo), or null. */
    public UserInfo getUserInfo() {
        // A non-200 answer, or a body without a "result" object, gives null.
        JSONObject result = result(callApi("user", "userInfo", withToken()));
        if (result == null) {
            return null;
        }
        UserInfo info = new UserInfo();
        info.userId = result.optString("userId");
        info.tempId = result.optString("tempId");
        info.domain = result.optString("domain");
        info.publicId = result.optString("publicId");
        info.name = result.optString("displayName");
        return info;
    }

    /** Another user (user.userInfo with userId), or null. */
    public Friend queryFriend(String userId) {
        Pair<String, String> reply = callApi("user", "userInfo", withToken("userId", userId));
        return "200".equals(reply.first) ? FriendJsonParser.toFriend(FriendJsonParser.parse(reply.second)) : null;
    }

    /** The user from the friend store, else fetched (queryFriend) and kept there; null when neither has it. */
    public Friend getFriend(String userId) {
        Friend friend = FriendManager.getInstance().getFriend(userId);
        if (friend == null) {
            friend = queryFriend(userId);
            FriendManager.getInstance().addFriend(friend);
        }
        return friend;
    }

    /** JSON {"supportsVoiceCall", "iceServers"} for calling the user, or null. */
    public String getCallInfo(long userId) {
        Pair<String, String> reply = callApi("user", "callInfo", withToken("userId", String.valueOf(userId)));
        return "200".equals(reply.first) ? reply.second : null;
    }

    /** Frees the sign-in account's e-mail, so another can be linked. */
    public boolean unlinkEmail(UserInfo userInfo) {
        List<RequestParam> params = Arrays.asList(new RequestParam("accountToken", Globals.getInstance().getAccountToken()));
        return "200".equals(callApi("account", "unlinkEmail", params).first);
    }

    public boolean updateOptionComment(long optionId, String comment) {
        // A null comment is left out of the form by encode, not sent empty.
        List<RequestParam> params = withToken("optionId", String.valueOf(optionId), "comment", comment);
        return "200".equals(callApi("groupbulletin", "updateOptionComment", params).first);
    }

    /** Revokes the old token in favour of the new one, in the background. */
    public static void replaceToken(final String oldToken, final String newToken) {
        // The call returns before the request is made. The outcome is only logged.
        tokenExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<RequestParam> params = Arrays.asList(new RequestParam("token", oldToken), new RequestParam("newToken", newToken));
                Pair<String, String> reply = callApi("user", "replaceToken", params, null);
                Log.d(TAG, "replaceToken status=" + reply.first);
            }
        });
    }

    /** The "result" object of a 200 answer, else null. */
    static JSONObject result(Pair<String, String> reply) {
        if (!"200".equals(reply.first)) {
            return null;
        }
        try {
            return new JSONObject(reply.second).getJSONObject("result");
        } catch (JSONException e) {
            Log.e(TAG, "no result in " + reply.second);
            return null;
        }
    }

    private static String encode(List<? extends NameValuePair> params) throws IOException {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (NameValuePair param : params) {
                // Fields with a null value are left out. E.g. a="x y", b=null, c="1" gives
                // "a=x+y&c=1".
                if (param.getValue() != null) {
                    form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getName(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
            }
        }
        return form.toString();
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Stops at end of stream (-1). read returns 0 only for an empty buffer, which this one is
        // not.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}

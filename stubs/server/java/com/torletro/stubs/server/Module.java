package com.torletro.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** Part of the server stand-in: the calls of one module (the first path segment). */
public interface Module {
    Reply call(Call call) throws Exception;

    /** One request: its method name (second path segment), fields and body. */
    final class Call {
        public final Server server;
        public final String verb;
        public final String method;
        public final Map<String, String> params;
        public final byte[] body;

        Call(Server server, String verb, String method, Map<String, String> params, byte[] body) {
            this.server = server;
            this.verb = verb;
            this.method = method;
            this.params = params;
            this.body = body;
        }

        /** A field that must be present and not empty, else 400. */
        public String need(String name) throws Failure {
            String value = params.get(name);
            if (value == null || value.isEmpty()) {
                throw new Failure(400, "Missing " + name);
            }
            return value;
        }

        /** The user the "token" field belongs to, else 401. */
        public State.User user() throws Failure {
            State.User user = server.state.tokens.get(need("token"));
            if (user == null) {
                throw new Failure(401, "InvalidToken");
            }
            return user;
        }
    }

    final class Reply {
        public final int status;
        public final String type;
        public final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply ok(JSONObject json) {
            return new Reply(200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** {"result": value}, the wrapper the app's parsers unwrap. */
        public static Reply result(Object value) throws JSONException {
            return ok(new JSONObject().put("result", value));
        }

        /** A whole list on one page: {"totalSize", "results"}. */
        public static Reply list(List<JSONObject> items) throws JSONException {
            return ok(new JSONObject().put("totalSize", items.size()).put("results", new JSONArray(items)));
        }

        /** One page ("pageIndex" from 1, default 1; 20 a page) of a list: {"totalSize", "results"}. */
        public static Reply page(List<JSONObject> items, Call call) throws JSONException {
            String index = call.params.get("pageIndex");
            int from = Math.min(items.size(), (index == null ? 0 : Integer.parseInt(index) - 1) * 20);
            return ok(new JSONObject().put("totalSize", items.size())
                    .put("results", new JSONArray(items.subList(from, Math.min(items.size(), from + 20)))));
        }

        public static Reply error(int status, String error) {
            return new Reply(status, "application/json", ("{\"error\":" + JSONObject.quote(error) + "}").getBytes(StandardCharsets.UTF_8));
        }

        public static Reply file(byte[] data) {
            return new Reply(200, "application/octet-stream", data);
        }
    }

    /** Ends a call with an HTTP status other than 200 and {"error": message}. */
    final class Failure extends Exception {
        public final int status;

        public Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}

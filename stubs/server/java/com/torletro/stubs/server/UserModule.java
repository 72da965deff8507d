package com.torletro.stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

/** Server stand-in, module "user": phone sign-up, registration, tokens, profiles and public ids, call info. */
class UserModule implements Module {
    @Override
    public Reply call(Call call) throws Exception {
        Server server = call.server;
        State state = server.state;
        switch (call.method) {
            case "checkPhone": {
                String countryCode = digits(call.need("countryCode"));
                String phoneNumber = phone(call);
                return Reply.ok(new JSONObject().put("countryCode", countryCode).put("phoneNumber", phoneNumber)
                        .put("notifyAlreadyConnected", state.phones.containsKey(countryCode + " " + phoneNumber))
                        .put("verifyPin", true).put("useTWServer", true));
            }
            case "registerPhone": {
                String address = digits(call.need("countryCode")) + " " + phone(call);
                String code = State.code();
                state.phoneCodes.put(address, code);
                state.outbox.add(new String[] {address, code});
                System.out.println("[server stand-in] SMS to +" + address + ": code " + code);
                return Reply.ok(new JSONObject());
            }
            case "verifyPhoneCode": {
                String address = digits(call.need("countryCode")) + " " + phone(call);
                if (!call.need("code").equals(state.phoneCodes.get(address))) {
                    throw new Failure(403, "InvalidCode");
                }
                state.phoneCodes.remove(address);
                State.Account account = state.phones.get(address);
                if (account == null) {
                    account = newAccount(state, "Phone");
                    account.phone = address;
                    state.phones.put(address, account);
                }
                return Reply.ok(new JSONObject().put("accountToken", account.accountToken));
            }
            case "register": {
                String accountToken = call.need("accountToken");
                String source = call.need("accountSource");
                State.Account account = state.accounts.get(accountToken);
                if (account == null && (source.equals("Facebook") || source.equals("Google"))) {
                    account = new State.Account();
                    account.accountToken = accountToken;
                    account.source = source;
                    state.accounts.put(accountToken, account);
                }
                if (account == null) {
                    throw new Failure(401, "InvalidAccountToken");
                }
                String token = State.randomString(24);
                State.User user = account.user;
                if (user == null) {
                    user = new State.User();
                    user.userId = state.newId();
                    user.tempId = "u" + State.randomString(9);
                    user.account = account;
                    account.user = user;
                    state.users.put(user.userId, user);
                    server.relay.createAccount(user.tempId, token);
                } else {
                    server.relay.changePassword(user.tempId, user.token, token);
                }
                user.token = token;
                state.tokens.put(token, user);
                return Reply.ok(new JSONObject().put("token", token));
            }
            case "userInfo": {
                State.User self = call.user();
                String userId = call.params.get("userId");
                if (userId == null || userId.equals(self.userId)) {
                    State.Account account = self.account;
                    return Reply.result(self.toJson().put("tempId", self.tempId).put("domain", server.relay.domain)
                            .put("email", account.email).put("emailVerified", account.emailVerified));
                }
                State.User other = state.users.get(userId);
                if (other == null) {
                    throw new Failure(404, "NoSuchUser");
                }
                return Reply.result(other.toJson());
            }
            case "replaceToken": {
                State.User user = call.user();
                State.User next = state.tokens.get(call.need("newToken"));
                if (next != user) {
                    throw new Failure(403, "OtherUser");
                }
                state.tokens.remove(call.params.get("token"));
                return Reply.ok(new JSONObject());
            }
            case "updatePublicId": {
                State.User user = call.user();
                String publicId = call.need("publicId");
                for (State.User other : state.users.values()) {
                    if (other != user && publicId.equals(other.publicId)) {
                        throw new Failure(409, "PublicIdTaken");
                    }
                }
                user.publicId = publicId;
                return Reply.ok(new JSONObject());
            }
            case "callInfo": {
                call.user();
                return Reply.ok(new JSONObject().put("supportsVoiceCall", state.users.containsKey(call.need("userId")))
                        .put("iceServers", new JSONArray()));
            }
            default:
                throw new Failure(404, "NoSuchCall");
        }
    }

    static State.Account newAccount(State state, String source) {
        State.Account account = new State.Account();
        account.accountToken = State.randomString(20);
        account.source = source;
        state.accounts.put(account.accountToken, account);
        return account;
    }

    private static String digits(String text) {
        return text.replaceAll("[^0-9]", "");
    }

    /** The number as digits without a leading trunk 0; 400 when nothing is left. */
    private static String phone(Call call) throws Failure {
        String phone = digits(call.need("phoneNumber")).replaceFirst("^0+", "");
        if (phone.isEmpty()) {
            throw new Failure(400, "InvalidPhoneNumber");
        }
        return phone;
    }
}

package com.torletro.stubs.server;

import org.json.JSONObject;

/** Server stand-in, module "account": e-mail sign-up accounts and their verification codes. */
class AccountModule implements Module {
    @Override
    public Reply call(Call call) throws Exception {
        Server server = call.server;
        State state = server.state;
        if (call.method.equals("registerEmail")) { // to the account of a known accountToken, else a new one
            State.Account account = state.accounts.get(call.params.get("accountToken"));
            account = account != null ? account : UserModule.newAccount(state, "Email");
            account.email = call.need("email");
            mail(state, account);
            return Reply.ok(new JSONObject().put("accountToken", account.accountToken));
        }
        State.Account account = state.accounts.get(call.need("accountToken"));
        if (account == null || account.email == null) {
            throw new Failure(404, "NoSuchEmail");
        }
        switch (call.method) {
            case "verifyEmailCode":
                if (!call.need("code").equals(account.emailCode)) {
                    throw new Failure(400, "InvalidCode");
                }
                account.emailVerified = true;
                return Reply.ok(new JSONObject().put("email", account.email).put("emailVerified", true));
            case "resendVerificationCode":
                mail(state, account);
                return Reply.ok(new JSONObject().put("email", account.email));
            case "unlinkEmail":
                account.email = null;
                account.emailVerified = false;
                return Reply.ok(new JSONObject());
            default:
                throw new Failure(404, "NoSuchCall");
        }
    }

    /** "Sends" a new code: kept in the outbox and printed. */
    private static void mail(State state, State.Account account) {
        account.emailCode = State.code();
        state.outbox.add(new String[] {account.email, account.emailCode});
        System.out.println("[server stand-in] e-mail to " + account.email + ": code " + account.emailCode);
    }
}

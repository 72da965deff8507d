package com.torletro.you.module.bind;

/** The end of binding another sign-in account to the user's: bound, failed, or left by the user. */
public interface AccountBindCallback {
    void onSuccess();

    /**
     * Binding failed; reason says why.
     */
    void onFail(String reason);

    void onCancel();
}

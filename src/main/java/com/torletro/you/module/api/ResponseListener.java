package com.torletro.you.module.api;

/** The answer to an AccountApi call, delivered on the main thread. */
public interface ResponseListener<T> {
    /**
     * The server's answer, typed as the call's T.
     */
    void onSuccess(T response);

    /** @param error the server's error name, or its status when it gave none */
    void onError(String error);
}

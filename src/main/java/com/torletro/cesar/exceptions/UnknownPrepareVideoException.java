package com.torletro.cesar.exceptions;

/**
 * Thrown when preparing the production's video failed; carries the cause.
 */
public class UnknownPrepareVideoException extends RuntimeException {
    /**
     * The message becomes the cause's toString(), or null for a null cause.
     */
    public UnknownPrepareVideoException(Throwable cause) {
        super(cause);
    }
}

package com.torletro.you.transcode.mediacodec;

/**
 * A failure of a {@link Transcoder} step, carrying the status the run ends with.
 */
public class Transcoder$MyRuntimeException extends RuntimeException {
    private final Transcoder$TRANSCODER_STATUS mStatus;

    /**
     * The transcoder argument is not kept; only the message and the status reach the exception.
     */
    public Transcoder$MyRuntimeException(Transcoder transcoder, String message, Transcoder$TRANSCODER_STATUS status) {
        super(message);
        mStatus = status;
    }

    public Transcoder$MyRuntimeException(Transcoder transcoder, String message, Transcoder$TRANSCODER_STATUS status,
            Throwable cause) {
        super(message, cause);
        mStatus = status;
    }

    /**
     * The status the failed run ends with. It is set once at construction and never changes.
     */
    public Transcoder$TRANSCODER_STATUS getStatus() {
        return mStatus;
    }
}

package com.belrivia.atom.sdk.network;

/**
 * Why a file upload failed: a bad local file, a bad upload URL, or any other error.
 */
public class AtomUploadError {

    /**
     * INVALID_LOCAL_URL is the bad local file, INVALID_URL the bad upload URL, ERROR anything
     * else.
     */
    public enum ErrorType {
        INVALID_URL,
        INVALID_LOCAL_URL,
        ERROR
    }

    private final ErrorType type;
    private final String message;

    public AtomUploadError(ErrorType type, String message) {
        this.type = type;
        this.message = message;
    }

    public ErrorType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}

package com.belrivia.atom.sdk;

/** A checked error of the SDK, carrying only its message. */
public class AtomException extends Exception {
    /**
     * Only the message is kept; no cause is chained to it.
     */
    public AtomException(String message) {
        super(message);
    }
}

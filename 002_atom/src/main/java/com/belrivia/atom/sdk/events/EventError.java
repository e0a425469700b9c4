package com.belrivia.atom.sdk.events;

/**
 * Checked exception carrying a numeric code; unknown codes get a generic message.
 */
public class EventError extends Exception {
    /** The event value is not a Boolean, Float, Double, Integer or String. */
    public static final int UNSUPPORTED_VALUE_TYPE = 1;

    private final int code;

    public EventError(int code) {
        super(getMessageForCode(code));
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    private static String getMessageForCode(int code) {
        switch (code) {
            case UNSUPPORTED_VALUE_TYPE:
                return "Unsupported value type";
            default:
                return "Unknown error";
        }
    }
}

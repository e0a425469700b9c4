/*
 * Holds an integer status, status text, body and error string, each set once in the constructor
 * and never changed.
 */
package com.belrivia.atom.sdk.models;

public class RawResponse {
    public final int status;
    public final String statusText;
    public final String body;
    public final String error;

    public RawResponse(int status, String statusText, String body, String error) {
        this.status = status;
        this.statusText = statusText;
        this.body = body;
        this.error = error;
    }
}

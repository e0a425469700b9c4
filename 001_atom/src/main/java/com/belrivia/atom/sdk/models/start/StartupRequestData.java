package com.belrivia.atom.sdk.models.start;

/**
 * A startup request: api key and SSID (sent in the query) and the startup body.
 */
public class StartupRequestData {

    private final String apiKey;
    private final String sSID;
    private final SessionStartupData sessionStartup;

    /**
     * Nothing here checks for null; build() accepts unset fields, so apiKey, sSID and the body may
     * each be null.
     */
    StartupRequestData(String apiKey, String sSID, SessionStartupData sessionStartup) {
        this.apiKey = apiKey;
        this.sSID = sSID;
        this.sessionStartup = sessionStartup;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String apiKey() {
        return apiKey;
    }

    public String sSID() {
        return sSID;
    }

    public SessionStartupData sessionStartup() {
        return sessionStartup;
    }

    public static class Builder {
        private String apiKey;
        private String sSID;
        private SessionStartupData sessionStartup;

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setSSID(String sSID) {
            this.sSID = sSID;
            return this;
        }

        public Builder setSessionStartup(SessionStartupData sessionStartup) {
            this.sessionStartup = sessionStartup;
            return this;
        }

        /**
         * Fields left unset stay null; callers that put the api key and SSID in the query receive
         * them unchecked.
         */
        public StartupRequestData build() {
            return new StartupRequestData(apiKey, sSID, sessionStartup);
        }
    }
}

/*
 * Relative endpoint paths that the service annotations resolve against each Retrofit base URL.
 */
package com.belrivia.atom.sdk.config;

public class RemoteApiConstants {
    public static final String CONFIG_API = "api/v3.1/atom/config";
    public static final String START_API = "start";
    public static final String IMPRESSION_API = "impressions";
}

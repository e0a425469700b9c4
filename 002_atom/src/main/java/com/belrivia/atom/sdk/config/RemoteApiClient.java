/*
 * Lazily builds and caches one Retrofit instance per backend, each with a Gson converter, and one
 * service proxy created from each, so all callers of the two public getters share the same
 * objects. The config and analytics services use different base URLs. The first call to a service
 * getter also triggers that Retrofit build.
 */
package com.belrivia.atom.sdk.config;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RemoteApiClient {

    /**
     * Null until the first getter call; once set, each instance is reused for every later call.
     */
    private static Retrofit retrofitConfig = null;
    private static Retrofit retrofitAnalytics = null;

    private static ConfigAPIService configAPIService;
    private static AnalyticsAPIService analyticsAPIService;

    private static Retrofit getRetrofitForConfig() {
        if (retrofitConfig == null) {
            retrofitConfig = new Retrofit.Builder()
                    .baseUrl("https://configuration.sdk-service.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofitConfig;
    }


    private static Retrofit getRetrofitForAnalytics() {
        if (retrofitAnalytics == null) {
            retrofitAnalytics = new Retrofit.Builder()
                    .baseUrl("https://analytics.sdk-service.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofitAnalytics;
    }

    public static ConfigAPIService getConfigAPIService() {
        if (configAPIService == null) {
            configAPIService = getRetrofitForConfig().create(ConfigAPIService.class);
        }
        return configAPIService;
    }

    public static AnalyticsAPIService getAnalyticsAPIService() {
        if (analyticsAPIService == null) {
            analyticsAPIService = getRetrofitForAnalytics().create(AnalyticsAPIService.class);
        }
        return analyticsAPIService;
    }
}

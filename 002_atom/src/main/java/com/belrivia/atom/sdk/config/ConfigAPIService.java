/*
 * Retrofit declarations for the configuration backend: a GET whose JSON Gson parses into
 * AtomConfiguration, sent with apikey, date and ssid query parameters, and a POST carrying ad
 * impression parameters.
 */
package com.belrivia.atom.sdk.config;

import com.belrivia.atom.sdk.models.AtomAdParameters;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ConfigAPIService {
    @GET(RemoteApiConstants.CONFIG_API)
    Call<AtomConfiguration> getConfiguration(@Query("apikey") String apiKey, @Query("date") String lastUpdate, @Query("ssid") String ssid);

    @POST(RemoteApiConstants.IMPRESSION_API)
    Call<Void> sendImpressionsData(@Body AtomAdParameters atomAdParameters);
}

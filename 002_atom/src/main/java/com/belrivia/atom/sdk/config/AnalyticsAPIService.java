/*
 * Retrofit declaration of the analytics endpoint: POSTs startup data as a JSON body, with apikey
 * and ssid as query parameters, returning a HistoryResponse.
 */
package com.belrivia.atom.sdk.config;

import com.belrivia.atom.sdk.models.StartupData;
import com.belrivia.atom.sdk.response.HistoryResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AnalyticsAPIService {
    @POST(RemoteApiConstants.START_API)
    Call<HistoryResponse> sendStartupData(@Query("apikey") String apiKey, @Query("ssid") String ssid, @Body StartupData startupData);
}

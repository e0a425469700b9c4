/*
 * Static entry points that send each request asynchronously through the Retrofit services cached
 * in RemoteApiClient, then turn the outcome into listener calls, consumer booleans or log lines.
 * getConfiguration reports to an AtomConfigurationListener. sendStartupData reports success to a
 * Consumer and then copies the per-day averages returned by the server into local history through
 * AtomDB. sendImpressionsData only logs. No method blocks: all results arrive in enqueue
 * callbacks, and a null listener or consumer is skipped rather than causing a failure.
 */
package com.belrivia.atom.sdk.config;

import androidx.annotation.NonNull;

import com.belrivia.atom.sdk.AtomException;
import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.database.AtomDB;
import com.belrivia.atom.sdk.models.AtomAdParameters;
import com.belrivia.atom.sdk.models.HistoryAverages;
import com.belrivia.atom.sdk.models.StartupData;
import com.belrivia.atom.sdk.models.UserSession;
import com.belrivia.atom.sdk.response.HistoryResponse;
import com.belrivia.atom.sdk.utils.Consumer;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RemoteAPI {

    /**
     * One listener method fires per call: onConfigurationFetched with the body as is for any 2xx
     * status, or onConfigurationFetchFailed carrying the HTTP message for other statuses or the
     * throwable's message when the request itself fails.
     */
    public static void getConfiguration(String apiKey, String ssid, AtomConfiguration.AtomConfigurationListener configurationListener) {
        ConfigAPIService apiService = RemoteApiClient.getConfigAPIService();

        // The date query is always "0" here, so the request never carries the time of a previous
        // update.
        Call<AtomConfiguration> call = apiService.getConfiguration(apiKey, "0", ssid);
        call.enqueue(new Callback<AtomConfiguration>() {
            @Override
            public void onResponse(@NonNull Call<AtomConfiguration> call, @NonNull Response<AtomConfiguration> response) {
                if (response.isSuccessful()) {
                    AtomConfiguration configuration = response.body();
                    if (configurationListener != null) {
                        configurationListener.onConfigurationFetched(configuration);
                    }
                } else {
                    if (configurationListener != null) {
                        configurationListener.onConfigurationFetchFailed(new AtomException("Error fetching the configuration: " + response.message()));
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<AtomConfiguration> call, @NonNull Throwable t) {
                if (configurationListener != null) {
                    configurationListener.onConfigurationFetchFailed(new AtomException(t.getMessage()));
                }
            }
        });
    }

    /**
     * The consumer gets true only for a 2xx status with a non-null body, and false for any other
     * status or a transport failure. It is told before the history merge starts, so true does not
     * mean the local averages were updated.
     */
    public static void sendStartupData(String apiKey, String ssid, StartupData startupData, Consumer<Boolean> consumer) {
        AnalyticsAPIService apiService = RemoteApiClient.getAnalyticsAPIService();
        Call<HistoryResponse> call = apiService.sendStartupData(apiKey, ssid, startupData);
        call.enqueue(new Callback<HistoryResponse>() {
            @Override
            public void onResponse(@NonNull Call<HistoryResponse> call, @NonNull Response<HistoryResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    if (consumer != null) {
                        consumer.accept(true);
                    }
                    HistoryResponse historyResponse = response.body();
                    try {
                        AtomDB.getHistory(history -> {
                            List<UserSession> sessions = history.getUserSessions();
                            if (historyResponse != null && historyResponse.getAverages() != null) {
                                List<HistoryAverages> sessionAverages = historyResponse.getAverages().getSessions();
                                if (sessionAverages != null && !sessionAverages.isEmpty()) {
                                    // Averages are matched to stored sessions by position, not by
                                    // identifier: the outer list is indexed by a session's day
                                    // index and each inner list by its day-part index.
                                    for (UserSession session : sessions) {
                                        int dayIndex = session.getDayIndex();
                                        int dayPartIndex = session.getDayPartIndex();
                                        // Only sessions whose indices fall inside the server's
                                        // table are updated; for example, with 7 days of 4 parts
                                        // each, a session at day 2, part 1 takes
                                        // sessionAverages.get(2).getSessions().get(1), while a
                                        // session at part 4 is skipped.
                                        if (dayIndex < sessionAverages.size()
                                                && sessionAverages.size() > dayIndex
                                                && dayPartIndex < sessionAverages.get(dayIndex).getSessions().size()) {
                                            HistoryAverages average =
                                                    sessionAverages.get(dayIndex).getSessions().get(dayPartIndex);
                                            double timeAverage = average.getTimeAverage();
                                            double countAverage = average.getCountAverage();
                                            // A failed update for one session is logged, and the
                                            // loop moves on to the next session.
                                            try {
                                                AtomDB.updateHistory(dayIndex, dayPartIndex, timeAverage, countAverage);
                                            } catch (Exception exception) {
                                                AtomLogger.errorLog(RemoteAPI.class.getName(), "sendStartupData Could not update history averages: " + exception.getMessage());
                                            }
                                        }
                                    }
                                }
                            }
                            // Called once per successful response, after the loop, even when no
                            // averages were returned or none matched.
                            AtomDB.updateNotSyncedHistory();
                        });
                    } catch (AtomException e) {
                        // The consumer was already told true, so a failure to read history is
                        // only logged.
                        AtomLogger.errorLog(RemoteAPI.class.getName(), "sendStartupData Could not read history: " + e.getMessage());
                    }
                } else {
                    if (consumer != null) {
                        consumer.accept(false);
                    }
                    AtomLogger.errorLog(RemoteAPI.class.getName(), "sendStartupData Request failed with status code: " + response.code());
                }
            }

            @Override
            public void onFailure(@NonNull Call<HistoryResponse> call, @NonNull Throwable t) {
                if (consumer != null) {
                    consumer.accept(false);
                }
                AtomLogger.errorLog(RemoteAPI.class.getName(), "sendStartupData Request failed with status code: " + t.getMessage());
            }
        });
    }

    /**
     * Fire-and-forget: the caller gets no result, and every outcome only produces a log line.
     */
    public static void sendImpressionsData(AtomAdParameters atomAdParameters) {
        ConfigAPIService apiService = RemoteApiClient.getConfigAPIService();
        Call<Void> call = apiService.sendImpressionsData(atomAdParameters);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                if (response.isSuccessful()) {
                    // Only status 204 is logged as success; any other 2xx status, such as 200, is
                    // logged as an error, the same as a non-2xx status.
                    if (response.code() == 204) {
                        AtomLogger.infoLog(RemoteAPI.class.getName(), "sendImpressionsData Impressions event data sent successfully");
                    } else {
                        AtomLogger.errorLog(RemoteAPI.class.getName(), "sendImpressionsData Error during sending impressions event data to the back-end (" + response.code() + ")");
                    }
                } else {
                    AtomLogger.errorLog(RemoteAPI.class.getName(), "sendImpressionsData Error during sending impressions event data to the back-end (" + response.code() + ")");
                }
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                AtomLogger.errorLog(RemoteAPI.class.getName(), "sendImpressionsData Error during sending impressions event data to the back-end (" + t.getMessage() + ")");
            }
        });
    }
}

/*
 * Runs configuration fetches, startup-data uploads and impression reports on a background thread
 * through one remote source fixed at construction. Configuration and startup outcomes reach their
 * listeners on the UI thread via Threads.runOnUi. The impression result is handed to its consumer
 * on the background thread itself. After a startup upload succeeds, the server's per-day, per-part
 * averages are written into the locally stored history through AtomDB, and unsynced history is
 * updated afterwards.
 */
package com.belrivia.atom.sdk.network.repository;

import com.belrivia.atom.sdk.AtomException;
import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.database.AtomDB;
import com.belrivia.atom.sdk.models.AtomAdParameters;
import com.belrivia.atom.sdk.models.HistoryAverages;
import com.belrivia.atom.sdk.models.UserSessionData;
import com.belrivia.atom.sdk.models.config.ConfigRequest;
import com.belrivia.atom.sdk.models.config.Configuration;
import com.belrivia.atom.sdk.models.start.StartupRequestData;
import com.belrivia.atom.sdk.network.remotesource.AtomRemoteSource;
import com.belrivia.atom.sdk.response.HistoryResponse;
import com.belrivia.atom.sdk.utils.Threads;
import com.belrivia.atom.sdk.utils.fi.AtomConsumer;

import java.io.IOException;
import java.util.List;

public class AtomRepository {

    /**
     * Shared by all three requests; when it is null, loadConfiguration and sendStartupData return
     * without calling their listeners, so the caller gets no callback.
     */
    public final AtomRemoteSource mVerveRemoteSource;

    public AtomRepository(AtomRemoteSource verveRemoteSource) {
        this.mVerveRemoteSource = verveRemoteSource;
    }

    /**
     * A null configuration is reported as "Invalid Response" and an IOException as "Request
     * Failed", both through onConfigurationFetchFailed on the UI thread; only IOException is
     * caught here.
     */
    public void loadConfiguration(ConfigRequest.Builder builder, AtomRepositoryListener listener) {
        Threads.runOnBackgroundThread(() -> {
            try {
                if (mVerveRemoteSource == null) {
                    return;
                }

                final Configuration configuration = mVerveRemoteSource.loadConfiguration(builder);

                if (configuration == null) {
                    Threads.runOnUi(() -> listener.onConfigurationFetchFailed(new AtomException("Invalid Response")));
                } else {
                    Threads.runOnUi(() -> listener.onConfigurationFetched(configuration));
                }
            } catch (IOException e) {
                AtomLogger.errorLog(AtomRepository.class.getSimpleName(), "Error during AtomDB initialisation. Error: " + e.getMessage());
                Threads.runOnUi(() -> listener.onConfigurationFetchFailed(new AtomException("Request Failed")));
            }
        });
    }

    /**
     * Success is reported as soon as a non-null response arrives, before local history is touched,
     * so a later history failure is only logged and never reaches the listener; an exception from
     * the upload itself becomes "Task Failed" plus its message.
     */
    public void sendStartupData(StartupRequestData startupRequestData, AtomStartupAPIListener startupAPIListener) {
        Threads.runOnBackgroundThread(() -> {
            try {
                if (mVerveRemoteSource == null) {
                    return;
                }

                HistoryResponse historyResponse = mVerveRemoteSource.sendStartupData(startupRequestData);

                if (historyResponse == null) {
                    AtomLogger.errorLog(AtomRepository.class.getName(), "Could not send startup data. Error: Response is empty");
                    Threads.runOnUi(() -> startupAPIListener.onStartupSentFailed("Invalid Response"));
                } else {
                    //Notify UI that startup data was sent
                    Threads.runOnUi(() -> startupAPIListener.onStartupDataSent(Boolean.TRUE));

                    //Update History.
                    try {
                        //Fetch new History
                        AtomDB.getHistory(history -> {
                            // A null history skips both the averages update and
                            // updateNotSyncedHistory.
                            if (history != null) {
                                //User sessions from the stored history
                                List<UserSessionData> newUserSession = history.getUserSessions();
                                List<HistoryAverages> historyAverages;

                                //Update History for all user sessions
                                if (historyResponse.getAverages() != null &&
                                        ((historyAverages = historyResponse.getAverages().getSessions()) != null) &&
                                        !historyAverages.isEmpty()) {
                                    // Each stored session is looked up by day index, then day-part
                                    // index; e.g. dayIndex 2, dayPartIndex 1 reads the second part
                                    // of the third day, but only if the response has at least
                                    // three days and that day has at least two parts, otherwise
                                    // the session is left as stored.
                                    for (UserSessionData userSessionData : newUserSession) {
                                        int dayIndex = userSessionData.getDayIndex();
                                        int dayPartIndex = userSessionData.getDayPartIndex();

                                        if (dayIndex < historyAverages.size() && historyAverages.size() > dayIndex &&
                                                dayPartIndex < historyAverages.get(dayIndex).getSessions().size()) {

                                            HistoryAverages historyAvg = historyAverages.get(dayIndex).getSessions().get(dayPartIndex);
                                            double timeAvg = historyAvg.getTimeAverage();
                                            double countAvg = historyAvg.getCountAverage();
                                            // A failed update for one session is logged and the
                                            // loop carries on with the next session.
                                            try {
                                                AtomDB.updateHistory(dayIndex, dayPartIndex, timeAvg, countAvg);
                                            } catch (Exception e) {
                                                AtomLogger.errorLog(AtomRepository.class.getName(), "Could not update history session data. Error: " + e.getMessage());
                                            }
                                        }
                                    }
                                }

                                //Update unsynced
                                AtomDB.updateNotSyncedHistory();
                            } else {
                                AtomLogger.errorLog(AtomRepository.class.getSimpleName(), "Failed to fetch history data");
                            }
                        });
                    } catch (Exception e) {
                        AtomLogger.errorLog(AtomRepository.class.getSimpleName(), "Could not insert session data. Error: " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                AtomLogger.errorLog(AtomRepository.class.getSimpleName(), "Could not insert session data. Error: " + e.getMessage());
                Threads.runOnUi(() -> startupAPIListener.onStartupSentFailed("Task Failed " + e.getMessage()));
            }
        });
    }

    /**
     * Any exception while sending is logged and reported as false; a null consumer drops the
     * result.
     */
    public void sendImpressionsData(AtomAdParameters adParameters, AtomConsumer<Boolean> atomConsumer){
        Threads.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                boolean sent = false;
                try {
                    sent = mVerveRemoteSource.sendImpressionsData(adParameters);
                } catch (Exception e) {
                    AtomLogger.errorLog(AtomRepository.class.getSimpleName(), "Could not send impressions data. Error: " + e.getMessage());
                }
                if (atomConsumer != null) {
                    atomConsumer.accept(sent);
                }
            }
        });

    }

    public interface AtomRepositoryListener {
        void onConfigurationFetched(Configuration configuration);

        void onConfigurationFetchFailed(AtomException e);
    }

    /**
     * Both callbacks run on the UI thread, and onStartupDataSent is only ever passed TRUE.
     */
    public interface AtomStartupAPIListener {
        void onStartupDataSent(Boolean result);

        void onStartupSentFailed(String error);
    }
}

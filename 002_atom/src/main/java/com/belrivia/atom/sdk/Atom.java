/*
 * Gates SDK startup on stored consent strings, then initialises the local database, fetches a
 * remote configuration and evaluates every configured cohort against signals, ML models, usage
 * history or installed apps. Control runs start → startAtom → the AtomDB.getHistory callback →
 * initAndLoadConfigs → loadConfiguration → finaliseStartup → calculateCohorts, and only then is
 * AtomRuntime set running. Static fields hold the API key, the session id, the last fetched
 * configuration and the publisher's two consumers, so every call shares them and each start
 * overwrites them. Consumers must be registered before startup to receive results. Later, the
 * runtime calls updateCalculatedCohorts after each successful session write, reusing the stored
 * configuration.
 */
package com.belrivia.atom.sdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrivia.atom.sdk.config.AtomConfiguration;
import com.belrivia.atom.sdk.config.RemoteAPI;
import com.belrivia.atom.sdk.consent.ConsentCountryChecker;
import com.belrivia.atom.sdk.consent.GDPRLocationDetector;
import com.belrivia.atom.sdk.consent.LGPDLocationDetector;
import com.belrivia.atom.sdk.consent.TCFApi;
import com.belrivia.atom.sdk.consent.locationaware.DnsLookupImpl;
import com.belrivia.atom.sdk.consent.locationaware.SimInfoImpl;
import com.belrivia.atom.sdk.consent.locationaware.TzSettingsImpl;
import com.belrivia.atom.sdk.database.AtomDB;
import com.belrivia.atom.sdk.database.History;
import com.belrivia.atom.sdk.database.SessionStartup;
import com.belrivia.atom.sdk.ml.gestures.GestureDetectionManager;
import com.belrivia.atom.sdk.models.AtomAdParameters;
import com.belrivia.atom.sdk.models.StartupData;
import com.belrivia.atom.sdk.models.UserSession;
import com.belrivia.atom.sdk.models.cohorts.signals.Reachability;
import com.belrivia.atom.sdk.rules.CohortConfiguration;
import com.belrivia.atom.sdk.utils.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class Atom {
    /**
     * Assigned only when a configuration fetch succeeds; while it is null, updateCalculatedCohorts
     * returns right after the database cleanup.
     */
    private static AtomConfiguration atomConfiguration;
    /**
     * Written by startAtom and read by sendStartupData and getAppPackageName. The start overloads
     * without a key therefore reuse the previous start's key; before any start they pass null, and
     * start then returns at its null check.
     */
    private static String apikey;
    /**
     * Session id of the form random UUID, a colon, then the current epoch milliseconds, so it
     * differs on each start; it is sent along with the startup data.
     */
    private static String sSID;

    /**
     * Written only by updateCalculatedCohorts; the list calculated during finaliseStartup is not
     * stored here.
     */
    private static List<CohortConfiguration> calculatedCohorts;
    /**
     * Holds a single consumer; a later call to getCalculatedCohorts replaces the earlier one.
     */
    private static Consumer<List<CohortConfiguration>> publisherCohortConsumer;
    /**
     * Holds a single consumer, replaced by each call to getTotalCohorts.
     */
    private static Consumer<Integer> totalCohortsConsumer;

    /**
     * First purges expired event-based cohorts from the database, logging and ignoring any
     * failure; eventFired is used only for that purge. Then, if a configuration has been fetched,
     * it recalculates cohorts from the stored history. If getHistory throws, it recalculates with
     * null history instead, so history-based cohorts drop to the apps or other branch.
     */
    public static void updateCalculatedCohorts(boolean eventFired, Context context) {
        AtomLogger.infoLog(Atom.class.getSimpleName(), "updateCalculatedCohorts called");
        try {
            AtomDB.cleanupExpiredEventsBasedCohorts(eventFired);
        } catch (Exception e) {
            AtomLogger.exception(Atom.class.getSimpleName(), e.getMessage());
        }

        // Copied into a local so that the callback below works with the configuration seen at this
        // moment, even if the static field is reassigned meanwhile.
        AtomConfiguration conf = Atom.atomConfiguration;

        if (conf == null) {
            return;
        }

        try {
            // The assignment happens inside the callback, not when getHistory returns.
            AtomDB.getHistory(history -> {
                Atom.calculatedCohorts = calculateCohorts(conf, history, false, context);
            });
        } catch (Exception e) {
            AtomLogger.exception(Atom.class.getSimpleName(), e.getMessage());
            Atom.calculatedCohorts = calculateCohorts(conf, null, false, context);
        }
    }


    /**
     * Registers the consumer and returns nothing; the value is pushed later: the configured cohort
     * count on startup, or 0 when the fetch fails.
     */
    public static void getTotalCohorts(Consumer<Integer> consumer) {
        totalCohortsConsumer = consumer;
    }

    /**
     * Registers the consumer that gets each calculated list of matched cohorts, or null when the
     * configuration fetch fails.
     */
    public static void getCalculatedCohorts(Consumer<List<CohortConfiguration>> consumer) {
        Atom.publisherCohortConsumer = consumer;
    }

    /**
     * Starts only after a consent check. In the GDPR branch, vendor consent and purposes 1 and 3
     * must all be granted in the stored TCF string. In the CCPA branch, a four-character US
     * privacy string must be present and its third character must not be 'Y'. Anywhere else, it
     * starts unless a stored US privacy string has 'Y' as its third character.
     */
    public static void start(@NonNull Context context, @NonNull String apiKey, boolean testMode,
            AtomInitialisationListener listener) {

        // A null argument returns silently, despite @NonNull, and the listener is not called.
        if (context == null) return;
        if (apiKey == null) return;

        // Built from SIM info, timezone settings and a DNS lookup; both detectors share this one
        // checker.
        ConsentCountryChecker consentCountryChecker = getConsentCountryChecker(context);
        // The GDPR detector's answer takes the TCF branch and the LGPD detector's answer takes the
        // US privacy string branch.
        GDPRLocationDetector gdprLocationDetector = new GDPRLocationDetector(consentCountryChecker);
        LGPDLocationDetector lgpdLocationDetector = new LGPDLocationDetector(consentCountryChecker);

        // If both checks are true, only the TCF branch runs, because it is tested first.
        boolean isSubjectToGDPR = gdprLocationDetector.isSubjectToLocationAware();
        boolean isSubjectToCCPA = lgpdLocationDetector.isSubjectToLocationAware();

        // Start ATOM if possible
        SharedPreferences sharedPreferences = context.getSharedPreferences("atom_prefs", Context.MODE_PRIVATE);
        if (isSubjectToGDPR) {
            // Read from the private "atom_prefs" file, not the default preferences; a missing key
            // yields null, which is passed to TCFApi as is.
            String tcfConsentString = sharedPreferences.getString("IABTCF_TCString", null);
            TCFApi tcfAPI = new TCFApi(tcfConsentString);
            // All three answers must be true to start; any single false one blocks startup.
            boolean isVendorConsentGiven = tcfAPI.isVendorConsentGiven(Constants.VERVE_VENDOR_ID);
            boolean isPurposeFlag_1_ConsentGiven = tcfAPI.isPurposeConsentGiven(Constants.TCF_PURPOSE_FLAG_1);
            boolean isPurposeFlag_3_ConsentGiven = tcfAPI.isPurposeConsentGiven(Constants.TCF_PURPOSE_FLAG_3);
            boolean isPurposeFlagsConsentGiven = isPurposeFlag_1_ConsentGiven && isPurposeFlag_3_ConsentGiven;

            if (isVendorConsentGiven && isPurposeFlagsConsentGiven) {

                startAtom(context, apiKey, testMode, listener);
            } else {
                AtomLogger.errorLog(Atom.class.getSimpleName(), "Cannot start ATOM due to the failed GDPR compliance check.");
            }
        } else if (isSubjectToCCPA) {
            String usPrivacyString = sharedPreferences.getString("IABUSPrivacy_String", null);
            // Example: "1YNN" starts because index 2 is 'N'; "1YYN" is blocked; null, "" and the
            // three-character "1YN" are blocked too.
            if (!TextUtils.isEmpty(usPrivacyString) && usPrivacyString.length() == 4) {
                // The character is upper-cased first, so a lowercase 'y' also blocks.
                char optOutSale = Character.toUpperCase(usPrivacyString.charAt(2));
                if (optOutSale == 'Y') {
                    AtomLogger.errorLog(Atom.class.getSimpleName(), "Cannot start ATOM due to the failed CCPA compliance check.");
                } else {
                    startAtom(context, apiKey, testMode, listener);
                }
            } else {
                AtomLogger.errorLog(Atom.class.getSimpleName(), "Cannot start ATOM due to the failed CCPA compliance check.");
            }
        } else {
            // Example: null or "1Y" lets startup go ahead here, unlike in the CCPA branch; "1yyn"
            // blocks because of the upper-casing.
            String usPrivacyString = sharedPreferences.getString("IABUSPrivacy_String", null);
            // Elsewhere, a US privacy string that opts out (index 2 is 'Y') still blocks start.
            if (usPrivacyString != null && usPrivacyString.length() == 4 && Character.toUpperCase(usPrivacyString.charAt(2)) == 'Y') {
                AtomLogger.errorLog(Atom.class.getSimpleName(), "Cannot start ATOM due to the failed CCPA compliance check.");
            } else {
                startAtom(context, apiKey, testMode, listener);
            }
        }
    }

    /**
     * Proceeds only while the runtime is STOPPED, so a start during initialising or running is
     * ignored and the listener is not called. It creates a fresh session id, initialises the
     * database, subscribes gesture detection for an Application context, and continues in the
     * history callback. The state moves to INITIALISING only inside that callback, so two start
     * calls made before it fires both pass this guard.
     */
    private static void startAtom(Context context, String apiKey, boolean testMode, AtomInitialisationListener listener) {
        if (!AtomRuntime.isStopped()) {return;}

        String ssid = (UUID.randomUUID().toString() + ":" + System.currentTimeMillis());
        Atom.apikey = apiKey;
        Atom.sSID = ssid;

        try {
            // The completion only logs whether the offset check finished; startup does not wait
            // for it.
            AtomDB.initialise(testMode, context, (isOffsetCheckTaskCompleted) -> {
                AtomLogger.infoLog(Atom.class.getSimpleName(), "isOffsetCheckTaskCompleted: "+isOffsetCheckTaskCompleted);
            });

            // Gesture detection needs an Application; any other Context skips the subscription
            // without notice.
            if (context instanceof Application) {
                GestureDetectionManager.subscribe((Application)context);
            }

            // History is loaded before the configuration request, so both the startup payload and
            // the history-based cohorts can use it.
            AtomDB.getHistory(history -> {
                initAndLoadConfigs(apiKey, ssid, history, listener, context);
            });

        } catch (AtomException e) {
            // Only AtomException is caught here; the listener gets false and the runtime stays
            // STOPPED.
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Error starting Atom SDK: " + e.getMessage());
            if (listener != null) {
                listener.onInitialised(false);
            }
        }
    }

    /**
     * INITIALISING is the only state from which AtomRuntime.startAtom will move to RUNNING in
     * finaliseStartup, so it must be set before the fetch.
     */
    private static void initAndLoadConfigs(String apiKey, String ssid, History history, AtomInitialisationListener listener, Context context) {
        AtomRuntime.initialise();
        loadConfiguration(apiKey, ssid, history, listener, context);
    }


    /**
     * Passes the key kept from the previous start; before any start this is null and the call does
     * nothing.
     */
    public static void start(Context context, boolean testMode) throws AtomException {
        start(context, getAppPackageName(), testMode, null);
    }

    /**
     * Same key reuse as the overload above, with a listener passed through.
     */
    public static void start(Context context, boolean testMode, AtomInitialisationListener listener) {
        start(context, getAppPackageName(), testMode, listener);
    }

    /**
     * The listener receives the runtime's answer, false when the stop failed.
     */
    public static void stop(AtomStopListener listener) {
        // Already stopped: success is reported at once and the database is not touched.
        if (AtomRuntime.isStopped()) {
            if (listener != null) listener.onStopped(true);
            return;
        }

        // Otherwise the runtime stops, closing the database session if it was running, and the
        // result comes back through this callback.
        AtomRuntime.stopAtom(isStopSuccessful -> {

            if (listener != null) {
                listener.onStopped(isStopSuccessful);
            }
        });
    }

    /**
     * Called with true when the runtime was already stopped; otherwise called with the runtime's
     * result.
     */
    public interface AtomStopListener {
        void onStopped(boolean isStopSuccessful);
    }


    /**
     * Gets true from finaliseStartup. Gets false when database initialisation, the configuration
     * request or the fetch itself fails. It is not called when consent blocks startup or a start
     * is already under way.
     */
    public interface AtomInitialisationListener {
        void onInitialised(boolean isSuccessful);
    }

    /**
     * Any connection other than UNAVAILABLE counts as connected.
     */
    private static boolean hasNetworkConnectivity() {
        Reachability.Connection connection = Reachability.getCurrentNetworkConnection();
        return !connection.equals(Reachability.Connection.UNAVAILABLE);
    }

    /**
     * Returns the stored API key, not a package name read from the system.
     */
    private static String getAppPackageName() {
        return apikey;
    }

    /**
     * On success it stores the configuration and completes startup. On a reported failure it sends
     * false to the listener, 0 to the total consumer and null to the cohort consumer, then stops
     * the runtime: INITIALISING goes back to STOPPED, so a later start can pass startAtom's guard.
     * An exception thrown by the call itself only notifies the listener and leaves the runtime
     * INITIALISING.
     */
    private static void loadConfiguration(String apiKey, String ssid, History history, AtomInitialisationListener listener, Context context) {
        try {
            RemoteAPI.getConfiguration(apiKey, ssid, new AtomConfiguration.AtomConfigurationListener() {
                @Override
                public void onConfigurationFetched(AtomConfiguration configuration) {
                    Atom.atomConfiguration = configuration;
                    finaliseStartup(configuration, history, listener, context);
                    AtomLogger.infoLog(getClass().getSimpleName(), "onConfigurationFetched Configuration fetched");
                }

                @Override
                public void onConfigurationFetchFailed(AtomException error) {
                    if (listener != null) {
                        listener.onInitialised(false);
                    }
                    if (totalCohortsConsumer != null) {
                        totalCohortsConsumer.accept(0);
                    }
                    if (publisherCohortConsumer != null) {
                        publisherCohortConsumer.accept(null);
                    }

                    AtomLogger.errorLog(Atom.class.getSimpleName(), error.getMessage());
                    // startTime is still null at this point, because RUNNING was never reached, so
                    // the stop closes no database session.
                    AtomRuntime.stopAtom(null);
                }
            });
        } catch (Exception e) {
            AtomLogger.exception(Atom.class.getSimpleName(), e.getMessage());
            if (listener != null) {
                listener.onInitialised(false);
            }
        }
    }

    /**
     * A new checker is built on every start; no instance is kept between starts.
     */
    private static ConsentCountryChecker getConsentCountryChecker(@NonNull Context context) {
        return new ConsentCountryChecker(context, new SimInfoImpl(context),
                new TzSettingsImpl(context), new DnsLookupImpl());
    }

    /**
     * The order of steps matters. The total count is pushed first. Cohorts are then calculated,
     * blocking until each one has reported. Startup data is sent if the configuration asks for it.
     * Only after all that does the runtime become RUNNING and the listener get true. A null
     * configuration returns without calling the listener.
     */
    private static void finaliseStartup(AtomConfiguration configuration, @Nullable History history, AtomInitialisationListener listener, Context context) {
        if (configuration == null) {
            return;
        }

        if (totalCohortsConsumer != null) {
            // This is the configured count, not the matched one: 10 configured cohorts with 3
            // matches push 10 here and a three-element list to the cohort consumer.
            totalCohortsConsumer.accept(configuration.getCohorts().size());
        }
        AtomLogger.infoLog(Atom.class.getSimpleName(), "Cohorts found from server: " + configuration.getCohorts().size());

        List<CohortConfiguration> cohorts = calculateCohorts(configuration, history, false, context);

        if (configuration.sendHistoryOnStart()) {
            // Only the ids of matched cohorts are sent, together with the session totals built
            // from history.
            List<Integer> cohortsIds = new ArrayList<>();

            for (CohortConfiguration cohort : cohorts) {
                cohortsIds.add(cohort.getId());
            }

            // The result is only logged; startup does not wait for the upload.
            sendStartupData(getStartupData(history), cohortsIds, (isStartupDataSend) -> {
                AtomLogger.infoLog(Atom.class.getSimpleName(), "Is Startup data sent. "+ isStartupDataSend);
            });
        }

        AtomRuntime.startAtom(context);
        if (listener != null) {
            listener.onInitialised(true);
        }
    }

    /**
     * Each cohort takes exactly one branch, checked in this order: signal, ML with a model, event,
     * history (needs both device history and a cohort history rule), installed apps, other. Each
     * branch counts the latch down exactly once, either directly or from its callback, so await
     * returns only after every cohort has answered. Matches that arrive through callbacks are
     * added under a lock on the list, as they may arrive on other threads. The result is then
     * pushed to the publisher consumer and saved to the database.
     */
    private static List<CohortConfiguration> calculateCohorts(AtomConfiguration configuration, @Nullable History history, boolean eventFired, Context context) {
        List<CohortConfiguration> cohorts = new ArrayList<>();
        if (configuration == null)
            return cohorts;

        // The latch starts at the cohort count: 4 cohorts need 4 countDown calls. Each matcher
        // callback must therefore fire exactly once, or await never returns.
        CountDownLatch countDownLatch = new CountDownLatch(configuration.getCohorts().size());
        for (CohortConfiguration cohort : configuration.getCohorts()) {

            // Each cohort receives the context before its matcher runs.
            cohort.setContext(context);
            //Signal Based
            if (cohort.isSignal()) {

                boolean signalMatch = cohort.matchesSignals(cohort.getThreshold());

                if (signalMatch) {
                    synchronized (cohorts) {
                        AtomLogger.infoLog(Atom.class.getSimpleName(), "Signal cohort added " + cohort.getName());
                        cohorts.add(cohort);
                    }
                }
                AtomLogger.infoLog(Atom.class.getSimpleName(), "Signal Countdown called: " + cohort.getName());

                countDownLatch.countDown();
            }

            //ML Based
            else if (cohort.isML() && cohort.getMlModel() != null)  {
                cohort.matches(cohort.getMlModel(), cohort.getThreshold(), matches -> {
                    if (matches) {
                        synchronized (cohorts) {
                            AtomLogger.infoLog(Atom.class.getSimpleName(), "ML cohort added " + cohort.getName());
                            cohorts.add(cohort);
                        }
                    }
                    AtomLogger.infoLog(Atom.class.getSimpleName(), "ML Countdown called: " + cohort.getName());

                    countDownLatch.countDown();
                });
            }

            //Event Based
            else if (cohort.isEvent()) {
                // Event cohorts are not evaluated here; they only count down and are never added
                // to the list by this method.
                AtomLogger.infoLog(Atom.class.getSimpleName(), "Event Countdown called: " + cohort.getName());

                countDownLatch.countDown();
            }

            //History Based
            else if (history != null  && !cohort.isEvent() && cohort.getHistory() != null) {
                cohort.matches(history, isMatch -> {
                    if (isMatch) {
                        synchronized (cohorts) {
                            AtomLogger.infoLog(Atom.class.getSimpleName(), "History cohort added " + cohort.getName());
                            cohorts.add(cohort);
                        }
                    }
                    AtomLogger.infoLog(Atom.class.getSimpleName(), "History Countdown called: " + cohort.getName());
                    countDownLatch.countDown();
                });
            }

            //Apps based
            else if (cohort.isAppsBasedClassification()) {
                cohort.matchesInstalledApps(context, isMatch -> {
                    if (isMatch) {
                        synchronized (cohorts) {
                            AtomLogger.infoLog(Atom.class.getSimpleName(), "App based cohort added " + cohort.getName());
                            cohorts.add(cohort);
                        }
                    }
                    AtomLogger.infoLog(Atom.class.getSimpleName(), "App based Countdown called: " + cohort.getName());
                    countDownLatch.countDown();
                });
            }

            //Other
            else {

                AtomLogger.infoLog(Atom.class.getSimpleName(), "Other Countdown called: " + cohort.getName());
                countDownLatch.countDown();
            }
        }

        try {
            // Blocks the calling thread until every cohort has reported.
            countDownLatch.await();


            if (publisherCohortConsumer != null) {
                AtomLogger.infoLog(Atom.class.getSimpleName(), "Cohorts added: " + cohorts.size());
                publisherCohortConsumer.accept(cohorts);
            }
        } catch (InterruptedException e) {
            // When interrupted, the consumer is skipped, but the list gathered so far is still
            // stored and returned.
            AtomLogger.errorLog(Atom.class.getSimpleName(), e.getMessage());
        }

        // The list is stored after the consumer has been notified; the stored result is only
        // logged.
        AtomDB.insertOrUpdateMatchedCohorts(cohorts, isCohortsDataStored -> {
            AtomLogger.infoLog(Atom.class.getSimpleName(), "Cohorts data stored in db: " + isCohortsDataStored);
        });

        AtomLogger.infoLog(Atom.class.getSimpleName(), "Countdown called: end-------------------------------------------");

        return cohorts;
    }

    /**
     * Needs all four of session data, cohort ids, API key and session id; if any is missing, or an
     * exception is thrown, completion gets false. Otherwise completion is handed to RemoteAPI.
     */
    private static void sendStartupData(SessionStartup sessionStartup, List<Integer> compatibleCohorts, Consumer<Boolean> completion) {
        try {
            if (sessionStartup != null && compatibleCohorts != null && Atom.apikey != null && Atom.sSID != null) {

                StartupData data = new StartupData(sessionStartup, compatibleCohorts);

                RemoteAPI.sendStartupData(Atom.apikey, Atom.sSID, data, completion);
            }
            else if (completion != null){
                completion.accept(false);
            }
        }catch (Exception e) {
            if (completion != null) {
                completion.accept(false);
            }
        }
    }

    /**
     * Null parameters are ignored and send errors are logged, not rethrown; the runtime state is
     * not checked.
     */
    public static void impressionFired(AtomAdParameters atomAdParameters) {
        if (atomAdParameters == null) return;

        try {
            RemoteAPI.sendImpressionsData(atomAdParameters);
        } catch (Exception e) {
            AtomLogger.exception(Atom.class.getSimpleName(), e.getMessage());
        }
    }

    /**
     * Sums usage count and seconds over all stored sessions and keeps one entry per session.
     * Example: sessions (2, 30) and (1, 15) give count 3, seconds 45 and two entries. Null history
     * gives zeros and an empty list.
     */
    private static SessionStartup getStartupData(@Nullable History history) {
        List<UserSession> userSessionDBS = new ArrayList<>();
        if (history != null) {
            userSessionDBS = history.getUserSessionDBS();
        }

        int count = 0;
        int seconds = 0;

        SessionStartup data = new SessionStartup();

        List<SessionStartup> sessions = new ArrayList<>();

        for (UserSession userSession : userSessionDBS) {
            count += userSession.getUsageCount();
            seconds += userSession.getUsageSeconds();

            SessionStartup session = new SessionStartup();
            session.setCount(userSession.getUsageCount());
            session.setSeconds(userSession.getUsageSeconds());

            sessions.add(session);
        }

        data.setCount(count);
        data.setSeconds(seconds);
        data.setSessions(sessions);

        return data;
    }
}

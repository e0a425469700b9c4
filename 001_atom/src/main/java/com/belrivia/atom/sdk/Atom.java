package com.belrivia.atom.sdk;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrivia.atom.sdk.consent.ConsentCountryChecker;
import com.belrivia.atom.sdk.consent.DetectionWrapper;
import com.belrivia.atom.sdk.consent.TCFApi;
import com.belrivia.atom.sdk.consent.locationaware.DnsLookupImpl;
import com.belrivia.atom.sdk.consent.locationaware.SimInfoImpl;
import com.belrivia.atom.sdk.consent.locationaware.TzSettingsImpl;
import com.belrivia.atom.sdk.database.AtomDB;
import com.belrivia.atom.sdk.database.DatabaseHelper;
import com.belrivia.atom.sdk.database.History;
import com.belrivia.atom.sdk.gaid.GoogleAdvertisingClientInfo;
import com.belrivia.atom.sdk.ml.MLSequentialModelRunner;
import com.belrivia.atom.sdk.ml.gestures.GestureDetectionManager;
import com.belrivia.atom.sdk.models.AccelerometerDBModel;
import com.belrivia.atom.sdk.models.AppInfo;
import com.belrivia.atom.sdk.models.AtomAdParameters;
import com.belrivia.atom.sdk.models.GyroscopeDBModel;
import com.belrivia.atom.sdk.models.RawResponse;
import com.belrivia.atom.sdk.models.UserSessionData;
import com.belrivia.atom.sdk.models.config.AppsBasedClassificationMatcher;
import com.belrivia.atom.sdk.models.config.ArchiveLocalDB;
import com.belrivia.atom.sdk.models.config.ArchiveSeparateTables;
import com.belrivia.atom.sdk.models.config.ConfigCohort;
import com.belrivia.atom.sdk.models.config.ConfigRequest;
import com.belrivia.atom.sdk.models.config.Configuration;
import com.belrivia.atom.sdk.models.config.ConfigurationParser;
import com.belrivia.atom.sdk.models.config.ValidatedSensorConfig;
import com.belrivia.atom.sdk.models.config.signals.SignalUtils;
import com.belrivia.atom.sdk.models.config.signals.sensors.AtomSignalTrackManager;
import com.belrivia.atom.sdk.models.config.signals.utils.SignalManager;
import com.belrivia.atom.sdk.models.start.SessionModel;
import com.belrivia.atom.sdk.models.start.SessionStartupData;
import com.belrivia.atom.sdk.models.start.SessionStartupModel;
import com.belrivia.atom.sdk.models.start.StartupRequestData;
import com.belrivia.atom.sdk.network.http.HttpClient;
import com.belrivia.atom.sdk.network.remotesource.AtomRemoteSource;
import com.belrivia.atom.sdk.network.repository.AtomRepository;
import com.belrivia.atom.sdk.utils.EvaluationMetrics;
import com.belrivia.atom.sdk.utils.JavaScriptManager;
import com.belrivia.atom.sdk.utils.PerformanceEvaluationManager;
import com.belrivia.atom.sdk.utils.Threads;
import com.belrivia.atom.sdk.utils.fi.AtomConsumer;
import com.belrivia.atom.sdk.utils.reflection.Reflections;
import com.belrivia.atom.sdk.zip.ArchiveDBHandler;
import com.belrivia.atom.sdk.zip.AtomCSVImporter;
import com.belrivia.atom.sdk.zip.IDType;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is managing the Atom SDK.
 */
public class Atom {
    public static AtomRepository mAtomSdkRepository;
    public static final String ATOM_USER_UUID = "ATOM_USER_UUID";
    public static String gaID = null, sSID = null, apikey;
    public static Configuration atomConfiguration;
    public static List<ConfigCohort> calculatedCohorts;
    public static SignalManager signalManager;
    public static Pair<String, String> timeStamps;
    public static MLSequentialModelRunner mlSequentialModelRunner;
    public final static AtomicBoolean isDbUploadSuccessful = new AtomicBoolean(false);
    public static final Object COHORT_LOCK = new Object();
    public static final String GOOGLE_ADVERTISING_ID_CLIENT_CLASS_NAME =
            "com.google.android.gms.ads.identifier.AdvertisingIdClient";
    public static boolean isConfigurationFetchSuccessful = false;
    public static final HashSet<Integer> executedFeatures = new HashSet<>();
    public static String testURL;

    public static String getTestURL() {
        return testURL;
    }

    public static void setTestURL(String url) {
        testURL = url;
    }

    public static boolean useWebViewJS = false;

    public static boolean isUseWebViewJS() {
        return useWebViewJS;
    }

    public static void setUseWebViewJS(boolean useWebViewJS) {
        Atom.useWebViewJS = useWebViewJS;
    }

    public static final ArrayList<AppInfo> appInfoList = new ArrayList<>();

    public static final HashMap<String, String> atomJSData = new HashMap<>();

    public static WeakReference<Context> appContext = null;

    public static boolean shouldArchiveAdSession = false;

    public interface AtomInitialisationListener {
        void onInitialised(boolean isInitialised);
    }

    public static final ThreadLocal<EvaluationMetrics> evaluationMetricsThreadLocal = new ThreadLocal<>();

    /**
     * Recalculates the list of cohorts from the local database history.
     *
     * @param isDBHistory    Not used.
     * @param context        The application context.
     */
    public static void updateCalculatedCohorts(boolean isDBHistory, Context context) {
        // The field is copied into a local once, so both lookups use the same configuration even
        // if the field is replaced meanwhile.
        Configuration configuration = atomConfiguration;
        if (configuration == null) return;
        try {
            // The result is assigned inside the callback. Until it runs, calculatedCohorts still
            // holds the previous list, or null on first use.
            AtomDB.getHistory(history ->
                    calculatedCohorts = calculateCohorts(configuration, history, context));
            AtomDB.getSignalTimeStamp(s -> {
                if (s != null) {
                    AtomLogger.infoLog(Atom.class.getSimpleName(), "Signal timestamp: " + s);
                    sendRefreshRateToDemoApp(s);
                }
            });

        } catch (Exception e) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Failed to fetch settings info. Error: " + e.getMessage());
            // This fallback applies only to exceptions thrown while setting up the calls. Failures
            // inside the callbacks do not reach here.
            calculatedCohorts = new ArrayList<>();
        }
    }

    /**
     * Stores the current time together with the signal timestamp.
     *
     * @param signalTimeStamp The timestamp of the signal.
     */
    public static void sendRefreshRateToDemoApp(String signalTimeStamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.getDefault());
        String currentTimestamp = sdf.format(new Date());
        timeStamps = new Pair<>(currentTimestamp, signalTimeStamp);
    }


    /**
     * Get Size of total cohorts.
     */
    public static int getTotalCohorts() {
        return atomConfiguration != null ? atomConfiguration.cohorts().size() : 0;
    }

    /**
     * Get Calculated cohorts.
     */
    public static List<ConfigCohort> getCalculatedCohorts() {
        return calculatedCohorts;
    }


    /**
     * Get signal manager.
     */
    public static SignalManager getSignalManager() {
        return signalManager;
    }


    /**
     * Get time-stamp.
     */
    public static Pair<String, String> getTimeStamps() {
        return timeStamps;
    }

    /**
     * Retrieves the history configuration status from the Atom configuration.
     *
     * @return A Pair containing two Boolean values:
     * - The first indicates whether history is sent on start.
     * - The second indicates whether gesture collection is enabled.
     * Both values default to false if the atomConfiguration is null.
     */
    public static Pair<Boolean, Boolean> getAtomHistoryStatusConfiguration() {
        if (atomConfiguration != null) {
            return Pair.create(atomConfiguration.sendHistoryOnStart(), atomConfiguration.enableGestureCollection());
        }
        return Pair.create(false, false);
    }

    /**
     * Retrieves the configuration settings for accelerometer and gyroscope data collection.
     *
     * @return A Map containing:
     * - Accelerometer and gyroscope data collection settings ("True" or "False")
     * - Frequency for data collection
     * - Maximum limit for accelerometer/gyroscope DB
     * - Batch size
     * - Maximum batch limit in milliseconds
     */
    public static Map<String, Object> getAccelerometerGyroscopeData() {

        if (atomConfiguration != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("ACCELEROMETER", atomConfiguration.enableAccelerometerDataCollection() ? "True" : "False");
            map.put("GYROSCOPE", atomConfiguration.enableGyroscopeDataCollection() ? "True" : "False");
            map.put("FREQUENCY", atomConfiguration.accelerometerGyroscopeFrequency());
            map.put("MAX_ACC_GYRO_DB_LIMIT", atomConfiguration.accelerometerGyroscopeMaxLimit());
            map.put("BATCH_SIZE", atomConfiguration.accelerometerGyroscopeBatchSize());
            map.put("BATCH_OPERATION_IN_MILLIS", atomConfiguration.accelerometerGyroscopeMaxBatchLimitMs());

            // Map.copyOf returns an unmodifiable map and throws on null values. Each configuration
            // getter must return a non-null value here.
            return Map.copyOf(map);
        }
        // Callers get an empty, unmodifiable map before any configuration is loaded.
        return Collections.emptyMap();
    }

    /**
     * Returns whether the last database upload was successful.
     *
     * @return {@code true} if the database upload was successful, otherwise {@code false}.
     */
    public static boolean isDbUploadSuccessful() {
        return isDbUploadSuccessful.get();
    }

    /**
     * Starts the Atom SDK with the given context and API key after checking CCPA, LGPD and GDPR consent.
     *
     * @param context  The application context.
     * @param apikey   The API key provided for the SDK.
     * @param isTest   Flag passed on to the database initialisation.
     * @param listener Notified of the initialisation result.
     */
    public static void start(@NonNull Context context, @NonNull String apikey, boolean isTest, final AtomInitialisationListener listener) {
        // This is a silent return. The listener is not told about a null context or key.
        if (context == null || apikey == null) {
            return;
        }
        // Prevent multiple instances in a single app.
        if (!isMainProcess(context)) {
            AtomLogger.infoLog(Atom.class.getSimpleName(), "Atom SDK skipped: Running in a secondary process.");
            if (listener != null) listener.onInitialised(false);
            return;
        }

        // return back if already started.
        if (!AtomRuntime.isStopped()) {
            AtomLogger.infoLog(Atom.class.getSimpleName(), "Atom started again, return back");
            return;
        }
        // The runtime is marked as started before the asynchronous consent checks begin. A start
        // call made while those checks are pending also takes the early return above.
        AtomRuntime.initialise();

        ConsentCountryChecker consentCountryChecker = getConsentCountryChecker(context);

        ConfigRequest.Builder configRequestBuilder = ConfigRequest.builder();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String ccpaString = sharedPrefs.getString("IABUSPrivacy_String", null);

        // Check CCPA string is valid or not. If valid, read the string and go for CCPA consent check.
        // If invalid, go for the location checks.
        if (ccpaString != null && !TextUtils.isEmpty(ccpaString) && ccpaString.length() == 4) {
            char signal = Character.toUpperCase(ccpaString.charAt(2));
            if (signal == 'Y') {
                // User is opted out. CCPA not fulfilled. User does not have consent. Exit
                atomCheckFailed(listener, "user opting out from CCPA");
            } else {
                // User is not opted out. CCPA fulfilled. LGPD check required before going for GDPR check.
                DetectionWrapper.getInstance().createLGPDLocationDetector(consentCountryChecker, inLgpdRegion -> {
                    // A null result from the detector counts as outside the region.
                    if (inLgpdRegion != null && inLgpdRegion) {
                        // The CCPA string is attached to the config request only in this branch.
                        configRequestBuilder.setCcpaString(ccpaString);
                        startAtom(context, apikey, isTest, listener, configRequestBuilder);
                    } else {
                        checkForNonCCPALocations(consentCountryChecker, sharedPrefs, configRequestBuilder, context, apikey, isTest, listener);
                    }
                });
            }
        } else {
            // CCPA string is invalid from client. First lookup and determine if user is in LGPD. If in LGPD region, do not start.
            DetectionWrapper.getInstance().createLGPDLocationDetector(consentCountryChecker, inLgpdRegion -> {
                if (inLgpdRegion != null && inLgpdRegion) {
                    // Without a usable CCPA string, a positive region result stops startup and the
                    // listener gets false.
                    atomCheckFailed(listener, "user is in CCPA region with invalid consent");
                } else {
                    // go for GDPR consent check if user is not in LGPD region.
                    checkForNonCCPALocations(consentCountryChecker, sharedPrefs, configRequestBuilder, context, apikey, isTest, listener);
                }
            });
        }
    }

    public static void startAtom(Context context,
                                  String apikey,
                                  boolean isTest,
                                  AtomInitialisationListener listener,
                                  ConfigRequest.Builder configRequest) {

        // The old client is shut down under the lock. The new client is built and assigned after
        // the lock is released.
        synchronized (httpLock) {
            if (sharedHttpClient != null) {
                try {
                    sharedHttpClient.shutdown();
                } catch (Exception e) {
                    AtomLogger.errorLog(Atom.class.getSimpleName(),
                            "Error shutting down old HTTP client: " + e.getMessage());
                }
            }
        }

        sharedHttpClient = HttpClient.builder().build();

        Atom.apikey = apikey;

        // The UUID is read from default shared preferences, so it stays the same across starts
        // until app data is cleared.
        sSID = setupAndAssignUUID(context);

        mlSequentialModelRunner = new MLSequentialModelRunner();
        // Only a weak reference to the context is kept. Code reading appContext must allow get()
        // to return null.
        appContext = new WeakReference<>(context);

        GoogleAdvertisingClientInfo googleAdvertisingClientInfo = getGoogleAdvertisingClientInfo(context);
        // The configuration is fetched only inside this callback, so nothing loads until the
        // advertising-ID lookup reports back.
        googleAdvertisingClientInfo.getAdvertisingId(googleAdId -> {
            if (googleAdId != null) {
                gaID = googleAdId;
            } else if (Build.MANUFACTURER.equals("Amazon")) {
                calculateDeviceIdForAmazonDevice(context);
            }
            // An empty ID is not sent with the config request.
            if (gaID != null && !gaID.isEmpty()) {
                configRequest.setGaid(gaID);
            }
            initAndLoadConfigs(apikey, sSID, listener, context, configRequest, isTest);
        });

        // The manager is created only if none is held. Atom keeps it only through the weak
        // reference set by setJsManager.
        if (getJsManager() == null) {
            JavaScriptManager jsManager = new JavaScriptManager();
            jsManager.setMessageHandler(Atom::handleMessages);
            setJsManager(jsManager);
            // The class preloading runs off the calling thread.
            Threads.runOnBackgroundThread(jsManager::preLoadJetpackClasses);
        }
    }

    /**
     * Retrieves the existing UUID or generates and saves a new one if not present.
     *
     * @param context The application context.
     * @return The UUID as a String.
     */
    public static String setupAndAssignUUID(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = prefs.getString(ATOM_USER_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // apply() writes asynchronously. The generated value is returned at once either way.
            prefs.edit().putString(ATOM_USER_UUID, uuid).apply();
        }
        return uuid;
    }

    /**
     * Initializes the AtomDB, stores device info, finalizes startup tasks, and retrieves signal data.
     * <p>
     * This method is called as part of the SDK's startup sequence once the configuration is loaded.
     * It sets up the local database and then proceeds with a series of informational tasks.
     *
     * @param atomConfig The loaded {@link Configuration} object.
     * @param context    The application context.
     * @param stopPreviousSession  A flag passed to the database initialisation.
     * @param listener   The {@link AtomInitialisationListener} to be notified of the final initialization status.
     */
    public static void initialiseAtomDBAndFinaliseStartup(Configuration atomConfig,
                                                           Context context,
                                                           boolean stopPreviousSession,
                                                           AtomInitialisationListener listener) {
        try {
            AtomDB.initialise(stopPreviousSession, context, isOffsetCheckTaskCompleted ->
                    AtomLogger.infoLog(Atom.class.getSimpleName(), "isOffsetCheckTaskCompleted: " + isOffsetCheckTaskCompleted));
            getGAIDInfo(context);
            // finaliseStartup notifies the listener before the device-info callback below sets
            // signalManager.
            finaliseStartup(atomConfig, listener, context);
            SignalUtils.getDeviceInfoDetails(manager -> {
                if (manager != null) {
                    AtomLogger.infoLog(Atom.class.getSimpleName(), "Device info details: " + manager.toString());
                    signalManager = manager;
                    AtomDB.insertDeviceSignals(manager);
                }
            }, context);
        } catch (Exception e) {
            // Any exception in the three steps above reports false, even if an earlier step
            // already succeeded.
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Error starting Atom SDK: " + e.getMessage());
            if (listener != null) {
                listener.onInitialised(false);
            }
        }
    }

    public static void initAndLoadConfigs(
            String apikey,
            String SSID,
            final AtomInitialisationListener listener, Context context,
            ConfigRequest.Builder configRequest,
            boolean isTest) {
        loadConfiguration(apikey, SSID, listener, context, configRequest, isTest);
    }

    /**
     * Start Atom SDK with context as app package name.
     */
    public static void start(final Context context, boolean isTest) throws AtomException {
        // getAppPackageName returns the stored apikey. Before any start has set it, this passes
        // null, and start returns silently.
        start(context, getAppPackageName(), isTest, null);
    }

    /**
     * Start Atom SDK with context as app package name.
     */
    public static void start(final Context context, boolean isTest, final AtomInitialisationListener listener) {
        start(context, getAppPackageName(), isTest, listener);
    }

    /**
     * Stores ad session data in the local database.
     *
     * @param adSessionData Data for the ad session.
     */
    public static void sendAdSessionData(final Map<String, Object> adSessionData) {
        // A null or empty map is only logged. Nothing is stored and no archiving runs.
        if (adSessionData != null && !adSessionData.isEmpty()) {
            StringBuilder format = new StringBuilder("{");

            for (Map.Entry<String, Object> entry : adSessionData.entrySet()) {
                format.append(entry.getKey())
                        .append(":")
                        .append(entry.getValue())
                        .append(", ");
            }

            // Each entry is followed by ", ", so the final two characters are dropped. For
            // example, {a=1, b=2} becomes "{a:1, b:2}".
            if (format.length() > 1) {
                format.setLength(format.length() - 2);
            }

            format.append("}");

            AtomLogger.infoLog(Atom.class.getSimpleName(), "Ad session data fetched: " + format);

            AtomDB.sendAdSessionData(format.toString(), isAdSessionDataStored -> {
                AtomLogger.infoLog(Atom.class.getSimpleName(), "Ad session data stored: " + isAdSessionDataStored);

                // Archiving and the JS re-run happen only for sessions that carry a non-null
                // SurveyData value.
                if (adSessionData.containsKey("SurveyData") && adSessionData.get("SurveyData") != null) {
                    archiveAdSessionDBDataToServer();

                    JavaScriptManager jsManager = Atom.getJsManager();
                    if (jsManager != null && atomConfiguration != null && !atomConfiguration.jsTasks().isEmpty()) {
                        String injectedScript = injectDeviceInfoIntoScript(atomConfiguration.jsTasks(), appContext.get());
                        // If the injected script comes back null, the raw configured script is run
                        // instead.
                        jsManager.evaluateJavaScriptCode(injectedScript != null ? injectedScript : atomConfiguration.jsTasks());
                    }
                }
            });
        } else {
            AtomLogger.infoLog(Atom.class.getSimpleName(), "Ad session data is null");
        }
    }

    public static void archiveAdSessionDBDataToServer() {
        try {
            // Archiving needs a running SDK, a live context, and the flag that JS sets through
            // setArchiveAdSessionOnEverySurveyResult.
            if (!AtomRuntime.isStopped() && appContext != null && appContext.get() != null && shouldArchiveAdSession) {
                ArrayList<String> tableNamesToExport = new ArrayList<>();
                tableNamesToExport.add("vrv_atom_adSessionData");

                // Only the ad-session table is exported, with a sampling rate of 1.0.
                ArchiveSeparateTables separateTables = ArchiveSeparateTables.builder()
                        .setShouldArchive(true)
                        .setSamplingRate(1.0)
                        .setTableNamesToExport(tableNamesToExport)
                        .setUploadFrequency(ArchiveSeparateTables.UploadFrequency.builder()
                                .setDays(">-1")
                                .setStartupCount(">-1")
                                .build())
                        .build();

                archiveDBDataToServer(appContext.get(), null, separateTables);
            }
        } catch (Exception e) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Error while archiving Ad session data to server: " + e.getMessage());
        }
    }

    /**
     * Initiates the archiving of database data to the server based on specified configurations.
     * This method determines the appropriate ID type (GAID or SSID) and delegates the archiving process
     * to the handleDatabaseArchiving method of the ArchiveDBHandler class.
     *
     * @param context                 The application context, used for accessing application resources and database.
     * @param localDBConfiguration    Configuration for local database archiving, including backup limits and table selections.
     * @param archiveSeparateTables   Configuration for archiving specific tables, detailing export and upload settings.
     * @return ArchiveDBHandler object which is used for archiving database data, providing a reference for further operations if needed.
     */
    public static ArchiveDBHandler archiveDBDataToServer(final Context context,
                                                         final ArchiveLocalDB localDBConfiguration,
                                                         final ArchiveSeparateTables archiveSeparateTables) {
        ArchiveDBHandler archiveDBHandler = new ArchiveDBHandler(context, localDBConfiguration, archiveSeparateTables);
        // The GAID is used when known, otherwise the SSID. The IDType passed with it always
        // matches the ID chosen.
        archiveDBHandler.handleDatabaseArchiving(Atom.apikey, Atom.gaID != null ? Atom.gaID : Atom.sSID,
                isDbUploadSuccessful::set, Atom.gaID == null ? IDType.SSID : IDType.GAID);

        return archiveDBHandler;
    }

    public interface AtomStopListener {
        void onStopped(boolean isStopped);
    }

    /**
     * Stops the Atom SDK and shuts down its services.
     * <p>
     * It performs the following steps:
     * <ol>
     * <li>Stops the database sync and task manager services by calling {@link AtomDB#stopFlushAndFeatureVectorTracking()}.</li>
     * <li>Clears any in-memory data, such as the {@code executedFeatures} set, the application context reference and the JS manager.</li>
     * <li>Delegates to the {@link AtomRuntime} to stop, then shuts down the HTTP client, notifies the listener if one is given and calls {@link #onAppShutdown()}.</li>
     * <li>Resets the {@link DatabaseHelper} instance.</li>
     * </ol>
     *
     * @param atomStopListener A callback to be notified of the final stop status.
     */
    public static void stop(final AtomStopListener atomStopListener) {
        // Calling stop on a stopped SDK still reports true to the listener, with no other work
        // done.
        if (AtomRuntime.isStopped()) {
            if (atomStopListener != null) {
                atomStopListener.onStopped(true);
            }
            return;
        }

        // Flushing and feature-vector tracking stop before the in-memory state below is cleared.
        AtomDB.stopFlushAndFeatureVectorTracking();

        if (executedFeatures != null) {
            executedFeatures.clear();
        }

        if (appContext != null) {
            appContext.clear();
            appContext = null;
        }

        // Cleanup runs under the same lock as getJsManager and setJsManager, so no other thread
        // can get the manager while it is being cleaned up.
        synchronized (JS_MANAGER_LOCK) {
            if (jsManagerRef != null) {
                JavaScriptManager manager = jsManagerRef.get();
                if (manager != null) {
                    try {
                        manager.cleanup();
                    } catch (Exception e) {
                        AtomLogger.errorLog(Atom.class.getSimpleName(), "Error cleaning up JS manager: " + e.getMessage());
                    }
                }
                jsManagerRef = null;
            }
        }

        // The HTTP client shutdown and the listener call wait for the runtime's stop callback.
        AtomRuntime.stopAtom(isCoreShutdownSuccessful -> {
            synchronized (httpLock) {
                try {
                    if (sharedHttpClient != null) {
                        sharedHttpClient.shutdown();
                    }
                } catch (Exception e) {
                    AtomLogger.errorLog(Atom.class.getSimpleName(), "Failed to shutdown HTTP client: " + e.getMessage());
                }
            }
            if (atomStopListener != null) {
                atomStopListener.onStopped(true);
            }
            // onAppShutdown releases the sensor threads, with or without a listener.
            onAppShutdown();
        });
        try {
            // This runs right after stopAtom is called and does not wait for its callback.
            DatabaseHelper.resetInstance();
        } catch (Exception e) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Error resetting DatabaseHelper: " + e.getMessage());
        }
    }

    public static boolean isAtomDisabled() {
        // The state is compared by equals, so it must be non-null for this call to return.
        return AtomRuntime.getState().equals(AtomRuntime.State.STOPPED);
    }

    public static boolean isConfigurationFetchSuccessful() {
        return isConfigurationFetchSuccessful;
    }

    /**
     * Get app package name
     *
     * @return Application package name
     */
    public static String getAppPackageName() {
        // This returns the API key passed to start, not a package name read from the system.
        return apikey;
    }

    /**
     * Creates a StartupRequestData object using the provided SessionStartupModel and list of cohorts.
     * This object encapsulates all the necessary data for initiating a session with the server.
     *
     * @param cohorts The list of cohort IDs that the user belongs to.
     * @param startup The SessionStartupModel containing session-specific data such as count, seconds, and session details.
     * @return StartupRequestData constructed based on the provided parameters.
     */
    public static StartupRequestData getStartupRequestData(List<Integer> cohorts, SessionStartupModel startup) {
        // Each call builds a new repository and replaces the shared mAtomSdkRepository field.
        AtomRemoteSource atomRemoteSource = new AtomRemoteSource(sharedHttpClient);
        mAtomSdkRepository = new AtomRepository(atomRemoteSource);

        StartupRequestData.Builder startupRequestDataBuilder = StartupRequestData.builder();

        SessionStartupData.Builder sessionStartupDataBuilder = SessionStartupData.builder();
        sessionStartupDataBuilder.setCohorts(cohorts);

        SessionStartupModel.Builder sessionStartupModelBuilder = SessionStartupModel.builder();
        sessionStartupModelBuilder.setCount(startup.count());
        sessionStartupModelBuilder.setSeconds(startup.seconds());
        sessionStartupModelBuilder.setSessions(startup.sessions());

        sessionStartupDataBuilder.setHistory(sessionStartupModelBuilder.build());
        startupRequestDataBuilder.setApiKey(apikey)
                .setSSID(sSID)
                .setSessionStartup(sessionStartupDataBuilder.build());

        return startupRequestDataBuilder.build();
    }

    /**
     * Sends the startup data request to the server via the repository.
     * Utilizes the provided AtomConsumer to handle success or failure scenarios.
     *
     * @param onStartupDataCompleted A consumer that handles the callback for success or failure.
     *                               - On success, it passes `true`.
     *                               - On failure, it passes `false`.
     * @param startupRequestData     The configured data required for the startup API call.
     */
    public static void sendStartupDataRequest(
            final AtomConsumer<Boolean> onStartupDataCompleted,
            StartupRequestData startupRequestData) {
        try {
            // If mAtomSdkRepository is null, the call throws and the catch below reports false.
            mAtomSdkRepository.sendStartupData(startupRequestData, new AtomRepository.AtomStartupAPIListener() {
                @Override
                public void onStartupDataSent(Boolean isDataSent) {
                    if (onStartupDataCompleted != null) {
                        // Success reports true whatever value isDataSent carries.
                        onStartupDataCompleted.accept(true);
                    }
                }

                @Override
                public void onStartupSentFailed(String errorMessage) {
                    if (onStartupDataCompleted != null) {
                        onStartupDataCompleted.accept(false);
                    }
                }
            });
        } catch (Exception e) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Failed to send startup data. Error: " + e.getMessage());
            if (onStartupDataCompleted != null)
                onStartupDataCompleted.accept(false);
        }
    }

    /**
     * Sends startup data to the server.
     *
     * @param sessionStartup   The session startup data to be sent.
     * @param cohorts          The list of cohort IDs.
     * @param atomConsumer     Consumer to handle the result of the network operation.
     */
    public static void sendStartupData(
            final SessionStartupModel sessionStartup,
            final List<Integer> cohorts,
            final AtomConsumer<Boolean> atomConsumer) {
        try {
            // Missing session data, cohorts, key or SSID gives false without any network call.
            if (sessionStartup == null
                    || cohorts == null
                    || apikey == null
                    || sSID == null) {
                if (atomConsumer != null) {
                    atomConsumer.accept(false);
                }
                return;
            }
            sendStartupDataRequest(atomConsumer, getStartupRequestData(cohorts, sessionStartup));
        } catch (Exception e) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Failed to send start up data. Error: " + e.getMessage());
            if (atomConsumer != null) {
                atomConsumer.accept(false);
            }
        }
    }

    /**
     * Loads the configuration from the server with the given request.
     *
     * @param apikey                  The api key
     * @param SSID                    The session user id
     * @param listener                The Initialization callback listener
     * @param context                 This is application context
     * @param configRequest           The config request builder
     * @param isTest                  This indicates the app is test or not.
     */
    public static void loadConfiguration(
            String apikey,
            String SSID,
            final AtomInitialisationListener listener,
            Context context,
            ConfigRequest.Builder configRequest,
            boolean isTest) {
        // Without a client, this returns without notifying the listener.
        if (sharedHttpClient == null) {
            return;
        }
        AtomRemoteSource atomRemoteSource = new AtomRemoteSource(sharedHttpClient);
        mAtomSdkRepository = new AtomRepository(atomRemoteSource);
        configRequest.setApiKey(apikey)
                .setSsid(SSID)
                .setDate("0");
        try {
            mAtomSdkRepository.loadConfiguration(configRequest, new AtomRepository.AtomRepositoryListener() {
                @Override
                public void onConfigurationFetched(Configuration configuration) {
                    handleOnConfigFetched(configuration, isTest, context, listener);
                }

                @Override
                public void onConfigurationFetchFailed(AtomException atomException) {
                    // The runtime is stopped on failure, so a later start call passes the
                    // isStopped check again.
                    Atom.isConfigurationFetchSuccessful = false;
                    if (listener != null) {
                        listener.onInitialised(false);
                    }
                    AtomLogger.errorLog(Atom.class.getSimpleName(), "Error during AtomDB initialisation Error: " + atomException.getMessage());
                    AtomRuntime.stopAtom(null);
                }
            });
        } catch (Exception e) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Error during AtomDB initialisation. Error: " + e.getMessage());
            if (listener != null) listener.onInitialised(false);
        }
    }

    /**
     * Handles the fetched configuration and initializes AtomDB if necessary.
     *
     * @param atomConfig     The configuration fetched from the server.
     * @param isTest         The boolean flag for test data.
     * @param context        This is Application context
     * @param listener       This is initialised listener
     */
    public static void handleOnConfigFetched(Configuration atomConfig, boolean isTest, Context context, AtomInitialisationListener listener) {
        // The flag is set to true even when the fetched configuration is null.
        Atom.isConfigurationFetchSuccessful = true;
        Atom.atomConfiguration = atomConfig;
        // A null configuration is not stopped here. finaliseStartup then returns early, and the
        // listener is never called.
        if (atomConfiguration != null && !atomConfiguration.shouldStart()) {
            AtomRuntime.stopAtom(null);
            if (listener != null)
                listener.onInitialised(false);
            return;
        }
        initialiseAtomDBAndFinaliseStartup(atomConfig, context, isTest, listener);
        // The remote flush and the feature-vector SQL are started after database initialisation
        // has been requested.
        if (atomConfig != null && !atomConfig.flush().isEmpty()) {
            AtomDB.flushTablesRemotely(atomConfig.flush());
        }
        if (atomConfig != null && !atomConfig.featureVectors().isEmpty()) {
            // Each executed feature ID is added to executedFeatures. ML cohorts check these IDs
            // before running.
            AtomDB.executeFeatureVectorSQLsRemotely(atomConfig.featureVectors(), executedFeatures::add);
        }
        try {
            if (atomConfig != null && !atomConfig.jsTasks().isEmpty()) {
                String customisedScript = injectDeviceInfoIntoScript(atomConfig.jsTasks(), context);
                JavaScriptManager jsManager = Atom.getJsManager();
                if (jsManager == null) {
                    jsManager = new JavaScriptManager();
                    jsManager.setMessageHandler(Atom::handleMessages);
                    setJsManager(jsManager);
                }
                // The script passed here has the device placeholders already filled in.
                jsManager.initialiseJS(context, customisedScript);
            }
        } catch (Exception e) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Error initialising and executing JS " + e.getMessage());
        }
        AtomLogger.infoLog(Atom.class.getSimpleName(), "onConfigurationFetched Configuration fetched");
    }

    public static volatile HttpClient sharedHttpClient;
    public static final Object httpLock = new Object();

    public static WeakReference<JavaScriptManager> jsManagerRef = null;
    public static final Object JS_MANAGER_LOCK = new Object();

    /**
     * A reference whose manager has been collected is cleared, so later calls skip the dead
     * WeakReference.
     */
    public static JavaScriptManager getJsManager() {
        synchronized (JS_MANAGER_LOCK) {
            if (jsManagerRef != null) {
                JavaScriptManager manager = jsManagerRef.get();
                if (manager != null) return manager;
                jsManagerRef = null;
            }
            return null;
        }
    }

    public static void setJsManager(JavaScriptManager manager) {
        synchronized (JS_MANAGER_LOCK) {
            if (jsManagerRef != null) {
                JavaScriptManager oldManager = jsManagerRef.get();
                // The old manager is cleaned up only when it is a different instance. Setting the
                // same manager again leaves it running.
                if (oldManager != null && oldManager != manager) {
                    try {
                        oldManager.cleanup();
                    } catch (Exception e) {
                        AtomLogger.errorLog(Atom.class.getSimpleName(),
                                "Error cleaning up old JS manager: " + e.getMessage());
                    }
                }
            }
            // Passing null drops the reference without cleaning up the old manager.
            jsManagerRef = manager != null ? new WeakReference<>(manager) : null;
        }
    }

    public static String injectDeviceInfoIntoScript(String scriptString, Context context) {
        try {
            String deviceLocale = getDeviceLocale(context);
            AtomLogger.infoLog(Atom.class.getSimpleName(), "Injecting locale:  " + deviceLocale);
            // The placeholders are replaced literally, "$$$" first. For example, "$API$" on API 34
            // becomes "34", and "$PLATFORM$" becomes "android".
            return scriptString
                    .replace("$$$", deviceLocale)
                    .replace("$API$", String.valueOf(Build.VERSION.SDK_INT))
                    .replace("$MAN$", Build.MANUFACTURER)
                    .replace("$PLATFORM$", "android".toLowerCase());
        } catch (Exception e) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Error injecting locale:  " + e.getMessage());
            return scriptString;
        }
    }

    public static String getDeviceLocale(Context context) {
        try {
            // Only the language part is kept, for example "en" from an English locale. Any failure
            // returns "en".
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? context.getResources().getConfiguration().getLocales().get(0).getLanguage()
                    : context.getResources().getConfiguration().locale.getLanguage();
        } catch (Exception e) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Error getting device language: " + e.getMessage());
            return "en";
        }
    }

    public static void handleMessages(String type, String payload) {
        // Each type maps to exactly one handler. Unknown types are only logged.
        switch (type) {
            case "matchAppsCohortFromJs":
                matchAppsCohortFromJs(payload);
                break;
            case "matchHistoryCohortFromJs":
                matchHistoryCohortFromJs(payload);
                break;
            case "getJSData":
                handleGetJSData(payload);
                break;
            case "setJSData":
                handleSetJSData(payload);
                break;
            case "getSDKVersion":
                handleGetSdkVersion();
                break;
            case "getTotalCohorts":
                handleGetTotalCohorts();
                break;
            case "getCalculatedCohorts":
                handleGetCalculatedCohorts();
                break;
            case "isAtomDisabled":
                handleIsAtomDisabled();
                break;
            case "setArchiveAdSessionOnEverySurveyResult":
                handleSetArchiveAdSession(payload);
                break;
            case "executeSql":
                handleExecuteSQL(payload);
                break;
            case "closeSurvey":
                handleSurveyCloseEvent();
                break;
            case "log":
                AtomLogger.infoLog("Atom JS LOG: ",payload);
                break;
            case "removeCohort":
                removeCohort(payload);
                break;
            case "assignCohort":
                assignCohort(payload);
                break;
            case "startJsPeriodicExecution":
                startJsPeriodicExecution(payload);
                break;
            case "stopJsPeriodicExecution":
                // Stop the selected JS engine's periodic execution.
                JavaScriptManager jsManager = Atom.getJsManager();
                if (jsManager != null) {
                    jsManager.stopPeriodicExecution();
                }
                break;
            case "mlRunModel":
                mlRunModel(payload);
                break;
            case "httpRequest":
                handleHttpRequestFromJs(payload);
                break;
            default:
                AtomLogger.errorLog(Atom.class.getSimpleName(), "Unknown message type from JS: " + type);
                break;
        }
    }

    public static void handleSurveyCloseEvent() {
        AtomLogger.infoLog("Atom", "Survey close event received. Close button pressed directly for Survey Json");
    }

    public static void handleGetCalculatedCohorts() {
        int count = 0;
        List<ConfigCohort> cohorts = getCalculatedCohorts();
        if (cohorts != null) {
            count = cohorts.size();
        }
        AtomLogger.infoLog("JetpackJS", "Calculated cohorts count: " + count);

        // The count is put in as a plain number. It is 0 when no list has been calculated yet.
        String jsCode = String.format(Locale.ROOT,
                "try { onGetCalculatedCohortsResult(%d); } catch(e) { console.error('Error:', e); }",
                count);

        AtomLogger.infoLog("JetpackJS", "Generated JS Code: " + jsCode);
        JavaScriptManager jsManager = Atom.getJsManager();
        if (jsManager != null) {
            jsManager.evaluateJavaScriptCode(jsCode);
        }
    }

    public static void handleIsAtomDisabled() {
        // Call the actual method and get the boolean value
        boolean isDisabled = Atom.isAtomDisabled();

        AtomLogger.infoLog("JetpackJS", "isAtomDisabled value: " + isDisabled);

        // Convert boolean to JavaScript boolean (true/false)
        String jsBooleanValue = isDisabled ? "true" : "false";

        String jsCode = String.format(
                "try { onIsAtomDisabledResult(%s); } catch(e) { console.error('Error:', e); }",
                jsBooleanValue
        );

        AtomLogger.infoLog("JetpackJS", "Generated JS Code: " + jsCode);
        JavaScriptManager jsManager = Atom.getJsManager();
        if (jsManager != null) {
            jsManager.evaluateJavaScriptCode(jsCode);
        }
    }

    public static void handleHttpRequestFromJs(String payload) {
        try {
            JSONObject params = new JSONObject(payload);
            // A missing or null "url" and an empty URL both end the request without any JS
            // callback.
            if (params.isNull("url")) {
                return;
            }
            String url = params.optString("url", "");
            if (url.isEmpty()) return;

            /* CSV downloads */
            if ("csv".equalsIgnoreCase(params.optString("responseType", "text"))) {
                AtomCSVImporter.downloadCSV(
                        url,
                        params.optString("headers", null),
                        result -> {
                            // The result array holds the status at index 0 and the body at index
                            // 1. A null result is reported as status "0" with an empty body.
                            if (result != null) deliverHttpResponse(result[0], result[1]);
                            else deliverHttpResponse("0", "");
                        });
                return;
            }

            /* Raw HTTP request through sharedHttpClient. */
            String method = params.optString("method", "GET");
            String headers = params.optString("headers", "");
            String body = params.optString("body", "");
            // The timeout defaults to 10000 ms when the payload gives none.
            int timeoutMs = params.optInt("timeout", 10000);

            AtomRemoteSource remoteSource = new AtomRemoteSource(sharedHttpClient);
            remoteSource.fetchRaw(url, method, headers, body, timeoutMs,
                    rawResponse -> handleHttpResponse(rawResponse));

        } catch (Exception e) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "handleHttpRequestFromJs error: " + e);
        }
    }

    public static void deliverHttpResponse(String status, String body) {
        String escapedStatus = escapeJavaScriptString(status);
        String escapedResponse = escapeJavaScriptString(body);
        // Both values are placed inside single-quoted JS literals, so both must be escaped first.
        String js = String.format(
                "try { onHttpResponseReceived({status: '%s', body: '%s'}); }" +
                        " catch(e) { console.error('onHttpResponseReceived error:', e); }",
                escapedStatus, escapedResponse);
        JavaScriptManager jsManager = Atom.getJsManager();
        if (jsManager != null) {
            jsManager.evaluateJavaScriptCode(js);
        }
    }

    /**
     * Handler for the raw HTTP path.
     * Delivers the status code and raw body to the onHttpResponseReceived callback in JS.
     */
    public static void handleHttpResponse(RawResponse rawResponse) {
        // A null response is reported as status "0" with an empty body.
        String status = rawResponse != null ? String.valueOf(rawResponse.status) : "0";
        String body = rawResponse != null && rawResponse.body != null ? rawResponse.body : "";
        deliverHttpResponse(status, body);
    }

    public static void handleGetSdkVersion() {
        String version = getSDKVersion();
        // An empty or null version is sent as "unknown".
        if (version == null || version.isEmpty()) {
            version = "unknown";
        }
        String escapedVersion = escapeJavaScriptString(version);
        AtomLogger.infoLog("JetpackJS", "SDK Version: " + escapedVersion);
        String jsCode = String.format(
                "try { onSdkVersionReceived('%s'); } catch(e) { console.error('Error:', e); }",
                escapedVersion);
        AtomLogger.infoLog("JetpackJS", "Generated JS Code:  " + jsCode);
        JavaScriptManager jsManager = Atom.getJsManager();
        if (jsManager != null) {
            jsManager.evaluateJavaScriptCode(jsCode);
        }
    }

    public static void handleGetTotalCohorts() {
        int totalCohorts = getTotalCohorts();
        AtomLogger.infoLog("JetpackJS", "Total cohorts value: " + totalCohorts);
        String jsCode = String.format(Locale.ROOT,
                "try { onTotalCohortsReceived(%d); } catch(e) { console.error('Error:', e); }",
                totalCohorts);
        AtomLogger.infoLog("JetpackJS", "Generated JS Code: " + jsCode);
        JavaScriptManager jsManager = Atom.getJsManager();
        if (jsManager != null) {
            jsManager.evaluateJavaScriptCode(jsCode);
        }
    }

    public static void handleSetJSData(String payload) {
        try {
            JSONObject jsonObject = new JSONObject(payload);
            // getString throws when a key is missing. The map is then left unchanged.
            String key = jsonObject.getString("key");
            String value = jsonObject.getString("value");
            setJSData(key, value);
            AtomLogger.debug("Atom setJSData: Key = " + key + ", Value = " + value);
        } catch (JSONException e) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Error parsing setJSData payload. " + e);
        }
    }

    public static void handleGetJSData(String payload) {
        try {
            JSONObject jsonObject = new JSONObject(payload);
            String key = jsonObject.getString("key");
            String value = getJSData(key);
            AtomLogger.infoLog(Atom.class.getSimpleName(), "getJSData:  Key = " + key + ", Value = " + value);
            String escapedKey = escapeJavaScriptString(key);
            // A missing key is sent back as an empty string, not as null.
            String escapedValue = escapeJavaScriptString(value != null ? value : "");
            String jsCode = String.format(
                    "try { onJavaDataReceived('%s', '%s'); } catch(e) { console.error('Error calling onJavaDataReceived:', e); }",
                    escapedKey, escapedValue
            );
            AtomLogger.infoLog("JetpackJS", "Executing JS code: " + jsCode);
            JavaScriptManager jsManager = Atom.getJsManager();
            if (jsManager != null) {
                jsManager.evaluateJavaScriptCode(jsCode);
            }
        } catch (JSONException e) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Error parsing getJSData payload: " + e);
        }
    }

    public static void handleExecuteSQL(String payload) {
        try {
            JSONObject jsonObject = new JSONObject(payload);
            String query = jsonObject.getString("query");
            String callbackId = jsonObject.getString("callbackId");
            AtomLogger.infoLog(Atom.class.getSimpleName(), "Executing SQL: " + query);
            AtomLogger.infoLog(Atom.class.getSimpleName(), "Callback ID: " + callbackId);
            AtomDB.executeSqlFromJetpackJs(query, affectedRows -> {
                // affectedRows is put in unquoted as a JS expression.
                String resultFormatted = String.valueOf(affectedRows);
                String escapedCallbackId = escapeJavaScriptString(callbackId);
                AtomLogger.infoLog("JetpackJS", "SQL Result: " + resultFormatted);
                AtomLogger.infoLog("JetpackJS", "Callback ID: " + escapedCallbackId);
                String jsCode = String.format(
                        "try { onJavaSQLResult('%s', %s); } catch(e) { console.error('Error:', e); }",
                        escapedCallbackId,
                        resultFormatted);
                AtomLogger.infoLog("JetpackJS", "Generated JS Code: " + jsCode);
                final JavaScriptManager jsManager = Atom.getJsManager();
                if (jsManager != null) {
                    jsManager.evaluateJavaScriptCode(jsCode);
                }
            });
        } catch (JSONException e) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Error parsing executeSql payload:  " + e);
        }
    }

    /**
     * Backslashes are escaped first. Otherwise the backslashes added by the later replacements
     * would be doubled. For example, a'b becomes a\'b.
     */
    public static String escapeJavaScriptString(String str) {
        if (str == null) return "";
        return str.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    public static void handleSetArchiveAdSession(String payload) {
        try {
            JSONObject jsonObject = new JSONObject(payload);
            // If "shouldArchive" is missing or not a boolean, an exception is thrown and the flag
            // keeps its previous value.
            shouldArchiveAdSession = jsonObject.getBoolean("shouldArchive");
        } catch (JSONException e) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Error parsing shouldArchive payload. " + e);
        }
    }

    /**
     * Sends impressions data to the remote server.
     *
     * @param atomAdParameters  Ad data that needs to be sent.
     * @param atomSdkRepository AtomRepository instance to handle network operations.
     */
    public static void sendImpressionsData(
            final AtomAdParameters atomAdParameters,
            final AtomRepository atomSdkRepository) {
        // A null repository here throws. impressionFired catches that and logs it.
        atomSdkRepository.sendImpressionsData(atomAdParameters, isImpressionsSent -> {
            if (isImpressionsSent) {
                AtomLogger.infoLog(Atom.class.getName(), "sendImpressionsData Impressions event data sent successfully");
            } else {
                AtomLogger.errorLog(Atom.class.getName(), "Failed to send impressions event data to the back-end");
            }
        });
    }

    /**
     * Initializes the ConsentCountryChecker for location detection.
     *
     * @return ConsentCountryChecker instance
     */
    public static ConsentCountryChecker getConsentCountryChecker(@NonNull final Context context) {
        return new ConsentCountryChecker(context, new SimInfoImpl(context), new TzSettingsImpl(context), new DnsLookupImpl());
    }

    /**
     * Finalizes the startup process.
     * <p>
     * This method is called by {@link #initialiseAtomDBAndFinaliseStartup(Configuration, Context, boolean, AtomInitialisationListener)}
     * after the local database is ready. It delegates the responsibility of starting the core
     * scheduler to the {@link AtomRuntime} and notifies the listener.
     *
     * @param atomSDKConfiguration The loaded configuration for the session.
     * @param listener The {@link AtomInitialisationListener} to notify upon completion.
     * @param context The application context.
     */
    public static void finaliseStartup(Configuration atomSDKConfiguration,
                                        final AtomInitialisationListener listener,
                                        Context context) {
        if (atomSDKConfiguration == null) return;

        AtomLogger.infoLog(Atom.class.getSimpleName(), "Cohorts found from server: " + atomSDKConfiguration.cohorts().size());

        handleAccelerometerGyroscope(
                atomSDKConfiguration.enableAccelerometerDataCollection(),
                atomSDKConfiguration.enableGyroscopeDataCollection(),
                atomSDKConfiguration.accelerometerGyroscopeFrequency(),
                atomSDKConfiguration.accelerometerGyroscopeMaxLimit(),
                atomSDKConfiguration.accelerometerGyroscopeBatchSize(),
                atomSDKConfiguration.accelerometerGyroscopeMaxBatchLimitMs(),
                context);

        if (atomSDKConfiguration.refreshRateInSeconds() > 0) {
            // Refresh rate is set in seconds and converted to milliseconds.
            AtomRuntime.setUsageWriteInterval(atomSDKConfiguration.refreshRateInSeconds() * 1000);
        }

        // Gesture subscription needs an Application. With any other Context it is skipped.
        if (atomSDKConfiguration.enableGestureCollection() && context instanceof Application) {
            GestureDetectionManager.subscribe((Application) context);
        }

        // With sendHistoryOnStart, the usage history and the matched cohort ids are posted at start.
        if (atomSDKConfiguration.sendHistoryOnStart()) {
            AtomDB.getHistory(history -> {
                List<ConfigCohort> cohorts = calculateCohorts(atomSDKConfiguration, history, context);
                calculatedCohorts = cohorts;
                List<Integer> cohortIds = new ArrayList<>();
                for (ConfigCohort cohort : cohorts) {
                    cohortIds.add(cohort.getId());
                }
                sendStartupData(getStartupData(history), cohortIds, isStartupDataSent ->
                        AtomLogger.infoLog(Atom.class.getSimpleName(), "Is Startup data sent. " + isStartupDataSent));
            });
        }

        // Archiving database data to server.
        archiveDBDataToServer(context, atomSDKConfiguration.archiveLocalDB(), atomSDKConfiguration.archiveSeparateTables()).handleStartupIncrements();
        // The listener is told true only after the runtime has been started.
        AtomRuntime.startAtom(context);

        if (listener != null) {
            listener.onInitialised(true);
        }
    }

    /**
     * Validates and adjusts raw sensor configuration parameters (like limits and batch sizes)
     * from the configuration, ensuring they meet minimum requirements and are logically consistent.
     * If values are outside acceptable ranges or contradict each other, necessary adjustments are made.
     */
    public static ValidatedSensorConfig validateAndAdjustSensorParameters(
            int rawMaxLimit, int rawBatchSize, long rawMaxBatchLimitInMillis) {

        int currentMaxLimit = rawMaxLimit;
        int currentBatchSize = rawBatchSize;
        long currentMaxBatchLimitMs = rawMaxBatchLimitInMillis;

        // The minimums are raised one at a time. For example, raw values (2000, 5000, 30000)
        // become a limit of 3000, then a batch of 5000, which is reset to 100 because it is not
        // below 3000, and then 60000 ms.
        if (currentMaxLimit < Constants.ACC_GYRO_MAX_RECORDS_DEFAULT) {
            AtomLogger.errorLog(
                    Atom.class.getSimpleName(),
                    "AccelerometerGyroscopeMaxLimit should be greater than default(3000) value.");
            currentMaxLimit = Constants.ACC_GYRO_MAX_RECORDS_DEFAULT;
        }

        if (currentBatchSize < Constants.SENSOR_DEFAULT_BATCH_SIZE) {
            currentBatchSize = Constants.SENSOR_DEFAULT_BATCH_SIZE;
            AtomLogger.errorLog(
                    Atom.class.getSimpleName(),
                    "AccelerometerGyroscopeMaxBatchSize should be greater than default(100) value.");
        }

        // This check runs after the limit is raised, so it compares against the final limit.
        if (currentBatchSize >= currentMaxLimit) {
            currentBatchSize = Constants.SENSOR_DEFAULT_BATCH_SIZE;
            AtomLogger.errorLog(
                    Atom.class.getSimpleName(),
                    "AccelerometerGyroscopeBatchSize should be less than AccelerometerGyroscopeMaxLimit.");
        }

        if (currentMaxBatchLimitMs < Constants.SENSOR_DEFAULT_BATCH_TIME_MS) {
            AtomLogger.errorLog(
                    Atom.class.getSimpleName(),
                    "AccelerometerGyroscopeMaxBatchLimitMs should be greater than default(60000) value.");
            currentMaxBatchLimitMs = Constants.SENSOR_DEFAULT_BATCH_TIME_MS;
        }

        // After the checks above, the batch size is always at least 100, so this always equals
        // currentBatchSize.
        int effectiveBatchSize = currentBatchSize > 0
                ? currentBatchSize
                : Constants.SENSOR_DEFAULT_BATCH_SIZE;

        return new ValidatedSensorConfig(
                currentMaxLimit,
                currentBatchSize,
                currentMaxBatchLimitMs,
                effectiveBatchSize);
    }

    /**
     * Configures and initializes the accelerometer and/or gyroscope data collection
     * based on the provided settings. Manages the batch consumers responsible for
     * storing the collected data.
     *
     * @param isAccEnabledFromConfig  Flag indicating if accelerometer collection is enabled.
     * @param isGyroEnabledFromConfig Flag indicating if gyroscope collection is enabled.
     * @param frequency               Desired sensor event delivery frequency (Hz). Mapped to Android sensor delays.
     * @param rawMaxLimit             Maximum number of records allowed per sensor table in the database.
     * @param rawBatchSize            Suggested number of records to collect before storing them in a batch.
     * @param rawMaxBatchLimitInMillis Maximum time duration (ms) allowed between sensor events when collecting a batch.
     * @param context                 Application context, required for sensor access.
     */
    public static void handleAccelerometerGyroscope(boolean isAccEnabledFromConfig,
                                                     boolean isGyroEnabledFromConfig,
                                                     int frequency,
                                                     int rawMaxLimit,
                                                     int rawBatchSize,
                                                     long rawMaxBatchLimitInMillis,
                                                     Context context) {

        // If neither sensor is enabled, stop manager and exit.
        if (!isAccEnabledFromConfig && !isGyroEnabledFromConfig) {
            AtomLogger.infoLog(
                    Atom.class.getSimpleName(),
                    "Both Accelerometer and Gyroscope are disabled, stopping managers.");
            AtomSignalTrackManager.stop();
            return;
        }

        // Get validated/adjusted sensor parameters
        ValidatedSensorConfig sensorConfig = validateAndAdjustSensorParameters(
                rawMaxLimit,
                rawBatchSize,
                rawMaxBatchLimitInMillis);

        // Determine sensor delay based on desired frequency
        int sensorDelay = mapFrequencyToSensorDelay(frequency);

        // The manager is initialised with the effective batch size. start below receives the plain
        // batch size.
        AtomSignalTrackManager.initialize(
                context,
                getAccelerometerBatchConsumer(sensorConfig.getMaxDbRecords()),
                getGyroscopeBatchConsumer(sensorConfig.getMaxDbRecords()),
                sensorDelay,
                sensorConfig.getEffectiveBatchSize(),
                sensorConfig.getMaxBatchTimeMillis());

        // Actually start the selected listeners
        AtomSignalTrackManager.start(
                isAccEnabledFromConfig,
                isGyroEnabledFromConfig,
                sensorConfig.getMaxDbRecords(),
                sensorConfig.getBatchSize());
    }

    /**
     * Returns a consumer that receives batches of {@link AccelerometerDBModel}
     * triggered by {@link AtomSignalTrackManager} and forwards them to {@link AtomDB}
     * for storage.
     *
     * @param maxDbRecords The maximum number of accelerometer records to retain in the database
     *
     * @return An {@link AtomConsumer} that handles storing accelerometer data lists.
     */
    public static AtomConsumer<List<AccelerometerDBModel>> getAccelerometerBatchConsumer(int maxDbRecords) {
        return accelerometerDBModels -> {
            // Null or empty batches never reach the database.
            if (accelerometerDBModels != null && !accelerometerDBModels.isEmpty()) {
                AtomLogger.debug(Atom.class.getSimpleName() +
                        "Accelerometer consumer triggered for batch size: " + accelerometerDBModels.size());

                AtomDB.insertAccelerometerBatch(accelerometerDBModels, maxDbRecords, isSuccess -> {
                    AtomLogger.infoLog(Atom.class.getSimpleName(), "Accel batch store result: " + isSuccess);
                });
            }
        };
    }

    /**
     * Returns a consumer that receives batches of {@link GyroscopeDBModel}
     * triggered by {@link AtomSignalTrackManager} and forwards them to {@link AtomDB}
     * for storage.
     *
     * @param maxDbRecords The maximum number of gyroscope records to retain in the database
     *
     * @return An {@link AtomConsumer} that handles storing gyroscope data lists.
     */
    public static AtomConsumer<List<GyroscopeDBModel>> getGyroscopeBatchConsumer(int maxDbRecords) {
        return gyroscopeDBModels -> {
            if (gyroscopeDBModels != null && !gyroscopeDBModels.isEmpty()) {
                AtomLogger.debug(Atom.class.getSimpleName() +
                        "Gyroscope consumer triggered for batch size: " + gyroscopeDBModels.size());

                AtomDB.insertGyroscopeBatch(gyroscopeDBModels, maxDbRecords, isSuccess -> {
                    AtomLogger.infoLog(Atom.class.getSimpleName(), "Gyro batch store result: " + isSuccess);
                });
            }
        };
    }

    // Helper to map frequency to sensor delay constant
    public static int mapFrequencyToSensorDelay(int frequency) {
        // The boundaries are inclusive. For example, 60 Hz gives SENSOR_DELAY_GAME, and 14 Hz
        // gives SENSOR_DELAY_NORMAL.
        if (frequency >= 100) {
            return SensorManager.SENSOR_DELAY_FASTEST;
        } else if (frequency >= 50) {
            return SensorManager.SENSOR_DELAY_GAME;
        } else if (frequency >= 15) {
            return SensorManager.SENSOR_DELAY_UI;
        } else {
            return SensorManager.SENSOR_DELAY_NORMAL;
        }
    }

    /**
     * Handles app shutdown signals.
     * Shuts down background thread pools via {@link AtomSignalTrackManager#release()}.
     */
    public static void onAppShutdown() {
        AtomLogger.infoLog(Atom.class.getSimpleName(), "Application shutting down, requesting background thread shutdown.");
        AtomSignalTrackManager.release();
    }

    /**
     * Checks if all required features for a given cohort have been executed.
     *
     * @param requiredFeatures The list of feature IDs required for the cohort.
     * @return {@code true} if all features have been executed or if the list is null/empty, otherwise {@code false}.
     */
    public static boolean areAllFeaturesForCohortExecuted(final @Nullable List<Integer> requiredFeatures) {
        // A cohort with no required features always counts as ready.
        if (requiredFeatures == null || requiredFeatures.isEmpty()) {
            return true;
        }
        return executedFeatures.containsAll(requiredFeatures);
    }

    /**
     * Calculates user cohorts based on the provided configuration and history data.
     *
     * @param atomConfiguration  The SDK configuration containing cohort definitions.
     * @param history            The user's history data required for matching.
     * @param sdkContext         Application context.
     * @return A list of matched configuration cohorts.
     */
    public static List<ConfigCohort> calculateCohorts(Configuration atomConfiguration,
                                                   @Nullable History history,
                                                   Context sdkContext) {
        List<ConfigCohort> matchedCohorts = new ArrayList<>();
        if (atomConfiguration == null) {
            return matchedCohorts;
        }

        List<ConfigCohort> allConfigCohorts = atomConfiguration.cohorts();
        // The latch starts at the number of configured cohorts. Every branch in
        // processSingleCohort and its helpers must count it down exactly once per cohort, or the
        // await below never returns. An empty cohort list gives a count of zero, so await returns
        // at once.
        CountDownLatch cohortDetection = new CountDownLatch(allConfigCohorts.size());

        EvaluationMetrics evaluationMetrics = new EvaluationMetrics(
                "Native Evaluation", Build.VERSION.SDK_INT
        );
        // The metrics object is bound to the calling thread. performEvaluation and remove below
        // must run on that same thread to see it.
        evaluationMetricsThreadLocal.set(evaluationMetrics);
        PerformanceEvaluationManager.notifyEvaluationStarted(
                "Native Evaluation",
                Build.VERSION.SDK_INT,
                PerformanceEvaluationManager.EvaluationType.COHORT_EVALUATION
        );

        for (ConfigCohort currentIterationCohort : allConfigCohorts) {
            try {
                processSingleCohort(
                        currentIterationCohort,
                        history,
                        sdkContext,
                        matchedCohorts,
                        cohortDetection,
                        atomConfiguration
                );
            } catch (Exception e) {
                String cohortName = (currentIterationCohort != null && currentIterationCohort.getName() != null)
                        ? currentIterationCohort.getName() : "UNKNOWN";
                AtomLogger.errorLog(Atom.class.getSimpleName(), "Unhandled error processing cohort " + cohortName + ". Error: " + e.getMessage());
                // This covers a cohort whose processing threw before its own branch counted down.
                // Without it, one failing cohort would leave the latch above zero.
                cohortDetection.countDown();
            }
        }

        try {
            // This blocks the calling thread until every cohort has reported. If a matcher
            // delivered its result on this same waiting thread, the latch would never reach zero.
            // An interrupt ends the wait early, and the cohorts matched so far are stored and
            // returned.
            cohortDetection.await();
        } catch (InterruptedException e) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Error during cohort match latch await process was interrupted. Error: " + e.getMessage());
        }

        // Database operations are here to store list of calculated cohorts.
        AtomDB.insertOrUpdateMatchedCohorts(
                matchedCohorts,
                isCohortStored -> AtomLogger.infoLog(Atom.class.getSimpleName(), "Cohorts data stored in db: " + isCohortStored));
        PerformanceEvaluationManager.performEvaluation(
                evaluationMetricsThreadLocal,
                "Native Evaluation",
                PerformanceEvaluationManager.EvaluationType.COHORT_EVALUATION
        );
        // This is removed so a reused thread does not carry metrics from this run into a later
        // evaluation.
        evaluationMetricsThreadLocal.remove();
        return matchedCohorts;
    }

    /**
     * Starts periodic execution in the selected JS engine for a given interval (seconds).
     * Clamps to a minimum of 10 seconds.
     */
    public static void startJsPeriodicExecution(String payload) {
        try {
            JSONObject obj = new JSONObject(payload);
            int seconds = obj.getInt("timer");
            // Intervals below 10 seconds are raised to 10. For example, 5 becomes 10.
            if (seconds < 10) seconds = 10;
            JavaScriptManager jsManager = Atom.getJsManager();
            if (jsManager != null) {
                jsManager.startPeriodicExecution(seconds);
            }
            AtomLogger.infoLog(Atom.class.getSimpleName(),
                    "Requested JS periodic execution every " + seconds + " seconds (via JetpackJS).");
        } catch (Exception e) {
            AtomLogger.errorLog(Atom.class.getSimpleName(),
                    "startJsPeriodicExecution failed: " + e.getMessage());
        }
    }

    // ------------------- Cohort Bridges for JS -------------------

    /**
     * Bridge for installed apps check.
     * Expects payload JSON: { "identifier": "<uuid>", "threshold": <double> }
     *
     * @param payload JSON string containing the identifier and threshold.
     */
    public static void matchAppsCohortFromJs(String payload) {
        try {
            JSONObject obj = new JSONObject(payload);
            String identifier = obj.optString("identifier", "");
            double thresholdDouble = obj.optDouble("threshold", 0.0);

            // A null appContext returns without any JS callback. A cleared reference passes a null
            // context on.
            if (appContext == null) {
                AtomLogger.errorLog(Atom.class.getSimpleName(), "context null for matchAppsCohortFromJs ");
                return;
            }
            Context ctx = appContext.get();

            // Config objects
            AppsBasedClassificationMatcher appBasedMatcher = AppsBasedClassificationMatcher.builder().setIdentifier(identifier).build();

            // The cohort is built here from the payload only, with id 0 and a TTL of 0.
            ConfigCohort cohort = ConfigCohort.builder()
                    .setId(0)
                    .setName(identifier)
                    .setThreshold(thresholdDouble > 0.0 ? (float) thresholdDouble : 0f)
                    .setCohortTtl(0)
                    .setAppsBasedClassification(appBasedMatcher)
                    .build();

            cohort.setContext(ctx);

            cohort.matchesInstalledApps(ctx, matched -> {
                String jsCode = String.format(
                        "try { onAppCohortMatchResult(%s); } catch(e) { console.error('Error:', e); }",
                        matched ? "true" : "false");
                AtomLogger.infoLog("JetpackJS","Executing JS code:  " + jsCode);

                JavaScriptManager jsManager = Atom.getJsManager();
                if (jsManager != null) {
                    jsManager.evaluateJavaScriptCode(jsCode);
                }
            });

        } catch (Exception e) {
            // Any exception still answers JS, with false.
            String jsCode = "try { onAppCohortMatchResult(false); } catch(e) { console.error('Error:', e); }";
            JavaScriptManager jsManager = Atom.getJsManager();
            if (jsManager != null) {
                jsManager.evaluateJavaScriptCode(jsCode);
            }
            AtomLogger.errorLog(Atom.class.getSimpleName(), "matchAppsCohortFromJs failed: " + e.getMessage());
        }
    }

    /**
     * Bridge for on-device ML model check.
     *
     * @param payload The JSON string containing the cohortJson definition.
     */
    public static void mlRunModel(String payload) {
        JavaScriptManager jsManager = Atom.getJsManager();
        if (jsManager == null) return;

        // An empty payload returns without any JS callback.
        if (payload == null || payload.trim().isEmpty()) return;

        String cohortJson = null;
        try {
            JSONObject root = new JSONObject(payload);
            cohortJson = root.optString("cohortJson", "");
        } catch (Exception ignore) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Error parsing ML cohort");
        }

        if (cohortJson == null || cohortJson.trim().isEmpty()) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "mlRunModel: cohortJson is null/empty");
            return;
        }

        // Bound cohortJson parsing to defend against oversized inputs.
        int maxBytes = 64 * 1024; // 64 KB
        // The limit is counted in UTF-8 bytes, not characters, so multibyte text reaches it
        // sooner.
        if (cohortJson.getBytes(StandardCharsets.UTF_8).length > maxBytes) {
            AtomLogger.errorLog(Atom.class.getSimpleName(),"mlRunModel: cohortJson exceeds allowed size");
            return;
        }

        Context context = appContext != null ? appContext.get() : null;
        if (context == null) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "mlRunModel: context is null");
            return;
        }

        try {
            JSONObject cohortObj = new JSONObject(cohortJson);
            ConfigCohort cohort = ConfigurationParser.parseCohort(cohortObj);

            if (cohort != null) {
                cohort.matches(context, cohort.getMlModel(), cohort.getThreshold(), (matched, score) -> {
                    String jsCode = String.format(
                            "try { onMlRunModelResult(%s); } catch(e) { console.error('Error:', e); }",
                            score);
                    AtomLogger.infoLog("JetpackJS", "Executing JS code: " + jsCode);
                    if (jsManager != null) {
                        jsManager.evaluateJavaScriptCode(jsCode);
                    }
                });
            } else {
                // An unparseable cohort answers with a score of 0.
                String jsCode = "try { onMlRunModelResult(" + 0 + "); } catch(e) { console.error('Error:', e); }";
                AtomLogger.infoLog("JetpackJS", "Executing JS code: " + jsCode);
                if (jsManager != null) {
                    jsManager.evaluateJavaScriptCode(jsCode);
                }
            }

        } catch (Exception e) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Error calculating ML cohort: " + e.getMessage());
            String jsCode = "try { onMlRunModelResult(" + 0 + "); } catch(e) { console.error('Error:', e); }";
            if (jsManager != null) {
                jsManager.evaluateJavaScriptCode(jsCode);
            }
        }
    }

    /**
     * Bridge for history cohort check.
     * Expects payload JSON: { "cohortJson": { ... } }.
     */
    public static void matchHistoryCohortFromJs(String payload) {
        final JavaScriptManager jsManager = Atom.getJsManager();
        if (jsManager == null) return;

        try {
            if (payload == null || payload.trim().isEmpty()) {
                return;
            }
            JSONObject obj = new JSONObject(payload);
            JSONObject cohortJson = obj.getJSONObject("cohortJson");

            final ConfigCohort cohort = ConfigurationParser.parseCohort(cohortJson);
            // A null cohort or a null appContext returns without any JS callback.
            if (cohort == null) return;

            if (appContext == null) return;
            Context ctx = appContext.get();

            if (ctx != null) {
                cohort.setContext(ctx);
            }
            AtomDB.getHistory(history -> {
                // The manager is read again when history arrives, because it may have been
                // replaced meanwhile.
                final JavaScriptManager jsManagerLocal = Atom.getJsManager();
                try {
                    cohort.matches(history, matched -> {
                        String jsCode = String.format(
                                "try { onHistoryCohortMatchResult(%s); } catch(e) { console.error('Error:', e); }",
                                matched ? "true" : "false");
                        AtomLogger.infoLog("JetpackJS", "Executing JS code: " + jsCode);
                        if (jsManagerLocal != null) {
                            jsManagerLocal.evaluateJavaScriptCode(jsCode);
                        }
                    });
                } catch (Throwable t) {
                    // Throwable is caught here, so even errors inside matching answer JS with
                    // false.
                    String jsErr = "try { onHistoryCohortMatchResult(false); } catch(e) { console.error('Error:', e); }";
                    if (jsManagerLocal != null) {
                        jsManagerLocal.evaluateJavaScriptCode(jsErr);
                    }
                    AtomLogger.errorLog(Atom.class.getSimpleName(), "matchHistoryCohortFromJs error: " + t.getMessage());
                }
            });
        } catch (Exception t) {
            String jsErr = "try { onHistoryCohortMatchResult(false); } catch(e) { console.error('Error:', e); }";
            if (jsManager != null) {
                jsManager.evaluateJavaScriptCode(jsErr);
            }
            AtomLogger.errorLog(Atom.class.getSimpleName(), "matchHistoryCohortFromJs parse error: " + t.getMessage());
        }
    }

    /**
     * Get atom JS data.
     */
    public static HashMap<String, String> getAtomJSData() {
        return atomJSData;
    }

    /**
     * Get JS Data using key.
     *
     * @param key The key used for mapping.
     */
    public static String getJSData(String key) {
        return atomJSData.get(key);
    }

    /**
     * Set JS Data with key.
     *
     * @param key  The key used for mapping.
     * @param value The value used for mapping.
     */
    public static void setJSData(String key, String value) {
        atomJSData.put(key, value);
    }

    /**
     * Get SDK version.
     */
    public static String getSDKVersion() {
        return "3.8.0";
    }

    // -------------------- Atom Cohort Controls --------------------

    /**
     * Bridge for removing a cohort from calculation.
     * Expects payload JSON: { "cohortId": <int> }.
     *
     * @param payload json string that contains the cohort id.
     */
    public static void removeCohort(String payload) {
        int cohortId = 0;
        try {
            // If parsing fails, cohortId stays 0 and the next check returns.
            cohortId = new JSONObject(payload).getInt("cohortId");
        } catch(JSONException e) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Could not parse cohort id correctly");
        }
        if (cohortId <= 0) return;
        if (calculatedCohorts == null) return;

        ConfigCohort targetCohort = null;
        // The scan continues to the end, so when IDs repeat, the last match is the one removed.
        for (ConfigCohort c : calculatedCohorts) {
            if (cohortId == c.id()) {
                targetCohort = c;
            }
        }
        if (targetCohort != null) {
            calculatedCohorts.remove(targetCohort);
            final int removedId = cohortId;
            AtomDB.removeCohort(cohortId,
                    aBoolean -> AtomLogger.infoLog(
                            Atom.class.getSimpleName(), "Cohort " + removedId + " removed from db: " +  aBoolean));
        } else {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Cohort with ID: " + cohortId + " not found");
        }
    }

    /**
     * Assigns a single in-app cohort from a JSON payload string.
     * The cohort is added to the calculated list and persisted to the database.
     *
     * @param payload JSON string representation of the target {@link ConfigCohort}.
     */
    public static void assignCohort(String payload) {
        if (payload == null || payload.trim().isEmpty()) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "assignCohort: cohortJson is null/empty");
            return;
        }

        // Bound payload parsing to defend against oversized inputs.
        int maxBytes = 64 * 1024; // 64 KB
        // This is the same 64 KB UTF-8 byte limit as mlRunModel.
        if (payload.getBytes(StandardCharsets.UTF_8).length > maxBytes) {
            AtomLogger.errorLog(Atom.class.getSimpleName(),"assignCohort: cohortJson exceeds allowed size");
            return;
        }

        try {
            JSONObject cohortObj = new JSONObject(payload);
            final ConfigCohort cohort = ConfigurationParser.parseCohort(cohortObj);
            if (cohort == null) {
                AtomLogger.errorLog(Atom.class.getSimpleName(), "assignCohortFromJson: parsed cohort is null");
                return;
            }

            if (calculatedCohorts == null) {
                calculatedCohorts = new ArrayList<>();
            }
            // The cohort is appended without checking for an existing ID, so repeated calls can
            // list the same ID more than once.
            addMatchedCohortSynchronously(cohort, calculatedCohorts, "custom");

            AtomDB.insertOrUpdateMatchedCohort(cohort,
                    isCohortStored -> AtomLogger.infoLog(Atom.class.getSimpleName(),
                            "Cohorts data stored in db: " + isCohortStored));

        } catch (Exception e) {
            AtomLogger.infoLog(Atom.class.getSimpleName(), "assignCohort error: " + e.getMessage());
        }
    }

    /**
     * Processes a single configuration cohort, determining its type and passing
     * it through the appropriate asynchronous or synchronous matching flow.
     *
     * @param currentCohort    The cohort to process.
     * @param history          The user history data (can be null).
     * @param sdkContext       Application context.
     * @param matchedCohorts   List collecting successfully matched cohorts.
     * @param cohortDetection  Countdown latch for asynchronous evaluations.
     * @param atomConfiguration The overall configuration.
     */
    public static void processSingleCohort(ConfigCohort currentCohort,
                                     @Nullable History history,
                                     Context sdkContext,
                                     List<ConfigCohort> matchedCohorts,
                                     CountDownLatch cohortDetection,
                                     Configuration atomConfiguration) {
        currentCohort.setContext(sdkContext);

        // The checks are ordered. A cohort flagged as more than one type is handled only by the
        // first matching branch: signal, then ML, then event, then history, then apps-based.
        if (currentCohort.isSignal()) {
            processSignalCohort(currentCohort, matchedCohorts, cohortDetection);
        } else if (currentCohort.isML()) {
            processMLCohort(currentCohort, sdkContext, matchedCohorts, cohortDetection, atomConfiguration);
        } else if (currentCohort.isEvent()) {
            processEventCohort(currentCohort, cohortDetection);
        } else if (isHistoryCohortType(currentCohort, history)) {
            processHistoryCohort(currentCohort, history, matchedCohorts, cohortDetection);
        } else if (currentCohort.isAppsBasedClassification()) {
            processAppsBasedCohort(currentCohort, sdkContext, matchedCohorts, cohortDetection);
        } else {
            processOtherCohort(currentCohort, cohortDetection);
        }
    }

    /**
     * Determines if the cohort should be evaluated as a history-based cohort.
     *
     * @param currentCohort The specific cohort configuration to inspect.
     * @param history       The fetched session history.
     * @return {@code true} if the history is available and the cohort relies on historical metrics.
     */
    public static boolean isHistoryCohortType(ConfigCohort currentCohort, @Nullable History history) {
        // When history is null, a history cohort falls through to the apps-based check or the
        // generic branch and is never matched on history.
        return history != null && !currentCohort.isEvent() && currentCohort.historyMatch() != null;
    }

    /**
     * Appends a cohort to the matched list in a thread-safe manner, since
     * cohort match callbacks can run concurrently.
     *
     * @param currentCohort  The matched cohort to add.
     * @param matchedCohorts The collection list for valid cohorts.
     * @param cohortType     A tag indicating the target evaluation flow, used for logging only.
     */
    public static void addMatchedCohortSynchronously(ConfigCohort currentCohort,
                                              List<ConfigCohort> matchedCohorts,
                                              String cohortType) {
        // Match callbacks can add to the same list from several threads. All additions go through
        // this lock.
        synchronized (COHORT_LOCK) {
            AtomLogger.infoLog(Atom.class.getSimpleName(), cohortType + " cohort added: " + currentCohort.getName());
            matchedCohorts.add(currentCohort);
        }
    }

    /**
     * Evaluates a Signal-based cohort against its threshold.
     *
     * @param currentCohort    The signal-based cohort to evaluate.
     * @param matchedCohorts   List collecting valid cohorts.
     * @param cohortDetection  Countdown latch for tracking evaluations.
     */
    public static void processSignalCohort(ConfigCohort currentCohort,
                                     List<ConfigCohort> matchedCohorts,
                                     CountDownLatch cohortDetection) {
        try {
            if (currentCohort.matchesSignals(currentCohort.getThreshold())) {
                addMatchedCohortSynchronously(currentCohort, matchedCohorts, "Signal");
            }
        } catch (Exception e) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Error during Signal cohort match for " + currentCohort.getName() + ": " + e.getMessage());
        } finally {
            AtomLogger.infoLog(Atom.class.getSimpleName(), "Signal Countdown called: " + currentCohort.getName());
            // The countdown sits in finally, so it runs once whether the signal match returns or
            // throws.
            cohortDetection.countDown();
        }
    }

    /**
     * Evaluates an ML-based cohort asynchronously using the local ML engine.
     * ML models run sequentially through the {@link MLSequentialModelRunner}.
     *
     * @param currentCohort     The machine-learning cohort config.
     * @param sdkContext        Application context.
     * @param matchedCohorts    List collecting valid cohorts.
     * @param cohortDetection   Countdown latch for tracking evaluations.
     * @param atomConfiguration The main configuration object providing the delay between ML cohorts.
     */
    public static void processMLCohort(ConfigCohort currentCohort,
                                 Context sdkContext,
                                 List<ConfigCohort> matchedCohorts,
                                 CountDownLatch cohortDetection,
                                 Configuration atomConfiguration) {

        // An ML cohort whose required features have not all run is skipped. It still counts the
        // latch down so calculateCohorts can finish.
        if (!areAllFeaturesForCohortExecuted(currentCohort.getMlModel().featureUUIDs())) {
            AtomLogger.infoLog(Atom.class.getSimpleName(), "ML features not executed skipping cohort: " + currentCohort.getName());
            cohortDetection.countDown();
            return;
        }
        // ML model cohorts run one at a time.
        Runnable mlModelTask = () -> {
            try {
                currentCohort.matches(sdkContext, currentCohort.getMlModel(), currentCohort.getThreshold(), (isMatched, score) -> {
                    try {
                        if (isMatched) {
                            addMatchedCohortSynchronously(currentCohort, matchedCohorts, "ML");
                        }
                    } catch (Exception e) {
                        AtomLogger.errorLog(Atom.class.getSimpleName(), "Error processing ML match result for " + currentCohort.getName() + ": " + e.getMessage());
                    } finally {
                        AtomLogger.infoLog(Atom.class.getSimpleName(), "ML Countdown called: " + currentCohort.getName());
                        cohortDetection.countDown();
                        // The runner advances whether or not the cohort matched. The configured
                        // delay is applied before the next model runs.
                        mlSequentialModelRunner.next(atomConfiguration.mlCohortsCalculationDelayInMilliseconds());
                    }
                });
            } catch (Exception e) {
                AtomLogger.errorLog(Atom.class.getSimpleName(), "Error invoking cohort.matches for ML cohort " + currentCohort.getName() + ": " + e.getMessage());
                AtomLogger.infoLog(Atom.class.getSimpleName(), "ML Countdown called (due to error in matches setup): " + currentCohort.getName());
                cohortDetection.countDown();
                // This is the error path of the same rule: count down once and advance the runner,
                // so one failing model does not block the queue.
                mlSequentialModelRunner.next(atomConfiguration.mlCohortsCalculationDelayInMilliseconds());
            }
        };

        try {
            mlSequentialModelRunner.add(currentCohort.mlModel(), mlModelTask);
        } catch (Exception e) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Error adding ML cohort " + currentCohort.getName() + " to runner: " + e.getMessage());
            AtomLogger.infoLog(Atom.class.getSimpleName(), "ML Countdown called (due to error in runner.add): " + currentCohort.getName());
            // The task was never queued here, so only the latch is counted down. There is no
            // finished task to advance the runner past.
            cohortDetection.countDown();
        }
    }

    /**
     * Logs Event-type cohorts without matching them and counts down the latch.
     *
     * @param currentCohort  The event cohort.
     * @param cohortDetection Countdown latch for tracking.
     */
    public static void processEventCohort(ConfigCohort currentCohort, CountDownLatch cohortDetection) {
        try {
            AtomLogger.infoLog(Atom.class.getSimpleName(), "Event cohort processed (no specific matching defined in snippet for this path): " + currentCohort.getName());
        } finally {
            AtomLogger.infoLog(Atom.class.getSimpleName(), "Event Countdown called: " + currentCohort.getName());
            // Event cohorts are never added to the matched list. They only release their latch
            // slot.
            cohortDetection.countDown();
        }
    }

    /**
     * Evaluates a History-based cohort using historical usage metrics.
     *
     * @param currentCohort   The history cohort configuration object.
     * @param history         Historical session data from the database.
     * @param matchedCohorts  List collecting valid cohorts.
     * @param cohortDetection Countdown latch for tracking.
     */
    public static void processHistoryCohort(ConfigCohort currentCohort,
                                      History history,
                                      List<ConfigCohort> matchedCohorts,
                                      CountDownLatch cohortDetection) {
        try {
            currentCohort.matches(history, isMatched -> {
                try {
                    if (isMatched) {
                        addMatchedCohortSynchronously(currentCohort, matchedCohorts, "History");
                    }
                } catch (Exception e) {
                    AtomLogger.errorLog(Atom.class.getSimpleName(), "Error processing History match result for " + currentCohort.getName() + ": " + e.getMessage());
                } finally {
                    AtomLogger.infoLog(Atom.class.getSimpleName(), "History Countdown called: " + currentCohort.getName());
                    // The countdown is in the callback's finally. If matches never calls the
                    // callback, this cohort's slot is never released.
                    cohortDetection.countDown();
                }
            });
        } catch (Exception e) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Error invoking cohort.matches for History cohort " + currentCohort.getName() + ": " + e.getMessage());
            AtomLogger.infoLog(Atom.class.getSimpleName(), "History Countdown called (due to error in matches setup): " + currentCohort.getName());
            cohortDetection.countDown();
        }
    }

    /**
     * Evaluates an Apps-based classification cohort against the installed apps.
     *
     * @param cohort         The package-matching cohort.
     * @param context        Application context.
     * @param matchedCohorts List collecting valid cohorts.
     * @param latch          (Optional) Countdown latch, used when run asynchronously.
     */
    public static void matchAndCalculateForAppBased(@NonNull ConfigCohort cohort, @NonNull Context context, @NonNull List<ConfigCohort> matchedCohorts, @Nullable CountDownLatch latch) {
        cohort.matchesInstalledApps(context, isMatched -> {
            try {
                if (isMatched) {
                    addMatchedCohortSynchronously(cohort, matchedCohorts, "App based");
                }
            } catch (Exception e) {
                AtomLogger.errorLog(Atom.class.getSimpleName(), "Error processing App based match result for " + cohort.getName() + ": " + e.getMessage());
            } finally {
                AtomLogger.infoLog(Atom.class.getSimpleName(), "App based Countdown called: " + cohort.getName());
                // A null latch lets this run outside a batch evaluation without any countdown.
                if (latch != null)
                    latch.countDown();
            }
        });
    }

    /**
     * Runs apps-based matching and counts down the latch if the setup fails.
     *
     * @param currentCohort  The package-matching cohort definition.
     * @param sdkContext     Application context.
     * @param matchedCohorts List collecting valid cohorts.
     * @param cohortDetection Countdown latch for tracking.
     */
    public static void processAppsBasedCohort(ConfigCohort currentCohort,
                                        Context sdkContext,
                                        List<ConfigCohort> matchedCohorts,
                                        CountDownLatch cohortDetection) {
        try {
            matchAndCalculateForAppBased(currentCohort, sdkContext, matchedCohorts, cohortDetection);
        } catch (Exception e) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Error invoking cohort.matchesInstalledApps for " + currentCohort.getName() + ": " + e.getMessage());
            AtomLogger.infoLog(Atom.class.getSimpleName(), "App based Countdown called (due to error in matches setup): " + currentCohort.getName());
            // This counts down only when the call itself throws. Once the call returns, the
            // callback is responsible for the countdown.
            cohortDetection.countDown();
        }
    }

    /**
     * Logs cohorts of any other type and counts down the latch.
     *
     * @param currentCohort   The default generic cohort.
     * @param cohortDetection Countdown latch for tracking.
     */
    public static void processOtherCohort(ConfigCohort currentCohort, CountDownLatch cohortDetection) {
        try {
            AtomLogger.infoLog(Atom.class.getSimpleName(), "Other cohort processed (no specific matching): " + currentCohort.getName());
        } finally {
            AtomLogger.infoLog(Atom.class.getSimpleName(), "Other Countdown called: " + currentCohort.getName());
            // Unclassified cohorts are never matched. They only release their latch slot.
            cohortDetection.countDown();
        }
    }

    /**
     * Sends an impression event to the remote endpoint.
     *
     * @param atomAdParameters Parameters of the ad impression.
     */
    public static void impressionFired(AtomAdParameters atomAdParameters) {
        if (atomAdParameters == null) {
            return;
        }
        try {
            AtomRemoteSource atomRemoteSource = new AtomRemoteSource(sharedHttpClient);
            mAtomSdkRepository = new AtomRepository(atomRemoteSource);
            sendImpressionsData(atomAdParameters, mAtomSdkRepository);
        } catch (Exception e) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Failed to send impressions data. Error: " + e.getMessage());
        }
    }

    /**
     * Replaces the stored list of installed apps.
     *
     * @param appInfoList List of package-specific properties.
     */
    public static void setInstalledApps(List<AppInfo> appInfoList) {
        // The list is cleared before refilling, so the stored set always equals the last argument
        // passed.
        Atom.appInfoList.clear();
        Atom.appInfoList.addAll(appInfoList);
    }

    public static List<AppInfo> getInstalledApps() {
        return appInfoList;
    }

    /**
     * Builds session startup data from the user's session history.
     *
     * @param history             User history to collect startupData.
     */
    public static SessionStartupModel getStartupData(@Nullable final History history) {
        // A null history produces counts of zero and an empty session list.
        List<UserSessionData> userSessionDataList = history != null
                ? history.getUserSessionDBS()
                : new ArrayList<>();

        SessionStartupModel.Builder sessionStartupModelBuilder = SessionStartupModel.builder();

        int tempCount = 0;
        int tempSeconds = 0;
        List<SessionModel> sessions = new ArrayList<>();

        for (UserSessionData userSessionData : userSessionDataList) {
            // The totals are summed as int values.
            tempCount += userSessionData.getUsageCount();
            tempSeconds += userSessionData.getUsageSeconds();

            SessionModel.Builder sessionModelBuilder = SessionModel.builder();
            sessionModelBuilder.setCount(userSessionData.getUsageCount());
            sessionModelBuilder.setSeconds(userSessionData.getUsageSeconds());

            sessions.add(sessionModelBuilder.build());
        }

        sessionStartupModelBuilder.setCount(tempCount);
        sessionStartupModelBuilder.setSeconds(tempSeconds);
        sessionStartupModelBuilder.setSessions(sessions);
        return sessionStartupModelBuilder.build();
    }

    /**
     * Stores the Google Advertising ID (GAID) in the database if available.
     *
     * @param context - Application context.
     */
    public static void getGAIDInfo(Context context) {
        // Device info is stored only when a GAID or Amazon ID was found.
        if (gaID != null) {
            AtomDB.insertOrUpdateDeviceInfo(context, gaID, isDeviceInfoInserted -> AtomLogger.infoLog(Atom.class.getSimpleName(),"Device info stored in db: " + isDeviceInfoInserted));
        }
    }

    /**
     * Retrieves and stores the Amazon device advertising ID based on ad tracking preferences.
     *
     * @param context - Application context used to access system settings.
     */
    public static void calculateDeviceIdForAmazonDevice(Context context) {
        try {
            // --- Amazon device: use advertising_id and check limit_ad_tracking ---
            int limitAdTracking = Settings.Secure.getInt(
                    context.getContentResolver(), "limit_ad_tracking", 2
            );

            if (limitAdTracking == 0) {
                // User has not opted out of ad tracking - safe to get the ID
                String amazonAdId = Settings.Secure.getString(context.getContentResolver(), "advertising_id");
                if (amazonAdId != null) {
                    gaID = amazonAdId;
                }
            }
            // Otherwise the ID is not fetched.
        } catch (Exception e) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Error fetching Amazon device ID: " + e.getMessage());
        }
    }

    /**
     * Checks if the AdMob SDK is available on the classpath.
     *
     * @return {@code true} if the AdMob library is present, {@code false} otherwise.
     */
    public static boolean isAdMobAvailable() {
        return Reflections.isClassInClasspath(GOOGLE_ADVERTISING_ID_CLIENT_CLASS_NAME);
    }

    /**
     * Creates and returns an instance of GoogleAdvertisingClientInfo, used to interact with Google Ads features.
     *
     * @param applicationContext - The application context required for initialization.
     */
    public static GoogleAdvertisingClientInfo getGoogleAdvertisingClientInfo(Context applicationContext) {
        return new GoogleAdvertisingClientInfo(applicationContext);
    }

    /**
     * Checks whether the user's selections on the app can be determined from TCString in GDPR region.
     *
     * @param consentCountryChecker The instance of ConsentCountryChecker to check country location.
     * @param sharedPrefs         SharedPreferences instance to read the GDPR TCString.
     * @param configRequest        The ConfigRequest built and stored.
     * @param context              The Application Context
     * @param apikey               The ApiKey
     * @param isTest               Boolean before configuration fetch
     * @param listener              The Initialisation listener callback that is passed while starting Atom.
     */
    public static void checkForNonCCPALocations(
            final ConsentCountryChecker consentCountryChecker,
            final SharedPreferences sharedPrefs,
            final ConfigRequest.Builder configRequest,
            final Context context,
            final String apikey,
            final boolean isTest,
            final AtomInitialisationListener listener) {
        DetectionWrapper.getInstance().createGDPRLocationDetector(consentCountryChecker, inGdprRegion -> {
            if (inGdprRegion != null && inGdprRegion) {
                // A null or unparseable TC string throws in the checks below and ends in the
                // failure branch.
                String tCString = sharedPrefs.getString("IABTCF_TCString", null);
                // If tCString exists go for TCFApi
                try {
                    TCFApi iabtcfApi = new TCFApi(tCString);
                    boolean isVendorConsentGiven = iabtcfApi.isVendorConsentGiven(Constants.VERVE_VENDOR_ID);
                    // Every listed purpose must be consented to, in addition to the vendor
                    // consent. Missing any one fails the check.
                    boolean havingAllConsent = iabtcfApi.isPurposeConsentGiven(Constants.TCF_PURPOSE_FLAG_1) && iabtcfApi.isPurposeConsentGiven(Constants.TCF_PURPOSE_FLAG_3) && iabtcfApi.isPurposeConsentGiven(Constants.TCF_PURPOSE_FLAG_4) && iabtcfApi.isPurposeConsentGiven(Constants.TCF_PURPOSE_FLAG_7) && iabtcfApi.isPurposeConsentGiven(Constants.TCF_PURPOSE_FLAG_9) && iabtcfApi.isPurposeConsentGiven(Constants.TCF_PURPOSE_FLAG_10);

                    if ((isVendorConsentGiven) && (havingAllConsent)) {
                        // The TC string is attached only after consent has passed.
                        configRequest.setTcString(tCString);
                        startAtom(context, apikey, isTest, listener, configRequest);
                    } else {
                        atomCheckFailed(listener, "user opting out from GDPR");
                    }
                } catch (Exception e) {
                    // Handles a missing or unparsable TC string.
                    atomCheckFailed(listener, "Error in parsing Gdpr TC String");
                }
            } else {
                // Outside the GDPR region, startup goes ahead without a TC string.
                startAtom(context, apikey, isTest, listener, configRequest);
            }
        });
    }

    /**
     * To log error if atom is disabled if user is opted out from LGPD , CCPA and GDPR location.
     * Callback is passed to user to acknowledge user is opted out from corresponding location.
     *
     * @param listener       The Initialisation listener callback that is passed while starting Atom.
     * @param errorMessage   The error message to be logged.
     */
    public static void atomCheckFailed(final AtomInitialisationListener listener, final String errorMessage) {
        AtomLogger.errorLog(Atom.class.getSimpleName(), "Cannot start ATOM " + errorMessage);
        // Leave the runtime stopped, as a failed configuration fetch does, so a later start runs.
        AtomRuntime.stopAtom(null);
        if (listener != null) {
            listener.onInitialised(false);
        }
    }

    /**
     * Checks if the current context is running in the main process of the application.
     * This prevents the SDK from being initialised multiple times by separate processes.
     *
     * @param context The application context.
     * @return @true if the code is running in the application's main process, @false otherwise.
     */
    public static boolean isMainProcess(Context context) {
        if (context == null) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Context is null in isMainProcess.");
            return false;
        }

        try {

            // Get the package name of the application itself.
            String applicationPackageName = context.getPackageName();

            // Get the name of the current process using the most reliable method available.
            String currentProcessName = resolveProcessName(context);

            // If process name could not be determined, fail safely.
            if (currentProcessName == null || currentProcessName.isEmpty()) {
                AtomLogger.errorLog(Atom.class.getSimpleName(), "Could not determine process name. Defaulting to false.");
                // An unknown process name counts as a secondary process, so start does not run.
                return false;
            }

            // The name of the currently running process must be identical to the app's main package name.
            return applicationPackageName.equals(currentProcessName);

        } catch (Exception e) {
            // Catch any unexpected errors during the process to prevent crashes and fail safely.
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Exception in isMainProcess: " + e.getMessage());
            return false;
        }
    }

    /**
     * Resolves the current process name using the best available method for the running Android version.
     * Tries three strategies in order:
     * 1. {@code Application.getProcessName()} - available on API 28+.
     * 2. Querying the {@code ActivityManager} service to find the current process by its PID.
     * 3. Reading the {@code /proc/self/cmdline} file as a last resort.
     *
     * @param context The application context required for accessing system services.
     * @return The name of the current process, or null if it cannot be determined.
     */
    public static String resolveProcessName(Context context) {
        // On API 28+, ask the Application directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Application.getProcessName exists only from API 28, hence the version check.
            String processName = Application.getProcessName();
            if (processName != null && !processName.isEmpty()) {
                return processName;
            }
        }

        // As a fallback, query the system's Activity Manager.
        String processName = getProcessNameFromActivityManager(context);
        if (processName != null && !processName.isEmpty()) {
            return processName;
        }

        // As a final method, read the process name from the system file.
        return getProcessNameFromCmdline();
    }

    /**
     * Retrieves the process name by querying the {@code ActivityManager} service.
     * It finds the current app's process by its unique PID and returns its registered process name.
     *
     * @param context The application context.
     * @return The process name, or null if it cannot be found.
     */
    public static String getProcessNameFromActivityManager(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }

        List<ActivityManager.RunningAppProcessInfo> runningProcesses = manager.getRunningAppProcesses();
        if (runningProcesses == null) {
            return null;
        }

        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            // The current process is matched by PID. Null entries in the list are skipped.
            if (processInfo != null && processInfo.pid == myPid) {
                return processInfo.processName;
            }
        }
        return null;
    }

    /**
     * Reads the process name directly from the {@code /proc/self/cmdline} file.
     *
     * @return The process name, or null if it cannot be read.
     */
    public static String getProcessNameFromCmdline() {
        // try-with-resources closes the BufferedReader.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/cmdline"))) {
            String line = reader.readLine();
            if (line != null) {
                // The line might contain binary data after a null character.
                // We only need the part up to that point.
                int nullByteIndex = line.indexOf('\0');
                // The name ends at the first NUL. If the line starts with NUL, or has none, the
                // whole trimmed line is returned.
                return nullByteIndex > 0 ? line.substring(0, nullByteIndex).trim() : line.trim();
            }
        } catch (Exception e) {
            AtomLogger.errorLog(Atom.class.getSimpleName(), "Error reading /proc/self/cmdline: " + e.getMessage());
        }
        return null;
    }

}

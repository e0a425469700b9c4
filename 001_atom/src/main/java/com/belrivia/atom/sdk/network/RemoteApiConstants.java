/*
 * Collects the string constants that name APIs, cohort types and configuration keys, and offers
 * withTestHost, which rewrites an endpoint onto the test URL set through Atom when one is present.
 * The constants are plain values, and the groups of keys cover cohort definitions, scheduling
 * intervals, custom event rules, ML model settings, local database archiving and motion sensor
 * collection.
 */
package com.belrivia.atom.sdk.network;

import android.text.TextUtils;

import com.belrivia.atom.sdk.Atom;

import java.net.URI;

public class RemoteApiConstants {

    /**
     * When a test URL is set ({@link Atom#setTestURL}), moves the given endpoint to the test URL's
     * scheme, host and port, keeping the endpoint's own path and query. Otherwise returns it unchanged.
     */
    public static String withTestHost(String url) {
        String testUrl = Atom.getTestURL();
        // Both a null and an empty test URL leave the endpoint unchanged.
        if (TextUtils.isEmpty(testUrl)) {
            return url;
        }
        // URI.create throws IllegalArgumentException for a malformed string, and that exception
        // reaches the caller of withTestHost.
        URI test = URI.create(testUrl);
        URI endpoint = URI.create(url);
        return test.getScheme() + "://" + test.getRawAuthority() + endpoint.getRawPath()
                + (endpoint.getRawQuery() != null ? "?" + endpoint.getRawQuery() : "");
    }

    /**
     * Short names of the impression and start APIs.
     */
    public static final String IMPRESSION_API = "impressions";
    public static final String START_API = "start";

    //cohortServe names as received from server side.
    public static final String HISTORY_COHORT = "history";
    public static final String APP_BASED_CLASS_COHORT = "appsBasedClassification";
    public static final String ML_MODEL_COHORT = "ml_model";
    public static final String CUSTOM_COHORT = "custom";
    public static final String SIGNALS_COHORT = "signals";


    // COHORT KEYS
    public static final String COHORT_ID = "id";
    public static final String ENTITY_NAME = "name";
    public static final String COHORT_THRESHOLD = "threshold";
    /**
     * Unlike most neighbouring keys this one is snake_case, so each value has to be kept exactly
     * as spelled.
     */
    public static final String COHORT_TTL = "cohort_ttl";

    public static final String ENABLE_GESTURE_COLLECTION = "enableGestureCollection";

    public static final String SEND_HISTORY_ON_START = "sendHistoryOnStart";

    public static final String DATE = "date";
    public static final String VERSION = "version";

    /**
     * The keys below include their time unit in the string, here seconds.
     */
    public static final String SHOULD_START = "shouldStart";
    public static final String REFRESH_RATE_IN_SECONDS = "initialRefreshRateInSeconds";
    public static final String CYCLIC_CALCULATION_RATE_IN_SECONDS = "cyclicCalculationRateInSeconds";
    public static final String INITIAL_CALCULATION_RATE_IN_SECONDS = "initialCalculationRateInSeconds";
    public static final String INITIAL_CLEANUP_IN_SECONDS = "initialCleanupInSeconds";
    public static final String CYCLIC_CLEANUP_IN_SECONDS = "cyclicCleanupInSeconds";

    public static final String COHORTS = "cohorts";

    public static final String FEATURE_VECTORS = "features";

    /**
     * Keys describing a custom cohort's event rule, including counts, ordering and a lookup range
     * given in milliseconds.
     */
    public static final String CUSTOM_EVENTS = "events";
    public static final String CUSTOM_TOTAL_COUNT = "total_count";
    public static final String CUSTOM_MATCH_COUNT = "match_count";
    public static final String CUSTOM_ORDERED = "ordered";
    public static final String CUSTOM_LOOKUP_RANGE_MS = "lookup_range_ms";
    public static final String CUSTOM_NAME = "table_name";
    public static final String CUSTOM_VALUE = "value";

    public static final String FEATURE_PROVIDER_DICT_KEYS = "featureProviderDictKeys";
    public static final String FEATURE_VALUE_KEY = "featureValueKey";

    public static final String IDENTIFIER = "identifier";
    public static final String PREPROCESSING = "preprocessing";
    public static final String FEATURE_DEPENDENCIES = "feature_dependencies";

    public static final String ML_SOURCE = "source";
    public static final String ML_STATEMENT = "statement";

    public static final String MIN_SESSION_COUNT = "minimumSessionCount";
    public static final String ML_DATA_SIZE_REQUIRED_TO_START_PREDICTION = "dataSizeRequiredToStartPrediction";

    public static final String ML_CONFIG_KEYS = "config_keys";
    public static final String ML_KEY = "key";
    public static final String ML_TYPE = "type";
    /**
     * This interval is in seconds, while the delay key below is in milliseconds.
     */
    public static final String ML_CALCULATE_INTERVAL_IN_SECS = "calculationIntervalInSeconds";
    public static final String ML_MODEL_URL = "url";
    public static final String ML_COHORT_CALC_DELAY_IN_MS = "mlCohortsCalculationDelayInMilliseconds";

    public static final String ARCHIVE_LOCAL_DB ="archiveLocalDbs";
    public static final String ARCHIVE_SEPARATE_TABLES ="archiveSeparateTables";
    public static final String ARCHIVE_TABLES_TO_EXPORT ="tableNamesToExport";
    /**
     * "shouldArchive" is a different string from "shouldArchiveLocalDbs" further down, so the two
     * keys cannot be swapped.
     */
    public static final String ARCHIVE_LOCAL_DB_SHOULD_ARCHIVE ="shouldArchive";
    public static final String ARCHIVE_LOCAL_DB_SAMPLING_RATE ="samplingRate";
    public static final String ARCHIVE_LOCAL_DB_UPLOAD_FREQ ="uploadFrequency";
    /**
     * "days" and "startupCount" are the two constants whose names extend the upload frequency
     * prefix.
     */
    public static final String ARCHIVE_LOCAL_DB_UPLOAD_FREQ_DAYS ="days";
    public static final String ARCHIVE_LOCAL_DB_UPLOAD_FREQ_START_UP_COUNT ="startupCount";
    public static final String SHOULD_ARCHIVE_LOCAL_DB = "shouldArchiveLocalDbs";

    public static final String FLUSH = "flush";

    public static final String JS_TASKS = "jsTaskScript";

    public static final String QUERY = "query";
    public static final String REPETITION_INTERVAL_IN_SECONDS = "repetitionIntervalInSeconds";

    public static final String ENABLE_GYROSCOPE_DATA_COLLECTION = "enableGyroscopeDataCollection";
    public static final String ENABLE_ACCELEROMETER_DATA_COLLECTION = "enableAccelerometerDataCollection";

    public static final String ACCELEROMETER_GYROSCOPE_FREQUENCY = "accelerometerGyroscopeFrequency";
    public static final String ACCELEROMETER_GYROSCOPE_MAX_LIMIT = "accelerometerGyroscopeMaxLimit";
    public static final String ACCELEROMETER_GYROSCOPE_BATCH_SIZE = "accelerometerGyroscopeBatchSize";
    /**
     * This limit is in milliseconds, unlike the frequency, count and batch size keys above it.
     */
    public static final String ACCELEROMETER_GYROSCOPE_MAX_BATCH_LIMIT_MS = "accelerometerGyroscopeMaxBatchLimitMs";

}

package com.belrivia.atom.sdk.models.config;

import static com.belrivia.atom.sdk.network.RemoteApiConstants.*;

import androidx.annotation.Nullable;

import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.models.FlushTable;
import com.belrivia.atom.sdk.models.config.signals.Signals;
import com.belrivia.atom.sdk.rules.matchers.CustomMatcher;
import com.belrivia.atom.sdk.rules.matchers.HistoryMatch;
import com.belrivia.atom.sdk.rules.matchers.MlModelMatcher;
import com.belrivia.atom.sdk.rules.matchers.StringRuleMatcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the server's configuration JSON into a {@link Configuration}. Every property gets a value:
 * absent keys give empty lists, "" strings, false, 0, and archiving "off".
 */
public final class ConfigurationParser {

    // Cohort keys that are not in RemoteApiConstants (they come from the earlier cohort format).
    public static final String TIMEZONE = "timezone";
    public static final String MODEL = "model";
    public static final String LOCALE = "locale";
    public static final String APP_CLASSIFICATION = "appClassification";

    private ConfigurationParser() {
    }

    /**
     * @return the configuration, or null when the text is not a JSON object or cannot be built.
     */
    @Nullable
    public static Configuration parse(String json) {
        try {
            JSONObject root = new JSONObject(json);

            List<ConfigCohort> cohorts = new ArrayList<>();
            JSONArray cohortsJson = root.optJSONArray(COHORTS);
            // A non-object entry or a cohort that fails to build is skipped, and the rest of the
            // configuration still loads.
            for (int i = 0; cohortsJson != null && i < cohortsJson.length(); i++) {
                JSONObject cohortJson = cohortsJson.optJSONObject(i);
                ConfigCohort cohort = cohortJson == null ? null : parseCohort(cohortJson);
                if (cohort != null) {
                    cohorts.add(cohort);
                }
            }

            List<FeatureVector> features = new ArrayList<>();
            JSONArray featuresJson = root.optJSONArray(FEATURE_VECTORS);
            for (int i = 0; featuresJson != null && i < featuresJson.length(); i++) {
                // Unlike cohorts, a non-object entry here throws and makes the whole parse return
                // null. The same applies to flush entries.
                JSONObject f = featuresJson.getJSONObject(i);
                features.add(FeatureVector.builder()
                        .setId(f.optInt(COHORT_ID))
                        .setName(f.optString(ENTITY_NAME, null))
                        .setStatement(f.optString(ML_STATEMENT, ""))
                        .setInitialCalculationRateInSeconds(f.optInt(INITIAL_CALCULATION_RATE_IN_SECONDS))
                        .setCyclicCalculationRateInSeconds(f.optInt(CYCLIC_CALCULATION_RATE_IN_SECONDS))
                        .build());
            }

            List<FlushTable> flush = new ArrayList<>();
            JSONArray flushJson = root.optJSONArray(FLUSH);
            for (int i = 0; flushJson != null && i < flushJson.length(); i++) {
                JSONObject f = flushJson.getJSONObject(i);
                flush.add(FlushTable.builder()
                        .setName(f.optString(ENTITY_NAME, ""))
                        .setQuery(f.optString(QUERY, ""))
                        .setRefreshRateInitialSeconds(f.optInt(INITIAL_CLEANUP_IN_SECONDS))
                        .setRefreshRateLaterSeconds(f.optInt(CYCLIC_CLEANUP_IN_SECONDS))
                        .build());
            }

            JSONObject archiveJson = root.optJSONObject(ARCHIVE_LOCAL_DB);
            if (archiveJson == null) archiveJson = new JSONObject();
            // frequency never returns null, so an absent frequency gives "" for days and
            // startupCount.
            JSONObject archiveFreq = frequency(archiveJson);
            ArchiveLocalDB archiveLocalDB = ArchiveLocalDB.builder()
                    .setShouldArchive(archiveJson.optBoolean(ARCHIVE_LOCAL_DB_SHOULD_ARCHIVE))
                    .setSamplingRate(archiveJson.optDouble(ARCHIVE_LOCAL_DB_SAMPLING_RATE, 0))
                    .setUploadFrequency(ArchiveLocalDB.UploadFrequency.builder()
                            .setDays(archiveFreq.optString(ARCHIVE_LOCAL_DB_UPLOAD_FREQ_DAYS, ""))
                            .setStartupCount(archiveFreq.optString(ARCHIVE_LOCAL_DB_UPLOAD_FREQ_START_UP_COUNT, ""))
                            .build())
                    .build();

            JSONObject tablesJson = root.optJSONObject(ARCHIVE_SEPARATE_TABLES);
            if (tablesJson == null) tablesJson = new JSONObject();
            JSONObject tablesFreq = frequency(tablesJson);
            List<String> tableNames = new ArrayList<>();
            JSONArray tableNamesJson = tablesJson.optJSONArray(ARCHIVE_TABLES_TO_EXPORT);
            for (int i = 0; tableNamesJson != null && i < tableNamesJson.length(); i++) {
                tableNames.add(tableNamesJson.getString(i));
            }
            ArchiveSeparateTables archiveSeparateTables = ArchiveSeparateTables.builder()
                    .setShouldArchive(tablesJson.optBoolean(ARCHIVE_LOCAL_DB_SHOULD_ARCHIVE))
                    .setSamplingRate(tablesJson.optDouble(ARCHIVE_LOCAL_DB_SAMPLING_RATE, 0))
                    .setTableNamesToExport(tableNames)
                    .setUploadFrequency(ArchiveSeparateTables.UploadFrequency.builder()
                            .setDays(tablesFreq.optString(ARCHIVE_LOCAL_DB_UPLOAD_FREQ_DAYS, ""))
                            .setStartupCount(tablesFreq.optString(ARCHIVE_LOCAL_DB_UPLOAD_FREQ_START_UP_COUNT, ""))
                            .build())
                    .build();

            return Configuration.builder()
                    .setCohorts(cohorts)
                    .setFeatureVectors(features)
                    .setFlush(flush)
                    .setJsTasks(root.optString(JS_TASKS, ""))
                    .setEnableGestureCollection(root.optBoolean(ENABLE_GESTURE_COLLECTION))
                    .setSendHistoryOnStart(root.optBoolean(SEND_HISTORY_ON_START))
                    .setShouldArchiveLocalDbs(root.optBoolean(SHOULD_ARCHIVE_LOCAL_DB))
                    .setDate(root.optString(DATE, ""))
                    .setVersion(root.optString(VERSION, ""))
                    .setShouldStart(root.optBoolean(SHOULD_START))
                    .setRefreshRateInSeconds(root.optInt(REFRESH_RATE_IN_SECONDS))
                    .setMlCohortsCalculationDelayInMilliseconds(root.optInt(ML_COHORT_CALC_DELAY_IN_MS))
                    .setEnableGyroscopeDataCollection(root.optBoolean(ENABLE_GYROSCOPE_DATA_COLLECTION))
                    .setEnableAccelerometerDataCollection(root.optBoolean(ENABLE_ACCELEROMETER_DATA_COLLECTION))
                    .setAccelerometerGyroscopeFrequency(root.optInt(ACCELEROMETER_GYROSCOPE_FREQUENCY))
                    .setAccelerometerGyroscopeMaxLimit(root.optInt(ACCELEROMETER_GYROSCOPE_MAX_LIMIT))
                    .setAccelerometerGyroscopeBatchSize(root.optInt(ACCELEROMETER_GYROSCOPE_BATCH_SIZE))
                    .setAccelerometerGyroscopeMaxBatchLimitMs(root.optInt(ACCELEROMETER_GYROSCOPE_MAX_BATCH_LIMIT_MS))
                    .setArchiveLocalDB(archiveLocalDB)
                    .setArchiveSeparateTables(archiveSeparateTables)
                    .build();
        } catch (Exception e) {
            // Any failure, including a builder rejecting a value, discards the whole
            // configuration, unlike a failure inside one cohort.
            AtomLogger.errorLog(ConfigurationParser.class.getSimpleName(), "Error parsing configuration: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds one cohort with the matchers its keys name.
     *
     * @return the cohort, or null when it has no id or a matcher lacks a required value.
     */
    @Nullable
    public static ConfigCohort parseCohort(JSONObject json) {
        try {
            ConfigCohort.Builder builder = ConfigCohort.builder()
                    .setId(json.getInt(COHORT_ID))
                    .setName(json.optString(ENTITY_NAME, null))
                    .setThreshold((float) json.optDouble(COHORT_THRESHOLD, 0))
                    .setCohortTtl(json.optInt(COHORT_TTL));

            JSONObject history = json.optJSONObject(HISTORY_COHORT);
            // Each matcher key present adds its own matcher, so one cohort can carry several.
            if (history != null) {
                builder.setHistoryMatch(new HistoryMatch(history));
            }

            JSONObject custom = json.optJSONObject(CUSTOM_COHORT);
            if (custom != null) {
                List<Event> events = new ArrayList<>();
                JSONArray eventsJson = custom.optJSONArray(CUSTOM_EVENTS);
                for (int i = 0; eventsJson != null && i < eventsJson.length(); i++) {
                    JSONObject eventJson = eventsJson.getJSONObject(i);
                    // An absent value and an explicit JSON null both become Java null, so the
                    // resulting events compare equal.
                    Object value = eventJson.opt(CUSTOM_VALUE);
                    events.add(Event.builder()
                            .setName(eventJson.getString(CUSTOM_NAME))
                            .setValue(value == JSONObject.NULL ? null : value)
                            .build());
                }
                builder.setCustom(CustomMatcher.builder()
                        .setTotalCount(custom.getInt(CUSTOM_TOTAL_COUNT))
                        .setMatchCount(custom.getInt(CUSTOM_MATCH_COUNT))
                        .setOrdered(custom.getInt(CUSTOM_ORDERED))
                        .setLookupRangeMs(custom.getInt(CUSTOM_LOOKUP_RANGE_MS))
                        .setEvents(events)
                        .build());
            }

            JSONObject ml = json.optJSONObject(ML_MODEL_COHORT);
            if (ml != null) {
                List<Integer> featureIds = new ArrayList<>();
                JSONArray deps = ml.optJSONArray(FEATURE_DEPENDENCIES);
                for (int i = 0; deps != null && i < deps.length(); i++) {
                    // One non-numeric dependency drops the whole cohort.
                    featureIds.add(deps.getInt(i));
                }
                builder.setMlModel(MlModelMatcher.builder()
                        .setName(ml.getString(ENTITY_NAME))
                        .setVersion(ml.getString(VERSION))
                        .setUrl(ml.getString(ML_MODEL_URL))
                        .setPreprocessing(ml.getString(PREPROCESSING))
                        .setFeatureUUIDs(featureIds)
                        .setCalculationIntervalInSeconds(ml.getInt(ML_CALCULATE_INTERVAL_IN_SECS))
                        .build());
            }

            JSONObject apps = json.optJSONObject(APP_BASED_CLASS_COHORT);
            if (apps != null) {
                builder.setAppsBasedClassification(AppsBasedClassificationMatcher.builder()
                        .setIdentifier(apps.getString(IDENTIFIER))
                        .build());
            }

            JSONObject signals = json.optJSONObject(SIGNALS_COHORT);
            if (signals != null) {
                builder.setSignals(new Signals(signals));
            }

            // These keys sit directly on the cohort object, not nested. Presence alone decides
            // whether each matcher is set.
            if (json.has(TIMEZONE)) builder.setTzm(new StringRuleMatcher(json.getString(TIMEZONE)));
            if (json.has(MODEL)) builder.setDm(new StringRuleMatcher(json.getString(MODEL)));
            if (json.has(LOCALE)) builder.setLocale(new StringRuleMatcher(json.getString(LOCALE)));

            JSONArray appClassification = json.optJSONArray(APP_CLASSIFICATION);
            if (appClassification != null) {
                // ids keep source order. An empty array gives an empty int[], not null.
                int[] ids = new int[appClassification.length()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = appClassification.getInt(i);
                }
                builder.setAppClassification(ids);
            }

            return builder.build();
        } catch (Exception e) {
            // optInt gives 0 when the id is missing, so such drops are logged as cohort 0.
            AtomLogger.errorLog(ConfigurationParser.class.getSimpleName(), "Dropping cohort " + json.optInt(COHORT_ID) + ": " + e.getMessage());
            return null;
        }
    }

    private static JSONObject frequency(JSONObject archive) {
        JSONObject freq = archive.optJSONObject(ARCHIVE_LOCAL_DB_UPLOAD_FREQ);
        return freq != null ? freq : new JSONObject();
    }
}

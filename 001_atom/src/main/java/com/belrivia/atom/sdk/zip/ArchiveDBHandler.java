/*
 * Decides, from state kept in SharedPreferences, when to zip and upload the local database and
 * when to export chosen tables as CSV and upload them, then builds the upload file name and URL
 * and records the outcome. Startup counts and last-upload timestamps are kept per upload kind (DB
 * and CSV) under separate keys: handleStartupIncrements raises the counts, and a successful upload
 * stamps the time and sets the count back to zero. A kind is due only when its configured days
 * expression and its startup-count expression both hold, and both are read by the shared
 * evaluateCondition parser. handleDatabaseArchiving runs the whole zip, check and upload pass on a
 * background thread under one static lock, and the caller's callback reports only whether the
 * database upload succeeded.
 */
package com.belrivia.atom.sdk.zip;

import static com.belrivia.atom.sdk.AtomLogger.errorLog;
import static com.belrivia.atom.sdk.AtomLogger.infoLog;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.belrivia.atom.sdk.models.config.ArchiveLocalDB;
import com.belrivia.atom.sdk.models.config.ArchiveSeparateTables;
import com.belrivia.atom.sdk.network.AtomFileUploader;
import com.belrivia.atom.sdk.network.RemoteApiConstants;
import com.belrivia.atom.sdk.utils.Threads;
import com.belrivia.atom.sdk.utils.fi.AtomConsumer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ArchiveDBHandler {

    /**
     * Name of the private preferences file that holds the counters and timestamps; every instance
     * reads and writes this same file, so all instances share the counts.
     */
    public static final String PREFS_NAME = "archive_db_prefs";
    /**
     * Epoch milliseconds of the last successful database upload; a missing value reads as 0, which
     * evaluateDayCondition treats as the first check.
     */
    public static final String KEY_LAST_UPLOAD_DATE = "last_upload_date";

    /**
     * Number of startups counted since the last database upload; the CSV kind keeps its own count
     * under the key two lines below.
     */
    public static final String KEY_STARTUP_COUNT = "startup_count";
    public static final String KEY_LAST_UPLOAD_DATE_FOR_CSV = "last_upload_date_csv";
    public static final String KEY_STARTUP_COUNT_FOR_CSV = "startup_count_csv";
    /**
     * Query parameter names used by getUploadUrl.
     */
    public static final String KEY_API_KEY = "apikey";
    public static final String KEY_FILE_NAME_KEY = "fileName";
    public static final String DEFAULT_GAID = "00000000-0000-0000-0000-000000000000";
    /**
     * Query parameter that carries the IDType name in lower case.
     */
    public static final String KEY_PLATFORM_ID = "platform_id";

    public static final String KEY_OS = "os";
    public static final String OS_ANDROID = "android";

    /**
     * Query parameter that carries the UploadType name in lower case, so its value is db or csv.
     */
    public static final String KEY_HTTP_REQUEST_DATA_TYPE = "data_type";

    /**
     * Static, so passes started through any instance run one at a time on their background
     * threads.
     */
    public static final Object zipAndUploadLock = new Object();

    public final SharedPreferences prefs;
    /**
     * Database archive settings; when null, every database check returns false and no database
     * upload is ever due.
     */
    @Nullable
    public final ArchiveLocalDB archiveLocalDB;
    /**
     * Table export settings; when null, the CSV checks return false and
     * doArchivingOfSeparateTables returns at once.
     */
    @Nullable
    public final ArchiveSeparateTables archiveSeparateTables;
    public final Context context;

    /**
     * The two configs may be null independently, and each null disables only its own kind of
     * upload.
     */
    public ArchiveDBHandler(Context context, @Nullable ArchiveLocalDB archiveLocalDB, @Nullable ArchiveSeparateTables archiveSeparateTables) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.archiveLocalDB = archiveLocalDB;
        this.archiveSeparateTables = archiveSeparateTables;
    }

    /**
     * Increments the startup counts for the archive types that are enabled.
     */
    public void handleStartupIncrements() {
        // A startup is counted only for a kind whose config exists and asks to archive, so the
        // counter of a disabled kind stays where it was.
        if (archiveLocalDB != null && archiveLocalDB.shouldArchive()) {
            incrementStartupCountForDB();
        }

        if (archiveSeparateTables != null && archiveSeparateTables.shouldArchive()) {
            incrementStartupCountForCSV();
        }
    }

    /**
     * Public method to check the conditions for archiving and uploading the separate tables.
     * This method checks both the days condition and the startup count condition.
     *
     * @return true if both conditions are met, false otherwise
     */
    public boolean shouldUploadSeparateTables() {
        // The days check and the startup check must both pass. On the first check ever, the days
        // check stores the current time and returns false, so no export happens on that pass.
        if (archiveSeparateTables != null && archiveSeparateTables.shouldArchive()) {
            // Check both conditions (days + startup count)
            boolean daysConditionMet = checkDaysConditionForArchiveSeparateTable();
            boolean startupConditionMet = checkDaysConditionForArchiveSeparateTable() && checkStartupCountConditionForSeparateTables();

            return daysConditionMet && startupConditionMet;  // Both must be true
        }
        return false;
    }

    /**
     * Public method to check the conditions for archiving and uploading the database.
     * This method checks both the days condition and the startup count condition.
     *
     * @return true if both conditions are met, false otherwise
     */
    public boolean shouldUploadDatabase() {
        // The startup check runs only after the days check passes, so its log line appears only on
        // those calls.
        if (archiveLocalDB != null && archiveLocalDB.shouldArchive()) {
            // Check both conditions (days + startup count)
            boolean daysConditionMet = checkDaysConditionForArchiveLocalDB();
            boolean startupConditionMet = daysConditionMet && checkStartupCountCondition();

            return daysConditionMet && startupConditionMet;  // Both must be true
        }
        return false;
    }

    /**
     * Increments the database startup count by 1.
     */
    @VisibleForTesting
    public void incrementStartupCountForDB() {
        // A missing key reads as 0, so the first startup stores 1. apply updates memory at once
        // and writes to disk in the background.
        int startupCount = prefs.getInt(KEY_STARTUP_COUNT, 0);
        prefs.edit().putInt(KEY_STARTUP_COUNT, startupCount + 1).apply();
    }

    /**
     * Increments the CSV startup count by 1.
     */
    @VisibleForTesting
    public void incrementStartupCountForCSV() {
        int startupCount = prefs.getInt(KEY_STARTUP_COUNT_FOR_CSV, 0);
        prefs.edit().putInt(KEY_STARTUP_COUNT_FOR_CSV, startupCount + 1).apply();
    }

    /**
     * Resets the database startup count back to zero after a database upload is performed.
     */
    public void resetStartupCount() {
        // Called after a successful database upload, so the startup rule counts again from zero.
        prefs.edit().putInt(KEY_STARTUP_COUNT, 0).apply();
    }

    /**
     * Resets the CSV startup count back to zero after a table export is performed.
     */
    public void resetStartupCSVCount() {
        prefs.edit().putInt(KEY_STARTUP_COUNT_FOR_CSV, 0).apply();
    }

    /**
     * Updates the last upload date to the current date and time.
     * This is used to track when the last database upload occurred.
     */
    public void updateLastUploadDate() {
        // Stored as epoch milliseconds; the days check later subtracts this value from the current
        // time.
        long now = new Date().getTime();
        prefs.edit().putLong(KEY_LAST_UPLOAD_DATE, now).apply();
    }

    /**
     * Updates the last upload date to the current date and time for separate tables archive
     */
    public void updateLastUploadDateForSeparateTables() {
        long now = new Date().getTime();
        prefs.edit().putLong(KEY_LAST_UPLOAD_DATE_FOR_CSV, now).apply();
    }

    /**
     * Returns at once while the work runs on a background thread. The thread holds
     * zipAndUploadLock, so a second call waits until the first pass is done. If
     * zipAndUploadDatabase throws, the message is logged and false is delivered to the callback.
     */
    public void handleDatabaseArchiving(String apiKey, String userIdentifier, AtomConsumer<Boolean> callback, IDType type) {
        Threads.runOnBackgroundThread(() -> {
            synchronized (zipAndUploadLock) {
                try {
                    zipAndUploadDatabase(apiKey, userIdentifier, callback, type);
                } catch (Exception e) {
                    errorLog(ArchiveDBHandler.class.getSimpleName(), "Zip, Upload and reset failed: " + e.getMessage());

                    if (callback != null) {
                        // Posted to the main looper, so this failure result arrives on the UI
                        // thread.
                        new Handler(Looper.getMainLooper()).post(() -> callback.accept(false));
                    }
                }
            }
        });

    }

    /**
     * Returns false when the config, its uploadFrequency or its days expression is missing or
     * empty, so a database upload is never due without a days rule.
     */
    public final boolean checkDaysConditionForArchiveLocalDB() {
        if (archiveLocalDB == null) return false;

        if (archiveLocalDB.uploadFrequency() == null) {
            return false;
        }

        String daysCondition = archiveLocalDB.uploadFrequency().days();
        if (daysCondition == null || daysCondition.isEmpty()) {
            return false;
        }

        // This is 0 when no upload has been recorded, and evaluateDayCondition then starts the
        // clock instead of comparing.
        long lastUploadDateMillis = prefs.getLong(KEY_LAST_UPLOAD_DATE, 0);

        return evaluateDayCondition(lastUploadDateMillis, daysCondition, UploadType.DB);
    }

    /**
     * Checks the days condition for table upload.
     * Compares the current date with the last upload date and checks if it satisfies the condition.
     *
     * @return true if the days condition is met, false otherwise
     */
    public final boolean checkDaysConditionForArchiveSeparateTable() {
        if (archiveSeparateTables == null) return false;

        if (archiveSeparateTables.uploadFrequency() == null) {
            return false;
        }

        String daysCondition = archiveSeparateTables.uploadFrequency().days();
        if (daysCondition == null || daysCondition.isEmpty()) {
            return false;
        }

        long lastUploadDateMillis = prefs.getLong(KEY_LAST_UPLOAD_DATE_FOR_CSV, 0);

        return evaluateDayCondition(lastUploadDateMillis, daysCondition, UploadType.CSV);
    }

    /**
     * When the stored time is 0, the current time is saved under the key of the given kind and
     * false is returned. The first upload can therefore only happen on a later check, once the
     * days rule holds against that starting point.
     */
    public final boolean evaluateDayCondition(long lastDateUploadInMillis, String daysCondition, UploadType uploadType) {
        if (lastDateUploadInMillis == 0) {
            if (uploadType.equals(UploadType.DB)) {
                updateLastUploadDate();
            } else {
                updateLastUploadDateForSeparateTables();
            }
            return false;
        }
        Date lastUploadDate = new Date(lastDateUploadInMillis);

        Date currentDate = new Date();
        long diffInMillis = currentDate.getTime() - lastUploadDate.getTime();
        // Truncates to whole days: 47 hours gives 1, so a rule of ">=2" is not met until 48 hours
        // have passed. A clock set back before the stored time gives a negative number of days.
        long daysDifference = TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS);

        return evaluateCondition(daysCondition, daysDifference);

    }


    /**
     * Follows the same guard order as the database version but reads the CSV counter. A missing or
     * empty startupCount rule means this kind is never due.
     */
    public final boolean checkStartupCountConditionForSeparateTables() {
        if (archiveSeparateTables == null) return false;

        if (archiveSeparateTables.uploadFrequency() == null) {
            return false;
        }

        String startupCountCondition = archiveSeparateTables.uploadFrequency().startupCount();
        if (startupCountCondition == null || startupCountCondition.isEmpty()) {
            return false;
        }

        int startupCount = prefs.getInt(KEY_STARTUP_COUNT_FOR_CSV, 0);
        infoLog(ArchiveDBHandler.class.getSimpleName(), "Startup count for CSV : " + startupCount);

        return evaluateStartupCondition(startupCount, startupCountCondition);
    }

    /**
     * Checks the startup count condition for database upload.
     *
     * @return true if the startup count condition is met, false otherwise
     */
    public final boolean checkStartupCountCondition() {
        if (archiveLocalDB == null) return false;

        if (archiveLocalDB.uploadFrequency() == null) {
            return false;
        }

        String startupCountCondition = archiveLocalDB.uploadFrequency().startupCount();
        if (startupCountCondition == null || startupCountCondition.isEmpty()) {
            return false;
        }

        int startupCount = prefs.getInt(KEY_STARTUP_COUNT, 0);

        infoLog(ArchiveDBHandler.class.getSimpleName(), "Startup count for DB : " + startupCount);

        return evaluateStartupCondition(startupCount, startupCountCondition);
    }


    /**
     * Evaluates the startup condition based on the expression string and the startup count.
     * Supports conditions like "<10", ">5", "=3", etc.
     *
     * @param startupCount The actual startup count.
     * @param startupCountCondition The condition string (e.g., "<10", ">5").
     * @return true if the condition is met, false otherwise.
     */
    public final boolean evaluateStartupCondition(int startupCount, String startupCountCondition) {

        // Widens the int count to long and uses the same parser as the days rule.
        return evaluateCondition(startupCountCondition, startupCount);
    }

    /**
     * Parses an operator prefix followed by a long. The two-character operators are tried first,
     * so "<=7" splits into "<=" and "7" and not into "<" and "=7".
     */
    public final boolean evaluateCondition(String condition, long count) {
        // A string shorter than two characters cannot hold both an operator and a number.
        if (condition == null || condition.length() < 2) return false;

        String operator = condition.startsWith("<=") || condition.startsWith(">=") ? condition.substring(0, 2) : condition.substring(0, 1);

        String numberPart = condition.substring(operator.length());
        long value;

        try {
            // A space or a doubled operator, as in "==3" or "< 5", leaves a non-digit here, so the
            // parse fails and the rule counts as unmet. A sign is accepted, so "<-1" compares with
            // -1.
            value = Long.parseLong(numberPart);
        } catch (NumberFormatException e) {
            return false;
        }

        switch (operator) {
            case "<":
                return count < value;
            case ">":
                return count > value;
            case "<=":
                return count <= value;
            case ">=":
                return count >= value;
            case "=":
                return count == value;
            // A rule that starts with a digit, such as "10", takes "1" as its operator and ends
            // here as false.
            default:
                return false;
        }
    }

    /**
     * Module for constructing the upload URL with required parameters.
     *
     * @param apiKey   The SDK API key
     * @param fileName The filename of the file to be uploaded
     * @return Upload URL
     */
    public final String getUploadUrl(String apiKey, String fileName, UploadType uploadType, IDType type) {
        try {
            // Uri.Builder percent-encodes each appended query value, and the pass through URL
            // throws MalformedURLException if the built string cannot be parsed.
            Uri.Builder uriBuilder = Uri.parse(RemoteApiConstants.withTestHost("https://configuration.atom.example/api/v1/atom/data/localdb/upload")).buildUpon();

            uriBuilder.appendQueryParameter(KEY_API_KEY, apiKey)
                    .appendQueryParameter(KEY_FILE_NAME_KEY, fileName)
                    .appendQueryParameter(KEY_OS, OS_ANDROID)
                    .appendQueryParameter(KEY_PLATFORM_ID, type.name().toLowerCase(Locale.ROOT))
                    .appendQueryParameter(KEY_HTTP_REQUEST_DATA_TYPE, uploadType.name().toLowerCase(Locale.ROOT));

            return new URL(uriBuilder.build().toString()).toString();
        } catch (MalformedURLException e) {
            errorLog(ArchiveDBHandler.class.getSimpleName(), "Failed to build upload URL. Error: " + e.getMessage());
        }
        // Returned when the URL cannot be built; the callers hand the result straight to
        // AtomFileUploader.
        return null;
    }

    /**
     * Determine if the current device is eligible based on the sampling rate.
     *
     * @param samplingRate The sampling rate between 0 and 1.
     * @return True if the device should upload data based on the sampling rate, otherwise false.
     */
    public final boolean isDeviceEligible(double samplingRate, String userIdentifier) {
        // A null userIdentifier throws NullPointerException here. Example: a hashCode of -1234
        // gives -1234 % 100 = -34, abs 34, value 0.34, which is eligible at a rate of 0.5 but not
        // at 0.3. The value runs from 0.00 to 0.99, so a rate of 0 excludes every device, a rate
        // of 1 includes every device, and the same identifier always gets the same answer.
        int hash = userIdentifier.hashCode();
        // Integer.MIN_VALUE is mapped to 0 before the modulo.
        if (hash == Integer.MIN_VALUE) hash = 0;
        int normalizedHash = Math.abs(hash % 100);
        double normalizedValue = normalizedHash / 100.00;
        return normalizedValue < samplingRate;
    }

    @NonNull
    public final String constructUploadFilename(@NonNull String userIdentifier, @NonNull IDType type) {
        String platformSpecificIdentifier = null;

        // GAID gets the gaid_ prefix, and every other IDType falls through to ssid_.
        switch (type) {
            case GAID:
                platformSpecificIdentifier = "gaid_";
                break;
            default:
                platformSpecificIdentifier = "ssid_";
                break;
        }

        String osPlatformIdentifier = platformSpecificIdentifier + "android_";
        // The dots are removed, which gives 380. For a GAID identifier "abc" the result is
        // "abc.gaid_android_380", and callers then add _db or _csv and finally .zip.
        String packageVersion = "3.8.0".replace(".", "");
        String dataOrigin = osPlatformIdentifier + packageVersion;
        return userIdentifier + "." + dataOrigin;
    }

    /**
     * The database is zipped on every call, before either condition is checked. The database and
     * CSV decisions are then made independently: the callback reports only the database outcome,
     * while the CSV export takes no callback.
     */
    public final void zipAndUploadDatabase(String apiKey, String userIdentifier, AtomConsumer<Boolean> callback, IDType type) {
        String zipFilePath = AtomFileManager.zipDatabaseFile(context);
        String fileName = constructUploadFilename(userIdentifier, type);
        if (shouldUploadDatabase()) {
            infoLog(ArchiveDBHandler.class.getSimpleName(), "Satisfied conditions to upload DB");
            doArchivingToLocalDB(userIdentifier, apiKey, fileName + "_db", zipFilePath, callback, type);
        } else if (callback != null) {
            // Called on the thread that runs this method, not posted to the main looper.
            callback.accept(false);
        }
        if (shouldUploadSeparateTables()) {
            infoLog(ArchiveDBHandler.class.getSimpleName(), "Satisfied conditions to upload CSV");
            doArchivingOfSeparateTables(userIdentifier, apiKey, fileName + "_csv", type);
        }
    }

    /**
     * With a non-null callback, the result is false for a missing config or an ineligible device;
     * otherwise it comes from the upload result.
     */
    public final void doArchivingToLocalDB(String userIdentifier, String apiKey, String fileName,
                                      String zipFilePath, AtomConsumer<Boolean> callback, IDType type) {
        if (archiveLocalDB == null) {
            if (callback != null) {
                callback.accept(false);
            }
            return;
        }

        boolean eligible = isDeviceEligible(archiveLocalDB.samplingRate(), userIdentifier);
        if (eligible) {
            // The database upload is named with a .zip extension and sent with a data_type of db.
            String uploadUrl = getUploadUrl(apiKey, fileName + ".zip", UploadType.DB, type);

            // On success the callback runs first, then the time is stamped and the startup count
            // set to zero, so both rules restart from this upload. On failure nothing is reset, so
            // the same conditions still hold on the next pass.
            AtomFileUploader.uploadFile(zipFilePath, uploadUrl, error -> {
                if (error == null) {
                    if (callback != null) {
                        callback.accept(true);
                    }
                    infoLog(ArchiveDBHandler.class.getSimpleName(), "Upload completed successfully");
                    updateLastUploadDate();
                    resetStartupCount();
                    infoLog(ArchiveDBHandler.class.getSimpleName(), "Reset day and startup count for DB");
                } else {
                    if (callback != null) {
                        callback.accept(false);
                    }
                    errorLog(ArchiveDBHandler.class.getSimpleName(), "Failed to archive local database. Error: " + error.getMessage());
                    // Only adds a log line for the error type; the callback has already received
                    // false for every type.
                    switch (error.getType()) {

                        case INVALID_URL:
                            errorLog(ArchiveDBHandler.class.getSimpleName(), "Invalid URL");
                            break;

                        case INVALID_LOCAL_URL:
                            errorLog(ArchiveDBHandler.class.getSimpleName(), "Invalid local URL");
                            break;

                        case ERROR:
                            errorLog(ArchiveDBHandler.class.getSimpleName(), "Error");
                            break;
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.accept(false);
            }
        }
    }

    /**
     * No callback is taken, so the outcome shows only in the log and in the CSV counters, which
     * are reset only on success.
     */
    public final void doArchivingOfSeparateTables(String userIdentifier, String apiKey, String fileName, IDType type) {
        if (archiveSeparateTables == null) return;

        boolean eligibleForTableExport = isDeviceEligible(archiveSeparateTables.samplingRate(), userIdentifier);
        if (eligibleForTableExport) {
            String uploadUrl = getUploadUrl(apiKey, fileName + ".zip", UploadType.CSV, type);
            // The CSV archive is built from the configured table names, and only after the device
            // passes the sampling check.
            AtomFileUploader.uploadFile(AtomFileManager.convertToCSV(context, archiveSeparateTables.tableNamesToExport()), uploadUrl, error -> {
                if (error == null) {
                    infoLog(ArchiveDBHandler.class.getSimpleName(), "Upload for separate table CSVs completed successfully");
                    updateLastUploadDateForSeparateTables();
                    resetStartupCSVCount();
                    infoLog(ArchiveDBHandler.class.getSimpleName(), "Reset day and startup count for CSV");
                } else {
                    errorLog(ArchiveDBHandler.class.getSimpleName(), "Failed to archive local separate CSVed tables. Error: " + error.getMessage());
                }
            });
        }
    }

    /**
     * Picks which preferences key a first day check stamps, and in lower case gives the data_type
     * query value.
     */
    public enum UploadType {
        DB, CSV
    }
}

/*
 * Wraps one writable SQLite database behind methods that mostly queue work rather than run it on
 * the caller's thread: single-table writes build a runnable around performTransaction and pass it
 * to queryDbOp, which runs it while holding that table's lock object from getTableLock.
 * Multi-table changes go through updateMultipleTables, which nests the locks of all listed tables
 * via runWithTableLocks and then runs every operation in one transaction. Flush and feature-vector
 * SQL is scheduled on main-looper Handlers that re-post themselves, and those handlers are kept in
 * flushTracking and featureVectorHandlerMap so stopTrackingFlushAndFeatureVectorStatements and
 * close can cancel them. The database field is shared by every path and set to null by close, so
 * most entry points test it or isDatabaseAvailable before doing anything.
 */
package com.belrivia.atom.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.belrivia.atom.sdk.Atom;
import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.AtomRuntime;
import com.belrivia.atom.sdk.Constants;
import com.belrivia.atom.sdk.database.querymanager.UserSessionQueryManager;
import com.belrivia.atom.sdk.models.AccelerometerDBModel;
import com.belrivia.atom.sdk.models.AppInfo;
import com.belrivia.atom.sdk.models.FlushTable;
import com.belrivia.atom.sdk.models.GyroscopeDBModel;
import com.belrivia.atom.sdk.models.UserSessionDataDB;
import com.belrivia.atom.sdk.models.config.ConfigCohort;
import com.belrivia.atom.sdk.models.config.FeatureVector;
import com.belrivia.atom.sdk.utils.Threads;
import com.belrivia.atom.sdk.utils.fi.AtomConsumer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Central database manager for Atom SDK that handles all database operations.
 *
 * Features:
 * - Thread-safe operations with fine-grained locking per table
 * - Automatic table existence checking with caching
 * - Batch processing for high-volume signal data
 */
public class DatabaseManager {

    // Synchronization locks for different types of operations
    public static final Object flushDataLock = new Object(); // For data flushing operations
    /**
     * Taken by executeSqlQuery and by queryDbOp when it is given a null table name; it is separate
     * from the per-table lock objects, so work under it can overlap table-locked work.
     */
    public static final Object dbOperationLock = new Object(); // For database operations
    /**
     * Held while feature vectors are scheduled, while each scheduled run executes its SQL, and
     * while their handlers are cancelled, so these three steps do not interleave.
     */
    public static final Object featureVectorLock = new Object(); // For feature vector operations
    /**
     * SharedPreferences key under which updateDeviceInfo stores the last gaid it saw, read back on
     * the next call to tell a changed value from an unchanged one.
     */
    public static final String KEY_GAID = "KEY_GAID";

    // Fine-grained locking: separate lock for each table to avoid blocking unrelated operations
    public final ConcurrentHashMap<String, Object> tableLocks = new ConcurrentHashMap<>();
    /**
     * Maps a table name to the last result of isTableExists; only a stored true short-circuits a
     * later check, while a stored false is rewritten on the next lookup.
     */
    public final ConcurrentHashMap<String, Boolean> tableExistenceCache = new ConcurrentHashMap<>();
    // Volatile ensures visibility across threads for cache invalidation
    public volatile boolean cacheInvalidated = false;

    /**
     * Source of the database handle for initializeDatabase; close closes it and then sets it to
     * null.
     */
    public DatabaseHelper dbHelper;
    /**
     * The one handle used by every query and transaction in this class; it is null when opening
     * failed or after close, which is why nearly every method tests it before use.
     */
    @Nullable
    public SQLiteDatabase database;

    // Map to track flush operations and their scheduled handlers for cleanup
    public final Map<FlushTable, Handler> flushTracking = new HashMap<>();

    // Map to track feature vector calculations and their scheduled handlers
    public final Map<FeatureVector, Handler> featureVectorHandlerMap = new HashMap<>();

    /**
     * Serializes executeSqlFromJs queries among themselves; no other method in this class takes
     * this lock.
     */
    public final Object jsLock = new Object();


    /**
     * Obtains the helper through DatabaseHelper.getInstance and opens the database immediately; if
     * opening fails the object is still built, with database left null.
     */
    public DatabaseManager(@NonNull Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
        initializeDatabase();
    }

    /**
     * Lets a test inject a helper; the database is then opened exactly as in the production
     * constructor.
     */
    @VisibleForTesting
    public DatabaseManager(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
        initializeDatabase();
    }

    /**
     * Opens the writable database from dbHelper; any exception is logged and leaves database null
     * instead of propagating, so callers must check isDatabaseAvailable afterwards, as
     * reopenIfClosed does after each attempt.
     */
    public final void initializeDatabase() {
        try {
            database = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            AtomLogger.errorLog(DatabaseManager.class.getSimpleName(), "Failed to initialize database: " + e.getMessage());
            database = null;
        }
    }

    /**
     * Database availability check
     * Multiple ensures prevent crashes:
     * - Null reference check
     * - Open state verification
     */
    public final boolean isDatabaseAvailable() {
        return database != null && database.isOpen();
    }

    /**
     * Rows come back ordered by day_index and then day_part_index, for example (0,0), (0,1),
     * (1,0); getHistory hands the cursor on in this order.
     */
    public final String historyQuery() {
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM ").append("user_sessions").append(" ORDER BY ")
                .append("day_index").append(", ")
                .append("day_part_index");
        return query.toString();
    }

    /**
     * Numeric arguments are concatenated straight into the SQL, so only the single slot matching
     * both indexes changes; for example timeIndex 2, slotIndex 1, averages 12.5 and 3.0 give SET
     * time_avg = 12.5, count_avg = 3.0 WHERE day_index = 2 AND day_part_index = 1.
     */
    public final String updateHistoryQuery(int timeIndex,
                                           int slotIndex,
                                           double avgSessionDuration,
                                           double avgSessionsPerSlot) {
        return "UPDATE " + "user_sessions" +
                " SET " +
                "time_avg" + " = " + avgSessionDuration + ", " +
                "count_avg" + " = " + avgSessionsPerSlot +
                " WHERE " +
                "day_index" + " = " + timeIndex + " AND " +
                "day_part_index" + " = " + slotIndex;
    }

    /**
     * usage_seconds always grows by sessionDuration, but usage_count grows by sessionCount only
     * when isNewSession is true and is otherwise assigned to itself. Example: isNewSession true,
     * count 1, duration 30 gives usage_count = usage_count + 1, usage_seconds = usage_seconds +
     * 30; with false the same call adds only the 30 seconds.
     */
    public final String updateSessionQuery(int timeIndex, int slotIndex, int sessionCount,
                                           int sessionDuration, boolean isNewSession) {
        AtomLogger.infoLog(DatabaseManager.class.getSimpleName(),
                "Is usage count incremented: " + isNewSession
        );

        String usageCountValue = isNewSession ?
                "usage_count" + " + " + sessionCount :
                "usage_count";
        return "UPDATE " + "user_sessions" +
                " SET " +
                "usage_count" + " = " + usageCountValue + ", " +
                "usage_seconds" + " = " + "usage_seconds" + " + " + sessionDuration +
                " WHERE " +
                "day_index" + " = " + timeIndex + " AND " +
                "day_part_index" + " = " + slotIndex;
    }

    /**
     * Deletes every row of the cohort whatever its time_index, not only the time_index 0 row that
     * insertSingleCohortToDb writes. Does nothing when database is null; a failure is logged and
     * rethrown so the surrounding performTransaction rolls back and reports false.
     */
    public final void removeSingleCohortFromDb(int cohortId) {
        String deleteQuery = "DELETE FROM " + "vrv_atom_cohortTimeStore" +
                " WHERE " + "cohort_id" + " = " + cohortId;
        if (database != null) {
            try {
                database.execSQL(deleteQuery);
            } catch (Exception e) {
                AtomLogger.errorLog(
                        DatabaseManager.class.getSimpleName(),
                        "Unable to remove cohort with ID: " + cohortId
                );
                throw e;
            }
        }
    }

    /**
     * Upserts the cohort's time_index 0 row inside the caller's transaction: an existing row gets
     * name, event flag, assign_date and TTL overwritten and usage_seconds raised by one write
     * interval, while a missing row is inserted with one interval of usage. Query and update
     * errors are not caught here, so they reach performTransaction.
     */
    public final void insertSingleCohortToDb(ConfigCohort matchedCohort) {
        long cohortId = matchedCohort.getId();
        String cohortName = matchedCohort.getName();
        // Converts the write interval from milliseconds to whole seconds by integer division; for
        // example 15000 becomes 15 and 1500 becomes 1, so any sub-second remainder is lost on
        // every call.
        int usageSecondsPerInterval = AtomRuntime.getUsageWriteInterval() / 1000;
        boolean isEvent = matchedCohort.isEvent();
        // assign_date is reset to the current time on every call, including updates of an existing
        // row, not only on first insert.
        long assignDate = new Date().getTime();
        long cohortTtl = matchedCohort.getCohortTTL();
        ContentValues values = new ContentValues();
        values.put("name", cohortName);
        values.put("is_event", isEvent);
        values.put("assign_date", assignDate);
        values.put("cohort_ttl", cohortTtl);

        // Matched cohorts are always stored for time index 0
        String selection = "cohort_id" + " = ? AND " + "time_index" + " = ?";
        // Arguments are bound as strings, and SQLite's type affinity compares them with the stored
        // integer columns.
        String[] selectionArgs = {String.valueOf(cohortId), "0"};

        // Check if the cohort record already exists
        Cursor cursor = null;
        if (database != null) {
            try {
                cursor = database.query(
                        "vrv_atom_cohortTimeStore", // table
                        new String[]{"usage_seconds"}, // column
                        selection, // where clause
                        selectionArgs, // where args
                        null, // group by
                        null, // having
                        null  // order by
                );
                // Found matching record(s)
                if (cursor != null && cursor.moveToFirst()) {
                    // Only the first matching row is read for the current usage, but the update
                    // below applies to every row that matches the selection.
                    int usageSeconds = cursor.getInt(cursor.getColumnIndexOrThrow("usage_seconds"));
                    values.put("usage_seconds", usageSeconds + usageSecondsPerInterval);
                    database.update("vrv_atom_cohortTimeStore", values, selection, selectionArgs);
                } else { // Not found
                    // The insert path must add time_index and cohort_id itself, because values so
                    // far carries only the columns the update path rewrites.
                    values.put("usage_seconds", usageSecondsPerInterval);
                    values.put("time_index", 0);
                    values.put("cohort_id", cohortId);
                    database.insert("vrv_atom_cohortTimeStore", null, values);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
    }


    // Removes the first COMMIT and splits the query into its semicolon separated statements
    public final String[] splitStatements(@NonNull String fullQuery) {
        // Case-insensitive match for a COMMIT statement between two semicolons; for example "a;
        // commit ; b" becomes "a; b". Only the first match is replaced, and a COMMIT not preceded
        // by a semicolon is not matched and stays as its own statement.
        String commitPattern = "(?i);\\s*COMMIT\\s*;";
        fullQuery = fullQuery.replaceFirst(commitPattern, ";");
        // Splitting is purely textual, so every semicolon ends a piece; String.split drops
        // trailing empty pieces and makeSqlDbTransaction skips the remaining blank ones.
        return fullQuery.split(";");
    }

    /**
     * Executes a complex SQL query inside the transaction already begun by the caller.
     * <p>
     * This method first removes the first "COMMIT" statement from the query,
     * splits the query into individual SQL statements (assumed to be semicolon-delimited),
     * and then executes them sequentially.
     * </p>
     * <p>
     * If all statements execute successfully, the transaction is marked successful.
     * The transaction is ended in every case, so a failure rolls it back.
     * </p>
     *
     * @param sqlQuery The complex SQL query string containing one or more semicolon-delimited statements.
     */
    public final void makeSqlDbTransaction(@NonNull String sqlQuery) {
        // Null, empty, or a missing database returns without executing anything and without
        // calling setTransactionSuccessful or ending a transaction.
        if (database == null || sqlQuery == null || sqlQuery.isEmpty()) {
            return;
        }
        try {
            String[] statements = splitStatements(sqlQuery);

            // Statements run in order; the first one that throws stops the loop,
            // setTransactionSuccessful is skipped, and the finally block ends the transaction, so
            // any earlier statements in it roll back.
            for (int i = 0; i < statements.length; i++) {
                String stmt = statements[i].trim();

                if (!stmt.isEmpty()) {
                    database.execSQL(stmt);
                    AtomLogger.infoLog(
                            DatabaseManager.class.getSimpleName(),
                            "Feature_vector in SQL: " + stmt
                    );
                }
            }

            // Requires a transaction already begun on this thread, which
            // executePeriodicQuery(FeatureVector) opens just before calling; Android throws
            // IllegalStateException here otherwise, and that exception is caught and logged below.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            AtomLogger.errorLog(DatabaseManager.class.getSimpleName(), "Error executing SQL statements: " + e.getMessage());
        } finally {
            // Ending here commits or rolls back the caller's transaction, so a caller must not end
            // it a second time.
            endTransactionSafely();
        }
    }

    /**
     * Ends a transaction only when the database is open and a transaction is active, and swallows
     * errors from endTransaction so it can sit in finally blocks without replacing the original
     * failure.
     */
    public final void endTransactionSafely() {
        try {
            if (isDatabaseAvailable() && database.inTransaction()) {
                database.endTransaction();
            }
        } catch (Exception e) {
            AtomLogger.errorLog(this.getClass().getSimpleName(), "Error ending database transaction: " + e.getMessage());
        }
    }

    /**
     * Table existence check with caching
     * Prevents crashes from missing tables while optimizing performance:
     * - Cached positive results avoid repeated queries
     * - Negative results are recorded but always queried again, in case the table is created later
     * - Invalidates entire cache when cacheInvalidated flag is set
     */
    public final boolean isTableExists(SQLiteDatabase db, String tableName) {
        // A null or closed handle answers false without touching or updating the cache.
        if (db == null || !db.isOpen()) {
            return false;
        }

        // Clear cache if flag is set
        if (cacheInvalidated) {
            // The flag set by invalidateTableCache or reopenIfClosed is consumed by whichever
            // check runs next on any thread; clearing the map and resetting the flag forces fresh
            // sqlite_master lookups for every table afterwards.
            tableExistenceCache.clear();
            cacheInvalidated = false;
        }

        // Return cached positive result if available
        Boolean cachedResult = tableExistenceCache.get(tableName);
        if (cachedResult != null && cachedResult) {
            return cachedResult;
        }

        // Query SQLite master table to check if table exists
        String query = "SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?";
        boolean exists = false;

        // Try-with-resources ensures cursor is closed properly even if exception occurs
        try (Cursor cursor = db.rawQuery(query, new String[]{tableName})) {
            // Any row means the name exists in sqlite_master; a view of the same name also
            // produces a row and therefore counts as existing.
            exists = cursor != null && cursor.moveToFirst();
        } catch (Exception e) {
            AtomLogger.errorLog(this.getClass().getSimpleName(), "Error checking table " + tableName + " existence. Error: " + e.getMessage());
            // On error the method returns false without caching anything, so the next call queries
            // sqlite_master again.
            return false;
        }

        tableExistenceCache.put(tableName, exists);

        return exists;
    }

    /**
     * Returns one shared lock object per table name, creating it on first use; the check and put
     * run under the map's own monitor so two threads asking for the same new name receive the same
     * object. After close clears tableLocks, the next request creates a fresh object.
     */
    public final Object getTableLock(@NonNull String tableName) {
        synchronized (tableLocks) {
            if (!tableLocks.containsKey(tableName)) {
                tableLocks.put(tableName, new Object());
            }
            return tableLocks.get(tableName);
        }
    }

    /**
     * Atomic operation for updating multiple tables
     * Uses fine-grained locking:
     * - Each table has its own lock
     * - All locks acquired in array order before the transaction begins, as single-table
     *   operations take their lock before their transaction (the other order deadlocks)
     * - Prevents partial updates in case of failure
     */
    public final void updateMultipleTables(@NonNull String[] tables, @NonNull Runnable[] operations,
                                           SQLiteDatabase db, @Nullable AtomConsumer<Boolean> callback) {
        // The whole job runs inside the runnable handed to Threads.runOnBackgroundThread: locks
        // for tables[0], tables[1], and so on are taken in array order, then one transaction runs
        // operations[i] for each index of tables. The two arrays are matched by position, so
        // operations needs one runnable per table; an exception in any operation rolls back all of
        // them and the callback receives false.
        Threads.runOnBackgroundThread(() -> runWithTableLocks(tables, 0, () ->
                performTransaction(db, () -> {
                    for (int i = 0; i < tables.length; i++) {
                        operations[i].run();
                    }
                }, callback, DatabaseManager.class.getSimpleName())
        ));
    }

    /**
     * Recurses once per table so each synchronized block nests inside the previous one; with
     * tables {A, B} it holds A, then B, runs work, and releases B and then A. A name repeated in
     * the array re-enters the same monitor, which Java permits.
     */
    public final void runWithTableLocks(String[] tables, int from, Runnable work) {
        if (from == tables.length) {
            work.run();
            return;
        }
        synchronized (getTableLock(tables[from])) {
            runWithTableLocks(tables, from + 1, work);
        }
    }

    /**
     * Begins a transaction on db, runs op, and marks success only if op returns normally; every
     * exception is caught, so the transaction ends without success and rolls back. The callback,
     * when given, receives exactly one result: false on skip or failure, true after commit. The
     * availability test checks the database field, not the db argument.
     */
    public final void performTransaction(SQLiteDatabase db, TransactionalOperation op,
                                         @Nullable AtomConsumer<Boolean> callback, String TAG) {
        // The early return happens only when the database is unavailable and Atom is not disabled;
        // when Atom is disabled the transaction is attempted anyway and its failure is not logged.
        if (!isDatabaseAvailable() && !Atom.isAtomDisabled()) {
            AtomLogger.errorLog(TAG, "Transaction skipped: Database not available");
            if (callback != null) callback.accept(false);
            return;
        }

        boolean success = false;
        boolean started = false;
        try {
            db.beginTransaction();
            // started records whether beginTransaction returned, so endTransactionSafely is called
            // only for a transaction that actually began; a failure inside beginTransaction still
            // reaches the callback as false.
            started = true;

            op.execute();

            db.setTransactionSuccessful();
            success = true;
        } catch (Exception e) {
            if (!Atom.isAtomDisabled()) {
                AtomLogger.errorLog(TAG, "For Operation : " + op + " , Transaction failed: " + e.getMessage());
            }
        } finally {
            // The transaction is ended before the callback runs, so the callback observes the
            // committed or rolled-back state.
            if (started) endTransactionSafely();
            if (callback != null) callback.accept(success);
        }
    }

    /**
     * Uses insertOrThrow, so a constraint failure propagates to the enclosing transaction and
     * rolls it back instead of returning -1; a null database makes the call do nothing.
     */
    public final void createNewDeviceInfoRecord(String gaid) {
        ContentValues values = getInsertValues(gaid);
        if (database != null) database.insertOrThrow("vrv_atom_deviceStore", null, values);
    }

    /**
     * Combines the given gaid with the device's Build fields and the current time in milliseconds;
     * no database access happens here.
     */
    @NonNull
    public static ContentValues getInsertValues(String gaid) {
        ContentValues insertValues = new ContentValues();
        insertValues.put("gaid", gaid);
        insertValues.put("device_type", Build.DEVICE);
        insertValues.put("vendor", Build.BRAND);
        insertValues.put("make", Build.MANUFACTURER);
        insertValues.put("model", Build.MODEL);
        insertValues.put("time_stamp", System.currentTimeMillis());
        insertValues.put("android_version", Build.VERSION.RELEASE);
        return insertValues;
    }

    /**
     * Schedules flushTable's SQL on a main-looper Handler: first after refreshRateInitialSeconds,
     * then repeatedly every refreshRateLaterSeconds, each run executing on a background thread in
     * its own transaction under flushDataLock. An empty query or a non-positive initial rate
     * schedules nothing. Example: initial 60 and later 3600 run the query after one minute and
     * then hourly.
     */
    public final void executePeriodicQuery(FlushTable flushTable) {
        if (database == null || !database.isOpen()) return;

        if (!flushTable.query().isEmpty() && flushTable.refreshRateInitialSeconds() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable runnable = new Runnable() {
                public void run() {
                    Threads.runOnBackgroundThread(() -> {
                        // The re-post below happens after the lock and transaction are released,
                        // so each interval is counted from the end of the previous run rather than
                        // its start.
                        synchronized (flushDataLock) {
                            performTransaction(database, () -> {
                                database.execSQL(flushTable.query());
                                AtomLogger.infoLog(
                                        DatabaseManager.class.getSimpleName(),
                                        "Executed periodic flush query: " + flushTable.query()
                                );
                            }, null, DatabaseManager.class.getSimpleName());
                        }
                        // refreshRateLaterSeconds is not range-checked here; a value of 0 re-posts
                        // the run with no delay.
                        handler.postDelayed(this, flushTable.refreshRateLaterSeconds() * 1000L);
                    });
                }
            };
            handler.postDelayed(runnable, flushTable.refreshRateInitialSeconds() * 1000L);
            // The handler is kept so stopTrackingFlushAndFeatureVectorStatements can cancel it; a
            // FlushTable equal to one already in the map replaces that earlier entry.
            flushTracking.put(flushTable, handler);
        }
    }

    /**
     * Same scheduling as the FlushTable overload, but the first delay is
     * initialCalculationRateInSeconds and later runs use cyclicCalculationRateInSeconds; each run
     * begins a transaction and hands the semicolon-separated statement to makeSqlDbTransaction,
     * which marks and ends it.
     */
    public final void executePeriodicQuery(FeatureVector featureVector) {
        if (database == null || !database.isOpen()) return;

        if (!featureVector.statement().isEmpty() && featureVector.initialCalculationRateInSeconds() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable runnable = new Runnable() {
                public void run() {
                    Threads.runOnBackgroundThread(() -> {
                        synchronized (featureVectorLock) {
                            // isOpen is checked again on every run because the database may have
                            // been closed since scheduling; a closed database skips the work but
                            // the run still re-posts itself.
                            if (database.isOpen()) {
                                try {
                                    // beginTransaction must come first, because
                                    // makeSqlDbTransaction marks the transaction successful and
                                    // ends it itself.
                                    database.beginTransaction();
                                    makeSqlDbTransaction(featureVector.statement());
                                    AtomLogger.infoLog(
                                            DatabaseManager.class.getSimpleName(),
                                            "Feature vector SQL: " + featureVector.name() + " executed"
                                    );
                                } catch (Exception e) {
                                    AtomLogger.errorLog(
                                            DatabaseManager.class.getSimpleName(),
                                            "Error ending periodic query with begin transaction. Error: " + e.getMessage()
                                    );
                                }
                            }
                        }
                        handler.postDelayed(this, featureVector.cyclicCalculationRateInSeconds() * 1000L);
                    });
                }
            };
            handler.postDelayed(runnable, featureVector.initialCalculationRateInSeconds() * 1000L);
            featureVectorHandlerMap.put(featureVector, handler);
        }
    }

    /**
     * Reads every user_sessions row under that table's lock and passes the resulting list to the
     * callback. The callback receives null only when the database is unavailable at call time, an
     * empty list when no rows exist or reading fails, and it runs inside the queued job while the
     * table lock is held.
     */
    public void getHistory(@Nullable AtomConsumer<List<UserSessionDataDB>> callback) {
        AtomLogger.infoLog(DatabaseManager.class.getSimpleName(), "Attempt to fetch history");

        if (!isDatabaseAvailable()) {
            if (callback != null) callback.accept(null);
            return;
        }

        Runnable fetchHistoryRunnable = () -> {
            try (Cursor cursor = database.rawQuery(historyQuery(), null)) {
                AtomLogger.infoLog(DatabaseManager.class.getSimpleName(), "Fetched history");
                if (callback != null) {
                    List<UserSessionDataDB> userSessions = UserSessionQueryManager.returnUserSessionList(cursor);
                    AtomLogger.infoLog(Atom.class.getSimpleName(), "Found existing user-sessions");
                    // Both branches deliver a list; the emptiness test only chooses between the
                    // returned list and a fresh empty one.
                    if (!userSessions.isEmpty()) {
                        callback.accept(userSessions);
                    } else callback.accept(new ArrayList<>());
                }
            } catch (Exception e) {
                AtomLogger.errorLog(DatabaseManager.class.getSimpleName(), "Error during fetching history. Error:" + e.getMessage());
                if (callback != null) callback.accept(new ArrayList<>());
            }
        };
        queryDbOp("user_sessions", fetchHistoryRunnable);
    }

    /**
     * Writes the averages for one (day_index, day_part_index) slot in its own transaction under
     * the user_sessions lock; a slot with no row updates nothing and still commits, and no result
     * is reported back.
     */
    public void updateHistory(int timeIndex, int slotIndex, double timeAverage, double countAverage) {
        if (!isDatabaseAvailable()) {
            AtomLogger.errorLog(DatabaseManager.class.getSimpleName(), "Cannot update history: database not available");
            return;
        }

        Runnable t = () -> performTransaction(database, () -> {
            String updateQuery = updateHistoryQuery(timeIndex, slotIndex, timeAverage, countAverage);
            database.execSQL(updateQuery);
            AtomLogger.infoLog(DatabaseManager.class.getSimpleName(),
                    "History updated for ti=" + timeIndex + ", si=" + slotIndex);
        }, null, DatabaseManager.class.getSimpleName());

        queryDbOp("user_sessions", t);
    }

    /**
     * Flags every unsynced user_sessions row as synced in a single statement; no result is
     * reported back to the caller.
     */
    public void updateNotSyncedHistory() {
        if (!isDatabaseAvailable()) return;

        Runnable t = () -> performTransaction(database, () -> {
            String updateQuery = "UPDATE " + "user_sessions" + " SET synced = 1 WHERE synced = 0";
            database.execSQL(updateQuery);
        }, null, DatabaseManager.class.getSimpleName());

        queryDbOp("user_sessions", t);
    }

    /**
     * Inserts a new slot row with the given count and duration, the sync flag from Constants and
     * both averages set to Constants.DEFAULT_VALUE_HUNDRED; no check is made for an existing row
     * with the same indexes.
     */
    public void insertUserSession(int timeIndex, int slotIndex, int sessionCount, int sessionDuration,
                                  AtomConsumer<Boolean> callback) {
        if (!isDatabaseAvailable()) {
            if (callback != null) callback.accept(false);
            return;
        }
        Runnable t = () -> performTransaction(database, () -> {
            AtomLogger.infoLog(DatabaseManager.class.getSimpleName(), "Insert user session with: " +
                    "time index:" + timeIndex +
                    " slot index:" + slotIndex +
                    " usage_seconds: " + sessionDuration +
                    " usage_count: " + sessionCount
            );

            ContentValues values = new ContentValues();
            values.put("usage_count", sessionCount);
            values.put("usage_seconds", sessionDuration);
            values.put("day_index", timeIndex);
            values.put("day_part_index", slotIndex);
            values.put("synced", Constants.COLUMN_SYNCED);
            values.put("time_avg", Constants.DEFAULT_VALUE_HUNDRED);
            values.put("count_avg", Constants.DEFAULT_VALUE_HUNDRED);

            // insert returns -1 instead of throwing on failure, so the exception below is what
            // turns a failed insert into a rollback and a false callback.
            long inserted = database.insert("user_sessions", null, values);
            if (inserted != -1) {
                AtomLogger.infoLog(this.getClass().getSimpleName(), "User session with id " + inserted + " record added");
            } else {
                AtomLogger.errorLog(DatabaseManager.class.getSimpleName(), "Insertion failed for user session.");
                throw new RuntimeException("User session insertion failed");
            }
        }, callback, DatabaseManager.class.getSimpleName());

        queryDbOp("user_sessions", t);
    }

    /**
     * Applies updateSessionQuery to one slot and then checks how many rows it touched; zero rows
     * throws, which rolls back and reports false through the callback, while one or more rows
     * commits and reports true.
     */
    public void updateUserSession(int timeIndex, int slotIndex, int addedSessionCount, int addedSessionDuration,
                                  boolean isNewSession, AtomConsumer<Boolean> callback) {
        if (!isDatabaseAvailable()) {
            if (callback != null) callback.accept(false);
            return;
        }

        Runnable t = () -> performTransaction(database, () -> {
            AtomLogger.infoLog(DatabaseManager.class.getSimpleName(), "Update user session with time index: " + timeIndex
                    + " slot index: " + slotIndex
                    + " usage_seconds: " + addedSessionDuration
                    + " usage_count: " + addedSessionCount
            );

            String updateQuery = updateSessionQuery(timeIndex, slotIndex, addedSessionCount, addedSessionDuration, isNewSession);

            database.execSQL(updateQuery);

            int rowsAffected = 0;
            // execSQL returns no row count, so SQLite's changes() is read on the same connection
            // right after the UPDATE, inside the same transaction.
            try (Cursor cursor = database.rawQuery("SELECT changes()", null)) {
                if (cursor.moveToFirst()) {
                    rowsAffected = cursor.getInt(0);
                }
            }
            if (rowsAffected > 0) {
                AtomLogger.infoLog(DatabaseManager.class.getSimpleName(), "User session update successful, rows affected: " + rowsAffected);
            } else {
                AtomLogger.infoLog(DatabaseManager.class.getSimpleName(), "No user session record updated. Record may not exist.");
                throw new RuntimeException("No rows updated");
            }
        }, callback, DatabaseManager.class.getSimpleName());

        queryDbOp("user_sessions", t);
    }

    /**
     * Database cleanup
     * - Stops all running operations
     * - Clears caches and locks
     * - Attempts graceful close of database
     * - Handles partial transactions
     */
    public void close() {
        stopTrackingFlushAndFeatureVectorStatements();

        // Clean up caches and locks
        tableExistenceCache.clear();
        // Clearing tableLocks drops the existing lock objects, so later getTableLock calls create
        // new ones.
        tableLocks.clear();

        if (database != null && database.isOpen()) {
            // Wait for any active transactions to complete
            int retryCount = 0;
            final int maxRetries = 10;

            try {
                // Polls up to maxRetries times with sleepWithRetry between checks, about one
                // second in total with the 100 ms sleep; once the limit is reached the close goes
                // ahead whether or not a transaction is still reported.
                while (database.inTransaction() && retryCount < maxRetries) {
                    sleepWithRetry();
                    retryCount++;
                }
            } catch (InterruptedException e) {
                AtomLogger.errorLog(
                        DatabaseManager.class.getSimpleName(),
                        "Interrupted while waiting for transactions: " + e.getMessage()
                );
                Thread.currentThread().interrupt(); // Restore thread interrupt status
                // On interrupt both fields are dropped without closing the database or the helper,
                // and the thread's interrupt flag is restored for the caller.
                database = null;
                dbHelper = null;
                return;
            }
        }

        // Attempt to close database gracefully
        try {
            if (database != null && database.isOpen()) {
                database.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        } catch (Exception e) {
            AtomLogger.errorLog(
                    DatabaseManager.class.getSimpleName(),
                    "Error closing database: " + e.getMessage()
            );
        }

        // With both fields null, every later entry point that checks database or
        // isDatabaseAvailable treats the database as unavailable.
        database = null;
        dbHelper = null;
    }

    /**
     * Fixed 100 ms pause used between retries in close and reopenIfClosed; as a public non-final
     * method it can be overridden by a subclass, for example to skip real sleeping.
     */
    public void sleepWithRetry() throws InterruptedException {
        Thread.sleep(100);
    }

    /**
     * Upserts every cohort in one transaction under the cohort table lock, so the first failure
     * rolls back all earlier cohorts in the list. No up-front availability check is made; an
     * unavailable database goes through performTransaction's skip path, and a null list throws
     * inside the transaction and is reported as false.
     */
    public void insertOrUpdateMatchedCohorts(
            List<ConfigCohort> matchedCohorts,
            AtomConsumer<Boolean> callback) {

        Runnable t = () -> performTransaction(database, () -> {
            for (ConfigCohort cohort : matchedCohorts) {
                insertSingleCohortToDb(cohort);
            }
        }, callback, DatabaseManager.class.getSimpleName());

        queryDbOp("vrv_atom_cohortTimeStore", t);
    }

    /**
     * Single-cohort form of the same upsert, in its own transaction, with the result reported
     * through callback.
     */
    public void insertOrUpdateSingleCohort(ConfigCohort matchedCohort, AtomConsumer<Boolean> callback) {
        Runnable t = () -> performTransaction(database, () -> insertSingleCohortToDb(matchedCohort), callback, DatabaseManager.class.getSimpleName());

        queryDbOp("vrv_atom_cohortTimeStore", t);
    }

    /**
     * Deletes all rows of the cohort in a transaction; the exception that removeSingleCohortFromDb
     * rethrows on failure is what makes the callback receive false.
     */
    public void removeSingleCohort(int cohortId, AtomConsumer<Boolean> callback) {
        Runnable t = () -> performTransaction(database, () -> removeSingleCohortFromDb(cohortId), callback, DatabaseManager.class.getSimpleName());

        queryDbOp("vrv_atom_cohortTimeStore", t);
    }

    /**
     * Batch update operation for index synchronization
     * Updates multiple tables inside a transaction atomically.
     */
    public void updateDayIndexes(int shiftBy, AtomConsumer<Boolean> callback) {
        // Only a null database is rejected here; a closed one passes on to performTransaction,
        // which reports false unless Atom is disabled. Example: shiftBy 1 turns day_index 0 into 1
        // and time_index 29 into 30 across all six tables in one commit.
        if (database == null) {
            if (callback != null) callback.accept(false);
            return;
        }

        // This order fixes the order in which table locks are taken and must line up position by
        // position with the operations array below.
        String[] tables = {
                "user_sessions",
                "vrv_atom_cohortTimeStore",
                "vrv_atom_device_signals",
                "vrv_atom_userAppInfo",
                "vrv_atom_accelerometer_signals",
                "vrv_atom_gyroscope_signals"
        };
        // shiftBy is bound as a statement argument rather than concatenated into the SQL text.
        Runnable updateUserSessionRunnable = () -> database.execSQL(
                "UPDATE user_sessions SET day_index = day_index + ?", new Object[]{shiftBy}
        );
        Runnable updateCohortTimeStoreRunnable = () -> database.execSQL(
                "UPDATE vrv_atom_cohortTimeStore SET time_index = time_index + ?",
                new Object[]{shiftBy}
        );
        Runnable updateDeviceSignalsRunnable = () -> database.execSQL(
                "UPDATE vrv_atom_device_signals SET time_index = time_index + ?",
                new Object[]{shiftBy}
        );
        Runnable updateUserAppInfoRunnable = () -> database.execSQL(
                "UPDATE vrv_atom_userAppInfo SET time_index = time_index + ?",
                new Object[]{shiftBy}
        );
        Runnable updateAccelerometerSignalsRunnable = () -> database.execSQL(
                "UPDATE vrv_atom_accelerometer_signals SET time_index = time_index + ?",
                new Object[]{shiftBy}
        );
        Runnable updateGyroscopeSignalsRunnable = () -> database.execSQL(
                "UPDATE vrv_atom_gyroscope_signals SET time_index = time_index + ?",
                new Object[]{shiftBy}
        );


        Runnable[] operations = new Runnable[]{
                updateUserSessionRunnable,
                updateCohortTimeStoreRunnable,
                updateDeviceSignalsRunnable,
                updateUserAppInfoRunnable,
                updateAccelerometerSignalsRunnable,
                updateGyroscopeSignalsRunnable
        };

        updateMultipleTables(tables, operations, database, callback);
    }

    /**
     * Deletes rows whose index is greater than 30 from four tables in one transaction, so a row
     * with index 30 stays and one with 31 goes. Each delete first checks that its table exists, so
     * a missing table is skipped without failing the others; no callback is passed, so the outcome
     * is only logged by performTransaction.
     */
    public void clearOldSessionData() {
        if (database == null || !database.isOpen()) return;

        String[] tables = {
                "user_sessions",
                "vrv_atom_cohortTimeStore",
                "vrv_atom_device_signals",
                "vrv_atom_userAppInfo"
        };

        Runnable clearUserSessionsRunnable = () -> {
            if (isTableExists(database, "user_sessions")) {
                database.execSQL("DELETE FROM user_sessions WHERE day_index > 30");
            }
        };
        Runnable clearCohortTimeStoreRunnable = () -> {
            if (isTableExists(database, "vrv_atom_cohortTimeStore")) {
                database.execSQL("DELETE FROM vrv_atom_cohortTimeStore WHERE time_index > 30");
            }
        };
        Runnable clearDeviceSignalsRunnable = () -> {
            if (isTableExists(database, "vrv_atom_device_signals")) {
                database.execSQL("DELETE FROM vrv_atom_device_signals WHERE time_index > 30");
            }
        };
        Runnable clearUserAppInfoRunnable = () -> {
            if (isTableExists(database, "vrv_atom_userAppInfo")) {
                database.execSQL("DELETE FROM vrv_atom_userAppInfo WHERE time_index > 30");
            }
        };

        Runnable[] operations = new Runnable[]{
                clearUserSessionsRunnable,
                clearCohortTimeStoreRunnable,
                clearDeviceSignalsRunnable,
                clearUserAppInfoRunnable
        };

        updateMultipleTables(tables, operations, database, null);
    }

    /**
     * Remote data flushing with background processing
     * Uses locks to prevent concurrent flush operations:
     * - Scheduling runs on a background thread
     * - Prevents multiple simultaneous flush operations
     * - Stores the scheduled handler for each flush table
     */
    public void clearDataRemotelyAndStartTracking(List<FlushTable> flushTables) {
        // No SQL runs during this call itself: each FlushTable is handed to executePeriodicQuery
        // and first executes after its initial delay. flushDataLock is held while scheduling, so
        // scheduling cannot overlap a flush run or the cancellation in
        // stopTrackingFlushAndFeatureVectorStatements.
        if (database == null || !database.isOpen()) return;

        Threads.runOnBackgroundThread(() -> {
            synchronized (flushDataLock) {
                try {
                    // An exception for one flush table ends the loop, leaving the tables after it
                    // unscheduled, and is only logged.
                    for (FlushTable flushTable : flushTables) {
                        executePeriodicQuery(flushTable);
                    }
                    AtomLogger.infoLog(DatabaseManager.class.getSimpleName(), "Cleared old session records remotely");
                } catch (Exception e) {
                    AtomLogger.errorLog(DatabaseManager.class.getSimpleName(), "Failed to flush table. Error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Feature vector processing system
     * Schedules each feature vector's SQL for periodic execution:
     * Acquires featureVectorLock to prevent concurrent execution
     * Passes each scheduled feature vector's ID to the callback
     */
    public void executeFeatureVectorSQLs(List<FeatureVector> featureVectors, AtomConsumer<Integer> callback) {
        // Returns without calling callback when the database is missing or closed, so a caller
        // waiting for ids receives nothing in that case.
        if (database == null || !database.isOpen()) return;

        // Use Threads.runOnBackgroundThread to offload database operations from the main thread.
        Threads.runOnBackgroundThread(() -> {
            synchronized (featureVectorLock) {
                try {
                    // Iterate through each feature vector in the provided list.
                    for (FeatureVector vector : featureVectors) {
                        AtomLogger.infoLog(
                                DatabaseManager.class.getSimpleName(),
                                "Feature_vector: " + vector.statement());

                        // Execute each feature vector SQL calculation periodically.
                        executePeriodicQuery(vector);

                        // If a callback is provided, accept the consumer with the feature vector's ID.
                        if (callback != null) {
                            // The id is reported as soon as the vector is handed to
                            // executePeriodicQuery, before its SQL has run; a vector with an empty
                            // statement or non-positive initial rate is reported too, even though
                            // nothing was scheduled for it.
                            callback.accept(vector.id());
                        }
                    }

                    AtomLogger.infoLog(DatabaseManager.class.getSimpleName(), "Feature vector SQLs executed");

                } catch (Exception e) {
                    AtomLogger.errorLog(DatabaseManager.class.getSimpleName(), "Failed to execute feature vector task. Error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Cleanup method for periodic flush operations
     * Prevents memory leaks by:
     * Removing all pending callbacks
     * Clearing tracking maps
     */
    public void stopTrackingFlushAndFeatureVectorStatements() {
        // Stop and clear all active flush handlers, under the lock their scheduling holds
        synchronized (flushDataLock) {
            // removeCallbacksAndMessages(null) removes every pending run posted to that handler.
            for (Map.Entry<FlushTable, Handler> entry : flushTracking.entrySet()) {
                Handler handler = entry.getValue();
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
            flushTracking.clear();
        }

        // Stop and clear all feature vector operations, under the lock their scheduling holds
        synchronized (featureVectorLock) {
            for (Map.Entry<FeatureVector, Handler> entry : featureVectorHandlerMap.entrySet()) {
                Handler handler = entry.getValue();
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
            featureVectorHandlerMap.clear();
        }
    }

    /**
     * Inserts one device-signal row stamped with the current time; a missing table or a failed
     * insert is only logged, raises no exception, and the transaction still commits. There is no
     * callback and no up-front database check.
     */
    public void insertDeviceSignals(int timeIndex,
                                    int slotIndex,
                                    int batteryLevel,
                                    boolean isCharging,
                                    String connectionType,
                                    int screenBrightness,
                                    boolean isSaverModeOn) {
        Runnable t = () -> performTransaction(database, () -> {
            AtomLogger.infoLog(DatabaseManager.class.getSimpleName(), "Insert device signals with: " +
                    "time index:" + timeIndex +
                    " slot index:" + slotIndex +
                    " batteryLevel: " + batteryLevel +
                    " isCharging: " + isCharging +
                    " connectionType: " + connectionType +
                    " screenBrightness: " + screenBrightness +
                    " isSaverModeOn: " + isSaverModeOn
            );

            ContentValues values = new ContentValues();
            values.put("battery_level", batteryLevel);
            values.put("is_charging", isCharging);
            values.put("connection_type", connectionType);
            values.put("is_saver_mode_on", isSaverModeOn);
            values.put("time_index", timeIndex);
            values.put("slot_index", slotIndex);
            values.put("screen_brightness", screenBrightness);
            values.put("time_stamp", System.currentTimeMillis());

            if (database != null) {
                if (isTableExists(database, "vrv_atom_device_signals")) {
                    long result =
                            database.insert("vrv_atom_device_signals", null, values);
                    if (result == -1) {
                        AtomLogger.errorLog(this.getClass().getSimpleName(), "Device signal insertion failed.");
                    }
                } else {
                    AtomLogger.errorLog(this.getClass().getSimpleName(), "Table " + "vrv_atom_device_signals" + " table does not exist");
                }
            }
        }, null, this.getClass().getSimpleName());

        queryDbOp("vrv_atom_device_signals", t);
    }

    /**
     * Upserts apps keyed by app_name inside one transaction: each entry first tries an update and
     * is inserted only when no row matched. Two entries with the same app_name in one batch
     * therefore end as one row holding the later entry's values. A null or empty batch, or a null
     * database, does nothing.
     */
    public void insertUserAppInfo(List<AppInfo> batchData) {
        if (batchData == null || batchData.isEmpty() || database == null) return;

        Runnable t = () -> performTransaction(database, () -> {
            // The existence check only logs; the loop still runs, and an update against a missing
            // table throws, which rolls back the whole batch.
            if (!isTableExists(database, "vrv_atom_userAppInfo")) {
                AtomLogger.errorLog(this.getClass().getSimpleName(), "Table " + "vrv_atom_userAppInfo" + " table does not exist");
            }
            for (AppInfo data : batchData) {
                ContentValues values = getContentValues(data);

                String whereClause = "app_name" + " = ?";
                String[] whereArgs = {data.getAppName()};
                if (database.update("vrv_atom_userAppInfo", values, whereClause, whereArgs) == 0) {
                    database.insert("vrv_atom_userAppInfo", null, values);
                }
            }
        }, null, this.getClass().getSimpleName());

        queryDbOp("vrv_atom_userAppInfo", t);

    }

    /**
     * Maps an AppInfo onto every stored column, including time_index and matched, so the update
     * path in insertUserAppInfo rewrites the whole row, not only the changed fields.
     */
    @NonNull
    public static ContentValues getContentValues(AppInfo data) {
        ContentValues values = new ContentValues();
        values.put("package_name", data.getPackageName());
        values.put("app_name", data.getAppName());
        values.put("version_name", data.getVersionName());
        values.put("version_code", data.getVersionCode());
        values.put("install_date", data.getInstallDate());
        values.put("update_date", data.getUpdateDate());
        values.put("install_source", data.getInstallSource());
        values.put("time_index", data.getTimeIndex());
        values.put("matched", data.getMatched());
        return values;
    }

    /**
     * Stores one ad-session string with the current time; a -1 result from insert is turned into
     * an exception so the consumer receives false.
     */
    public void insertAdSessionData(String adSessionData, AtomConsumer<Boolean> consumer) {
        Runnable t = () -> performTransaction(database, () -> {
            if (!isTableExists(database, "vrv_atom_adSessionData")) {
                AtomLogger.errorLog(DatabaseManager.class.getSimpleName(), "Table " + "vrv_atom_adSessionData" + " table does not exist");
            }
            ContentValues values = new ContentValues();
            values.put("ad_session_data", adSessionData);
            values.put("time_stamp", System.currentTimeMillis());

            long val = database.insert("vrv_atom_adSessionData", null, values);
            if (val == -1) {
                AtomLogger.errorLog(
                        DatabaseManager.class.getSimpleName(),
                        "Ad session data insertion failed."
                );
                throw new RuntimeException("Ad session data insertion failed");
            } else {
                AtomLogger.infoLog(this.getClass().getSimpleName(), "Ad session data inserted successfully");
            }
        }, consumer, DatabaseManager.class.getSimpleName());

        queryDbOp("vrv_atom_adSessionData", t);
    }

    /**
     * Unlike the ad-session insert, a -1 result here is only logged, so the transaction commits
     * and the consumer still receives true.
     */
    public void insertGyroscopeSignalData(GyroscopeDBModel gyroscopeDBModel,
                                          AtomConsumer<Boolean> consumer) {
        Runnable t = () -> performTransaction(database, () -> {
            if (!isTableExists(database, "vrv_atom_gyroscope_signals")) {
                AtomLogger.errorLog(DatabaseManager.class.getSimpleName(), "Table " + "vrv_atom_gyroscope_signals" + " table does not exist");
            }

            ContentValues values = getContentValue(gyroscopeDBModel);

            long val = database.insert(
                    "vrv_atom_gyroscope_signals", null, values);

            if (val == -1) {
                AtomLogger.errorLog(
                        DatabaseManager.class.getSimpleName(),
                        "Gyroscope signal data insertion failed."
                );
            } else {
                AtomLogger.infoLog(this.getClass().getSimpleName(), "Gyroscope signal data inserted successfully");
            }
        }, consumer, DatabaseManager.class.getSimpleName());

        queryDbOp("vrv_atom_gyroscope_signals", t);
    }

    /**
     * Passing a GyroscopeDBModel to getSensorValues compiles only because GyroscopeDBModel is a
     * subtype of AccelerometerDBModel, so both sensor tables share the same column mapping.
     */
    @NonNull
    public static ContentValues getContentValue(GyroscopeDBModel gyroscopeDBModel) {
        return getSensorValues(gyroscopeDBModel);
    }

    /**
     * Same flow as insertGyroscopeSignalData against the accelerometer table: a missing table or
     * failed insert is only logged and the consumer still receives true.
     */
    public void insertAccelerometerSignalData(AccelerometerDBModel accelerometerDBModel,
                                              AtomConsumer<Boolean> consumer) {
        Runnable t = () -> performTransaction(database, () -> {
            if (!isTableExists(database, "vrv_atom_accelerometer_signals")) {
                AtomLogger.errorLog(DatabaseManager.class.getSimpleName(), "Table " + "vrv_atom_accelerometer_signals" + " table does not exist");
            }

            ContentValues values = getSensorValues(accelerometerDBModel);

            long val = database.insert(
                    "vrv_atom_accelerometer_signals", null, values);

            if (val == -1) {
                AtomLogger.errorLog(
                        DatabaseManager.class.getSimpleName(),
                        "Accelerometer signal data insertion failed."
                );
            } else {
                AtomLogger.infoLog(this.getClass().getSimpleName(), "Accelerometer signal data inserted successfully");
            }
        }, consumer, DatabaseManager.class.getSimpleName());

        queryDbOp("vrv_atom_accelerometer_signals", t);
    }

    /**
     * Common queue for single-table work: inside the job passed to Threads.runOnBackgroundThread
     * it picks the table's lock, or dbOperationLock for a null name, and runs operation while
     * holding it. Exceptions escaping operation are logged here; work wrapped in
     * performTransaction has already answered its callback, since performTransaction catches its
     * own failures.
     */
    public void queryDbOp(@Nullable String tableName, @NonNull Runnable operation) {
        Threads.runOnBackgroundThread(() -> {
            // The lock is looked up when the job starts, not when queryDbOp is called.
            Object localLock = (tableName != null) ? getTableLock(tableName) : dbOperationLock;
            synchronized (localLock) {
                try {
                    operation.run();
                } catch (Exception e) {
                    AtomLogger.errorLog(
                            DatabaseManager.class.getSimpleName(),
                            "Database operation failed for table " + tableName + ": " + e.getMessage()
                    );
                }
            }
        });
    }

    /**
     * Database reopening with a fixed backoff between attempts
     * Features:
     * Maximum of 3 retry attempts
     * Clears table existence cache before reopening
     */
    public void reopenIfClosed() {
        // Does nothing while the database is open; otherwise clears the existence cache, pauses
        // 200 ms, then tries initializeDatabase up to three times with sleepWithRetry between
        // failed tries, so the worst case sleeps about 200 + 2 × 100 ms on the calling thread.
        if (!isDatabaseAvailable()) {
            try {
                tableExistenceCache.clear();
                // Setting the flag as well makes the next isTableExists call clear again,
                // discarding entries another thread may have added after this clear.
                cacheInvalidated = true;

                // Brief pause before reopening
                Thread.sleep(200);

                int maxRetries = 3;
                Throwable lastException = null;

                for (int retryCount = 0; retryCount < maxRetries; retryCount++) {
                    if (!isDatabaseAvailable()) {
                        try {
                            initializeDatabase();
                            if (isDatabaseAvailable()) {
                                AtomLogger.infoLog(
                                        DatabaseManager.class.getSimpleName(),
                                        "Database successfully reopened"
                                );
                                return;
                            }
                        } catch (Exception e) {
                            // initializeDatabase catches its own exceptions, so lastException is
                            // set only by an exception that escapes that handler, and the final
                            // log shows "unknown" otherwise.
                            lastException = e;
                        }

                        // Only sleep if we need another retry
                        if (retryCount + 1 < maxRetries && !isDatabaseAvailable()) {
                            // There is no sleep after the last attempt, so three failed attempts
                            // sleep twice.
                            try {
                                sleepWithRetry();
                            } catch (InterruptedException e) {
                                AtomLogger.errorLog(
                                        DatabaseManager.class.getSimpleName(),
                                        "Interrupted during database reopen backoff: " + e.getMessage()
                                );
                                Thread.currentThread().interrupt(); // Restore thread interrupt status
                                // An interrupt stops the retries immediately and restores the
                                // thread's interrupt flag; the availability check below still logs
                                // the failure.
                                break;
                            }
                        }
                    }
                }
                if (!isDatabaseAvailable()) {
                    AtomLogger.errorLog(
                            DatabaseManager.class.getSimpleName(),
                            "Failed to reopen database after " + maxRetries + " retries. Last error: " + (lastException != null ? lastException.getMessage() : "unknown")
                    );
                }

            } catch (InterruptedException e) {
                AtomLogger.errorLog(
                        DatabaseManager.class.getSimpleName(),
                        "Interrupted while reopening database: " + e.getMessage()
                );
                Thread.currentThread().interrupt(); // Restore thread interrupt status
            }
        }
    }

    /**
     * Keeps the device table in step with the current gaid: with no rows yet a new row is
     * inserted; if the stored preference differs from gaid a new row is added alongside the old
     * ones; otherwise the row holding gaid gets its Android version refreshed, or is inserted if
     * none matches. The preference is then set to gaid, and the context is used only to reach
     * SharedPreferences.
     */
    public void updateDeviceInfo(Context context, String gaid, AtomConsumer<Boolean> callback) {
        Runnable t = () -> performTransaction(database, () -> {
            if (database != null) {
                boolean hasRecord = false;
                try (Cursor cursor = database.rawQuery(
                        "SELECT 1 FROM " + "vrv_atom_deviceStore" + " LIMIT 1", null)) {
                    // Only whether any row exists matters here, not which gaid it holds.
                    hasRecord = cursor != null && cursor.moveToFirst();
                }

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

                if (hasRecord) {
                    String oldGaid = sp.getString(KEY_GAID, null);
                    // The comparison ignores case, so a stored "AB" and a new "ab" take the update
                    // path; a missing stored value also takes the update path.
                    if (oldGaid != null && !oldGaid.equalsIgnoreCase(gaid)) {
                        // GAID has changed, create new record
                        createNewDeviceInfoRecord(gaid);
                    } else {
                        // GAID same, update record
                        ContentValues updateValues = new ContentValues();
                        updateValues.put("gaid", gaid);
                        updateValues.put("android_version", android.os.Build.VERSION.RELEASE);

                        // update returns the number of matched rows; 0 means no row holds this
                        // gaid yet, so a new record is created instead.
                        if (database.update("vrv_atom_deviceStore", updateValues, "gaid = ?", new String[]{gaid}) == 0) {
                            createNewDeviceInfoRecord(gaid);
                        }
                    }
                } else {
                    // No record, create new
                    createNewDeviceInfoRecord(gaid);
                }

                // Update stored GAID
                sp.edit().putString(KEY_GAID, gaid).apply();
            }
        }, callback, DatabaseManager.class.getSimpleName());

        queryDbOp("vrv_atom_deviceStore", t);
    }

    /**
     * Executes a raw SQL query and returns the first row's data as a Map where
     * column names are keys and column values are values.
     *
     * @param sql      The SQL query to execute.
     * @param consumer A functional interface (Consumer) that accepts a Map<String, Object>.
     *                 This map will contain the data from the first row of the query result.
     *                 If the query returns no results or an error occurs, null is accepted.
     */
    public void executeSqlQuery(String sql, AtomConsumer<Map<String, Object>> consumer) {
        // A null database answers null on the calling thread before any background work is queued.
        if (database == null) {
            AtomLogger.errorLog(
                    DatabaseManager.class.getSimpleName(),
                    "Database is not initialized.");
            if (consumer != null) {
                consumer.accept(null);
            }
            return;
        }

        // A closed database also answers null immediately on the calling thread, while an open one
        // answers later from the background job under dbOperationLock.
        if (database.isOpen()) {
            Threads.runOnBackgroundThread(() -> {
                synchronized (dbOperationLock) {
                    Cursor cursor = null;
                    Map<String, Object> resultMap = null;
                    try {
                        cursor = database.rawQuery(sql, null);

                        if (cursor != null && cursor.moveToFirst()) {
                            resultMap = mapCursorRowToMap(cursor);
                        } else {
                            AtomLogger.infoLog(
                                    DatabaseManager.class.getSimpleName(),
                                    "Query executed, but no results returned or cursor is null.");
                        }
                    } catch (Exception e) {
                        AtomLogger.errorLog(
                                DatabaseManager.class.getSimpleName(),
                                "Exception while executing query: " + e.getMessage());
                    } finally {
                        // The consumer is called from finally, after the cursor is closed, so it
                        // runs exactly once whether the query returned a row, returned none, or
                        // threw; only the first row is ever read.
                        closeCursorQuietly(cursor);
                        if (consumer != null) {
                            consumer.accept(resultMap);
                        }
                    }
                }
            });
        } else if (consumer != null) {
            consumer.accept(null);
        }
    }

    // Maps the current row of a Cursor to a Map<String, Object>.
    public final Map<String, Object> mapCursorRowToMap(Cursor cursor) {
        // A LinkedHashMap keeps the cursor's column order; a repeated column name, as can happen
        // in a join, collapses to a single key.
        Map<String, Object> map = new LinkedHashMap<>();
        String[] columnNames = cursor.getColumnNames();

        for (String columnName : columnNames) {
            int columnIndex = cursor.getColumnIndex(columnName);

            if (columnIndex != -1) {
                Object value = getColumnValue(cursor, columnIndex);
                map.put(columnName, value);
            } else {
                AtomLogger.errorLog(DatabaseManager.class.getSimpleName(),
                        "Column name not found in cursor: " + columnName);
            }
        }

        return map;
    }

    // Retrieves the column value from a Cursor based on its type.
    public final Object getColumnValue(Cursor cursor, int columnIndex) {
        // The accessor is chosen from the storage type of this cell rather than the declared
        // column type, so integers come back as Long and reals as Double; for example a count(*)
        // result yields a Long.
        int type = cursor.getType(columnIndex);

        switch (type) {
            case Cursor.FIELD_TYPE_NULL:
                return null;
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(columnIndex);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(columnIndex);
            case Cursor.FIELD_TYPE_STRING:
                return cursor.getString(columnIndex);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(columnIndex);
            default:
                AtomLogger.errorLog(
                        DatabaseManager.class.getSimpleName(),
                        "Unhandled column type: " + type + " at index " + columnIndex
                );
                return null;
        }
    }

    // Closes the cursor if it is still open, logging any failure.
    public final void closeCursorQuietly(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.close();
            } catch (Exception e) {
                AtomLogger.errorLog(
                        DatabaseManager.class.getSimpleName(),
                        "Exception while closing cursor: " + e.getMessage()
                );
            }
        }
    }

    /**
     * A null or empty list reports success without touching the database; otherwise pruning and
     * all inserts run in one transaction under the gyroscope table lock.
     */
    public void insertGyroscopeSignalBatch(List<GyroscopeDBModel> gyroscopeDBModelList,
                                           int sessionRecordLimit,
                                           @Nullable AtomConsumer<Boolean> consumer) {
        if (gyroscopeDBModelList == null || gyroscopeDBModelList.isEmpty()) {
            if (consumer != null) {
                consumer.accept(true);
            }
            return;
        }
        Runnable t = () -> performTransaction(database, () -> performSensorBatchInsert(
                gyroscopeDBModelList,
                sessionRecordLimit,
                "vrv_atom_gyroscope_signals"
        ), consumer, DatabaseManager.class.getSimpleName());

        queryDbOp("vrv_atom_gyroscope_signals", t);
    }

    /**
     * Same as insertGyroscopeSignalBatch, for the accelerometer table.
     */
    public void insertAccelerometerSignalBatch(List<AccelerometerDBModel> accelerometerDBModelList,
                                               int sessionRecordLimit,
                                               @Nullable AtomConsumer<Boolean> consumer) {
        if (accelerometerDBModelList == null || accelerometerDBModelList.isEmpty()) {
            if (consumer != null) {
                consumer.accept(true);
            }
            return;
        }
        Runnable t = () -> performTransaction(database, () -> performSensorBatchInsert(
                accelerometerDBModelList,
                sessionRecordLimit,
                "vrv_atom_accelerometer_signals"
        ), consumer, DatabaseManager.class.getSimpleName());

        queryDbOp("vrv_atom_accelerometer_signals", t);
    }

    /**
     * Inserts a batch of sensor records, first pruning the oldest rows so the
     * table stays within the record limit. Existing rows are replaced on conflict.
     *
     * @param dataList            The list of sensor records to insert.
     * @param sessionRecordLimit  The maximum number of records allowed for this sensor data type.
     * @param tableName       The name of the table for this batch of data.
     */
    public final <T extends AccelerometerDBModel> void performSensorBatchInsert(List<T> dataList, int sessionRecordLimit, String tableName) {
        // A null database or missing table returns normally, so the surrounding transaction
        // commits and the consumer receives true even though nothing was inserted.
        if (database == null || !isTableExists(database, tableName)) {
            AtomLogger.errorLog(
                    DatabaseManager.class.getSimpleName(),
                    "Batch insert skipped: Database is null or " + tableName + " does not exist."
            );
            return;
        }

        // getTableCount returns 0 on error, in which case the pruning below deletes fewer rows or
        // none.
        long currentCount = getTableCount(this.database, tableName);
        long newRecordsToAdd = dataList.size();

        // Example: 950 rows, 100 new, limit 1000 gives 50 rows to delete before inserting. If the
        // batch alone is larger than the limit, every current row is targeted and the table still
        // ends above the limit after the inserts.
        long recordsToDeleteCount = (currentCount + newRecordsToAdd) - sessionRecordLimit;

        if (recordsToDeleteCount > 0) {
            deleteOldestRows(this.database, tableName, "time_stamp", recordsToDeleteCount);
        }

        int successCount = 0;

        // CONFLICT_REPLACE deletes any existing row that clashes with the new one on a unique key
        // and inserts the new one, so a clash still counts as a success; which columns clash
        // depends on the table's schema.
        for (T item : dataList) {
            // getting values
            ContentValues values = getSensorValues(item);
            // Insert the record
            long val = this.database.insertWithOnConflict(
                    tableName,
                    null, // no null column hack
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
            );

            if (val != -1) {
                successCount++;
            } else {
                AtomLogger.errorLog(DatabaseManager.class.getSimpleName(),
                        tableName + " insert failed for timestamp: " + item.getTimeStamp());
            }
        }
        AtomLogger.infoLog(this.getClass().getSimpleName(),
                tableName + " signal batch processed. Attempted: " + dataList.size() + ", Succeeded (inserted/replaced): " + successCount);
    }

    /**
     * Maps the shared sensor fields onto both sensor tables; time_stamp is also the column
     * performSensorBatchInsert orders by when pruning.
     */
    @NonNull
    public static ContentValues getSensorValues(AccelerometerDBModel item) {
        ContentValues values = new ContentValues();
        values.put("x_pos", item.getXPos());
        values.put("y_pos", item.getYPos());
        values.put("z_pos", item.getZPos());
        values.put("slot_index", item.getSlotIndex());
        values.put("time_index", item.getTimeIndex());
        values.put("time_stamp", item.getTimeStamp());
        return values;
    }

    // Helper to get the current row count of a table.
    public final long getTableCount(SQLiteDatabase db, String tableName) {
        // Returns 0 both for an empty table and on any error, so the two cases cannot be told
        // apart by the caller.
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select count(*) from " + tableName, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            AtomLogger.errorLog(DatabaseManager.class.getSimpleName(),
                    "Error getting table count for " + tableName + ": " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Deletes the oldest rows from a table to maintain a maximum count.
     *
     * @param db             The SQLiteDatabase instance.
     * @param tableName      The name of the table.
     * @param orderByColumn  The column to determine "oldest" (e.g., time_stamp).
     * @param rowsToDeleteCount The number of rows to delete.
     */
    public final void deleteOldestRows(SQLiteDatabase db, String tableName, String orderByColumn, long rowsToDeleteCount) {
        // Counts of zero or below return without running SQL.
        if (rowsToDeleteCount <= 0) return;

        AtomLogger.infoLog(DatabaseManager.class.getSimpleName(),
                "Pruning " + rowsToDeleteCount + " oldest records from " + tableName + " based on " + orderByColumn);

        // Deletes by time_stamp value, not by row: the subquery picks the N smallest values and
        // every row holding one of them is removed, so ties can remove more than N rows. Example:
        // stamps 1, 1, 2 with N = 1 selects {1} and deletes both rows stamped 1.
        String deleteQuery = "DELETE FROM " + tableName +
                " WHERE " + orderByColumn + " IN (" +
                "SELECT " + orderByColumn + " FROM " + tableName +
                " ORDER BY " + orderByColumn + " ASC" +
                " LIMIT " + rowsToDeleteCount +
                ")";
        try {
            db.execSQL(deleteQuery);
        } catch (Exception e) {
            // The error is only logged, so performSensorBatchInsert goes on with its inserts and
            // the transaction can still commit.
            AtomLogger.errorLog(DatabaseManager.class.getSimpleName(), "Error deleting oldest rows from " + tableName + ": " + e.getMessage());
        }
    }

    /**
     * Clears now and also sets the flag, so the next isTableExists call clears again and drops any
     * entry written in between.
     */
    public void invalidateTableCache() {
        tableExistenceCache.clear();
        cacheInvalidated =  true;
        AtomLogger.infoLog(DatabaseManager.class.getSimpleName(), "Table existence cache invalidated");
    }

    /**
     * Executes a SQL query provided from JavaScript on a background thread.
     *
     * @param sqlQuery The raw SQL query string received from the JavaScript interface.
     * @param consumer A functional interface (Consumer) that receives the integer in the
     *                 first column of the first result row, or 0 if there is none or
     *                 the query fails.
     */
    public void executeSqlFromJs(String sqlQuery, AtomConsumer<Integer> consumer) {
        // The consumer receives the integer in the first column of the first row; 0 is also what
        // it receives for no rows, an error or a null database, so those outcomes all look alike.
        // The query runs under jsLock only, not under any table lock.
        if (database == null) {
            if (consumer != null) {
                consumer.accept(0);
            }
            return;
        }

        Threads.runOnBackgroundThread(() -> {
            synchronized (jsLock) {
                int resultCode = 0;

                // The consumer is called from finally after the cursor is closed, so it runs
                // exactly once per queued call.
                try (Cursor cursor = database.rawQuery(sqlQuery, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        resultCode = cursor.getInt(0);
                    }
                } catch (Exception e) {
                    AtomLogger.errorLog(DatabaseManager.class.getSimpleName(),
                            "Error executing JS SQL: " + e.getMessage());
                } finally {
                    if (consumer != null) {
                        consumer.accept(resultCode);
                    }
                }
            }
        });
    }

    /**
     * Lets transaction bodies throw checked exceptions, which Runnable cannot; performTransaction
     * calls execute between beginTransaction and setTransactionSuccessful, and the bodies in this
     * class are passed as lambdas.
     */
    @FunctionalInterface
    public interface TransactionalOperation {
        /**
         * Execute DB work that may throw; any exception triggers rollback.
         */
        void execute() throws Exception;
    }
}

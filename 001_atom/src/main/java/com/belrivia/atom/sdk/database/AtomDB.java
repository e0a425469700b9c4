package com.belrivia.atom.sdk.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;

import com.belrivia.atom.sdk.Atom;
import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.AtomRuntime;
import com.belrivia.atom.sdk.models.AccelerometerDBModel;
import com.belrivia.atom.sdk.models.FlushTable;
import com.belrivia.atom.sdk.models.GyroscopeDBModel;
import com.belrivia.atom.sdk.models.config.ConfigCohort;
import com.belrivia.atom.sdk.models.config.FeatureVector;
import com.belrivia.atom.sdk.models.config.signals.utils.SignalManager;
import com.belrivia.atom.sdk.utils.Threads;
import com.belrivia.atom.sdk.utils.fi.AtomConsumer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

/**
 * Static entry to the SDK's database: holds the one {@link DatabaseManager} opened by
 * {@link #initialise} and hands each call on to it. The manager does its work on background
 * threads; while it is missing or closed, callbacks get false, null or 0 at once.
 */
public final class AtomDB {

    /**
     * Holds the currentDay value of the last initialise. Its gap to today sets how many days the
     * history shifts.
     */
    public static final String KEY_LAST_ACTIVE_DAY = "KEY_LAST_ACTIVE_DAY";

    /**
     * The code defines no day-part boundaries anywhere; a day is split into 4 parts of 6 hours
     * (00-06, 06-12, 12-18, 18-24), as the UserSessionData tree example [7, 4] suggests.
     */
    public static final int DAY_PARTS = 4;

    /**
     * Milliseconds in a day. currentDay adds the local offset first, so day boundaries fall at
     * local midnight.
     */
    public static final long DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * Volatile so background threads see the latest manager. Each method copies it to a local, so
     * a concurrent close cannot null it between the check and the use.
     */
    @Nullable
    public static volatile DatabaseManager databaseManager;

    // Open until the day shift of initialise has finished; session writes wait for it.
    public static volatile CountDownLatch dayShiftDone = new CountDownLatch(0);

    private AtomDB() {
    }

    /**
     * Opens the database and ages the stored history by the whole days passed since the last
     * start (day index 0 is always today), then drops data older than 30 days.
     *
     * @param stopPreviousSession closes a manager left from an earlier initialise before the new one opens
     * @param offsetCheckDone     gets whether the day shift was done
     */
    public static void initialise(boolean stopPreviousSession, Context context,
                                  @Nullable AtomConsumer<Boolean> offsetCheckDone) {
        // A previous manager is closed only when stopPreviousSession is true; either way the new
        // one replaces it.
        DatabaseManager previous = databaseManager;
        if (previous != null && stopPreviousSession) {
            previous.close();
        }
        DatabaseManager dm = new DatabaseManager(context);
        databaseManager = dm;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long today = currentDay(System.currentTimeMillis());
        // On the first start no day is stored, so lastDay is today and nothing shifts.
        long lastDay = sp.getLong(KEY_LAST_ACTIVE_DAY, today);
        sp.edit().putLong(KEY_LAST_ACTIVE_DAY, today).apply();
        // Example: last start on day 19000 and today 19003 give a shift of 3. A clock set back
        // gives a negative value and no shift.
        int shiftBy = (int) (today - lastDay);
        if (shiftBy <= 0) {
            // Answers true: there was nothing to shift.
            if (offsetCheckDone != null) offsetCheckDone.accept(true);
            return;
        }
        // The new latch is installed before the shift starts, so writes queued from here on wait
        // for it. Tasks queued earlier hold the old latch.
        CountDownLatch shiftDone = new CountDownLatch(1);
        dayShiftDone = shiftDone;
        dm.updateDayIndexes(shiftBy, shifted -> {
            AtomLogger.infoLog(AtomDB.class.getSimpleName(), "History shifted by " + shiftBy + " days: " + shifted);
            // Clearing runs after the shift, and the latch opens only after both have run.
            dm.clearOldSessionData();
            // Counted down even when shifted is false, so queued writes never wait forever.
            shiftDone.countDown();
            if (offsetCheckDone != null) offsetCheckDone.accept(shifted);
        });
    }

    /**
     * Writes the usage of the interval since writeUsageTime into today's row for the current day
     * part: an update of that row, or an insert when there is none yet.
     *
     * @param isNewSession counts one more session when true
     * @param updated      gets true when the row was written
     */
    public static void writeUserSession(Date writeUsageTime, boolean isNewSession,
                                        @Nullable AtomConsumer<Boolean> updated) {
        writeUserSession(databaseManager, writeUsageTime, isNewSession, updated);
    }

    /**
     * Takes the manager as an argument so close can still write after clearing databaseManager.
     */
    private static void writeUserSession(@Nullable DatabaseManager dm, Date writeUsageTime, boolean isNewSession,
                                         @Nullable AtomConsumer<Boolean> updated) {
        AtomConsumer<Boolean> callback = updated != null ? updated : written -> { };
        if (dm == null || !dm.isDatabaseAvailable()) {
            callback.accept(false);
            return;
        }
        Calendar now = Calendar.getInstance();
        // Whole seconds since writeUsageTime, truncated: 90 500 ms gives 90. A writeUsageTime in
        // the future gives a negative value.
        int seconds = (int) ((now.getTimeInMillis() - writeUsageTime.getTime()) / 1000);
        int count = isNewSession ? 1 : 0;
        // Seconds and day part come from the same instant, taken at the call rather than when the
        // queued task runs.
        int slotIndex = dayPart(now);
        // Waits for the day shift so that day index 0 is today's row.
        runAfterDayShift(() -> {
            dm.updateUserSession(0, slotIndex, count, seconds, isNewSession, isUpdated -> {
                if (isUpdated) {
                    callback.accept(true);
                } else {
                    // No row was updated, so the row is inserted, and the caller's callback hears
                    // the insert's result.
                    dm.insertUserSession(0, slotIndex, count, seconds, callback);
                }
            });
        });
    }

    /**
     * Writes the usage not yet written by the runtime timer, closes the database and then calls
     * the listener once. The timer has written every interval up to AtomRuntime.writeUsageTime,
     * so the tail starts there (startTime only when the timer never ran).
     */
    public static void close(Date startTime, @Nullable Atom.AtomStopListener listener) {
        // Cleared first, so calls made during the close see no manager and answer at once.
        DatabaseManager dm = databaseManager;
        databaseManager = null;
        if (dm != null) {
            Date from = AtomRuntime.writeUsageTime != null ? AtomRuntime.writeUsageTime : startTime;
            CountDownLatch written = new CountDownLatch(1);
            // Uses dm directly because databaseManager is already null here.
            writeUserSession(dm, from, false, isWritten -> written.countDown());
            // Waits here, because Atom.stop resets the DatabaseHelper as soon as this returns.
            await(written);
            try {
                // A failure to close is only logged; the listener is still called.
                dm.close();
            } catch (Exception e) {
                AtomLogger.errorLog(AtomDB.class.getSimpleName(), "Error closing database: " + e.getMessage());
            }
        }
        // The listener always gets true, also when no manager was open or closing failed.
        if (listener != null) {
            listener.onStopped(true);
        }
    }

    /**
     * Hands on the stored history once the day shift of initialise is done, or null when the
     * database is unavailable. The consumer runs on its own background thread, outside the
     * user_sessions lock, since it may block for a whole cohort calculation.
     */
    public static void getHistory(AtomConsumer<History> consumer) {
        DatabaseManager dm = databaseManager;
        if (dm == null) {
            consumer.accept(null);
            return;
        }
        // Null sessions from the manager become a null history.
        runAfterDayShift(() -> dm.getHistory(sessions -> {
            History history = sessions != null ? new History(sessions) : null;
            Threads.runOnBackgroundThread(() -> consumer.accept(history));
        }));
    }

    /**
     * Stores a device signals reading under today's index and the current day part, after the
     * day shift of initialise; nothing when the database is unavailable.
     */
    public static void insertDeviceSignals(SignalManager signals) {
        // There is no callback, so a reading made without a usable database is dropped silently.
        DatabaseManager dm = databaseManager;
        if (dm == null || !dm.isDatabaseAvailable()) {
            return;
        }
        int slotIndex = dayPart(Calendar.getInstance());
        // The signal values are read on the background thread after the shift, not at the time of
        // the call.
        runAfterDayShift(() -> dm.insertDeviceSignals(0, slotIndex, signals.getBatteryLevel(), signals.isCharging(),
                signals.getConnectionType(), signals.getScreenBrightness(), signals.isSaverModeOn()));
    }

    /**
     * Hands on the latest time_stamp of the device signals and sensor tables, formatted, or null
     * when there is none.
     */
    public static void getSignalTimeStamp(AtomConsumer<String> consumer) {
        DatabaseManager dm = databaseManager;
        if (dm == null || !dm.isDatabaseAvailable()) {
            consumer.accept(null);
            return;
        }
        // MAX skips the NULL of an empty table. When all three tables are empty the result is
        // NULL, and the consumer gets null.
        dm.executeSqlQuery("SELECT MAX(t) AS time_stamp FROM ("
                + "SELECT MAX(time_stamp) AS t FROM vrv_atom_device_signals"
                + " UNION ALL SELECT MAX(time_stamp) FROM vrv_atom_accelerometer_signals"
                + " UNION ALL SELECT MAX(time_stamp) FROM vrv_atom_gyroscope_signals)", row -> {
            Object timeStamp = row != null ? row.get("time_stamp") : null;
            // Only a number is formatted, as epoch milliseconds, on a 12-hour clock with an AM/PM
            // marker and month names in the default locale.
            consumer.accept(timeStamp instanceof Number
                    ? new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.getDefault())
                    .format(new Date(((Number) timeStamp).longValue()))
                    : null);
        });
    }

    /**
     * Answers false at once without a usable database; otherwise the manager answers.
     */
    public static void sendAdSessionData(String adSessionData, @Nullable AtomConsumer<Boolean> consumer) {
        DatabaseManager dm = databaseManager;
        if (dm == null || !dm.isDatabaseAvailable()) {
            if (consumer != null) consumer.accept(false);
            return;
        }
        dm.insertAdSessionData(adSessionData, consumer);
    }

    public static void stopFlushAndFeatureVectorTracking() {
        DatabaseManager dm = databaseManager;
        if (dm != null) {
            dm.stopTrackingFlushAndFeatureVectorStatements();
        }
    }

    public static void flushTablesRemotely(List<FlushTable> flushTables) {
        DatabaseManager dm = databaseManager;
        if (dm != null) {
            dm.clearDataRemotelyAndStartTracking(flushTables);
        }
    }

    /**
     * With no manager, executedFeature is never called.
     */
    public static void executeFeatureVectorSQLsRemotely(List<FeatureVector> featureVectors,
                                                        @Nullable AtomConsumer<Integer> executedFeature) {
        DatabaseManager dm = databaseManager;
        if (dm != null) {
            dm.executeFeatureVectorSQLs(featureVectors, executedFeature);
        }
    }

    /**
     * Answers 0 at once when the database is unavailable.
     */
    public static void executeSqlFromJetpackJs(String query, @Nullable AtomConsumer<Integer> consumer) {
        DatabaseManager dm = databaseManager;
        if (dm == null || !dm.isDatabaseAvailable()) {
            if (consumer != null) consumer.accept(0);
            return;
        }
        dm.executeSqlFromJs(query, consumer);
    }

    /**
     * Runs the query and hands on its first row (null when none) before returning, since callers
     * read what the consumer filled straight after the call.
     */
    public static void executeSQLQuery(String sql, AtomConsumer<Map<String, Object>> consumer) {
        DatabaseManager dm = databaseManager;
        if (dm == null || !dm.isDatabaseAvailable()) {
            consumer.accept(null);
            return;
        }
        // Blocks the calling thread until the row arrives. The finally opens the latch even when
        // the consumer throws.
        CountDownLatch delivered = new CountDownLatch(1);
        dm.executeSqlQuery(sql, row -> {
            try {
                consumer.accept(row);
            } finally {
                delivered.countDown();
            }
        });
        await(delivered);
    }

    public static void insertAccelerometerBatch(List<AccelerometerDBModel> batch, int maxDbRecords,
                                                @Nullable AtomConsumer<Boolean> consumer) {
        DatabaseManager dm = databaseManager;
        if (dm == null || !dm.isDatabaseAvailable()) {
            if (consumer != null) consumer.accept(false);
            return;
        }
        dm.insertAccelerometerSignalBatch(batch, maxDbRecords, consumer);
    }

    public static void insertGyroscopeBatch(List<GyroscopeDBModel> batch, int maxDbRecords,
                                            @Nullable AtomConsumer<Boolean> consumer) {
        DatabaseManager dm = databaseManager;
        if (dm == null || !dm.isDatabaseAvailable()) {
            if (consumer != null) consumer.accept(false);
            return;
        }
        dm.insertGyroscopeSignalBatch(batch, maxDbRecords, consumer);
    }

    public static void insertOrUpdateMatchedCohorts(List<ConfigCohort> matchedCohorts,
                                                    @Nullable AtomConsumer<Boolean> consumer) {
        DatabaseManager dm = databaseManager;
        if (dm == null || !dm.isDatabaseAvailable()) {
            if (consumer != null) consumer.accept(false);
            return;
        }
        dm.insertOrUpdateMatchedCohorts(matchedCohorts, consumer);
    }

    public static void insertOrUpdateMatchedCohort(ConfigCohort cohort, @Nullable AtomConsumer<Boolean> consumer) {
        DatabaseManager dm = databaseManager;
        if (dm == null || !dm.isDatabaseAvailable()) {
            if (consumer != null) consumer.accept(false);
            return;
        }
        dm.insertOrUpdateSingleCohort(cohort, consumer);
    }

    public static void removeCohort(int cohortId, @Nullable AtomConsumer<Boolean> consumer) {
        DatabaseManager dm = databaseManager;
        if (dm == null || !dm.isDatabaseAvailable()) {
            if (consumer != null) consumer.accept(false);
            return;
        }
        dm.removeSingleCohort(cohortId, consumer);
    }

    public static void insertOrUpdateDeviceInfo(Context context, String gaid, @Nullable AtomConsumer<Boolean> consumer) {
        DatabaseManager dm = databaseManager;
        if (dm == null || !dm.isDatabaseAvailable()) {
            if (consumer != null) consumer.accept(false);
            return;
        }
        dm.updateDeviceInfo(context, gaid, consumer);
    }

    /**
     * Does nothing when there is no manager. It does not wait for the day shift.
     */
    public static void updateHistory(int dayIndex, int dayPartIndex, double timeAvg, double countAvg) {
        DatabaseManager dm = databaseManager;
        if (dm != null) {
            dm.updateHistory(dayIndex, dayPartIndex, timeAvg, countAvg);
        }
    }

    public static void updateNotSyncedHistory() {
        DatabaseManager dm = databaseManager;
        if (dm != null) {
            dm.updateNotSyncedHistory();
        }
    }

    // The day part (0 to DAY_PARTS - 1) of the given time's hour.
    private static int dayPart(Calendar time) {
        // Each part is 24 / 4 = 6 hours: hour 13 gives 13 / 6 = 2, and hour 23 gives 3.
        return time.get(Calendar.HOUR_OF_DAY) / (24 / DAY_PARTS);
    }

    // Runs the work on a background thread once the day shift of initialise has finished.
    private static void runAfterDayShift(Runnable work) {
        // The latch is read at the time of the call, so the work waits for the shift under way
        // then, not for later ones.
        CountDownLatch shiftDone = dayShiftDone;
        Threads.runOnBackgroundThread(() -> {
            await(shiftDone);
            work.run();
        });
    }

    // Whole local days since the epoch, so a shift happens at local midnight.
    public static long currentDay(long timeMs) {
        // The offset includes daylight saving. Example: 23:30 UTC in a zone at UTC+2 is 01:30
        // local, already the next day.
        return (timeMs + TimeZone.getDefault().getOffset(timeMs)) / DAY_MS;
    }

    public static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag, and the caller carries on as if the latch had opened.
            Thread.currentThread().interrupt();
        }
    }
}

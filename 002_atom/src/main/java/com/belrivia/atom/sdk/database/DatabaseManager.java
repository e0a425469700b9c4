/*
 * Stores and reads app usage data in SQLite through one writable handle, across three tables.
 * user_sessions holds usage per day_index and day_part_index slot, with averages and a synced
 * flag. vrv_atom_eventStore holds named, timestamped events, and vrv_atom_cohortTimeStore holds
 * matched cohorts. Each public read or write, other than the constructors, close and the null-list
 * branch of fetchEvents, builds its SQL with a private helper and runs it inside
 * Threads.runOnBackgroundThread. Results come back through a Consumer callback, not a return
 * value. Work is guarded by static lock objects or the class monitor, so callers on the same lock
 * run one at a time across all instances, while methods on different locks are not ordered against
 * each other. Failures are caught inside the task and logged, except in getSessionId. Where a
 * callback exists it usually receives a fallback of false, 0, -1 or null, but getHistory gives no
 * callback on failure.
 */
package com.belrivia.atom.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.VisibleForTesting;

import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.database.querymanager.EventQueryManager;
import com.belrivia.atom.sdk.database.querymanager.UserSessionQueryManager;
import com.belrivia.atom.sdk.events.Event;
import com.belrivia.atom.sdk.models.UserSessionDB;
import com.belrivia.atom.sdk.rules.CohortConfiguration;
import com.belrivia.atom.sdk.utils.Consumer;
import com.belrivia.atom.sdk.utils.Threads;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DatabaseManager {
    private final DatabaseHelper dbHelper;
    /**
     * Obtained once at construction and used by every query; close() goes through dbHelper rather
     * than this field.
     */
    private final SQLiteDatabase database;
    /**
     * Lock map: sessionLock guards getSessionId, cohortLock guards insertOrUpdateMatchedCohorts,
     * updateOrInsertSessionLock guards updateHistory, insertUserSession, updateUserSession and
     * updateDayIndexes, and readHistoryLock guards getSpecifiedSessionsCount; the event, sync and
     * count methods use the DatabaseManager.class monitor instead.
     */
    private static final Object sessionLock = new Object();
    private static final Object cohortLock = new Object();
    private static final Object updateOrInsertSessionLock = new Object();
    private static final Object readHistoryLock = new Object();

    /**
     * getWritableDatabase runs here on the caller's thread, not in the background like the other
     * calls.
     */
    public DatabaseManager(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Lets tests inject a helper; the database is still opened from it immediately.
     */
    @VisibleForTesting
    public DatabaseManager(DatabaseHelper helper) {
        dbHelper = helper;
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Takes none of the locks; on failure only a log entry is written and the callback is never
     * called, so a caller waiting on it gets nothing.
     */
    public void getHistory(Consumer<List<UserSessionDB>> callback) {
        AtomLogger.infoLog(DatabaseManager.class.getSimpleName(), "Attempt to fetch history");
        Threads.runOnBackgroundThread(() -> {
            try (Cursor cursor = database.rawQuery(history(), null)) {
                AtomLogger.infoLog(DatabaseManager.class.getSimpleName(), "Fetched history");
                if (callback != null) callback.accept(UserSessionQueryManager.returnUserSessionList(cursor));
            } catch (Exception e) {
                AtomLogger.exception(getClass().getSimpleName(), "Error during fetching history: " + e.getMessage());
            }
            AtomLogger.infoLog(DatabaseManager.class.getSimpleName(), "Fetched history lock released");
        });
    }

    /**
     * Fire-and-forget with no callback; shares updateOrInsertSessionLock so it cannot interleave
     * with session inserts, updates or day shifts.
     */
    public void updateHistory(int timeIndex, int slotIndex, double timeAvg, double countAvg) {
        Threads.runOnBackgroundThread(() -> {
            synchronized (updateOrInsertSessionLock) {
                try {
                    database.execSQL(updateHistoryQuery(timeIndex, slotIndex, timeAvg, countAvg));

                } catch (Exception e) {
                    AtomLogger.exception(getClass().getSimpleName(), "Error during updating history: " + e.getMessage());
                }
            }
        });
    }


    /**
     * A slotIndex of -1 counts the whole day (see fetchSessionsCount); failure delivers 0, which a
     * caller cannot tell apart from an empty slot.
     */
    public void getSpecifiedSessionsCount(int timeIndex, int slotIndex, Consumer<Integer> callback) {
        Threads.runOnBackgroundThread(() -> {
            AtomLogger.infoLog(DatabaseManager.class.getSimpleName(), "Attempt to fetch sessions count for day " + timeIndex + " slot " + slotIndex + " lock acquired");
            synchronized (readHistoryLock) {
                AtomLogger.infoLog(DatabaseManager.class.getSimpleName(), "Attempt to fetch sessions count for day " + timeIndex + " slot " + slotIndex + " lock acquired");
                try (Cursor cursor = database.rawQuery(fetchSessionsCount(timeIndex, slotIndex), null)) {
                    // COUNT(*) always yields exactly one row, so column 0 of the first row is the
                    // count.
                    cursor.moveToFirst();
                    int sessions = cursor.getInt(0);
                    if (callback != null) callback.accept(sessions);
                } catch (Exception e) {
                    AtomLogger.exception(getClass().getSimpleName(), "Error during fetching sessions count: " + e.getMessage());
                    if (callback != null) callback.accept(0);
                }
            }
            AtomLogger.infoLog(DatabaseManager.class.getSimpleName(), "Attempt to fetch sessions count for day " + timeIndex + " slot " + slotIndex + " lock released");
        });
    }


    /**
     * Counts every user_sessions row; 0 is delivered on failure as well as on an empty table.
     */
    public void getAllHistoryCount(Consumer<Integer> callback) {
        Threads.runOnBackgroundThread(() -> {
            synchronized (DatabaseManager.class) {
                try (Cursor cursor = database.rawQuery(fetchAllHistoryCount(), null)) {
                    cursor.moveToFirst();
                    int count = cursor.getInt(0);
                    cursor.close();
                    if (callback != null) callback.accept(count);
                } catch (Exception e) {
                    AtomLogger.exception(getClass().getSimpleName(), "Error during fetching history count: " + e.getMessage());
                    if (callback != null) callback.accept(0);
                }
            }
        });
    }

    /**
     * Delivers rows with synced = 0 ordered by day then slot, or null on failure.
     */
    public void getNotSyncedHistory(Consumer<List<UserSessionDB>> callback) {
        Threads.runOnBackgroundThread(() -> {
            synchronized (DatabaseManager.class) {
                try (Cursor cursor = database.rawQuery(notSyncedHistory(), null)) {
                    if (callback != null) callback.accept(UserSessionQueryManager.returnUserSessionList(cursor));
                } catch (Exception e) {
                    AtomLogger.exception(getClass().getSimpleName(), "Error during fetching not synced history: " + e.getMessage());
                    if (callback != null) callback.accept(null);
                }
            }
        });
    }

    /**
     * Flips every row still at synced = 0 when it runs; insertUserSession and updateUserSession
     * set synced back to 0, so rows written afterwards appear again in getNotSyncedHistory.
     */
    public void updateNotSyncedHistory() {
        Threads.runOnBackgroundThread(() -> {
            synchronized (DatabaseManager.class) {
                try {
                    database.execSQL(updateNotSyncedHistoryQuery());

                } catch (Exception e) {
                    AtomLogger.exception(getClass().getSimpleName(), "Error during updating not synced history: " + e.getMessage());
                }
            }
        });
    }

    /**
     * The cursor handed to UserSessionQueryManager.returnUserSessionList holds the single COUNT(*)
     * column produced by sessionRid; null is delivered on failure.
     */
    public void getSessionRidList(int timeIndex, int slotIndex, Consumer<List<UserSessionDB>> callback) {
        Threads.runOnBackgroundThread(() -> {
            synchronized (DatabaseManager.class) {
                try (Cursor cursor = database.rawQuery(sessionRid(timeIndex, slotIndex), null)) {
                    if (callback != null) callback.accept(UserSessionQueryManager.returnUserSessionList(cursor));
                } catch (Exception e) {
                    AtomLogger.exception(getClass().getSimpleName(), "Error during fetching session rid list: " + e.getMessage());
                    if (callback != null) callback.accept(null);
                }
            }
        });
    }

    /**
     * Delivers the value of the COUNT(*) query from sessionRid, the number of rows for that day
     * and slot, or -1 on failure, with no log entry.
     */
    public void getSessionId(int timeIndex, int slotIndex, Consumer<Integer> callback) {
        Threads.runOnBackgroundThread(() -> {
            synchronized (sessionLock) {
                try (Cursor cursor = database.rawQuery(sessionRid(timeIndex, slotIndex), null)) {
                    cursor.moveToFirst();
                    int sessionId = cursor.getInt(0);
                    if (callback != null) callback.accept(sessionId);
                } catch (Exception e) {
                    if (callback != null) callback.accept(-1);
                }
            }
        });
    }

    /**
     * Adds a new row for the day and slot with synced = 0; the keys put into ContentValues must
     * match the user_sessions column names.
     */
    public void insertUserSession(int timeIndex, int slotIndex, int usageCount, int usageSeconds, Consumer<Boolean> callback) {
        Threads.runOnBackgroundThread(() -> {
            synchronized (updateOrInsertSessionLock) {
                AtomLogger.infoLog(DatabaseManager.class.getSimpleName(), "Insert user session with: time index:" + timeIndex + " slot index:" + slotIndex + " usage_seconds: " + usageSeconds + " usage_count: " + usageCount);
                ContentValues cv = new ContentValues();
                cv.put("usage_count", usageCount);
                cv.put("usage_seconds", usageSeconds);
                cv.put("day_index", timeIndex);
                cv.put("day_part_index", slotIndex);
                cv.put("synced", 0);

                try {
                    long id = database.insert("user_sessions", null, cv);

                    // SQLiteDatabase.insert returns -1 on failure.
                    if (id == -1) {
                        if (callback != null) callback.accept(false);
                    } else {
                        AtomLogger.infoLog(this.getClass().getSimpleName(), " user session with id " + id + " record added");
                        if (callback != null) {
                            AtomLogger.infoLog(AtomDB.class.getSimpleName(), "writeUserSession inserted successful");
                            callback.accept(true);
                        }
                    }
                } catch (Exception e) {
                    AtomLogger.errorLog(getClass().getSimpleName(), "Error during inserting user session: " + e.getMessage());
                    if (callback != null) callback.accept(false);
                }
            }
        });
    }

    public void updateUserSession(int timeIndex, int slotIndex, int usageCount, int usageSeconds, boolean isNewSession, Consumer<Boolean> callback) {
        Threads.runOnBackgroundThread(() -> {
            synchronized (updateOrInsertSessionLock) {
                try {
                    AtomLogger.infoLog(DatabaseManager.class.getSimpleName(), "Update user session with time index: " + timeIndex + " slot index: " + slotIndex + " usage_seconds: " + usageSeconds + " usage_count: " + usageCount);

                    // The transaction lets a zero-row update end without being marked successful,
                    // so it is rolled back by endTransaction.
                    database.beginTransaction();
                    try {
                        String updateSessionQuery = updateSessionQuery(timeIndex, slotIndex, usageCount, usageSeconds, isNewSession);
                        database.execSQL(updateSessionQuery);

                        int rowsAffected = 0;
                        // execSQL reports no row count, so changes() is queried right after it
                        // inside the same transaction, which keeps it on the connection that ran
                        // the UPDATE.
                        try (Cursor cursor = database.rawQuery("SELECT changes()", null)) {
                            if (cursor.moveToFirst()) {
                                rowsAffected = cursor.getInt(0);
                            }
                        }

                        // Example: a row with usage_count 3 and usage_seconds 100, updated with
                        // usageCount 1, usageSeconds 20 and isNewSession true, becomes 4 and 120;
                        // with isNewSession false it becomes 3 and 120.
                        if (rowsAffected > 0) {
                            database.setTransactionSuccessful();
                            if (callback != null) {
                                AtomLogger.infoLog(AtomDB.class.getSimpleName(), "writeUserSession update successful");
                                callback.accept(true);
                            }
                        } else {
                            // No row exists yet for this day and slot; false tells the caller
                            // that, and a new row comes only from insertUserSession.
                            AtomLogger.infoLog(DatabaseManager.class.getSimpleName(), "No user session record updated time to insert 322");

                            if (callback != null)
                                callback.accept(false);
                        }
                    } catch (Exception exception) {
                        // Any failure while building or running the update reports false; the
                        // finally block still ends the transaction without committing.
                        AtomLogger.infoLog(DatabaseManager.class.getSimpleName(), "No user session record updated time to insert 330");

                        if (callback != null) callback.accept(false);
                    } finally {
                        database.endTransaction();
                    }
                } catch (SQLException sqLiteException) {
                    // Catches android.database.SQLException raised outside the inner try, such as
                    // from beginTransaction.
                    AtomLogger.infoLog(DatabaseManager.class.getSimpleName(), "No user session record updated time to insert 338");

                    if (callback != null) callback.accept(false);
                    AtomLogger.errorLog(getClass().getSimpleName(), "Error during updating user session: " + sqLiteException.getMessage());
                }
            }
        });
    }

    /**
     * The insert runs through execSQL, which throws when the row is not stored.
     */
    public void insertEvents(Event event, Consumer<Boolean> callback) {
        // Runs under the class monitor shared with fetchEvents and fetchAllEventsCount, so event
        // writes and reads happen one at a time.
        Threads.runOnBackgroundThread(() -> {
            synchronized (DatabaseManager.class) {
                try {
                    database.execSQL(insertEventQuery(event));
                    AtomLogger.infoLog(this.getClass().getSimpleName(), "Event record added");
                    if (callback != null) callback.accept(true);
                } catch (Exception e) {
                    AtomLogger.exception(getClass().getSimpleName(), e.getMessage());
                    if (callback != null) callback.accept(false);
                }
            }
        });
    }

    /**
     * lookupRange is in milliseconds, and 0 means no time filter. A null list calls the callback
     * with null at once on the caller's thread; an empty list leaves nothing after WHERE, SQLite
     * rejects the statement and null is delivered.
     */
    public void fetchEvents(List<Event> atomEvents, int lookupRange, Consumer<List<Event>> callback) {
        if (atomEvents != null) {
            Threads.runOnBackgroundThread(() -> {
                synchronized (DatabaseManager.class) {
                    try (Cursor cursor = database.rawQuery(fetchEventsQuery(atomEvents, lookupRange), null)) {
                        if (callback != null) callback.accept(EventQueryManager.returnEventsList(cursor));
                    } catch (Exception e) {
                        AtomLogger.exception(getClass().getSimpleName(), e.getMessage());
                        if (callback != null) callback.accept(null);
                    }
                }
            });
        } else if (callback != null) callback.accept(null);
    }

    /**
     * Counts stored events whose name equals any in the list, with no time filter; a null or empty
     * list makes the query fail inside the try, so 0 is delivered.
     */
    public void fetchAllEventsCount(List<Event> atomEvents, Consumer<Integer> callback) {
        Threads.runOnBackgroundThread(() -> {
            synchronized (DatabaseManager.class) {
                try (Cursor cursor = database.rawQuery(fetchAllEventsCountQuery(atomEvents), null)) {
                    cursor.moveToFirst();
                    int count = 0;
                    // getColumnIndex returns -1 when the alias is missing, leaving count at 0.
                    if (cursor.getColumnIndex("events_count") >= 0) {
                        int columnIndex = cursor.getColumnIndex("events_count");
                        count = cursor.getInt(columnIndex);
                    }
                    if (callback != null) callback.accept(count);
                } catch (Exception e) {
                    AtomLogger.exception(getClass().getSimpleName(), e.getMessage());
                    if (callback != null) callback.accept(0);
                }
            }
        });
    }

    /**
     * Rows come back ordered by day_index, then day_part_index.
     */
    private String history() {
        return "SELECT * FROM user_sessions ORDER BY day_index, day_part_index";
    }

    /**
     * Example: (2, 1, 45.5, 3.0) gives "update user_sessions set time_avg = 45.5, count_avg = 3.0
     * where day_index = 2 and day_part_index = 1", updating every row of that day and slot.
     */
    private String updateHistoryQuery(int dayIndex, int slotIndex, double timeAvg, double countAvg) {
        return "update user_sessions set time_avg = " + timeAvg + ", count_avg = " + countAvg + " where " +
                "day_index = " + dayIndex + " and day_part_index = " + slotIndex;
    }

    private String fetchSessionsCount(int dayIndex, int slotIndex) {
        // Example: (3, -1) counts all rows of day 3; (3, 2) adds "and day_part_index = 2".
        if (slotIndex == -1) {
            return "select count(*) from user_sessions where day_index = " + dayIndex;
        }

        return "select count(*) from user_sessions where day_index = " + dayIndex + " and day_part_index = " + slotIndex;
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSqlLiteral(String value) {
        // Example: "it's" becomes "it''s"; null stays null, and String.format then writes the text
        // null inside the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * The value is stored as its String.valueOf text inside quotes, and a null value becomes SQL
     * NULL. Example: name "open", value 5 and timestamp 1700 give values('open', '5', 1700).
     */
    private String insertEventQuery(Event event) {
        if (event.getValue() != null) {
            return String.format(Locale.ENGLISH, "insert into vrv_atom_eventStore (name, value, time_stamp) values('%s', '%s', %d)", escapeSqlLiteral(event.getName()), escapeSqlLiteral(String.valueOf(event.getValue())), event.getTimestamp());
        } else {
            return String.format(Locale.ENGLISH, "insert into vrv_atom_eventStore (name, value, time_stamp) values('%s', NULL, %d)", escapeSqlLiteral(event.getName()), event.getTimestamp());
        }
    }

    /**
     * Chains common table expressions: cte1 filters by name and cte2, added only when a range is
     * set, narrows cte1 by time. Example: names a and b, range 60000 and current time 1000000 s
     * give "WITH cte1 AS (... WHERE name = 'a' OR name = 'b'),cte2 AS (SELECT * FROM cte1 WHERE
     * time_stamp BETWEEN 999940.000000 AND 1000000.000000) SELECT * FROM cte2;".
     */
    private String fetchEventsQuery(List<Event> events, double sessionTime) {
        StringBuilder rawQueryBuilder = new StringBuilder();
        rawQueryBuilder.append("WITH ");

        int cteIndex = 1;

        String whereClauseForName = buildWhereClauseForName(events);
        rawQueryBuilder.append(String.format(
                Locale.ENGLISH,
                "cte%d AS (SELECT * FROM vrv_atom_eventStore WHERE %s),",
                cteIndex,
                whereClauseForName));
        cteIndex++;

        // Milliseconds to seconds, matching currentTimestamp, so time_stamp is compared as
        // seconds.
        double sessionTimeInSeconds = sessionTime / 1000;
        long currentTimestamp = new Date().getTime() / 1000;

        // With a zero range only cte1 exists and the final select reads it directly.
        if (sessionTime != 0.0) {
            rawQueryBuilder.append(String.format(
                    Locale.ENGLISH,
                    "cte%d AS (SELECT * FROM cte%d WHERE time_stamp BETWEEN %f AND %f),",
                    cteIndex,
                    cteIndex - 1,
                    currentTimestamp - sessionTimeInSeconds,
                    (double) currentTimestamp));
            cteIndex++;
        }

        // Each CTE is appended with a trailing comma, so the last one is dropped before the final
        // SELECT.
        rawQueryBuilder.setLength(rawQueryBuilder.length() - 1); // Remove the last comma
        // cteIndex was incremented past the last CTE built, so cteIndex - 1 names it.
        rawQueryBuilder.append(String.format(Locale.ENGLISH, " SELECT * FROM cte%d;", cteIndex - 1));

        return rawQueryBuilder.toString();
    }

    /**
     * Example: names a and b give "SELECT COUNT(*) AS events_count FROM vrv_atom_eventStore WHERE
     * name = 'a' OR name = 'b'"; the alias is what fetchAllEventsCount looks up.
     */
    private String fetchAllEventsCountQuery(List<Event> events) {
        StringBuilder whereClause = new StringBuilder();

        boolean isFirst = true;
        for (Event event : events) {
            if (!isFirst) {
                whereClause.append(" OR ");
            }
            whereClause.append("name = '").append(escapeSqlLiteral(event.getName())).append("'");
            isFirst = false;
        }

        String whereClauseForName = whereClause.toString();

        return "SELECT COUNT(*) AS events_count\n" +
                "FROM vrv_atom_eventStore\n" +
                "WHERE " + whereClauseForName;
    }

    /**
     * The separator is added only once the builder holds a term. Example: a and b give "name = 'a'
     * OR name = 'b'", and an empty list gives an empty string. Repeated names just repeat an OR
     * term.
     */
    private static String buildWhereClauseForName(List<Event> events) {
        StringBuilder whereClause = new StringBuilder();

        for (Event event : events) {
            if (whereClause.length() > 0) {
                whereClause.append(" OR ");
            }
            whereClause.append("name = '").append(escapeSqlLiteral(event.getName())).append("'");
        }

        return whereClause.toString();
    }

    private String fetchAllHistoryCount() {
        return "select count(*) from user_sessions";
    }

    private String notSyncedHistory() {
        return "select * from user_sessions where synced = 0 order by day_index, day_part_index";
    }

    private String updateNotSyncedHistoryQuery() {
        return "update user_sessions set synced = 1 " + "where synced = 0";
    }

    /**
     * Example: (4, 1) gives "SELECT COUNT(*) FROM user_sessions WHERE day_index = 4 AND
     * day_part_index = 1", a single-row, single-column result.
     */
    private String sessionRid(int timeIndex, int slotIndex) {
        return "SELECT COUNT(*) FROM user_sessions WHERE day_index = " + timeIndex + " AND day_part_index = " + slotIndex;
    }

    /**
     * Same SET clause as the overload below, but it targets one row by id.
     */
    private String updateSessionQuery(int id, int usageCount, int usageSeconds, boolean isNewSession) {
        String usageCountString = isNewSession ? "usage_count + " + usageCount : "usage_count";
        return "update user_sessions set usage_count = " +
                usageCountString + ", usage_seconds = usage_seconds + " + usageSeconds + ", synced = " + 0 + " where id = " + id;
    }

    private String updateSessionQuery(int timeIndex, int slotIndex, int usageCount, int usageSeconds, boolean isNewSession) {
        AtomLogger.infoLog(DatabaseManager.class.getSimpleName(), "Is usage count incremented: " + isNewSession);

        // usage_seconds always accumulates; usage_count grows only for a new session, and synced
        // is reset so the row is picked up by the next not-synced read.
        String usageCountString = isNewSession ? "usage_count + " + usageCount : "usage_count";
        return "update user_sessions set usage_count = " +
                usageCountString + ", usage_seconds = usage_seconds + " + usageSeconds + ", synced = 0 where day_index = " + timeIndex + " and day_part_index = " + slotIndex;
    }

    /**
     * Takes no lock, so it does not wait for background tasks that are already queued.
     */
    public void close() {
        dbHelper.close();
    }

    public void insertOrUpdateMatchedCohorts(List<CohortConfiguration> matchedCohorts, Consumer<Boolean> callback) {
        Threads.runOnBackgroundThread(() -> {
            synchronized (cohortLock) {
                // One transaction for the whole list, so the cohorts are all committed together or
                // all rolled back.
                database.beginTransaction();
                try {
                    for (CohortConfiguration configuration : matchedCohorts) {
                        long cohortId = configuration.getId();
                        String cohortName = configuration.getName();
                        int timeIndex = 0;
                        int usageSeconds = 1;
                        boolean isEvent = configuration.isEvent();
                        // assign_date is stored in epoch milliseconds.
                        long assignDate = new Date().getTime();
                        long cohortTTL = configuration.getCohortTTL();

                        // cohort_id is bound as a parameter rather than concatenated, unlike the
                        // user_sessions queries.
                        String selection = "cohort_id = ?";
                        String[] selectionArgs = {String.valueOf(cohortId)};

                        Cursor cursor = database.query("vrv_atom_cohortTimeStore", new String[]{"usage_seconds"}, selection, selectionArgs, null, null, null);

                        ContentValues cv = new ContentValues();
                        cv.put("name", cohortName);
                        cv.put("time_index", timeIndex);
                        cv.put("is_event", isEvent);
                        cv.put("assign_date", assignDate);
                        cv.put("cohort_ttl", cohortTTL);

                        // Existing cohort: usage_seconds grows by 5, so 11 becomes 16, while name,
                        // is_event, assign_date and cohort_ttl are rewritten and time_index goes
                        // back to 0.
                        if (cursor != null && cursor.moveToFirst()) {
                            int usageSecondsInt = cursor.getInt(cursor.getColumnIndexOrThrow("usage_seconds"));
                            usageSecondsInt += 5;
                            cv.put("usage_seconds", usageSecondsInt);
                            database.update("vrv_atom_cohortTimeStore", cv, selection, selectionArgs);
                        } else {
                            // New cohort: starts at usage_seconds 1 and time_index 0.
                            cv.put("usage_seconds", usageSeconds);
                            cv.put("cohort_id", cohortId);
                            database.insert("vrv_atom_cohortTimeStore", null, cv);
                        }

                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    // false is delivered before the finally block rolls back, and the return skips
                    // the true callback.
                    if (callback != null) callback.accept(false);
                    AtomLogger.exception(DatabaseManager.class.getSimpleName(), e.getMessage());
                    return;
                } finally {
                    database.endTransaction();
                }
                // Reached only after the transaction has been committed.
                if (callback != null) callback.accept(true);
            }
        });
    }

    /**
     * Shifts every user_sessions day_index and every cohort time_index by numDays in one
     * transaction; example: numDays 2 turns a row at 0 into 2.
     */
    public void updateDayIndexes(int numDays, Consumer<Boolean> callback) {
        Threads.runOnBackgroundThread(() -> {
            synchronized (updateOrInsertSessionLock) {
                database.beginTransaction();
                try {
                    database.execSQL("UPDATE user_sessions" +
                            " SET day_index" +
                            " = day_index + ?", new Object[]{numDays});

                    database.execSQL("UPDATE vrv_atom_cohortTimeStore" +
                            " SET time_index" +
                            " = time_index + ?", new Object[]{numDays});

                    database.setTransactionSuccessful();
                    // The callback fires before endTransaction in the finally block commits.
                    if (callback != null) {
                        callback.accept(true);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.accept(false);
                    }
                    AtomLogger.errorLog(DatabaseManager.class.getSimpleName(), "Error updating day indexes: " + e.getMessage());
                } finally {
                    database.endTransaction();
                }
            }
        });
    }
}

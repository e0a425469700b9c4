/*
 * Converts each row of a session-history cursor into a UserSessionDB holding a usage count, usage
 * seconds, day and day-part indexes, a synced flag and two averages, then logs how many were read.
 * A null cursor or one with no rows yields an empty list, and a non-null cursor is closed before
 * returning, even when reading throws.
 */
package com.belrivia.atom.sdk.database.querymanager;

import android.database.Cursor;

import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.models.UserSessionDB;

import java.util.ArrayList;
import java.util.List;

public class UserSessionQueryManager {
    public static List<UserSessionDB> returnUserSessionList(Cursor cursor) {
        List<UserSessionDB> sessions = new ArrayList<>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Indexes are looked up once before the loop; getColumnIndex returns -1 for an
                    // absent column, and each read below then substitutes 0 or 0.0 instead of
                    // throwing.
                    int session_id = cursor.getColumnIndex("session_id");
                    int usage_count = cursor.getColumnIndex("usage_count");
                    int usage_seconds = cursor.getColumnIndex("usage_seconds");
                    int day_index = cursor.getColumnIndex("day_index");
                    int day_part_index = cursor.getColumnIndex("day_part_index");
                    int syncedColumnIndex = cursor.getColumnIndex("synced");
                    int time_avg = cursor.getColumnIndex("time_avg");
                    int count_avg = cursor.getColumnIndex("count_avg");
                    do {
                        int sessionId = session_id != -1 ? cursor.getInt(session_id) : 0;
                        int usageCount = usage_count != -1 ? cursor.getInt(usage_count) : 0;
                        int usageSeconds = usage_seconds != -1 ? cursor.getInt(usage_seconds) : 0;
                        int dayIndex = day_index != -1 ? cursor.getInt(day_index) : 0;
                        int dayPartIndex = day_part_index != -1 ? cursor.getInt(day_part_index) : 0;
                        int synced = syncedColumnIndex != -1 ? cursor.getInt(syncedColumnIndex) : 0;
                        // The two averages are read as doubles, while every other column is read
                        // as an int.
                        double timeAvg = time_avg != -1 ? cursor.getDouble(time_avg) : 0.0;
                        double countAvg = count_avg != -1 ? cursor.getDouble(count_avg) : 0.0;
                        // Arguments are positional, so their order must match the UserSessionDB
                        // constructor; swapping two int columns would still compile but store
                        // values in the wrong fields.
                        UserSessionDB session = new UserSessionDB(
                                usageCount, // usage_count
                                usageSeconds, // usage_seconds
                                dayIndex, // day_index
                                dayPartIndex, // day_part_index
                                synced,  // synced
                                timeAvg,  // time_avg
                                countAvg  // count_avg
                        );
                        sessions.add(session); // Add to list
                    } while (cursor.moveToNext());
                }
            } finally {
                // Sits outside the moveToFirst check, so an empty but non-null cursor is closed as
                // well.
                cursor.close(); // Always close the cursor
            }
        }
        // Runs for a null cursor too, logging a count of 0.
        AtomLogger.infoLog(UserSessionQueryManager.class.getSimpleName(), "User session history fetched with count : " + sessions.size());
        return sessions;
    }
}

/*
 * Turns a cursor over stored user-session rows into a list of UserSessionDataDB objects, one per
 * row, in cursor order. The cursor is used up and, when non-null, closed here, so callers must not
 * reuse it. A null or empty cursor gives an empty list, and the fetched count is logged either
 * way.
 */
package com.belrivia.atom.sdk.database.querymanager;

import android.database.Cursor;

import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.models.UserSessionDataDB;

import java.util.ArrayList;
import java.util.List;

public class UserSessionQueryManager {

    public static List<UserSessionDataDB> returnUserSessionList(Cursor cursor) {

        List<UserSessionDataDB> userSessionDataList = new ArrayList<>();

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {

                    // Column indexes are looked up once, before the loop. getColumnIndex gives -1
                    // for a column the query did not select, and that field then falls back to 0
                    // or 0.0 instead of failing.
                    int sessionColumnIndex = cursor.getColumnIndex("session_id");
                    int usageCountColumnIndex = cursor.getColumnIndex("usage_count");
                    int usageSecondsColumnIndex = cursor.getColumnIndex("usage_seconds");
                    int dayIndexColumnIndex = cursor.getColumnIndex("day_index");
                    int dayPartIndexColumnIndex = cursor.getColumnIndex("day_part_index");
                    int syncedColumnIndex = cursor.getColumnIndex("synced");
                    int timeAvgColumnIndex = cursor.getColumnIndex("time_avg");
                    int countAvgColumnIndex = cursor.getColumnIndex("count_avg");

                    do {
                        int sessionId = sessionColumnIndex != -1 ? cursor.getInt(sessionColumnIndex) : 0;
                        int usageCount = usageCountColumnIndex != -1 ? cursor.getInt(usageCountColumnIndex) : 0;
                        int usageSeconds = usageSecondsColumnIndex != -1 ? cursor.getInt(usageSecondsColumnIndex) : 0;
                        int dayIndex = dayIndexColumnIndex != -1 ? cursor.getInt(dayIndexColumnIndex) : 0;
                        int dayPartIndex = dayPartIndexColumnIndex != -1 ? cursor.getInt(dayPartIndexColumnIndex) : 0;
                        int synced = syncedColumnIndex != -1 ? cursor.getInt(syncedColumnIndex) : 0;
                        double timeAvg = timeAvgColumnIndex != -1 ? cursor.getDouble(timeAvgColumnIndex) : 0.0d;
                        double countAvg = countAvgColumnIndex != -1 ? cursor.getDouble(countAvgColumnIndex) : 0.0d;

                        UserSessionDataDB session = new UserSessionDataDB(usageCount, usageSeconds,
                                dayIndex, dayPartIndex, synced, timeAvg, countAvg);

                        userSessionDataList.add(session);

                    } while (cursor.moveToNext());
                }
            } finally {
                // Closing in finally releases the cursor even if reading a row throws; the
                // exception still propagates, and the count is not logged.
                cursor.close();
            }
        }
        AtomLogger.infoLog(UserSessionQueryManager.class.getSimpleName(), "User session history fetched with count : " + userSessionDataList.size());
        return userSessionDataList;
    }
}

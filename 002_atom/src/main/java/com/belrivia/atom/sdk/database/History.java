/*
 * Combines a snapshot of UserSessionDB rows into one UserSession view. It averages the per-row
 * count and time averages and sums the per-row usage seconds and usage counts. The list is copied
 * at construction, so later changes to the caller's list do not reach it, and every getter reads
 * the inherited userSessionDBS field.
 */
package com.belrivia.atom.sdk.database;

import com.belrivia.atom.sdk.models.UserSession;
import com.belrivia.atom.sdk.models.UserSessionDB;

import java.util.ArrayList;
import java.util.List;

public class History extends UserSession {

    public History(List<UserSessionDB> list) {
        // Passing a null list throws from the ArrayList copy constructor.
        userSessionDBS = new ArrayList<>(list);
    }

    @Override
    public double getCountAvg() {
        double countAvg = 0;
        if (userSessionDBS != null && !userSessionDBS.isEmpty()) {
            for (UserSession session : userSessionDBS) {
                countAvg += session.getCountAvg();
            }
            // Example: rows with count averages 2.0 and 4.0 give 3.0; an empty list returns 0.
            countAvg = countAvg/userSessionDBS.size();
        }

        return countAvg;
    }

    @Override
    public double getTimeAvg() {
        double timeAvg = 0;
        if (userSessionDBS != null && !userSessionDBS.isEmpty()) {
            for (UserSession session : userSessionDBS) {
                timeAvg += session.getTimeAvg();
            }
                // Example: time averages 30.0 and 50.0 give 40.0; an empty list returns 0.
                timeAvg = timeAvg/userSessionDBS.size();
        }

        return timeAvg;
    }

    @Override
    public int getSessionTime() {
        // A plain sum, not an average: usage seconds 30 and 45 give 75.
        int sessionTime = 0;
        if (userSessionDBS != null && !userSessionDBS.isEmpty()) {
            for (UserSession session : userSessionDBS) {
                sessionTime += session.getUsageSeconds();
            }
        }
        return sessionTime;
    }

    @Override
    public int getSessionCount() {
        // Sums usage counts, e.g. 2 and 3 give 5; an empty list gives 0.
        int sessionCount = 0;
        if (userSessionDBS != null && !userSessionDBS.isEmpty()) {
            for (UserSession session : userSessionDBS) {
                sessionCount += session.getUsageCount();
            }
        }
        return sessionCount;
    }

    public List<UserSession> getUserSessions() {
        // Returns the internal copy itself, so changes made through it alter what the other
        // getters compute.
        return userSessionDBS;
    }
}

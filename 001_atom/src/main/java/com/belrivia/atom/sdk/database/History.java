/*
 * Treats a list of stored session records as one combined session. The count and seconds totals
 * are sums over the entries, and the two averages are plain means of each entry's own average. The
 * list is copied into a new ArrayList at construction and held through the inherited setter, and
 * fromJson rebuilds it from a userSessionDBS array. Every aggregate returns 0 or 0.0 for a null or
 * empty list.
 */
package com.belrivia.atom.sdk.database;

import com.belrivia.atom.sdk.models.UserSessionData;
import com.belrivia.atom.sdk.models.UserSessionDataDB;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class History extends UserSessionData {

    public History(List<UserSessionDataDB> sessionDataList) {
        // Because of the copy, later additions or removals on the caller's list do not change this
        // history; the entries themselves are shared.
        setUserSessionDBS(new ArrayList<>(sessionDataList));
    }

    public static History fromJson(String json) throws JSONException {
        JSONObject jo = new JSONObject(json);
        List<UserSessionDataDB> sessionDataList = new ArrayList<>();
        JSONArray ar;
        // A missing or non-array userSessionDBS gives an empty history rather than an error. Each
        // element is turned back into text and parsed by UserSessionDataDB.fromJson, and an
        // element that is not an object throws JSONException.
        if ((ar = jo.optJSONArray("userSessionDBS")) != null) {
            for (int i = 0; i < ar.length(); i++) {
                sessionDataList.add(UserSessionDataDB.fromJson(ar.getJSONObject(i).toString()));
            }
        }
        return new History(sessionDataList);
    }

    @Override
    public double getCountAvg() {
        double result = 0.0;
        List<UserSessionData> sessionDataList = getUserSessionDBS();
        if (sessionDataList != null && !sessionDataList.isEmpty()) {
            for (UserSessionData data : sessionDataList) {
                result += data.getCountAvg();
            }
            // This is an unweighted mean: entries with averages 2.0 and 4.0 give 3.0, however many
            // sessions each entry covered.
            result = result / sessionDataList.size();
        }
        return result;
    }

    @Override
    public double getTimeAvg() {
        double result = 0.0;
        List<UserSessionData> sessionDataList = getUserSessionDBS();
        if (sessionDataList != null && !sessionDataList.isEmpty()) {
            for (UserSessionData data : sessionDataList) {
                result += data.getTimeAvg();
            }
            // Uses the same unweighted mean as getCountAvg, taken over each entry's time average.
            result = result / sessionDataList.size();
        }
        return result;
    }

    @Override
    public int getSeconds() {
        int result = 0;
        List<UserSessionData> sessionDataList = getUserSessionDBS();
        if (sessionDataList != null && !sessionDataList.isEmpty()) {
            for (UserSessionData data : sessionDataList) {
                // A plain sum over the entries, so entries of 30 and 45 seconds give 75.
                result += data.getUsageSeconds();
            }
        }
        return result;
    }

    @Override
    public int getCount() {
        int result = 0;
        List<UserSessionData> sessionDataList = getUserSessionDBS();
        if (sessionDataList != null && !sessionDataList.isEmpty()) {
            for (UserSessionData data : sessionDataList) {
                result += data.getUsageCount();
            }
        }
        return result;
    }

    public List<UserSessionData> getUserSessions() {
        return getUserSessionDBS();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return super.toJson();
    }

    @Override
    public int getSessionTime() {
        int result = 0;

        // Computes the same total as getSeconds, reading getUsageSeconds of each entry.
        if (getUserSessionDBS() != null && !getUserSessionDBS().isEmpty()) {
            for (UserSessionData data : getUserSessionDBS()) {
                result += data.getUsageSeconds();
            }
        }
        return result;
    }

    @Override
    public int getSessionCount() {
        int result = 0;

        // Computes the same total as getCount, summing getUsageCount of each entry.
        if (getUserSessionDBS() != null && !getUserSessionDBS().isEmpty()) {
            for (UserSessionData data : getUserSessionDBS()) {
                result += data.getUsageCount();
            }
        }
        return result;
    }
}

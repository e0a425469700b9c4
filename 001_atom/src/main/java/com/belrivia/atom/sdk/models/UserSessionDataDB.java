package com.belrivia.atom.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This model serves as the mapped class between db objects and usable representations.
 */
public class UserSessionDataDB extends UserSessionData {

    /**
     * Shadow fields hide the parent's; the overridden getters below read these, and
     * getSessionCount, getSessionTime and getSlotIndex report this row's usage and day part.
     */
    private final int dayIndex;
    private final int synced;
    private final double timeAvg;
    private final double countAvg;
    private int sessionId;

    /**
     * slotIndex is stored as dayPartIndex, which getSlotIndex returns.
     */
    public UserSessionDataDB(int count, int seconds, int dayIndex, int slotIndex, int synced, double timeAvg,
                         double countAvg){
        // count and seconds go into the inherited usageCount and usageSeconds fields, which
        // getSessionCount and getSessionTime return.
        this.countAvg = countAvg;
        this.usageCount = count;
        this.usageSeconds = seconds;
        this.dayIndex = dayIndex;
        this.dayPartIndex = slotIndex;
        this.synced = synced;
        this.timeAvg = timeAvg;
    }

    /**
     * Reads a row written by toJson.
     */
    public static UserSessionDataDB fromJson(String json) throws JSONException {
        JSONObject jo = new JSONObject(json);
        // Missing keys read as 0 or 0.0 instead of throwing, so only text that is not a JSON
        // object raises JSONException.
        return new UserSessionDataDB(jo.optInt("usageCount"), jo.optInt("usageSeconds"),
                jo.optInt("dayIndex"), jo.optInt("dayPartIndex"), jo.optInt("synced"),
                jo.optDouble("timeAvg", 0.0), jo.optDouble("countAvg", 0.0));
    }

    @Override
    public int getSessionCount() {
        return usageCount;
    }

    @Override
    public int getSessionTime() {
        return usageSeconds;
    }

    @Override
    public int getSlotIndex() {
        return dayPartIndex;
    }

    @Override
    public int getDayIndex() {
        return dayIndex;
    }

    @Override
    public int getSynced() {
        return synced;
    }

    @Override
    public double getTimeAvg() {
        return timeAvg;
    }

    @Override
    public double getCountAvg() {
        return countAvg;
    }
}

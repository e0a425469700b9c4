package com.belrivia.atom.sdk.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the model class used to store and baseline user session data aggregated for post processing
 */
public class UserSessionData {

    /**
     * Child slots form a tree, e.g. lengths [7, 4] give 7 day nodes, each with 4 slot nodes, each
     * with no children.
     */
    private final List<UserSessionData> sessions = new ArrayList<>();

    // Represents the total number of this type of session
    private int count = 0;

    // Represents the total time of this type of session
    private int seconds = 0;

    // Represents the day index
    private int dayIndex = 0;

    // Represents the slot index
    private int slotIndex = 0;

    // Represents the synced status
    private int synced = -1;

    // Represents the calculated time average over a range
    private double timeAvg = 0.0;

    // Represents the calculated count average over a range
    private double countAvg = 0.0;

    /**
     * The stored rows of a History; a single row keeps this list empty. The usage fields below are
     * filled only by UserSessionDataDB.
     */
    protected List<UserSessionData> userSessionDBS = new ArrayList<>();

    /**
     * These stay 0 unless a subclass sets them; toJson always writes them.
     */
    protected int usageSeconds;
    protected int usageCount;
    protected int dayPartIndex;

    /**
     * A leaf with no children, synced at -1 and all sums at 0.
     */
    public UserSessionData(){}

    /**
     * Constructs a new instance of user session with just a list of integer length options provided
     * @param lengths each length stores inner recursive set of children
     */
    public UserSessionData(List<Integer> lengths) {
        // Empty list ends the recursion, leaving a leaf with no children.
        if (lengths.isEmpty()) return;

        // Copy so removing the head does not change the caller's list, which the sibling loop
        // reuses.
        List<Integer> updated = new ArrayList<>(lengths);
        // The head is this node's child count, and the rest shapes each child. A null head throws
        // NullPointerException on unboxing.
        int length = updated.remove(0);

        // A zero or negative head yields no children; the tree size is the product of all lengths.
        for (int i = 0; i < length; i ++) {
            // Every child gets the same remaining list; each child copies it before removing its
            // own head.
            sessions.add(new UserSessionData(updated));
        }
    }

    /**
     * converts this user session entry to a json object; the rows go under "userSessionDBS",
     * which History.fromJson reads back
     * @return the encoded json object
     */
    public JSONObject toJson() throws JSONException {
        // Writes both the session fields (count, seconds) and the subclass usage fields
        // (usageCount, usageSeconds) under their own keys.
        JSONObject jo = new JSONObject();
        jo.put("count", getSessionCount());
        jo.put("seconds", getSessionTime());
        jo.put("dayIndex", getDayIndex());
        jo.put("slotIndex", getSlotIndex());
        jo.put("synced", getSynced());
        jo.put("timeAvg", getTimeAvg());
        jo.put("countAvg", getCountAvg());
        jo.put("usageCount", getUsageCount());
        jo.put("usageSeconds", getUsageSeconds());
        jo.put("dayPartIndex", getDayPartIndex());
        JSONArray children = new JSONArray();
        for (UserSessionData session : sessions) {
            // Recurses over the whole tree: a [7, 4] tree writes 1 + 7 + 28 objects.
            children.put(session.toJson());
        }
        jo.put("sessions", children);
        JSONArray rows = new JSONArray();
        for (UserSessionData row : getUserSessionDBS()) {
            // Each row's own children and rows are written too.
            rows.put(row.toJson());
        }
        jo.put("userSessionDBS", rows);
        return jo;
    }

    public List<UserSessionData> getUserSessionDBS() {
        return userSessionDBS;
    }

    /**
     * The list itself is stored. It must not be null, because toJson iterates it.
     */
    public void setUserSessionDBS(List<UserSessionData> userSessionDBS) {
        this.userSessionDBS = userSessionDBS;
    }

    /**
     * @return the child session list of this session
     */
    public List<UserSessionData> getSessions() {
        // The live list, so changes made by callers change this tree.
        return sessions;
    }

    /**
     * defines the setter for the day and slot index of this session object
     */
    public void set(int dayIndex, int slotIndex) {
        // Only the indexes change; the counts, the averages and synced stay.
        this.dayIndex = dayIndex;
        this.slotIndex = slotIndex;
    }

    /**
     * Adds a session entry to this session object schema
     * @param count the total count of fetched user sessions
     * @param usageTime the total time of this user session request
     * @param dayIndex the day of the week index
     * @param slotIndex the slot of the day index
     * @param status the current status index
     * @param timeAvg the current time average from this requested session object
     * @param countAvg the current count average from this requested session object
     */
    public void addEntry(int dayIndex, int slotIndex, int count, int usageTime,
                  int status, double timeAvg, double countAvg) {
        // Overwrites every stored field, synced included; the children are untouched.
        this.count = count;
        this.seconds = usageTime;
        this.dayIndex = dayIndex;
        this.slotIndex = slotIndex;
        this.synced = status;
        this.timeAvg = timeAvg;
        this.countAvg = countAvg;
    }

    /**
     * Fetches the child user session object at the provided index
     * @param index the index to lookup
     * @return the user session object derived at the index provided
     */
    public UserSessionData getSession(int index) {
        // Out-of-range index gives null, not an exception.
        if (sessions.isEmpty() || index < 0 || index >= sessions.size()) return null;
        // The checks above make this get always in range.
        return sessions.get(index);
    }

    /**
     * Sets the session data of the current entry
     * @param count the total count based on the current index INCLUDING recursive calls
     * @param timeSum the total time sum of the entries
     * @param timeAvg the average time sum of the computed slot range
     * @param countAvg the average count sum of the computed slot range
     */
    public void addSessionData(int count, int timeSum, double timeAvg, double countAvg) {
        // Overwrites rather than adds; use appendSessionData to accumulate.
        this.count = count;
        this.seconds = timeSum;
        this.timeAvg = timeAvg;
        this.countAvg = countAvg;
    }

    /**
     * appends a new set of session data into this instance`s summation
     * @param count the current count of the document instance to add to this entry
     * @param timeSum the current sum of time usage
     * @param timeAvg the current time average
     * @param countAvg the current count average
     */
    public void appendSessionData(int count, int timeSum, double timeAvg, double countAvg) {
        // Running sums; int count and seconds wrap on overflow.
        this.count += count;
        this.seconds += timeSum;
        // Averages are added, not averaged: appending 2.0 and then 4.0 leaves 6.0.
        this.timeAvg += timeAvg;
        this.countAvg += countAvg;
    }

    /**
     * @return the current count of the total number of entries
     */
    public int getSessionCount() {
        return count;
    }

    /**
     * @return the total time calculation for this slot
     */
    public int getSessionTime() {
        return seconds;
    }

    /**
     * @return the total seconds, the same value as getSessionTime
     */
    public int getSeconds() {
        return getSessionTime();
    }

    /**
     * @return the total count, the same value as getSessionCount
     */
    public int getCount() {
        return getSessionCount();
    }

    /**
     * @return the current day`s index
     */
    public int getDayIndex() { return dayIndex; }

    /**
     * @return the slot`s index position in order to the broader list
     */
    public int getSlotIndex() { return slotIndex; }

    /**
     * @return the current synced status of this entry, -1 when unprocessed
     */
    public int getSynced() { return synced; }

    /**
     * @return the current time average computed for this entry
     */
    public double getTimeAvg() { return timeAvg; }

    /**
     * @return the current count average computed for this field
     */
    public double getCountAvg() { return countAvg; }

    /**
     * Same list as getSessions, returned live, so callers can change the tree.
     */
    public List<UserSessionData> sessions() {
        return sessions;
    }

    /**
     * 0 unless a subclass sets it.
     */
    public int getUsageSeconds() {
        return usageSeconds;
    }

    /**
     * 0 unless a subclass sets it.
     */
    public int getUsageCount() {
        return usageCount;
    }
    /**
     * 0 unless a subclass sets it.
     */
    public int getDayPartIndex() {
        return dayPartIndex;
    }
}

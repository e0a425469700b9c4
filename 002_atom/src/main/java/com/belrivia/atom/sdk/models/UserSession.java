package com.belrivia.atom.sdk.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.belrivia.atom.sdk.database.AtomDB;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the model class used to store and baseline user session data aggregated for post processing
 */
public class UserSession {

    /**
     * Child slots form a tree, e.g. lengths [7, 4] give 7 day nodes, each with 4 slot nodes, each
     * with no children.
     */
    @SerializedName("sessions")
    private final List<UserSession> sessions = new ArrayList<>();

    // Represents the total number of this type of session
    @SerializedName("count")
    private int count = 0;

    // Represents the total time of this type of session
    @SerializedName("seconds")
    private int seconds = 0;

    // Represents the day index
    @SerializedName("dayIndex")
    private int dayIndex = 0;

    // Represents the slot index
    @SerializedName("slotIndex")
    private int slotIndex = 0;

    // Represents the synced status
    @SerializedName("synced")
    private int synced = -1;

    // Represents the calculated time average over a range
    private double timeAvg = 0.0;

    // Represents the calculated count average over a range
    private double countAvg = 0.0;

    /**
     * These protected fields are filled only by UserSessionDB, which reuses the plain getters for
     * count, seconds and slot.
     */
    protected List<UserSession> userSessionDBS;

    protected int usageSeconds;
    protected int usageCount;
    protected int dayPartIndex;

    public UserSession(){}

    /**
     * Constructs a new instance of user session with just a list of integer length options provided
     * @param lengths each length stores inner recursive set of children
     */
    public UserSession(List<Integer> lengths) {
        // Empty list ends the recursion, leaving a leaf with no children.
        if (lengths.isEmpty()) return;

        // Copy so removing the head does not change the caller's list, which the sibling loop
        // reuses.
        List<Integer> updated = new ArrayList<>(lengths);
        int length = updated.remove(0);

        // A zero or negative head yields no children; the tree size is the product of all lengths.
        for (int i = 0; i < length; i ++) {
            sessions.add(new UserSession(updated));
        }
    }

    /**
     * converts this user session entry to a serialized json string
     * @return the encoded json object
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Converts the provided json entry to this schema
     * @param json the string representing the serialized object
     * @return an instance of user session that could be used after deserialization
     */
    public static UserSession fromJson(String json) {
        return new Gson().fromJson(json, UserSession.class);
    }

    public List<UserSession> getUserSessionDBS() {
        return userSessionDBS;
    }

    /**
     * @return the child session list of this session
     */
    public List<UserSession> getSessions() {
        return sessions;
    }

    /**
     * defines the setter for the day and slot index of this session object
     */
    public void set(int dayIndex, int slotIndex) {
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
    public UserSession getSession(int index) {
        // Out-of-range index gives null, not an exception.
        if (sessions.isEmpty() || index < 0 || index >= sessions.size()) return null;
        return sessions.get(index);
    }

    /**
     * Finalizes the current data by calculating the weighted averages across each time slot
     */
    public void finalizeData() {

        // Children are finalized first so their totals include their own children before being
        // added here.
        for (UserSession session : sessions) {

            session.finalizeData();

            // divide the averages by the stored entry count of the slot before adding them up
            AtomDB.fetchSessionsCount(session.getDayIndex(), session.getSlotIndex(), entryCount ->
                    appendSessionData(session.getSessionCount(),
                            session.getSessionTime(),
                            session.getTimeAvg() > 0 && entryCount > 0 ? session.getTimeAvg() / entryCount : 0.0,
                            session.getCountAvg() > 0 && entryCount > 0 ? session.getCountAvg() / entryCount : 0.0));

        }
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
    public List<UserSession> sessions() {
        return sessions;
    }

    public int getUsageSeconds() {
        return usageSeconds;
    }

    public int getUsageCount() {
        return usageCount;
    }
    public int getDayPartIndex() {
        return dayPartIndex;
    }
}

package com.belrivia.atom.sdk.models;

/**
 * This model serves as the mapped class between db objects and usable representations.
 */
public class UserSessionDB extends UserSession {

    /**
     * Shadow fields hide the parent's; the overridden getters below read these, while
     * getSessionCount and getSessionTime still read the parent's count and seconds, which stay 0.
     */
    private final int dayIndex;
    private final int synced;
    private final double timeAvg;
    private final double countAvg;
    private int sessionId;

    /**
     * slotIndex is stored as dayPartIndex, so getSlotIndex keeps returning the parent's 0.
     */
    public UserSessionDB(int count, int seconds, int dayIndex, int slotIndex, int synced, double timeAvg,
                         double countAvg){
        this.countAvg = countAvg;
        this.usageCount = count;
        this.usageSeconds = seconds;
        this.dayIndex = dayIndex;
        this.dayPartIndex = slotIndex;
        this.synced = synced;
        this.timeAvg = timeAvg;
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

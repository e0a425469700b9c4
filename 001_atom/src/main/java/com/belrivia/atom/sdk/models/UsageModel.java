/*
 * Immutable record of a usage count and a number of seconds, keyed by a day index and a slot
 * index.
 */
package com.belrivia.atom.sdk.models;

public class UsageModel {

    public final int dayIndex;
    public final int slotIndex;
    public final int usageCount;
    public final int usageSeconds;

    /**
     * Argument order is day, slot, count, seconds; all four are ints, so swapped arguments compile
     * unnoticed.
     */
    public UsageModel(int dayIndex, int slotIndex, int usageCount, int usageSeconds) {
        this.dayIndex = dayIndex;
        this.slotIndex = slotIndex;
        this.usageCount = usageCount;
        this.usageSeconds = usageSeconds;
    }

    public int getDayIndex() {
        return dayIndex;
    }

    public int getSlotIndex() {
        return slotIndex;
    }

    public int getUsageCount() {
        return usageCount;
    }

    public int getUsageSeconds() {
        return usageSeconds;
    }
}

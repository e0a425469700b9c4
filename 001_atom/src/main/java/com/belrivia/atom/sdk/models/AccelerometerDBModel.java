/*
 * Mutable record of one three-axis reading with a time index, a slot index and a timestamp; every
 * field is public, so the getters and setters are not the only way to read or change it.
 */
package com.belrivia.atom.sdk.models;

public class AccelerometerDBModel {

    /**
     * Starts at 0 until set, like every other field here.
     */
    public double mXPos;
    public double mYPos;
    public double mZPos;
    public int mTimeIndex;
    public int mSlotIndex;
    public long mTimeStamp;

    public double getXPos() {
        return mXPos;
    }

    public void setXPos(double xPos) {
        this.mXPos = xPos;
    }

    public double getYPos() {
        return mYPos;
    }

    public void setYPos(double yPos) {
        this.mYPos = yPos;
    }

    public double getZPos() {
        return mZPos;
    }

    public void setZPos(double zPos) {
        this.mZPos = zPos;
    }

    public int getTimeIndex() {
        return mTimeIndex;
    }

    public void setTimeIndex(int timeIndex) {
        this.mTimeIndex = timeIndex;
    }

    public int getSlotIndex() {
        return mSlotIndex;
    }

    public void setSlotIndex(int slotIndex) {
        this.mSlotIndex = slotIndex;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.mTimeStamp = timeStamp;
    }
}

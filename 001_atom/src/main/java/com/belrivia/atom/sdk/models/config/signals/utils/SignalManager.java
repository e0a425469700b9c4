package com.belrivia.atom.sdk.models.config.signals.utils;

/**
 * Device readings taken at one moment: battery level (percent, -1 when unknown), charging, power
 * saver mode, connection type and screen brightness (0-255, -1 when unknown).
 */
public class SignalManager {
    /**
     * Signals switches on these constants to get the reachability levels, so changing a value here
     * changes both places.
     */
    public static final String CONNECTION_NONE = "none";
    public static final String CONNECTION_CELLULAR = "cellular";
    public static final String CONNECTION_WIFI = "wifi";
    public static final String CONNECTION_ETHERNET = "ethernet";

    private final int batteryLevel;
    private final boolean isCharging;
    private final boolean isSaverModeOn;
    private final String connectionType;
    private final int screenBrightness;

    /**
     * Values are stored unchecked; SignalUtils uses -1 for an unknown battery level and
     * brightness.
     */
    public SignalManager(int batteryLevel, boolean isCharging, boolean isSaverModeOn,
                         String connectionType, int screenBrightness) {
        this.batteryLevel = batteryLevel;
        this.isCharging = isCharging;
        this.isSaverModeOn = isSaverModeOn;
        this.connectionType = connectionType;
        this.screenBrightness = screenBrightness;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public boolean isCharging() {
        return isCharging;
    }

    public boolean isSaverModeOn() {
        return isSaverModeOn;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public int getScreenBrightness() {
        return screenBrightness;
    }

    @Override
    public String toString() {
        return "SignalManager{"
                + "batteryLevel=" + batteryLevel
                + ", isCharging=" + isCharging
                + ", isSaverModeOn=" + isSaverModeOn
                + ", connectionType=" + connectionType
                + ", screenBrightness=" + screenBrightness
                + "}";
    }
}

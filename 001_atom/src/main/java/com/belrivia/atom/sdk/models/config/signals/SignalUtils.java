package com.belrivia.atom.sdk.models.config.signals;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.Nullable;

import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.models.config.signals.utils.SignalManager;
import com.belrivia.atom.sdk.utils.fi.AtomConsumer;

/**
 * Reads the device signals: battery, power saver, connection type and screen brightness.
 */
public final class SignalUtils {

    private SignalUtils() {}

    /**
     * Reports the current readings once, on the caller's thread, or null when they cannot be read.
     */
    public static void getDeviceInfoDetails(AtomConsumer<SignalManager> consumer, Context context) {
        // readSignals catches its own failures, so the consumer is always called, with null when
        // reading fails. Without a consumer the signals are still read.
        SignalManager manager = readSignals(context);
        if (consumer != null) {
            consumer.accept(manager);
        }
    }

    /**
     * Returns the current readings, or null without a context or when a reading fails.
     */
    @Nullable
    public static SignalManager readSignals(@Nullable Context context) {
        if (context == null) {
            return null;
        }
        try {
            // ACTION_BATTERY_CHANGED is sticky, so a null receiver returns its last value at once.
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int batteryLevel = -1;
            boolean isCharging = false;
            if (battery != null) {
                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Percent of the scale, truncated: level 45 of scale 50 gives 90, level 2 of scale
                // 3 gives 66. A missing or zero scale, or a negative level, gives -1 instead of
                // dividing.
                batteryLevel = level >= 0 && scale > 0 ? level * 100 / scale : -1;
                int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery also counts as charging.
                isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;
            }

            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Without a PowerManager, saver mode reads as off instead of failing.
            boolean isSaverModeOn = powerManager != null && powerManager.isPowerSaveMode();

            // Falls back to -1 when the setting cannot be read.
            int screenBrightness = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, -1);

            return new SignalManager(batteryLevel, isCharging, isSaverModeOn,
                    getConnectionType(context), screenBrightness);
        } catch (Exception e) {
            AtomLogger.errorLog(SignalUtils.class.getSimpleName(), "Error reading device signals: " + e.getMessage());
            return null;
        }
    }

    /**
     * Looks only at the active network. Anything connected that is not wifi or ethernet, such as a
     * VPN or Bluetooth type, reads as cellular.
     */
    private static String getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // No active network, or one not yet connected, reads as none.
        if (info == null || !info.isConnected()) {
            return SignalManager.CONNECTION_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return SignalManager.CONNECTION_WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return SignalManager.CONNECTION_ETHERNET;
            default:
                return SignalManager.CONNECTION_CELLULAR;
        }
    }
}

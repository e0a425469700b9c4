/*
 * Scores device signals read from JSON against a percentage threshold. match hands the Android
 * context to each signal that is present, reads that signal's probability result, and sums the
 * weights and the values. It passes when value divided by total weight, as a truncated whole
 * percent, reaches minimumThreshold.
 */
package com.belrivia.atom.sdk.rules.matchers;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.belrivia.atom.sdk.models.cohorts.signals.BatterySignal;
import com.belrivia.atom.sdk.models.cohorts.signals.LuminositySignal;
import com.belrivia.atom.sdk.models.cohorts.signals.LuminositySignalsProbability;
import com.belrivia.atom.sdk.models.cohorts.signals.ProbablityResult;
import com.belrivia.atom.sdk.models.cohorts.signals.ReachabilitySignal;

public class SignalsMatcher {
    /**
     * Each signal is optional; a null one adds nothing to either sum.
     */
    @SerializedName("battery")
    private BatterySignal battery;

    @SerializedName("reachability")
    private ReachabilitySignal reachability;

    @SerializedName("luminosity")
    private LuminositySignal luminosity;

    /**
     * A rule with no signals, or whose weights add up to zero, never matches, whatever the
     * threshold.
     */
    public boolean match(int minimumThreshold, Context context) {
        int weight = 0;
        int value = 0;

        // Each present signal adds its weight and value.
        if (battery != null) {
            battery.setContext(context);
            ProbablityResult sdkResult = battery.getBatterySignalsProbability();
            weight += sdkResult.getWeight();
            value += sdkResult.getValue();
        }
        if (reachability != null) {
            reachability.setContext(context);
            ProbablityResult sdkResult = reachability.getReachabilitySignalsProbability();
            weight += sdkResult.getWeight();
            value += sdkResult.getValue();
        }
        if (luminosity != null) {
            luminosity.setContext(context);
            LuminositySignalsProbability sdkResult = luminosity.getLuminositySignalsProbability();
            weight += sdkResult.getWeight();
            value += sdkResult.getValue();
        }
        // Prevent division by zero
        if (weight == 0) return false;

        // E.g. weights 2 and 3 with values 1 and 2 give 3/5 = 0.6, so 60. For a 2/3 share the cast
        // truncates 66.67 to 66, so a threshold of 67 fails.
        double percentage = (double) value / (double) weight;
        int finalPercent = (int) (percentage * 100);

        return finalPercent >= minimumThreshold;
    }

    public BatterySignal getBattery() {
        return battery;
    }

    public void setBattery(BatterySignal battery) {
        this.battery = battery;
    }

    public ReachabilitySignal getReachability() {
        return reachability;
    }

    public void setReachability(ReachabilitySignal reachability) {
        this.reachability = reachability;
    }

    public LuminositySignal getLuminosity() {
        return luminosity;
    }

    public void setLuminosity(LuminositySignal luminosity) {
        this.luminosity = luminosity;
    }
}

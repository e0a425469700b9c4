package com.belrivia.atom.sdk.models.config.signals;

import android.content.Context;

import androidx.annotation.Nullable;

import com.belrivia.atom.sdk.AtomException;
import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.models.config.signals.utils.SignalManager;
import com.belrivia.atom.sdk.rules.matchers.IntRuleMatcher;
import com.belrivia.atom.sdk.rules.matchers.SignalMatcher;

import org.json.JSONObject;

/**
 * Signal cohort rule: each configured signal (battery, reachability, luminosity) adds its weight,
 * and its value when its rule holds on the current reading. The cohort matches when value over
 * weight, as a whole percent, reaches the threshold.
 * Readings: battery = level in percent; reachability = 0 none, 1 cellular, 2 wifi, 3 ethernet;
 * luminosity = screen brightness 0-255.
 */
public class Signals {
    public static final String BATTERY = "battery";
    public static final String REACHABILITY = "reachability";
    public static final String LUMINOSITY = "luminosity";

    @Nullable
    public final SignalMatcher battery;
    @Nullable
    public final SignalMatcher reachability;
    @Nullable
    public final SignalMatcher luminosity;

    /**
     * A null json or a missing key leaves that signal null, which removes it from both the weight
     * and the value.
     */
    public Signals(@Nullable JSONObject json) {
        battery = parseSignal(json, BATTERY);
        reachability = parseSignal(json, REACHABILITY);
        luminosity = parseSignal(json, LUMINOSITY);
    }

    @Nullable
    private static SignalMatcher parseSignal(@Nullable JSONObject json, String key) {
        JSONObject item = json != null ? json.optJSONObject(key) : null;
        if (item == null) {
            return null;
        }
        // An absent weight or value reads as 0. Only an absent "rule" key gives the always-holding
        // null rule; a present key is passed on as text, even when empty.
        return SignalMatcher.builder()
                .setWeight(item.optInt("weight"))
                .setRule(item.has("rule") ? item.optString("rule") : null)
                .setValue(item.optInt("value"))
                .build();
    }

    /**
     * probability is compared with a whole percent, so it is on the 0-100 scale. Returns false
     * when signals cannot be read or the total weight is 0.
     */
    public boolean match(float probability, Context context) {
        SignalManager readings = SignalUtils.readSignals(context);
        if (readings == null) return false;

        int weight = 0;
        int value = 0;

        // Every configured signal counts towards the score.
        if (battery != null) {
            weight += battery.weight();
            // An unknown battery reads -1 and is still tested against the rule.
            value += scoreOf(battery, readings.getBatteryLevel());
        }
        if (reachability != null) {
            weight += reachability.weight();
            // Mapping the type to 0-3 lets an integer rule rank it, e.g. ">1" holds for wifi and
            // ethernet.
            value += scoreOf(reachability, reachabilityLevel(readings.getConnectionType()));
        }
        if (luminosity != null) {
            weight += luminosity.weight();
            value += scoreOf(luminosity, readings.getScreenBrightness());
        }
        // Prevent division by zero
        if (weight == 0) return false;

        // Nothing clamps the score, so a value above its weight can push it past 100.
        double percentage = (double) value / (double) weight;
        // Example: value 3, weight 4 gives 0.75, then 75 after truncation.
        int finalPercent = (int) (percentage * 100);

        // Truncation makes 74.9% count as 74, which fails a threshold of 75.
        return finalPercent >= probability;
    }

    /**
     * The signal's value when its rule holds on the reading (a null rule always holds), else 0.
     */
    private static int scoreOf(SignalMatcher signal, int reading) {
        if (signal.rule() == null) return signal.value();
        try {
            // The rule is parsed on every call. A bad rule scores 0 and is logged instead of
            // failing the whole match.
            return new IntRuleMatcher(signal.rule()).matches(reading) ? signal.value() : 0;
        } catch (AtomException e) {
            AtomLogger.errorLog(Signals.class.getSimpleName(), "Invalid signal rule: " + e.getMessage());
            return 0;
        }
    }

    /**
     * SignalUtils never returns a null type, which matters because a switch on a null String
     * throws NullPointerException. Unknown types read as 0.
     */
    private static int reachabilityLevel(String connectionType) {
        switch (connectionType) {
            case SignalManager.CONNECTION_CELLULAR:
                return 1;
            case SignalManager.CONNECTION_WIFI:
                return 2;
            case SignalManager.CONNECTION_ETHERNET:
                return 3;
            default:
                return 0;
        }
    }
}

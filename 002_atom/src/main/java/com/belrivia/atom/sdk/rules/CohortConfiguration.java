/*
 * Describes one cohort loaded from JSON through Gson: optional rule matchers for custom events,
 * device fields, history, signals, an ML model and installed-app classification, plus an id, name,
 * threshold and lifetime. The is* methods tell callers which kind of rule is present, and each
 * kind has its own matching method that reports through a consumer or a return value. In matches,
 * device checks run before history, while installed apps are matched on a background thread.
 * matchesWithEventHistory and matchesSignals read the context field, which stays null until
 * setContext is called.
 */
package com.belrivia.atom.sdk.rules;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.DeviceInfo;
import com.belrivia.atom.sdk.database.History;
import com.belrivia.atom.sdk.rules.matchers.AppsBasedClassificationIdentity;
import com.belrivia.atom.sdk.rules.matchers.AppsBasedClassificationMatcher;
import com.belrivia.atom.sdk.rules.matchers.EventRuleMatcher;
import com.belrivia.atom.sdk.rules.matchers.HistoryRuleMatcher;
import com.belrivia.atom.sdk.rules.matchers.MLModelMatcher;
import com.belrivia.atom.sdk.rules.matchers.SignalsMatcher;
import com.belrivia.atom.sdk.rules.matchers.StringRuleMatcher;
import com.belrivia.atom.sdk.utils.Consumer;
import com.belrivia.atom.sdk.utils.Threads;

public class CohortConfiguration {

    @SerializedName("appsBasedClassification")
    private AppsBasedClassificationMatcher appsBasedClassificationMatcher;

    @SerializedName("ml_model")
    private MLModelMatcher mlModelMatcher;

    @SerializedName("custom")
    private EventRuleMatcher custom;

    @SerializedName("signals")
    private SignalsMatcher signalsMatcher;

    @SerializedName("timezone")
    private StringRuleMatcher tzm;

    @SerializedName("model")
    private StringRuleMatcher dm;

    @SerializedName("locale")
    private StringRuleMatcher locale;

    @SerializedName("history")
    private HistoryRuleMatcher history;

    @SerializedName("appClassification")
    private int[] appClassification;

    /**
     * Stays 50 when the JSON has no threshold, because Gson creates the object with the
     * no-argument constructor before filling fields; it is passed as the minimum score for
     * installed apps.
     */
    @SerializedName("threshold")
    private int threshold = 50;

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    @SerializedName("cohort_ttl")
    private int cohortTTL;

    private Context context;

    /**
     * Never reset, so on one instance matchesWithEventHistory delivers at most one result across
     * all calls; later calls stay silent.
     */
    private boolean consumerHasBeenCalled = false;

    public void matchesWithEventHistory(boolean matchCustom, Consumer<Boolean> final_consumer) {

        if(custom != null){

            // The flag is checked inside the callback, so it guards against however many times the
            // rule calls back.
            custom.matchesWithEventHistory(matchCustom, (res)-> {
                if (final_consumer != null && !consumerHasBeenCalled) {
                    consumerHasBeenCalled = true;
                    final_consumer.accept(custom != null && res);
                }
            }, context);

        }else{
            if (final_consumer != null && !consumerHasBeenCalled) {
                consumerHasBeenCalled = true;
                final_consumer.accept(false);
            }
        }
    }

    public void matches(History history, Consumer<Boolean> final_consumer) {

        DeviceInfo deviceInfo = DeviceInfo.getInstance();

        // Checks run in this order and stop at the first failure; a missing rule counts as a pass,
        // and history is consulted only when all three pass.
        if (matchTimezone(deviceInfo) && matchModel(deviceInfo) && matchLocale(deviceInfo)) {
            matchHistory(history, final_consumer);
        }else {
            if (final_consumer != null) {
                AtomLogger.infoLog(CohortConfiguration.class.getSimpleName(), "Cohort " + getName() +
                        " accept false 105");
                final_consumer.accept(false);
            }
        }
    }

    public void matchesInstalledApps(Context context, Consumer<Boolean> final_consumer){
        // The consumer runs on the background thread, not on the caller's thread.
        Threads.runOnBackgroundThread(() -> {

            if(appsBasedClassificationMatcher == null) {
                if (final_consumer != null) {
                    final_consumer.accept(false);
                }
                return;
            }

            // A null identifier yields no identity; an unrecognized string falls back to
            // AGE_25_44.
            AppsBasedClassificationIdentity identity = AppsBasedClassificationIdentity.fromValue(appsBasedClassificationMatcher.getIdentifier());

            appsBasedClassificationMatcher.match(threshold, identity, context, (b) -> {
                if(final_consumer != null)
                    final_consumer.accept(identity != null && b);
            });
        });
    }

    public boolean matchesSignals(int minScore){
        return this.signalsMatcher != null && this.signalsMatcher.match(minScore, context);
    }
    /**
     * Uses the matcher passed in, not the cohort's own ml_model field, and adapts Callback to the
     * matcher's consumer through a method reference.
     */
    public void matches(MLModelMatcher mlModelMatcher, int minScore, Callback<Boolean> completion) {
        mlModelMatcher.match(minScore, completion::onComplete);
    }

    private boolean matchTimezone(DeviceInfo deviceInfo) {
        String tz = deviceInfo.timezone();
        // When a timezone rule is set, a device without a timezone fails instead of reaching the
        // matcher.
        return tzm == null || (tz != null && tzm.matches(tz));
    }

    private boolean matchModel(DeviceInfo deviceInfo) {
        return dm == null || dm.matches(deviceInfo.model());
    }

    private boolean matchLocale(DeviceInfo deviceInfo) {
        return locale == null || locale.matches(deviceInfo.locale());
    }

    private void matchHistory(History history, Consumer<Boolean> final_consumer) {
        if (this.history != null) {
            this.history.match(history, final_consumer);
        } else {
            if (final_consumer != null) {
                final_consumer.accept(false);
                AtomLogger.infoLog(CohortConfiguration.class.getSimpleName(), "History Cohort " + getName() +
                        " accept false 194");
            }
        }
    }

    public HistoryRuleMatcher getHistory() {
        return this.history;
    }

    public int[] getAppClassification() {
        return appClassification;
    }

    public int getId() {
        return id;
    }

    public int getThreshold() {
        return threshold;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getCohortTTL() {
        return cohortTTL;
    }

    public StringRuleMatcher getLocale() {
        return locale;
    }

    public StringRuleMatcher getTimezone() {
        return tzm;
    }

    public StringRuleMatcher getModel() {
        return dm;
    }

    public boolean isEvent() {
        return custom != null;
    }

    public boolean isML() {
        return mlModelMatcher != null;
    }

    public boolean isSignal() {
        return signalsMatcher != null;
    }

    public boolean isAppsBasedClassification(){
        return appsBasedClassificationMatcher != null;
    }

    public MLModelMatcher getMlModel() {
        return mlModelMatcher;
    }

    public void setContext(Context context){
        this.context = context;
    }

    public interface Callback<T> {
        void onComplete(T value);
    }
}

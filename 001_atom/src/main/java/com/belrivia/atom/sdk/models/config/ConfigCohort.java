/*
 * Describes one targeting cohort and decides, through callbacks, whether the current device and
 * user fall into it. matches first filters on device timezone, model and locale, each of which
 * passes when its matcher is absent, then hands off to history matching. The event,
 * installed-apps, signals and ML paths are separate entry points; isEvent, isML, isSignal and
 * isAppsBasedClassification report which matcher is set. Properties are immutable value fields,
 * while context and consumerHasBeenCalled are mutable state outside the value. context must be set
 * through setContext before the event and signals paths use it.
 */
package com.belrivia.atom.sdk.models.config;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;
import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.DeviceInfo;
import com.belrivia.atom.sdk.database.History;
import com.belrivia.atom.sdk.models.config.signals.Signals;
import com.belrivia.atom.sdk.rules.matchers.AppsBasedClassificationIdentity;
import com.belrivia.atom.sdk.rules.matchers.CustomMatcher;
import com.belrivia.atom.sdk.rules.matchers.HistoryMatch;
import com.belrivia.atom.sdk.rules.matchers.MlModelMatcher;
import com.belrivia.atom.sdk.rules.matchers.StringRuleMatcher;
import com.belrivia.atom.sdk.utils.Threads;
import com.belrivia.atom.sdk.utils.fi.AtomConsumer;

@AutoValue
@AutoValue.CopyAnnotations
public abstract class ConfigCohort {

    /**
     * Not an AutoValue property, so it is excluded from equals and hashCode; it stays null until
     * setContext is called.
     */
    public Context context;
    /**
     * Set once the event-history consumer fires and never reset in this class, so
     * matchesWithEventHistory delivers at most one result per instance.
     */
    public boolean consumerHasBeenCalled = false;

    @NonNull
    public static Builder builder() {
        // Defaults the TTL to 0 and the threshold to 0f so build does not fail when they are
        // omitted; id still has to be set.
        return new AutoValue_ConfigCohort.Builder()
                .setCohortTtl(0)
                .setThreshold(0f);
    }

    @AutoValue.Builder
    public abstract static class Builder {

        @NonNull
        public abstract Builder setId(int id);

        public abstract Builder setName(@Nullable String name);

        @NonNull
        public abstract Builder setThreshold(float threshold);

        @NonNull
        public abstract Builder setCohortTtl(int cohortTtl);

        @NonNull
        public abstract Builder setHistoryMatch(@Nullable HistoryMatch historyMatch);

        @NonNull
        public abstract Builder setCustom(@Nullable CustomMatcher custom);

        @NonNull
        public abstract Builder setAppsBasedClassification(@Nullable AppsBasedClassificationMatcher appsBasedClassification);

        @NonNull
        public abstract Builder setMlModel(@Nullable MlModelMatcher mlModel);

        @NonNull
        public abstract Builder setSignals(@Nullable Signals signals);

        @NonNull
        public abstract Builder setTzm(@Nullable StringRuleMatcher tzm);

        @NonNull
        public abstract Builder setDm(@Nullable StringRuleMatcher dm);

        @NonNull
        public abstract Builder setLocale(@Nullable StringRuleMatcher locale);

        @NonNull
        public abstract Builder setAppClassification(@Nullable int[] appClassification);


        @NonNull
        public abstract ConfigCohort build();

    }

    public abstract int id();

    @Nullable
    public abstract String name();

    public abstract float threshold();

    public abstract int cohortTtl();

    @Nullable
    public abstract HistoryMatch historyMatch();

    @Nullable
    public abstract CustomMatcher custom();

    @Nullable
    public abstract AppsBasedClassificationMatcher appsBasedClassification();

    @Nullable
    public abstract MlModelMatcher mlModel();

    @Nullable
    public abstract Signals signals();

    @Nullable
    public abstract StringRuleMatcher tzm();

    @Nullable
    public abstract StringRuleMatcher dm();

    @Nullable
    public abstract StringRuleMatcher locale();

    @Nullable
    public abstract int[] appClassification();

    public final boolean matchTimezone(DeviceInfo info) {
        String timezone = info.timezone();
        // An absent matcher matches any device. A present matcher fails when the device reports no
        // timezone, rather than receiving null.
        return this.tzm() == null || (timezone != null && this.tzm().matches(timezone));
    }

    public final boolean matchModel(DeviceInfo info) {
        // Unlike matchTimezone, the model value goes to the matcher without a null check.
        return this.dm() == null || this.dm().matches(info.model());
    }

    public final boolean matchLocale(DeviceInfo info) {
        return this.locale() == null || this.locale().matches(info.locale());
    }

    public final void matchHistory(
            History history,
            AtomConsumer<Boolean> consumer) {

        // Answers false when there is no history matcher, no history, or no recorded sessions, so
        // a non-null consumer always gets an answer.
        if (historyMatch() != null && history != null && !history.getUserSessions().isEmpty()) {
            historyMatch().match(history, consumer);
        } else if (consumer != null) {
            consumer.accept(Boolean.FALSE);
        }
    }

    public void matchesWithEventHistory(
            boolean gdpr,
            AtomConsumer<Boolean> consumer) {

        if (custom() != null) {
            custom().matchesWithEventHistory(
                    gdpr,
                    matched -> {
                        // The flag makes the first callback win; any later callback from the
                        // matcher, or any later call to this method, is dropped.
                        if (consumer != null && !consumerHasBeenCalled) {
                            consumerHasBeenCalled = true;
                            // custom() is read again here, so the result is true only if the
                            // matcher is present and reported a match.
                            consumer.accept(custom() != null && matched);
                        }
                    },
                    this.context);
        } else {
            if (consumer != null && !consumerHasBeenCalled) {
                consumerHasBeenCalled = true;
                consumer.accept(Boolean.FALSE);
            }
        }
    }

    public void matches(
            History history,
            AtomConsumer<Boolean> consumer) {

        final DeviceInfo deviceInfo = DeviceInfo.getInstance();

        // Short-circuits on the first failing device check, so history is consulted only for
        // devices that pass all three.
        if (!this.matchTimezone(deviceInfo) || !this.matchModel(deviceInfo)
                || !this.matchLocale(deviceInfo)
        ) {
            if (consumer != null) {
                // Logs and answers only when a consumer exists; with a null consumer, a rejected
                // cohort gives no signal.
                AtomLogger.infoLog(ConfigCohort.class.getSimpleName(),
                        "Cohort " + getName() + " accept false");

                consumer.accept(Boolean.FALSE);
            }
        } else {
            matchHistory(history, consumer);
        }
    }

    public void matchesInstalledApps(
            Context context,
            AtomConsumer<Boolean> consumer) {

        // All work, including the false answer for a missing matcher, runs inside the task handed
        // to Threads.runOnBackgroundThread, so the consumer is called from that task.
        Threads.runOnBackgroundThread(() -> {
            if (appsBasedClassification() == null) {
                if (consumer != null) {
                    consumer.accept(Boolean.FALSE);
                }
            } else {

                AppsBasedClassificationIdentity identity =
                        AppsBasedClassificationIdentity.fromValue(appsBasedClassification().identifier());

                appsBasedClassification().match(
                        threshold(),
                        identity,
                        context,
                        appBased -> {
                            if (consumer != null) {
                                // An identifier that maps to no known identity forces false, even
                                // when the matcher reports a match.
                                consumer.accept(identity != null && appBased);
                            }
                        });
            }
        });
    }

    public boolean matchesSignals(float probability) {
        // Returns false when no signals are configured; otherwise the stored context, not a
        // caller-supplied one, goes to the matcher.
        return signals() != null && signals().match(probability, this.context);
    }

    /**
     * Ignores this cohort's own mlModel and threshold and only forwards to the given matcher.
     */
    public void matches(Context context, MlModelMatcher matcher, float probability,
                        MlModelMatcher.MatchCallback callback) {

        matcher.match(context, probability, callback);
    }

    public HistoryMatch getHistory() {
        return historyMatch();
    }

    public int[] getAppClassification() {
        return appClassification();
    }

    public int getId() {
        return id();
    }

    public float getThreshold() {
        return threshold();
    }

    public String getName() {
        return name();
    }

    public int getCohortTTL() {
        return cohortTtl();
    }

    public StringRuleMatcher getLocale() {
        return locale();
    }

    public StringRuleMatcher getTimezone() {
        return tzm();
    }

    public StringRuleMatcher getModel() {
        return dm();
    }

    public boolean isEvent() {
        return this.custom() != null;
    }

    public boolean isML() {
        return this.mlModel() != null;
    }

    public boolean isSignal() {
        return this.signals() != null;
    }

    public boolean isAppsBasedClassification() {
        return this.appsBasedClassification() != null;
    }

    public MlModelMatcher getMlModel() {
        return mlModel();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}

/*
 * Immutable configuration for one cohort: an integer id, an optional name, a float threshold, an
 * integer cohortTtl, several optional matcher objects, an optional Signals and an optional int
 * array. Instances come from the nested Builder, whose build() refuses to run until id, threshold
 * and cohortTtl have each been set, and then passes all thirteen builder fields to the
 * constructor. equals, hashCode and toString each cover all thirteen properties, and the int array
 * is compared, hashed and printed by content through java.util.Arrays. Nothing is copied on the
 * way in, so objects and the array are shared with whoever supplied them.
 */
package com.belrivia.atom.sdk.models.config;

import androidx.annotation.Nullable;

import com.belrivia.atom.sdk.models.config.signals.Signals;
import com.belrivia.atom.sdk.rules.matchers.CustomMatcher;
import com.belrivia.atom.sdk.rules.matchers.HistoryMatch;
import com.belrivia.atom.sdk.rules.matchers.MlModelMatcher;
import com.belrivia.atom.sdk.rules.matchers.StringRuleMatcher;

import java.util.Arrays;

/**
 * Implements each abstract accessor of ConfigCohort by returning the matching final field, so
 * reading a property never computes or allocates anything.
 */
public final class AutoValue_ConfigCohort extends ConfigCohort {

  public final int id;

  @Nullable
  public final String name;

  public final float threshold;

  public final int cohortTtl;

  @Nullable
  public final HistoryMatch historyMatch;

  @Nullable
  public final CustomMatcher custom;

  @Nullable
  public final AppsBasedClassificationMatcher appsBasedClassification;

  @Nullable
  public final MlModelMatcher mlModel;

  @Nullable
  public final Signals signals;

  @Nullable
  public final StringRuleMatcher tzm;

  @Nullable
  public final StringRuleMatcher dm;

  @Nullable
  public final StringRuleMatcher locale;

  /**
   * Held by reference and returned as is by the accessor, so a caller that changes this array also
   * changes what equals, hashCode and toString see for this cohort.
   */
  @Nullable
  public final int[] appClassification;

  /**
   * Performs no checks of its own; the three required values are primitives and so always carry a
   * value, and every nullable argument is stored even when null.
   */
  public AutoValue_ConfigCohort(
      int id,
      @Nullable String name,
      float threshold,
      int cohortTtl,
      @Nullable HistoryMatch historyMatch,
      @Nullable CustomMatcher custom,
      @Nullable AppsBasedClassificationMatcher appsBasedClassification,
      @Nullable MlModelMatcher mlModel,
      @Nullable Signals signals,
      @Nullable StringRuleMatcher tzm,
      @Nullable StringRuleMatcher dm,
      @Nullable StringRuleMatcher locale,
      @Nullable int[] appClassification) {
    this.id = id;
    this.name = name;
    this.threshold = threshold;
    this.cohortTtl = cohortTtl;
    this.historyMatch = historyMatch;
    this.custom = custom;
    this.appsBasedClassification = appsBasedClassification;
    this.mlModel = mlModel;
    this.signals = signals;
    this.tzm = tzm;
    this.dm = dm;
    this.locale = locale;
    this.appClassification = appClassification;
  }

  @Override
  public int id() {
    return id;
  }

  @Nullable
  @Override
  public String name() {
    return name;
  }

  @Override
  public float threshold() {
    return threshold;
  }

  @Override
  public int cohortTtl() {
    return cohortTtl;
  }

  @Nullable
  @Override
  public HistoryMatch historyMatch() {
    return historyMatch;
  }

  @Nullable
  @Override
  public CustomMatcher custom() {
    return custom;
  }

  @Nullable
  @Override
  public AppsBasedClassificationMatcher appsBasedClassification() {
    return appsBasedClassification;
  }

  @Nullable
  @Override
  public MlModelMatcher mlModel() {
    return mlModel;
  }

  @Nullable
  @Override
  public Signals signals() {
    return signals;
  }

  @Nullable
  @Override
  public StringRuleMatcher tzm() {
    return tzm;
  }

  @Nullable
  @Override
  public StringRuleMatcher dm() {
    return dm;
  }

  @Nullable
  @Override
  public StringRuleMatcher locale() {
    return locale;
  }

  @Nullable
  @Override
  public int[] appClassification() {
    return appClassification;
  }

  @Override
  public String toString() {
    return "ConfigCohort{"
        + "id=" + id + ", "
        + "name=" + name + ", "
        + "threshold=" + threshold + ", "
        + "cohortTtl=" + cohortTtl + ", "
        + "historyMatch=" + historyMatch + ", "
        + "custom=" + custom + ", "
        + "appsBasedClassification=" + appsBasedClassification + ", "
        + "mlModel=" + mlModel + ", "
        + "signals=" + signals + ", "
        + "tzm=" + tzm + ", "
        + "dm=" + dm + ", "
        + "locale=" + locale + ", "
        + "appClassification=" + Arrays.toString(appClassification)
        + "}";
  }

  /**
   * Accepts any ConfigCohort rather than only this class, reading the other side through its
   * accessors, so two implementations with the same values compare equal.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ConfigCohort) {
      ConfigCohort that = (ConfigCohort) o;
      // Threshold is compared by its bit pattern, so NaN equals NaN while 0.0f and -0.0f differ,
      // and hashCode uses the same bits; each nullable property matches only when both are null or
      // equals() agrees, and the array uses Arrays.equals, which treats two nulls as equal and
      // otherwise compares element by element.
      return this.id == that.id()
          && (this.name == null ? that.name() == null : this.name.equals(that.name()))
          && Float.floatToIntBits(this.threshold) == Float.floatToIntBits(that.threshold())
          && this.cohortTtl == that.cohortTtl()
          && (this.historyMatch == null ? that.historyMatch() == null : this.historyMatch.equals(that.historyMatch()))
          && (this.custom == null ? that.custom() == null : this.custom.equals(that.custom()))
          && (this.appsBasedClassification == null ? that.appsBasedClassification() == null : this.appsBasedClassification.equals(that.appsBasedClassification()))
          && (this.mlModel == null ? that.mlModel() == null : this.mlModel.equals(that.mlModel()))
          && (this.signals == null ? that.signals() == null : this.signals.equals(that.signals()))
          && (this.tzm == null ? that.tzm() == null : this.tzm.equals(that.tzm()))
          && (this.dm == null ? that.dm() == null : this.dm.equals(that.dm()))
          && (this.locale == null ? that.locale() == null : this.locale.equals(that.locale()))
          && Arrays.equals(this.appClassification, (that instanceof AutoValue_ConfigCohort) ? ((AutoValue_ConfigCohort) that).appClassification : that.appClassification());
    }
    return false;
  }

  /**
   * Folds the properties in declaration order by multiplying by 1000003 and then XOR-ing each
   * property's hash, with int overflow simply wrapping; with id 5 the first step gives 1 * 1000003
   * = 1000003, then 1000003 ^ 5 = 1000006.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id;
    h$ *= 1000003;
    h$ ^= (name == null) ? 0 : name.hashCode();
    h$ *= 1000003;
    // Uses the same bit pattern that equals compares, so objects that are equal there always
    // produce the same hash here.
    h$ ^= Float.floatToIntBits(threshold);
    h$ *= 1000003;
    h$ ^= cohortTtl;
    h$ *= 1000003;
    h$ ^= (historyMatch == null) ? 0 : historyMatch.hashCode();
    h$ *= 1000003;
    h$ ^= (custom == null) ? 0 : custom.hashCode();
    h$ *= 1000003;
    h$ ^= (appsBasedClassification == null) ? 0 : appsBasedClassification.hashCode();
    h$ *= 1000003;
    h$ ^= (mlModel == null) ? 0 : mlModel.hashCode();
    h$ *= 1000003;
    h$ ^= (signals == null) ? 0 : signals.hashCode();
    h$ *= 1000003;
    h$ ^= (tzm == null) ? 0 : tzm.hashCode();
    h$ *= 1000003;
    h$ ^= (dm == null) ? 0 : dm.hashCode();
    h$ *= 1000003;
    h$ ^= (locale == null) ? 0 : locale.hashCode();
    h$ *= 1000003;
    // Arrays.hashCode returns 0 for a null array and is content based, which keeps it consistent
    // with the Arrays.equals check.
    h$ ^= Arrays.hashCode(appClassification);
    return h$;
  }

  /**
   * Primitive fields default to 0, so a value of 0 cannot show whether a setter was called; set$0
   * records that separately for the three required properties.
   */
  public static final class Builder extends ConfigCohort.Builder {
    public int id;
    public String name;
    public float threshold;
    public int cohortTtl;
    public HistoryMatch historyMatch;
    public CustomMatcher custom;
    public AppsBasedClassificationMatcher appsBasedClassification;
    public MlModelMatcher mlModel;
    public Signals signals;
    public StringRuleMatcher tzm;
    public StringRuleMatcher dm;
    public StringRuleMatcher locale;
    public int[] appClassification;
    /**
     * Bit 1 marks id, bit 2 threshold and bit 4 cohortTtl; the optional setters leave it
     * untouched.
     */
    public byte set$0;

    @Override
    public ConfigCohort.Builder setId(int id) {
      this.id = id;
      // OR-ing the bit keeps it set even if this setter is called again, so calling a setter more
      // than once only replaces the value.
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public ConfigCohort.Builder setName(@Nullable String name) {
      this.name = name;
      return this;
    }

    @Override
    public ConfigCohort.Builder setThreshold(float threshold) {
      this.threshold = threshold;
      set$0 |= (byte) 2;
      return this;
    }

    @Override
    public ConfigCohort.Builder setCohortTtl(int cohortTtl) {
      this.cohortTtl = cohortTtl;
      set$0 |= (byte) 4;
      return this;
    }

    @Override
    public ConfigCohort.Builder setHistoryMatch(@Nullable HistoryMatch historyMatch) {
      this.historyMatch = historyMatch;
      return this;
    }

    @Override
    public ConfigCohort.Builder setCustom(@Nullable CustomMatcher custom) {
      this.custom = custom;
      return this;
    }

    @Override
    public ConfigCohort.Builder setAppsBasedClassification(@Nullable AppsBasedClassificationMatcher appsBasedClassification) {
      this.appsBasedClassification = appsBasedClassification;
      return this;
    }

    @Override
    public ConfigCohort.Builder setMlModel(@Nullable MlModelMatcher mlModel) {
      this.mlModel = mlModel;
      return this;
    }

    @Override
    public ConfigCohort.Builder setSignals(@Nullable Signals signals) {
      this.signals = signals;
      return this;
    }

    @Override
    public ConfigCohort.Builder setTzm(@Nullable StringRuleMatcher tzm) {
      this.tzm = tzm;
      return this;
    }

    @Override
    public ConfigCohort.Builder setDm(@Nullable StringRuleMatcher dm) {
      this.dm = dm;
      return this;
    }

    @Override
    public ConfigCohort.Builder setLocale(@Nullable StringRuleMatcher locale) {
      this.locale = locale;
      return this;
    }

    @Override
    public ConfigCohort.Builder setAppClassification(@Nullable int[] appClassification) {
      this.appClassification = appClassification;
      return this;
    }

    @Override
    public ConfigCohort build() {
      // 7 means all three bits are present; for example, setting only id and cohortTtl leaves 1 |
      // 4 = 5, and the exception message becomes "Missing required properties: threshold".
      if (set$0 != (byte) 7) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & (byte) 1) == 0) {
          missing.append(" id");
        }
        if ((set$0 & (byte) 2) == 0) {
          missing.append(" threshold");
        }
        if ((set$0 & (byte) 4) == 0) {
          missing.append(" cohortTtl");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The builder keeps its state after building, so calling build() again yields another cohort
      // that shares the same matcher objects and array.
      return new AutoValue_ConfigCohort(
          this.id,
          this.name,
          this.threshold,
          this.cohortTtl,
          this.historyMatch,
          this.custom,
          this.appsBasedClassification,
          this.mlModel,
          this.signals,
          this.tzm,
          this.dm,
          this.locale,
          this.appClassification);
    }
  }

}

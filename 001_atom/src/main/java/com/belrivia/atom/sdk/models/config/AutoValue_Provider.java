/*
 * Holds a provider config entry as an immutable value with four properties, built through a
 * Builder that checks every property before construction. The Builder rejects null strings and a
 * null key list at each setter and tracks the int property with a bit flag. build either returns a
 * new instance or throws, naming each absent property. Equality and hashing cover all four
 * properties, so two instances with the same values are interchangeable as map keys or list
 * elements.
 */
package com.belrivia.atom.sdk.models.config;

import androidx.annotation.NonNull;

import java.util.List;

public final class AutoValue_Provider extends Provider {

  public final String source;
  public final String statement;
  public final int dataSizeRequiredToStartPrediction;
  public final List<String> featureProviderDictKeys;

  /**
   * Stores arguments as given, with no null checks; the Builder's setters and build supply the
   * non-null guarantee that equals and hashCode rely on.
   */
  public AutoValue_Provider(
      String source,
      String statement,
      int dataSizeRequiredToStartPrediction,
      List<String> featureProviderDictKeys) {
    this.source = source;
    this.statement = statement;
    this.dataSizeRequiredToStartPrediction = dataSizeRequiredToStartPrediction;
    this.featureProviderDictKeys = featureProviderDictKeys;
  }

  @Override
  @NonNull
  public String source() {
    return source;
  }

  @Override
  @NonNull
  public String statement() {
    return statement;
  }

  @Override
  public int dataSizeRequiredToStartPrediction() {
    return dataSizeRequiredToStartPrediction;
  }

  @Override
  @NonNull
  public List<String> featureProviderDictKeys() {
    return featureProviderDictKeys;
  }

  @Override
  public String toString() {
    return "Provider{"
        + "source=" + source + ", "
        + "statement=" + statement + ", "
        + "dataSizeRequiredToStartPrediction=" + dataSizeRequiredToStartPrediction + ", "
        + "featureProviderDictKeys=" + featureProviderDictKeys
        + "}";
  }

  /**
   * Accepts any Provider, not only this class, and compares through its accessors, so another
   * Provider subclass holding equal values also counts as equal.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Provider) {
      Provider that = (Provider) o;
      return this.source.equals(that.source())
          && this.statement.equals(that.statement())
          && this.dataSizeRequiredToStartPrediction == that.dataSizeRequiredToStartPrediction()
          && this.featureProviderDictKeys.equals(that.featureProviderDictKeys());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes each property in order: multiply by 1000003, then XOR in the next hash. For example,
    // after the first step h$ is 1000003 before source's hash is XORed in; int overflow in later
    // steps simply wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= source.hashCode();
    h$ *= 1000003;
    h$ ^= statement.hashCode();
    h$ *= 1000003;
    h$ ^= dataSizeRequiredToStartPrediction;
    h$ *= 1000003;
    h$ ^= featureProviderDictKeys.hashCode();
    return h$;
  }

  public static final class Builder extends Provider.Builder {
    public String source;
    public String statement;
    public int dataSizeRequiredToStartPrediction;
    public List<String> featureProviderDictKeys;
    /**
     * Bit 0 records whether setDataSizeRequiredToStartPrediction was called, since an int field
     * cannot be null and 0 is a legal value.
     */
    public byte set$0;

    @Override
    public Provider.Builder setSource(String source) {
      if (source == null) {
        throw new NullPointerException("Null source");
      }
      this.source = source;
      return this;
    }

    @Override
    public Provider.Builder setStatement(String statement) {
      if (statement == null) {
        throw new NullPointerException("Null statement");
      }
      this.statement = statement;
      return this;
    }

    @Override
    public Provider.Builder setDataSizeRequiredToStartPrediction(int dataSizeRequiredToStartPrediction) {
      this.dataSizeRequiredToStartPrediction = dataSizeRequiredToStartPrediction;
      // Marks the int as set even when the value is 0, which build needs to tell "set to 0" apart
      // from "never set".
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public Provider.Builder setFeatureProviderDictKeys(List<String> featureProviderDictKeys) {
      if (featureProviderDictKeys == null) {
        throw new NullPointerException("Null featureProviderDictKeys");
      }
      this.featureProviderDictKeys = featureProviderDictKeys;
      return this;
    }

    @Override
    public Provider build() {
      // All four must be present; comparing set$0 == 1 works as a check because bit 0 is the only
      // bit ever set.
      if (set$0 == 1
          && this.source != null
          && this.statement != null
          && this.featureProviderDictKeys != null) {
        return new AutoValue_Provider(
            this.source,
            this.statement,
            this.dataSizeRequiredToStartPrediction,
            this.featureProviderDictKeys);
      }
      // Lists every absent property, not just the first. For example, with no statement and no int
      // set, the message reads "Missing required properties: statement
      // dataSizeRequiredToStartPrediction".
      StringBuilder missing = new StringBuilder();
      if (this.source == null) {
        missing.append(" source");
      }
      if (this.statement == null) {
        missing.append(" statement");
      }
      if ((set$0 & 1) == 0) {
        missing.append(" dataSizeRequiredToStartPrediction");
      }
      if (this.featureProviderDictKeys == null) {
        missing.append(" featureProviderDictKeys");
      }
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}

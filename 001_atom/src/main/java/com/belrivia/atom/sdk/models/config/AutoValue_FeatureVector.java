/*
 * Holds one feature vector's five values and builds it through a Builder. The Builder tracks its
 * three int setters in the bit mask set$0, refuses a null statement when it is set, and lets name
 * stay null without any setter call. build() returns an instance only when the mask equals 7 and
 * statement is present; otherwise it throws an IllegalStateException listing the absent names.
 * equals and hashCode handle a null name.
 */
package com.belrivia.atom.sdk.models.config;

import androidx.annotation.Nullable;

public final class AutoValue_FeatureVector extends FeatureVector {

  public final int id;
  @Nullable
  public final String name;
  public final String statement;
  public final int cyclicCalculationRateInSeconds;
  public final int initialCalculationRateInSeconds;

  public AutoValue_FeatureVector(
      int id,
      @Nullable String name,
      String statement,
      int cyclicCalculationRateInSeconds,
      int initialCalculationRateInSeconds) {
    // Stores the arguments unchecked. Only name may be null, because equals and hashCode call
    // methods on statement.
    this.id = id;
    this.name = name;
    this.statement = statement;
    this.cyclicCalculationRateInSeconds = cyclicCalculationRateInSeconds;
    this.initialCalculationRateInSeconds = initialCalculationRateInSeconds;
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
  public String statement() {
    return statement;
  }

  @Override
  public int cyclicCalculationRateInSeconds() {
    return cyclicCalculationRateInSeconds;
  }

  @Override
  public int initialCalculationRateInSeconds() {
    return initialCalculationRateInSeconds;
  }

  @Override
  public String toString() {
    return "FeatureVector{"
        + "id=" + id + ", "
        + "name=" + name + ", "
        + "statement=" + statement + ", "
        + "cyclicCalculationRateInSeconds=" + cyclicCalculationRateInSeconds + ", "
        + "initialCalculationRateInSeconds=" + initialCalculationRateInSeconds
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof FeatureVector) {
      FeatureVector that = (FeatureVector) o;
      // Matches name null-safely: two null names are equal, while a null on only one side is not.
      return this.id == that.id()
          && (this.name == null ? that.name() == null : this.name.equals(that.name()))
          && this.statement.equals(that.statement())
          && this.cyclicCalculationRateInSeconds == that.cyclicCalculationRateInSeconds()
          && this.initialCalculationRateInSeconds == that.initialCalculationRateInSeconds();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id;
    h$ *= 1000003;
    // A null name adds 0 to the hash, so two instances that both have null names hash alike, as
    // equals requires.
    h$ ^= (name == null) ? 0 : name.hashCode();
    h$ *= 1000003;
    h$ ^= statement.hashCode();
    h$ *= 1000003;
    h$ ^= cyclicCalculationRateInSeconds;
    h$ *= 1000003;
    h$ ^= initialCalculationRateInSeconds;
    return h$;
  }

  public static final class Builder extends FeatureVector.Builder {
    public int id;
    public String name;
    public String statement;
    public int cyclicCalculationRateInSeconds;
    public int initialCalculationRateInSeconds;
    /**
     * Bits: 0 id, 1 cyclicCalculationRateInSeconds, 2 initialCalculationRateInSeconds; a byte has
     * room for eight.
     */
    public byte set$0;

    @Override
    public FeatureVector.Builder setId(int id) {
      this.id = id;
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public FeatureVector.Builder setName(@Nullable String name) {
      // Raises no bit and accepts null, so name is optional: if this is never called, name stays
      // null and build() still succeeds.
      this.name = name;
      return this;
    }

    @Override
    public FeatureVector.Builder setStatement(String statement) {
      if (statement == null) {
        throw new NullPointerException("Null statement");
      }
      this.statement = statement;
      return this;
    }

    @Override
    public FeatureVector.Builder setCyclicCalculationRateInSeconds(int cyclicCalculationRateInSeconds) {
      this.cyclicCalculationRateInSeconds = cyclicCalculationRateInSeconds;
      set$0 |= (byte) (1 << 1);
      return this;
    }

    @Override
    public FeatureVector.Builder setInitialCalculationRateInSeconds(int initialCalculationRateInSeconds) {
      this.initialCalculationRateInSeconds = initialCalculationRateInSeconds;
      set$0 |= (byte) (1 << 2);
      return this;
    }

    @Override
    public FeatureVector build() {
      // 7 is binary 111, meaning all three int bits are set. Example: if
      // setInitialCalculationRateInSeconds was skipped, the mask is 3 and the build fails even
      // with a statement set.
      if (set$0 == 7
          && this.statement != null) {
        return new AutoValue_FeatureVector(
            this.id,
            this.name,
            this.statement,
            this.cyclicCalculationRateInSeconds,
            this.initialCalculationRateInSeconds);
      }
      // Leaves name out because it is optional. For example, skipping setId and setStatement gives
      // "Missing required properties: id statement".
      StringBuilder missing = new StringBuilder();
      if ((set$0 & 1) == 0) {
        missing.append(" id");
      }
      if (this.statement == null) {
        missing.append(" statement");
      }
      if ((set$0 & (1 << 1)) == 0) {
        missing.append(" cyclicCalculationRateInSeconds");
      }
      if ((set$0 & (1 << 2)) == 0) {
        missing.append(" initialCalculationRateInSeconds");
      }
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}

/*
 * Concrete immutable FlushTable returned through FlushTable.builder(): it holds a name, a query
 * and two refresh rates in seconds, and gives them value equality, hashing and a readable
 * toString. Its nested Builder collects the four properties and builds only once all are set.
 */
package com.belrivia.atom.sdk.models;

public final class AutoValue_FlushTable extends FlushTable {

  public final String name;

  public final String query;

  public final int refreshRateLaterSeconds;

  public final int refreshRateInitialSeconds;

  /**
   * No null checks here; the Builder supplies non-null strings, and equals and hashCode
   * dereference both.
   */
  public AutoValue_FlushTable(
      String name,
      String query,
      int refreshRateLaterSeconds,
      int refreshRateInitialSeconds) {
    this.name = name;
    this.query = query;
    this.refreshRateLaterSeconds = refreshRateLaterSeconds;
    this.refreshRateInitialSeconds = refreshRateInitialSeconds;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String query() {
    return query;
  }

  @Override
  public int refreshRateLaterSeconds() {
    return refreshRateLaterSeconds;
  }

  @Override
  public int refreshRateInitialSeconds() {
    return refreshRateInitialSeconds;
  }

  @Override
  public String toString() {
    return "FlushTable{"
        + "name=" + name + ", "
        + "query=" + query + ", "
        + "refreshRateLaterSeconds=" + refreshRateLaterSeconds + ", "
        + "refreshRateInitialSeconds=" + refreshRateInitialSeconds
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any FlushTable, not only this class, compares equal when all four accessors agree.
    if (o instanceof FlushTable) {
      FlushTable that = (FlushTable) o;
      return this.name.equals(that.name())
          && this.query.equals(that.query())
          && this.refreshRateLaterSeconds == that.refreshRateLaterSeconds()
          && this.refreshRateInitialSeconds == that.refreshRateInitialSeconds();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is mixed in by multiplying by 1000003 then XOR-ing its hash, or the int itself,
    // so equal tables always hash equally.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= query.hashCode();
    h$ *= 1000003;
    h$ ^= refreshRateLaterSeconds;
    h$ *= 1000003;
    h$ ^= refreshRateInitialSeconds;
    return h$;
  }

  public static final class Builder extends FlushTable.Builder {
    public String name;
    public String query;
    public int refreshRateLaterSeconds;
    public int refreshRateInitialSeconds;
    /**
     * Bit 1 records that refreshRateLaterSeconds was set and bit 2 refreshRateInitialSeconds; ints
     * need flags because 0 is a valid value, while the strings use null for absence.
     */
    public byte set$0;
    public Builder() {
    }
    @Override
    public FlushTable.Builder setName(String name) {
      // Null is rejected at once, so a null seen in build() can only mean the setter was never
      // called.
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public FlushTable.Builder setQuery(String query) {
      if (query == null) {
        throw new NullPointerException("Null query");
      }
      this.query = query;
      return this;
    }
    @Override
    public FlushTable.Builder setRefreshRateLaterSeconds(int refreshRateLaterSeconds) {
      this.refreshRateLaterSeconds = refreshRateLaterSeconds;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public FlushTable.Builder setRefreshRateInitialSeconds(int refreshRateInitialSeconds) {
      this.refreshRateInitialSeconds = refreshRateInitialSeconds;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public FlushTable build() {
      // Example: calling only setName, setQuery and setRefreshRateLaterSeconds leaves set$0 at 1,
      // so build throws IllegalStateException with "Missing required properties:
      // refreshRateInitialSeconds".
      if (set$0 != 3
          || this.name == null
          || this.query == null) {
        StringBuilder missing = new StringBuilder();
        if (this.name == null) {
          missing.append(" name");
        }
        if (this.query == null) {
          missing.append(" query");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" refreshRateLaterSeconds");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" refreshRateInitialSeconds");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_FlushTable(
          this.name,
          this.query,
          this.refreshRateLaterSeconds,
          this.refreshRateInitialSeconds);
    }
  }

}

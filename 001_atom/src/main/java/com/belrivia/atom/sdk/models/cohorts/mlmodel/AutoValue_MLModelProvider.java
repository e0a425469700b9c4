/*
 * Immutable MLModelProvider holding a source, a list of ConfigKey entries and a select statement.
 * The nested Builder rejects a null at each setter and reports every unset property at once in
 * build(). Equality and hashing cover all three fields.
 */
package com.belrivia.atom.sdk.models.cohorts.mlmodel;

import androidx.annotation.NonNull;

import java.util.List;

final class AutoValue_MLModelProvider extends MLModelProvider {

  private final String source;

  private final List<ConfigKey> configKeys;

  private final String selectStatement;

  /**
   * Only Builder.build calls this, after checking that all three values are non-null, so equals
   * and hashCode can dereference the fields without null checks.
   */
  private AutoValue_MLModelProvider(
      String source,
      List<ConfigKey> configKeys,
      String selectStatement) {
    this.source = source;
    this.configKeys = configKeys;
    this.selectStatement = selectStatement;
  }

  @Override
  public String source() {
    return source;
  }

  @Override
  public List<ConfigKey> configKeys() {
    // Returns the exact list given to the builder, with no copy made, so later changes to the
    // caller's list show through here.
    return configKeys;
  }

  @NonNull
  @Override
  public String selectStatement() {
    return selectStatement;
  }

  @Override
  public String toString() {
    return "MLModelProvider{"
        + "source=" + source + ", "
        + "configKeys=" + configKeys + ", "
        + "selectStatement=" + selectStatement
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any MLModelProvider and compares through its accessors, so another implementation
    // with equal values counts as equal.
    if (o instanceof MLModelProvider) {
      MLModelProvider that = (MLModelProvider) o;
      return this.source.equals(that.source())
          && this.configKeys.equals(that.configKeys())
          && this.selectStatement.equals(that.selectStatement());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each field multiplies by 1000003 and XORs in that field's hash. After
    // the first field, h$ is 1000003 ^ source.hashCode(). Fields are combined in order, and int
    // overflow simply wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= source.hashCode();
    h$ *= 1000003;
    h$ ^= configKeys.hashCode();
    h$ *= 1000003;
    h$ ^= selectStatement.hashCode();
    return h$;
  }

  /**
   * Fields stay null until set, and each setter throws on null, so a null here can only mean the
   * property was never set.
   */
  static final class Builder extends MLModelProvider.Builder {
    private String source;
    private List<ConfigKey> configKeys;
    private String selectStatement;
    @Override
    public MLModelProvider.Builder setSource(String source) {
      if (source == null) {
        throw new NullPointerException("Null source");
      }
      this.source = source;
      return this;
    }
    @Override
    public MLModelProvider.Builder setConfigKeys(List<ConfigKey> configKeys) {
      if (configKeys == null) {
        throw new NullPointerException("Null configKeys");
      }
      this.configKeys = configKeys;
      return this;
    }
    @Override
    public MLModelProvider.Builder setSelectStatement(String selectStatement) {
      if (selectStatement == null) {
        throw new NullPointerException("Null selectStatement");
      }
      this.selectStatement = selectStatement;
      return this;
    }
    @Override
    public MLModelProvider build() {
      // Collects every missing name before throwing, so a builder with only source set fails with
      // "Missing required properties: configKeys selectStatement".
      if (this.source == null
          || this.configKeys == null
          || this.selectStatement == null) {
        StringBuilder missing = new StringBuilder();
        if (this.source == null) {
          missing.append(" source");
        }
        if (this.configKeys == null) {
          missing.append(" configKeys");
        }
        if (this.selectStatement == null) {
          missing.append(" selectStatement");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The builder is not cleared, so calling build again returns another instance holding the
      // same references.
      return new AutoValue_MLModelProvider(
          this.source,
          this.configKeys,
          this.selectStatement);
    }
  }

}

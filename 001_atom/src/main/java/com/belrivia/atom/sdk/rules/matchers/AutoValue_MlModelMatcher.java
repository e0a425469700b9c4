/*
 * Holds the six properties of a machine-learning model matcher: name, version, url, preprocessing,
 * a list of feature ids and a calculation interval. The nested Builder collects these values. Its
 * setters throw at once on a null reference. build() constructs an instance only when all five
 * references are non-null and the interval has been set; otherwise it throws one
 * IllegalStateException that names every missing property. equals and hashCode both cover all six
 * fields, so equal matchers hash alike and can serve as map keys.
 */
package com.belrivia.atom.sdk.rules.matchers;

import androidx.annotation.NonNull;

import java.util.List;

public final class AutoValue_MlModelMatcher extends MlModelMatcher {

  public final String name;

  public final String version;

  public final String url;

  public final String preprocessing;

  /**
   * The constructor keeps the list reference it receives, and equals and hashCode read that list's
   * contents.
   */
  public final List<Integer> featureUUIDs;

  public final int calculationIntervalInSeconds;

  /**
   * Performs no null checks. Callers that bypass the Builder must pass non-null references,
   * because equals and hashCode dereference every field.
   */
  public AutoValue_MlModelMatcher(
      String name,
      String version,
      String url,
      String preprocessing,
      List<Integer> featureUUIDs,
      int calculationIntervalInSeconds) {
    this.name = name;
    this.version = version;
    this.url = url;
    this.preprocessing = preprocessing;
    this.featureUUIDs = featureUUIDs;
    this.calculationIntervalInSeconds = calculationIntervalInSeconds;
  }

  @NonNull
  @Override
  public String name() {
    return name;
  }

  @NonNull
  @Override
  public String version() {
    return version;
  }

  @NonNull
  @Override
  public String url() {
    return url;
  }

  @NonNull
  @Override
  public String preprocessing() {
    return preprocessing;
  }

  @NonNull
  @Override
  public List<Integer> featureUUIDs() {
    return featureUUIDs;
  }

  @NonNull
  @Override
  public int calculationIntervalInSeconds() {
    return calculationIntervalInSeconds;
  }

  @Override
  public String toString() {
    return "MlModelMatcher{"
        + "name=" + name + ", "
        + "version=" + version + ", "
        + "url=" + url + ", "
        + "preprocessing=" + preprocessing + ", "
        + "featureUUIDs=" + featureUUIDs + ", "
        + "calculationIntervalInSeconds=" + calculationIntervalInSeconds
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any MlModelMatcher and reads the other side through its accessors. The interval is
    // compared with == because it is a primitive.
    if (o instanceof MlModelMatcher) {
      MlModelMatcher that = (MlModelMatcher) o;
      return this.name.equals(that.name())
          && this.version.equals(that.version())
          && this.url.equals(that.url())
          && this.preprocessing.equals(that.preprocessing())
          && this.featureUUIDs.equals(that.featureUUIDs())
          && this.calculationIntervalInSeconds == that.calculationIntervalInSeconds();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each field multiplies by 1000003 and XORs in that field's hash. After
    // the first field, for example, h$ is 1000003 ^ name.hashCode(). Field order therefore
    // matters, and the int interval is mixed in directly.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= version.hashCode();
    h$ *= 1000003;
    h$ ^= url.hashCode();
    h$ *= 1000003;
    h$ ^= preprocessing.hashCode();
    h$ *= 1000003;
    h$ ^= featureUUIDs.hashCode();
    h$ *= 1000003;
    h$ ^= calculationIntervalInSeconds;
    return h$;
  }

  public static final class Builder extends MlModelMatcher.Builder {
    public String name;
    public String version;
    public String url;
    public String preprocessing;
    public List<Integer> featureUUIDs;
    public int calculationIntervalInSeconds;
    /**
     * Bit 1 records whether the interval was set. A primitive int cannot be null, and 0 is a
     * legitimate interval value.
     */
    public byte set$0;
    @Override
    public MlModelMatcher.Builder setName(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public MlModelMatcher.Builder setVersion(String version) {
      if (version == null) {
        throw new NullPointerException("Null version");
      }
      this.version = version;
      return this;
    }
    @Override
    public MlModelMatcher.Builder setUrl(String url) {
      if (url == null) {
        throw new NullPointerException("Null url");
      }
      this.url = url;
      return this;
    }
    @Override
    public MlModelMatcher.Builder setPreprocessing(String preprocessing) {
      if (preprocessing == null) {
        throw new NullPointerException("Null preprocessing");
      }
      this.preprocessing = preprocessing;
      return this;
    }
    @Override
    public MlModelMatcher.Builder setFeatureUUIDs(List<Integer> featureUUIDs) {
      if (featureUUIDs == null) {
        throw new NullPointerException("Null featureUUIDs");
      }
      this.featureUUIDs = featureUUIDs;
      return this;
    }
    @Override
    public MlModelMatcher.Builder setCalculationIntervalInSeconds(int calculationIntervalInSeconds) {
      this.calculationIntervalInSeconds = calculationIntervalInSeconds;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public MlModelMatcher build() {
      // set$0 == 1 means the only tracked primitive has been supplied.
      if (set$0 == 1
          && name != null
          && version != null
          && url != null
          && preprocessing != null
          && featureUUIDs != null) {
        return new AutoValue_MlModelMatcher(
            this.name,
            this.version,
            this.url,
            this.preprocessing,
            this.featureUUIDs,
            this.calculationIntervalInSeconds);
      }
      // Lists every missing property, each preceded by a space. With url and the interval absent,
      // the message is "Missing required properties: url calculationIntervalInSeconds".
      StringBuilder missing = new StringBuilder();
      if (name == null) {
        missing.append(" name");
      }
      if (version == null) {
        missing.append(" version");
      }
      if (url == null) {
        missing.append(" url");
      }
      if (preprocessing == null) {
        missing.append(" preprocessing");
      }
      if (featureUUIDs == null) {
        missing.append(" featureUUIDs");
      }
      if ((set$0 & 1) == 0) {
        missing.append(" calculationIntervalInSeconds");
      }
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}

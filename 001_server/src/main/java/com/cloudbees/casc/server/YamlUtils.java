/*
 * One place to make SnakeYAML Yaml objects: callers chain Builder.create(), the setters they need,
 * and build(). A builder only stores the parts it is given, and build reads them without changing
 * them, so one builder can build several Yaml objects that share those same part instances.
 */
package com.cloudbees.casc.server;

import edu.umd.cs.findbugs.annotations.NonNull;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.BaseConstructor;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public final class YamlUtils {

  private YamlUtils() {
  }

  /**
   * Builds a Yaml. What is not set gets the defaults: default dumper options, a representer for
   * them, and a safe constructor. Loading uses the constructor's loader options, so its tag
   * inspector decides which global tags are let through.
   */
  public static final class Builder {
    private DumperOptions dumperOptions;
    private BaseConstructor baseConstructor;
    private Representer representer;

    private Builder() {
    }

    public static @NonNull Builder create() {
      return new Builder();
    }

    public @NonNull Builder setDumperOptions(@NonNull DumperOptions dumperOptions) {
      this.dumperOptions = dumperOptions;
      return this;
    }

    public @NonNull Builder setBaseConstructor(@NonNull BaseConstructor baseConstructor) {
      this.baseConstructor = baseConstructor;
      return this;
    }

    public @NonNull Builder setRepresenter(@NonNull Representer representer) {
      this.representer = representer;
      return this;
    }

    public @NonNull Yaml build() {
      DumperOptions dumper = dumperOptions != null ? dumperOptions : new DumperOptions();
      // SafeConstructor builds only standard YAML types such as maps, lists and scalars, which is
      // what RawBundleStorage expects when it checks for a Map.
      BaseConstructor constructor = baseConstructor != null ? baseConstructor : new SafeConstructor(new LoaderOptions());
      // The default representer is made from the chosen dumper options, so custom dumper options
      // shape it too.
      Representer representer_ = representer != null ? representer : new Representer(dumper);
      return new Yaml(constructor, representer_, dumper, constructor.getLoadingConfig());
    }
  }
}

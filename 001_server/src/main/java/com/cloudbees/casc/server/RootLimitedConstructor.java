/*
 * A SnakeYAML Constructor for one root class whose loader options accept only that class's own
 * global tag, so a document that names any other class by tag is rejected while loading.
 */
package com.cloudbees.casc.server;

import edu.umd.cs.findbugs.annotations.NonNull;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.nodes.Tag;

/**
 * Constructs a document of the root class, letting through its class's tag and no other global
 * tag.
 */
public class RootLimitedConstructor extends Constructor {

  public RootLimitedConstructor(@NonNull Class<?> rootClass) {
    super(rootClass, loaderOptions(new Tag(rootClass)));
  }

  private static LoaderOptions loaderOptions(Tag rootTag) {
    LoaderOptions options = new LoaderOptions();
    // The tag inspector is asked about each global tag it meets and passes only a tag equal to the
    // root class's tag.
    options.setTagInspector(rootTag::equals);
    return options;
  }
}

/*
 * Reads and parses a bundle's bundle.yaml with the default Yaml from YamlUtils.Builder. Every
 * failure becomes null plus a warning instead of an exception, so a caller such as
 * BundleValidationLog.getBundleVersion needs only a null check.
 */
package com.cloudbees.casc.server;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.error.YAMLException;

/**
 * Reads a bundle as it lies on disk.
 */
public final class RawBundleStorage {
  private static final Logger LOGGER = Logger.getLogger(RawBundleStorage.class.getName());
  public static final String BUNDLE_FILE = "bundle.yaml";

  private RawBundleStorage() {
  }

  /**
   * The bundle's parsed bundle.yaml: its id, version and the lists of files it holds. Null when it
   * is missing or cannot be read.
   */
  @SuppressWarnings("unchecked")
  public static @CheckForNull Map<String, Object> loadFromDiskNullable(@NonNull Path bundleDir) {
    Path descriptor = bundleDir.resolve(BUNDLE_FILE);
    // A missing descriptor, or a folder named bundle.yaml, gives null without any log line.
    if (!Files.isRegularFile(descriptor)) {
      return null;
    }

    try (InputStream is = Files.newInputStream(descriptor)) {
      Object loaded = YamlUtils.Builder.create().build().load(is);
      // A top level that is a list or a scalar gives null, and so does an empty file, because load
      // then returns null and instanceof fails.
      return loaded instanceof Map ? (Map<String, Object>) loaded : null;
    } catch (IOException | YAMLException e) {
      // The supplier builds the message only when WARNING is logged.
      LOGGER.warning(() -> "The bundle descriptor " + descriptor + " cannot be read because of " + e.getMessage());
      return null;
    }
  }
}

/*
 * Lists the bundles in the bundle storage by walking the whole storage tree and making a Bundle,
 * named by its BundleId, from every folder that holds a bundle.yaml.
 */
package com.cloudbees.opscenter.server.casc;

import com.cloudbees.casc.server.BundleId;
import com.cloudbees.casc.server.RawBundleStorage;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BundleManager {
  private static final Logger LOGGER = Logger.getLogger(BundleManager.class.getName());

  /**
   * Every folder under the storage root that holds a bundle.yaml, at any depth. None when the
   * storage cannot be read.
   */
  public @NonNull List<Bundle> getAllBundles() {
    Path root = BundleStorage.get().getRoot();
    // Returning early for a missing root avoids an exception from Files.walk.
    if (!Files.isDirectory(root)) {
      return Collections.emptyList();
    }

    try (Stream<Path> stream = Files.walk(root)) {
      return stream
          .filter(folder -> !folder.equals(root))
          .filter(folder -> Files.isRegularFile(folder.resolve(RawBundleStorage.BUNDLE_FILE)))
          .map(folder -> new Bundle(BundleId.of(folder).getId()))
          .collect(Collectors.toList());
    } catch (IOException e) {
      LOGGER.warning(() -> "The bundles under " + root + " cannot be listed because of " + e.getMessage());
      return Collections.emptyList();
    }
  }
}

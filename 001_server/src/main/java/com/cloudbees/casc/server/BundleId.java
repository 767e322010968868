/*
 * Turns a bundle folder into its id: the path under the bundle storage root or the records root
 * with '/' separators, or the folder's own name when it lies under neither. The folder and both
 * roots are made absolute and normalized first, so relative paths and '..' segments still compare
 * correctly.
 */
package com.cloudbees.casc.server;

import com.cloudbees.opscenter.server.casc.BundleStorage;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.nio.file.Path;

import org.apache.commons.io.FilenameUtils;

/**
 * The id of a bundle, from its folder in the bundle storage or in the records.
 */
public final class BundleId {
  private final String id;

  private BundleId(String id) {
    this.id = id;
  }

  /**
   * The folder relative to the storage root or to the records root, '/'-separated; elsewhere, the
   * folder's name.
   */
  public static @NonNull BundleId of(@NonNull Path folder) {
    Path bundle = folder.toAbsolutePath().normalize();
    // The storage root is tried before the records root. For example, <storage root>/team/alpha
    // gives "team/alpha", even on Windows.
    for (Path root : new Path[] {BundleStorage.get().getRoot(), RawBundleUpdateLog.getCasCRawBundleRecordsFolder()}) {
      Path base = root.toAbsolutePath().normalize();
      // A root folder itself is not under its own root, so it falls through to its plain name
      // instead of getting an id relative to nothing.
      if (bundle.startsWith(base) && !bundle.equals(base)) {
        return new BundleId(FilenameUtils.separatorsToUnix(base.relativize(bundle).toString()));
      }
    }
    // For a file system root, getFileName is null and String.valueOf turns it into the text
    // "null".
    return new BundleId(String.valueOf(bundle.getFileName()));
  }

  public @NonNull String getId() {
    return id;
  }
}

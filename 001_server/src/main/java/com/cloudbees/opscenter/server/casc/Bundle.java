/*
 * A value holding one bundle's id, as BundleManager builds it from BundleId; it does not keep the
 * folder or its files.
 */
package com.cloudbees.opscenter.server.casc;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * A configuration bundle held in the {@link BundleStorage}.
 */
public class Bundle {
  private final String name;

  public Bundle(@NonNull String name) {
    this.name = name;
  }

  /**
   * The bundle id: its folder relative to the storage root, '/'-separated.
   */
  public @NonNull String getName() {
    return name;
  }
}

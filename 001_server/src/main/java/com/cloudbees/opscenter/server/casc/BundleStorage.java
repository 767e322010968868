/*
 * The bundle store folder lives under the Jenkins root. The shared instance resolves it on each
 * call, needs Jenkins.get() to succeed, and never creates the folder.
 */
package com.cloudbees.opscenter.server.casc;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.nio.file.Path;

import jenkins.model.Jenkins;

/**
 * The configuration bundles the server holds: one folder per bundle under the root, each with its
 * bundle.yaml and the files it lists. A nested folder holds a bundle whose id has a '/'.
 */
public class BundleStorage {
  public static final String CASC_BUNDLES_STORE_DIR = "cb-casc-bundles-store";
  /**
   * Created eagerly and stateless, so every caller shares it.
   */
  private static final BundleStorage INSTANCE = new BundleStorage();

  public static @NonNull BundleStorage get() {
    return INSTANCE;
  }

  public @NonNull Path getRoot() {
    return Jenkins.get().getRootDir().toPath().resolve(CASC_BUNDLES_STORE_DIR);
  }
}

package com.cloudbees.casc.server;

import java.nio.file.Path;

/**
 * Told when a bundle is deleted from the server.
 */
public abstract class BundleListener {

  /**
   * @param bundle the deleted bundle's id
   */
  public abstract void onDelete(String bundle);

  /**
   * @param bundle the deleted bundle's folder
   */
  public abstract void onDelete(Path bundle);
}

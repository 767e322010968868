/*
 * Stand-in for Jenkins core's hudson.PluginWrapper: an installed plugin's archive.
 */
package hudson;

import java.io.File;

public class PluginWrapper {
  private final File archive;

  public PluginWrapper(File archive) {
    this.archive = archive;
  }

  @Override
  public String toString() {
    return archive.getName();
  }
}

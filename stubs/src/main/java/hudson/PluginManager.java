/*
 * Stand-in for Jenkins core's hudson.PluginManager: finds the installed plugins as Jenkins does, as
 * plugins/<short name>.jpi or .hpi under the Jenkins root.
 */
package hudson;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.File;

public class PluginManager {
  private final File rootDir;

  public PluginManager(File rootDir) {
    this.rootDir = rootDir;
  }

  public @CheckForNull PluginWrapper getPlugin(String shortName) {
    for (String extension : new String[] {".jpi", ".hpi"}) {
      File archive = new File(rootDir, shortName + extension);
      // This is checked on every call, whereas Jenkins core knows only the plugins loaded at
      // startup.
      if (archive.isFile()) {
        return new PluginWrapper();
      }
    }
    return null;
  }
}

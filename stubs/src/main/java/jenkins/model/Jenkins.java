/*
 * Stand-in for Jenkins core's jenkins.model.Jenkins, which no registry reached here serves: only the
 * members that the plugins call, plus what the host does on start-up.
 */
package jenkins.model;

import com.google.inject.Guice;
import com.google.inject.Injector;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.PluginManager;
import hudson.init.InitMilestone;

import java.io.File;

public class Jenkins {
  private static Jenkins theInstance;

  private final File root;
  /**
   * The injector here is built from no modules, so it holds no extension bindings, unlike Jenkins,
   * whose injector is built over the extensions it finds.
   */
  private final Injector injector = Guice.createInjector();
  private final PluginManager pluginManager;
  private volatile InitMilestone initLevel = InitMilestone.STARTED;

  /**
   * Making it sets the instance, as Jenkins's constructor does.
   */
  public Jenkins(@NonNull File root) {
    this.root = root;
    this.pluginManager = new PluginManager(new File(root, "plugins"));
    setInstance(this);
  }

  private static synchronized void setInstance(Jenkins jenkins) {
    theInstance = jenkins;
  }

  public static synchronized @CheckForNull Jenkins getInstanceOrNull() {
    return theInstance;
  }

  public static @NonNull Jenkins get() throws IllegalStateException {
    Jenkins jenkins = getInstanceOrNull();
    if (jenkins == null) {
      throw new IllegalStateException("Jenkins has not been started");
    }
    return jenkins;
  }

  public @NonNull File getRootDir() {
    return root;
  }

  public @NonNull InitMilestone getInitLevel() {
    return initLevel;
  }

  /**
   * Marks start-up done, as Jenkins does once its initialization reaches the last milestone.
   */
  public void setInitLevel(@NonNull InitMilestone initLevel) {
    this.initLevel = initLevel;
  }

  public @NonNull Injector getInjector() {
    return injector;
  }

  public @NonNull PluginManager getPluginManager() {
    return pluginManager;
  }
}

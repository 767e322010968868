/*
 * Stand-in for Jenkins core's hudson.model.PeriodicWork: work that the host's timer runs every
 * recurrence period.
 */
package hudson.model;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class PeriodicWork {
  private static final Logger LOGGER = Logger.getLogger(PeriodicWork.class.getName());

  public abstract long getRecurrencePeriod();

  protected abstract void doRun() throws Exception;

  /**
   * What the host's timer calls: runs doRun and logs a failure.
   */
  public final void run() {
    try {
      // Jenkins core runs this as the system user; here it runs as the caller.
      doRun();
    } catch (Throwable t) {
      LOGGER.log(Level.SEVERE, "Timer task " + this + " failed", t);
    }
  }
}

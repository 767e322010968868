/*
 * Stand-in for Jenkins core's hudson.init.InitMilestone: the first and the last milestone only.
 */
package hudson.init;

/**
 * Jenkins core also has the milestones between these two.
 */
public enum InitMilestone {
  STARTED,
  COMPLETED
}

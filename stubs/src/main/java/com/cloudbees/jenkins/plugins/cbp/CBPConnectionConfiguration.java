/*
 * Stand-in for the CBP Integration (Controllers) plugin's configuration, which no registry serves:
 * configured when it is given a platform connection.
 */
package com.cloudbees.jenkins.plugins.cbp;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.Extension;

@Extension
public class CBPConnectionConfiguration {
  private final String platformConnection;

  public CBPConnectionConfiguration(@CheckForNull String platformConnection) {
    this.platformConnection = platformConnection;
  }

  public boolean isConfigured() {
    return platformConnection != null && !platformConnection.isBlank();
  }
}

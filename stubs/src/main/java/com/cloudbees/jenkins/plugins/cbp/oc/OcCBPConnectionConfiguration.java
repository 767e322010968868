/*
 * Stand-in for the CBP Integration (OC) plugin's configuration, which no registry serves:
 * configured when it is given a platform connection.
 */
package com.cloudbees.jenkins.plugins.cbp.oc;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.Extension;

@Extension
public class OcCBPConnectionConfiguration {
  private final String platformConnection;

  public OcCBPConnectionConfiguration(@CheckForNull String platformConnection) {
    this.platformConnection = platformConnection;
  }

  public boolean isConfigured() {
    return platformConnection != null && !platformConnection.isBlank();
  }
}

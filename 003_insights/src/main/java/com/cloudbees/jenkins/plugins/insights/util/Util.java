/*
 * Classifies the running instance by which operations-center plugins are installed. The plugin
 * manager is asked on every call, so the result follows plugins installed since the previous call.
 * The server plugin is checked first, so an instance that has both plugins counts as an operations
 * center.
 */
package com.cloudbees.jenkins.plugins.insights.util;

import com.cloudbees.jenkins.plugins.insights.constants.Constants;

import hudson.PluginManager;

import jenkins.model.Jenkins;

public final class Util {

    private Util() {
    }

    /**
     * The tool type of this instance, from the plugins installed: an operations center
     * ({@link Constants#CJOC}), a controller attached to one ({@link Constants#CBCI}), or else a
     * plain {@link Constants#JENKINS}.
     */
    public static String getToolType() {
        PluginManager pluginManager = Jenkins.get().getPluginManager();
        if (pluginManager.getPlugin(Constants.OPERATION_CENTER_SERVER) != null) {
            return Constants.CJOC;
        }
        if (pluginManager.getPlugin(Constants.OPERATION_CENTER_CLIENT) != null) {
            return Constants.CBCI;
        }
        return Constants.JENKINS;
    }
}

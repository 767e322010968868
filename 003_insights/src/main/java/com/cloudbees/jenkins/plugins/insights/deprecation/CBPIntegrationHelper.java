package com.cloudbees.jenkins.plugins.insights.deprecation;

import com.cloudbees.jenkins.plugins.cbp.CBPConnectionConfiguration;
import com.cloudbees.jenkins.plugins.cbp.oc.OcCBPConnectionConfiguration;
import com.cloudbees.jenkins.plugins.insights.constants.Constants;
import com.cloudbees.jenkins.plugins.insights.util.Util;

import hudson.ExtensionList;

import jenkins.model.Jenkins;

/**
 * Helper class for deprecation warnings about the CBP Integration plugins.
 */
public final class CBPIntegrationHelper {

    private CBPIntegrationHelper() {
        // Helper class
    }

    /**
     * Checks whether a CBP Integration plugin is installed.
     *
     * @return true if a CBP Integration plugin is installed, false otherwise
     */
    public static boolean isCbpIntegrationInstalled() {
        // Resolved on every call, not cached.
        final String toolType = Util.getToolType();
        return isCbpIntegrationInstalledByToolType(toolType);
    }

    /**
     * Checks whether the matching CBP Integration plugin is installed for the given tool type.
     * For CJOC, checks for the OC plugin; for CBCI and JENKINS, checks for the Controllers plugin.
     *
     * @param toolType the tool type (CJOC, CBCI, or JENKINS)
     * @return true if the matching CBP Integration plugin is installed, false otherwise
     */
    public static boolean isCbpIntegrationInstalledByToolType(final String toolType) {
        // The comparison is null-safe. Null or any value other than CJOC, not just CBCI or
        // JENKINS, falls through to the Controllers plugin.
        if (Constants.CJOC.equals(toolType)) {
            return isPluginInstalled(Constants.CBP_INTEGRATION_OC_PLUGIN);
        }
        return isPluginInstalled(Constants.CBP_INTEGRATION_CTRL_PLUGIN);
    }

    private static boolean isPluginInstalled(final String plugin) {
        // A null from getPlugin means the short name is unknown to the plugin manager.
        return Jenkins.get().getPluginManager().getPlugin(plugin) != null;
    }

    /**
     * Checks whether the CBP Integration plugin is configured with a platform connection.
     * Uses the tool type to resolve the matching plugin (OC or Controllers).
     *
     * @return true if the CBP Integration plugin is installed and configured, false otherwise
     */
    public static boolean isCbpIntegrationConfigured() {
        final String toolType = Util.getToolType();
        return isCbpIntegrationConfiguredByToolType(toolType);
    }

    /**
     * Checks whether the CBP Integration plugin is configured for the given tool type.
     * Uses the appropriate configuration class based on the tool type
     * (OcCBPConnectionConfiguration for CJOC, CBPConnectionConfiguration for CBCI/JENKINS).
     *
     * @param toolType the tool type (CJOC, CBCI, or JENKINS)
     * @return true if the CBP Integration plugin is installed and configured, false otherwise
     */
    public static boolean isCbpIntegrationConfiguredByToolType(final String toolType) {
        // Returns before any CBP configuration class is looked up when the matching plugin is
        // absent.
        if (!isCbpIntegrationInstalledByToolType(toolType)) {
            return false;
        }
        // lookupSingleton throws IllegalStateException unless exactly one instance is registered.
        // The catch below reports that case as not configured.
        try {
            if (Constants.CJOC.equals(toolType)) {
                // The CJOC check and its fallback must stay aligned with
                // isCbpIntegrationInstalledByToolType, or the configuration lookup will not match
                // the plugin checked above.
                final OcCBPConnectionConfiguration occfg = ExtensionList
                        .lookupSingleton(OcCBPConnectionConfiguration.class);
                return occfg.isConfigured();
            }
            final CBPConnectionConfiguration cfg = ExtensionList
                    .lookupSingleton(CBPConnectionConfiguration.class);
            return cfg.isConfigured();
        } catch (final IllegalStateException e) {
            // Configuration extension not available
            return false;
        }
    }

    /**
     * Returns the human-readable name of the CBP Integration plugin for the given tool type.
     *
     * @param toolType the tool type (CJOC, CBCI, or JENKINS)
     * @return the plugin name
     */
    public static String getCbpIntegrationPluginNameByToolType(final String toolType) {
        // Uses the same fallback as the install check, so a warning names the same plugin that was
        // checked.
        if (Constants.CJOC.equals(toolType)) {
            return Constants.CBP_INTEGRATION_OC_PLUGIN_NAME;
        }
        return Constants.CBP_INTEGRATION_CTRL_PLUGIN_NAME;
    }
}

/*
 * Tests how CBPIntegrationHelper picks the CBP Integration plugin for a tool type and decides
 * whether that plugin is installed and configured, and how Util derives the tool type. Each test
 * starts a Jenkins on a temp root with an empty plugins folder. install creates an empty archive
 * file there, which is enough for the plugin manager to report the plugin. Configurations are
 * registered by adding them to the current Jenkins's extension lists.
 */
package com.cloudbees.jenkins.plugins.insights.deprecation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.jenkins.plugins.cbp.CBPConnectionConfiguration;
import com.cloudbees.jenkins.plugins.cbp.oc.OcCBPConnectionConfiguration;
import com.cloudbees.jenkins.plugins.insights.constants.Constants;
import com.cloudbees.jenkins.plugins.insights.util.Util;

import hudson.ExtensionList;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import jenkins.model.Jenkins;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CBPIntegrationHelperTest {

    @TempDir
    Path root;

    @BeforeEach
    void startJenkins() throws IOException {
        new Jenkins(root.toFile());
        // The folder must exist before install runs, because Files.createFile does not create
        // parent folders.
        Files.createDirectories(root.resolve("plugins"));
    }

    private void install(String plugin) throws IOException {
        // Only the file name matters, and either ".jpi" or ".hpi" counts. Installing the same name
        // twice in one test throws FileAlreadyExistsException.
        Files.createFile(root.resolve("plugins").resolve(plugin));
    }

    @Test
    void operationsCenterWithTheOcPluginConfigured() throws IOException {
        install(Constants.OPERATION_CENTER_SERVER + ".jpi");
        install(Constants.CBP_INTEGRATION_OC_PLUGIN + ".hpi");
        // The server plugin makes the tool type CJOC, so the helper looks at the OC plugin and its
        // own configuration class. The mix of ".jpi" and ".hpi" shows that both extensions count.
        ExtensionList.lookup(OcCBPConnectionConfiguration.class).add(new OcCBPConnectionConfiguration("https://platform.example"));

        assertTrue(CBPIntegrationHelper.isCbpIntegrationInstalled());
        assertTrue(CBPIntegrationHelper.isCbpIntegrationConfigured());
        assertEquals(Constants.CBP_INTEGRATION_OC_PLUGIN_NAME, CBPIntegrationHelper.getCbpIntegrationPluginNameByToolType(Util.getToolType()));
    }

    @Test
    void onlyCjocChecksTheOcPlugin() throws IOException {
        install(Constants.CBP_INTEGRATION_CTRL_PLUGIN + ".jpi");

        // With only the controller plugin present, CJOC reports it as not installed, while every
        // other tool type, null included, uses the controller plugin.
        assertFalse(CBPIntegrationHelper.isCbpIntegrationInstalledByToolType(Constants.CJOC));
        for (String toolType : new String[] {Constants.CBCI, Constants.JENKINS, null}) {
            assertTrue(CBPIntegrationHelper.isCbpIntegrationInstalledByToolType(toolType));
            assertEquals(Constants.CBP_INTEGRATION_CTRL_PLUGIN_NAME, CBPIntegrationHelper.getCbpIntegrationPluginNameByToolType(toolType));
        }
    }

    @Test
    void configuredOnlyWithThePluginAndOneConfiguredConfiguration() throws IOException {
        ExtensionList<CBPConnectionConfiguration> configurations = ExtensionList.lookup(CBPConnectionConfiguration.class);
        configurations.add(new CBPConnectionConfiguration("https://platform.example"));
        // A configured configuration is not enough on its own: the matching plugin must also be
        // installed.
        assertFalse(CBPIntegrationHelper.isCbpIntegrationConfiguredByToolType(Constants.CBCI), "plugin not installed");

        install(Constants.CBP_INTEGRATION_CTRL_PLUGIN + ".jpi");
        install(Constants.CBP_INTEGRATION_OC_PLUGIN + ".jpi");
        assertTrue(CBPIntegrationHelper.isCbpIntegrationConfiguredByToolType(Constants.CBCI));
        // CJOC consults only OcCBPConnectionConfiguration, and none is registered, so the answer
        // is false even though the controller configuration is configured.
        assertFalse(CBPIntegrationHelper.isCbpIntegrationConfiguredByToolType(Constants.CJOC), "no OC configuration registered");

        configurations.add(new CBPConnectionConfiguration(null));
        // A second registered configuration makes the answer false even though the first one is
        // configured: exactly one is required.
        assertFalse(CBPIntegrationHelper.isCbpIntegrationConfiguredByToolType(Constants.JENKINS), "more than one configuration");

        // A new Jenkins on the same root starts with no registered configurations, while the
        // plugin files stay on disk. The single configuration added next has a blank connection,
        // which does not count as configured.
        new Jenkins(root.toFile());
        ExtensionList.lookup(CBPConnectionConfiguration.class).add(new CBPConnectionConfiguration(" "));
        assertFalse(CBPIntegrationHelper.isCbpIntegrationConfiguredByToolType(Constants.JENKINS), "no platform connection");
    }

    @Test
    void toolTypeFromTheInstalledPlugins() throws IOException {
        // An empty plugins folder gives JENKINS. The client plugin gives CBCI. Adding the server
        // plugin gives CJOC even though the client plugin is still installed, because the server
        // plugin is checked first.
        assertEquals(Constants.JENKINS, Util.getToolType());
        install(Constants.OPERATION_CENTER_CLIENT + ".hpi");
        assertEquals(Constants.CBCI, Util.getToolType());
        install(Constants.OPERATION_CENTER_SERVER + ".jpi");
        assertEquals(Constants.CJOC, Util.getToolType());
    }
}

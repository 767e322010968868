/*
 * Stand-in for Jenkins core's hudson.PluginWrapper: an installed plugin. No members are called.
 */
package hudson;

/**
 * Empty, unlike Jenkins core's class, which describes the plugin.
 */
public class PluginWrapper {
}

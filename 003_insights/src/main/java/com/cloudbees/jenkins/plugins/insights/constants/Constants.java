/*
 * Holds shared string constants for URL path pieces, JSON keys, request and tool-type labels, HTTP
 * header names, property keys and plugin identifiers, so callers build and compare strings from
 * one place. CBPIntegrationHelper compares a tool type with CJOC to pick the OC plugin id and
 * name, and treats every other value, null included, as the controller case.
 */
package com.cloudbees.jenkins.plugins.insights.constants;

public final class Constants {

    public static final String SLASH = "/";
    /**
     * Both slashes are part of the value, so appending a job name directly gives a segment such as
     * /job/name with no extra separator.
     */
    public static final String JOB_URI = "/job/";
    public static final String METRICS_KEY = "metrics";
    public static final String VALUE = "value";
    public static final String GAUGES = "gauges";
    public static final String FREE_EXECUTORS = "jenkins.executor.free.value";
    /**
     * The leading "class " plus a qualified name matches what Class.toString returns for a class,
     * so compare with getClass().toString() rather than getName().
     */
    public static final String CLIENT_MASTER = "class com.cloudbees.opscenter.server.model.ClientMaster";
    public static final String MANAGED_MASTER = "class com.cloudbees.opscenter.server.model.ManagedMaster";
    public static final String DELETE_REQUEST = "DELETE";
    public static final String CREATE_REQUEST = "CREATE";
    public static final String UPDATE_REQUEST = "UPDATE";
    public static final String CJOC = "CJOC";
    public static final String CBCI = "CBCI";
    public static final String JENKINS = "JENKINS";
    public static final String METRICS_TYPE = "metricsType";
    public static final String METRICS_DATA = "metricsData";
    /**
     * Tail paths have no leading slash, and the base URLs below end with one, so base plus tail
     * joins with exactly one slash between them.
     */
    public static final String INSIGHT_JOB_INFO_TAIL_URL = "insights/v1/ci.job.info";
    public static final String INSIGHT_RUN_INFO_TAIL_URL = "insights/v1/ci.run.info";
    public static final String INSIGHT_METRICS_TAIL_URL = "insights/v1/ci.metrics";
    public static final String INSIGHT_RUNS_ACTIVITY_TAIL_URL = "insights/v1/ci.runs.activity";
    public static final String INSIGHT_CONTROLLER_CONFIG_TAIL_URL = "insights/v1/ci.controller.config";
    public static final String GET_JOB_LAST_EXEC_TAIL_URL = "insights/v1/ci.job.execution";
    public static final String ACCESS_USER = "ACCESS_USER";
    public static final String COMMITTER = "COMMITTER";
    public static final String IN_PROGRESS = "IN_PROGRESS";
    public static final String CJOC_CBCI = "CJOC_CBCI";
    public static final String POLLER = "POLLER";

    public static final String OPERATION_CENTER_CONTEXT = "operations-center-context";
    public static final String OPERATION_CENTER_SERVER = "operations-center-server";
    public static final String OPERATION_CENTER_CLIENT = "operations-center-client";

    public static final String APPLICATION_JSON_FORMAT = "application/json";
    public static final String CONTENT_TYPE = "Content-type";
    public static final String ACCEPT = "Accept";
    public static final String GRPC_METADATA_ACCESS_KEY = "Grpc-Metadata-Access-Key";
    public static final String GRPC_METADATA_TOOL_URL = "Grpc-Metadata-ToolUrl";
    public static final String GRPC_METADATA_TOOL_TYPE = "Grpc-Metadata-ToolType";
    public static final String PLUGIN_TEST_FILE = "InsightPlugin.txt";
    public static final String DISABLED = "DISABLED";
    public static final String FAILURE_COUNT = "FAILURE_COUNT";
    public static final String PLATFORM_URL_PROPERTY = "com.cloudbees.jenkins.plugins.insights.configuration.InsightConfiguration.PLATFORM_URL";
    /**
     * Keep the trailing slash: the tail URLs above rely on it when concatenated.
     */
    public static final String PROD_API_URL = "https://api.cloudbees.io/";
    public static final String PREPROD_API_URL = "https://api.saas-preprod.beescloud.com/";
    public static final String RedirectUrl = "jenkins.redirect.url";

    // CBP Integration plugin names (used for deprecation warnings)
    public static final String CBP_INTEGRATION_OC_PLUGIN =
            "cloudbees-cbp-unify-integration-oc";
    /**
     * The plain ids are what the helper passes to the plugin manager lookup; the _NAME strings are
     * only returned for display.
     */
    public static final String CBP_INTEGRATION_OC_PLUGIN_NAME =
            "CloudBees Unify Integration Plugin :: OC";
    public static final String CBP_INTEGRATION_CTRL_PLUGIN =
            "cloudbees-cbp-unify-integration";
    public static final String CBP_INTEGRATION_CTRL_PLUGIN_NAME =
            "CloudBees Unify Integration Plugin :: Controllers";

    /**
     * Private constructor with a final class means the type is never instantiated or subclassed.
     */
    private Constants() {
    }
}

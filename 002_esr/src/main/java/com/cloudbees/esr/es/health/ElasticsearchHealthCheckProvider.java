/*
 * Registers one metrics health check named "elasticsearch" with Jenkins. The check gets the
 * Elasticsearch client from the Jenkins Guice injector, asks it for cluster health asynchronously
 * and waits at most five seconds for the answer. It then maps the cluster status string to a
 * healthy or unhealthy result. A missing Jenkins instance or injector counts as unhealthy, while
 * an absent or disabled client counts as healthy, so an install without Elasticsearch configured
 * does not fail the check.
 */
package com.cloudbees.esr.es.health;

import com.cloudbees.esr.es.ElasticsearchClient;
import com.cloudbees.esr.es.model.ClusterHealth;
import com.codahale.metrics.health.HealthCheck;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Injector;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import jenkins.metrics.api.HealthCheckProvider;
import jenkins.model.Jenkins;

@Extension
public class ElasticsearchHealthCheckProvider extends HealthCheckProvider {

    private static final Logger LOGGER = Logger.getLogger(ElasticsearchHealthCheckProvider.class.getName());

    @NonNull
    @Override
    @SuppressWarnings("rawtypes")
    public Map<String, HealthCheck> getHealthChecks() {
        return checks(
                check("elasticsearch", new HealthCheck() {
                    @Override
                    protected Result check() throws Exception {
                        // getInstanceOrNull returns null before Jenkins has started or after it
                        // has shut down, so the check reports that instead of throwing.
                        Jenkins jenkins = Jenkins.getInstanceOrNull();
                        if (jenkins == null) {
                            return Result.unhealthy("Jenkins instance is not available");
                        }
                        Injector injector = jenkins.getInjector();
                        if (injector == null) {
                            return Result.unhealthy("Injector instance is not available");
                        }
                        ElasticsearchClient esClient = injector.getInstance(ElasticsearchClient.class);
                        // An absent or disabled client is reported as healthy: there is nothing to
                        // check, and the check should not alarm.
                        if (esClient == null || !esClient.isEnabled()) {
                            return Result.healthy("Elasticsearch is not configured, ignoring");
                        }
                        ListenableFuture<ClusterHealth> future = esClient.clusterHealth();
                        ClusterHealth clusterHealth;
                        try {
                            // The wait is bounded, so a hung cluster cannot block the check. A
                            // timeout becomes an unhealthy result here; other failures from get
                            // propagate out of check(), and the Metrics HealthCheck turns a thrown
                            // exception into an unhealthy result.
                            clusterHealth = future.get(5, TimeUnit.SECONDS);
                        } catch (TimeoutException e) {
                            return Result.unhealthy("Timed out trying to reach Elasticsearch");
                        }
                        if (clusterHealth == null) {
                            return Result.unhealthy("Elasticsearch unreacheable");
                        }
                        // The status strings are matched exactly and case-sensitively, so any
                        // other value falls through to the default branch.
                        switch(clusterHealth.getStatus()) {
                            case "red":
                                return Result.unhealthy("Cluster is in red status");
                            case "yellow":
                                // Elasticsearch never puts a replica on the same node as its
                                // primary, so a one-node cluster with replicas configured can
                                // never leave yellow.
                                if (clusterHealth.getNumberOfNodes() == 1) {
                                    // yellow is accepted when the cluster has a single node
                                    return Result.healthy("Cluster is in yellow status for the only node");
                                }
                                return Result.unhealthy("Cluster is in yellow status");
                            case "green":
                                return Result.healthy("Cluster is in green status");
                            default:
                                // The raw status is included so an unexpected value can be seen in
                                // the check output.
                                return Result.unhealthy("Cluster is in unknown status: " + clusterHealth.getStatus());
                        }
                    }
                })
        );
    }
}

/*
 * Runs the "elasticsearch" health check against a local ElasticsearchServer that reports a chosen
 * number of nodes and replicas, and checks both its health flag and its message. Each test starts
 * a fresh Jenkins in its own temp folder. The URL property is cleared after each test so that a
 * server from one case never configures the next.
 */
package com.cloudbees.esr.es.health;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cloudbees.esr.es.ElasticsearchClient;
import com.codahale.metrics.health.HealthCheck;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;

import jenkins.model.Jenkins;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.elasticsearch.ElasticsearchServer;

class ElasticsearchHealthCheckProviderTest {

    @BeforeEach
    void startJenkins(@TempDir Path root) {
        new Jenkins(root.toFile());
    }

    @AfterEach
    void unsetUrl() {
        // The check reads this global property, so leaving it set would let a later test talk to a
        // server that has already stopped.
        System.clearProperty(ElasticsearchClient.URL_PROPERTY);
    }

    private static HealthCheck.Result check() {
        return new ElasticsearchHealthCheckProvider().getHealthChecks().get("elasticsearch").execute();
    }

    private static HealthCheck.Result checkAgainst(int nodes, int replicas) throws IOException {
        // Port 0 lets the server pick a free port, which getPort reads back. The node and replica
        // counts decide the status the server reports, as the cases below show.
        ElasticsearchServer server = new ElasticsearchServer(0, nodes, replicas);
        try {
            // The trailing slash also exercises the client's trimming, since the request path is
            // appended after it.
            System.setProperty(ElasticsearchClient.URL_PROPERTY, "http://localhost:" + server.getPort() + "/");
            return check();
        } finally {
            // The check completes before return, so the server can be stopped in finally, even
            // when the check throws.
            server.stop();
        }
    }

    private static void assertResult(boolean healthy, String message, HealthCheck.Result result) {
        // The supplier builds the full result text only when the assertion fails.
        assertEquals(healthy, result.isHealthy(), result::toString);
        assertEquals(message, result.getMessage());
    }

    @Test
    void greenClusterIsHealthy() throws IOException {
        assertResult(true, "Cluster is in green status", checkAgainst(3, 1));
    }

    @Test
    void eachClusterStatus() throws IOException {
        // 1 node with 1 replica is yellow yet healthy, for a single node. 2 nodes with 2 replicas
        // is yellow and unhealthy. 0 nodes gives red.
        assertResult(true, "Cluster is in yellow status for the only node", checkAgainst(1, 1));
        assertResult(false, "Cluster is in yellow status", checkAgainst(2, 2));
        assertResult(false, "Cluster is in red status", checkAgainst(0, 1));
    }

    @Test
    void unreachableOrNotConfigured() throws IOException {
        int freePort;
        // The socket binds a free port and is closed at once, so nothing listens there and the
        // connection is refused, which the client turns into a null health.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        System.setProperty(ElasticsearchClient.URL_PROPERTY, "http://localhost:" + freePort);
        assertResult(false, "Elasticsearch unreacheable", check());

        // With no URL the client is disabled, and the check passes instead of reporting the server
        // as down.
        System.clearProperty(ElasticsearchClient.URL_PROPERTY);
        assertResult(true, "Elasticsearch is not configured, ignoring", check());
    }
}

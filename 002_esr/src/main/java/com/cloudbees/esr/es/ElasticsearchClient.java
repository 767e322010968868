/*
 * Reads the cluster health of an Elasticsearch server over HTTP without blocking. The server URL
 * is read from a system property on every call, not cached, so a change to the property applies to
 * the next request, and a blank or missing value turns the client off. clusterHealth sends one GET
 * on the shared HttpClient and turns each outcome into the returned future: null when no
 * connection could be made, a failure on a non-200 answer or an unreadable body, and otherwise the
 * parsed ClusterHealth.
 */
package com.cloudbees.esr.es;

import com.cloudbees.esr.es.model.ClusterHealth;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Talks to the Elasticsearch server whose URL the system property {@link #URL_PROPERTY} gives.
 */
public class ElasticsearchClient {

    private static final Logger LOGGER = Logger.getLogger(ElasticsearchClient.class.getName());
    /**
     * The property name is this class's full name followed by ".url", so a test can set and clear
     * it through this constant.
     */
    public static final String URL_PROPERTY = ElasticsearchClient.class.getName() + ".url";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * One client serves every request of this instance; only the connect attempt is limited to 5
     * seconds, and when it times out the error path sets the future to null.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    @CheckForNull
    private static String getUrl() {
        String url = System.getProperty(URL_PROPERTY);
        return url == null || url.isBlank() ? null : url.replaceAll("/+$", "");
    }

    public boolean isEnabled() {
        return getUrl() != null;
    }

    /**
     * Asks the cluster's health without blocking. The future holds null when the server can't be
     * reached, and fails when it answers with an error.
     */
    public ListenableFuture<ClusterHealth> clusterHealth() {
        SettableFuture<ClusterHealth> result = SettableFuture.create();
        // Call only when isEnabled is true. With no URL, the string becomes
        // "null/_cluster/health", which has no http scheme, so building the request throws instead
        // of completing the future.
        HttpRequest request = HttpRequest.newBuilder(URI.create(getUrl() + "/_cluster/health"))
                .header("Accept", "application/json")
                .GET()
                .build();
        http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) -> {
            if (error != null) {
                LOGGER.log(Level.FINE, "Elasticsearch cannot be reached", error);
                // A transport error, such as a refused connection or a connect timeout, gives a
                // null result instead of an exception, so callers can tell a server that is down
                // from one that answered badly.
                result.set(null);
            } else if (response.statusCode() != 200) {
                // The body goes into the message so the server's own error text reaches whoever
                // reads the failure.
                result.setException(new IOException("Elasticsearch answered HTTP " + response.statusCode() + ": " + response.body()));
            } else {
                try {
                    result.set(MAPPER.readValue(response.body(), ClusterHealth.class));
                } catch (IOException e) {
                    // A 200 answer whose body Jackson cannot map still fails the future, with the
                    // parse exception as the failure.
                    result.setException(e);
                }
            }
        });
        return result;
    }
}

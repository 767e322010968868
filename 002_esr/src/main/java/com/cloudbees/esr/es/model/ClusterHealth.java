/*
 * Jackson fills the private fields directly through their @JsonProperty names, with no setters. A
 * number_of_nodes missing from the answer stays 0, and a missing status stays null.
 */
package com.cloudbees.esr.es.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Elasticsearch's answer to {@code GET /_cluster/health}; the fields not read here are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClusterHealth {

    @JsonProperty("status")
    private String status;

    @JsonProperty("number_of_nodes")
    private int numberOfNodes;

    /**
     * green, yellow or red.
     */
    public String getStatus() {
        return status;
    }

    public int getNumberOfNodes() {
        return numberOfNodes;
    }
}

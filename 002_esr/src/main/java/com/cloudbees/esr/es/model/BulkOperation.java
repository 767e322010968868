package com.cloudbees.esr.es.model;

/**
 * One operation of an Elasticsearch bulk request.
 */
public interface BulkOperation {
}

/*
 * Jackson serializes this class, through the @JsonProperty names on its private fields, into the
 * {"_index": ..., "_id": ...} object that precedes a document in a bulk index request. The fields
 * are set only by the constructor.
 */
package com.cloudbees.esr.es.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The header line of a bulk index operation: the index and the id of the document that follows.
 */
public class BulkIndexOperationHeader {

    @JsonProperty("_index")
    private String index;

    @JsonProperty("_id")
    private String id;

    /**
     * Constructor.
     * @param index index name
     * @param id document id
     */
    public BulkIndexOperationHeader(String index, String id) {
        this.index = index;
        this.id = id;
    }
}

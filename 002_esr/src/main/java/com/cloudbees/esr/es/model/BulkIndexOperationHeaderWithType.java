package com.cloudbees.esr.es.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Bulk index operation header that also carries a document type.
 *
 */
public class BulkIndexOperationHeaderWithType extends BulkIndexOperationHeader {

    /**
     * Serialized as "_type" next to the fields the superclass writes, for bulk headers that still
     * name a mapping type.
     */
    @JsonProperty("_type")
    private String type;

    /**
     * Constructor.
     * @param index index name
     * @param type type name
     * @param id document id
     */
    public BulkIndexOperationHeaderWithType(String index, String type, String id) {
        super(index, id);
        this.type = type;
    }

    @Override
    public String toString() {
        // Shows only the type; the index and id from the superclass are not included.
        return "BulkIndexOperationHeaderWithType{" +
                "type='" + this.type + '\'' +
                "}";
    }
}

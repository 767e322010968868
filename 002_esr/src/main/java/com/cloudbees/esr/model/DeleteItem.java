/*
 * An item-change event for a deleted item, identified by monitoring id and full name. It is tagged
 * "deleteItem" and produces no bulk operations.
 */
package com.cloudbees.esr.model;

import com.cloudbees.esr.es.model.BulkOperation;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;

public class DeleteItem extends ItemChange {
    @JsonProperty
    private String monitoringId;
    @JsonProperty
    private String fullName;

    @Override
    public String getType() {
        return "deleteItem";
    }

    @Override
    public Iterable<BulkOperation> toBulkOps() {
        // The empty list means this change yields nothing to send in a bulk request.
        return Collections.emptyList();
    }
}

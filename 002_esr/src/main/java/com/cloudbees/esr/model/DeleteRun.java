/*
 * An item-change event for a deleted run, identified by item full name, run number and monitoring
 * id. It is tagged "deleteRun" and produces no bulk operations.
 */
package com.cloudbees.esr.model;

import com.cloudbees.esr.es.model.BulkOperation;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;

public class DeleteRun extends ItemChange {

    @JsonProperty
    private String itemFullName;
    @JsonProperty
    private Integer number;
    @JsonProperty
    private String monitoringId;

    @Override
    public String getType() {
        return "deleteRun";
    }

    @Override
    public Iterable<BulkOperation> toBulkOps() {
        // The empty list means this change yields nothing to send in a bulk request.
        return Collections.emptyList();
    }
}

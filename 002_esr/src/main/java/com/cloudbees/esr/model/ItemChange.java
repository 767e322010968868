package com.cloudbees.esr.model;

import com.cloudbees.esr.es.model.BulkOperation;

/**
 * A change to an item or one of its runs, as reported to Elasticsearch.
 */
public abstract class ItemChange {

    /**
     * The kind of change, as named in the change message.
     */
    public abstract String getType();

    /**
     * The bulk operations that bring the indices up to date with this change.
     */
    public abstract Iterable<BulkOperation> toBulkOps();
}

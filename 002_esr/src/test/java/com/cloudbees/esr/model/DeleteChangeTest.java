/*
 * Checks that delete changes, which Jackson reads from their message JSON, report their change
 * types "deleteItem" and "deleteRun" and produce no bulk operations.
 */
package com.cloudbees.esr.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class DeleteChangeTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void deleteChangesReadFromJsonHaveNoBulkOperations() throws IOException {
        ItemChange item = MAPPER.readValue("{\"monitoringId\":\"m1\",\"fullName\":\"folder/job\"}", DeleteItem.class);
        ItemChange run = MAPPER.readValue("{\"itemFullName\":\"folder/job\",\"number\":7,\"monitoringId\":\"m1\"}", DeleteRun.class);

        assertEquals("deleteItem", item.getType());
        assertEquals("deleteRun", run.getType());
        // The check asks for an empty iterator, not null, so toBulkOps must return an Iterable
        // even when it has nothing to index.
        assertFalse(item.toBulkOps().iterator().hasNext());
        assertFalse(run.toBulkOps().iterator().hasNext());
    }
}

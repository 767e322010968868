/*
 * Tests Index: the index name it builds from a date for each roll period, whether naming stays
 * correct under parallel use, the template JSON it writes with and without a named type, and the
 * bulk header that carries a type. The dates are fixed instants, and the expected suffixes follow
 * their UTC fields, for example hour 07 for 07:30Z.
 */
package com.cloudbees.esr.es.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringWriter;
import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class IndexTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void indexNamesByRollPeriod() {
        Date date = Date.from(Instant.parse("2024-03-05T07:30:00Z"));
        Map<Index.RollPeriod, String> expected = Map.of(
                Index.RollPeriod.HOURLY, "runs-2024030507",
                Index.RollPeriod.DAILY, "runs-20240305",
                Index.RollPeriod.MONTHLY, "runs-202403",
                Index.RollPeriod.NEVER, "runs",
                Index.RollPeriod.HOURLY_WITH_DOTS, "runs-2024.03.05.07",
                Index.RollPeriod.DAILY_WITH_DOTS, "runs-2024.03.05",
                Index.RollPeriod.MONTHLY_WITH_DOTS, "runs-2024.03");
        // This fails if a RollPeriod is added without an expected name here, so every period stays
        // covered.
        assertEquals(Index.RollPeriod.values().length, expected.size());
        // For example, DAILY on 2024-03-05T07:30Z gives "runs-20240305", DAILY_WITH_DOTS gives
        // "runs-2024.03.05", and NEVER keeps the bare base name.
        expected.forEach((period, name) -> assertEquals(name, new Index("runs", period, "run").getNameForDate(date)));
    }

    @Test
    void indexNamesFromSeveralThreads() {
        Index index = new Index("runs", Index.RollPeriod.HOURLY, "run");
        Date[] dates = {Date.from(Instant.parse("2024-03-05T07:30:00Z")), Date.from(Instant.parse("2031-11-28T19:05:00Z"))};
        String[] names = {"runs-2024030507", "runs-2031112819"};

        // There are 100,000 parallel calls on one Index. The two dates differ in every field, so
        // if concurrent calls mixed up their date fields, some name would come out wrong and
        // allMatch would return false.
        assertTrue(IntStream.range(0, 100_000).parallel().allMatch(i -> names[i % 2].equals(index.getNameForDate(dates[i % 2]))));
    }

    private static String template(Index index, boolean useNamedType) throws IOException {
        StringWriter out = new StringWriter();
        try (JsonGenerator g = MAPPER.getFactory().createGenerator(out)) {
            // write leaves the root object open, so this helper closes it. Closing the generator
            // in try-with-resources flushes it into the writer before toString reads it.
            index.getTemplate().write(g, useNamedType);
            g.writeEndObject();
        }
        return out.toString();
    }

    @Test
    void templateAsJson() throws IOException {
        // Settings(1, 0, null, null) sets 1 shard and 0 replicas, and the expected JSON shows that
        // the null settings are left out.
        Index index = new Index("runs", Index.RollPeriod.DAILY, new Index.Settings(1, 0, null, null), "run");
        // This is the mapping the template must carry for the type name "run".
        String mapping = "{\"properties\":{\"monitoringId\":{\"type\":\"keyword\"},\"itemFullName\":{\"type\":\"keyword\"},\"number\":{\"type\":\"integer\"}}}";
        String head = "{\"index_patterns\":\"runs*\",\"settings\":{\"number_of_shards\":1,\"number_of_replicas\":0},\"mappings\":";

        // With a named type, the mapping is nested under "run"; without one, it sits directly
        // under "mappings". Comparing parsed trees ignores key order and whitespace.
        assertEquals(MAPPER.readTree(head + "{\"run\":" + mapping + "}}"), MAPPER.readTree(template(index, true)));
        assertEquals(MAPPER.readTree(head + mapping + "}"), MAPPER.readTree(template(index, false)));
        // The pattern "runs*" matches every rolled name, such as "runs-20240305", and the template
        // is named "template_" plus the base name.
        assertEquals("template_runs", index.getTemplate().getTemplateName());
        assertFalse(index.getTemplate().isDefault());
        // The rolled "runs" index has a template that is not the default, while the never-rolled
        // "items" index has the default one.
        assertTrue(new Index("items", Index.RollPeriod.NEVER, "item").getTemplate().isDefault());
    }

    @Test
    void bulkIndexHeaderWithType() throws IOException {
        String json = MAPPER.writeValueAsString(new BulkIndexOperationHeaderWithType("runs-20240305", "run", "42"));

        // _type is written along with _index and _id. Comparing trees makes their order
        // irrelevant.
        assertEquals(MAPPER.readTree("{\"_index\":\"runs-20240305\",\"_id\":\"42\",\"_type\":\"run\"}"), MAPPER.readTree(json));
    }
}

/*
 * Holds the parts of an Elasticsearch index template and writes them as JSON. The parts are a
 * pattern matching every index whose name starts with the base name, optional settings, and the
 * type's mapping. write emits the mappings either keyed by the type name or directly, depending on
 * whether the target expects named types.
 */
package com.cloudbees.esr.es.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.IOException;

/**
 * Index template derived from an {@link Index}.
 *
 */
public class IndexTemplate {

    private final Index.Settings settings;
    private final Type type;
    private final String name;

    public IndexTemplate(String name, @NonNull Index.Settings settings, @NonNull Type type) {
        this.name = name;
        this.settings = settings;
        this.type = type;
    }

    public String getIndexPattern() {
        // For example, "builds" gives "builds*", which matches rolled names such as "builds-" plus
        // a date suffix, and any other index starting with "builds".
        return name + "*";
    }

    public String getTemplateName() {
        return "template_" + name;
    }

    public Index.Settings getSettings() {
        return settings;
    }

    @NonNull
    public Type getType() {
        return type;
    }

    public boolean isDefault() {
        // A template with neither a mapping nor settings adds nothing beyond Elasticsearch's
        // defaults.
        return type.getMapping() == null && settings == null;
    }

    public void write(JsonGenerator g, boolean useNamedType) throws IOException {
        g.writeStartObject();
        g.writeObjectField("index_patterns", getIndexPattern());

        if (getSettings() != null) {
            g.writeObjectField("settings", getSettings());
        }

        Type type = getType();
        // The generator's codec must be an ObjectMapper, or the cast fails. The mapping string is
        // parsed into a tree so it is embedded as JSON, not as a quoted string.
        JsonNode mappingRoot = ((ObjectMapper) g.getCodec()).readTree(type.getMapping());
        if (useNamedType) {
            // With named types the output is "mappings": {"<type name>": {...}}; without them the
            // mapping object is the direct value of "mappings".
            g.writeObjectFieldStart("mappings");
            g.writeObjectField(type.getName(), mappingRoot);
            g.writeEndObject();
        } else {
            g.writeObjectField("mappings", mappingRoot);
        }
    }
}

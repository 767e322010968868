/*
 * Pairs a document type's name with its mapping JSON, which named reads once from a classpath
 * resource. The resource is resolved relative to this class's package, so the name "run" reads
 * "run.json" from the same package, while a name starting with "/" resolves from the classpath
 * root. Instances are immutable.
 */
package com.cloudbees.esr.es.model;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * A type of document. Its mapping is held with it, as the resource {@code <name>.json} beside this
 * class.
 */
public class Type {

    private final String name;

    private final String mapping;

    private Type(String name, String mapping) {
        this.name = name;
        this.mapping = mapping;
    }

    @NonNull
    public static Type named(@NonNull String name) {
        try (InputStream in = Type.class.getResourceAsStream(name + ".json")) {
            // A missing resource is not an error and gives a type whose mapping is null. The bytes
            // are decoded as UTF-8.
            return new Type(name, in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A resource that exists but cannot be read is rethrown unchecked, so named declares
            // no IOException.
            throw new UncheckedIOException("Cannot read the mapping of the type " + name, e);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * The mapping as JSON, null when the type has none.
     */
    @CheckForNull
    public String getMapping() {
        return mapping;
    }
}

/*
 * Keeps the time a log entry was written in the entry's instant.txt. write() stores Instant.now()
 * in ISO-8601 UTC form, and toString() returns the stored text unchanged. This means write must
 * come after the entry folder exists, and reads can happen at any time after that.
 */
package com.cloudbees.jenkins.cjp.installmanager.casc;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

/**
 * The instant at which a bundle log entry was written, stored in a file of the entry.
 */
public class BundleLogInstant {
  public static final String INSTANT_FILE = "instant.txt";

  private final Path entry;

  public BundleLogInstant(@NonNull Path entry) {
    this.entry = entry;
  }

  public void write() throws IOException {
    // writeString creates or truncates the file, so a second write replaces the first instant. It
    // throws when the entry folder does not exist.
    Files.writeString(entry.resolve(INSTANT_FILE), Instant.now().toString(), StandardCharsets.UTF_8);
  }

  /**
   * The stored instant, ISO-8601; empty when none can be read.
   */
  @Override
  public String toString() {
    try {
      return Files.readString(entry.resolve(INSTANT_FILE), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return "";
    }
  }
}

/*
 * One validation finding, made of a level and a message, with conversion to and from Serialized: a
 * mutable bean that a YAML loader can create and fill and that compares by value. serialize and
 * deserialize copy both fields across, so a round trip keeps them. Validation itself defines no
 * equals; only Serialized does.
 */
package com.cloudbees.jenkins.cjp.installmanager.casc.validation;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Objects;

/**
 * One finding about a bundle, at a level.
 */
public class Validation {

  /**
   * Declaration order fixes the ordinals and compareTo, so ERROR < WARNING < INFO.
   */
  public enum Level {
    ERROR,
    WARNING,
    INFO
  }

  private final Level level;
  private final String message;

  public Validation(@NonNull Level level, @NonNull String message) {
    this.level = level;
    this.message = message;
  }

  public @NonNull Level getLevel() {
    return level;
  }

  public @NonNull Serialized serialize() {
    return new Serialized(level, message);
  }

  public static @NonNull Validation deserialize(@NonNull Serialized serialized) {
    return new Validation(serialized.getLevel(), serialized.getMessage());
  }

  @Override
  public String toString() {
    // For example, ERROR with "[plugins] ..." prints as "ERROR - [plugins] ...", the form the JSON
    // messages in RawBundleUpdateLogTest are checked against.
    return level + " - " + message;
  }

  /**
   * The YAML bean of a validation.
   */
  public static class Serialized {
    private Level level;
    private String message;

    /**
     * The no-argument constructor and the setters let a bean loader create the object and then set
     * its fields.
     */
    public Serialized() {
    }

    public Serialized(Level level, String message) {
      this.level = level;
      this.message = message;
    }

    public Level getLevel() {
      return level;
    }

    public void setLevel(Level level) {
      this.level = level;
    }

    public String getMessage() {
      return message;
    }

    public void setMessage(String message) {
      this.message = message;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Serialized that = (Serialized) o;
      // Two beans with the same level and message are equal, which is what lets a merge of
      // validation lists drop duplicates.
      return level == that.level && Objects.equals(message, that.message);
    }

    @Override
    public int hashCode() {
      return Objects.hash(level, message);
    }
  }
}

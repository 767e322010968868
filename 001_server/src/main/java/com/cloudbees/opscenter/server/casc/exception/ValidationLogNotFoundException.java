/*
 * A checked exception with a fixed message that callers must catch or declare, thrown when a
 * validation log lookup finds nothing.
 */
package com.cloudbees.opscenter.server.casc.exception;

/**
 * No validation log is recorded for what was asked.
 */
public class ValidationLogNotFoundException extends Exception {
  private static final long serialVersionUID = 1L;

  public ValidationLogNotFoundException() {
    super("No validation log found");
  }
}

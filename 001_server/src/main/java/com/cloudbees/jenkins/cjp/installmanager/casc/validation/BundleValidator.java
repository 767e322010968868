/*
 * Holds the outcome type of a bundle check: ValidationResult wraps the list of Validation findings
 * in a read-only view.
 */
package com.cloudbees.jenkins.cjp.installmanager.casc.validation;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Collections;
import java.util.List;

public final class BundleValidator {

  private BundleValidator() {
  }

  /**
   * What the validation of a bundle found.
   */
  public static class ValidationResult {
    private final List<Validation> validations;

    public ValidationResult(@NonNull List<Validation> validations) {
      // The view reflects later changes the caller makes to its own list, and a null list throws
      // NullPointerException.
      this.validations = Collections.unmodifiableList(validations);
    }

    public @NonNull List<Validation> getValidations() {
      return validations;
    }
  }
}

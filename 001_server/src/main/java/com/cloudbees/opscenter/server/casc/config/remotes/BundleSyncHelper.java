/*
 * Checks a bundle folder against its parsed bundle.yaml and gathers every problem as an ERROR
 * validation in a ValidationResult. The caller parses the descriptor, for example with
 * RawBundleStorage.loadFromDiskNullable, whose null result maps to the missing-descriptor error.
 */
package com.cloudbees.opscenter.server.casc.config.remotes;

import com.cloudbees.casc.server.RawBundleStorage;
import com.cloudbees.jenkins.cjp.installmanager.casc.validation.BundleValidator;
import com.cloudbees.jenkins.cjp.installmanager.casc.validation.Validation;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BundleSyncHelper {
  /**
   * The keys of bundle.yaml that list the files a bundle holds.
   */
  private static final String[] FILE_KEYS = {"jcasc", "plugins", "catalog", "items", "rbac", "variables"};

  private BundleSyncHelper() {
  }

  /**
   * Checks the bundle's structure: an ERROR when its bundle.yaml is missing or unreadable (loaded is
   * null), and one for each file that bundle.yaml lists and the folder lacks.
   */
  public static @NonNull BundleValidator.ValidationResult validate(@NonNull Path bundleDir, @CheckForNull Map<String, Object> loaded) {
    List<Validation> validations = new ArrayList<>();
    if (loaded == null) {
      validations.add(new Validation(Validation.Level.ERROR, "The bundle has no readable " + RawBundleStorage.BUNDLE_FILE));
    } else {
      for (String key : FILE_KEYS) {
        // An absent key, or a value that is not a list (such as a single string), is skipped.
        if (loaded.get(key) instanceof List) {
          for (Object file : (List<?>) loaded.get(key)) {
            // Each entry is taken as a path relative to bundleDir, and a listed folder counts as
            // missing. Example: "plugins: [plugins.yaml]" with no such file gives "[plugins] The
            // file plugins.yaml listed in bundle.yaml is missing".
            if (!Files.isRegularFile(bundleDir.resolve(String.valueOf(file)))) {
              validations.add(new Validation(Validation.Level.ERROR, "[" + key + "] The file " + file + " listed in " + RawBundleStorage.BUNDLE_FILE + " is missing"));
            }
          }
        }
      }
    }
    // An empty list means nothing wrong was found.
    return new BundleValidator.ValidationResult(validations);
  }
}

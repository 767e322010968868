/*
 * Reads each controller's log of effective bundles, kept under the Jenkins root, and turns it into
 * JSON. The retrieve method finds the controller's folder, fromController lists its entry folders
 * newest first, and each EffectiveBundleRecord reads bundle.txt and checks the .assigned marker
 * once, when it is built. A full record's list can be swapped afterwards with setRecords, and
 * asJSON writes whatever list it holds at that moment.
 */
package com.cloudbees.casc.server.updatelog;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jenkins.model.Jenkins;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;

/**
 * Each controller's effective-bundle log, read from
 * {@code cb-casc-effective-bundles-store-log/<controller>/<entry>/}: the entry's {@code bundle.txt}
 * names the bundle, and an {@code .assigned} marker says the bundle was assigned to that
 * controller.
 */
public final class EffectiveBundleValidationLog {
  private static final Logger LOGGER = Logger.getLogger(EffectiveBundleValidationLog.class.getName());
  public static final String CASC_EFFECTIVE_BUNDLE_RECORDS_DIR = "cb-casc-effective-bundles-store-log";
  public static final String BUNDLE_FILE = "bundle.txt";
  public static final String ASSIGNED_MARKER_FILE = ".assigned";

  private EffectiveBundleValidationLog() {
  }

  public static Path getCasCEffectiveBundleRecordsFolder() {
    // The folder is resolved from Jenkins.get() on every call and is never created here.
    return Jenkins.get().getRootDir().toPath().resolve(CASC_EFFECTIVE_BUNDLE_RECORDS_DIR);
  }

  /**
   * One controller's log, newest entry first.
   */
  public static class EffectiveBundleFullRecord {
    private final String name;
    /**
     * Not final, so that setRecords can replace the list, for example with a filtered one. When it
     * is null, asJSON leaves out the "records" key entirely rather than writing an empty array.
     */
    private List<EffectiveBundleRecord> records;

    private EffectiveBundleFullRecord(String name, List<EffectiveBundleRecord> records) {
      this.name = name;
      this.records = records;
    }

    public List<EffectiveBundleRecord> getRecords() {
      return records;
    }

    public void setRecords(List<EffectiveBundleRecord> records) {
      this.records = records;
    }

    public JSONObject asJSON() {
      JSONObject this_ = new JSONObject();
      this_.accumulate("name", name);

      if (records != null) {
        JSONArray records_ = new JSONArray();
        for (EffectiveBundleRecord record : records) {
          // Only the folder and the bundle id reach the JSON; the assigned flag is not written.
          records_.add(new JSONObject().accumulate("folder", record.folder).accumulate("bundle", record.bundle));
        }
        this_.accumulate("records", records_);
      }
      return this_;
    }

    /**
     * The log of the controller of that name, or none.
     */
    public static @NonNull List<EffectiveBundleFullRecord> retrieveEffectiveBundleFullRecordsForControllersMatching(String controller) {
      // A missing log folder makes Files.list throw, which lands in the catch and yields an empty
      // list. Because names within a folder are unique, at most one controller matches, and a null
      // controller matches none.
      try (Stream<Path> stream = Files.list(getCasCEffectiveBundleRecordsFolder())) {
        return stream
            .filter(Files::isDirectory)
            .filter(folder -> folder.getFileName().toString().equals(controller))
            .map(folder -> new EffectiveBundleFullRecord(controller, EffectiveBundleRecord.fromController(folder)))
            .collect(Collectors.toList());
      } catch (IOException e) {
        LOGGER.fine(() -> "No effective bundle log for " + controller + ": " + e.getMessage());
        return Collections.emptyList();
      }
    }
  }

  /**
   * One entry of a controller's log.
   */
  public static class EffectiveBundleRecord {
    private final String folder;
    private final String bundle;
    private final boolean assigned;

    /**
     * The files are read once, here, so later changes to bundle.txt or the marker are not seen by
     * this object.
     */
    private EffectiveBundleRecord(Path entry) {
      this.folder = entry.getFileName().toString();
      this.bundle = readBundle(entry.resolve(BUNDLE_FILE));
      this.assigned = Files.exists(entry.resolve(ASSIGNED_MARKER_FILE));
    }

    private static String readBundle(Path file) {
      try {
        // trim drops the line end that writers add, so "beta\n" becomes "beta". A missing file
        // gives null.
        return FileUtils.readFileToString(file.toFile(), StandardCharsets.UTF_8).trim();
      } catch (IOException e) {
        return null;
      }
    }

    private static List<EffectiveBundleRecord> fromController(Path controller) {
      try (Stream<Path> stream = Files.list(controller)) {
        return stream
            .filter(Files::isDirectory)
            .sorted(Comparator.reverseOrder())
            .map(EffectiveBundleRecord::new)
            .collect(Collectors.toList());
      } catch (IOException e) {
        // An unreadable controller folder gives an empty list, so the controller still appears,
        // with no entries.
        return Collections.emptyList();
      }
    }

    public String getBundle() {
      return bundle;
    }

    public boolean isAssigned() {
      return assigned;
    }
  }
}

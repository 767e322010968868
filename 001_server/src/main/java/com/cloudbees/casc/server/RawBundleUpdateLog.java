/*
 * Keeps a per-bundle history of raw CasC bundle copies and their structural validation results
 * under the Jenkins root directory, and serves that history back as Java objects or JSON. Each
 * addNewRecord call validates a bundle folder, or takes the validations given to it. When the
 * checksum matches the newest entry it stops; otherwise it writes a new dated entry holding a copy
 * of the bundle, its checksum, version, validation YAML and an instant. Removal happens in two
 * steps: deleteBundleRecords, the bundle listener and the missing-bundle scan write a .delete
 * marker holding epoch millis, and the daily cleanUp task removes marked folders once DELAY has
 * passed. RawBundleRecord and RawBundleFullRecord read entries back from disk, and
 * retrieveForBundlesMatching joins them with per-controller effective logs into one JSON document.
 */
package com.cloudbees.casc.server;

import com.cloudbees.casc.server.updatelog.BundleValidationLog;
import com.cloudbees.casc.server.updatelog.EffectiveBundleValidationLog;
import com.cloudbees.jenkins.cjp.installmanager.casc.BundleLogInstant;
import com.cloudbees.jenkins.cjp.installmanager.casc.validation.BundleValidator;
import com.cloudbees.jenkins.cjp.installmanager.casc.validation.Validation;
import com.cloudbees.opscenter.server.casc.Bundle;
import com.cloudbees.opscenter.server.casc.BundleManager;
import com.cloudbees.opscenter.server.casc.BundleStorage;
import com.cloudbees.opscenter.server.casc.config.remotes.BundleSyncHelper;
import com.cloudbees.opscenter.server.casc.exception.ValidationLogNotFoundException;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import hudson.Extension;
import hudson.init.InitMilestone;
import hudson.model.PeriodicWork;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jenkins.model.Jenkins;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.representer.Representer;

/**
 * addNewRecord and cleanUp are synchronized on the instance, and get() lazily creates one shared
 * instance that set() can replace.
 */
public class RawBundleUpdateLog {
  private static final Logger LOGGER =  Logger.getLogger(RawBundleUpdateLog.class.getName());
  private static final DateTimeFormatter HISTORIC_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");
  /**
   * Created on first get(); set() may replace it, including with null, after which the next get()
   * builds a fresh one.
   */
  private static RawBundleUpdateLog INSTANCE = null;
  public static final String JSON_ROOT_KEY = "validation-log";

  @SuppressFBWarnings("MS_SHOULD_BE_FINAL")
  public static long DELAY = Duration.ofDays(1).toMillis();

  /**
   * Bound used by cleanOldRecords, which keeps the 128 greatest-named entries of a bundle and
   * passes the rest to deleteDirectory.
   */
  public static final int MAX_BUNDLE_RECORDS = 128;
  /**
   * Folder under the Jenkins root directory holding one subfolder per bundle, each holding dated
   * entry folders.
   */
  public static final String CASC_RAW_BUNDLE_RECORDS_DIR = "cb-casc-bundles-store-log";
  public static final String INVALID_MARKER_FILE = ".invalid";
  /**
   * The .delete marker sits in a bundle folder, not in an entry folder; its text is the epoch
   * millis of marking.
   */
  public static final String DELETE_MARKER_FILE = ".delete";
  public static final String VERSION_FILE = "version.txt";
  public static final String CHECKSUM_FILE = "checksum.txt";
  public static final String VALIDATIONS_FILE = "structural-validations.yaml";

  private RawBundleUpdateLog() {

  }

  public synchronized static RawBundleUpdateLog get() {
    if (INSTANCE == null) {
      INSTANCE = new RawBundleUpdateLog();
    }
    return INSTANCE;
  }

  public synchronized static void set(RawBundleUpdateLog rawBundleUpdateLog) {
    INSTANCE = rawBundleUpdateLog;
  }

  /**
   * Jenkins.get() throws IllegalStateException when no Jenkins instance is running, so every path
   * lookup here needs a started instance.
   */
  public static Path getCasCRawBundleRecordsFolder() {
    return Jenkins.get().getRootDir().toPath().resolve(CASC_RAW_BUNDLE_RECORDS_DIR);
  }

  private String getBundleNameFromBundleFolder(Path bundle) {
    return BundleId.of(bundle).getId();
  }

  private Path getCasCRawBundleRecordsBundleFolder(String bundle) {
    return getCasCRawBundleRecordsFolder().resolve(bundle);
  }

  private Path getCasCRawBundleRecordsBundleFolder(Path bundle) {
    return getCasCRawBundleRecordsBundleFolder(getBundleNameFromBundleFolder(bundle));
  }

  /**
   * Loads the bundle from disk, possibly as null, and validates it with BundleSyncHelper before
   * recording. Any exception from the recording step is logged as a warning and dropped, so
   * callers do not see that failure.
   */
  public synchronized void addNewRecord(Path bundleDir) {
    BundleValidator.ValidationResult validationResult = BundleSyncHelper.validate(bundleDir, RawBundleStorage.loadFromDiskNullable(bundleDir));

    try {
      addNewRecord(bundleDir, validationResult.getValidations());
    } catch (Exception e) {
      LOGGER.warning(() -> "The bundle " + bundleDir + " update record entry could not be added because of " + e.getMessage());
    }
  }

  public synchronized void addNewRecord(Path bundleDir, List<Validation> validations) throws IOException {
    LOGGER.fine(() -> "Adding new validation report for the raw bundle " + bundleDir);
    // newChecksum identifies the entry and drives de-duplication; version and checksum only feed
    // the readable text in version.txt.
    String newChecksum = BundleValidationLog.calculateChecksum(bundleDir);
    String version = BundleValidationLog.getBundleVersion(bundleDir);
    String checksum = BundleValidationLog.getBundleChecksum(bundleDir);

    Path base = getCasCRawBundleRecordsBundleFolder(bundleDir);

    RawBundleRecord lastBundleRecord = getLastBundleRecord(base);
    String latestChecksum = lastBundleRecord != null ? lastBundleRecord.getChecksum() : null;

    LOGGER.fine("New calculated checksum: " + newChecksum);
    LOGGER.fine("Latest recorded checksum: " + latestChecksum);

    // An unchanged checksum means no new entry is written, and the bundle's .delete marker is left
    // as it is because the method returns before removing it.
    if (Objects.equals(newChecksum, latestChecksum)) {
      return;
    }

    /* Let's clean, just in case */
    this.cleanOldRecords(base);
    // A new entry means the bundle is live again, so any pending .delete marker is dropped;
    // without this, a later cleanUp could remove the folder holding the entry just written.
    Path deleted = base.resolve(DELETE_MARKER_FILE);
    Files.deleteIfExists(deleted);

    if (!Files.exists(base)) {
      Files.createDirectories(base);
    }

    // Entry names are the yyyyMMdd date, an underscore and a five-digit counter from getNextToday;
    // a counter of 3 gives the suffix _00003. Because the width is fixed, names sort by date first
    // and then by counter, and the reverse sorts in this class take the greatest name as the
    // newest entry.
    String currentDate = LocalDate.now().format(HISTORIC_FORMATTER) + "_";
    long nextToday = BundleValidationLog.getNextToday(currentDate, base);
    Path entry = base.resolve(currentDate + String.format("%05d", nextToday));
    Path target = entry.resolve("raw");

    // Runs with the new checksum before this entry's files exist, so it only sees entries written
    // earlier.
    BundleValidationLog.removeSameChecksumRecords(base, newChecksum);

    // copyDirectory creates the raw folder and its parents, so the entry folder exists after this
    // step and the files below can be written into it.
    FileUtils.copyDirectory(bundleDir.toFile(), target.toFile());

    // Only ERROR-level validations create the .invalid marker; warnings and info messages do not.
    boolean invalid = validations.stream().anyMatch(v -> Validation.Level.ERROR.equals(v.getLevel()));

    if (invalid) {
      FileUtils.touch(entry.resolve(INVALID_MARKER_FILE).toFile());
    }

    FileUtils.write(entry.resolve(CHECKSUM_FILE).toFile(), newChecksum, StandardCharsets.UTF_8);

    // When version and checksum are equal the text is written once; otherwise both appear, so
    // version 7 with checksum ab12 gives 7 (checksum ab12).
    String version_ = version.equals(checksum) ? version : String.format("%s (checksum %s)", version, checksum);
    FileUtils.write(entry.resolve(VERSION_FILE).toFile(), version_, StandardCharsets.UTF_8);

    BundleValidationYaml validationYaml = BundleValidationYaml.fromValidations(validations);
    // toFile throws IllegalArgumentException if the file already exists. Write errors inside it
    // are only logged, so the entry can lack its YAML without this method failing.
    validationYaml.toFile(entry.resolve(VALIDATIONS_FILE));

    new BundleLogInstant(entry).write();
  }

  /**
   * Only marks the folder, which stays until cleanUp finds the marker older than DELAY. Unlike
   * markToBeDeleted, this overwrites an existing marker, so each call restarts the countdown.
   * Nothing happens when the bundle has no records folder.
   */
  public void deleteBundleRecords(Path bundleDir) {
    LOGGER.fine(() -> "Asking for validation records removal of the bundle " + bundleDir);
    Path base = getCasCRawBundleRecordsBundleFolder(bundleDir);

    if (Files.isDirectory(base)) {
      try {
        FileUtils.write(base.resolve(DELETE_MARKER_FILE).toFile(), Long.toString(System.currentTimeMillis()), StandardCharsets.UTF_8);
      } catch (IOException e) {
        LOGGER.warning(() -> "The bundle " + bundleDir + " cannot be marked to be deleted because of " + e.getMessage());
      }
    }
  }

  /* A lot of I/O stuff here, but expecting a reduced entries amount */
  private void cleanOldRecords(Path base) {
    // Lists every child, files included, greatest name first, and passes all but the first 128 to
    // deleteDirectory; 130 entries lose the two oldest. IOException is ignored, including a
    // missing base folder on a bundle's first record.
    try (Stream<Path> stream = Files.list(base)) {
      stream.sorted(Comparator.reverseOrder())
          .skip(MAX_BUNDLE_RECORDS)
          .forEach(BundleValidationLog::deleteDirectory);
    } catch (IOException e) {
    }
  }

  /**
   * Used by the missing-bundle scan with a top-level folder name from the records root.
   */
  private static void markToBeDeleted(String name) {
    markToBeDeleted(getCasCRawBundleRecordsFolder().resolve(name));
  }

  /**
   * Same marker format as deleteBundleRecords: epoch millis as text. Path arguments that are not
   * directories are ignored, and an existing marker keeps its time.
   */
  private static void markToBeDeleted(Path base) {
    if (Files.isDirectory(base) && !Files.exists(base.resolve(DELETE_MARKER_FILE))) {
      try {
        FileUtils.write(base.resolve(DELETE_MARKER_FILE).toFile(), Long.toString(System.currentTimeMillis()), StandardCharsets.UTF_8);
      } catch (IOException e) {
        LOGGER.warning(() -> "The bundle " + base.toFile().getName() + " cannot be marked to be deleted because of " + e.getMessage());
      }
    }
  }

  /**
   * Returns null when the bundle has no records folder, since fromDisk requires a directory.
   */
  public RawBundleFullRecord getBundleFullRecord(String name) {
    return RawBundleFullRecord.fromDisk(getCasCRawBundleRecordsBundleFolder(name));
  }

  @CheckForNull
  public RawBundleRecord getLastBundleRecord(String bundle) {
    Path base = getCasCRawBundleRecordsBundleFolder(bundle);
    return getLastBundleRecord(base);
  }

  @CheckForNull
  public RawBundleRecord getLastBundleRecord(Path base) {
    try (Stream<Path> stream = Files.list(base)) {
      Path record = stream
          .filter(Files::isDirectory)
          .sorted(Comparator.reverseOrder())
          .findFirst()
          .orElse(null);

      return RawBundleRecord.fromFolder(record);
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * No existence check is made: an unknown record yields a RawBundleRecord with null checksum,
   * version and validation rather than null.
   */
  public RawBundleRecord getBundleRecord(String bundle, String record) {
    Path base = getCasCRawBundleRecordsBundleFolder(bundle);
    return RawBundleRecord.fromFolder(base.resolve(record));
  }

  /**
   * Entries come newest first; a missing folder or a listing error gives an empty list.
   */
  public List<RawBundleRecord> getBundleRecords(String bundle) {
    Path base = getCasCRawBundleRecordsBundleFolder(bundle);

    if (!Files.isDirectory(base)) {
      return Collections.emptyList();
    }

    try (Stream<Path> stream = Files.list(base)) {
      return stream
          .filter(Files::isDirectory)
          .sorted(Comparator.reverseOrder())
          .map(RawBundleRecord::fromFolder)
          .collect(Collectors.toList());
    } catch (IOException e) {
      return Collections.emptyList();
    }
  }

  /**
   * Decides expiry from the millis stored in the marker. With DELAY at one day, a marker written
   * at time T expires once now exceeds T + 86,400,000. An unreadable marker is rewritten with the
   * current time, so its countdown restarts and the folder survives this run. Text that is not a
   * number makes Long.parseLong throw NumberFormatException.
   */
  private static boolean hasToBeDeleted(Path folder) {
    long now = System.currentTimeMillis();
    Path marker = folder.resolve(DELETE_MARKER_FILE);

    if (!Files.isRegularFile(marker)) {
      return false;
    }

    String content = readFileToString(marker.toFile());
    if (content == null) {
      try {
        Files.deleteIfExists(marker);
        FileUtils.write(marker.toFile(), Long.toString(System.currentTimeMillis()), StandardCharsets.UTF_8);
      } catch (IOException e) {
        LOGGER.log(Level.WARNING, null, e);
      }
      return false;
    }

    long expiration = Long.parseLong(content);

    return expiration + DELAY < now;
  }

  /**
   * Walks the whole records tree at every depth and deletes each directory whose .delete marker
   * has expired. It then marks bundle folders whose bundle is gone, so a later run can delete
   * them. The marking step runs even when the walk fails, and a bundle removed from storage needs
   * at least two runs to disappear.
   */
  public synchronized void cleanUp() {
    try (Stream<Path> stream = Files.walk(getCasCRawBundleRecordsFolder())) {
      stream
          .filter(Files::isDirectory)
          .filter(folder -> Files.isRegularFile(folder.resolve(DELETE_MARKER_FILE)))
          .filter(RawBundleUpdateLog::hasToBeDeleted)
          .forEach(BundleValidationLog::deleteDirectory);
    } catch (IOException e) {
      LOGGER.warning(() -> "The raw bundles validation records cleanup failed because of " + e.getMessage());
    }

    markToBeDeletedMissingBundles();
  }

  /**
   * Compares top-level directory names in bundle storage with those in the records root. If
   * storage cannot be listed, its set is empty and every records folder gets marked; if the
   * records root cannot be listed, nothing is marked. markToBeDeleted keeps existing markers, so
   * repeated runs do not push the expiry back.
   */
  private void markToBeDeletedMissingBundles() {
    Path bundlesStorage = BundleStorage.get().getRoot();
    Path bundlesRecords = RawBundleUpdateLog.getCasCRawBundleRecordsFolder();

    Set<String> bundleStorageNames = getBundlesName(bundlesStorage);
    Set<String> bundlesRecordsNames = getBundlesName(bundlesRecords);

    bundlesRecordsNames.stream()
        .filter(bundle -> (! bundleStorageNames.contains(bundle)))
        .forEach(RawBundleUpdateLog::markToBeDeleted);
  }

  private Set<String> getBundlesName(Path root) {
    try (Stream<Path> stream = Files.list(root)) {
      return stream
          .filter(Files::isDirectory)
          .map(Path::toFile)
          .map(File::getName)
          .collect(Collectors.toSet());
    } catch (IOException e) {
      LOGGER.warning("Returning no bundles names set because of " + e.getMessage());
      return Collections.emptySet();
    }
  }

  /**
   * Returns null instead of throwing, and callers treat null as missing content.
   */
  private static String readFileToString(File file) {
    try {
      return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    } catch (IOException e) {
      LOGGER.warning("File content " + file + " cannot be read because of " + e.getMessage());
      return null;
    }
  }

  // Auxiliary class used for the YAML data binding
  public static class BundleValidationYaml {
    private List<Validation.Serialized> validations = Collections.emptyList();

    public @NonNull List<Validation.Serialized> getValidations() {
      return validations;
    }

    /**
     * Wraps the given list in a read-only view without copying it, so later changes to the
     * caller's list show through. A null argument makes Collections.unmodifiableList throw
     * NullPointerException.
     */
    public void setValidations(@CheckForNull List<Validation.Serialized> validations) {
      this.validations = Collections.unmodifiableList(validations);
    }

    /**
     * Appends only items not already present by equals, checking against the growing list, so
     * duplicates within the argument are dropped too: [a, b] plus [b, c, c] gives [a, b, c]. The
     * result is a new read-only list, and a null argument is ignored.
     */
    public void addValidations(@CheckForNull List<Validation.Serialized> validations) {
      if (validations != null) {
        List<Validation.Serialized> current = new ArrayList<>(this.validations);
        validations.forEach(v -> {
          if (! current.contains(v)) {
            current.add(v);
          }
        });
        this.validations = Collections.unmodifiableList(current);
      }
    }

    public static @NonNull BundleValidationYaml fromValidations(@NonNull List<Validation> validations) {
      BundleValidationYaml new_ = new BundleValidationYaml();
      new_.setValidations(validations.stream().map(Validation::serialize).collect(Collectors.toList()));
      return new_;
    }

    /**
     * Builds its loader with RootLimitedConstructor for this class. On any failure it returns null
     * and logs the full input.
     */
    public static @CheckForNull BundleValidationYaml fromYaml(@NonNull String yaml) {
      try {
        Yaml y = YamlUtils.Builder.create()
            .setBaseConstructor(new RootLimitedConstructor(BundleValidationYaml.class))
            .build();

        return y.load(yaml);
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Cannot parse " + yaml, e);
        return null;
      }
    }

    /**
     * Returns null for a missing file or an IOException. Only IOException is caught, so SnakeYAML
     * parse errors, which are runtime exceptions, reach the caller.
     */
    public static @CheckForNull BundleValidationYaml fromFile(@NonNull Path path) {
      if (Files.exists(path)) {
        try (InputStream is = Files.newInputStream(path)) {
          Yaml yaml = YamlUtils.Builder.create()
              .setBaseConstructor(new RootLimitedConstructor(BundleValidationYaml.class))
              .build();

          return yaml.load(is);
        } catch (IOException e) {
          LOGGER.log(Level.SEVERE, "Cannot read file " + path, e);
        }
      }

      return null;
    }

    /**
     * Create-only write: an existing path is rejected with IllegalArgumentException before
     * anything is written.
     */
    public void toFile(@NonNull Path path) throws IllegalArgumentException {
      if (Files.exists(path)) {
        throw new IllegalArgumentException(path + " already exist.");
      }

      dump(path);
    }

    /**
     * Replacing write: a directory is rejected, while an existing file is deleted first and then
     * written again.
     */
    public void update(@NonNull Path path) throws IllegalArgumentException {
      if (Files.exists(path) && Files.isDirectory(path)) {
        throw new IllegalArgumentException(path + " already exist and it is a directory.");
      }

      try {
        Files.deleteIfExists(path);
        dump(path);
      } catch (IOException e) {
        LOGGER.log(Level.SEVERE, "Cannot update the file " + path, e);
      }
    }

    @SuppressFBWarnings(
        value = "DM_DEFAULT_ENCODING",
        justification = "FileWriter does not accept Charset prior to JDK 10")
    private void dump(@NonNull Path path) {
      try (FileWriter writer = new FileWriter(path.toFile(), false)) {
        DumperOptions yamlOptions = new DumperOptions();
        yamlOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        yamlOptions.setPrettyFlow(true);

        Yaml yaml = YamlUtils.Builder.create()
            .setDumperOptions(yamlOptions)
            .build();

        yaml.dump(this, writer);
      } catch (IOException e) {
        LOGGER.log(Level.SEVERE, "Cannot create file " + path, e);
      }
    }

    /**
     * Produces the same block layout as dump, but as a string, and returns null after logging on
     * any failure.
     */
    public @CheckForNull String asString() {
      try {
        DumperOptions yamlOptions = new DumperOptions();
        yamlOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        yamlOptions.setPrettyFlow(true);

        Yaml yaml = YamlUtils.Builder.create()
            .setBaseConstructor(new RootLimitedConstructor(BundleValidationYaml.class))
            .setRepresenter(new Representer(yamlOptions))
            .build();

        return yaml.dump(this);
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Cannot dump object", e);
        return null;
      }
    }

    @Override
    public int hashCode() {
      return Objects.hash(validations);
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      }

      if (! (obj instanceof BundleValidationYaml)) {
        return false;
      }

      BundleValidationYaml that = (BundleValidationYaml)obj;

      return Objects.equals(this.getValidations(), that.getValidations());
    }
  }


  /**
   * Jenkins runs this every day. With DELAY also at one day, a folder marked one hour after a run
   * is 23 hours old at the next run and survives; at the run after that it is 47 hours old and is
   * removed.
   */
  @Extension
  public static class RawBundlesRecordCleanUpTask extends PeriodicWork {
    private final RawBundleUpdateLog updater = new RawBundleUpdateLog();

    @Override public long getRecurrencePeriod() {
      return TimeUnit.DAYS.toMillis(1);
    }

    @Override protected void doRun() throws Exception {
      updater.cleanUp();
    }
  }

  /**
   * Reacts to bundle deletions by marking that bundle's records for delayed removal instead of
   * deleting them at once.
   */
  @Extension
  public static class BundleListenerImpl extends BundleListener {
    private static final Logger LOGGER = Logger.getLogger(BundleListenerImpl.class.getName());

    RawBundleUpdateLog updater = new RawBundleUpdateLog();

    @Override
    public void onDelete(String bundle) {
      // Resolves the bundle name under the records root before delegating, so the Path overload
      // receives a path inside the records folder.
      onDelete(RawBundleUpdateLog.getCasCRawBundleRecordsFolder().resolve(bundle));
    }

    @Override
    public void onDelete(Path bundle) {
      // Until Jenkins reaches InitMilestone.COMPLETED, deletions are ignored and no marker is
      // written for them.
      if (InitMilestone.COMPLETED.equals(
          Jenkins.get().getInitLevel())) {
        if (bundle == null) {
          LOGGER.log(Level.FINE, "Unexpected unknown bundle deleted. Doing nothing.");
        } else {
          updater.deleteBundleRecords(bundle);
        }
      }
    }
  }

  /**
   * Snapshot of one entry folder read by fromFolder; its fields are fixed at read time and do not
   * change when the files change later.
   */
  public static class RawBundleRecord {
    private final String checksum;
    private final String name;
    private final String version;
    private final Path record;
    private final BundleValidationYaml validation;
    private final BundleLogInstant instant;

    private RawBundleRecord(String checksum, String name, String version, Path record, BundleValidationYaml validation, BundleLogInstant instant) {
      this.checksum = checksum;
      this.name = name;
      this.version = version;
      this.record = record;
      this.validation = validation;
      this.instant = instant;
    }

    public String getChecksum() {
      return checksum;
    }

    public String getName() {
      return name;
    }

    public String getVersion() {
      return version;
    }

    public Path getRecord() {
      return record;
    }

    public BundleLogInstant getInstant() {
      return instant;
    }

    /**
     * The entry folder name, which is the form getBundleRecord expects as its record argument.
     */
    public String getFolder() {
      return record.toFile().getName();
    }

    public BundleValidationYaml getValidation() {
      return validation;
    }

    public int getErrors() {
      return getValidationsNumber(Validation.Level.ERROR);
    }

    public int getWarnings() {
      return getValidationsNumber(Validation.Level.WARNING);
    }

    public int getInfoMessages() {
      return getValidationsNumber(Validation.Level.INFO);
    }

    /**
     * Counts distinct matching validations by collecting them into a set, so two equal ERROR
     * entries count once. Returns 0 when no validation file was read or it is empty.
     */
    private int getValidationsNumber(Validation.Level level) {
      if (validation != null && (! validation.getValidations().isEmpty())) {
        return validation.getValidations().stream().filter(v -> level.equals(v.getLevel())).collect(Collectors.toSet()).size();
      }

      return 0;
    }

    /**
     * Returns null only for a null path. Missing or unreadable files leave checksum, version or
     * validation null rather than failing. The name is taken from the parent folder, which is the
     * bundle folder holding this entry.
     */
    public static RawBundleRecord fromFolder(Path record) {
      if (record == null) {
        return null;
      }

      Path validationFile = record.resolve(VALIDATIONS_FILE);
      Path checksumFile = record.resolve(CHECKSUM_FILE);
      Path versionFile = record.resolve(VERSION_FILE);

      BundleValidationYaml validation = null;
      String name = null;
      String checksum = null;
      String version = null;

      if (Files.isRegularFile(validationFile)) {
        validation = BundleValidationYaml.fromFile(validationFile);
      }

      if (Files.isRegularFile(checksumFile)) {
        checksum = readFileToString(checksumFile.toFile());
      }

      if (Files.isRegularFile(versionFile)) {
        version = readFileToString(versionFile.toFile());
      }

      BundleLogInstant instant = new BundleLogInstant(record);

      Path bundle = record.getParent();
      if (bundle != null) {
        name = bundle.toFile().getName();
      }

      return new RawBundleRecord(checksum, name, version, record, validation, instant);
    }

    /**
     * Records are equal when their checksums are equal, whatever their folder or date; this
     * matches how addNewRecord skips an unchanged checksum.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      RawBundleRecord that = (RawBundleRecord) o;
      return Objects.equals(getChecksum(), that.getChecksum());
    }

    @Override
    public int hashCode() {
      return Objects.hash(getChecksum());
    }

    /**
     * Error, warning and info counts appear only when a validation file was read. Messages appear
     * only when that file has entries, each deserialized and rendered with toString. The date
     * comes from the entry's BundleLogInstant.
     */
    public JSONObject asJSON() {
      JSONObject this_ = new JSONObject();

      this_.accumulate("version", version);

      if (validation != null) {
        this_.accumulate("errors", getErrors());
        this_.accumulate("warnings", getWarnings());
        this_.accumulate("info", getInfoMessages());
        if (! validation.getValidations().isEmpty()) {
          JSONArray messages = new JSONArray();
          messages.addAll(validation.getValidations().stream().map(m -> Validation.deserialize(m).toString()).collect(Collectors.toList()));
          this_.accumulate("messages", messages);
        }
      }

      this_.accumulate("folder", getFolder());
      if (instant != null) {
        this_.accumulate("date", instant.toString());
      }

      return this_;
    }
  }

  /**
   * All entries of one bundle plus its deletion state, optionally joined through setControllers
   * with per-controller effective logs.
   */
  public static class RawBundleFullRecord {
    private final List<RawBundleRecord> records;

    private final String name;
    private final Path bundle;
    private final boolean deleted;
    private final long expiration;

    /**
     * Stays null until set, which in this class happens only in mergeRawAndEffectiveLogs; while it
     * is null, asJSON leaves out the controllers key.
     */
    private List<EffectiveBundleValidationLog.EffectiveBundleFullRecord> controllers;

    private RawBundleFullRecord(String name, Path bundle, boolean deleted, long expiration, List<RawBundleRecord> records) {
      this.name = name;
      this.bundle = bundle;
      this.deleted= deleted;
      this.expiration = expiration;
      this.records = records;
    }

    public String getName() {
      return name;
    }

    public List<RawBundleRecord> getRecords() {
      return records;
    }

    public long getExpiration() {
      return expiration;
    }

    public Path getBundle() {
      return bundle;
    }

    public boolean isDeleted() {
      return deleted;
    }

    public boolean hasRecords() {
      return ((records != null) && (! records.isEmpty()));
    }

    public List<EffectiveBundleValidationLog.EffectiveBundleFullRecord> getControllers() {
      return controllers;
    }

    public void setControllers(List<EffectiveBundleValidationLog.EffectiveBundleFullRecord> controllers) {
      this.controllers = controllers;
    }

    /**
     * Returns null unless the path is a directory. deleted reflects a .delete marker, and
     * expiration holds the stored marking millis, or -1 when there is no marker or it cannot be
     * read. Non-numeric marker text makes Long.parseLong throw.
     */
    public static RawBundleFullRecord fromDisk(Path bundle) {
      if (bundle != null && Files.isDirectory(bundle)) {
        Path deletedFile = bundle.resolve(DELETE_MARKER_FILE);
        boolean deleted = false;
        long expiration = -1;

        // The name is the path relative to the records root with forward slashes, so a folder
        // team/web under the root gives team/web on any platform.
        String name = FilenameUtils.separatorsToUnix(getCasCRawBundleRecordsFolder().relativize(bundle).toString());
        LOGGER.fine("Bundle path: " + bundle);
        LOGGER.fine("Records folder: " + getCasCRawBundleRecordsFolder());
        LOGGER.fine("Relative: " + name);

        List<RawBundleRecord> recordsList;
        // Only subdirectories are read, so the .delete marker is never taken as an entry; entries
        // are ordered newest first.
        try (Stream<File> stream = Arrays.stream(bundle.toFile().listFiles(File::isDirectory))) {
          recordsList = stream
              .sorted(Comparator.reverseOrder())
              .map(File::toPath)
              .map(RawBundleRecord::fromFolder)
              .collect(Collectors.toList());
        }

        if (Files.isRegularFile(deletedFile)) {
          deleted = true;

          String content = readFileToString(deletedFile.toFile());

          if (content != null) {
            expiration = Long.parseLong(content);
          }
        }
        return new RawBundleFullRecord(name, bundle, deleted, expiration, recordsList);
      }
      return null;
    }

    /**
     * bundle-id is always present, while records and controllers appear only when their lists are
     * non-null.
     */
    public JSONObject asJSON() {
      JSONObject this_ = new JSONObject();

      this_.accumulate("bundle-id", name);

      if (records != null) {
        JSONArray records_ = new JSONArray();
        for (RawBundleRecord record: records) {
          records_.add(record.asJSON());
        }
        this_.accumulate("records", records_);
      }

      if (controllers != null) {
        JSONArray controllers_ = new JSONArray();
        for (EffectiveBundleValidationLog.EffectiveBundleFullRecord controller: controllers) {
          controllers_.add(controller.asJSON());
        }
        this_.accumulate("controllers", controllers_);
      }

      return this_;
    }

    /**
     * Throws ValidationLogNotFoundException when the records root is missing or empty, or when
     * none of the requested bundles has a records folder. A blank bundle argument means every
     * bundle known to BundleManager, sorted by name. A non-blank controller argument attaches the
     * matching controllers' effective logs before the JSON is built under the validation-log key.
     */
    public static @CheckForNull JSONObject retrieveForBundlesMatching(String bundle, String controller) throws Exception {
      Path cascRawBundleRecordsFolder = RawBundleUpdateLog.getCasCRawBundleRecordsFolder();
      if (!Files.exists(cascRawBundleRecordsFolder)) {
        throw new ValidationLogNotFoundException();
      }

      String[] dirContent = cascRawBundleRecordsFolder.toFile().list();
      if (dirContent == null || dirContent.length == 0) {
        throw new ValidationLogNotFoundException();
      }

      RawBundleUpdateLog validationLog = RawBundleUpdateLog.get();
      List<String> bundles = StringUtils.isNotBlank(bundle) ?
          Collections.singletonList(bundle) :
          new BundleManager().getAllBundles().stream().map(Bundle::getName).sorted().collect(Collectors.toList());

      // Bundles without a records folder are skipped rather than failing, so the result holds only
      // bundles that have been recorded.
      List<RawBundleFullRecord> records = new ArrayList<>();
      for (String bundleId : bundles) {
        RawBundleFullRecord fullRecord = validationLog.getBundleFullRecord(bundleId);
        if (fullRecord != null) {
          records.add(fullRecord);
        }
      }
      if (records.isEmpty()) {
        throw new ValidationLogNotFoundException();
      }
      if (StringUtils.isNotBlank(controller)) {

        List<EffectiveBundleValidationLog.EffectiveBundleFullRecord> effectiveLogs = EffectiveBundleValidationLog.EffectiveBundleFullRecord.retrieveEffectiveBundleFullRecordsForControllersMatching(controller);
        RawBundleFullRecord.mergeRawAndEffectiveLogs(records, effectiveLogs);
      }

      JSONArray logs = new JSONArray();
      for (RawBundleFullRecord record : records) {
        logs.add(record.asJSON());
      }
      return new JSONObject().accumulate(JSON_ROOT_KEY, logs);
    }

    /**
     * First mutates each controller record in place, keeping only entries where isAssigned is
     * true; this must come before matching so a controller is not linked to a bundle it has only
     * unassigned entries for. Each raw bundle then gets every controller with a remaining entry
     * naming it, so one controller can appear under several bundles. A controller with an assigned
     * entry for a and an unassigned one for b ends up under a only.
     */
    private static void mergeRawAndEffectiveLogs(final List<RawBundleFullRecord> rawLogsPerBundle,
                                                 final List<EffectiveBundleValidationLog.EffectiveBundleFullRecord> effectiveLogsPerController) {
      for (EffectiveBundleValidationLog.EffectiveBundleFullRecord effectiveLogPerController: effectiveLogsPerController) {
        List<EffectiveBundleValidationLog.EffectiveBundleRecord> records = effectiveLogPerController.getRecords();
        if (records != null) {
          effectiveLogPerController.setRecords(records
              .stream()
              .filter(EffectiveBundleValidationLog.EffectiveBundleRecord::isAssigned)
              .collect(Collectors.toList()));
        }
      }
      for (RawBundleFullRecord rawLogPerBundle: rawLogsPerBundle) {
        List<EffectiveBundleValidationLog.EffectiveBundleFullRecord> matchingBundles = effectiveLogsPerController
            .stream()
            .filter(effectiveLogPerController -> effectiveLogPerController.getRecords() != null && effectiveLogPerController.getRecords().stream().anyMatch(record -> rawLogPerBundle.name.equals(record.getBundle())))
            .collect(Collectors.toList());
        rawLogPerBundle.setControllers(matchingBundles);
      }
    }
  }
}

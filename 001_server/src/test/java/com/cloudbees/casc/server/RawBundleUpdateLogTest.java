/*
 * Exercises the raw bundle update log end to end on a temporary Jenkins root. Helpers write bundle
 * folders, record folders and effective-bundle logs directly onto disk under the same folder names
 * the store classes use. Each test then drives RawBundleUpdateLog through addNewRecord and its
 * readers, and checks the files and JSON left behind. Together the tests pin down entry numbering,
 * dropping by checksum, invalid markers, deletion marks, the daily clean-up and the YAML form of
 * validations.
 */
package com.cloudbees.casc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.casc.server.RawBundleUpdateLog.BundleValidationYaml;
import com.cloudbees.casc.server.RawBundleUpdateLog.RawBundleFullRecord;
import com.cloudbees.casc.server.RawBundleUpdateLog.RawBundleRecord;
import com.cloudbees.jenkins.cjp.installmanager.casc.validation.Validation;
import com.cloudbees.opscenter.server.casc.exception.ValidationLogNotFoundException;

import hudson.init.InitMilestone;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import jenkins.model.Jenkins;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RawBundleUpdateLogTest {

  @TempDir
  Path root;

  private Jenkins jenkins;

  /**
   * A new Jenkins on a fresh temporary folder before each test keeps records from one test out of
   * the next.
   */
  @BeforeEach
  void startJenkins() {
    jenkins = new Jenkins(root.toFile());
  }

  /**
   * Every bundle.yaml lists jenkins.yaml and plugins.yaml, but only the names passed in are
   * written, so leaving out plugins.yaml yields one ERROR. A null version omits the key, which
   * leads to the checksum fallback. Each file holds "<name> of <id>", so contents differ between
   * bundles.
   */
  private Path bundle(String id, String version, String... files) throws IOException {
    Path dir = root.resolve("cb-casc-bundles-store").resolve(id);
    Files.createDirectories(dir);
    Files.writeString(dir.resolve("bundle.yaml"), "id: " + id + "\n" + (version != null ? "version: " + version + "\n" : "") + "jcasc:\n  - jenkins.yaml\nplugins:\n  - plugins.yaml\n");
    for (String file : files) {
      Files.writeString(dir.resolve(file), file + " of " + id);
    }
    return dir;
  }

  /**
   * An id containing '/' gives nested record folders, for example
   * cb-casc-bundles-store-log/team/alpha.
   */
  private static Path records(Path root, String id) {
    return root.resolve("cb-casc-bundles-store-log").resolve(id);
  }

  private static String read(Path file) throws IOException {
    return Files.readString(file, StandardCharsets.UTF_8);
  }

  @Test
  void recordBundleUpdate() throws IOException {
    Path bundle = bundle("team/alpha", "3", "jenkins.yaml");
    RawBundleUpdateLog.get().addNewRecord(bundle);

    List<RawBundleRecord> records = RawBundleUpdateLog.get().getBundleRecords("team/alpha");
    assertEquals(1, records.size());
    Path entry = records.get(0).getRecord();
    // The first entry's name must be eight digits, an underscore and 00001.
    assertTrue(entry.getFileName().toString().matches("\\d{8}_00001"), entry::toString);
    assertTrue(Files.exists(entry.resolve(".invalid")), "plugins.yaml is missing");
    assertEquals("jenkins.yaml of team/alpha", read(entry.resolve("raw/jenkins.yaml")));
    // version.txt combines the declared version with the checksum stored beside it.
    assertEquals("3 (checksum " + read(entry.resolve("checksum.txt")) + ")", read(entry.resolve("version.txt")));

    // Recording an unchanged bundle adds no entry.
    RawBundleUpdateLog.get().addNewRecord(bundle);
    assertEquals(1, RawBundleUpdateLog.get().getBundleRecords("team/alpha").size(), "unchanged bundle");

    // Adding plugins.yaml completes the bundle and changes its checksum. The next entry is
    // therefore _00002, with no .invalid marker and zero errors.
    Files.writeString(bundle.resolve("plugins.yaml"), "plugins: []");
    RawBundleUpdateLog.get().addNewRecord(bundle);
    RawBundleRecord last = RawBundleUpdateLog.get().getLastBundleRecord("team/alpha");
    assertTrue(last.getFolder().endsWith("_00002"));
    assertFalse(Files.exists(last.getRecord().resolve(".invalid")));
    assertEquals(0, last.getErrors());

    // A folder with no bundle.yaml is still recorded, with exactly one error, the one
    // BundleSyncHelper reports when loaded is null.
    Path bare = Files.createDirectories(root.resolve("cb-casc-bundles-store").resolve("bare"));
    Files.writeString(bare.resolve("jenkins.yaml"), "jenkins: {}");
    RawBundleUpdateLog.get().addNewRecord(bare);
    assertEquals(1, RawBundleUpdateLog.get().getLastBundleRecord("bare").getErrors(), "no bundle.yaml");
  }

  @Test
  void unversionedBundleAndRevertedContent() throws IOException {
    Path bundle = bundle("beta", null, "jenkins.yaml", "plugins.yaml");
    RawBundleUpdateLog.get().addNewRecord(bundle);
    RawBundleRecord first = RawBundleUpdateLog.get().getLastBundleRecord("beta");
    // With no version key, the version falls back to the checksum, so the two are equal.
    assertEquals(first.getChecksum(), first.getVersion());

    // Changing jenkins.yaml and then restoring it makes the third entry's checksum match the first
    // one's. The new entry takes the number after the highest so far, 2, giving _00003, and the
    // older entry with the same checksum is dropped.
    Files.writeString(bundle.resolve("jenkins.yaml"), "changed");
    RawBundleUpdateLog.get().addNewRecord(bundle);
    Files.writeString(bundle.resolve("jenkins.yaml"), "jenkins.yaml of beta");
    RawBundleUpdateLog.get().addNewRecord(bundle);

    List<RawBundleRecord> records = RawBundleUpdateLog.get().getBundleRecords("beta");
    assertEquals(2, records.size(), "the older entry with the same checksum is dropped");
    assertEquals(first, records.get(0));
    // Index 0 is the newest entry, _00003; the test expects it to compare equal to the first
    // record, whose content it repeats.
    assertTrue(records.get(0).getFolder().endsWith("_00003"));
  }

  @Test
  void readRecordsAsJson() throws IOException {
    Path bundle = bundle("gamma", "1", "jenkins.yaml");
    RawBundleUpdateLog.get().addNewRecord(bundle);
    RawBundleRecord last = RawBundleUpdateLog.get().getLastBundleRecord("gamma");

    assertEquals(last, RawBundleUpdateLog.get().getBundleRecord("gamma", last.getFolder()));
    JSONObject json = RawBundleUpdateLog.get().getBundleFullRecord("gamma").asJSON();
    assertEquals("gamma", json.getString("bundle-id"));
    JSONObject record = json.getJSONArray("records").getJSONObject(0);
    assertEquals(last.getVersion(), record.getString("version"));
    // gamma lists plugins.yaml but lacks it, which gives one error, no warnings, and a first
    // message in Validation.toString form.
    assertEquals(1, record.getInt("errors"));
    assertEquals(0, record.getInt("warnings"));
    assertEquals(last.getFolder(), record.getString("folder"));
    assertTrue(record.getJSONArray("messages").getString(0).startsWith("ERROR - [plugins]"), record::toString);
    // The JSON date is the stored instant text, and it must not be empty, so instant.txt was
    // written.
    assertEquals(last.getInstant().toString(), record.getString("date"));
    assertFalse(record.getString("date").isEmpty());

    // Unknown ids give null and an empty list rather than an exception.
    assertNull(RawBundleUpdateLog.get().getLastBundleRecord("unknown"));
    assertTrue(RawBundleUpdateLog.get().getBundleRecords("unknown").isEmpty());
  }

  private void effectiveLog(String controller, String entry, String bundle, boolean assigned) throws IOException {
    Path dir = root.resolve("cb-casc-effective-bundles-store-log").resolve(controller).resolve(entry);
    Files.createDirectories(dir);
    // The trailing line end is the one EffectiveBundleRecord trims off.
    Files.writeString(dir.resolve("bundle.txt"), bundle + "\n");
    if (assigned) {
      Files.createFile(dir.resolve(".assigned"));
    }
  }

  @Test
  void queryTheValidationLog() throws Exception {
    // With nothing recorded, even an empty query throws. After recording, an unknown id still
    // throws.
    assertThrows(ValidationLogNotFoundException.class, () -> RawBundleFullRecord.retrieveForBundlesMatching("", null));
    RawBundleUpdateLog.get().addNewRecord(bundle("team/alpha", "1", "jenkins.yaml", "plugins.yaml"));
    RawBundleUpdateLog.get().addNewRecord(bundle("beta", "1", "jenkins.yaml", "plugins.yaml"));
    assertThrows(ValidationLogNotFoundException.class, () -> RawBundleFullRecord.retrieveForBundlesMatching("unknown", null));

    // A blank query returns every bundle ordered by id, "beta" before "team/alpha". Without a
    // controller, no "controllers" key is written.
    JSONArray all = RawBundleFullRecord.retrieveForBundlesMatching(" ", null).getJSONArray("validation-log");
    assertEquals(2, all.size());
    assertEquals("beta", all.getJSONObject(0).getString("bundle-id"));
    assertEquals("team/alpha", all.getJSONObject(1).getString("bundle-id"));
    assertFalse(all.getJSONObject(0).has("controllers"));

    // c1 has one unassigned entry for team/alpha and one assigned entry for beta. beta therefore
    // gets one controller with one record, and team/alpha gets an empty controllers array.
    effectiveLog("c1", "20240101_00001", "team/alpha", false);
    effectiveLog("c1", "20240102_00001", "beta", true);
    JSONObject beta = RawBundleFullRecord.retrieveForBundlesMatching("beta", "c1").getJSONArray("validation-log").getJSONObject(0);
    JSONObject controller = beta.getJSONArray("controllers").getJSONObject(0);
    assertEquals("c1", controller.getString("name"));
    assertEquals(1, controller.getJSONArray("records").size(), "only the assigned records");
    JSONObject alpha = RawBundleFullRecord.retrieveForBundlesMatching("team/alpha", "c1").getJSONArray("validation-log").getJSONObject(0);
    assertTrue(alpha.getJSONArray("controllers").isEmpty());
  }

  @Test
  void deletedBundleRecordsAreMarkedAfterStartUp() throws IOException {
    RawBundleUpdateLog.get().addNewRecord(bundle("team/alpha", "1", "jenkins.yaml"));
    RawBundleUpdateLog.BundleListenerImpl listener = new RawBundleUpdateLog.BundleListenerImpl();
    Path marker = records(root, "team/alpha").resolve(".delete");

    // Before Jenkins reaches COMPLETED, onDelete leaves no mark.
    listener.onDelete("team/alpha");
    assertFalse(Files.exists(marker), "still starting");

    jenkins.setInitLevel(InitMilestone.COMPLETED);
    listener.onDelete("team/alpha");
    assertTrue(Files.exists(marker));
    assertTrue(RawBundleUpdateLog.get().getBundleFullRecord("team/alpha").isDeleted());

    // Recording the bundle again removes its deletion mark.
    RawBundleUpdateLog.get().addNewRecord(bundle("team/alpha", "2", "jenkins.yaml"));
    assertFalse(Files.exists(marker), "recorded again");
  }

  @Test
  void dailyCleanUp() throws Exception {
    RawBundleUpdateLog.get().addNewRecord(bundle("kept", "1", "jenkins.yaml"));
    RawBundleUpdateLog.get().addNewRecord(bundle("gone", "1", "jenkins.yaml"));
    RawBundleUpdateLog.get().addNewRecord(bundle("expired", "1", "jenkins.yaml"));
    for (String id : new String[] {"gone", "expired"}) {
      // Reverse path order deletes files before the folders that hold them, so each folder is
      // empty when it is removed.
      Files.walk(root.resolve("cb-casc-bundles-store").resolve(id)).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
    long twoDaysAgo = System.currentTimeMillis() - Duration.ofDays(2).toMillis();
    // The mark holds epoch milliseconds; this one is two days old.
    Files.writeString(records(root, "expired").resolve(".delete"), Long.toString(twoDaysAgo));

    RawBundleUpdateLog.RawBundlesRecordCleanUpTask task = new RawBundleUpdateLog.RawBundlesRecordCleanUpTask();
    // The task recurs every 86,400,000 ms, one day.
    assertEquals(Duration.ofDays(1).toMillis(), task.getRecurrencePeriod());
    task.run();

    // After one run, the record folder marked over a day ago is gone. The bundle deleted from
    // storage is newly marked, and the bundle still present stays unmarked.
    assertFalse(Files.exists(records(root, "expired")), "marked over a day ago");
    assertTrue(Files.exists(records(root, "gone").resolve(".delete")), "its bundle is gone");
    assertFalse(Files.exists(records(root, "kept").resolve(".delete")));

    // With the mark moved to twelve hours ago, a second run keeps the folder and does not rewrite
    // the mark, so an existing mark is never renewed.
    String halfADayAgo = Long.toString(System.currentTimeMillis() - Duration.ofHours(12).toMillis());
    Files.writeString(records(root, "gone").resolve(".delete"), halfADayAgo);
    task.run();
    assertTrue(Files.exists(records(root, "gone")), "not yet a day");
    assertEquals(halfADayAgo, read(records(root, "gone").resolve(".delete")), "the first mark stands");
  }

  @Test
  void validationsAsYaml() throws IOException {
    // The colon in "broken: yes" checks that messages survive YAML quoting.
    BundleValidationYaml yaml = BundleValidationYaml.fromValidations(List.of(
        new Validation(Validation.Level.ERROR, "broken: yes"), new Validation(Validation.Level.INFO, "fine")));
    Path file = root.resolve("validations.yaml");

    yaml.toFile(file);
    assertEquals(yaml, BundleValidationYaml.fromFile(file));
    // toFile refuses a file that already exists, while update rewrites it.
    assertThrows(IllegalArgumentException.class, () -> yaml.toFile(file));

    // "fine" at INFO is already present, so only WARNING "old" is added: 2 + 1 = 3.
    yaml.addValidations(List.of(new Validation(Validation.Level.INFO, "fine").serialize(), new Validation(Validation.Level.WARNING, "old").serialize()));
    assertEquals(3, yaml.getValidations().size(), "merged without duplicates");
    yaml.update(file);
    assertEquals(yaml, BundleValidationYaml.fromFile(file));
    assertEquals(yaml, BundleValidationYaml.fromYaml(yaml.asString()));

    // A document tagged with any class other than the bean's loads as null instead of building
    // that object.
    assertNull(BundleValidationYaml.fromYaml("!!java.io.File [/etc/passwd]"), "other global tags are refused");
  }
}

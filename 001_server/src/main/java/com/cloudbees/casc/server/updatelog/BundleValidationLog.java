/*
 * Works on the folders of the bundle update logs: it hashes a bundle folder into a checksum, reads
 * the bundle's version and falls back to that checksum, numbers new entries, and deletes entries
 * with a given checksum. The methods share no state. Each one reads the file system anew on every
 * call and works only on the paths it is given.
 */
package com.cloudbees.casc.server.updatelog;

import com.cloudbees.casc.server.RawBundleStorage;
import com.cloudbees.casc.server.RawBundleUpdateLog;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Helpers of the bundle update logs: a bundle's checksum and version, and the entries of its
 * records folder.
 */
public final class BundleValidationLog {
  private static final Logger LOGGER = Logger.getLogger(BundleValidationLog.class.getName());

  private BundleValidationLog() {
  }

  /**
   * A SHA-256 hash of the bundle's file names, relative to its folder, and contents: the same files
   * give the same checksum.
   */
  public static @NonNull String calculateChecksum(@NonNull Path bundleDir) throws IOException {
    MessageDigest digest;
    try {
      // Every Java platform must provide SHA-256, so the catch only turns an impossible checked
      // exception into an unchecked one.
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }

    List<String> files;
    // The walk includes bundleDir and any nested folders. Only regular files at any depth are
    // kept, and sorting their names makes the hash independent of listing order.
    try (Stream<Path> stream = Files.walk(bundleDir)) {
      files = stream
          .filter(Files::isRegularFile)
          .map(file -> FilenameUtils.separatorsToUnix(bundleDir.relativize(file).toString()))
          .sorted()
          .collect(Collectors.toList());
    }
    for (String file : files) {
      // The zero byte after each name and after each content keeps the fields apart. For example,
      // file "ab" holding "c" and file "a" holding "bc" feed different bytes and so give different
      // hashes.
      digest.update(file.getBytes(StandardCharsets.UTF_8));
      digest.update((byte) 0);
      digest.update(Files.readAllBytes(bundleDir.resolve(file)));
      digest.update((byte) 0);
    }
    // The result is 64 lowercase hex characters.
    return HexFormat.of().formatHex(digest.digest());
  }

  public static @NonNull String getBundleChecksum(@NonNull Path bundleDir) throws IOException {
    return calculateChecksum(bundleDir);
  }

  /**
   * The version that bundle.yaml gives, or the checksum when it gives none.
   */
  public static @NonNull String getBundleVersion(@NonNull Path bundleDir) throws IOException {
    Map<String, Object> bundle = RawBundleStorage.loadFromDiskNullable(bundleDir);
    // The value is whatever YAML made of it: "version: 3" gives 3 and is written as "3". A missing
    // or unreadable bundle.yaml, or a missing version key, leads to the checksum.
    Object version = bundle != null ? bundle.get("version") : null;
    return version != null ? version.toString() : getBundleChecksum(bundleDir);
  }

  /**
   * The next free number among the entries named prefix followed by a number: one more than the
   * highest, or 1 when there is none.
   */
  public static long getNextToday(@NonNull String prefix, @NonNull Path base) throws IOException {
    // Example: with prefix "p_" and entries "p_00001", "p_00007" and "p_x", the suffixes 1 and 7
    // count and "x" is skipped, so the result is 8. A base folder that does not exist makes
    // Files.list throw. A numeric suffix too long for a long makes parseLong throw.
    try (Stream<Path> stream = Files.list(base)) {
      return stream
          .map(entry -> entry.getFileName().toString())
          .filter(name -> name.startsWith(prefix))
          .map(name -> name.substring(prefix.length()))
          .filter(StringUtils::isNumeric)
          .mapToLong(Long::parseLong)
          .max()
          .orElse(0) + 1;
    }
  }

  /**
   * Deletes the entries whose stored checksum is the given one.
   */
  public static void removeSameChecksumRecords(@NonNull Path base, @NonNull String checksum) throws IOException {
    List<Path> same;
    try (Stream<Path> stream = Files.list(base)) {
      // Entries without a checksum file are skipped. An unreadable one gives null and never
      // matches. The comparison is exact, with no trimming.
      same = stream
          .filter(entry -> Files.isRegularFile(entry.resolve(RawBundleUpdateLog.CHECKSUM_FILE)))
          .filter(entry -> checksum.equals(readChecksum(entry)))
          .collect(Collectors.toList());
    }
    // Deleting only after the listing stream is closed keeps the folder from changing while it is
    // being listed. A failed deletion is logged, and the others still go ahead.
    same.forEach(BundleValidationLog::deleteDirectory);
  }

  private static String readChecksum(Path entry) {
    try {
      return FileUtils.readFileToString(entry.resolve(RawBundleUpdateLog.CHECKSUM_FILE).toFile(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Deletes a folder with all it holds, or a file. Failures are logged, never thrown.
   */
  public static void deleteDirectory(@NonNull Path path) {
    try {
      // forceDelete also fails on a path that does not exist, so that case is logged as a warning
      // too.
      FileUtils.forceDelete(path.toFile());
    } catch (IOException e) {
      LOGGER.log(Level.WARNING, "Cannot delete " + path, e);
    }
  }
}

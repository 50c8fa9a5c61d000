package io.proton.common.object;

import io.proton.common.object.request.CopyRequest;
import io.proton.shaded.com.google.common.collect.ImmutableList;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for one bucket of object storage (the real service can't be had here). Objects are
 * the files under the bucket's folder; each object's storage class (STANDARD until changed) and
 * restore state are kept in a properties file per key under a folder beside the store, so they
 * last between runs and are never listed as objects.
 */
public class ObjectStorage implements Closeable {
  private static final String STANDARD = "STANDARD";
  private static final List<String> TIERS = ImmutableList.of("Standard", "Expedited", "Bulk");

  private final Path bucketDir;
  private final Path attrDir;

  ObjectStorage(Path bucketDir, Path attrDir) {
    this.bucketDir = bucketDir;
    this.attrDir = attrDir;
  }

  /**
   * Every object whose key starts with the prefix, in key order; with a delimiter, only those
   * with no delimiter after the prefix.
   */
  public Iterable<ObjectInfo> listAll(String prefix, String delimiter) throws IOException {
    Path start = bucketDir.resolve(prefix.substring(0, prefix.lastIndexOf('/') + 1));
    if (!Files.isDirectory(start)) {
      return ImmutableList.of();
    }
    try (Stream<Path> files = Files.walk(start)) {
      return files.filter(Files::isRegularFile)
          .map(p -> bucketDir.relativize(p).toString().replace('\\', '/'))
          .filter(key -> key.startsWith(prefix))
          .filter(key -> delimiter == null || !key.substring(prefix.length()).contains(delimiter))
          .sorted()
          .map(ObjectInfo::new)
          .collect(Collectors.toList());
    }
  }

  /**
   * Copies src to dst and gives dst the storage class; copied onto itself an object keeps its
   * content.
   */
  public void copy(CopyRequest request) throws IOException {
    Path src = existingObject(request.src());
    Path dst = bucketDir.resolve(request.dst());
    if (!src.equals(dst)) {
      Files.createDirectories(dst.getParent());
      Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
    }
    Properties attrs = new Properties();
    attrs.setProperty("storageClass", request.dstStorageClass());
    writeAttrs(request.dst(), attrs);
  }

  /**
   * Records a restored copy of an archived object for the given days at the given tier.
   */
  public void restore(String key, int days, String tier) throws IOException {
    existingObject(key);
    Properties attrs = readAttrs(key);
    String storageClass = attrs.getProperty("storageClass", STANDARD);
    if (!storageClass.contains("ARCHIVE")) {
      throw new IOException(String.format(
          "Object %s is in storage class %s; only an archived object can be restored.", key, storageClass));
    }
    if (!TIERS.contains(tier)) {
      throw new IOException(String.format(
          "Invalid restore tier %s; valid tiers are %s.", tier, String.join(" or ", TIERS)));
    }
    attrs.setProperty("restoreDays", String.valueOf(days));
    attrs.setProperty("restoreTier", tier);
    attrs.setProperty("restoreExpiry", Instant.now().plus(days, ChronoUnit.DAYS).toString());
    writeAttrs(key, attrs);
  }

  private Path existingObject(String key) throws FileNotFoundException {
    Path file = bucketDir.resolve(key);
    if (!Files.isRegularFile(file)) {
      throw new FileNotFoundException(String.format("Object %s does not exist.", key));
    }
    return file;
  }

  private Path attrFile(String key) {
    return attrDir.resolve(URLEncoder.encode(key, StandardCharsets.UTF_8));
  }

  private Properties readAttrs(String key) throws IOException {
    Properties attrs = new Properties();
    Path file = attrFile(key);
    if (Files.exists(file)) {
      try (Reader reader = Files.newBufferedReader(file)) {
        attrs.load(reader);
      }
    }
    return attrs;
  }

  private void writeAttrs(String key, Properties attrs) throws IOException {
    Files.createDirectories(attrDir);
    try (Writer writer = Files.newBufferedWriter(attrFile(key))) {
      attrs.store(writer, key);
    }
  }

  @Override
  public void close() {
  }
}

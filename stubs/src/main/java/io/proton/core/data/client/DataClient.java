package io.proton.core.data.client;

import io.proton.cache.CacheStat;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.object.ObjectUtils;
import io.proton.common.util.Endpoint;
import io.proton.common.util.Range;
import io.proton.common.util.RangeUtils;
import io.proton.core.conf.ConfUtils;
import io.proton.shaded.com.google.common.hash.Hashing;
import io.proton.shaded.com.google.common.io.BaseEncoding;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the client of one data server (the real server can't be had here). The data server
 * is a folder under the "data" folder of the stand-in state folder, one per endpoint: each cached
 * block is a file of its bytes at their place in the block and a file of its cached ranges, and
 * stats.properties counts the bytes written to and read from the cache.
 */
public class DataClient {
  private static final String RANGES = ".ranges";

  private final Endpoint endpoint;
  private final Conf conf;
  private final Path dir;
  private final Path statsFile;

  public DataClient(Conf conf, Endpoint endpoint) {
    this.conf = conf;
    this.endpoint = endpoint;
    this.dir = ConfUtils.stateDir(conf, "data").resolve(endpoint.host() + "_" + endpoint.port());
    this.statsFile = dir.resolve("stats.properties");
  }

  public Endpoint endpoint() {
    return endpoint;
  }

  /**
   * Reads the range of the block that is not cached yet from backend storage and keeps it; it is
   * done when the call returns.
   */
  public synchronized void asyncCacheBlock(String src, byte[] fileChecksum, long offset, long numBytes,
                                           Range range) throws IOException {
    Path blockFile = blockFile(src, fileChecksum, offset, numBytes);
    List<Range> cached = readRanges(blockFile);
    long end = Math.min(range.end(), numBytes);
    List<Range> fetched = new ArrayList<>();
    long hit = 0;
    long cursor = range.off();
    try (FileChannel in = FileChannel.open(ObjectUtils.localPath(conf, URI.create(src)));
         FileChannel out = FileChannel.open(blockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
      for (Range c : cached) {
        if (c.end() <= cursor || c.off() >= end) {
          continue;
        }
        if (c.off() > cursor) {
          fetched.add(fetch(in, out, offset, cursor, c.off()));
        }
        hit += Math.min(c.end(), end) - Math.max(c.off(), cursor);
        cursor = c.end();
      }
      if (cursor < end) {
        fetched.add(fetch(in, out, offset, cursor, end));
      }
    }
    cached.addAll(fetched);
    writeRanges(blockFile, RangeUtils.merge(cached));
    Properties stats = readStats();
    add(stats, "readBytes", hit);
    add(stats, "writeBytes", fetched.stream().mapToLong(Range::len).sum());
    writeStats(stats);
  }

  /**
   * Copies the bytes [from, to) of the block at blockOffset in the object into the block file.
   */
  private static Range fetch(FileChannel in, FileChannel out, long blockOffset, long from, long to)
      throws IOException {
    long done = 0;
    out.position(from);
    while (done < to - from) {
      long n = in.transferTo(blockOffset + from + done, to - from - done, out);
      if (n <= 0) {
        break;
      }
      done += n;
    }
    return Range.of(from, done);
  }

  /**
   * The cached ranges of the block, relative to its start.
   */
  public synchronized List<Range> cachedRanges(String src, byte[] fileChecksum, long offset, long numBytes)
      throws IOException {
    return readRanges(blockFile(src, fileChecksum, offset, numBytes));
  }

  public synchronized void evictBlock(String src, byte[] fileChecksum, long offset, long numBytes)
      throws IOException {
    Path blockFile = blockFile(src, fileChecksum, offset, numBytes);
    Files.deleteIfExists(blockFile);
    Files.deleteIfExists(rangesFile(blockFile));
    // Rewritten unchanged so that lastTickTimeMills() moves with the eviction.
    writeStats(readStats());
  }

  public synchronized CacheStat cacheStat() throws IOException {
    long used = 0;
    long entries = 0;
    if (Files.isDirectory(dir)) {
      List<Path> rangeFiles;
      try (Stream<Path> files = Files.list(dir)) {
        rangeFiles = files.filter(p -> p.toString().endsWith(RANGES)).collect(Collectors.toList());
      }
      for (Path rangeFile : rangeFiles) {
        entries++;
        used += parseRanges(rangeFile).stream().mapToLong(Range::len).sum();
      }
    }
    Properties stats = readStats();
    return new CacheStat(conf.get(ConfKeys.DATA_SERVER_CACHE_CAPACITY), used, entries,
        Long.parseLong(stats.getProperty("writeBytes", "0")),
        Long.parseLong(stats.getProperty("readBytes", "0")));
  }

  /**
   * When this data server's cache last changed, 0 if it never did.
   */
  public long lastTickTimeMills() throws IOException {
    return Files.exists(statsFile) ? Files.getLastModifiedTime(statsFile).toMillis() : 0;
  }

  private Path blockFile(String src, byte[] fileChecksum, long offset, long numBytes) throws IOException {
    Files.createDirectories(dir);
    String key = String.format("%s|%s|%d|%d", src,
        fileChecksum == null ? "" : BaseEncoding.base16().encode(fileChecksum), offset, numBytes);
    return dir.resolve(Hashing.sha256().hashString(key, StandardCharsets.UTF_8).toString() + ".block");
  }

  private static Path rangesFile(Path blockFile) {
    return blockFile.resolveSibling(blockFile.getFileName() + RANGES);
  }

  private static List<Range> readRanges(Path blockFile) throws IOException {
    Path rangesFile = rangesFile(blockFile);
    return Files.exists(rangesFile) ? parseRanges(rangesFile) : new ArrayList<>();
  }

  private static List<Range> parseRanges(Path rangesFile) throws IOException {
    List<Range> ranges = new ArrayList<>();
    for (String line : Files.readAllLines(rangesFile)) {
      String[] parts = line.trim().split(" ");
      try {
        ranges.add(Range.of(Long.parseLong(parts[0]), Long.parseLong(parts[1])));
      } catch (RuntimeException e) {
        throw new IOException("Bad cached range '" + line + "' in " + rangesFile, e);
      }
    }
    return ranges;
  }

  private static void writeRanges(Path blockFile, List<Range> ranges) throws IOException {
    Files.write(rangesFile(blockFile),
        ranges.stream().map(r -> r.off() + " " + r.len()).collect(Collectors.toList()));
  }

  private Properties readStats() throws IOException {
    Properties stats = new Properties();
    if (Files.exists(statsFile)) {
      try (Reader reader = Files.newBufferedReader(statsFile)) {
        stats.load(reader);
      }
    }
    return stats;
  }

  private static void add(Properties stats, String key, long delta) {
    stats.setProperty(key, String.valueOf(Long.parseLong(stats.getProperty(key, "0")) + delta));
  }

  private void writeStats(Properties stats) throws IOException {
    Files.createDirectories(dir);
    try (Writer writer = Files.newBufferedWriter(statsFile)) {
      stats.store(writer, endpoint.toString());
    }
  }
}

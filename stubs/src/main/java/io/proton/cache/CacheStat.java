package io.proton.cache;

/**
 * Stand-in for the product's cache statistics (the real ones can't be had here). Bytes asked for
 * that were cached already count as read from the cache, bytes fetched count as written to it;
 * the hit rate is the read share of the two, 0 when nothing was counted.
 */
public class CacheStat {
  private final long totalBytes;
  private final long usedBytes;
  private final long cacheEntries;
  private final long writeBytes;
  private final long readBytes;
  private final double cacheHitRate;

  public CacheStat(long totalBytes, long usedBytes, long cacheEntries, long writeBytes, long readBytes) {
    this.totalBytes = totalBytes;
    this.usedBytes = usedBytes;
    this.cacheEntries = cacheEntries;
    this.writeBytes = writeBytes;
    this.readBytes = readBytes;
    this.cacheHitRate = hitRate(readBytes, writeBytes);
  }

  public static double hitRate(long readBytes, long writeBytes) {
    return readBytes + writeBytes == 0 ? 0 : (double) readBytes / (readBytes + writeBytes);
  }

  public long totalBytes() {
    return totalBytes;
  }

  public long usedBytes() {
    return usedBytes;
  }

  public long cacheEntries() {
    return cacheEntries;
  }

  public long writeBytes() {
    return writeBytes;
  }

  public long readBytes() {
    return readBytes;
  }

  public double cacheHitRate() {
    return cacheHitRate;
  }
}

package io.proton.core.statistic;

import io.proton.cache.CacheStat;
import io.proton.shaded.com.google.common.base.Joiner;

import java.util.List;

/**
 * Stand-in for the product's cluster-wide view (the real one can't be had here): the meta server
 * addresses and the totals over the data servers.
 */
public class MetaServerView {
  private final String serverAddress;
  private long totalBytes;
  private long cacheBytes;
  private long cacheBlocks;
  private long writeBytes;
  private long readBytes;
  private final double cacheHitRatio;

  public MetaServerView(List<String> addresses, List<DataServerView> views) {
    this.serverAddress = Joiner.on(",").join(addresses);
    for (DataServerView view : views) {
      CacheStat stat = view.cacheStat();
      totalBytes += stat.totalBytes();
      cacheBytes += stat.usedBytes();
      cacheBlocks += stat.cacheEntries();
      writeBytes += stat.writeBytes();
      readBytes += stat.readBytes();
    }
    this.cacheHitRatio = CacheStat.hitRate(readBytes, writeBytes);
  }

  public String serverAddress() {
    return serverAddress;
  }

  public long totalBytes() {
    return totalBytes;
  }

  public long cacheBytes() {
    return cacheBytes;
  }

  public long cacheBlocks() {
    return cacheBlocks;
  }

  public double cacheHitRatio() {
    return cacheHitRatio;
  }

  public long writeBytes() {
    return writeBytes;
  }

  public long readBytes() {
    return readBytes;
  }
}

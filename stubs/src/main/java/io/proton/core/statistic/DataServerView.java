package io.proton.core.statistic;

import io.proton.cache.CacheStat;
import io.proton.common.util.Endpoint;

/**
 * Stand-in for the product's view of one data server (the real one can't be had here).
 */
public class DataServerView {
  private final Endpoint endpoint;
  private final String state;
  private final CacheStat cacheStat;
  private final long lastTickTimeMills;

  public DataServerView(Endpoint endpoint, String state, CacheStat cacheStat, long lastTickTimeMills) {
    this.endpoint = endpoint;
    this.state = state;
    this.cacheStat = cacheStat;
    this.lastTickTimeMills = lastTickTimeMills;
  }

  public Endpoint endpoint() {
    return endpoint;
  }

  public String state() {
    return state;
  }

  public CacheStat cacheStat() {
    return cacheStat;
  }

  public long lastTickTimeMills() {
    return lastTickTimeMills;
  }
}

package io.proton.core.bfs;

import io.proton.common.conf.Conf;
import io.proton.common.util.CommonUtils;

import java.io.Closeable;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the product's backend file system pool (the real one can't be had here): one
 * BackendFS per scheme and bucket.
 */
public class BackendFSPool implements Closeable {
  private final Conf conf;
  private final Map<String, BackendFS> pool = new ConcurrentHashMap<>();

  public BackendFSPool(Conf conf) {
    this.conf = conf;
  }

  public BackendFS getOrCreate(URI uri) {
    return pool.computeIfAbsent(uri.getScheme() + "://" + uri.getAuthority(), k -> new BackendFS(conf));
  }

  @Override
  public void close() {
    pool.values().forEach(fs -> CommonUtils.runQuietly(fs::close));
    pool.clear();
  }
}

package io.proton.core.meta.client;

import io.proton.common.conf.Conf;
import io.proton.core.bfs.BackendFS;

/**
 * Stand-in for the product's meta client factory (the real meta server can't be had here): every
 * client is a LocalMeta over the namespace kept under the stand-in state folder.
 */
public final class MetaFactory {
  private MetaFactory() {
  }

  public static Meta create(Conf conf, BackendFS backendFS) {
    return new LocalMeta(conf);
  }
}

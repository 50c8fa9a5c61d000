package io.proton.core.data.client;

import io.proton.common.conf.Conf;
import io.proton.common.util.Endpoint;

import java.io.Closeable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the product's data server clients (the real servers can't be had here): one
 * DataClient per endpoint.
 */
public class DataClientGroup implements Closeable {
  private final Conf conf;
  private final Map<Endpoint, DataClient> clients = new ConcurrentHashMap<>();

  public DataClientGroup(Conf conf) {
    this.conf = conf;
  }

  public DataClient getClient(Endpoint endpoint) {
    return clients.computeIfAbsent(endpoint, e -> new DataClient(conf, e));
  }

  @Override
  public void close() {
    clients.clear();
  }
}

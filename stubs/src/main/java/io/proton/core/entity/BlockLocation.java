package io.proton.core.entity;

import io.proton.common.util.Endpoint;

/**
 * Stand-in for the product's block location (the real one can't be had here): the data server a
 * block is placed on.
 */
public class BlockLocation {
  private final String host;
  private final int port;

  public BlockLocation(String host, int port) {
    this.host = host;
    this.port = port;
  }

  public String host() {
    return host;
  }

  public int port() {
    return port;
  }

  public Endpoint endpoint() {
    return Endpoint.of(host, port);
  }
}

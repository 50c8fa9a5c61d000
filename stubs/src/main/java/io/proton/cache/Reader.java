package io.proton.cache;

import java.io.IOException;

/**
 * Stand-in for the product's cached value reader (the real page cache can't be had here): reads
 * the value from its start.
 */
public interface Reader<M> extends AutoCloseable {
  /**
   * Reads up to len bytes into buf at off; returns how many were read, -1 at the value's end.
   */
  int read(byte[] buf, int off, int len) throws IOException;

  @Override
  void close() throws IOException;
}

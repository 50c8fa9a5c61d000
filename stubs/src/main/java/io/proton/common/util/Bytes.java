package io.proton.common.util;

import java.nio.ByteBuffer;

/**
 * Stand-in for the product's byte helpers (the real ones can't be had here).
 */
public final class Bytes {
  private Bytes() {
  }

  /**
   * The eight big-endian bytes of the value.
   */
  public static byte[] toBytes(long value) {
    return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
  }
}

package io.proton.cache.encoders;

/**
 * Stand-in for the product's encoders (the real page cache can't be had here).
 */
public final class Encoders {
  public static final Encoder<byte[]> BYTES = value -> value;

  private Encoders() {
  }
}

package io.proton.common.util;

/**
 * Stand-in for the product's byte range (the real one can't be had here): off inclusive, end
 * exclusive.
 */
public final class Range {
  private final long off;
  private final long len;

  private Range(long off, long len) {
    this.off = off;
    this.len = len;
  }

  public static Range of(long off, long len) {
    return new Range(off, len);
  }

  public long off() {
    return off;
  }

  public long len() {
    return len;
  }

  public long end() {
    return off + len;
  }
}

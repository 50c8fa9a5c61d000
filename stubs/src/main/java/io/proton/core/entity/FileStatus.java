package io.proton.core.entity;

import io.proton.shaded.org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the product's file entry (the real one can't be had here): a path, whether it is a
 * directory, and for a file its length and a digest of its content (null for a directory).
 */
public class FileStatus {
  private final String src;
  private final boolean dir;
  private final long length;
  private final byte[] checksum;

  public FileStatus(String src, boolean dir, long length, byte[] checksum) {
    this.src = src;
    this.dir = dir;
    this.length = length;
    this.checksum = checksum;
  }

  /**
   * The src of a child entry, which the backend storage and meta both build this way.
   */
  public static String childSrc(String parentSrc, String name) {
    return StringUtils.removeEnd(parentSrc, "/") + "/" + name;
  }

  public String src() {
    return src;
  }

  public boolean isDir() {
    return dir;
  }

  public long length() {
    return length;
  }

  public byte[] checksum() {
    return checksum;
  }

  @Override
  public String toString() {
    return src;
  }
}

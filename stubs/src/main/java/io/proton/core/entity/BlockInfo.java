package io.proton.core.entity;

/**
 * Stand-in for the product's block entry (the real one can't be had here): one block of a file,
 * its place in the file and the data servers it is placed on.
 */
public class BlockInfo {
  private final long blockId;
  private final String src;
  private final byte[] fileChecksum;
  private final long offset;
  private final long numBytes;
  private final BlockLocation[] locations;

  public BlockInfo(long blockId, String src, byte[] fileChecksum, long offset, long numBytes,
                   BlockLocation[] locations) {
    this.blockId = blockId;
    this.src = src;
    this.fileChecksum = fileChecksum;
    this.offset = offset;
    this.numBytes = numBytes;
    this.locations = locations;
  }

  public long blockId() {
    return blockId;
  }

  public String src() {
    return src;
  }

  public byte[] fileChecksum() {
    return fileChecksum;
  }

  public long offset() {
    return offset;
  }

  public long numBytes() {
    return numBytes;
  }

  public BlockLocation[] locations() {
    return locations;
  }
}

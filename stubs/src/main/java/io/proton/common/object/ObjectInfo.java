package io.proton.common.object;

/**
 * Stand-in for the product's listed object (the real one can't be had here): its key within the
 * bucket.
 */
public class ObjectInfo {
  private final String key;

  public ObjectInfo(String key) {
    this.key = key;
  }

  public String key() {
    return key;
  }
}

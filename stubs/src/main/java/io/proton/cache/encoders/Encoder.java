package io.proton.cache.encoders;

/**
 * Stand-in for the product's cache key and metadata encoding (the real page cache can't be had
 * here).
 */
public interface Encoder<T> {
  byte[] encode(T value);
}

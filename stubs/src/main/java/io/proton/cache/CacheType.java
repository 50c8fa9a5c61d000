package io.proton.cache;

/**
 * Stand-in for the product's cache kinds (the real page cache can't be had here).
 */
public enum CacheType {
  PAGE
}

package io.proton.common.util;

import java.util.List;

/**
 * Stand-in for the product's page source (the real one can't be had here): each fill adds the
 * next page to buf and returns true once nothing is left to load.
 */
public interface Reload<T> {
  boolean fill(List<T> buf);
}

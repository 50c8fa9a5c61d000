package io.proton.common.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the product's range helpers (the real ones can't be had here).
 */
public final class RangeUtils {
  private RangeUtils() {
  }

  /**
   * Sorts the ranges and joins those that overlap or touch: [0, 4) and [4, 6) give [0, 6).
   */
  public static List<Range> merge(List<Range> ranges) {
    List<Range> sorted = new ArrayList<>(ranges);
    sorted.sort(Comparator.comparingLong(Range::off));
    List<Range> merged = new ArrayList<>();
    for (Range r : sorted) {
      Range last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
      if (last != null && r.off() <= last.end()) {
        long end = Math.max(last.end(), r.end());
        merged.set(merged.size() - 1, Range.of(last.off(), end - last.off()));
      } else {
        merged.add(r);
      }
    }
    return merged;
  }
}

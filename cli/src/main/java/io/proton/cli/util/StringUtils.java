package io.proton.cli.util;

/**
 * Text helpers of the CLI.
 */
public final class StringUtils {
  private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

  private StringUtils() {
  }

  /**
   * A byte count in 1024-based units with two decimals, e.g. 1610612736 gives "1.50 GB".
   */
  public static String byteDesc(long bytes) {
    double value = bytes;
    int unit = 0;
    while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
      value /= 1024;
      unit++;
    }
    return String.format("%.2f %s", value, UNITS[unit]);
  }
}

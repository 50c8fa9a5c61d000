package io.proton.common.conf;

import io.proton.shaded.com.google.common.base.Splitter;

import java.util.List;
import java.util.function.Function;

/**
 * Stand-in for the product's typed setting key (the real one can't be had here): a name, a
 * default, the parser of its text value and its documentation.
 */
public class ConfKey<T> {
  private static final String VERSION = "1.0.0";

  private final String key;
  private final T defaultValue;
  private final Function<String, T> parser;
  private final String doc;

  private ConfKey(String key, T defaultValue, Function<String, T> parser, String doc) {
    this.key = key;
    this.defaultValue = defaultValue;
    this.parser = parser;
    this.doc = doc;
  }

  public static ConfKey<String> ofString(String key, String defaultValue, String doc) {
    return new ConfKey<>(key, defaultValue, String::trim, doc);
  }

  public static ConfKey<Integer> ofInt(String key, int defaultValue, String doc) {
    return new ConfKey<>(key, defaultValue, v -> Integer.parseInt(v.trim()), doc);
  }

  public static ConfKey<Long> ofLong(String key, long defaultValue, String doc) {
    return new ConfKey<>(key, defaultValue, v -> Long.parseLong(v.trim()), doc);
  }

  /**
   * A comma-separated list; blanks around and between the items are dropped.
   */
  public static ConfKey<List<String>> ofList(String key, List<String> defaultValue, String doc) {
    return new ConfKey<>(key, defaultValue,
        v -> Splitter.on(',').trimResults().omitEmptyStrings().splitToList(v), doc);
  }

  T parse(String value) {
    return parser.apply(value);
  }

  public String key() {
    return key;
  }

  public T defaultValue() {
    return defaultValue;
  }

  public String doc() {
    return doc;
  }

  public String version() {
    return VERSION;
  }
}

package io.proton.common.conf;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the product's settings (the real ones can't be had here): text values by key, read
 * through typed keys that give their default when a key is absent.
 */
public class Conf implements Iterable<Map.Entry<String, String>> {
  private final Map<String, String> values = new TreeMap<>();

  public <T> T get(ConfKey<T> key) {
    String value = values.get(key.key());
    if (value == null) {
      return key.defaultValue();
    }
    try {
      return key.parse(value);
    } catch (RuntimeException e) {
      throw new IllegalArgumentException(
          String.format("Invalid value '%s' for setting %s.", value, key.key()), e);
    }
  }

  public Conf set(String key, String value) {
    values.put(key, value);
    return this;
  }

  @Override
  public Iterator<Map.Entry<String, String>> iterator() {
    return values.entrySet().iterator();
  }
}

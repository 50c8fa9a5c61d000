package io.proton.common.conf;

/**
 * Stand-in for the product's per-namespace setting key (the real one can't be had here). Its raw
 * key holds a namespace placeholder; ConfExporter lists it by that raw key.
 */
public class DynConfKey<T> {
  private final ConfKey<T> template;

  public DynConfKey(ConfKey<T> template) {
    this.template = template;
  }

  public String rawKey() {
    return template.key();
  }

  public T defaultValue() {
    return template.defaultValue();
  }

  public String doc() {
    return template.doc();
  }

  public String version() {
    return template.version();
  }
}

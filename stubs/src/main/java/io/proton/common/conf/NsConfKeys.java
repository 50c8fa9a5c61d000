package io.proton.common.conf;

/**
 * Stand-in for the product's per-namespace settings (the real ones can't be had here). No
 * stand-in reads a per-namespace setting, so it holds no key; ConfExporter lists its section.
 */
public final class NsConfKeys {
  private NsConfKeys() {
  }
}

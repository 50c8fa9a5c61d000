package io.proton.core.conf;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKey;
import io.proton.common.conf.ConfKeys;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Stand-in for the product's settings loader (the real one can't be had here). The client
 * settings come from the properties file named by the system property proton.conf.file, which
 * bin/proton sets; without it every key takes its default.
 */
public final class ConfUtils {
  public static final String CONF_FILE_PROPERTY = "proton.conf.file";

  private ConfUtils() {
  }

  public static Conf clientConf() {
    Conf conf = new Conf();
    String file = System.getProperty(CONF_FILE_PROPERTY);
    if (file == null || file.isEmpty()) {
      return conf;
    }
    Properties props = new Properties();
    try (Reader reader = Files.newBufferedReader(Paths.get(file))) {
      props.load(reader);
    } catch (IOException e) {
      throw new UncheckedIOException("Failed to read the settings file " + file, e);
    }
    props.stringPropertyNames().forEach(k -> conf.set(k, props.getProperty(k)));
    return conf;
  }

  /**
   * The folder a stand-in keeps its state in; a relative setting is taken under the state folder.
   */
  public static Path stateDir(Conf conf, ConfKey<String> key) {
    return stateDir(conf, conf.get(key));
  }

  public static Path stateDir(Conf conf, String name) {
    return Paths.get(conf.get(ConfKeys.STUB_STATE_DIR)).resolve(name);
  }
}

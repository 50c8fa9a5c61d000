package io.proton.fs;

import io.proton.common.conf.Conf;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;

/**
 * Stand-in for the product's Hadoop file system helpers (the real ones can't be had here).
 */
public final class FSUtils {
  private FSUtils() {
  }

  /**
   * A Hadoop Configuration holding every setting of conf.
   */
  public static Configuration toHadoopConf(Conf conf) {
    Configuration hadoopConf = new Configuration();
    for (Map.Entry<String, String> e : conf) {
      hadoopConf.set(e.getKey(), e.getValue());
    }
    return hadoopConf;
  }
}

package io.proton.common.object;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.core.conf.ConfUtils;
import io.proton.shaded.com.google.common.base.Joiner;
import io.proton.shaded.com.google.common.base.Splitter;

import java.net.URI;
import java.nio.file.Path;

/**
 * Stand-in for the product's object helpers (the real ones can't be had here). The object storage
 * stand-in keeps object scheme://bucket/key as the file bucket/key under its folder.
 */
public final class ObjectUtils {
  private ObjectUtils() {
  }

  /**
   * The key of the URI's path within its bucket, without a leading slash; as a directory prefix a
   * non-empty key ends with "/".
   */
  public static String uriToKey(URI uri, boolean isDir) {
    String path = uri.getPath() == null ? "" : uri.getPath();
    String key = Joiner.on('/').join(Splitter.on('/').omitEmptyStrings().split(path));
    return isDir && !key.isEmpty() ? key + "/" : key;
  }

  public static Path storageDir(Conf conf) {
    return ConfUtils.stateDir(conf, ConfKeys.OBJECT_STORAGE_DIR);
  }

  /**
   * The local file of the object or key prefix that the URI names.
   */
  public static Path localPath(Conf conf, URI uri) {
    return storageDir(conf).resolve(uri.getAuthority()).resolve(uriToKey(uri, false));
  }
}

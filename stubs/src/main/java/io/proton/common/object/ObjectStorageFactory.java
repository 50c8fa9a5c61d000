package io.proton.common.object;

import io.proton.common.conf.Conf;

import java.nio.file.Path;

/**
 * Stand-in for the product's object storage clients (the real ones can't be had here): every
 * scheme is served by the local object storage stand-in.
 */
public final class ObjectStorageFactory {
  private ObjectStorageFactory() {
  }

  public static ObjectStorage create(String scheme, String bucket, Conf conf) {
    Path root = ObjectUtils.storageDir(conf);
    Path attrRoot = root.resolveSibling(root.getFileName() + ".attrs");
    return new ObjectStorage(root.resolve(bucket), attrRoot.resolve(bucket));
  }
}

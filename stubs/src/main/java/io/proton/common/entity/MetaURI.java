package io.proton.common.entity;

import java.net.URI;

/**
 * Stand-in for the product's path URI (the real one can't be had here): scheme://authority/path,
 * where the authority of an object storage path is its bucket.
 */
public final class MetaURI {
  private final URI uri;

  private MetaURI(URI uri) {
    this.uri = uri;
  }

  public static MetaURI of(String path) {
    URI uri = URI.create(path);
    if (uri.getScheme() == null || uri.getAuthority() == null) {
      throw new IllegalArgumentException(
          String.format("Path %s is not a scheme://bucket/key URI.", path));
    }
    return new MetaURI(uri);
  }

  public String scheme() {
    return uri.getScheme();
  }

  public String authority() {
    return uri.getAuthority();
  }

  public URI toUri() {
    return uri;
  }
}

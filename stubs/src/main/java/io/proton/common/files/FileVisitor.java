package io.proton.common.files;

import java.io.IOException;

/**
 * Stand-in for the product's tree visitor (the real one can't be had here): what Files calls for
 * each entry of the tree it walks.
 */
public interface FileVisitor<T> {
  boolean isDir(T item);

  Iterable<T> listDir(T dir) throws IOException;

  void visitFile(T file) throws IOException;

  void visitDir(T dir) throws IOException;
}

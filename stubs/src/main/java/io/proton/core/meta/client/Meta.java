package io.proton.core.meta.client;

import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.FileStatus;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the product's meta server client (the real server can't be had here): the
 * namespace and the blocks of its files.
 */
public interface Meta {
  FileStatus getFileStatus(String src) throws IOException;

  /**
   * The children of a directory in name order after marker ("" for the first page), at most limit
   * of them.
   */
  ListResponse list(String src, String marker, int limit) throws IOException;

  /**
   * Each block of the file that the range [offset, offset + length) overlaps.
   */
  List<BlockInfo> getBlocks(String src, long offset, long length) throws IOException;

  /**
   * Creates or replaces the file entry, with its missing parent directories.
   */
  void loadFile(String src, int mode, boolean flag, byte[] checksum, long length) throws IOException;

  /**
   * Creates the directory and its missing parents, replacing a file in their place.
   */
  void loadDirs(String src, int mode, boolean flag) throws IOException;

  void delete(String src, boolean recursive) throws IOException;
}

package io.proton.cli.cmd;

import io.proton.core.entity.FileStatus;

import java.io.IOException;

/**
 * These are callbacks from FilesDiffer, which may call them from several walk threads at once. For
 * notMatch, the meta status comes first.
 */
public interface FilesDifferHandler {
  /**
   * The target root path does not exist in backend storage and meta.
   */
  void rootNotExistBoth();

  /**
   * The file or directory does not exist in backend storage, but exist in meta.
   */
  void notExistBackend(FileStatus file) throws IOException;

  /**
   * The file or directory does not exist in meta, but exist in backend storage.
   */
  void notExistMeta(FileStatus file) throws IOException;

  /**
   * The file or directory both exist in meta and backend storage, but not match:
   *   1. file vs directory
   *   2. length not match
   *   3. checksum not match
   */
  void notMatch(FileStatus fileMeta, FileStatus fileBackend) throws IOException;
}

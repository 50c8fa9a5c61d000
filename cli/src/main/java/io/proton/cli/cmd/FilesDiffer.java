/*
 * Compares one path tree in backend storage with the same tree in meta and reports each difference
 * to a FilesDifferHandler rather than acting on it. run looks up the root in both stores, walks
 * the backend tree first (BackendFileChecker checks each entry against meta), then walks the meta
 * tree (MetaFileChecker checks each entry exists in backend). The backend walk records every
 * status it visits in a bounded cache, and the meta walk reads that cache before asking the
 * backend, so this order saves backend lookups. Both walks run on the caller's thread pool.
 */
package io.proton.cli.cmd;

import io.proton.common.files.FileVisitor;
import io.proton.common.files.Files;
import io.proton.core.bfs.BackendFS;
import io.proton.core.entity.FileStatus;
import io.proton.core.meta.client.Meta;
import io.proton.shaded.com.github.benmanes.caffeine.cache.Cache;
import io.proton.shaded.com.github.benmanes.caffeine.cache.Caffeine;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public class FilesDiffer {
  /**
   * Cap on cached backend statuses; once the cache is full Caffeine evicts entries, and an evicted
   * path is fetched from the backend again during the meta walk.
   */
  private static final long MAX_FILES_CACHED = 100000;

  private final Cache<String, FileStatus> cacheFilesInBackend =
          Caffeine.newBuilder().maximumSize(MAX_FILES_CACHED).build();

  private final String path;
  private final BackendFS backendFS;
  private final Meta metaClient;
  private final ExecutorService threadPool;
  private final FilesDifferHandler differHandler;

  public FilesDiffer(String path, BackendFS fs, Meta meta, ExecutorService pool,
                     FilesDifferHandler handler) {
    this.path = path;
    this.backendFS = fs;
    this.metaClient = meta;
    this.threadPool = pool;
    this.differHandler = handler;
  }

  public void run() throws Exception {
    // A missing root becomes null instead of an exception, so each store's absence can be handled
    // separately below.
    final FileStatus rootBackend = getFileStatusOrNull(() -> backendFS.getFileStatus(path));
    final FileStatus rootMeta = getFileStatusOrNull(() -> metaClient.getFileStatus(path));

    // Only when the root is absent from both stores is the handler told and nothing walked.
    if (rootBackend == null && rootMeta == null) {
      differHandler.rootNotExistBoth();
      return;
    }

    // If only meta has the root, this walk is skipped and the meta walk reports every meta entry
    // as missing in backend; the reverse holds for the meta walk.
    if (rootBackend != null) {
      Files.builder()
              .root(rootBackend)
              .visitor(new BackendFileChecker())
              .threadPools(threadPool)
              .build()
              .visit();
    }

    if (rootMeta != null) {
      Files.builder()
              .root(rootMeta)
              .visitor(new MetaFileChecker())
              .threadPools(threadPool)
              .build()
              .visit();
    }
  }

  /**
   * Get file status by callback, will return null if FileNotFoundException occurred.
   */
  private FileStatus getFileStatusOrNull(Callable<FileStatus> callback) throws IOException {
    // Maps FileNotFoundException to null, rethrows other IOExceptions as they are and wraps any
    // other exception, so callers only ever see IOException.
    try {
      return callback.call();
    } catch (FileNotFoundException e) {
      return null;
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  class BackendFileChecker implements FileVisitor<FileStatus> {
    @Override
    public boolean isDir(FileStatus item) {
      return item.isDir();
    }

    @Override
    public Iterable<FileStatus> listDir(FileStatus dir) throws IOException {
      return backendFS.list(dir.src(), false);
    }

    @Override
    public void visitFile(FileStatus file) throws IOException {
      // Cached before the meta lookup so the later meta walk finds this path without another
      // backend call.
      cacheFilesInBackend.put(file.src(), file);

      final FileStatus fileInMeta = getFileStatusOrNull(() -> metaClient.getFileStatus(file.src()));
      if (fileInMeta == null) {
        differHandler.notExistMeta(file);
        return;
      }

      // A file matches only if the meta entry is also a file with equal length and checksum;
      // Arrays.equals compares checksum contents and treats two null checksums as equal.
      final boolean match = !fileInMeta.isDir()
              && Objects.equals(file.length(), fileInMeta.length())
              && Arrays.equals(file.checksum(), fileInMeta.checksum());
      if (!match) {
        // Meta status goes first and backend status second, matching the handler's parameter
        // order.
        differHandler.notMatch(fileInMeta, file);
      }
    }

    @Override
    public void visitDir(FileStatus dir) throws IOException {
      cacheFilesInBackend.put(dir.src(), dir);

      final FileStatus dirInMeta = getFileStatusOrNull(() -> metaClient.getFileStatus(dir.src()));
      if (dirInMeta == null) {
        differHandler.notExistMeta(dir);
        return;
      }

      // Directories are compared only by kind: a meta file at a backend directory's path is a
      // mismatch.
      final boolean match = dirInMeta.isDir();
      if (!match) {
        differHandler.notMatch(dirInMeta, dir);
      }
    }
  }

  class MetaFileChecker implements FileVisitor<FileStatus> {
    @Override
    public boolean isDir(FileStatus item) {
      return item.isDir();
    }

    @Override
    public Iterable<FileStatus> listDir(FileStatus dir) throws IOException {
      return FileLister.iterable(metaClient, dir.src());
    }

    /**
     * Only existence is checked here; kind, length and checksum differences were already reported
     * by the backend walk.
     */
    private void checkExistsInBackend(FileStatus pathInMeta) throws IOException {
      final FileStatus fileBackend = getFileFromBackendFS(pathInMeta.src());
      if (fileBackend != null) {
        return;
      }

      differHandler.notExistBackend(pathInMeta);
    }

    @Override
    public void visitFile(FileStatus file) throws IOException {
      checkExistsInBackend(file);
    }

    @Override
    public void visitDir(FileStatus dir) throws IOException {
      checkExistsInBackend(dir);
    }

    // Prefer entries cached during the backend walk, otherwise ask the backend storage.
    private FileStatus getFileFromBackendFS(final String src) {
      // If the loader returns null Caffeine stores nothing, so a path missing in backend is looked
      // up again on every request; the IOException is wrapped because the mapping function cannot
      // throw checked exceptions, and it leaves visitFile or visitDir as UncheckedIOException.
      return cacheFilesInBackend.get(src, path -> {
        try {
          return getFileStatusOrNull(() -> backendFS.getFileStatus(path));
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      });
    }
  }
}

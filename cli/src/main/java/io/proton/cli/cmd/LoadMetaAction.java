/*
 * Fills meta from backend storage: walks the tree under rootPath in the backend on a worker pool
 * and registers each directory and file in meta with mode 0777, passing the backend checksum and
 * length for files. The constructor opens the backend pool, backend filesystem, meta client and
 * worker pool; execute runs the walk; close releases all four.
 */
package io.proton.cli.cmd;

import io.proton.common.conf.Conf;
import io.proton.common.entity.MetaURI;
import io.proton.common.files.FileVisitor;
import io.proton.common.files.Files;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.ThreadPools;
import io.proton.core.bfs.BackendFS;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.entity.FileStatus;
import io.proton.core.meta.client.Meta;
import io.proton.core.meta.client.MetaFactory;

import java.io.Closeable;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

public class LoadMetaAction implements Closeable {
  /**
   * Octal 0777: read, write and execute for owner, group and others.
   */
  private static final int PERMISSION_MODE = 0777;

  private final String rootPath;
  private final BackendFSPool backendFSPool;
  private final BackendFS fs;
  private final Meta metaClient;
  private final ExecutorService loadPool;

  public LoadMetaAction(Conf conf, String rootPath, int threads) {
    this.rootPath = rootPath;
    this.backendFSPool = new BackendFSPool(conf);
    this.fs = backendFSPool.getOrCreate(MetaURI.of(rootPath).toUri());
    this.metaClient = MetaFactory.create(conf, fs);
    this.loadPool = ThreadPools.newWorkerPool("LoadMeta", threads);
  }

  @Override
  public void close() {
    // Each close runs quietly, so a failure in one still lets the remaining resources be released.
    CommonUtils.runQuietly(((Closeable) metaClient)::close);
    CommonUtils.runQuietly(fs::close);
    CommonUtils.runQuietly(loadPool::shutdown);
    CommonUtils.runQuietly(backendFSPool::close);
  }

  private class LoadVisitor implements FileVisitor<FileStatus> {
    @Override
    public boolean isDir(FileStatus status) {
      return status.isDir();
    }

    @Override
    public Iterable<FileStatus> listDir(FileStatus dir) throws IOException {
      return fs.list(dir.src(), false);
    }

    @Override
    public void visitFile(FileStatus status) throws IOException {
      metaClient.loadFile(status.src(), PERMISSION_MODE, false, status.checksum(), status.length());
    }

    @Override
    public void visitDir(FileStatus dir) throws IOException {
      // The last argument is true only for the directory equal to rootPath.
      metaClient.loadDirs(dir.src(), PERMISSION_MODE, Objects.equals(dir.src(), rootPath));
    }
  }

  public void execute() throws Exception {
    // The root status is fetched directly, so a failure here leaves execute before any walk
    // starts.
    final FileStatus root = fs.getFileStatus(rootPath);
    Files.builder()
            .root(root)
            .threadPools(loadPool)
            .visitor(new LoadVisitor())
            .logProgress(true)
            .build()
            .visit();
  }
}

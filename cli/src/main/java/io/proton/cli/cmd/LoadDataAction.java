/*
 * Walks every file below a root path and, for each block of each file, asks every data server
 * listed for that block to cache the whole block, counting files and bytes along the way. The
 * constructor opens a backend file-system pool, a meta client on the root's file system, a data
 * client group and a worker pool. execute drives a Files visitor over that pool with the inner
 * LoadVisitor, which updates the shared atomic counters and issues the cache requests, then logs
 * the totals. close releases the four resources.
 */
package io.proton.cli.cmd;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.entity.MetaURI;
import io.proton.common.files.FileVisitor;
import io.proton.common.files.Files;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.common.util.Range;
import io.proton.common.util.ThreadPools;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.data.client.DataClientGroup;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;
import io.proton.core.entity.FileStatus;
import io.proton.core.meta.client.Meta;
import io.proton.core.meta.client.MetaFactory;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Load data action of CLI.
 */
public class LoadDataAction implements Closeable {

  private static final Logger LOG = LoggerFactory.getLogger(LoadDataAction.class);
  private final String rootPath;
  private final BackendFSPool backendFSPool;
  private final Meta metaClient;
  private final DataClientGroup dataClientGroup;
  private final ExecutorService loadPool;
  /**
   * Block locations carry only a host, so every cache request goes to that host on this single
   * configured IPC port.
   */
  private final int dataIpcPort;
  /**
   * Atomic because LoadVisitor, driven with loadPool's worker threads, updates these counters from
   * visitFile.
   */
  private final AtomicInteger loadFiles = new AtomicInteger(0);
  private final AtomicLong loadSize = new AtomicLong(0);

  public LoadDataAction(Conf conf, String rootPath, int threads) {
    this.rootPath = rootPath;
    this.backendFSPool = new BackendFSPool(conf);
    this.metaClient = MetaFactory.create(conf, backendFSPool.getOrCreate(MetaURI.of(rootPath).toUri()));
    this.dataClientGroup = new DataClientGroup(conf);
    this.loadPool = ThreadPools.newWorkerPool("LoadData", threads);
    this.dataIpcPort = conf.get(ConfKeys.DATA_SERVER_IPC_PORT);
  }

  /**
   * Search all files under rootPath and iteratively ask data servers to load blocks.
   * Log the loading stats(e.g. file#,size) after loading.
   */
  public void execute() throws Exception {
    // Visit all files under rootPath.
    Files.builder()
        .logProgress(true)
        .threadPools(loadPool)
        .visitor(new LoadVisitor())
        .root(metaClient.getFileStatus(rootPath))
        .build()
        .visit();
    LOG.info("Asynchronous loading total files: {} total size: {}", loadFiles.get(), formatTotalSize(loadSize.get()));
  }

  private static String formatTotalSize(long totalSize) {
    // Example: 536870912 bytes is 512 MB, which is 0.5 GB and below 1, giving "512.00 MB";
    // 3221225472 bytes is 3072 MB, giving "3.00 GB".
    double totalSizeMB = (double) totalSize / (1024 * 1024);
    double totalSizeGB = totalSizeMB / 1024d;
    if (totalSizeGB >= 1) {
      return String.format("%.2f GB", totalSizeGB);
    }
    return String.format("%.2f MB", totalSizeMB);
  }

  @Override
  public void close() {
    CommonUtils.runQuietly(dataClientGroup::close);
    CommonUtils.runQuietly(((Closeable) metaClient)::close);
    CommonUtils.runQuietly(loadPool::shutdown);
    // Closed after metaClient, which was built on a file system obtained from this pool.
    CommonUtils.runQuietly(backendFSPool::close);
  }

  private class LoadVisitor implements FileVisitor<FileStatus> {

    @Override
    public boolean isDir(FileStatus item) {
      return item.isDir();
    }

    @Override
    public Iterable<FileStatus> listDir(FileStatus dir) throws IOException {
      return FileLister.iterable(metaClient, dir.src());
    }

    @Override
    public void visitFile(FileStatus file) throws IOException {
      loadFiles.incrementAndGet();
      loadSize.addAndGet(file.length());
      // Requests the blocks covering the whole file, from offset 0 up to its length.
      List<BlockInfo> blocks = metaClient.getBlocks(file.src(), 0, file.length());
      // iteratively ask block location to load.
      for (BlockInfo block : blocks) {
        // Blocks without a location list are skipped, so no server is asked to cache them.
        if (block.locations() != null) {
          // Ask every location of the block to cache it asynchronously.
          for (BlockLocation location : block.locations()) {
            // Range 0..numBytes asks for the entire block rather than part of it.
            dataClientGroup.getClient(
                    Endpoint.of(
                        location.host(),
                        dataIpcPort
                    )
                ).asyncCacheBlock(
                    block.src(),
                    block.fileChecksum(),
                    block.offset(),
                    block.numBytes(),
                    Range.of(0, block.numBytes())
                );
          }
        }
      }
    }

    /**
     * Directories need no action here: listDir already supplies their children, and only files are
     * loaded.
     */
    @Override
    public void visitDir(FileStatus dir) {

    }
  }
}

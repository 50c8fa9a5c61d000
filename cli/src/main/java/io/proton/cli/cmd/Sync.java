/*
 * The sync command: makes meta agree with backend storage for one path, treating backend as the
 * source and never changing it. It runs FilesDiffer with itself as the handler and acts on each
 * callback: entries only in meta are deleted from meta, entries only in backend are loaded into
 * meta, and mismatched entries are loaded again from the backend status. Setup, option checks and
 * shutdown follow the same pattern as the fsck command.
 */
package io.proton.cli.cmd;

import io.proton.common.entity.MetaURI;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.ThreadPools;
import io.proton.core.bfs.BackendFS;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.entity.FileStatus;
import io.proton.core.meta.client.Meta;
import io.proton.core.meta.client.MetaFactory;
import io.proton.shaded.com.google.common.base.Joiner;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.org.apache.commons.cli.Option;
import io.proton.shaded.org.apache.commons.cli.Options;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

public class Sync extends Command implements FilesDifferHandler {
  /**
   * Octal 0777, applied to every directory and file loaded into meta.
   */
  private static final int PERMISSION_MODE = 0777;

  private final Option thread = Option.builder()
          .option("t")
          .longOpt("threads")
          .type(Integer.class)
          .hasArg()
          .desc("The thread numbers to fsck.")
          .build();

  private String path;
  private BackendFSPool backendFSPool;
  private BackendFS backendFS;
  private Meta metaClient;
  private ExecutorService threadPool;

  private boolean rootNotExistBoth;

  @Override
  public String name() {
    return "sync";
  }

  @Override
  public Options options() {
    return baseOptions().addOption(thread);
  }

  @Override
  protected void initialize(String[] args) {
    Preconditions.checkArgument(mainParameters.size() != 0, "No path found.");
    path = mainParameters.get(0);
    backendFSPool = new BackendFSPool(conf());
    backendFS = backendFSPool.getOrCreate(MetaURI.of(path).toUri());
    metaClient = MetaFactory.create(conf(), backendFS);
    threadPool = ThreadPools.newWorkerPool("Sync", threads());
  }

  @Override
  public void validate() {
    Preconditions.checkArgument(mainParameters.size() != 0, "No path found.");
    Preconditions.checkArgument(mainParameters.size() == 1,
            "There should only one path, but got %s paths: [%s]",
            mainParameters.size(),
            Joiner.on(", ").join(mainParameters));

    // The default "0" lets an absent option pass; signed or decimal values fail
    // StringUtils.isNumeric.
    final String threadCnt = cli.getOptionValue(thread, "0");
    Preconditions.checkArgument(StringUtils.isNumeric(threadCnt),
            "The option [-t|--threads] value '%s' is not a positive integer.", threadCnt);
  }

  /**
   * Without -t the pool size is the processor count, but at least two.
   */
  public int threads() {
    return getInt(thread,
            Math.max(2, Runtime.getRuntime().availableProcessors()));
  }

  @Override
  public void run() throws Exception {
    final FilesDiffer syncAction = new FilesDiffer(path, backendFS, metaClient, threadPool, this);
    syncAction.run();

    // Nothing was changed, since the differ returns before walking when the root is missing in
    // both stores.
    if (rootNotExistBoth) {
      System.out.printf("\n\nPath [%s] does not exist in neither backend storage nor meta.\n\n", path);
      return;
    }

    // Reached only when the differ finished without throwing.
    System.out.printf("\n\nSuccessfully to sync path [%s] with object storage.\n\n", path);
  }

  @Override
  public void rootNotExistBoth() {
    this.rootNotExistBoth = true;
  }

  @Override
  public void notExistBackend(FileStatus file) throws IOException {
    // Called for each meta entry absent from backend during the meta walk, with the meta status of
    // that entry.
    metaClient.delete(file.src(), true);
  }

  @Override
  public void notExistMeta(FileStatus file) throws IOException {
    // The backend status decides between loading a directory and loading a file with its checksum
    // and length.
    if (file.isDir()) {
      metaClient.loadDirs(file.src(), PERMISSION_MODE, false);
    } else {
      metaClient.loadFile(file.src(), PERMISSION_MODE, false, file.checksum(), file.length());
    }
  }

  @Override
  public void notMatch(FileStatus pathMeta, FileStatus pathBackend) throws IOException {
    // The meta status is ignored: for a meta directory where backend has a file, loadFile is
    // called with the backend file's checksum and length.
    if (pathBackend.isDir()) {
      metaClient.loadDirs(pathBackend.src(), PERMISSION_MODE, false);
    } else {
      metaClient.loadFile(
              pathBackend.src(),
              PERMISSION_MODE,
              false,
              pathBackend.checksum(),
              pathBackend.length());
    }
  }

  @Override
  public void shutdown() {
    if (threadPool != null) {
      CommonUtils.runQuietly(threadPool::shutdown);
    }
    if (metaClient != null) {
      CommonUtils.runQuietly(((Closeable) metaClient)::close);
    }
    if (backendFS != null) {
      CommonUtils.runQuietly(backendFS::close);
    }
    if (backendFSPool != null) {
      CommonUtils.runQuietly(backendFSPool::close);
    }
  }

  public static void main(String[] args) {
    new Sync().execute(args);
  }
}

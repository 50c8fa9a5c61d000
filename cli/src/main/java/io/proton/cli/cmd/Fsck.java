/*
 * The fsck command: checks one path for consistency between backend storage and meta, changing
 * neither, and prints what differs. initialize opens the backend pool, backend filesystem, meta
 * client and worker pool and creates empty result maps; run passes this object as the handler to
 * FilesDiffer, whose callbacks fill those maps, and then prints them. Results are kept in sorted
 * concurrent maps with atomic counters, so the lists come out ordered by path. shutdown closes the
 * pool, meta client, backend filesystem and backend pool in that order, each only if it was
 * created.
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
import io.proton.shaded.com.google.common.annotations.VisibleForTesting;
import io.proton.shaded.com.google.common.base.Joiner;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.org.apache.commons.cli.Option;
import io.proton.shaded.org.apache.commons.cli.Options;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;
import io.proton.shaded.org.apache.commons.lang3.tuple.Pair;

import java.io.Closeable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

public class Fsck extends Command implements FilesDifferHandler {
  /**
   * Counters are incremented before this cap is tested, so each map holds at most MAX_COUNT - 1
   * paths, while the counter keeps rising and the printed count can exceed the listed paths.
   */
  private static final int MAX_COUNT = 500000;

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

  /**
   * Set by the differ's callback and read after the differ returns to skip the report.
   */
  private boolean rootNotExistBoth;

  /**
   * ConcurrentSkipListMap allows concurrent puts and keeps keys sorted, which gives the printed
   * lists their order.
   */
  private Map<String, FileStatus> notExistInMeta;
  private AtomicLong notExistInMetaCount;

  private Map<String, FileStatus> notExistInBackend;
  private AtomicLong notExistInBackendCount;

  private Map<String, Pair<FileStatus, FileStatus>> notMatch;
  private AtomicLong notMatchCount;

  @Override
  public String name() {
    return "fsck";
  }

  @Override
  public Options options() {
    return baseOptions().addOption(thread);
  }

  @Override
  protected void initialize(String[] args) {
    // mainParameters.get(0) would throw on an empty list, so the emptiness check comes first.
    Preconditions.checkArgument(mainParameters.size() != 0, "No path found.");
    path = mainParameters.get(0);
    backendFSPool = new BackendFSPool(conf());
    backendFS = backendFSPool.getOrCreate(MetaURI.of(path).toUri());
    metaClient = MetaFactory.create(conf(), backendFS);
    threadPool = ThreadPools.newWorkerPool("Fsck", threads());

    notExistInMeta = new ConcurrentSkipListMap<>();
    notExistInMetaCount = new AtomicLong(0);
    notExistInBackend = new ConcurrentSkipListMap<>();
    notExistInBackendCount = new AtomicLong(0);
    notMatch = new ConcurrentSkipListMap<>();
    notMatchCount = new AtomicLong(0);
  }

  @Override
  public void validate() {
    Preconditions.checkArgument(mainParameters.size() != 0, "No path found.");
    Preconditions.checkArgument(mainParameters.size() == 1,
            "There should only one path, but got %s paths: [%s]",
            mainParameters.size(),
            Joiner.on(", ").join(mainParameters));

    // The default "0" lets an absent option pass; StringUtils.isNumeric rejects signs and decimals
    // such as "-1" or "2.5".
    final String threadCnt = cli.getOptionValue(thread, "0");
    Preconditions.checkArgument(StringUtils.isNumeric(threadCnt),
            "The option [-t|--threads] value '%s' is not a positive integer.", threadCnt);
  }

  @Override
  public void run() throws Exception {
    final FilesDiffer fsckAction = new FilesDiffer(path, backendFS, metaClient, threadPool, this);
    fsckAction.run();

    // When the root is missing everywhere only this message is printed, not the three empty lists.
    if (rootNotExistBoth) {
      System.out.printf("\n\nPath [%s] does not exist in backend storage and meta\n\n", path);
      return;
    }

    printResult();
  }

  private void printResult() {
    // Each count is the counter value, which equals the listed paths until MAX_COUNT is reached.
    print("Paths not exist in backend storage", notExistInBackendCount, notExistInBackend.keySet());
    print("Paths not exist in meta", notExistInMetaCount, notExistInMeta.keySet());
    print("Paths not consistent with backend storage", notMatchCount, notMatch.keySet());
    System.out.println("\n\n\n");
  }

  private void print(String title, AtomicLong count, Set<String> keys) {
    System.out.printf("\n\n\n%s (%s)%n", title, count.get());
    printSeparatorLine();
    for (String key : keys) {
      System.out.println(key);
    }
  }

  private static void printSeparatorLine() {
    StringBuilder sb = new StringBuilder();
    // Builds a separator of 52 dashes.
    for (int i = 0; i < 52; i++) {
      sb.append("-");
    }
    System.out.println(sb);
  }

  @Override
  public String cmdLineSyntaxSuffix() {
    return "<path>";
  }

  @Override
  public String usageExample() {
    return String.format("%s %s %s", ROOT_CMD, name(), "tos://bucket/path/to/file");
  }

  /**
   * Without -t the pool gets one thread per processor, but at least two: 8 processors give 8, 1
   * processor gives 2.
   */
  public int threads() {
    return getInt(thread,
            Math.max(2, Runtime.getRuntime().availableProcessors()));
  }

  public String path() {
    return path;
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
    new Fsck().execute(args);
  }

  // Whether src or one of its ancestors below the root path is already recorded.
  private boolean parentExist(Map<String, FileStatus> exists, String src) {
    // Example with root "a" and src "a/b/c": checks "a/b/c", then "a/b", and stops on reaching
    // "a"; the root itself is never looked up.
    String parent = src;
    while (!parent.equals(path)) {
      if (exists.containsKey(parent)) {
        return true;
      }

      final int end = parent.lastIndexOf("/");
      // A path with no "/" left that never equalled the root path has no recorded ancestor.
      if (end < 0) {
        return false;
      }

      parent = parent.substring(0, end);
    }

    return false;
  }

  @Override
  public void rootNotExistBoth() {
    this.rootNotExistBoth = true;
  }

  @Override
  public void notExistBackend(FileStatus file) {
    // A path reported after one of its ancestors was recorded is dropped and not counted, so a
    // missing directory stands for its whole subtree.
    if (parentExist(notExistInBackend, file.src())) {
      return;
    }

    if (notExistInBackendCount.incrementAndGet() >= MAX_COUNT) {
      return;
    }

    notExistInBackend.put(file.src(), file);
  }

  @Override
  public void notExistMeta(FileStatus file) {
    if (parentExist(notExistInMeta, file.src())) {
      return;
    }

    if (notExistInMetaCount.incrementAndGet() >= MAX_COUNT) {
      return;
    }

    notExistInMeta.put(file.src(), file);
  }

  @Override
  public void notMatch(FileStatus pathMeta, FileStatus pathBackend) {
    // Mismatches are not collapsed under their ancestors; each one is counted and keyed by its
    // meta path.
    if (notMatchCount.incrementAndGet() >= MAX_COUNT) {
      return;
    }

    notMatch.put(pathMeta.src(), Pair.of(pathMeta, pathBackend));
  }

  @VisibleForTesting
  Map<String, FileStatus> notExistInMeta() {
    return notExistInMeta;
  }

  @VisibleForTesting
  Map<String, FileStatus> notExistInBackend() {
    return notExistInBackend;
  }

  @VisibleForTesting
  Map<String, Pair<FileStatus, FileStatus>> notMatch() {
    return notMatch;
  }
}

/*
 * Benchmarks a Hadoop FileSystem by running one chosen file or directory operation from a pool of
 * worker threads and printing throughput and latency figures. `initialize` builds the Hadoop
 * configuration, `validate` parses the command-line options into fields and may add a
 * core-site.xml to that configuration, `run` opens the FileSystem, submits one task per worker
 * index and waits for all of them, and `shutdown` releases the pool and the FileSystem. Each
 * worker only touches paths under data/dir_<threadId>, so read, rename, delete and stat runs find
 * their files only if an earlier create_write run used the same baseDir, numberOfFiles and maps.
 * All workers record into one shared Timer and Counter, so the printed statistics cover every
 * thread together.
 */
package io.proton.cli.nnbench;

import io.proton.cli.cmd.Command;
import io.proton.common.metric.DurationContext;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.ThreadPools;
import io.proton.fs.FSUtils;
import io.proton.shaded.com.codahale.metrics.Counter;
import io.proton.shaded.com.codahale.metrics.MetricRegistry;
import io.proton.shaded.com.codahale.metrics.Timer;
import io.proton.shaded.com.google.common.annotations.VisibleForTesting;
import io.proton.shaded.com.google.common.base.Joiner;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Lists;
import io.proton.shaded.com.google.common.collect.Sets;
import io.proton.shaded.org.apache.commons.cli.Option;
import io.proton.shaded.org.apache.commons.cli.Options;
import io.proton.shaded.org.apache.commons.io.IOUtils;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NNBench extends Command {
  private static final Logger LOG = LoggerFactory.getLogger(NNBench.class);

  private static final String NAME = "nnbench";
  private static final String DATA_DIR_NAME = "data";
  private static final String NEW_LINE = "\n";
  /**
   * Retry budget for one worker call, shared by all files that call handles; once a worker has
   * failed this many attempts, the while condition is false for every remaining file, so those
   * files are skipped without a single attempt.
   */
  private static final int MAX_OP_EXCEPTIONS = 1000;
  // 512 bytes
  private static final int WRITE_BUFFER_SIZE = 512;
  // replication factor is 1
  private static final short REPLICATION = 1;
  // 1MB
  private static final long BLOCK_SIZE = 1024 * 1024;

  private static final String OP_CREATE_WRITE = "create_write";
  private static final String OP_OPEN_READ = "open_read";
  private static final String OP_RENAME = "rename";
  private static final String OP_RENAME_DIR = "rename_dir";
  private static final String OP_DELETE = "delete";
  private static final String OP_LIST = "list";
  private static final String OP_FSTAT = "fstat";
  private static final String OP_DIR_STAT = "dstat";
  private static final String OP_RMR = "rmr";

  /**
   * Used both to check the operation option and to build its help text; a HashSet has no fixed
   * iteration order, so the listed values may appear in any order.
   */
  private static final Set<String> OP_SET = Sets.newHashSet(
      OP_CREATE_WRITE,
      OP_OPEN_READ,
      OP_RENAME,
      OP_DELETE,
      OP_LIST,
      OP_FSTAT,
      OP_RMR,
      OP_RENAME_DIR,
      OP_DIR_STAT
  );

  private static final Option CONF = Option.builder()
      .option("c")
      .longOpt("conf")
      .type(String.class)
      .hasArg()
      .desc("The path of hadoop core-site.xml.").build();

  private static final Option BASE_DIR = Option.builder()
      .option("d")
      .longOpt("baseDir")
      .type(String.class)
      .hasArg()
      .desc("The base directory to run nnbench.").build();

  private static final Option BYTES_TO_WRITE = Option.builder()
      .option("b")
      .longOpt("bytesToWrite")
      .type(Long.class)
      .hasArg()
      .desc("Bytes to write. default is 0.").build();

  private static final Option NUM_OF_FILES = Option.builder()
      .option("n")
      .longOpt("numberOfFiles")
      .type(Integer.class)
      .hasArg()
      .desc("Number of files to create. default is 1.").build();

  private static final Option MAPS = Option.builder()
      .option("m")
      .longOpt("maps")
      .type(Integer.class)
      .hasArg()
      .desc("Thread pool size to run the NNBench, default is 1.").build();

  private static final Option OPERATION = Option.builder()
      .option("o")
      .longOpt("operation")
      .type(String.class)
      .hasArg()
      .desc("Values: " + Joiner.on(", ").join(OP_SET)).build();

  /**
   * Per-instance registry; the timer below receives every attempt from every worker thread.
   */
  private final MetricRegistry metricRegistry = new MetricRegistry();
  /**
   * Each operation attempt runs inside a DurationContext opened as a try-with-resources resource,
   * which Java closes before the catch block runs, so failed attempts go through the timer as well
   * and TotalCount counts attempts rather than successes.
   */
  final Timer opTimer = metricRegistry.timer("op");
  /**
   * Incremented once per failed attempt, including the retries of the same file.
   */
  final public Counter opErr = metricRegistry.counter("failure");

  /**
   * Set by initialize; validate adds the optional --conf file to it, so validate needs initialize
   * to have run first whenever that option is given.
   */
  private Configuration conf;
  private String baseDir;
  /**
   * The defaults here are overwritten by validate, which applies the same defaults when an option
   * is absent.
   */
  private int bytesToWrite = 0;
  private int numOfFiles = 1;
  private int maps = 1;
  private String operation;

  /**
   * Both are created in run and may still be null if shutdown is called before run gets that far.
   */
  private FileSystem fs;
  private ExecutorService threadPool;

  @Override
  protected void initialize(String[] args) throws Exception {
    // Converts the command's own configuration into a Hadoop Configuration before any option is
    // applied to it.
    this.conf = FSUtils.toHadoopConf(conf());
  }

  @VisibleForTesting
  Path createDataDirPath() {
    return new Path(baseDir, DATA_DIR_NAME);
  }

  /**
   * Path layout per worker, for example baseDir /bench and threadId 2 give /bench/data/dir_2,
   * whose files are file_0, file_1 and so on, and whose rename targets are file_r_0, file_r_1 and
   * so on.
   */
  @VisibleForTesting
  Path createDirPath(int threadId) {
    return new Path(createDataDirPath(), String.format("dir_%d", threadId));
  }

  private Path createFilePath(int threadId, int fileId) {
    return new Path(createDirPath(threadId), String.format("file_%d", fileId));
  }

  private Path createRenameDest(int threadId, int fileId) {
    return new Path(createDirPath(threadId), String.format("file_r_%d", fileId));
  }

  /**
   * Writes numOfFiles files per worker, each filled with bytesToWrite zero bytes; when
   * bytesToWrite is 0 the files are created empty.
   */
  private void doCreateWrite(int threadId) {
    byte[] buffer = new byte[bytesToWrite];
    int numOfExceptions = 0;
    for (int i = 0; i < numOfFiles; i++) {
      Path filePath = createFilePath(threadId, i);
      boolean success = false;
      while (!success && numOfExceptions < MAX_OP_EXCEPTIONS) {
        try (final DurationContext ignored = new DurationContext(opTimer)) {
          // Overwrite is true, so a retry after a half-written attempt replaces the file instead
          // of failing because it already exists.
          try (OutputStream out = fs.create(
              filePath,
              true,
              WRITE_BUFFER_SIZE,
              REPLICATION,
              BLOCK_SIZE
          )) {
            out.write(buffer);
          }
          // Set only after the stream has closed, so an error on close also counts as a failure
          // and the file is tried again.
          success = true;
        } catch (IOException e) {
          LOG.error("Exception recorded in op: CreateWrite, file: {}", filePath, e);
          numOfExceptions++;
          opErr.inc();
        }
      }
    }
  }

  private void doOpenRead(int threadId) {
    // Reads exactly bytesToWrite bytes; if a file is shorter, readFully throws at end of stream
    // and the attempt counts as an error, so this value must not exceed the value used when the
    // files were created.
    byte[] buffer = new byte[bytesToWrite];
    int numOfExceptions = 0;
    for (int i = 0; i < numOfFiles; i++) {
      Path filePath = createFilePath(threadId, i);
      boolean success = false;
      while (!success && numOfExceptions < MAX_OP_EXCEPTIONS) {
        try (final DurationContext ignored = new DurationContext(opTimer)) {
          try (InputStream in = fs.open(filePath)) {
            IOUtils.readFully(in, buffer);
          }
          success = true;
        } catch (IOException e) {
          LOG.error("Exception recorded in op: OpenRead, file: {}", filePath, e);
          numOfExceptions++;
          opErr.inc();
        }
      }
    }
  }

  private void doRename(int threadId) {
    int numOfExceptions = 0;
    for (int i = 0; i < numOfFiles; i++) {
      Path filePath = createFilePath(threadId, i);
      Path filePathR = createRenameDest(threadId, i);
      boolean success = false;
      while (!success && numOfExceptions < MAX_OP_EXCEPTIONS) {
        try (final DurationContext ignored = new DurationContext(opTimer)) {
          // A false return is turned into an IOException so it takes the same log, count and retry
          // path as a thrown error; a file that is already renamed keeps failing until the
          // worker's retry budget is spent.
          boolean result = fs.rename(filePath, filePathR);
          if (!result) {
            throw new IOException("rename failed for " + filePath);
          }
          success = true;
        } catch (IOException e) {
          LOG.error("Exception recorded in op: Rename, file: {}", filePath, e);
          numOfExceptions++;
          opErr.inc();
        }
      }
    }
  }

  private void doDelete(int threadId) {
    int numOfExceptions = 0;
    for (int i = 0; i < numOfFiles; i++) {
      Path filePath = createFilePath(threadId, i);
      boolean success = false;
      while (!success && numOfExceptions < MAX_OP_EXCEPTIONS) {
        try (final DurationContext ignored = new DurationContext(opTimer)) {
          // Recursive delete of a single file; a false result, for example for a missing file, is
          // treated as a failure and retried.
          boolean result = fs.delete(filePath, true);
          if (!result) {
            throw new IOException("delete failed for " + filePath);
          }
          success = true;
        } catch (IOException e) {
          LOG.error("Exception recorded in op: Delete, file: {}", filePath, e);
          numOfExceptions++;
          opErr.inc();
        }
      }
    }
  }

  private void doList(int threadId) {
    Path dirPath = createDirPath(threadId);
    int numOfExceptions = 0;
    // Lists the same worker directory numOfFiles times; the loop index only sets how many calls
    // are made.
    for (long i = 0; i < numOfFiles; i++) {
      boolean success = false;
      while (!success && numOfExceptions < MAX_OP_EXCEPTIONS) {
        try (final DurationContext ignored = new DurationContext(opTimer)) {
          fs.listStatus(dirPath);
          success = true;
        } catch (IOException e) {
          LOG.error("Exception recorded in op: List, dir: {}", dirPath, e);
          numOfExceptions++;
          opErr.inc();
        }
      }
    }
  }

  private void doFstat(int threadId) {
    int numOfExceptions = 0;
    for (int i = 0; i < numOfFiles; i++) {
      Path filePath = createFilePath(threadId, i);
      boolean success = false;
      while (!success && numOfExceptions < MAX_OP_EXCEPTIONS) {
        try (final DurationContext ignored = new DurationContext(opTimer)) {
          // Each call fetches the status of one file; a missing file throws and is retried like
          // any other failure.
          fs.getFileStatus(filePath);
          success = true;
        } catch (IOException e) {
          LOG.error("Exception recorded in op: GetFileStatus, file: {}", filePath, e);
          numOfExceptions++;
          opErr.inc();
        }
      }
    }
  }

  /**
   * Runs one recursive delete of the worker's whole directory, whatever numberOfFiles is; the
   * boolean result is ignored, so a directory that is already gone is not counted as an error.
   */
  private void doRmr(int threadId) {
    Path dirPath = createDirPath(threadId);
    int numOfExceptions = 0;
    boolean success = false;
    while (!success && numOfExceptions < MAX_OP_EXCEPTIONS) {
      try (final DurationContext ignored = new DurationContext(opTimer)) {
        fs.delete(dirPath, true);
        success = true;
      } catch (IOException e) {
        LOG.error("Exception recorded in op: rmr, directory: {}", dirPath, e);
        numOfExceptions++;
        opErr.inc();
      }
    }
  }

  private void doRenameDir(int threadId) {
    Path dirPath = createDirPath(threadId);
    // The target dir_<threadId>_r sits next to the source under data, and only one rename is made
    // per worker.
    Path dirPathR = new Path(createDataDirPath(), String.format("dir_%d_r", threadId));
    int numOfExceptions = 0;
    boolean success = false;
    while (!success && numOfExceptions < MAX_OP_EXCEPTIONS) {
      try (final DurationContext ignored = new DurationContext(opTimer)) {
        if (!fs.rename(dirPath, dirPathR)) {
          throw new IOException("rename_dir failed for " + dirPath);
        }
        success = true;
      } catch (IOException e) {
        LOG.error("Exception recorded in op: rename_dir, directory: {}", dirPath, e);
        numOfExceptions++;
        opErr.inc();
      }
    }
  }

  /**
   * Stats the worker directory numOfFiles times, the directory counterpart of the list operation's
   * repeat count.
   */
  private void doDirStat(int threadId) {
    Path dirPath = createDirPath(threadId);
    int numOfExceptions = 0;
    for (long i = 0; i < numOfFiles; i++) {
      boolean success = false;
      while (!success && numOfExceptions < MAX_OP_EXCEPTIONS) {
        try (final DurationContext ignored = new DurationContext(opTimer)) {
          fs.getFileStatus(dirPath);
          success = true;
        } catch (IOException e) {
          LOG.error("Exception recorded in op: stat_dir, dir: {}", dirPath, e);
          numOfExceptions++;
          opErr.inc();
        }
      }
    }
  }

  @Override
  public String name() {
    return NAME;
  }

  @Override
  public Options options() {
    return baseOptions()
        .addOption(CONF)
        .addOption(BASE_DIR)
        .addOption(BYTES_TO_WRITE)
        .addOption(NUM_OF_FILES)
        .addOption(MAPS)
        .addOption(OPERATION);
  }

  @Override
  protected void validate() {
    // When --conf is given, the file must exist locally before it is added as a resource, so a
    // missing file stops the run before anything is benchmarked.
    String confPath = cli.getOptionValue(CONF);
    if(confPath != null) {
      Preconditions.checkArgument(Files.exists(Paths.get(confPath)),
          "Conf path %s does not exist.", confPath);
      conf.addResource(new Path(confPath));
    }

    baseDir = cli.getOptionValue(BASE_DIR);
    Preconditions.checkArgument(StringUtils.isNotEmpty(baseDir),
        "baseDir cannot be null or empty.");

    String value = cli.getOptionValue(BYTES_TO_WRITE, "0");
    // isNumeric accepts only digits, so a sign such as "-5" is rejected; a string of digits too
    // large for an int passes this check and then makes Integer.parseInt throw
    // NumberFormatException.
    Preconditions.checkArgument(StringUtils.isNotEmpty(value) &&
            StringUtils.isNumeric(value),
        "bytesToWrite must be a non-negative integer.");
    bytesToWrite = Integer.parseInt(value);

    value = cli.getOptionValue(NUM_OF_FILES, "1");
    Preconditions.checkArgument(StringUtils.isNotEmpty(value) &&
            StringUtils.isNumeric(value),
        "numberOfFiles must be a positive integer.");
    numOfFiles = Integer.parseInt(value);

    value = cli.getOptionValue(MAPS, "1");
    Preconditions.checkArgument(StringUtils.isNotEmpty(value) &&
            StringUtils.isNumeric(value),
        "maps must be a positive integer.");
    maps = Integer.parseInt(value);
    // Guards the pool size and task count, since "0" passes the digit check above.
    Preconditions.checkArgument(maps > 0, "maps %s must be positive.", maps);

    operation = cli.getOptionValue(OPERATION);
    Preconditions.checkNotNull(operation, "operation cannot be null or empty.");
    // Checked against the same set that drives the help text, so run's final else branch can only
    // be reached if the two lists of operations drift apart.
    Preconditions.checkArgument(OP_SET.contains(operation),
        "operation must be one of the values: %s", Joiner.on(",").join(OP_SET));
  }

  @Override
  public void run() throws Exception {
    Path basePath = new Path(baseDir);
    // The FileSystem is chosen from the base path's URI scheme and authority, so baseDir may name
    // any file system the configuration supports.
    fs = FileSystem.get(basePath.toUri(), conf);
    if (OP_CREATE_WRITE.equals(operation)) {
      // create_write starts by removing the whole baseDir recursively, not only its data
      // directory, so anything else stored under baseDir is lost.
      LOG.info("Deleting data directory {}", basePath);
      fs.delete(basePath, true);
    }

    // One pool thread per map; each submitted task gets its loop index as the threadId that picks
    // its directory.
    threadPool = ThreadPools.newWorkerPool("NNBench-thread", maps);

    // The clock starts after the FileSystem is opened and the pool is created, so the elapsed time
    // covers only task submission and execution.
    long startTs = System.currentTimeMillis();
    List<Future<?>> futures = Lists.newArrayList();
    for (int i = 0; i < maps; i++) {
      final int threadId = i;
      Future<?> future;
      if (OP_CREATE_WRITE.equals(operation)) {
        future = threadPool.submit(() -> doCreateWrite(threadId));
      } else if (OP_OPEN_READ.equals(operation)) {
        future = threadPool.submit(() -> doOpenRead(threadId));
      } else if (OP_RENAME.equals(operation)) {
        future = threadPool.submit(() -> doRename(threadId));
      } else if (OP_DELETE.equals(operation)) {
        future = threadPool.submit(() -> doDelete(threadId));
      } else if (OP_LIST.equals(operation)) {
        future = threadPool.submit(() -> doList(threadId));
      } else if (OP_FSTAT.equals(operation)) {
        future = threadPool.submit(() -> doFstat(threadId));
      } else if (OP_RMR.equals(operation)) {
        future = threadPool.submit(() -> doRmr(threadId));
      } else if (OP_RENAME_DIR.equals(operation)) {
        future = threadPool.submit(() -> doRenameDir(threadId));
      } else if (OP_DIR_STAT.equals(operation)) {
        future = threadPool.submit(() -> doDirStat(threadId));
      } else {
        throw new IllegalStateException("Unknown operation " + operation);
      }
      futures.add(future);
    }

    // Waits for every task; IOExceptions are caught inside the tasks, so only other exceptions
    // come back here, wrapped in ExecutionException, and they abort the run before any result is
    // printed.
    for (Future<?> f : futures) {
      f.get();
    }
    long endTs = System.currentTimeMillis();
    printResult(endTs - startTs);
  }

  private void printResult(long elapsedMills) {
    System.out.print(formatResult(elapsedMills));
  }

  private String formatResult(long elapsedMills) {
    // Operations per second, from attempts per elapsed millisecond; for example 5000 attempts over
    // 2500 ms give 5000 / 2500 * 1000 = 2000.0, and an elapsed time of 0 ms yields Infinity or
    // NaN.
    double txnPerSecond = (double) opTimer.getCount() / elapsedMills * 1000;
    // The timer stores durations in nanoseconds, so each statistic is converted to milliseconds
    // before it is printed; all tasks have finished by now, so the repeated snapshots see the same
    // data.
    double mean = toMills(opTimer.getSnapshot().getMean());
    double median = toMills(opTimer.getSnapshot().getMedian());
    double p75 = toMills(opTimer.getSnapshot().get75thPercentile());
    double p99 = toMills(opTimer.getSnapshot().get99thPercentile());
    double p999 = toMills(opTimer.getSnapshot().get999thPercentile());
    double min = toMills(opTimer.getSnapshot().getMin());
    double max = toMills(opTimer.getSnapshot().getMax());

    StringBuilder sb = new StringBuilder();
    sb.append("=== NNBench results - ").append(operation).append(NEW_LINE);
    sb.append("TPS (ops/s)          :").append(String.format("%.1f", txnPerSecond)).append(NEW_LINE);
    sb.append("TotalCount           :").append(opTimer.getCount()).append(NEW_LINE);
    sb.append("TotalErrorCount      :").append(opErr.getCount()).append(NEW_LINE);
    sb.append("Avg latency (ms)     :").append(String.format("%.1f", mean)).append(NEW_LINE);
    sb.append("Median latency (ms)  :").append(String.format("%.1f", median)).append(NEW_LINE);
    sb.append("P75 latency (ms)     :").append(String.format("%.1f", p75)).append(NEW_LINE);
    sb.append("P99 latency (ms)     :").append(String.format("%.1f", p99)).append(NEW_LINE);
    sb.append("P999 latency (ms)    :").append(String.format("%.1f", p999)).append(NEW_LINE);
    sb.append("Min latency (ms)     :").append(String.format("%.1f", min)).append(NEW_LINE);
    sb.append("Max latency (ms)     :").append(String.format("%.1f", max)).append(NEW_LINE);
    return sb.toString();
  }

  /**
   * Divides by one million; for example 2,500,000 ns becomes 2.5 ms.
   */
  private double toMills(double nanos) {
    return nanos / (1000 * 1000);
  }

  @Override
  public void shutdown() {
    if (threadPool != null) {
      CommonUtils.runQuietly(() -> threadPool.shutdown());
    }
    if (fs != null) {
      CommonUtils.runQuietly(fs::close);
    }
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("baseDir", baseDir)
        .add("bytesToWrite", bytesToWrite)
        .add("numOfFiles", numOfFiles)
        .add("maps", maps)
        .add("operation", operation)
        .toString();
  }

  public static void main(String[] args) {
    // Delegates parsing, setup, validation and the run to the Command base class's execute.
    new NNBench().execute(args);
  }
}

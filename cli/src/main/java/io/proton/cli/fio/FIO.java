/*
 * Benchmarks a Hadoop filesystem from the command line by writing or reading sets of files and
 * reporting throughput. validate parses the options into fields, and it relies on the conf that
 * initialize built. run opens the filesystem named by baseDir and submits one task per map to a
 * worker pool. Each task processes numOfFiles files under baseDir/data, named by its thread id and
 * file index, and returns one IOStats per file; run merges these in submit order and printResult
 * derives the summary figures. Tasks count their IOExceptions in a shared atomic counter instead
 * of failing, so a read run against missing files still finishes and reports errors.
 */
package io.proton.cli.fio;

import io.proton.cli.cmd.Command;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.ThreadPools;
import io.proton.fs.FSUtils;
import io.proton.shaded.com.google.common.base.Joiner;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Lists;
import io.proton.shaded.org.apache.commons.cli.Option;
import io.proton.shaded.org.apache.commons.cli.Options;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The filesystem IO benchmark tools.
 */
public class FIO extends Command {
  private static final Logger LOG = LoggerFactory.getLogger(FIO.class);
  private static final String NAME = "fio";
  private static final String DATA_DIR = "data";
  private static final String NEW_LINE = "\n";

  /**
   * operation sets
   */
  public static final String OP_WRITE = "write";
  public static final String OP_SEQ_READ = "seq_read";
  public static final String OP_RAND_READ = "rand_read";
  public static final String OP_NORM_READ = "norm_read";
  public static final String OP_CLEAN = "clean";
  /**
   * This list drives the help text of the operation option and the membership check in validate,
   * and run dispatches on the same constants.
   */
  private static final List<String> OP_SET = Lists.newArrayList
      (OP_WRITE, OP_SEQ_READ, OP_RAND_READ, OP_NORM_READ, OP_CLEAN);

  /**
   * command options
   */
  private static final Option OPT_CONF = Option.builder()
      .option("c")
      .longOpt("conf")
      .type(String.class)
      .hasArg()
      .desc("The path of hadoop core-site.xml")
      .build();
  private static final Option OPT_MAPS = Option.builder()
      .option("m")
      .longOpt("maps")
      .type(String.class)
      .hasArg()
      .desc("Thread pool size to run the filesystem io benchmark, default is 1.")
      .build();
  private static final Option OPT_BASE_DIR = Option.builder()
      .option("d")
      .longOpt("baseDir")
      .type(String.class)
      .hasArg()
      .required()
      .desc("The base directory to run filesystem io benchmark.")
      .build();
  /**
   * validate reads the raw string value and parses it itself, so the declared type plays no part
   * in conversion.
   */
  private static final Option OPT_FILE_SIZE = Option.builder()
      .option("s")
      .longOpt("fileSize")
      .type(Long.class)
      .hasArg()
      .desc("The file byte size, default is 1048576 (1MB).")
      .build();
  private static final Option OPT_NUM_OF_FILES = Option.builder()
      .option("n")
      .longOpt("numberOfFiles")
      .type(Integer.class)
      .hasArg()
      .desc("Number of files to process, default is 1.")
      .build();
  private static final Option OPT_OPERATION = Option.builder()
      .option("o")
      .longOpt("operation")
      .type(String.class)
      .hasArg()
      .required()
      .desc(String.format("Values: %s.", Joiner.on(",").join(OP_SET)))
      .build();
  /**
   * validate parses this with Integer.parseInt, so a value beyond int range fails with
   * NumberFormatException even though it passes the digit check.
   */
  private static final Option OPT_BUFFER_SIZE = Option.builder()
      .option("b")
      .longOpt("bufferSize")
      .type(Long.class)
      .hasArg()
      .desc("The io buffer size, default is 1000000.")
      .build();

  /**
   * command parameters
   */
  private Configuration conf;
  /**
   * Overwritten in validate, where "1" is also the default for the option.
   */
  private int maps = 1;
  private String baseDir;
  /**
   * Only doWrite uses this; the read paths take each file's actual length from its file status.
   */
  private long fileSize;
  private int numOfFiles;
  private String operation;
  private int bufferSize;

  /**
   * Created in run from baseDir's URI and closed in shutdown.
   */
  private FileSystem fs;
  private ExecutorService threadPool;
  /**
   * Incremented from worker threads at the same time, hence atomic.
   */
  private final AtomicInteger taskErrCount = new AtomicInteger(0);
  /**
   * A plain list is enough because only run's calling thread fills it, after each future
   * completes.
   */
  private final List<IOStats> results = Lists.newArrayList();

  static {
    // Registering these default resources makes every Configuration created afterwards load the
    // HDFS and MapReduce settings files too.
    Configuration.addDefaultResource("hdfs-default.xml");
    Configuration.addDefaultResource("hdfs-site.xml");
    Configuration.addDefaultResource("mapred-default.xml");
    Configuration.addDefaultResource("mapred-site.xml");
  }

  @Override
  protected void initialize(String[] args) throws Exception {
    this.conf = FSUtils.toHadoopConf(conf());
  }

  private Path dataPath() {
    return new Path(baseDir, DATA_DIR);
  }

  /**
   * For example, thread 2 and file 0 give baseDir/data/file_2_0. Write and read use the same
   * naming, so a read finds a file only if an earlier write used at least as many maps and files.
   */
  private Path newFilePath(int threadId, int fileId) {
    return new Path(dataPath(), String.format("file_%d_%d", threadId, fileId));
  }

  public int taskErrCount() {
    return taskErrCount.get();
  }

  public List<IOStats> results() {
    return results;
  }

  /**
   * Writes each file from one zero-filled buffer, overwriting any existing file. One stats entry
   * is added per file even when the write fails.
   */
  private List<IOStats> doWrite(int threadId) {
    byte[] buffer = new byte[bufferSize];
    List<IOStats> ioStats = Lists.newArrayList();
    for (int i = 0; i < numOfFiles; i++) {
      Path filePath = newFilePath(threadId, i);
      long startTs = System.currentTimeMillis();
      try (OutputStream out = fs.create(filePath, true, bufferSize)) {
        // With fileSize 2,500,000 and bufferSize 1,000,000, the chunks are 1,000,000, then
        // 1,000,000, then 500,000, and the loop ends when remain drops to -500,000.
        for (long remain = fileSize; remain > 0; remain -= bufferSize) {
          int size = (int) Math.min(remain, bufferSize);
          out.write(buffer, 0, size);
        }
      } catch (IOException e) {
        LOG.error("Failed to write file {}", filePath, e);
        taskErrCount.incrementAndGet();
      } finally {
        // Because this runs in finally, a failed file still counts toward TotalCount and is
        // credited with the full fileSize.
        ioStats.add(IOStats.of(operation, System.currentTimeMillis() - startTs, fileSize));
      }
    }
    return ioStats;
  }

  /**
   * Reads each file front to back until its reported length has been read or the stream hits end
   * of file.
   */
  private List<IOStats> doSeqRead(int threadId) {
    byte[] buffer = new byte[bufferSize];
    List<IOStats> ioStats = Lists.newArrayList();
    for (int i = 0; i < numOfFiles; i++) {
      Path filePath = newFilePath(threadId, i);
      long startTs = System.currentTimeMillis();
      long totalSize = 0;
      try {
        totalSize = fs.getFileStatus(filePath).getLen();
        try (InputStream in = fs.open(filePath)) {
          // Restarting the clock here leaves the status lookup and the open out of the measured
          // time.
          startTs = System.currentTimeMillis();
          long actualSize = 0;
          while (actualSize < totalSize) {
            int n = in.read(buffer, 0, bufferSize);
            // A negative count means end of file. Stopping here keeps the loop from spinning when
            // the file is shorter than its status said.
            if (n < 0) {
              break;
            }
            actualSize += n;
          }
        }
      } catch (IOException e) {
        LOG.error("Failed to do seqRead for file {}", filePath, e);
        taskErrCount.incrementAndGet();
      } finally {
        // If getFileStatus failed, totalSize is still 0, so the entry adds no bytes.
        ioStats.add(IOStats.of(operation, System.currentTimeMillis() - startTs, totalSize));
      }
    }
    return ioStats;
  }

  /**
   * Issues positional reads at offsets drawn from gen until the bytes read add up to the file
   * length. The offsets may overlap or repeat, so the volume read matches the file size without
   * covering every byte. A read near the end returns fewer bytes: with a length of 1,000,000 and
   * pos 900,000, at most 100,000 come back.
   */
  private List<IOStats> doRandRead(int threadId, Generator gen) {
    byte[] buffer = new byte[bufferSize];
    List<IOStats> ioStats = Lists.newArrayList();
    for (int i = 0; i < numOfFiles; i++) {
      Path filePath = newFilePath(threadId, i);
      long startTs = System.currentTimeMillis();
      long totalSize = 0;
      try {
        totalSize = fs.getFileStatus(filePath).getLen();
        try (FSDataInputStream in = fs.open(filePath)) {
          startTs = System.currentTimeMillis();
          long actualSize = 0;
          long pos = gen.next(0, totalSize);
          while (actualSize < totalSize) {
            // The positional read leaves the stream's own position unchanged, so each call depends
            // only on pos.
            int n = in.read(pos, buffer, 0, bufferSize);
            if (n < 0) {
              break;
            }
            actualSize += n;
            pos = gen.next(0, totalSize);
          }
        }
      } catch (IOException e) {
        LOG.error("Failed to do randRead for file {}", filePath, e);
        taskErrCount.incrementAndGet();
      } finally {
        ioStats.add(IOStats.of(operation, System.currentTimeMillis() - startTs, totalSize));
      }
    }
    return ioStats;
  }

  @Override
  protected String name() {
    return NAME;
  }

  @Override
  public Options options() {
    return baseOptions()
        .addOption(OPT_CONF)
        .addOption(OPT_MAPS)
        .addOption(OPT_BASE_DIR)
        .addOption(OPT_FILE_SIZE)
        .addOption(OPT_NUM_OF_FILES)
        .addOption(OPT_OPERATION)
        .addOption(OPT_BUFFER_SIZE);
  }

  @Override
  protected void validate() {
    String confPath = cli.getOptionValue(OPT_CONF);
    if (StringUtils.isNotEmpty(confPath)) {
      Preconditions.checkArgument(Files.exists(Paths.get(confPath)),
          "Conf path %s does not exist.", confPath);
      conf.addResource(new Path(confPath));
    }

    // isNumeric accepts only digits, so "-1" or "1.5" fails here, while "0" passes this check and
    // is rejected by the positive check below.
    String value = cli.getOptionValue(OPT_MAPS, "1");
    Preconditions.checkArgument(StringUtils.isNotEmpty(value) && StringUtils.isNumeric(value),
        "maps must be a positive integer.");
    maps = Integer.parseInt(value);
    Preconditions.checkArgument(maps > 0, "maps %s must be positive.", maps);

    baseDir = cli.getOptionValue(OPT_BASE_DIR);
    Preconditions.checkArgument(StringUtils.isNotEmpty(baseDir), "baseDir cannot be null or empty.");

    value = cli.getOptionValue(OPT_FILE_SIZE, "1048576");
    Preconditions.checkArgument(StringUtils.isNotEmpty(value) && StringUtils.isNumeric(value),
        "fileSize must be a positive integer.");
    this.fileSize = Long.parseLong(value);
    Preconditions.checkArgument(this.fileSize > 0, "fileSize %s must be a positive integer", fileSize);

    value = cli.getOptionValue(OPT_NUM_OF_FILES, "1");
    Preconditions.checkArgument(StringUtils.isNotEmpty(value) && StringUtils.isNumeric(value),
        "numberOfFiles must be a positive integer.");
    this.numOfFiles = Integer.parseInt(value);
    Preconditions.checkArgument(numOfFiles > 0, "numberOfFiles %s must be positive.", numOfFiles);

    operation = cli.getOptionValue(OPT_OPERATION);
    Preconditions.checkArgument(StringUtils.isNotEmpty(operation), "operation cannot be null or empty.");
    // The operation is checked against OP_SET, so the final else branch in run cannot be reached
    // after validate passes.
    Preconditions.checkArgument(OP_SET.contains(operation),
        "operation %s must be one of the values: %s", operation, Joiner.on(",").join(OP_SET));

    value = cli.getOptionValue(OPT_BUFFER_SIZE, "1000000");
    Preconditions.checkArgument(StringUtils.isNotEmpty(value) && StringUtils.isNumeric(value),
        "bufferSize must be a positive integer.");
    this.bufferSize = Integer.parseInt(value);
    Preconditions.checkArgument(bufferSize > 0, "bufferSize %s must be a positive integer", bufferSize);
  }

  @Override
  public void run() throws Exception {
    // The URI scheme of baseDir selects the FileSystem implementation.
    this.fs = FileSystem.get(new Path(baseDir).toUri(), conf);

    this.threadPool = ThreadPools.newWorkerPool("fio-threads", maps);
    // The wall-clock interval begins after pool creation and includes the recursive delete done
    // for write.
    long startTs = System.currentTimeMillis();
    List<Future<List<IOStats>>> futures = Lists.newArrayList();
    if (OP_WRITE.equals(operation)) {
      // The whole data directory is removed recursively first, so files left over from a run with
      // more maps or files do not remain.
      fs.delete(dataPath(), true);
      for (int i = 0; i < maps; i++) {
        final int threadId = i;
        futures.add(threadPool.submit(() -> doWrite(threadId)));
      }
    } else if (OP_SEQ_READ.equals(operation)) {
      for (int i = 0; i < maps; i++) {
        final int threadId = i;
        futures.add(threadPool.submit(() -> doSeqRead(threadId)));
      }
    } else if (OP_RAND_READ.equals(operation)) {
      for (int i = 0; i < maps; i++) {
        final int threadId = i;
        // Each task gets its own generator instance; both generator kinds draw from
        // ThreadLocalRandom.
        futures.add(threadPool.submit(() -> doRandRead(threadId, new RandGenerator())));
      }
    } else if (OP_NORM_READ.equals(operation)) {
      for (int i = 0; i < maps; i++) {
        final int threadId = i;
        futures.add(threadPool.submit(() -> doRandRead(threadId, new NormGenerator())));
      }
    } else if (OP_CLEAN.equals(operation)) {
      // clean submits no tasks, so the result loop adds nothing and the report shows a TotalCount
      // of 0.
      fs.delete(dataPath(), true);
    } else {
      throw new IllegalStateException("Unknown operation " + operation);
    }

    // get blocks on each task in submit order. An unchecked exception inside a task comes out of
    // run as an ExecutionException.
    for (Future<List<IOStats>> f : futures) {
      results.addAll(f.get());
    }
    long endTs = System.currentTimeMillis();
    printResult(results, endTs - startTs);
  }

  /**
   * Total throughput divides by the wall-clock time, while throughput per map divides by the sum
   * of per-file times. With two maps each writing one 100 MB file in 10 s at the same time, the
   * wall clock is 10 s, so total throughput is 200 / 10 = 20 MB/s and per-map throughput is 200 /
   * 20 = 10 MB/s.
   */
  private void printResult(List<IOStats> ioStats, long elapsedMills) {
    int tasks = ioStats.size();
    long totalBytes = ioStats.stream().mapToLong(IOStats::byteSize).sum();
    long totalMillis = ioStats.stream().mapToLong(IOStats::elapsedMills).sum();

    // exec time in sec
    double execTimeSec = elapsedMills / 1000.0;
    // total bytes mb
    double totalMB = totalBytes / 1048576.0;
    // total throughput
    double totalThroughput = totalMB / execTimeSec;
    // throughput per map
    double throughputPerMap = totalMB / (totalMillis / 1000.0);

    // average IO rate mb - sum of task bandwidths / total tasks
    double sumBandwidth = .0;
    for (IOStats stats : ioStats) {
      // The per-file rate is megabytes divided by seconds. For example, 1 MB in 250 ms gives 4
      // MB/s.
      double bandwidth = stats.byteSize() / 1048576.0 / (stats.elapsedMills() / 1000.0);
      sumBandwidth += bandwidth;
    }
    double avgBandwidth =  sumBandwidth / tasks;

    // std.dev=standard deviation = sqrt(sum((bandwidth(i) - avgBandwidth)^2) / tasks)
    double sum = .0;
    for (IOStats stats : ioStats) {
      double bandwidth = stats.byteSize() / 1048576.0 / (stats.elapsedMills() / 1000.0);
      sum += (bandwidth - avgBandwidth) * (bandwidth - avgBandwidth);
    }
    // This is the population deviation, dividing by the task count rather than the count minus
    // one.
    double stdDev = Math.sqrt(sum / tasks);

    StringBuilder sb = new StringBuilder();
    sb.append("=== FIO results -").append(operation).append(NEW_LINE);
    sb.append("TotalCount                  :").append(tasks).append(NEW_LINE);
    sb.append("TotalErrorCount             :").append(taskErrCount.get()).append(NEW_LINE);
    sb.append("Total bytes processed (MB)  :").append(String.format("%.1f", totalMB)).append(NEW_LINE);
    sb.append("Total throughput (MB/sec)   :").append(String.format("%.1f", totalThroughput)).append(NEW_LINE);
    sb.append("Throughput per map (MB/sec) :").append(String.format("%.1f", throughputPerMap)).append(NEW_LINE);
    sb.append("Average IO rate (MB/sec)    :").append(String.format("%.1f", avgBandwidth)).append(NEW_LINE);
    sb.append("IO rate std deviation       :").append(String.format("%.1f", stdDev)).append(NEW_LINE);
    sb.append("Exec time (sec)             :").append(String.format("%.1f", execTimeSec)).append(NEW_LINE);
    System.out.print(sb);
  }

  @Override
  public void shutdown() {
    // The null checks cover a shutdown that happens before run has created the pool or the
    // filesystem.
    if (null != threadPool) {
      CommonUtils.runQuietly(() -> threadPool.shutdown());
    }
    if (fs != null) {
      CommonUtils.runQuietly(() -> fs.close());
    }
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("baseDir", baseDir)
        .add("fileSize", fileSize)
        .add("numOfFiles", numOfFiles)
        .add("operation", operation)
        .add("maps", maps)
        .toString();
  }

  private static class RandGenerator implements Generator {
    @Override
    public long next(long startOff, long endOff) {
      // Uniform in the half-open range from startOff up to, but not including, endOff.
      return ThreadLocalRandom.current().nextLong(startOff, endOff);
    }
  }

  private static class NormGenerator implements Generator {
    @Override
    public long next(long startOff, long endOff) {
      // The mean is half the range length and is added to startOff, and theta is a third of it, so
      // about 99.7% of draws fall inside the range. Draws outside the range are redrawn. For the
      // range 0 to 1,000,000 the mean is 500,000 and theta is 166,666.
      long mean = (endOff - startOff) / 2L;
      long theta = mean / 3;
      long pos;
      ThreadLocalRandom rnd = ThreadLocalRandom.current();
      do {
        pos = startOff + (long) (rnd.nextGaussian() * theta) + mean;
      } while (pos < startOff || pos >= endOff);
      return pos;
    }
  }

  /**
   * Implementations return an offset in the half-open range from startOff to endOff; doRandRead
   * passes 0 and the file length.
   */
  private interface Generator {
    long next(long startOff, long endOff);
  }

  /**
   * Entry point that hands the arguments to the inherited command execution.
   */
  public static void main(String[] args) {
    new FIO().execute(args);
  }
}

/*
 * Command-line benchmark for a page-type cache with byte-array keys and values. validate() reads
 * the operation, the thread count, the value size and the per-thread operation count. run() builds
 * the cache and a worker pool, submits one task per thread, waits for all tasks and prints
 * throughput, latency and hit statistics. A load task only puts, while a run task picks put or get
 * at random for each key over the same key range, so a load with the same thread and count
 * settings lets later gets find entries. All tasks share the timers, counters and meters, which
 * are read only after every task has finished.
 */
package io.proton.cli.cache;

import io.proton.cache.Cache;
import io.proton.cache.CacheType;
import io.proton.cache.Reader;
import io.proton.cache.encoders.Encoders;
import io.proton.cli.cmd.Command;
import io.proton.common.conf.Conf;
import io.proton.common.metric.DurationContext;
import io.proton.common.util.Bytes;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.ThreadPools;
import io.proton.shaded.com.codahale.metrics.Counter;
import io.proton.shaded.com.codahale.metrics.Meter;
import io.proton.shaded.com.codahale.metrics.Timer;
import io.proton.shaded.com.google.common.base.Joiner;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.collect.Lists;
import io.proton.shaded.org.apache.commons.cli.Option;
import io.proton.shaded.org.apache.commons.cli.Options;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;

import static io.proton.shaded.com.google.common.base.Preconditions.checkArgument;
import static io.proton.shaded.com.google.common.base.Preconditions.checkNotNull;

public class CacheBench extends Command {

  private static final String NAME = "cbench";
  private static final String NEW_LINE = "\n";

  private static final String OP_LOAD = "load";
  private static final String OP_RUN = "run";
  /**
   * Allowed values of -o; validate() checks membership, and the option description lists them.
   */
  private static final List<String> OP_SET = Lists.newArrayList(OP_LOAD, OP_RUN);

  /**
   * Marked required, so the parser rejects a command line without -o; --help still works because
   * execute() checks for it before parsing.
   */
  private static final Option OPT_OPERATION = Option.builder()
      .option("o")
      .longOpt("operation")
      .type(String.class)
      .hasArg()
      .required()
      .desc("Values: " + Joiner.on(",").join(OP_SET))
      .build();

  private static final Option OPT_THREADS = Option.builder()
      .option("t")
      .longOpt("threads")
      .type(Integer.class)
      .hasArg()
      .desc("Thread pool size to run the cache benchmark, default is 1.")
      .build();

  /**
   * Declared as Long but parsed with Integer.parseInt in validate(), so a value above
   * Integer.MAX_VALUE throws NumberFormatException.
   */
  private static final Option OPT_VAL_SIZE = Option.builder()
      .option("s")
      .longOpt("valueSize")
      .type(Long.class)
      .hasArg()
      .desc("The fixed byte size of value that add to cache, default is 1048576 (1MB).")
      .build();

  private static final Option OPT_NUM = Option.builder()
      .option("n")
      .longOpt("opNum")
      .type(Long.class)
      .hasArg()
      .desc("The operation number per thread to run, default is 100.")
      .build();

  /**
   * Latency timers shared by all worker tasks; formatResult derives count, throughput and
   * percentiles from them after all futures complete.
   */
  final Timer put = new Timer();
  final Timer get = new Timer();

  /**
   * Hits and misses are counted only by gets in the run operation, so a load leaves both at zero.
   */
  final Counter cacheHit = new Counter();
  final Counter cacheMiss = new Counter();

  final Meter putErr = new Meter();
  final Meter getErr = new Meter();

  /**
   * Written on the main thread in initialize(), validate() and run(), and read by pool workers and
   * by the shutdown hook thread.
   */
  private volatile Conf conf;
  private volatile String operation;
  private volatile int threads;
  private volatile int valueSize;
  private volatile long operationNum;
  private volatile ExecutorService threadPool;
  private volatile Cache<byte[], byte[]> cache;

  @Override
  public void initialize(String[] args) throws Exception {
    super.initialize(args);
    // Captures the Conf that Command assembled from the generic arguments; run() hands it to the
    // cache builder.
    this.conf = conf();
  }

  @Override
  protected String name() {
    return NAME;
  }

  @Override
  public Options options() {
    return baseOptions()
        .addOption(OPT_OPERATION)
        .addOption(OPT_THREADS)
        .addOption(OPT_VAL_SIZE)
        .addOption(OPT_NUM);
  }

  @Override
  protected void validate() {
    this.operation = cli.getOptionValue(OPT_OPERATION);
    checkNotNull(operation, "operation cannot be null or empty.");
    checkArgument(OP_SET.contains(operation), "operation must be one of the values: %s", Joiner.on(",").join(OP_SET));

    String value = cli.getOptionValue(OPT_THREADS, "1");
    // isNumeric accepts only digits, so "-1" or "1.5" fail here before parseInt runs; "0" passes
    // this check and is rejected by the one below.
    checkArgument(StringUtils.isNotEmpty(value) && StringUtils.isNumeric(value),
        "threads must be a positive integer.");
    this.threads = Integer.parseInt(value);
    checkArgument(this.threads > 0, "threads must be a positive integer.");

    value = cli.getOptionValue(OPT_VAL_SIZE, "1048576");
    checkArgument(StringUtils.isNotEmpty(value) && StringUtils.isNumeric(value),
        "value size must be a non-negative integer.");
    this.valueSize = Integer.parseInt(value);
    // Zero is allowed and produces empty values.
    checkArgument(this.valueSize >= 0, "value size must be a non-negative integer.");

    value = cli.getOptionValue(OPT_NUM, "100");
    checkArgument(StringUtils.isNotEmpty(value) && StringUtils.isNumeric(value),
        "operation number must be a positive long.");
    this.operationNum = Long.parseLong(value);
    checkArgument(operationNum > 0, "operation number must be a positive long.");
  }

  /**
   * Puts operationNum entries, with key ranges that do not overlap across threads: thread t covers
   * ids t*operationNum to (t+1)*operationNum-1, so with -n 100 thread 2 writes ids 200 to 299.
   */
  private Integer doLoad(int threadId) {
    // One buffer is reused for every put of this task.
    byte[] data = new byte[valueSize];
    for (int i = 0; i < operationNum; i++) {
      long id = threadId * operationNum + i;
      byte[] key = Bytes.toBytes(id);
      // Every value byte is the low byte of id; for example, id 205 fills the buffer with (byte)
      // 205 = -51, so neighbouring keys get different values.
      Arrays.fill(data, (byte) id);
      byte[] meta = Bytes.toBytes(id);
      // A failed put is counted in putErr, and the loop goes on to the next id.
      try (DurationContext ignored = new DurationContext(put)) {
        cache.put(key, data, meta);
      } catch (Exception e) {
        putErr.mark();
      }
    }
    return 0;
  }

  /**
   * Mixes puts and gets at random over the same id range that doLoad uses for this threadId, so
   * after a load with matching -t and -n every get targets a loaded key.
   */
  private Integer doRun(int threadId) {
    // Shared buffer: puts store its current content and gets read into it, so after a hit the next
    // put writes the bytes just read.
    byte[] data = new byte[valueSize];
    ThreadLocalRandom rnd = ThreadLocalRandom.current();

    for (int i = 0; i < operationNum; i++) {
      long id = threadId * operationNum + i;
      byte[] key = Bytes.toBytes(id);
      byte[] meta = Bytes.toBytes(id);
      if (rnd.nextBoolean()) {
        try (DurationContext ignored = new DurationContext(put)) {
          cache.put(key, data, meta);
        } catch (Exception e) {
          putErr.mark();
        }
      } else {
        // Resources close in reverse order, the reader before the duration context, so the timed
        // span includes the read. A null reader is allowed by try-with-resources and is simply not
        // closed.
        try (DurationContext ignored = new DurationContext(get); Reader<byte[]> r = cache.get(key)) {
          if (r == null) {
            cacheMiss.inc(1);
          } else {
            cacheHit.inc(1);
            // Reads up to valueSize bytes into the buffer; the content is not checked.
            r.read(data, 0, data.length);
          }
        } catch (Exception e) {
          getErr.mark();
        }
      }
    }
    return 0;
  }

  @Override
  public void run() throws Exception {
    // The pool size equals the task count, so every task can run on its own worker.
    this.threadPool = ThreadPools.newWorkerPool("cache-bench-threads", threads);
    this.cache = Cache.builder().cacheType(CacheType.PAGE).conf(conf)
        .keyEncoder(Encoders.BYTES)
        .metaEncoder(Encoders.BYTES).build();

    long startTs = System.currentTimeMillis();
    List<Future<?>> futures = Lists.newArrayList();

    if (OP_LOAD.equals(operation)) {
      for (int i = 0; i < threads; i++) {
        // Each task receives its loop index as threadId, which decides its key range.
        int threadId = i;
        futures.add(threadPool.submit(() -> doLoad(threadId)));
      }
    } else if (OP_RUN.equals(operation)) {
      for (int i = 0; i < threads; i++) {
        int threadId = i;
        futures.add(threadPool.submit(() -> doRun(threadId)));
      }
    } else {
      // Reached only when operation holds a value that did not pass through validate().
      throw new IllegalStateException("Unknown operation " + operation);
    }

    // Blocks until every task finishes; a task exception surfaces here as ExecutionException, and
    // run() then exits before printing any result.
    for (Future<?> f : futures) {
      f.get();
    }
    // Elapsed wall-clock time covers all tasks together, so the throughput computed from it is the
    // total across threads.
    long endTs = System.currentTimeMillis();
    printResult(endTs - startTs);
  }

  private void printResult(long elapsedMillis) {
    // In load mode the get section reports zero counts; in run mode both sections are divided by
    // the same elapsed time.
    System.out.print(formatResult("put", elapsedMillis, put, putErr));
    System.out.print(formatResult("get", elapsedMillis, get, getErr));
    System.out.print(formatCacheStats());
  }

  private String formatResult(String name, long elapsedMills, Timer timer, Meter errCnt) {
    // Operations per second from the total count and the wall time; for example, 500 puts in 2000
    // ms give 500 / 2000 * 1000 = 250.0.
    double ops = ((double) timer.getCount() / elapsedMills) * 1000;
    // Snapshot values are in nanoseconds and are converted to milliseconds for printing.
    double mean = toMills(timer.getSnapshot().getMean());
    double median = toMills(timer.getSnapshot().getMedian());
    double p75 = toMills(timer.getSnapshot().get75thPercentile());
    double p99 = toMills(timer.getSnapshot().get99thPercentile());
    double p999 = toMills(timer.getSnapshot().get999thPercentile());
    double min = toMills(timer.getSnapshot().getMin());
    double max = toMills(timer.getSnapshot().getMax());

    StringBuilder sb = new StringBuilder();
    sb.append("=== CacheBench results - ").append(name).append(NEW_LINE);
    sb.append("TPS (ops/s)          :").append(String.format("%.1f", ops)).append(NEW_LINE);
    sb.append("TotalCount           :").append(timer.getCount()).append(NEW_LINE);
    sb.append("TotalErrorCount      :").append(errCnt.getCount()).append(NEW_LINE);
    sb.append("Avg latency (ms)     :").append(String.format("%.1f", mean)).append(NEW_LINE);
    sb.append("Median latency (ms)  :").append(String.format("%.1f", median)).append(NEW_LINE);
    sb.append("P75 latency (ms)     :").append(String.format("%.1f", p75)).append(NEW_LINE);
    sb.append("P99 latency (ms)     :").append(String.format("%.1f", p99)).append(NEW_LINE);
    sb.append("P999 latency (ms)    :").append(String.format("%.1f", p999)).append(NEW_LINE);
    sb.append("Min latency (ms)     :").append(String.format("%.1f", min)).append(NEW_LINE);
    sb.append("Max latency (ms)     :").append(String.format("%.1f", max)).append(NEW_LINE);
    sb.append(NEW_LINE);
    return sb.toString();
  }

  private String formatCacheStats() {
    long hit = cacheHit.getCount();
    long miss = cacheMiss.getCount();
    long total = hit + miss;
    // The total <= 0 case avoids 0/0 when no gets ran; for example, 3 hits and 1 miss give 3 / 4.0
    // = 0.75.
    double hitRatio = total <= 0 ? 0D : hit / (hit + miss * 1.0D);

    StringBuilder sb = new StringBuilder();
    sb.append("=== CacheStatistics - ").append("get").append(NEW_LINE);
    sb.append("CacheHit (op)        :").append(hit).append(NEW_LINE);
    sb.append("CacheMiss (op)       :").append(miss).append(NEW_LINE);
    // The long cast truncates, so 2 hits out of 3 print as 66%, not 67%.
    sb.append("CacheHitRatio        :").append(String.format("%d%%", (long) (hitRatio * 100L)))
        .append(NEW_LINE);
    sb.append(NEW_LINE);
    return sb.toString();
  }

  private double toMills(double nanos) {
    // Divides by one million; for example, 2,500,000 ns becomes 2.5 ms.
    return nanos / 1000_000;
  }

  @Override
  public void shutdown() {
    if (threadPool != null) {
      CommonUtils.runQuietly(() -> threadPool.shutdown());
    }
    if (cache != null) {
      CommonUtils.runQuietly(() -> cache.shutdown());
    }
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("operation", operation)
        .add("threads", threads)
        .add("valueSize", valueSize)
        .add("operationNum", operationNum)
        .toString();
  }

  public static void main(String[] args) {
    new CacheBench().execute(args);
  }
}

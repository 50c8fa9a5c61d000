/*
 * Issues restore requests for objects in object storage, either for every object listed under a
 * path prefix or for the keys read from a file. initialize takes the restore path from the first
 * main parameter and builds a worker pool. run opens a result listener and then calls
 * restoreByPrefix when a path is set, otherwise restoreByFile. Both methods restore objects in
 * parallel on the shared pool, count successes and failures, and report each full key to the
 * listener. shutdown stops the pool.
 */
package io.proton.cli.cmd.restore;

import io.proton.cli.cmd.Command;
import io.proton.common.conf.Conf;
import io.proton.common.entity.MetaURI;
import io.proton.common.object.ObjectStorage;
import io.proton.common.object.ObjectStorageFactory;
import io.proton.common.object.ObjectUtils;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Tasks;
import io.proton.common.util.ThreadPools;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.base.Throwables;
import io.proton.shaded.org.apache.commons.cli.Option;
import io.proton.shaded.org.apache.commons.cli.Options;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Restore extends Command {
  private static final Logger LOG = LoggerFactory.getLogger(Restore.class);
  private static final String DEFAULT_TIER = "Standard";
  private static final int DEFAULT_RESTORE_DAYS = 1;
  private final Option days = Option.builder().option("d")
      .longOpt("days")
      .type(Integer.class)
      .hasArg()
      .desc("The effective days of restored replica object, the default value is 1 days."
      ).build();
  private final Option tier = Option.builder().option("tier")
      .longOpt("tier")
      .hasArg()
      .desc("The restore tier, the valid value are: Standard, Expedited, Bulk, the default value is Standard."
      ).build();
  private final Option thread = Option.builder().option("t")
      .longOpt("threads")
      .type(Integer.class)
      .hasArg()
      .desc("The thread numbers to restore objects.")
      .build();
  private final Option output = Option.builder().option("o")
      .longOpt("output")
      .hasArg()
      .desc(
          "The output dir path used to generate a SUCCEED file contains the objects restore succeed, and a FAILED file "
              + "contains the objects restored failed under the given output path, the file schema is "
              + "object_key,comment. If the output file is not set, nothing will be generated.")
      .build();
  private final Option input = Option.builder().option("f")
      .longOpt("file")
      .hasArg()
      .desc(
          "This CLI supports pass a file which contains the object keys to be restored, the file content format is "
              + "object_key,failed_reason, the failed reason can be empty, the objects in the file should belong to a "
              + "same bucket, You need to given either a file or a restored path at least, If both the file and "
              + "restore path exists, will use the restore path with high priority.")
      .build();

  /**
   * Empty when no main parameter was given; a non-empty value makes run choose prefix mode over
   * the input file.
   */
  private String restorePath;

  /**
   * Built in initialize and shared by both restore modes; shutdown checks it for null because
   * initialize may not have run.
   */
  private ExecutorService taskPool;

  @Override
  protected String name() {
    return "restore";
  }

  @Override
  public Options options() {
    return baseOptions().addOption(days).addOption(tier).addOption(thread).addOption(output).addOption(input);
  }

  @Override
  protected void initialize(String[] args)
      throws Exception {
    // Only the first main parameter is used; any further ones are ignored.
    this.restorePath = mainParameters.size() > 0 ? mainParameters.get(0) : "";
    this.taskPool = ThreadPools.newWorkerPool("Restore-", threads());
    // Needs at least one source, but a path does not have to exclude -f; if both are present, run
    // uses the path.
    Preconditions.checkArgument(StringUtils.isNotEmpty(this.restorePath) || cli.hasOption(this.input),
        "Either a restore path or a restore file need to be provided.");
  }


  @Override
  public void run()
      throws Exception {
    // The listener is closed once the chosen mode finishes or throws. An empty output value yields
    // EmptyListener, so no result files are written.
    try (ObjectOperationListener listener = newOutputListener(cli.getOptionValue(this.output, ""))) {
      int restoreDays = getInt(this.days, DEFAULT_RESTORE_DAYS);
      String restoreTier = cli.getOptionValue(this.tier, DEFAULT_TIER);
      if (StringUtils.isNotEmpty(this.restorePath)) {
        MetaURI uri = MetaURI.of(this.restorePath);
        restoreByPrefix(listener, uri, restoreDays, restoreTier);
      } else {
        String inputFile = cli.getOptionValue(this.input, "");
        // Guards the case where -f was passed with an empty value, which the check in initialize
        // lets through.
        Preconditions.checkState(StringUtils.isNotEmpty(inputFile), "Input file is not found.");
        restoreByFile(listener, inputFile, restoreDays, restoreTier);
      }
    }
  }

  void restoreByFile(ObjectOperationListener listener, String inputFile, int restoreDays, String restoreTier)
      throws IOException {
    List<String> objectKeys = readObjectKeys(inputFile);
    // An empty list returns here so that get(0) below never runs on an empty list.
    if (objectKeys.isEmpty()) {
      System.out.printf("Skip the restore process since not found any valid object from input file: %s%n", inputFile);
      return;
    }
    MetaURI firstObjUri = MetaURI.of(objectKeys.get(0));
    String schemeAndAuthority = String.format("%s://%s/", firstObjUri.scheme(), firstObjUri.authority());
    try (ObjectStorage storage = getObjectStorage(firstObjUri.scheme(), firstObjUri.authority(), conf())) {
      AtomicLong succeed = new AtomicLong(0);
      AtomicLong failed = new AtomicLong(0);
      // Each task catches its own exception, so a failing object is counted and reported without
      // stopping the others.
      parallelExecute(this.taskPool, objectKeys, fullKey -> {
        try {
          String key = fullKey.substring(schemeAndAuthority.length());
          storage.restore(key, restoreDays, restoreTier);
          listener.onSucceed(fullKey);
          succeed.incrementAndGet();
        } catch (Exception e) {
          // Only the root cause message is passed on as the failure comment; the full stack trace
          // goes to the debug log.
          listener.onFailed(fullKey, Throwables.getRootCause(e).getMessage());
          failed.incrementAndGet();
          LOG.debug("Failed to restore object {}", fullKey, e);
        }
      });
      // The total, succeed plus failed, equals the number of keys read, because each task
      // increments exactly one counter.
      System.out.printf(
          "Succeed to restore %s/%s objects from file %s, days:%s, tier: %s%n", succeed, succeed.get() + failed.get(),
          inputFile, restoreDays, restoreTier);
    }
  }

  void restoreByPrefix(ObjectOperationListener listener, MetaURI prefixUri, int restoreDays, String restoreTier)
      throws IOException {
    try (ObjectStorage storage = getObjectStorage(prefixUri.scheme(), prefixUri.authority(), conf())) {
      String prefix = ObjectUtils.uriToKey(prefixUri.toUri(), true);
      AtomicLong succeed = new AtomicLong(0);
      AtomicLong failed = new AtomicLong(0);
      // The counters are AtomicLong because the listing is consumed by tasks running concurrently
      // on the pool.
      parallelExecute(this.taskPool, storage.listAll(prefix, null), obj -> {
        // Prepare the full object keys for onSucceed or onFailed methods
        String fullKey = String.format("%s://%s/%s", prefixUri.scheme(), prefixUri.authority(), obj.key());
        try {
          storage.restore(obj.key(), restoreDays, restoreTier);
          listener.onSucceed(fullKey);
          succeed.incrementAndGet();
        } catch (Exception e) {
          listener.onFailed(fullKey, Throwables.getRootCause(e).getMessage());
          failed.incrementAndGet();
          LOG.debug("Failed to restore object {}", obj.key(), e);
        }
      });
      // The printed path is the bucket-relative prefix, not the URI the user passed.
      System.out.printf(
          "Succeed to restore %s/%s objects under path %s, days:%s, tier: %s%n", succeed, succeed.get() + failed.get(),
          prefix, restoreDays, restoreTier);
    }
  }

  /**
   * Each call creates a new storage instance; both callers close it with try-with-resources.
   */
  public ObjectStorage getObjectStorage(String scheme, String bucket, Conf conf) {
    return ObjectStorageFactory.create(scheme, bucket, conf);
  }

  @Override
  public void shutdown() {
    if (this.taskPool != null) {
      CommonUtils.runQuietly(this.taskPool::shutdown);
    }
  }

  public int threads() {
    // When -t is absent, the default is the processor count but at least 2: one CPU gives 2
    // threads, eight CPUs give 8.
    return getInt(this.thread, Math.max(2, Runtime.getRuntime().availableProcessors()));
  }

  /**
   * Shared by both restore modes so that every item runs as a task on the given pool through the
   * Tasks builder.
   */
  public static <I> void parallelExecute(ExecutorService pool, Iterable<I> items, Tasks.Task<I, IOException> action)
      throws IOException {
    Tasks.foreach(items)
        .executeWith(pool)
        .throwFailureWhenFinished()
        .run(action, IOException.class);
  }

  public static ObjectOperationListener newOutputListener(String output)
      throws IOException {
    if (StringUtils.isNotEmpty(output)) {
      File outputPath = new File(output);
      // Refuses any existing file or directory at this path, so results from an earlier run are
      // never mixed with new ones.
      if (outputPath.exists()) {
        throw new FileAlreadyExistsException(String.format("The output path %s already exists.", output));
      }
      outputPath.mkdirs();
      return new OutputFileListener(output);
    } else {
      return new EmptyListener();
    }
  }

  public static List<String> readObjectKeys(String inputFile)
      throws IOException {
    List<String> objectKeys;
    try (Stream<String> stream = Files.lines(Paths.get(inputFile))) {
      // Only empty lines are skipped; a line of spaces passes through and its whole text becomes
      // the key.
      objectKeys = stream.filter(line -> StringUtils.isNotEmpty(line))
          .map(line -> {
            String[] split = line.split(",");
            // String.split drops trailing empty strings, so "key," and "key" both yield one
            // element, while "," or ",," yields none and is rejected. A failed_reason may itself
            // hold commas, so further columns are ignored like the reason.
            if (split.length == 0) {
              throw new IllegalArgumentException(String.format("The line %s is invalid.", line));
            }
            // Only the first column is kept as the object key.
            return split[0];
          }).collect(Collectors.toList());
    }
    // Validation runs only after the whole file has been read, so a bad line anywhere fails before
    // any restore begins.
    validateObjectKeys(inputFile, objectKeys);
    return objectKeys;
  }

  private static void validateObjectKeys(String inputFile, List<String> objectKeys) {
    String schemeAndAuthority = "";
    for (String key : objectKeys) {
      if (schemeAndAuthority.isEmpty()) {
        MetaURI firstUri = MetaURI.of(key);
        schemeAndAuthority = String.format("%s://%s/", firstUri.scheme(), firstUri.authority());
      } else {
        if (!key.startsWith(schemeAndAuthority)) {
          throw new IllegalArgumentException(
              String.format("The object keys in the file %s should be under the same bucket.", inputFile));
        }
      }
    }
  }

  /**
   * Entry point; execute runs the command lifecycle with the raw arguments.
   */
  public static void main(String[] args)
      throws IOException {
    new Restore().execute(args);
  }

}

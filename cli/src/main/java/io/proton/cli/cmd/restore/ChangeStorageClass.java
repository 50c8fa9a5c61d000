/*
 * Changes the storage class of objects by copying each object onto its own key with a destination
 * storage class. The objects come either from listing everything under a path prefix or from a
 * file of full object keys, and the path wins when both are given. Each object is a task on a
 * worker pool. Its outcome goes to a listener that can write result files, and the counts of
 * succeeded and total objects are printed at the end. shutdown stops the pool.
 */
package io.proton.cli.cmd.restore;

import io.proton.cli.cmd.Command;
import io.proton.common.conf.Conf;
import io.proton.common.entity.MetaURI;
import io.proton.common.object.ObjectStorage;
import io.proton.common.object.ObjectStorageFactory;
import io.proton.common.object.ObjectUtils;
import io.proton.common.object.request.CopyRequest;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.ThreadPools;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.base.Throwables;
import io.proton.shaded.org.apache.commons.cli.Option;
import io.proton.shaded.org.apache.commons.cli.Options;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeStorageClass extends Command {
  private static final Logger LOG = LoggerFactory.getLogger(ChangeStorageClass.class);

  private final Option storageClass = Option.builder().option("s").longOpt("storageClass").hasArg().required()
      .desc(
          "The dest storage class, the storage class of objects under given path or file will been changed to the given " +
              "storage class.")
      .build();

  private final Option thread = Option.builder().option("t").longOpt("threads").type(Integer.class).hasArg()
      .desc("The thread numbers to change object storage class.")
      .build();

  private final Option output = Option.builder().option("o").longOpt("output").hasArg()
      .desc("The output dir path used to generate a SUCCEED file contains the objects changed succeed, " +
          "and a FAILED file contains the objects changed failed under the given output path, the file " +
          "schema is object_key,comment. " +
          "If the output file is not set, nothing will be generated.")
      .build();

  private final Option input = Option.builder().option("f").longOpt("file").hasArg()
      .desc("This CLI supports pass a file which contains the object keys to be changed, the file content format " +
          "is object_key,failed_reason, the failed reason can be empty, the objects in the file should belong to " +
          "a same bucket,You need to pass either a file or a changed path at least, If both the file and changed " +
          "path exists, will use the changed path with high priority.")
      .build();

  private String changedPath;
  private ExecutorService taskPool;

  @Override
  protected String name() {
    return "chsc";
  }

  @Override
  public Options options() {
    return baseOptions()
        .addOption(storageClass)
        .addOption(thread)
        .addOption(output)
        .addOption(input);
  }

  @Override
  protected void initialize(String[] args) throws Exception {
    // A missing positional path becomes the empty string, which run treats as a request to use the
    // input file instead.
    this.changedPath = mainParameters.size() > 0 ? mainParameters.get(0) : "";
    // The pool is created before the argument check, so it exists even when the check below fails;
    // shutdown stops it whenever it is non-null.
    this.taskPool = ThreadPools.newWorkerPool("ChangeStorageClass-", threads());
    Preconditions.checkArgument(StringUtils.isNotEmpty(changedPath) || cli.hasOption(input),
        "Either the a path or the a file need to be provided to choose which object whose storage " +
            "class will be changed.");
  }

  public int threads() {
    // The fallback is at least 2, e.g. 2 on a single-core machine and 8 on an 8-core one.
    return getInt(thread, Math.max(2, Runtime.getRuntime().availableProcessors()));
  }

  @Override
  public void run() throws Exception {
    // The listener is closed by try-with-resources after all processing, whichever branch runs;
    // without -o, an empty output path is passed to Restore.newOutputListener.
    try (ObjectOperationListener listener = Restore.newOutputListener(cli.getOptionValue(output, ""))) {
      String storageClass = cli.getOptionValue(this.storageClass);
      if (StringUtils.isNotEmpty(changedPath)) {
        MetaURI uri = MetaURI.of(changedPath);
        changeStorageClassByPrefix(listener, uri, storageClass);
      } else {
        String inputFile = cli.getOptionValue(input, "");
        Preconditions.checkState(StringUtils.isNotEmpty(inputFile), "Input file is not found.");
        changeStorageClassByFile(listener, inputFile, storageClass);
      }
    }
  }

  void changeStorageClassByFile(ObjectOperationListener listener, String inputFile, String storageClass)
      throws IOException {
    List<String> objectKeys = Restore.readObjectKeys(inputFile);
    if (objectKeys.isEmpty()) {
      System.out.printf("Skip the change storage class process since not found any valid object from input file: %s%n", inputFile);
      return;
    }

    // The storage client is opened for the scheme and bucket of the first key only, and that same
    // scheme-and-bucket prefix is stripped from every key.
    MetaURI firstObjUri = MetaURI.of(objectKeys.get(0));
    String schemeAndAuthority = String.format("%s://%s/", firstObjUri.scheme(), firstObjUri.authority());
    try (ObjectStorage storage = getObjectStorage(firstObjUri.scheme(), firstObjUri.authority(), conf())) {
      // The counters are atomic because tasks on several pool threads update them.
      AtomicLong succeed = new AtomicLong(0), failed = new AtomicLong(0);
      Restore.parallelExecute(taskPool, objectKeys, fullKey -> {
        try {
          String key = fullKey.substring(schemeAndAuthority.length());
          // Copying an object onto itself with a destination storage class is how the class gets
          // changed. Exceptions are caught per object, so one failure does not stop the rest.
          storage.copy(CopyRequest.builder().src(key).dst(key).dstStorageClass(storageClass).build());
          listener.onSucceed(fullKey);
          succeed.incrementAndGet();
        } catch (Exception e) {
          // Only the root cause's message is reported as the failure reason; the full stack trace
          // goes to the debug log.
          listener.onFailed(fullKey, Throwables.getRootCause(e).getMessage());
          failed.incrementAndGet();
          LOG.debug("Failed to change the storage class of object {}", fullKey, e);
        }
      });

      // Prints succeeded out of succeeded plus failed, e.g. 98/100 when two copies failed.
      System.out.printf("Succeed to change storage class of %s/%s objects from " +
          "file %s, storage class:%s%n", succeed, succeed.get() + failed.get(), inputFile, storageClass);
    }
  }

  public ObjectStorage getObjectStorage(String scheme, String bucket, Conf conf) {
    return ObjectStorageFactory.create(scheme, bucket, conf);
  }

  void changeStorageClassByPrefix(ObjectOperationListener listener, MetaURI uri, String storageClass) throws IOException {
    try (ObjectStorage storage = getObjectStorage(uri.scheme(), uri.authority(), conf())) {
      // The URI is turned into a key prefix, and every object listed under it is processed.
      String prefix = ObjectUtils.uriToKey(uri.toUri(), true);
      AtomicLong succeed = new AtomicLong(0), failed = new AtomicLong(0);
      Restore.parallelExecute(taskPool, storage.listAll(prefix, null), obj -> {
        String fullKey = String.format("%s://%s/%s", uri.scheme(), uri.authority(), obj.key());
        try {
          storage.copy(CopyRequest.builder().src(obj.key()).dst(obj.key()).dstStorageClass(storageClass).build());
          listener.onSucceed(fullKey);
          succeed.incrementAndGet();
        } catch (Exception e) {
          listener.onFailed(fullKey, Throwables.getRootCause(e).getMessage());
          failed.incrementAndGet();
          LOG.debug("Failed to change storage class of object {}", obj.key(), e);
        }
      });

      System.out.printf("Succeed to change storage class of %s/%s objects under path %s, storage class:%s%n",
          succeed, succeed.get() + failed.get(), prefix, storageClass);
    }
  }

  @Override
  public void shutdown() {
    // Stops the worker pool, which exists only once initialize has created it.
    if (taskPool != null) {
      CommonUtils.runQuietly(taskPool::shutdown);
    }
  }

  public static void main(String[] args) {
    new ChangeStorageClass().execute(args);
  }
}

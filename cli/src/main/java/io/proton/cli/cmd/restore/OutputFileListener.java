/*
 * Records per-object results in two files, SUCCEED and FAILED, under the given directory, one
 * key,comment line each. Successes get the comment SUCCEED; failures get the reported reason.
 */
package io.proton.cli.cmd.restore;

import io.proton.common.util.CommonUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.nio.file.Path;
import java.nio.file.Paths;

public class OutputFileListener implements ObjectOperationListener {

  public static final String SUCCESS_FILE_NAME = "SUCCEED";
  public static final String FAILED_FILE_NAME = "FAILED";
  private final String lineFormat = "%s,%s\n";
  private final BufferedWriter succeedWriter;
  private final BufferedWriter failedWriter;

  public OutputFileListener(String path) {
    Path successFile = Paths.get(path, SUCCESS_FILE_NAME);
    Path failedFile = Paths.get(path, FAILED_FILE_NAME);

    // Both files open in append mode, so reruns into the same directory add lines after earlier
    // results; FileWriter fails if the directory does not exist.
    succeedWriter = CommonUtils.uncheckedIOCall(() -> new BufferedWriter(new FileWriter(successFile.toFile(), true)));
    failedWriter = CommonUtils.uncheckedIOCall(() -> new BufferedWriter(new FileWriter(failedFile.toFile(), true)));
  }

  @Override
  public void onSucceed(String key) {
    // BufferedWriter writes a whole string under its lock, so lines from concurrent worker threads
    // do not interleave. The lines reach disk only when flushed, which close does.
    CommonUtils.uncheckedIORun(() -> succeedWriter.write(String.format(lineFormat, key, "SUCCEED")));
  }

  @Override
  public void onFailed(String key, String reason) {
    CommonUtils.uncheckedIORun(() -> failedWriter.write(String.format(lineFormat, key, reason)));
  }

  @Override
  public void close() {
    CommonUtils.uncheckedIORun(succeedWriter::close);
    CommonUtils.uncheckedIORun(failedWriter::close);
  }
}

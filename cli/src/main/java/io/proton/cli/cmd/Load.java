/*
 * Registers a "load" CLI command that takes exactly one path plus an optional -t/--threads count,
 * runs a LoadDataAction built from the configuration, that path and the resolved thread count to
 * ask data servers to cache the path's data, and then prints a completion line; the action is kept
 * in a field so shutdown can close it.
 */
package io.proton.cli.cmd;

import io.proton.common.util.CommonUtils;
import io.proton.shaded.com.google.common.base.Joiner;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.org.apache.commons.cli.Option;
import io.proton.shaded.org.apache.commons.cli.Options;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;

/**
 * Submit load task to load data to cache.
 */
public class Load extends Command {

  private final Option thread = Option.builder()
      .option("t")
      .longOpt("threads")
      .type(Integer.class)
      .hasArg()
      .desc("The thread numbers to load data.")
      .build();
  private String path;

  private LoadDataAction loadData;


  @Override
  public String name() {
    return "load";
  }

  @Override
  public Options options() {
    return baseOptions().addOption(thread);
  }

  @Override
  protected void initialize(String[] args) {
    // Rejects a missing path before element 0 is read; validate separately requires that exactly
    // one path was given.
    Preconditions.checkArgument(!(mainParameters.isEmpty()), "No load path found.");
    path = mainParameters.get(0);
  }

  @Override
  protected void validate() {
    Preconditions
        .checkArgument(mainParameters.size() == 1, "There should only one path, " +
                "but got %s paths: [%s]", mainParameters.size(),
            Joiner.on(", ").join(mainParameters));

    // The "0" default only lets a missing option pass the numeric check; the thread count actually
    // used is chosen in threads().
    String threadCnt = cli.getOptionValue(thread, "0");

    Preconditions.checkArgument(StringUtils.isNumeric(threadCnt),
        "The option [-t|--threads] value '%s' is not a positive integer.", threadCnt);
  }

  @Override
  public void run() throws Exception {
    loadData = new LoadDataAction(
        conf(),
        path(),
        threads()
    );
    loadData.execute();
    System.out.println("Finish loading path: " + path());
  }

  @Override
  public String cmdLineSyntaxSuffix() {
    return "<path>";
  }

  @Override
  public String usageExample() {
    return String.format("%s %s %s", ROOT_CMD, name(), "tos://bucket/path/to/file");
  }

  public int threads() {
    // When -t is absent, falls back to the larger of 2 and the processor count, e.g. 2 on a
    // single-core host and 8 on eight cores.
    return getInt(thread, Math.max(2, Runtime.getRuntime().availableProcessors()));

  }

  public String path() {
    return path;
  }

  @Override
  public void shutdown() {
    // loadData stays null when run was never reached, so there is nothing to close.
    if (loadData != null) {
      CommonUtils.runQuietly(loadData::close);
    }
  }

  public static void main(String[] args) {
    new Load().execute(args);
  }
}

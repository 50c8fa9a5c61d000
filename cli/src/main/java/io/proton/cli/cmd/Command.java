/*
 * Base class for the CLI commands: execute() takes each command through option parsing,
 * initialize(), validate() and run(), and exits abnormally when any of these throws. Arguments
 * pass through two filters first. GenericOptionsParser pulls generic options into a Conf, and then
 * preProcessArgs separates known options and their values, which go to the commons-cli parser,
 * from positional parameters, which are kept in mainParameters. Subclasses supply name(),
 * options(), run() and shutdown(), and can read cli and conf() only after initAndValidate has set
 * them.
 */
package io.proton.cli.cmd;

import io.proton.common.conf.Conf;
import io.proton.common.util.CommonUtils;
import io.proton.core.conf.ConfUtils;
import io.proton.core.util.GenericOptionsParser;
import io.proton.shaded.com.google.common.base.Joiner;
import io.proton.shaded.org.apache.commons.cli.CommandLine;
import io.proton.shaded.org.apache.commons.cli.CommandLineParser;
import io.proton.shaded.org.apache.commons.cli.DefaultParser;
import io.proton.shaded.org.apache.commons.cli.HelpFormatter;
import io.proton.shaded.org.apache.commons.cli.Option;
import io.proton.shaded.org.apache.commons.cli.Options;
import io.proton.shaded.org.apache.commons.cli.ParseException;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import static io.proton.shaded.com.google.common.base.Preconditions.checkArgument;

public abstract class Command {

  private static final CommandLineParser DEFAULT_PARSER = new DefaultParser();

  protected static final String ROOT_CMD = "proton";

  protected static final Option HELP_OPTION = Option.builder()
      .option("h")
      .longOpt("help")
      .hasArg(false)
      .desc("Print options information.")
      .build();

  protected static final Option VERBOSE_OPTION = Option.builder()
      .option("v")
      .longOpt("verbose")
      .hasArg(false)
      .desc("Show more detail information, e.g. stacktrace for all exception.")
      .build();

  /**
   * Positional arguments collected by preProcessArgs; the list is cleared and refilled on each
   * call.
   */
  protected final List<String> mainParameters = new ArrayList<>();

  protected CommandLine cli;
  private Conf conf;

  public static Options baseOptions() {
    return new Options().addOption(VERBOSE_OPTION)
        .addOption(HELP_OPTION)
        .addOption(GenericOptionsParser.DYNAMIC_PROPERTY_OPTION);
  }

  /**
   * Order matters: generic arguments are removed first, the rest is filtered and parsed into cli,
   * and only then do initialize() and validate() run, so both can read cli, conf() and
   * mainParameters. initialize() receives the arguments left after generic stripping, not just the
   * known options.
   */
  public void initAndValidate(String[] args) throws Exception {
    args = preProcessGenericArgs(args);
    String[] validArgs = preProcessArgs(args);

    this.cli = DEFAULT_PARSER.parse(options(), validArgs);

    initialize(args);
    validate();
  }

  protected void initialize(String[] args) throws Exception {

  }

  protected void validate() {

  }

  /**
   * Builds the Conf from the client configuration plus any generic options in args, and returns
   * the remaining arguments for command-specific parsing.
   */
  private String[] preProcessGenericArgs(String[] args) throws ParseException {
    GenericOptionsParser parser = GenericOptionsParser.of(ConfUtils.clientConf(), args);
    this.conf = parser.conf();
    return parser.remainingArgs();
  }

  // Splits the arguments into known options with their values and positional parameters.
  private String[] preProcessArgs(String[] args) {
    mainParameters.clear();
    Options options = options();

    List<String> validArgs = new ArrayList<>();
    List<String> unknownOptions = new ArrayList<>();

    // For example, when -t takes one value, ["-t", "4", "/p"] yields validArgs ["-t", "4"] and
    // mainParameters ["/p"], while an unknown "-x" is collected and rejected after the loop.
    outer:
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      if (arg.startsWith("-")) {
        if (options.hasOption(arg)) {
          validArgs.add(arg);
          Option option = options.getOption(arg);
          // Help and verbose take no value, so the next token is examined on its own.
          if (option.equals(HELP_OPTION) || option.equals(VERBOSE_OPTION)) {
            continue;
          }

          // Consumes up to getArgs() following tokens as values of this option.
          for (int j = 0; j < option.getArgs(); j++) {
            i++;
            // When the arguments run out, the option is passed on without its value, and the
            // parser judges it.
            if (i >= args.length) {
              break outer;
            }

            String nextArg = args[i];
            // A following known option ends the value list; stepping i back lets the outer loop
            // handle that option.
            if (nextArg.startsWith("-") && options.hasOption(nextArg)) {
              i--;
              break;
            }
            validArgs.add(nextArg);
          }
        } else {
          unknownOptions.add(arg);
        }
      } else {
        mainParameters.add(arg);
      }
    }

    checkArgument(unknownOptions.isEmpty(), "Unknown options: %s", Joiner.on(", ").join(unknownOptions));
    return validArgs.toArray(new String[0]);
  }

  public void usage() {
    HelpFormatter helpFormatter = new HelpFormatter();
    helpFormatter.setSyntaxPrefix("Usage: ");

    String exampleStr = usageExample();
    if (StringUtils.isNotEmpty(exampleStr)) {
      String footer = String.format("Example: \n%s", exampleStr);
      helpFormatter.printHelp(cmdLineSyntax(), null, options(), footer);
    } else {
      helpFormatter.printHelp(cmdLineSyntax(), options());
    }
  }

  public String usageExample() {
    return "";
  }

  public String cmdLineSyntax() {
    return String.format("%s %s [options] %s", ROOT_CMD, name(), cmdLineSyntaxSuffix());
  }

  public String cmdLineSyntaxSuffix() {
    return "";
  }

  public void execute(String[] args) {
    // The hook is registered first, so shutdown() also runs on exits caused by help or by a
    // failure, when subclass fields may still be unset.
    Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown));

    boolean initialized = false;
    try {
      // Checked on the raw args before parsing, so help works even when required options are
      // missing.
      if (containsOption(args, HELP_OPTION)) {
        usage();
        CommonUtils.normalExit();
      }

      initAndValidate(args);
      initialized = true;
      run();
    } catch (Exception e) {
      // Verbose is also detected on the raw args, so it applies even when parsing itself failed.
      if (containsOption(args, VERBOSE_OPTION)) {
        e.printStackTrace(System.err);
      } else {
        System.err.println(e.getMessage());
      }
      // Usage is shown only for failures before run(), that is, bad arguments or a failed
      // initialization.
      if (!initialized) {
        System.err.println();
        usage();
      }
      CommonUtils.abnormalExit();
    }
  }

  /**
   * Matches only exact "-x" or "--long" tokens; a token such as "--help=x" does not count.
   */
  private boolean containsOption(String[] args, Option option) {
    for (String arg : args) {
      if (Objects.equals(arg, "-" + option.getOpt()) ||
          Objects.equals(arg, "--" + option.getLongOpt())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns defaultVal when the option is absent; a present value that is not numeric throws
   * NumberFormatException.
   */
  public int getInt(Option opt, int defaultVal) {
    return Integer.parseInt(cli.getOptionValue(opt, String.valueOf(defaultVal)));
  }

  public int getInt(String opt, int defaultVal) {
    return Integer.parseInt(cli.getOptionValue(opt, String.valueOf(defaultVal)));
  }

  public Conf conf() {
    return conf;
  }

  protected abstract String name();
  public Options options() {
    return baseOptions();
  }

  public abstract void run() throws Exception;

  public abstract void shutdown();
}

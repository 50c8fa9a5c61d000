package io.proton.core.util;

import io.proton.common.conf.Conf;
import io.proton.shaded.org.apache.commons.cli.Option;
import io.proton.shaded.org.apache.commons.cli.ParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the product's generic option parser (the real one can't be had here). It takes
 * each "-D key=value" pair out of the arguments and sets it on the settings.
 */
public class GenericOptionsParser {
  public static final Option DYNAMIC_PROPERTY_OPTION = Option.builder()
      .option("D")
      .argName("key=value")
      .hasArg()
      .desc("Override a setting for this run, e.g. -D proton.data.server.ipc.port=9700.")
      .build();

  private final Conf conf;
  private final String[] remainingArgs;

  private GenericOptionsParser(Conf conf, String[] remainingArgs) {
    this.conf = conf;
    this.remainingArgs = remainingArgs;
  }

  public static GenericOptionsParser of(Conf conf, String[] args) throws ParseException {
    String flag = "-" + DYNAMIC_PROPERTY_OPTION.getOpt();
    List<String> remaining = new ArrayList<>();
    for (int i = 0; i < args.length; i++) {
      if (!flag.equals(args[i])) {
        remaining.add(args[i]);
        continue;
      }
      if (++i >= args.length) {
        throw new ParseException("Missing key=value after " + flag);
      }
      int eq = args[i].indexOf('=');
      if (eq <= 0) {
        throw new ParseException(String.format("Invalid property '%s', expected key=value.", args[i]));
      }
      conf.set(args[i].substring(0, eq), args[i].substring(eq + 1));
    }
    return new GenericOptionsParser(conf, remaining.toArray(new String[0]));
  }

  public Conf conf() {
    return conf;
  }

  public String[] remainingArgs() {
    return remainingArgs;
  }
}

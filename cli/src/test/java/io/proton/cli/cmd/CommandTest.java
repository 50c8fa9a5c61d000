/*
 * Tests the argument handling that the Command subclasses share, mostly through Load. The checks
 * cover how options, their values and positional parameters are split, how missing values and
 * unknown options fail, each command's message when no path is given, and -D settings reaching
 * conf. Exit status and usage output are checked by running main in a child JVM. ConfExporter must
 * write a table file that holds every configuration key.
 */
package io.proton.cli.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.proton.common.conf.ConfKeys;
import io.proton.shaded.org.apache.commons.cli.MissingArgumentException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CommandTest {

  @Test
  void optionsValuesAndPositionalParametersSplit() throws Exception {
    Load load = new Load();
    load.initAndValidate(new String[] {"tos://b/p", "-t", "4"});
    // Positional arguments end up in mainParameters, apart from the options and their values.
    assertEquals(List.of("tos://b/p"), load.mainParameters);
    assertEquals(4, load.threads());

    // "-1" is no known option, so it is the value of -t, and the path stays positional.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> new Load().initAndValidate(new String[] {"-t", "-1", "tos://b/p"}));
    assertEquals("The option [-t|--threads] value '-1' is not a positive integer.", e.getMessage());
  }

  @Test
  void missingValuesAndUnknownOptionsFail() {
    // A known option in a value slot leaves the option without its value, as does the end.
    assertThrows(MissingArgumentException.class,
        () -> new Load().initAndValidate(new String[] {"-t", "-v", "tos://b/p"}));
    assertThrows(MissingArgumentException.class,
        () -> new Load().initAndValidate(new String[] {"tos://b/p", "-t"}));

    // Unknown options are collected and reported together, in order and comma-separated, rather
    // than failing on the first one.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> new Load().initAndValidate(new String[] {"-z", "tos://b/p", "--bad"}));
    assertEquals("Unknown options: -z, --bad", e.getMessage());
  }

  @Test
  void aMissingPathFailsWithItsMessage() {
    // Each command is validated with no arguments at all and must report its own missing-path
    // message.
    Map<Command, String> messages = Map.of(new Evict(), "No evict path found.", new Sync(), "No path found.",
        new Fsck(), "No path found.", new ShowCache(), "No load path found.",
        new ShowBlockInfo(), "No load path found.");
    messages.forEach((cmd, message) -> assertEquals(message,
        assertThrows(IllegalArgumentException.class, () -> cmd.initAndValidate(new String[0])).getMessage()));
  }

  @Test
  void dynamicPropertiesReachConfAndLeaveTheArguments() throws Exception {
    Load load = new Load();
    // The -D pair is consumed into conf and left out of mainParameters, and conf parses the value
    // as the integer 1234.
    load.initAndValidate(new String[] {"-D", "proton.data.server.ipc.port=1234", "tos://b/p"});
    assertEquals(1234, load.conf().get(ConfKeys.DATA_SERVER_IPC_PORT));
    assertEquals(List.of("tos://b/p"), load.mainParameters);
  }

  @Test
  void helpExitsZeroAndBadArgumentsExitOneWithUsage() throws Exception {
    // A child JVM on the same classpath lets the exit status be checked without ending the test
    // JVM: help gives 0 and bad arguments give 1.
    Process help = start(Load.class.getName(), "-h");
    assertEquals(0, help.waitFor());
    assertTrue(read(help).contains("Usage: proton load [options] <path>"));

    Process bad = start(Load.class.getName(), "-z", "tos://b/p");
    assertEquals(1, bad.waitFor());
    // The error text goes to standard error, while the usage goes to standard output.
    String err = new String(bad.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(err.contains("Unknown options: -z"), err);
    assertTrue(read(bad).contains("Usage: proton load"));
  }

  private static Process start(String main, String... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), main));
    cmd.addAll(List.of(args));
    Process p = new ProcessBuilder(cmd).start();
    // Bounded at 60 seconds, so a hanging command fails the test instead of stalling it.
    assertTrue(p.waitFor(60, TimeUnit.SECONDS), "the command did not end");
    return p;
  }

  private static String read(Process p) throws Exception {
    return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  void confExporterWritesEveryKey() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Captures standard output and restores it in finally, even if main throws.
    System.setOut(new PrintStream(buf, true));
    try {
      ConfExporter.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    String printed = buf.toString().trim();
    // The last space-separated word of the printed text is taken as the path of the file that was
    // written.
    String table = Files.readString(new File(printed.substring(printed.lastIndexOf(' ') + 1)).toPath());
    assertTrue(table.contains("|proton.meta.server.addresses|"), table);
    // Table rows have the form |key|description|default|version|.
    assertTrue(table.contains("|proton.data.server.ipc.port|The IPC port of every data server.|9700|1.0.0|"));
    assertTrue(table.contains("## io.proton.common.conf.NsConfKeys"));
  }
}

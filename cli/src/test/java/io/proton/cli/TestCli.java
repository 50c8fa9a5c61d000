package io.proton.cli;

import io.proton.cli.cmd.Command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a command as bin/proton does, without the process exit, and lays out stand-in state.
 */
public final class TestCli {
  private TestCli() {
  }

  /**
   * initAndValidate and run; returns what the command printed.
   */
  public static String run(Command cmd, String... args) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      cmd.initAndValidate(args);
      cmd.run();
    } finally {
      System.setOut(out);
      cmd.shutdown();
    }
    return buf.toString();
  }

  /**
   * The arguments after settings that point the stand-ins at the state folder, with 1 KiB blocks
   * on 2 of 3 data servers.
   */
  public static String[] withState(Path state, String... args) {
    List<String> all = new ArrayList<>(Arrays.asList(
        "-D", "proton.stub.state.dir=" + state,
        "-D", "proton.meta.block.size=1024",
        "-D", "proton.data.server.hosts=ds1,ds2,ds3",
        "-D", "proton.meta.block.replicas=2"));
    all.addAll(Arrays.asList(args));
    return all.toArray(new String[0]);
  }

  /**
   * Writes an object of the object storage stand-in: key "bucket/a/b" in the state folder.
   */
  public static Path putObject(Path state, String bucketAndKey, String content) throws IOException {
    Path file = state.resolve("objects").resolve(bucketAndKey);
    Files.createDirectories(file.getParent());
    return Files.writeString(file, content);
  }
}

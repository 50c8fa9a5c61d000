/*
 * Runs NNBench metadata operations in a temporary folder. create_write builds the tree of leaves
 * that the later operations work on. Each pass counts its timed operations and its errors.
 */
package io.proton.cli.nnbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.proton.cli.TestCli;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NNBenchTest {
  @TempDir
  Path dir;

  private NNBench run(String op) throws Exception {
    NNBench bench = new NNBench();
    // Two maps and 5 files each give the 10 operations every pass expects.
    String out = TestCli.run(bench, "-d", dir.toUri().toString(), "-o", op, "-m", "2", "-n", "5", "-b", "100");
    assertTrue(out.startsWith("=== NNBench results - " + op), out);
    return bench;
  }

  @Test
  void operationsRunOnTheTreeCreateWriteLeaves() throws Exception {
    // The order matters: create_write makes the leaves the others touch, and rename comes last.
    for (String op : new String[] {"create_write", "open_read", "fstat", "list", "dstat", "rename"}) {
      NNBench bench = run(op);
      assertEquals(10, bench.opTimer.getCount(), op);
      assertEquals(0, bench.opErr.getCount(), op);
    }
    // rename leaves files renamed with "_r", such as file_r_4 under dir_1.
    assertTrue(Files.exists(dir.resolve("data/dir_1/file_r_4")));

    // The tree is rebuilt before delete, and again before rename_dir, so each runs on fresh
    // leaves.
    run("create_write");
    assertEquals(0, run("delete").opErr.getCount());
    run("create_write");
    // rename_dir renames two directories, leaving dir_0_r.
    assertEquals(2, run("rename_dir").opTimer.getCount());
    assertTrue(Files.isDirectory(dir.resolve("data/dir_0_r")));
    run("rmr");
  }

  @Test
  void operationIsRequired() {
    // A missing -o fails with a NullPointerException that carries this message.
    NullPointerException e = assertThrows(NullPointerException.class,
        () -> new NNBench().initAndValidate(new String[] {"-d", "file:///x"}));
    assertEquals("operation cannot be null or empty.", e.getMessage());
  }
}

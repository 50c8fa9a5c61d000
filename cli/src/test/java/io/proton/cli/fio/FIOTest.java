/*
 * Runs the FIO benchmark against a temporary folder given as a file URI. A write pass comes first,
 * then three read modes that must each count exactly the bytes written, then clean. After clean,
 * reads must report one error per missing file. The run helper checks the result header for each
 * operation.
 */
package io.proton.cli.fio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.proton.cli.TestCli;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FIOTest {
  @TempDir
  Path dir;

  private FIO run(String op) throws Exception {
    FIO fio = new FIO();
    // The sums below expect six files of 300000 bytes from these settings.
    String out = TestCli.run(fio, "-d", dir.toUri().toString(), "-o", op, "-s", "300000", "-n", "3",
        "-m", "2", "-b", "65536");
    assertTrue(out.startsWith("=== FIO results -" + op), out);
    return fio;
  }

  @Test
  void readsAfterWriteCountTheBytesWritten() throws Exception {
    // Total bytes are summed over the per-task results.
    assertEquals(6 * 300000L, run(FIO.OP_WRITE).results().stream().mapToLong(IOStats::byteSize).sum());
    for (String op : new String[] {FIO.OP_SEQ_READ, FIO.OP_RAND_READ, FIO.OP_NORM_READ}) {
      FIO read = run(op);
      assertEquals(0, read.taskErrCount(), op);
      assertEquals(6 * 300000L, read.results().stream().mapToLong(IOStats::byteSize).sum(), op);
    }
    assertEquals(0, run(FIO.OP_CLEAN).results().size());
    // After clean, a read finds no files and counts each as an error, timed from the attempt.
    for (String op : new String[] {FIO.OP_SEQ_READ, FIO.OP_RAND_READ}) {
      FIO read = run(op);
      // Six missing files give six errors, and each one is timed from its attempt, so every time
      // stays under a minute.
      assertEquals(6, read.taskErrCount(), op);
      assertTrue(read.results().stream().allMatch(s -> s.elapsedMills() < 60_000), op);
    }
  }

  @Test
  void badValuesFailWithTheirMessage() {
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> new FIO().initAndValidate(new String[] {"-d", "file:///x", "-o", "write", "-m", "x"}));
    assertEquals("maps must be a positive integer.", e.getMessage());
    e = assertThrows(IllegalArgumentException.class,
        () -> new FIO().initAndValidate(new String[] {"-d", "file:///x", "-o", "read"}));
    assertTrue(e.getMessage().startsWith("operation read must be one of the values"));
  }
}

/*
 * Tests ChangeStorageClass and Restore on objects in the state folder, chosen by path prefix or by
 * a key file given with -f. With -o, a command writes SUCCEED and FAILED files of "key,reason"
 * lines into that folder. A FAILED file can be passed back with -f, because only the text before
 * the first comma is read as the key. The printed summary gives succeeded over total objects.
 */
package io.proton.cli.cmd.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.proton.cli.TestCli;
import io.proton.cli.cmd.Command;

import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestoreTest {
  @TempDir
  Path state;

  @BeforeEach
  void putObjects() throws Exception {
    // Two objects sit under dir/ and one under other/, so prefix dir/ selects two and the bucket
    // root selects three.
    TestCli.putObject(state, "bucket/dir/a", "a");
    TestCli.putObject(state, "bucket/dir/sub/b", "b");
    TestCli.putObject(state, "bucket/other/c", "c");
  }

  private String run(Command cmd, String... args) throws Exception {
    return TestCli.run(cmd, TestCli.withState(state, args));
  }

  /**
   * A sorted set, so the order in which workers wrote lines does not matter.
   */
  private Set<String> lines(Path out, String file) throws Exception {
    return new TreeSet<>(Files.readAllLines(out.resolve(file)));
  }

  @Test
  void changeStorageClassByPrefixThenRestoreByPrefix() throws Exception {
    Path out1 = state.resolve("out1");
    // The summary shows the key prefix without the bucket name.
    assertEquals("Succeed to change storage class of 2/2 objects under path dir/, storage class:ARCHIVE\n",
        run(new ChangeStorageClass(), "-s", "ARCHIVE", "tos://bucket/dir", "-o", out1.toString(), "-t", "4"));
    assertEquals(Set.of("tos://bucket/dir/a,SUCCEED", "tos://bucket/dir/sub/b,SUCCEED"), lines(out1, "SUCCEED"));

    // Only the archived objects restore; the STANDARD one fails with the store's reason.
    Path out2 = state.resolve("out2");
    // The bucket root gives an empty prefix, so all three objects are tried and only the two
    // archived ones succeed.
    String printed = run(new Restore(), "tos://bucket", "-d", "2", "-tier", "Bulk", "-o", out2.toString());
    assertEquals("Succeed to restore 2/3 objects under path , days:2, tier: Bulk\n", printed);
    assertEquals(Set.of("tos://bucket/dir/a,SUCCEED", "tos://bucket/dir/sub/b,SUCCEED"), lines(out2, "SUCCEED"));
    assertEquals(Set.of("tos://bucket/other/c,Object other/c is in storage class STANDARD; "
        + "only an archived object can be restored."), lines(out2, "FAILED"));
    // A FAILED file is taken back by -f.
    assertTrue(run(new Restore(), "-f", out2.resolve("FAILED").toString(), "-tier", "Bulk")
        .startsWith("Succeed to restore 0/1 objects from file"));
  }

  @Test
  void changeStorageClassAndRestoreByKeyFile() throws Exception {
    // Three lines give two objects: the blank line is skipped, and everything after the first
    // comma, extra commas included, is ignored.
    Path keys = Files.write(state.resolve("keys.txt"),
        List.of("tos://bucket/dir/a", "", "tos://bucket/other/c,an earlier reason, with a comma"));
    assertTrue(run(new ChangeStorageClass(), "-s", "DEEP_ARCHIVE", "-f", keys.toString())
        .startsWith("Succeed to change storage class of 2/2 objects from file"));

    Path out = state.resolve("out");
    assertTrue(run(new Restore(), "-f", keys.toString(), "-o", out.toString())
        .startsWith("Succeed to restore 2/2 objects from file"));
    assertEquals(Set.of("tos://bucket/dir/a,SUCCEED", "tos://bucket/other/c,SUCCEED"), lines(out, "SUCCEED"));

    // dir/sub/b kept STANDARD, and a missing key or a bad tier fails per object.
    Files.write(keys, List.of("tos://bucket/dir/sub/b", "tos://bucket/nope"));
    Path failed = state.resolve("failed");
    // Failures are recorded per object and do not stop the run.
    run(new Restore(), "-f", keys.toString(), "-o", failed.toString());
    assertEquals(Set.of("tos://bucket/dir/sub/b,Object dir/sub/b is in storage class STANDARD; only an "
        + "archived object can be restored.", "tos://bucket/nope,Object nope does not exist."), lines(failed, "FAILED"));
    Files.write(keys, List.of("tos://bucket/dir/a"));
    Path fast = state.resolve("fast");
    // With tier Fast, dir/a fails (0/1); retrying its FAILED file without -tier then succeeds
    // (1/1), since a FAILED line carries no tier.
    assertTrue(run(new Restore(), "-f", keys.toString(), "-tier", "Fast", "-o", fast.toString())
        .startsWith("Succeed to restore 0/1 objects"));
    assertTrue(run(new Restore(), "-f", fast.resolve("FAILED").toString())
        .startsWith("Succeed to restore 1/1 objects"));
  }

  @Test
  void mistakesTheCommandsCheck() throws Exception {
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> run(new Restore()));
    assertEquals("Either a restore path or a restore file need to be provided.", e.getMessage());
    assertThrows(IllegalArgumentException.class, () -> run(new ChangeStorageClass(), "-s", "ARCHIVE"));
    // The required -s is checked by the option parser, which supplies this message.
    Exception missing = assertThrows(Exception.class, () -> run(new ChangeStorageClass(), "tos://bucket"));
    assertEquals("Missing required option: s", missing.getMessage());

    Files.createDirectories(state.resolve("exists"));
    // The output folder must not exist yet; an existing one makes the command throw.
    assertThrows(FileAlreadyExistsException.class,
        () -> run(new Restore(), "tos://bucket", "-o", state.resolve("exists").toString()));

    // ",," gives an empty key, which is rejected for the whole file.
    Path keys = Files.write(state.resolve("keys.txt"), List.of(",,"));
    e = assertThrows(IllegalArgumentException.class, () -> run(new Restore(), "-f", keys.toString()));
    assertEquals("The line ,, is invalid.", e.getMessage());

    // One key in another bucket makes ChangeStorageClass reject the whole file.
    Files.write(keys, List.of("tos://bucket/dir/a", "tos://other/x"));
    e = assertThrows(IllegalArgumentException.class,
        () -> run(new ChangeStorageClass(), "-s", "ARCHIVE", "-f", keys.toString()));
    assertTrue(e.getMessage().endsWith("should be under the same bucket."));
  }
}

/*
 * Tests Sync, Fsck, ShowBlockInfo, LoadMetaAction and FileLister on a tree of objects written to
 * the state folder before each test. Fsck fills three maps keyed by path: in storage but not in
 * meta, in meta but not in storage, and present in both but differing. After Sync, all three maps
 * must be empty. The tests change storage after a sync and check which paths each map reports.
 */
package io.proton.cli.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.proton.cli.TestCli;
import io.proton.common.conf.Conf;
import io.proton.core.entity.FileStatus;
import io.proton.core.meta.client.Meta;
import io.proton.core.meta.client.MetaFactory;
import io.proton.shaded.com.google.common.collect.Lists;
import io.proton.shaded.com.google.common.io.MoreFiles;
import io.proton.shaded.com.google.common.io.RecursiveDeleteOption;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetaCommandsTest {
  private static final String DIR = "tos://bucket/dir";

  @TempDir
  Path state;
  private Path objects;

  @BeforeEach
  void putTree() throws Exception {
    objects = TestCli.putObject(state, "bucket/dir/big", "x".repeat(2500)).getParent();
    TestCli.putObject(state, "bucket/dir/empty", "");
    TestCli.putObject(state, "bucket/dir/sub/deeper/a", "a");
    // gone, rewrite and todir are set up to be removed, rewritten and turned into a directory
    // after the first sync.
    TestCli.putObject(state, "bucket/dir/gone/g1", "g1");
    TestCli.putObject(state, "bucket/dir/gone/g2", "g2");
    TestCli.putObject(state, "bucket/dir/rewrite", "r");
    TestCli.putObject(state, "bucket/dir/todir", "f");
  }

  /**
   * Returns the command itself, so the test can read its maps after the run.
   */
  private Fsck fsck(String path) throws Exception {
    Fsck fsck = new Fsck();
    TestCli.run(fsck, TestCli.withState(state, path));
    return fsck;
  }

  private static void assertClean(Fsck fsck) {
    assertEquals(Set.of(), fsck.notExistInMeta().keySet());
    assertEquals(Set.of(), fsck.notExistInBackend().keySet());
    assertEquals(Set.of(), fsck.notMatch().keySet());
  }

  @Test
  void syncMakesMetaMatchStorageAndFsckFindsEveryDifference() throws Exception {
    assertTrue(TestCli.run(new Sync(), TestCli.withState(state, DIR))
        .contains("Successfully to sync path [tos://bucket/dir] with object storage."));
    assertClean(fsck(DIR));

    TestCli.putObject(state, "bucket/dir/added", "new");
    MoreFiles.deleteRecursively(objects.resolve("gone"), RecursiveDeleteOption.ALLOW_INSECURE);
    // The content changes from "r" to "s" with the same length, yet Fsck must still report rewrite
    // as not matching.
    TestCli.putObject(state, "bucket/dir/rewrite", "s");
    Files.delete(objects.resolve("todir"));
    // todir changes from a file to a directory with a child, so todir differs and todir/child is
    // missing in meta.
    TestCli.putObject(state, "bucket/dir/todir/child", "c");

    Fsck fsck = fsck(DIR);
    // The removed directory stands for its children, once.
    assertEquals(Set.of(DIR + "/gone"), fsck.notExistInBackend().keySet());
    assertEquals(Set.of(DIR + "/added", DIR + "/todir/child"), fsck.notExistInMeta().keySet());
    assertEquals(Set.of(DIR + "/rewrite", DIR + "/todir"), fsck.notMatch().keySet());

    TestCli.run(new Sync(), TestCli.withState(state, DIR));
    assertClean(fsck(DIR));
  }

  @Test
  void aRootOnOneSideOnlyIsReportedWhole() throws Exception {
    // Only in storage: the root and its children are missing in meta; deeper entries fold into
    // the child directories, while the root itself folds nothing.
    Set<String> top = Set.of(DIR, DIR + "/big", DIR + "/empty", DIR + "/gone", DIR + "/rewrite",
        DIR + "/sub", DIR + "/todir");
    // Before any sync, sub/deeper/a folds into DIR/sub, so only the root and its direct children
    // are reported.
    assertEquals(top, fsck(DIR).notExistInMeta().keySet());
    TestCli.run(new Sync(), TestCli.withState(state, DIR));

    // Removing the whole tree after a sync gives the same set, this time as missing in storage.
    MoreFiles.deleteRecursively(objects, RecursiveDeleteOption.ALLOW_INSECURE);
    assertEquals(top, fsck(DIR).notExistInBackend().keySet());

    TestCli.run(new Sync(), TestCli.withState(state, DIR));
    // After the second sync the tree is gone from both sides, so an unrelated path reports
    // nothing, and a third sync prints that the path exists nowhere.
    assertTrue(fsck(DIR + "x").notExistInMeta().isEmpty());
    assertTrue(TestCli.run(new Sync(), TestCli.withState(state, DIR))
        .contains("Path [tos://bucket/dir] does not exist in neither backend storage nor meta."));
  }

  @Test
  void showBlockInfoPrintsOneGroupPerBlock() throws Exception {
    TestCli.run(new Sync(), TestCli.withState(state, DIR));
    String table = TestCli.run(new ShowBlockInfo(), TestCli.withState(state, DIR + "/big"));
    // Keeps only the rows that start with a numeric cell, one per block.
    List<String> rows = table.lines().filter(l -> l.matches("\\|\\s*\\d+\\s*\\|.*")).collect(Collectors.toList());
    assertEquals(3, rows.size(), table);
    // The third block of the 2500-byte file starts at offset 2048 and holds 2500 - 2048 = 452
    // bytes.
    assertTrue(rows.get(2).matches("\\|\\s*\\d+\\s*\\|\\s*2048\\s*\\|\\s*452\\s*\\|.*"), rows.get(2));
    // Each block has a second location row with only host and port.
    assertEquals(6, table.lines().filter(l -> l.contains("9700")).count());

    // An empty file has no blocks and gets a message, while a missing path throws instead.
    assertEquals("No block found for path tos://bucket/dir/empty.\n",
        TestCli.run(new ShowBlockInfo(), TestCli.withState(state, DIR + "/empty")));
    assertThrows(FileNotFoundException.class,
        () -> TestCli.run(new ShowBlockInfo(), TestCli.withState(state, DIR + "/missing")));
  }

  @Test
  void loadMetaActionLoadsTheTree() throws Exception {
    Conf conf = new Conf().set("proton.stub.state.dir", state.toString());
    // try-with-resources closes the action after execute.
    try (LoadMetaAction action = new LoadMetaAction(conf, DIR, 2)) {
      action.execute();
    }
    assertClean(fsck(DIR));
  }

  @Test
  void fileListerReadsEveryPage() throws Exception {
    Meta meta = MetaFactory.create(new Conf().set("proton.stub.state.dir", state.toString()), null);
    // Zero-padded names make f1004 sort last, and each file's length is its index, so both order
    // and content can be checked.
    for (int i = 0; i < 1005; i++) {
      meta.loadFile(String.format("%s/f%04d", DIR, i), 777, false, null, i);
    }
    // FileLister must return all 1005 entries in name order.
    List<FileStatus> listed = Lists.newArrayList(FileLister.iterable(meta, DIR));
    assertEquals(1005, listed.size());
    assertEquals(DIR + "/f1004", listed.get(1004).src());
    assertEquals(1004, listed.get(1004).length());
    // A path with nothing under it yields an empty iterable rather than an error.
    assertTrue(Lists.newArrayList(FileLister.iterable(meta, DIR + "/none")).isEmpty());
  }
}

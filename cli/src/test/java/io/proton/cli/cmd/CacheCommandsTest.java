/*
 * Tests the cache-facing commands ShowCache, Load, Evict and ReportInfo on a tree that is synced
 * into meta before each test. withState sets 1 KiB blocks and two replicas over three data
 * servers, so each block shows up on two servers. Most checks count the output lines that contain
 * a fragment. A second test calls renderBlocks directly, with a client group whose range queries
 * always throw.
 */
package io.proton.cli.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.proton.cli.TestCli;
import io.proton.common.conf.Conf;
import io.proton.common.util.Endpoint;
import io.proton.common.util.Range;
import io.proton.core.data.client.DataClient;
import io.proton.core.data.client.DataClientGroup;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheCommandsTest {
  private static final String DIR = "tos://bucket/dir";

  @TempDir
  Path state;

  @BeforeEach
  void syncTree() throws Exception {
    // 2500 bytes in 1024-byte blocks gives blocks of 1024, 1024 and 452 bytes; with the one-byte
    // sub/a that makes 2501 bytes in four blocks.
    TestCli.putObject(state, "bucket/dir/big", "x".repeat(2500));
    TestCli.putObject(state, "bucket/dir/sub/a", "a");
    // Sync first, so meta knows the files and their blocks before any cache command runs.
    TestCli.run(new Sync(), TestCli.withState(state, DIR));
  }

  private String run(Command cmd, String... args) throws Exception {
    return TestCli.run(cmd, TestCli.withState(state, args));
  }

  /**
   * Counts matching lines, not occurrences, so a line holding the fragment twice counts once.
   */
  private static long count(String text, String part) {
    return text.lines().filter(l -> l.contains(part)).count();
  }

  @Test
  void loadShowCacheEvictAndReport() throws Exception {
    String before = run(new ShowCache(), DIR + "/big");
    // Three blocks on two servers each give six location lines, and no "[" because nothing is
    // cached yet.
    assertEquals(6, count(before, "ds"));
    assertEquals(0, count(before, "["));
    assertTrue(run(new ReportInfo()).contains("Cache Used : 0(0.00 B)\nCache Blocks : 0\n"));

    assertEquals("Finish loading path: " + DIR + "\n", run(new Load(), DIR, "-t", "4"));
    String loaded = run(new ShowCache(), DIR + "/big");
    // Two full blocks on two replicas give four [0, 1024) lines, and the 452-byte tail on two
    // replicas gives two.
    assertEquals(4, count(loaded, "[0, 1024)"), loaded);
    assertEquals(2, count(loaded, "[0, 452)"), loaded);
    // Three blocks of big and one of sub/a, each on two data servers.
    String text = run(new ReportInfo());
    assertTrue(text.contains("Metaserver Address : localhost:9600\n"), text);
    // Two replicas of 2501 bytes make 5002 bytes in 8 blocks, and byteDesc gives 5002 / 1024 =
    // 4.884, shown as "4.88 KB".
    assertTrue(text.contains("Cache Used : 5002(4.88 KB)\nCache Blocks : 8\n"), text);
    assertTrue(text.contains("Cache Written : 5002(4.88 KB)\n"), text);
    assertEquals(3, count(text, "Dataserver Address : ds"));

    assertTrue(run(new Evict(), DIR).contains("Succeed to evict blocks for path [" + DIR + "]"));
    assertEquals(0, count(run(new ShowCache(), DIR + "/big"), "["));
    String table = run(new ReportInfo(), "-f", "TABLE");
    // After evict the meta server row shows 30.00 GB, 0.00 B used and 0 blocks.
    assertTrue(table.matches("(?s)MetaServer\n.*\\|\\s+localhost:9600\\s+\\|\\s+30\\.00 GB\\s+\\|\\s+0\\.00 B\\s+\\|\\s+0\\s+\\|.*"), table);
    // ":9700 " appears once per data server row.
    assertEquals(3, count(table, ":9700 "));
    String json = run(new ReportInfo(), "-f", "json");
    assertTrue(json.contains("\"serverAddress\" : \"localhost:9600\""), json);
    assertTrue(json.contains("\"writeBytes\" : 5002"), json);
    assertEquals(3, count(json, "\"host\" : \"ds"));

    // "xml" shows up upper-cased in the message, and lower-case "json" is accepted, so the format
    // name is matched without regard to case.
    UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class,
        () -> run(new ReportInfo(), "-f", "xml"));
    assertEquals("Unknown format: XML", e.getMessage());
  }

  @Test
  void showCacheShowsBlocksWithoutLocationsAndFailedQueries() {
    // Every client from this group throws on cachedRanges, so each range query fails.
    DataClientGroup failing = new DataClientGroup(new Conf()) {
      @Override
      public DataClient getClient(Endpoint endpoint) {
        return new DataClient(new Conf(), endpoint) {
          @Override
          public List<Range> cachedRanges(String src, byte[] checksum, long offset, long numBytes)
              throws IOException {
            throw new IOException("unreachable");
          }
        };
      }
    };
    // The first block has no locations; the second has one, on ds1.
    List<BlockInfo> blocks = List.of(
        new BlockInfo(1, DIR + "/big", null, 0, 1024, new BlockLocation[0]),
        new BlockInfo(2, DIR + "/big", null, 1024, 1024, new BlockLocation[] {new BlockLocation("ds1", 9700)}));
    // The separator lines starting with "|-" and the header line holding "Offset" are dropped,
    // leaving one row per block.
    List<String> rows = new ShowCache().renderBlocks(failing, 9700, blocks).lines()
        .filter(l -> !l.startsWith("|-") && !l.contains("Offset")).collect(Collectors.toList());
    assertEquals(2, rows.size());
    // A block without locations still renders a row, with empty host and range cells.
    assertTrue(rows.get(0).matches("\\|\\s+0\\s+\\|\\s+\\|\\s+\\|"), rows.get(0));
    // A failed range query leaves the range cell empty and does not stop the render.
    assertTrue(rows.get(1).matches("\\|\\s+1024\\s+\\|\\s+ds1\\s+\\|\\s+\\|"), rows.get(1));
  }
}

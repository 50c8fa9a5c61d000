/*
 * Tests the cache benchmark command through TestCli. A load pass fills a cache folder, and a run
 * pass over that same folder must hit keys that load stored, while a run pass over an unused
 * folder must miss on every get. Bad option values must fail validation with exact messages. The
 * run helper fails any pass that counted a put or get error.
 */
package io.proton.cli.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.proton.cli.TestCli;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheBenchTest {
  @TempDir
  Path state;

  private CacheBench run(String op, Path stateDir) throws Exception {
    CacheBench bench = new CacheBench();
    // Two threads and 50 operations give the 100 operations the test expects per pass, with
    // 4096-byte values.
    TestCli.run(bench, "-D", "proton.stub.state.dir=" + stateDir, "-o", op, "-t", "2", "-s", "4096", "-n", "50");
    assertEquals(0, bench.putErr.getCount() + bench.getErr.getCount());
    return bench;
  }

  @Test
  void runAfterLoadHitsEveryKey() throws Exception {
    CacheBench load = run("load", state);
    assertEquals(100, load.put.getCount());
    assertEquals(0, load.get.getCount());

    // A new process would see the same folder: a new cache over it finds every loaded key.
    CacheBench hits = run("run", state);
    // A run pass mixes puts and gets over 100 operations in all, and every get must be a hit, so
    // get and hit counts are equal.
    assertEquals(100, hits.put.getCount() + hits.get.getCount());
    assertEquals(hits.get.getCount(), hits.cacheHit.getCount());
    assertTrue(hits.cacheHit.getCount() > 0);

    // Load never wrote under "empty", so a cache over it holds no keys and every get counts as a
    // miss.
    CacheBench misses = run("run", state.resolve("empty"));
    assertEquals(0, misses.cacheHit.getCount());
    assertEquals(misses.get.getCount(), misses.cacheMiss.getCount());
  }

  @Test
  void validateChecksOperationAndValues() {
    // Each row of bad pairs by index with messages; the non-numeric "x" gives the same message as
    // 0.
    String[][] bad = {
        {"-o", "scan"}, {"-o", "run", "-t", "0"}, {"-o", "run", "-t", "x"}, {"-o", "run", "-s", "-1"},
        {"-o", "run", "-n", "0"}};
    String[] messages = {
        "operation must be one of the values: load,run", "threads must be a positive integer.",
        "threads must be a positive integer.", "value size must be a non-negative integer.",
        "operation number must be a positive long."};
    for (int i = 0; i < bad.length; i++) {
      // Copied to a local because the lambda can only capture an effectively final variable, and i
      // changes.
      String[] args = bad[i];
      IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
          () -> new CacheBench().initAndValidate(args));
      assertEquals(messages[i], e.getMessage());
    }
  }
}

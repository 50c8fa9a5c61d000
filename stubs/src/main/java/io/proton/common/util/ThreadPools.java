package io.proton.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the product's thread pools (the real ones can't be had here). Workers are daemon
 * threads, so a command's process ends once its main thread is done.
 */
public final class ThreadPools {
  private ThreadPools() {
  }

  public static ExecutorService newWorkerPool(String name, int threads) {
    AtomicInteger seq = new AtomicInteger();
    return Executors.newFixedThreadPool(threads, r -> {
      Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
      t.setDaemon(true);
      return t;
    });
  }
}

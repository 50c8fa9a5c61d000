package io.proton.common.metric;

import io.proton.shaded.com.codahale.metrics.Timer;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the product's timing scope (the real one can't be had here): records the
 * nanoseconds from construction to close into the timer.
 */
public class DurationContext implements AutoCloseable {
  private final Timer timer;
  private final long startNanos = System.nanoTime();

  public DurationContext(Timer timer) {
    this.timer = timer;
  }

  @Override
  public void close() {
    timer.update(System.nanoTime() - startNanos, TimeUnit.NANOSECONDS);
  }
}

package io.proton.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Stand-in for the product's task runner (the real one can't be had here): runs an action for
 * every item on a pool, waits for all of them, then throws the first failure.
 */
public final class Tasks {
  private Tasks() {
  }

  public static <I> Builder<I> foreach(Iterable<I> items) {
    return new Builder<>(items);
  }

  @FunctionalInterface
  public interface Task<I, E extends Exception> {
    void run(I item) throws E;
  }

  public static class Builder<I> {
    private final Iterable<I> items;
    private ExecutorService pool;
    private boolean throwFailureWhenFinished;

    private Builder(Iterable<I> items) {
      this.items = items;
    }

    public Builder<I> executeWith(ExecutorService pool) {
      this.pool = pool;
      return this;
    }

    public Builder<I> throwFailureWhenFinished() {
      this.throwFailureWhenFinished = true;
      return this;
    }

    public <E extends Exception> void run(Task<I, E> task, Class<E> failureClass) throws E {
      List<Future<?>> futures = new ArrayList<>();
      for (I item : items) {
        futures.add(pool.submit(() -> {
          task.run(item);
          return null;
        }));
      }
      Throwable first = null;
      for (Future<?> f : futures) {
        try {
          f.get();
        } catch (ExecutionException e) {
          first = first == null ? e.getCause() : first;
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          first = first == null ? e : first;
        }
      }
      if (first == null || !throwFailureWhenFinished) {
        return;
      }
      if (failureClass.isInstance(first)) {
        throw failureClass.cast(first);
      }
      throw first instanceof RuntimeException ? (RuntimeException) first : new RuntimeException(first);
    }
  }
}

package io.proton.common.files;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the product's parallel tree walk (the real one can't be had here). Every entry is a
 * task on the pool; a directory is visited before its children are listed. visit() returns once
 * the whole tree is done and throws the first failure; after a failure no new entry is started.
 */
public class Files {
  private static final Logger LOG = LoggerFactory.getLogger(Files.class);

  private final Object root;
  private final FileVisitor<Object> visitor;
  private final ExecutorService pool;
  private final boolean logProgress;

  private final AtomicLong pending = new AtomicLong();
  private final CountDownLatch done = new CountDownLatch(1);
  private final AtomicReference<Throwable> failure = new AtomicReference<>();
  private final AtomicLong dirs = new AtomicLong();
  private final AtomicLong files = new AtomicLong();

  private Files(Builder builder) {
    this.root = builder.root;
    this.visitor = builder.visitor;
    this.pool = builder.pool;
    this.logProgress = builder.logProgress;
  }

  public static Builder builder() {
    return new Builder();
  }

  public void visit() throws Exception {
    submit(root);
    done.await();
    if (logProgress) {
      LOG.info("Visited {} directories and {} files.", dirs.get(), files.get());
    }
    Throwable t = failure.get();
    if (t instanceof Exception) {
      throw (Exception) t;
    } else if (t != null) {
      throw new RuntimeException(t);
    }
  }

  private void submit(Object item) {
    pending.incrementAndGet();
    pool.execute(() -> {
      try {
        if (failure.get() == null) {
          visitOne(item);
        }
      } catch (Throwable t) {
        failure.compareAndSet(null, t);
      } finally {
        if (pending.decrementAndGet() == 0) {
          done.countDown();
        }
      }
    });
  }

  private void visitOne(Object item) throws Exception {
    if (!visitor.isDir(item)) {
      visitor.visitFile(item);
      files.incrementAndGet();
      return;
    }
    visitor.visitDir(item);
    long n = dirs.incrementAndGet();
    if (logProgress && n % 1000 == 0) {
      LOG.info("Visited {} directories and {} files so far.", n, files.get());
    }
    for (Object child : visitor.listDir(item)) {
      submit(child);
    }
  }

  public static class Builder {
    private Object root;
    private FileVisitor<Object> visitor;
    private ExecutorService pool;
    private boolean logProgress;

    public Builder root(Object root) {
      this.root = root;
      return this;
    }

    @SuppressWarnings("unchecked")
    public Builder visitor(FileVisitor<?> visitor) {
      this.visitor = (FileVisitor<Object>) visitor;
      return this;
    }

    public Builder threadPools(ExecutorService pool) {
      this.pool = pool;
      return this;
    }

    public Builder logProgress(boolean logProgress) {
      this.logProgress = logProgress;
      return this;
    }

    public Files build() {
      return new Files(this);
    }
  }
}

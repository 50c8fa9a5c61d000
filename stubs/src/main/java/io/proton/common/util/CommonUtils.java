package io.proton.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the product's common helpers (the real ones can't be had here): process exits and
 * calls whose failures are logged or rethrown unchecked.
 */
public final class CommonUtils {
  private static final Logger LOG = LoggerFactory.getLogger(CommonUtils.class);

  private CommonUtils() {
  }

  public static void normalExit() {
    System.exit(0);
  }

  public static void abnormalExit() {
    System.exit(1);
  }

  /**
   * Runs the call and logs, instead of throwing, whatever it throws.
   */
  public static void runQuietly(Action action) {
    try {
      action.run();
    } catch (Throwable t) {
      LOG.warn("Ignored failure: {}", t.toString());
    }
  }

  public static <T> T uncheckedIOCall(IOCall<T> call) {
    try {
      return call.call();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static void uncheckedIORun(IORun run) {
    uncheckedIOCall(() -> {
      run.run();
      return null;
    });
  }

  @FunctionalInterface
  public interface Action {
    void run() throws Exception;
  }

  @FunctionalInterface
  public interface IOCall<T> {
    T call() throws IOException;
  }

  @FunctionalInterface
  public interface IORun {
    void run() throws IOException;
  }
}

/*
 * Holds the immutable result of one file operation in a benchmark run: the operation name, the
 * elapsed milliseconds and the bytes processed. FIO tasks create one per file through the static
 * factory, and the reporting code sums elapsedMills and byteSize across all of them.
 */
package io.proton.cli.fio;

import io.proton.shaded.com.google.common.base.MoreObjects;

public class IOStats {
  private final String op;
  private final long elapsedMills;
  private final long byteSize;

  private IOStats(String op, long elapsedMills, long byteSize) {
    this.op = op;
    this.elapsedMills = elapsedMills;
    this.byteSize = byteSize;
  }

  public static IOStats of(String op, long elapsedMills, long byteSize) {
    return new IOStats(op, elapsedMills, byteSize);
  }

  public String op() {
    return op;
  }

  public long elapsedMills() {
    return elapsedMills;
  }

  public long byteSize() {
    return byteSize;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("op", op)
        .add("elapsedMills", elapsedMills)
        .add("byteSize", byteSize)
        .toString();
  }
}

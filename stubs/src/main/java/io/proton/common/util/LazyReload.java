package io.proton.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Supplier;

/**
 * Stand-in for the product's paged iterable (the real one can't be had here): every iterator
 * starts a new Reload from the supplier and asks it for a page whenever the last one is used up.
 */
public class LazyReload<T> implements Iterable<T> {
  private final Supplier<Reload<T>> reloads;

  public LazyReload(Supplier<Reload<T>> reloads) {
    this.reloads = reloads;
  }

  @Override
  public Iterator<T> iterator() {
    Reload<T> reload = reloads.get();
    return new Iterator<T>() {
      private final List<T> buf = new ArrayList<>();
      private int next;
      private boolean done;

      @Override
      public boolean hasNext() {
        while (next >= buf.size() && !done) {
          buf.clear();
          next = 0;
          done = reload.fill(buf);
        }
        return next < buf.size();
      }

      @Override
      public T next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        return buf.get(next++);
      }
    };
  }
}

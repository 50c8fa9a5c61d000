package io.proton.core.meta.client;

import io.proton.core.entity.FileStatus;

import java.util.List;

/**
 * Stand-in for the product's listing page (the real one can't be had here).
 */
public class ListResponse {
  private final List<FileStatus> results;
  private final boolean hasMore;
  private final String nextMarker;

  public ListResponse(List<FileStatus> results, boolean hasMore, String nextMarker) {
    this.results = results;
    this.hasMore = hasMore;
    this.nextMarker = nextMarker;
  }

  public List<FileStatus> results() {
    return results;
  }

  public boolean hasMore() {
    return hasMore;
  }

  public String nextMarker() {
    return nextMarker;
  }
}

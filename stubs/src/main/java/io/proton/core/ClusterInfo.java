package io.proton.core;

import io.proton.core.statistic.DataServerView;

import java.util.List;

/**
 * Stand-in for the product's cluster topology (the real one can't be had here).
 */
public class ClusterInfo {
  private final List<DataServerView> dataServerViews;

  public ClusterInfo(List<DataServerView> dataServerViews) {
    this.dataServerViews = dataServerViews;
  }

  public List<DataServerView> dataServerViews() {
    return dataServerViews;
  }
}

package io.proton.core.meta.admin.client;

import io.proton.core.ClusterInfo;

import java.io.IOException;

/**
 * Stand-in for the product's topology client (the real meta server can't be had here).
 */
public interface TopologyClient {
  ClusterInfo clusterInfo() throws IOException;
}

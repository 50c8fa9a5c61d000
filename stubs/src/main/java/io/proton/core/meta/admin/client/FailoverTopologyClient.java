package io.proton.core.meta.admin.client;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.Endpoint;
import io.proton.core.ClusterInfo;
import io.proton.core.data.client.DataClient;
import io.proton.core.statistic.DataServerView;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the product's topology client (the real meta server can't be had here): one view
 * for each data-server host in the settings, read from the data server stand-ins' folders.
 */
public class FailoverTopologyClient implements TopologyClient, Closeable {
  private final Conf conf;

  public FailoverTopologyClient(Conf conf) {
    this.conf = conf;
  }

  @Override
  public ClusterInfo clusterInfo() throws IOException {
    int port = conf.get(ConfKeys.DATA_SERVER_IPC_PORT);
    List<DataServerView> views = new ArrayList<>();
    for (String host : conf.get(ConfKeys.DATA_SERVER_HOSTS)) {
      DataClient client = new DataClient(conf, Endpoint.of(host, port));
      views.add(new DataServerView(client.endpoint(), "ACTIVE", client.cacheStat(),
          client.lastTickTimeMills()));
    }
    return new ClusterInfo(views);
  }

  @Override
  public void close() {
  }
}

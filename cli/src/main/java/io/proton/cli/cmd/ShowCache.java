/*
 * Shows which byte ranges of each block of one file are cached on the data servers. run reads the
 * file's blocks from the metadata client. For every block location, renderBlock asks the data
 * client for that host, on the data server IPC port from configuration, for the cached ranges
 * within the block. The ranges are merged and printed as half-open intervals in a table of offset,
 * host and cached ranges. shutdown closes the metadata client, the data client group and the
 * backend file system pool.
 */
package io.proton.cli.cmd;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.entity.MetaURI;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.common.util.RangeUtils;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.data.client.DataClient;
import io.proton.core.data.client.DataClientGroup;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;
import io.proton.core.entity.FileStatus;
import io.proton.core.meta.client.Meta;
import io.proton.core.meta.client.MetaFactory;
import io.proton.shaded.com.google.common.base.Joiner;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Lists;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

public class ShowCache extends Command {
  /**
   * Column widths; a row is 1 + 20 + 1 + 25 + 1 + 100 + 1 = 149 characters wide.
   */
  public static final int OFFSET_LEN = 20;
  public static final int HOST_LEN = 25;
  public static final int CACHED_RANGES_LEN = 100;

  public static final String CUT_OFF_LINE = cutOffLine();

  private String path;

  private BackendFSPool backendFSPool;
  private Meta metaClient;
  private DataClientGroup dataClientGroup;
  private int dataIpcPort;

  @Override
  protected String name() {
    return "showcache";
  }

  @Override
  protected void initialize(String[] args) throws Exception {
    Preconditions.checkArgument(mainParameters.size() != 0, "No load path found.");
    path = mainParameters.get(0);
    Conf conf = conf();
    backendFSPool = new BackendFSPool(conf);
    metaClient = MetaFactory.create(conf, backendFSPool.getOrCreate(MetaURI.of(path).toUri()));
    dataClientGroup = new DataClientGroup(conf);
    // This one port is used to reach every data server; the port stored in each block location is
    // not consulted.
    dataIpcPort = conf.get(ConfKeys.DATA_SERVER_IPC_PORT);
  }

  @Override
  protected void validate() {
    Preconditions.checkArgument(mainParameters.size() != 0,
        "No load path found.");
  }

  @Override
  public void run() throws Exception {
    FileStatus status = metaClient.getFileStatus(path);
    if (status.isDir()) {
      System.out.printf("Path %s is a dir, don't have any block.%n", path);
      CommonUtils.abnormalExit();
    }

    List<BlockInfo> blocks = metaClient.getBlocks(path, 0, status.length());
    if (blocks.isEmpty()) {
      System.out.printf("No block found for path %s.%n", path);
    } else {
      System.out.println(renderBlocks(dataClientGroup, dataIpcPort, blocks));
    }
  }

  @Override
  public String cmdLineSyntaxSuffix() {
    return "<path>";
  }

  @Override
  public String usageExample() {
    return String.format("%s %s %s", ROOT_CMD, name(), "tos://bucket/path/to/file");
  }

  private String header() {
    StringBuilder sb = new StringBuilder();
    return sb.append(CUT_OFF_LINE).append("\n")
        .append("|").append(StringUtils.center("Offset", OFFSET_LEN))
        .append("|").append(StringUtils.center("Host", HOST_LEN))
        .append("|").append(StringUtils.center("Cached Ranges", CACHED_RANGES_LEN))
        .append("|")
        .append("\n").append(CUT_OFF_LINE).toString();
  }

  private String footer() {
    return CUT_OFF_LINE;
  }

  public String renderBlocks(DataClientGroup dataClientGroup, int dataIpcPort,
      List<BlockInfo> blocks) {
    StringBuilder sb = new StringBuilder();
    sb.append(header()).append("\n");
    // Each block's rows already end in a newline, so the cut-off line follows directly and also
    // closes the table after the last block. The footer is only needed when there are no blocks,
    // leaving just the header and one closing line.
    for (int i = 0; i < blocks.size(); i++) {
      sb.append(renderBlock(dataClientGroup, dataIpcPort, blocks.get(i)));
      sb.append(CUT_OFF_LINE).append("\n");
    }
    if (blocks.isEmpty()) {
      sb.append(footer()).append("\n");
    }

    return sb.toString();
  }

  private String renderBlock(DataClientGroup dataClientGroup, int dataIpcPort, BlockInfo blk) {
    BlockLocation[] locations = blk.locations();
    // A block with no locations still gets one row showing its offset, with empty host and range
    // cells.
    if (locations == null || locations.length == 0) {
      return renderRow(String.valueOf(blk.offset()), "", "");
    }

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < locations.length; i++) {
      DataClient client = dataClientGroup.getClient(Endpoint.of(locations[i].host(), dataIpcPort));
      List<String> ranges;
      try {
        // The client is asked about this block's source, checksum, offset and length; the returned
        // ranges are merged and formatted as half-open intervals such as [0, 4096).
        ranges = RangeUtils.merge(client.cachedRanges(blk.src(), blk.fileChecksum(), blk.offset(), blk.numBytes())).stream()
            .map(t -> String.format("[%s, %s)", t.off(), t.end()))
            .collect(Collectors.toList());
      } catch (IOException e) {
        // A failed request leaves the list empty, so that host shows an empty ranges cell, the
        // same as a host with nothing cached.
        ranges = Lists.newArrayList();
      }
      // Each interval is padded to 22 characters so the columns line up across rows; longer
      // intervals are left as they are.
      ranges = ranges.stream().map(t -> StringUtils.rightPad(t, 22)).collect(Collectors.toList());
      String offset = String.valueOf(blk.offset());
      String host = locations[i].host();

      if (ranges.isEmpty()) {
        sb.append(renderRow(offset, host, ""));
      } else {
        // Four intervals per row take 3 + 4 * 22 + 3 * 2 = 97 characters, which fits the 100-wide
        // column. Six intervals give two rows, of four and of two, and only the first row shows
        // offset and host.
        for (List<String> part : Lists.partition(ranges, 4)) {
          sb.append(renderRow(offset, host, "   " + Joiner.on("  ").join(part)));
          offset = "";
          host = "";
        }
      }
    }

    return sb.toString();
  }

  private String renderRow(String offset, String host, String ranges) {
    return "|" + renderContentCenter(offset, OFFSET_LEN)
        + "|" + renderContentCenter(host, HOST_LEN)
        + "|" + renderContentLeft(ranges, CACHED_RANGES_LEN)
        + "|" + "\n";
  }

  @Override
  public void shutdown() {
    if (metaClient != null) {
      CommonUtils.runQuietly(((Closeable) metaClient)::close);
    }
    if (dataClientGroup != null) {
      CommonUtils.runQuietly(dataClientGroup::close);
    }
    if (backendFSPool != null) {
      CommonUtils.runQuietly(backendFSPool::close);
    }
  }

  public static String cutOffLine() {
    return "|"
        + StringUtils.repeat("-", OFFSET_LEN)
        + "|"
        + StringUtils.repeat("-", HOST_LEN)
        + "|"
        + StringUtils.repeat("-", CACHED_RANGES_LEN)
        + "|";
  }

  public static String renderContentCenter(String content, int limit) {
    return StringUtils.center(StringUtils.abbreviate(content, limit), limit);
  }

  public static String renderContentLeft(String content, int limit) {
    // Abbreviates text longer than limit, then right-pads it to exactly limit characters, so a
    // ranges row over 100 characters ends in "...".
    return StringUtils.rightPad(StringUtils.abbreviate(content, limit), limit);
  }

  public static void main(String[] args) {
    new ShowCache().execute(args);
  }
}

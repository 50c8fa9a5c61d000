/*
 * Prints the block layout of one file as a fixed-width text table. initialize turns the positional
 * path into a metadata client built on a pooled backend file system. run fetches the file status,
 * then every block across the whole length, and renderBlocks turns them into rows with one row per
 * block location. shutdown closes the metadata client and then the pool it came from.
 */
package io.proton.cli.cmd;

import io.proton.common.entity.MetaURI;
import io.proton.common.util.CommonUtils;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;
import io.proton.core.entity.FileStatus;
import io.proton.core.meta.client.Meta;
import io.proton.core.meta.client.MetaFactory;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;

import java.io.Closeable;
import java.util.List;

public class ShowBlockInfo extends Command {
  /**
   * Column widths in characters; every row built from them is 1 + 20 + 1 + 20 + 1 + 10 + 1 + 85 +
   * 1 + 10 + 1 = 151 characters wide.
   */
  private static final int BLOCK_ID_LEN = 20;
  private static final int OFFSET_LEN = 20;
  private static final int NUM_BYTES_LEN = 10;
  private static final int HOST_LEN = 85;
  private static final int PORT_LEN = 10;
  /**
   * Built once from the width constants; because those are compile-time constants, their values
   * are already fixed when this initializer calls cutOffLine.
   */
  private static final String CUT_OFF_LINE = cutOffLine();
  private BackendFSPool backendFSPool;
  private Meta metaClient;
  private String path;

  @Override
  protected String name() {
    return "showblk";
  }

  @Override
  protected void initialize(String[] args) throws Exception {
    Preconditions.checkArgument(mainParameters.size() != 0, "No load path found.");
    path = mainParameters.get(0);
    backendFSPool = new BackendFSPool(conf());
    metaClient = MetaFactory.create(conf(), backendFSPool.getOrCreate(MetaURI.of(path).toUri()));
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
    // Asks for the range from offset 0 through the file's length so that every block of the file
    // is returned.
    List<BlockInfo> blocks = metaClient.getBlocks(path, 0, status.length());
    if (blocks.isEmpty()) {
      System.out.printf("No block found for path %s.%n", path);
    } else {
      System.out.println(renderBlocks(blocks));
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
    // The title row sits between the cut-off line above and a dashed row of the same shape below,
    // so the first block's rows start right under the titles.
    return sb.append(CUT_OFF_LINE).append("\n")
        .append("|").append(StringUtils.center("BlockId", BLOCK_ID_LEN))
        .append("|").append(StringUtils.center("Offset", OFFSET_LEN))
        .append("|").append(StringUtils.center("NumBytes", NUM_BYTES_LEN))
        .append("|").append(StringUtils.center("Host", HOST_LEN))
        .append("|").append(StringUtils.center("Port", PORT_LEN))
        .append("|")
        .append("\n")
        .append("|").append(StringUtils.repeat("-", BLOCK_ID_LEN))
        .append("|").append(StringUtils.repeat("-", OFFSET_LEN))
        .append("|").append(StringUtils.repeat("-", NUM_BYTES_LEN))
        .append("|").append(StringUtils.repeat("-", HOST_LEN))
        .append("|").append(StringUtils.repeat("-", PORT_LEN))
        .append("|").toString();
  }

  private String footer() {
    return CUT_OFF_LINE;
  }

  public String renderBlocks(List<BlockInfo> blocks) {
    StringBuilder sb = new StringBuilder();
    sb.append(header()).append("\n");
    // Blocks are separated by a cut-off line, but the last one gets none because the footer adds
    // the closing line; a single block therefore renders as header, its rows, then footer.
    for (int i = 0; i < blocks.size(); i++) {
      sb.append(renderBlock(blocks.get(i)));
      if (i < blocks.size() - 1) {
        sb.append("\n").append(CUT_OFF_LINE).append("\n");
      }
    }
    sb.append("\n").append(footer());
    return sb.toString();
  }

  private String renderBlock(BlockInfo blk) {
    StringBuilder sb = new StringBuilder();
    BlockLocation[] locations = blk.locations();
    // One row per location; only the first row carries the block id, offset and size, so a block
    // with three locations shows its fields once, followed by two rows with only host and port. A
    // block with no locations adds no rows.
    for (int i = 0; i < locations.length; i++) {
      String blockId = "";
      String offset = "";
      String numBytes = "";
      if (i == 0) {
        blockId = String.valueOf(blk.blockId());
        offset = String.valueOf(blk.offset());
        numBytes = String.valueOf(blk.numBytes());
      }
      BlockLocation l = locations[i];
      sb.append("|").append(renderContent(blockId, BLOCK_ID_LEN))
          .append("|").append(renderContent(offset, OFFSET_LEN))
          .append("|").append(renderContent(numBytes, NUM_BYTES_LEN))
          .append("|").append(renderContent(String.valueOf(l.host()), HOST_LEN))
          .append("|").append(renderContent(String.valueOf(l.port()), PORT_LEN))
          .append("|");
      if (i < locations.length - 1) {
        sb.append("\n");
      }
    }
    return sb.toString();
  }

  @Override
  public void shutdown() {
    // The metadata client is closed before the pool whose backend file system it was built on; the
    // cast requires the client object to implement Closeable.
    if (metaClient != null) {
      CommonUtils.runQuietly(((Closeable) metaClient)::close);
    }
    if (backendFSPool != null) {
      CommonUtils.runQuietly(backendFSPool::close);
    }
  }

  private static String cutOffLine() {
    return "|"
        + StringUtils.repeat("-", BLOCK_ID_LEN)
        + "|"
        + StringUtils.repeat("-", OFFSET_LEN)
        + "|"
        + StringUtils.repeat("-", NUM_BYTES_LEN)
        + "|"
        + StringUtils.repeat("-", HOST_LEN)
        + "|"
        + StringUtils.repeat("-", PORT_LEN)
        + "|";
  }

  /**
   * Text longer than the column is cut by StringUtils.abbreviate to limit-3 characters plus "...".
   * For example, an 11-digit size in the 10-wide NumBytes column becomes its first 7 digits and
   * "...". The result is then centered and padded to exactly limit characters.
   */
  private static String renderContent(String content, int limit) {
    return StringUtils.center(StringUtils.abbreviate(content, limit), limit);
  }

  public static void main(String[] args) {
    new ShowBlockInfo().execute(args);
  }
}

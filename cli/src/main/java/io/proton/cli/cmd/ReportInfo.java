/*
 * Implements the "report" CLI command: it fetches cluster info through a failover topology client,
 * pairs the configured meta server addresses with the data server views in a MetaServerView, and
 * prints one report in the -f format, which is TEXT by default, or TABLE or JSON. TEXT renders
 * "label : value" lines, TABLE draws two fixed-width ASCII tables whose separators, headers and
 * cells share the width constants, and JSON serializes both views with Jackson. The topology
 * client is created in initialize, used in run and closed in shutdown.
 */
package io.proton.cli.cmd;

import static io.proton.cli.util.StringUtils.byteDesc;

import io.proton.cache.CacheStat;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.core.ClusterInfo;
import io.proton.core.meta.admin.client.FailoverTopologyClient;
import io.proton.core.meta.admin.client.TopologyClient;
import io.proton.core.statistic.DataServerView;
import io.proton.core.statistic.MetaServerView;
import io.proton.shaded.com.fasterxml.jackson.annotation.JsonAutoDetect;
import io.proton.shaded.com.fasterxml.jackson.annotation.PropertyAccessor;
import io.proton.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import io.proton.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import io.proton.shaded.com.google.common.annotations.VisibleForTesting;
import io.proton.shaded.com.google.common.collect.ImmutableMap;
import io.proton.shaded.org.apache.commons.cli.Option;
import io.proton.shaded.org.apache.commons.cli.Options;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;

import java.io.Closeable;
import java.util.Date;
import java.util.List;

/**
 * Get the Cluster info of ProtonFS.
 */
public class ReportInfo extends Command {

  /**
   * These initializers run before the width constants below are declared, which works only because
   * HOST_LEN, FIX_LEN and DATE_LEN are constant variables whose values Java uses directly; if they
   * were computed at run time, these lines would be built while the widths are still zero.
   */
  private static final String META_CUT_OFF_LINE = metaCutOffLine();
  private static final String DATA_CUT_OFF_LINE = dataCutOffLine();

  /**
   * Column widths shared by separator lines, headers and cells: the address column, each statistic
   * column, and the data table's last-report date column.
   */
  private static final int HOST_LEN = 85;
  private static final int FIX_LEN = 10;
  private static final int DATE_LEN = 30;

  private static String metaCutOffLine() {
    // One "|" before the address column and after each column: 1 + 85 + 1 + 6 × 11 = 153
    // characters plus a newline, for one address column and six statistic columns.
    return "|" + StringUtils.repeat("-", HOST_LEN) + "|"
        + StringUtils.repeat("-", FIX_LEN) + "|"
        + StringUtils.repeat("-", FIX_LEN) + "|"
        + StringUtils.repeat("-", FIX_LEN) + "|"
        + StringUtils.repeat("-", FIX_LEN) + "|"
        + StringUtils.repeat("-", FIX_LEN) + "|"
        + StringUtils.repeat("-", FIX_LEN) + "|" + "\n";
  }

  private static String dataCutOffLine() {
    // Same layout with seven 10-wide columns and a 30-wide date column: 1 + 85 + 1 + 7 × 11 + 31 =
    // 195 characters plus a newline.
    return "|" + StringUtils.repeat("-", HOST_LEN) + "|"
        + StringUtils.repeat("-", FIX_LEN) + "|"
        + StringUtils.repeat("-", FIX_LEN) + "|"
        + StringUtils.repeat("-", FIX_LEN) + "|"
        + StringUtils.repeat("-", FIX_LEN) + "|"
        + StringUtils.repeat("-", FIX_LEN) + "|"
        + StringUtils.repeat("-", FIX_LEN) + "|"
        + StringUtils.repeat("-", FIX_LEN) + "|"
        + StringUtils.repeat("-", DATE_LEN) + "|" + "\n";
  }

  public static String metaHead() {
    // The header sits between two separator lines, and each label is centered to its column's
    // width so the borders line up with metaCutOffLine.
    return META_CUT_OFF_LINE
        + "|" + StringUtils.center("MA", HOST_LEN) + "|"
        + StringUtils.center("CC", FIX_LEN) + "|"
        + StringUtils.center("CU", FIX_LEN) + "|"
        + StringUtils.center("CB", FIX_LEN) + "|"
        + StringUtils.center("CHR", FIX_LEN) + "|"
        + StringUtils.center("CW", FIX_LEN) + "|"
        + StringUtils.center("CR", FIX_LEN) + "|" + "\n"
        + META_CUT_OFF_LINE;
  }

  public static String dataHead() {
    // Nine labels, matching the nine cells that each data row in formatDataTableView fills, in the
    // same order.
    return DATA_CUT_OFF_LINE
        + "|" + StringUtils.center("DA", HOST_LEN) + "|"
        + StringUtils.center("DCS", FIX_LEN) + "|"
        + StringUtils.center("DCC", FIX_LEN) + "|"
        + StringUtils.center("DCU", FIX_LEN) + "|"
        + StringUtils.center("DCB", FIX_LEN) + "|"
        + StringUtils.center("DCHR", FIX_LEN) + "|"
        + StringUtils.center("DCW", FIX_LEN) + "|"
        + StringUtils.center("DCR", FIX_LEN) + "|"
        + StringUtils.center("DCLR", DATE_LEN) + "|"
        + "\n" + DATA_CUT_OFF_LINE;
  }

  public static String metaFooter() {
    return META_CUT_OFF_LINE;
  }

  public static String dataFooter() {
    return DATA_CUT_OFF_LINE;
  }

  /**
   * Read in run, where the value is upper-cased, so any letter case is accepted.
   */
  private final Option format = Option.builder()
      .option("f")
      .longOpt("format")
      .hasArg(true)
      .type(String.class)
      .desc("Show cluster statistics in given format, e.g. TABLE, JSON, TEXT. TEXT is default format.")
      .build();

  private TopologyClient topologyClient;

  @Override
  public String usageExample() {
    return String.format("%s %s [-f]", ROOT_CMD, name());
  }

  @Override
  public Options options() {
    return baseOptions()
        .addOption(format);
  }

  @Override
  protected String name() {
    return "report";
  }

  @Override
  protected void initialize(String[] args) throws Exception {
    // Created here so that shutdown can close it; the command-line args are not used.
    topologyClient = new FailoverTopologyClient(conf());
  }

  @Override
  public void run() throws Exception {
    ClusterInfo clusterInfo = topologyClient.clusterInfo();
    List<String> metaServerAddress = conf().get(ConfKeys.META_SERVER_ADDRESSES);
    List<DataServerView> dataServerViews = clusterInfo.dataServerViews();
    MetaServerView metaServerView = new MetaServerView(metaServerAddress, dataServerViews);

    // Upper-casing makes "-f json" and "-f JSON" select the same branch; an unmatched name reaches
    // the default case and throws UnsupportedOperationException.
    final String format = cli.getOptionValue(this.format, "TEXT").toUpperCase();

    String reportContent;
    switch (format) {
      case "TEXT":
        reportContent = renderTextReport(metaServerView, dataServerViews);
        break;
      case "TABLE":
        reportContent = renderTableReport(metaServerView, dataServerViews);
        break;
      case "JSON":
        reportContent = renderJsonReport(metaServerView, dataServerViews);
        break;
      default:
        throw new UnsupportedOperationException("Unknown format: " + format);
    }
    System.out.println(reportContent);
  }

  @VisibleForTesting
  String renderJsonReport(MetaServerView metaServerView, List<DataServerView> dataServerViews) {
    try {
      // FIELD visibility ANY lets Jackson serialize the views' fields directly, including private
      // ones without getters; the output is one pretty-printed object with "metaServer" and
      // "dataServers" keys.
      return new ObjectMapper()
          .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
          .writerWithDefaultPrettyPrinter()
          .writeValueAsString(ImmutableMap.of(
              "metaServer", metaServerView,
              "dataServers", dataServerViews
          ));
    } catch (JsonProcessingException e) {
      // Rethrown unchecked so callers need not handle Jackson's checked exception.
      throw new RuntimeException(e);
    }
  }

  /**
   * Format the cluster info into human-readable "key : value" lines, meta server first,
   * then one section per data server.
   *
   * @param metaServerView info about MetaServer
   * @param dataServerViews info about DataServer
   * @return human-readable format of cluster info
   */
  @VisibleForTesting
  String renderTextReport(final MetaServerView metaServerView,
                          final List<DataServerView> dataServerViews) {
    return formatMetaView(metaServerView) + formatDataView(dataServerViews);
  }

  private String formatDataView(final List<DataServerView> dataServerViews) {
    StringBuilder builder = new StringBuilder();
    // Each data server gets its own block of lines ending in a blank line; an empty list yields an
    // empty string, leaving only the meta section.
    for (DataServerView dataServerView : dataServerViews) {
      Endpoint endpoint = dataServerView.endpoint();
      CacheStat cacheStat = dataServerView.cacheStat();
      builder.append("Dataserver Address : ")
          .append(endpoint.host()).append(":").append(endpoint.port()).append("\n");

      builder.append("Dataserver Cache State : ")
          .append(dataServerView.state()).append("\n");

      // Byte counts are printed raw, then again through byteDesc in parentheses.
      builder.append("Dataserver Configured Capacity : ")
          .append(cacheStat.totalBytes())
          .append("(").append(byteDesc(cacheStat.totalBytes())).append(")").append("\n");

      builder.append("Dataserver Cache Used : ")
          .append(cacheStat.usedBytes())
          .append("(").append(byteDesc(cacheStat.usedBytes())).append(")").append("\n");

      builder.append("Dataserver Cache Blocks : ")
          .append(cacheStat.cacheEntries()).append("\n");

      // The hit rate is scaled by 100 and shown to two decimals, e.g. 0.8734 becomes "87.34%".
      builder.append("Dataserver Cache Hit Rate : ")
          .append(String.format("%.2f", cacheStat.cacheHitRate() * 100)).append("%").append("\n");

      builder.append("Dataserver Cache Written : ")
          .append(cacheStat.writeBytes()).append("(").append(byteDesc(cacheStat.writeBytes())).append(")").append("\n");

      builder.append("Dataserver Cache Read : ")
          .append(cacheStat.readBytes()).append("(").append(byteDesc(cacheStat.readBytes())).append(")").append("\n");

      // The last-report millisecond timestamp is printed through Date.toString, in the JVM's
      // default time zone.
      builder.append("Dataserver Cache Last Report : ")
          .append(new Date(dataServerView.lastTickTimeMills())).append("\n");
      builder.append("\n");
    }
    return builder.toString();
  }

  private String formatMetaView(final MetaServerView metaServerView) {
    // Same layout as a data server section, but built from the MetaServerView with unprefixed
    // labels and no trailing blank line.
    return new StringBuilder()
        .append("Metaserver Address : ").append(metaServerView.serverAddress()).append("\n")
        .append("Configured Capacity : ")
        .append(metaServerView.totalBytes()).append("(")
        .append(byteDesc(metaServerView.totalBytes())).append(")").append("\n")
        .append("Cache Used : ")
        .append(metaServerView.cacheBytes()).append("(")
        .append(byteDesc(metaServerView.cacheBytes())).append(")").append("\n")
        .append("Cache Blocks : ").append(metaServerView.cacheBlocks()).append("\n")
        .append("Cache Hit Rate : ")
        .append(String.format("%.2f%s", metaServerView.cacheHitRatio() * 100, "%")).append("\n")
        .append("Cache Written : ")
        .append(metaServerView.writeBytes())
        .append("(").append(byteDesc(metaServerView.writeBytes())).append(")").append("\n")
        .append("Cache Read : ")
        .append(metaServerView.readBytes())
        .append("(").append(byteDesc(metaServerView.readBytes())).append(")").append("\n")
        .toString();
  }

  /**
   * Format the cluster info into two tables: one for the meta servers, whose shared stats
   * are printed on the middle row, and one row per data server.
   *
   * @param metaServerView info about MetaServer
   * @param dataServerViews info about DataServer
   * @return human-readable format of cluster info
   */
  @VisibleForTesting
  String renderTableReport(final MetaServerView metaServerView,
                           final List<DataServerView> dataServerViews) {
    return formatMetaTableView(metaServerView) + formatDataTableView(dataServerViews);
  }

  private String formatDataTableView(List<DataServerView> dataServerViews) {
    StringBuilder builder = new StringBuilder();
    // Title, then the header with its separators; each server row is followed by its own
    // separator, so an empty list prints only the title and the header.
    builder.append("DataServer").append("\n")
        .append(dataHead());

    for (DataServerView dataServerView : dataServerViews) {
      CacheStat cacheStat = dataServerView.cacheStat();
      String dataServerAddress = dataServerView.endpoint().host()
          + ":" + dataServerView.endpoint().port();
      // Cells follow header order: address, state, total bytes, used bytes, cache entries, hit
      // rate, written bytes, read bytes and last-report time.
      builder.append("|").append(renderContent(dataServerAddress, HOST_LEN)).append("|")
          .append(renderContent(String.valueOf(dataServerView.state()), FIX_LEN)).append("|")
          .append(renderContent(byteDesc(cacheStat.totalBytes()), FIX_LEN))
          .append("|")
          .append(renderContent(byteDesc(cacheStat.usedBytes()), FIX_LEN))
          .append("|")
          .append(renderContent(String.valueOf(cacheStat.cacheEntries()), FIX_LEN))
          .append("|")
          .append(renderContent(String.format("%.2f%s", cacheStat.cacheHitRate() * 100, "%"), FIX_LEN))
          .append("|")
          .append(renderContent(byteDesc(cacheStat.writeBytes()), FIX_LEN)).append("|")
          .append(renderContent(byteDesc(cacheStat.readBytes()), FIX_LEN)).append("|")
          .append(renderContent(String.valueOf(new Date(dataServerView.lastTickTimeMills())), DATE_LEN)).append("|")
          .append("\n")
          .append(dataFooter());
    }

    return builder.toString();
  }

  private String formatMetaTableView(MetaServerView metaServerView) {
    StringBuilder builder = new StringBuilder();
    builder.append("MetaServer").append("\n")
        .append(metaHead());

    // The comma-separated address string sets the number of rows; an empty string still splits
    // into one element, so at least one row is drawn.
    int metaServerNum = metaServerView.serverAddress().split(",").length;

    for (int row = 0; row < metaServerNum; row++) {
      builder.append("|").append(renderContent(metaServerView.serverAddress().split(",")[row], HOST_LEN));
      // The statistics go only on the middle row, (n - 1) / 2, and every other row is blank: 3
      // addresses put them on row 1, 4 addresses also on row 1, and a single address on row 0.
      if (row == (metaServerNum - 1) / 2) {
        builder.append(verticalCenterRow(metaServerView));
      } else {
        builder.append(ordinaryRow());
      }
    }

    // Closes the meta table and adds a blank line before the DataServer table.
    builder.append(metaFooter()).append("\n");
    return builder.toString();
  }

  private String ordinaryRow() {
    // Six blank cells keep the borders aligned on rows that show only an address.
    return "|"
        .concat(StringUtils.repeat(" ", FIX_LEN)).concat("|")
        .concat(StringUtils.repeat(" ", FIX_LEN)).concat("|")
        .concat(StringUtils.repeat(" ", FIX_LEN)).concat("|")
        .concat(StringUtils.repeat(" ", FIX_LEN)).concat("|")
        .concat(StringUtils.repeat(" ", FIX_LEN)).concat("|")
        .concat(StringUtils.repeat(" ", FIX_LEN)).concat("|").concat("\n");
  }

  private String verticalCenterRow(MetaServerView metaServerView) {
    // Fills the six statistic columns in header order after the address cell already appended for
    // this row, then ends the line.
    return new StringBuilder()
        .append("|").append(renderContent(byteDesc(metaServerView.totalBytes()), FIX_LEN))
        .append("|").append(renderContent(byteDesc(metaServerView.cacheBytes()), FIX_LEN))
        .append("|").append(renderContent(String.valueOf(metaServerView.cacheBlocks()), FIX_LEN))
        .append("|").append(renderContent(String.format("%.2f%s", metaServerView.cacheHitRatio() * 100, "%"), FIX_LEN))
        .append("|").append(renderContent(byteDesc(metaServerView.writeBytes()), FIX_LEN))
        .append("|").append(renderContent(byteDesc(metaServerView.readBytes()), FIX_LEN))
        .append("|").append("\n").toString();
  }

  public static String renderContent(String content, int limit) {
    // Pads both sides to the width, e.g. ("ab", 5) gives " ab  "; content longer than the width
    // comes back unchanged, so that row grows and its borders no longer align.
    return StringUtils.center(content, limit);
  }

  @Override
  public void shutdown() {
    // topologyClient is null if initialize never ran, so there is nothing to close.
    if (topologyClient != null) {
      CommonUtils.runQuietly(((Closeable) topologyClient)::close);
    }
  }

  public static void main(String[] args) throws Exception {
    new ReportInfo().execute(args);
  }
}

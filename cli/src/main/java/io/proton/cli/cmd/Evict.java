/*
 * Command that asks data servers to evict the blocks of every file under one path. initialize()
 * builds the metadata client for the path's backend, the data client group and a worker pool.
 * run() walks the tree from the path's FileStatus with Files, and the visitor fetches each file's
 * blocks and sends an evict request to the data server at every block location. A failure at one
 * location is printed and does not stop the walk, and shutdown() closes whatever initialize()
 * managed to create.
 */
package io.proton.cli.cmd;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.entity.MetaURI;
import io.proton.common.files.FileVisitor;
import io.proton.common.files.Files;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.common.util.ThreadPools;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.data.client.DataClientGroup;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;
import io.proton.core.entity.FileStatus;
import io.proton.core.meta.client.Meta;
import io.proton.core.meta.client.MetaFactory;
import io.proton.shaded.com.google.common.base.Joiner;
import io.proton.shaded.org.apache.commons.cli.Option;
import io.proton.shaded.org.apache.commons.cli.Options;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;

import static io.proton.shaded.com.google.common.base.Preconditions.checkArgument;

public class Evict extends Command {

    /**
     * Sets the size of the pool that walks the tree; threads() supplies the default.
     */
    private final Option thread = Option.builder().option("t").longOpt("threads").type(Integer.class).hasArg()
            .desc("The thread numbers to evict blocks.").build();

    private String rootPath;
    private BackendFSPool backendFSPool;
    private Meta metaClient;
    private DataClientGroup dataClientGroup;
    private ExecutorService evictPool;
    /**
     * Data-server IPC port from configuration; it is used for every location together with that
     * location's host.
     */
    private int dataIpcPort;

    @Override
    public String name() {
        return "evict";
    }

    @Override
    public Options options() {
        return baseOptions().addOption(thread);
    }

    @Override
    protected void initialize(String[] args) {
        Conf conf = conf();
        // The single path is the positional parameter. initialize() runs before validate(), so a
        // missing path is reported here and validate() checks the count.
        checkArgument(mainParameters.size() != 0, "No evict path found.");
        rootPath = mainParameters.get(0);
        backendFSPool = new BackendFSPool(conf);
        // The meta client is bound to the backend file system for the path's URI, so the path must
        // parse as a MetaURI.
        metaClient = MetaFactory.create(conf, backendFSPool.getOrCreate(MetaURI.of(rootPath).toUri()));
        dataClientGroup = new DataClientGroup(conf);
        evictPool = ThreadPools.newWorkerPool("EvictBlk", threads());
        dataIpcPort = conf.get(ConfKeys.DATA_SERVER_IPC_PORT);
    }

    @Override
    public void validate() {
        checkArgument(mainParameters.size() != 0, "No evict path found.");
        checkArgument(mainParameters.size() == 1,
                "There should only one path, but got %s paths: [%s]", mainParameters.size(),
                Joiner.on(", ").join(mainParameters));

        // When -t is absent, this check sees "0", which passes; threads() applies its own default.
        String threadCnt = cli.getOptionValue(thread, "0");
        checkArgument(StringUtils.isNumeric(threadCnt), "The option [-t|--threads] value '%s' is not a positive integer.",
                threadCnt);
    }

    @Override
    public void run() throws Exception {
        FileStatus root = metaClient.getFileStatus(rootPath);

        // The visitor lists directories through the meta client and evicts blocks file by file;
        // the walk runs on evictPool and logs its progress.
        Files.builder().root(root).threadPools(evictPool).logProgress(true)
                .visitor(new EvictVisitor()).build().visit();

        System.out.printf("\n\nSucceed to evict blocks for path [%s]\n\n\n", rootPath);
    }

    @Override
    public String cmdLineSyntaxSuffix() {
        return "<path>";
    }

    @Override
    public String usageExample() {
        return String.format("%s %s %s", ROOT_CMD, name(), "tos://bucket/path/to/file");
    }

    public int threads() {
        // Defaults to the processor count, but at least 2; for example, one CPU gives 2 threads.
        return getInt(thread, Math.max(2, Runtime.getRuntime().availableProcessors()));
    }

    @Override
    public void shutdown() {
        // Each resource is closed only if initialize() got far enough to create it, since this
        // method also runs as the shutdown hook.
        if (dataClientGroup != null) {
            CommonUtils.runQuietly(dataClientGroup::close);
        }
        if (metaClient != null) {
            CommonUtils.runQuietly(((Closeable) metaClient)::close);
        }
        if (evictPool != null) {
            CommonUtils.runQuietly(evictPool::shutdown);
        }
        if (backendFSPool != null) {
            CommonUtils.runQuietly(backendFSPool::close);
        }
    }

    private class EvictVisitor implements FileVisitor<FileStatus> {

        @Override
        public boolean isDir(FileStatus item) {
            return item.isDir();
        }

        @Override
        public Iterable<FileStatus> listDir(FileStatus dir) throws IOException {
            return FileLister.iterable(metaClient, dir.src());
        }

        @Override
        public void visitFile(FileStatus file) throws IOException {
            // Requests the blocks covering the whole file, from offset 0 to its length.
            List<BlockInfo> blocks = metaClient.getBlocks(file.src(), 0, file.length());
            for (BlockInfo block : blocks) {
                // Blocks without locations are skipped, since no data server holds them.
                if (block.locations() == null) {
                    continue;
                }
                for (BlockLocation location : block.locations()) {
                    // Each location is tried separately and any Throwable is printed, so one
                    // unreachable server does not stop the remaining locations or files.
                    try {
                        dataClientGroup.getClient(Endpoint.of(location.host(), dataIpcPort))
                                .evictBlock(block.src(), block.fileChecksum(), block.offset(), block.numBytes());
                    } catch (Throwable e) {
                        System.out.printf("Failed to evict block:%s at data server:%s, error msg:%s\n", block.blockId(),
                                location.endpoint(), e.getMessage());
                    }
                }
            }
        }

        @Override
        public void visitDir(FileStatus dir) {
        }
    }

    public static void main(String[] args) {
        new Evict().execute(args);
    }
}

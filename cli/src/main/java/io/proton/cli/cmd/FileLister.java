/*
 * Lists a path's entries lazily, asking the meta client for pages of up to 1000 and resuming each
 * request from the marker the previous response returned. A path that is not found yields no
 * entries rather than an error.
 */
package io.proton.cli.cmd;

import io.proton.common.util.LazyReload;
import io.proton.common.util.Reload;
import io.proton.core.entity.FileStatus;
import io.proton.core.meta.client.ListResponse;
import io.proton.core.meta.client.Meta;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

public class FileLister {
    private FileLister() {
    }

    public static Iterable<FileStatus> iterable(Meta metaClient, String path) {
        return new LazyReload<>(() -> new FileReload(metaClient, path));
    }

    private static class FileReload implements Reload<FileStatus> {
        private final Meta metaClient;
        private final String path;

        private boolean hasMore = true;
        /**
         * Starting with hasMore true and an empty marker makes the first fill request the first
         * page.
         */
        private String nextMarker = "";

        private FileReload(Meta metaClient, String path) {
            this.metaClient = metaClient;
            this.path = path;
        }

        // Loads the next page into buf; returns true once there is nothing left to list.
        @Override
        public boolean fill(List<FileStatus> buf) {
            if (!hasMore) {
                return true;
            }
            try {
                ListResponse response = metaClient.list(path, nextMarker, 1000);
                // A null result list counts as an empty page.
                if (response.results() != null) {
                    buf.addAll(response.results());
                }
                hasMore = response.hasMore();
                nextMarker = response.nextMarker();
            } catch (FileNotFoundException ex) {
                // A missing path ends the listing quietly.
                hasMore = false;
            } catch (IOException ex) {
                // Wrapped because fill cannot throw checked exceptions.
                throw new UncheckedIOException(ex);
            }
            // The last page returns its entries and true in the same call.
            return !hasMore;
        }
    }
}

package io.proton.core.meta.client;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.core.conf.ConfUtils;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;
import io.proton.core.entity.FileStatus;
import io.proton.shaded.com.google.common.base.Splitter;
import io.proton.shaded.com.google.common.hash.Hashing;
import io.proton.shaded.com.google.common.io.BaseEncoding;
import io.proton.shaded.com.google.common.io.MoreFiles;
import io.proton.shaded.com.google.common.io.RecursiveDeleteOption;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the meta server (the real one can't be had here). The namespace lasts between runs
 * as a tree under the "meta" folder of the stand-in state folder: scheme/bucket/path, where a
 * directory entry is a folder and a file entry is a file holding its length and checksum. Files
 * are cut into blocks by proton.meta.block.size, and each block is placed on
 * proton.meta.block.replicas of the data-server hosts, picked from its id.
 */
class LocalMeta implements Meta, Closeable {
  private static final BaseEncoding HEX = BaseEncoding.base16().lowerCase();

  private final Path root;
  private final long blockSize;
  private final int replicas;
  private final List<String> hosts;
  private final int port;

  LocalMeta(Conf conf) {
    this.root = ConfUtils.stateDir(conf, "meta");
    this.blockSize = conf.get(ConfKeys.BLOCK_SIZE);
    this.replicas = conf.get(ConfKeys.BLOCK_REPLICAS);
    this.hosts = conf.get(ConfKeys.DATA_SERVER_HOSTS);
    this.port = conf.get(ConfKeys.DATA_SERVER_IPC_PORT);
  }

  private Path path(String src) {
    URI uri = URI.create(src);
    Path path = root.resolve(uri.getScheme()).resolve(uri.getAuthority());
    for (String name : Splitter.on('/').omitEmptyStrings().split(uri.getPath())) {
      path = path.resolve(name);
    }
    return path;
  }

  @Override
  public FileStatus getFileStatus(String src) throws IOException {
    Path path = path(src);
    if (Files.isDirectory(path)) {
      return new FileStatus(src, true, 0, null);
    }
    if (!Files.isRegularFile(path)) {
      throw new FileNotFoundException(String.format("Path %s does not exist in meta.", src));
    }
    List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
    byte[] checksum = lines.size() > 1 && !lines.get(1).isEmpty() ? HEX.decode(lines.get(1)) : null;
    return new FileStatus(src, false, Long.parseLong(lines.get(0)), checksum);
  }

  @Override
  public ListResponse list(String src, String marker, int limit) throws IOException {
    Path dir = path(src);
    if (!Files.exists(dir)) {
      throw new FileNotFoundException(String.format("Path %s does not exist in meta.", src));
    }
    List<String> names = new ArrayList<>();
    if (Files.isDirectory(dir)) {
      try (Stream<Path> children = Files.list(dir)) {
        names = children.map(p -> p.getFileName().toString())
            .filter(name -> name.compareTo(marker) > 0)
            .sorted()
            .collect(Collectors.toList());
      }
    }
    List<String> page = names.subList(0, Math.min(limit, names.size()));
    List<FileStatus> results = new ArrayList<>();
    for (String name : page) {
      try {
        results.add(getFileStatus(FileStatus.childSrc(src, name)));
      } catch (FileNotFoundException e) {
        // Deleted by another thread since it was listed.
      }
    }
    String nextMarker = page.isEmpty() ? marker : page.get(page.size() - 1);
    return new ListResponse(results, names.size() > limit, nextMarker);
  }

  @Override
  public List<BlockInfo> getBlocks(String src, long offset, long length) throws IOException {
    FileStatus status = getFileStatus(src);
    List<BlockInfo> blocks = new ArrayList<>();
    long end = Math.min(status.length(), offset + length);
    for (long index = offset / blockSize; index * blockSize < end; index++) {
      long blockOffset = index * blockSize;
      long blockId = Hashing.murmur3_128().newHasher()
          .putString(src, StandardCharsets.UTF_8)
          .putBytes(status.checksum() == null ? new byte[0] : status.checksum())
          .putLong(index)
          .hash().asLong() & Long.MAX_VALUE;
      blocks.add(new BlockInfo(blockId, src, status.checksum(), blockOffset,
          Math.min(blockSize, status.length() - blockOffset), locations(blockId)));
    }
    return blocks;
  }

  private BlockLocation[] locations(long blockId) {
    int count = Math.min(replicas, hosts.size());
    BlockLocation[] locations = new BlockLocation[count];
    for (int i = 0; i < count; i++) {
      locations[i] = new BlockLocation(hosts.get(Math.floorMod(blockId + i, hosts.size())), port);
    }
    return locations;
  }

  @Override
  public void loadFile(String src, int mode, boolean flag, byte[] checksum, long length)
      throws IOException {
    Path path = path(src);
    makeDirs(path.getParent());
    if (Files.isDirectory(path)) {
      MoreFiles.deleteRecursively(path, RecursiveDeleteOption.ALLOW_INSECURE);
    }
    String content = length + "\n" + (checksum == null ? "" : HEX.encode(checksum)) + "\n";
    Files.write(path, content.getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public void loadDirs(String src, int mode, boolean flag) throws IOException {
    makeDirs(path(src));
  }

  /**
   * Creates each missing folder from the root down, replacing a file entry in its way.
   */
  private void makeDirs(Path dir) throws IOException {
    Path current = root;
    for (Path name : root.relativize(dir)) {
      current = current.resolve(name);
      if (Files.isRegularFile(current)) {
        Files.deleteIfExists(current);
      }
      if (!Files.isDirectory(current)) {
        try {
          Files.createDirectories(current);
        } catch (FileAlreadyExistsException e) {
          // Created by another thread at the same time.
        }
      }
    }
  }

  @Override
  public void delete(String src, boolean recursive) throws IOException {
    Path path = path(src);
    if (!Files.exists(path)) {
      throw new FileNotFoundException(String.format("Path %s does not exist in meta.", src));
    }
    if (recursive && Files.isDirectory(path)) {
      MoreFiles.deleteRecursively(path, RecursiveDeleteOption.ALLOW_INSECURE);
    } else {
      Files.delete(path);
    }
  }

  @Override
  public void close() {
  }
}

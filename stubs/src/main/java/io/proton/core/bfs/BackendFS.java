package io.proton.core.bfs;

import io.proton.common.conf.Conf;
import io.proton.common.object.ObjectUtils;
import io.proton.core.entity.FileStatus;
import io.proton.shaded.com.google.common.hash.Hashing;
import io.proton.shaded.com.google.common.io.MoreFiles;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the product's file view of one bucket of object storage (the real one can't be had
 * here), over the object storage stand-in's folder: a key prefix that holds objects is a
 * directory, and a file's checksum is the SHA-256 of its content.
 */
public class BackendFS implements Closeable {
  private final Conf conf;

  BackendFS(Conf conf) {
    this.conf = conf;
  }

  public FileStatus getFileStatus(String src) throws IOException {
    Path path = ObjectUtils.localPath(conf, URI.create(src));
    if (Files.isDirectory(path)) {
      return new FileStatus(src, true, 0, null);
    }
    if (!Files.isRegularFile(path)) {
      throw new FileNotFoundException(String.format("Path %s does not exist in backend storage.", src));
    }
    byte[] checksum = MoreFiles.asByteSource(path).hash(Hashing.sha256()).asBytes();
    return new FileStatus(src, false, Files.size(path), checksum);
  }

  /**
   * The entries under the directory in name order: its children, or with recursive its whole
   * subtree.
   */
  public List<FileStatus> list(String src, boolean recursive) throws IOException {
    Path dir = ObjectUtils.localPath(conf, URI.create(src));
    if (!Files.isDirectory(dir)) {
      throw new FileNotFoundException(String.format("Directory %s does not exist in backend storage.", src));
    }
    List<String> names;
    try (Stream<Path> paths = recursive ? Files.walk(dir).skip(1) : Files.list(dir)) {
      names = paths.map(p -> dir.relativize(p).toString()).sorted().collect(Collectors.toList());
    }
    List<FileStatus> result = new ArrayList<>();
    for (String name : names) {
      result.add(getFileStatus(FileStatus.childSrc(src, name)));
    }
    return result;
  }

  @Override
  public void close() {
  }
}

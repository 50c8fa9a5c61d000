package io.proton.cache;

import io.proton.cache.encoders.Encoder;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.core.conf.ConfUtils;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.io.BaseEncoding;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/**
 * Stand-in for the product's page cache (the real one can't be had here). Entries live on local
 * disk in the folder named by proton.stub.page.cache.dir, so a later process sees what an earlier
 * one stored: the value in a file named by the encoded key, its metadata beside it. A put writes
 * a temporary file and moves it in place, so readers on other threads see whole values only.
 */
public class Cache<K, M> {
  private static final BaseEncoding HEX = BaseEncoding.base16().lowerCase();

  private final Path dir;
  private final Encoder<K> keyEncoder;
  private final Encoder<M> metaEncoder;

  private Cache(Path dir, Encoder<K> keyEncoder, Encoder<M> metaEncoder) {
    this.dir = dir;
    this.keyEncoder = keyEncoder;
    this.metaEncoder = metaEncoder;
  }

  public static Builder<Object, Object> builder() {
    return new Builder<>(null, null, null, null);
  }

  public void put(K key, byte[] data, M meta) throws IOException {
    Path value = valueFile(key);
    write(value.resolveSibling(value.getFileName() + ".meta"), metaEncoder.encode(meta));
    write(value, data);
  }

  private Path valueFile(K key) {
    return dir.resolve(HEX.encode(keyEncoder.encode(key)));
  }

  private void write(Path target, byte[] bytes) throws IOException {
    Path tmp = dir.resolve(UUID.randomUUID() + ".tmp");
    Files.write(tmp, bytes);
    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  /**
   * A reader of the key's value, or null when the key is absent.
   */
  public Reader<M> get(K key) throws IOException {
    FileChannel channel;
    try {
      channel = FileChannel.open(valueFile(key));
    } catch (NoSuchFileException e) {
      return null;
    }
    return new Reader<M>() {
      @Override
      public int read(byte[] buf, int off, int len) throws IOException {
        ByteBuffer target = ByteBuffer.wrap(buf, off, len);
        while (target.hasRemaining() && channel.read(target) > 0) {
          // Keep reading until len bytes or the value's end.
        }
        int n = target.position() - off;
        return n == 0 && len > 0 ? -1 : n;
      }

      @Override
      public void close() throws IOException {
        channel.close();
      }
    };
  }

  public void shutdown() {
  }

  public static class Builder<K, M> {
    private final CacheType cacheType;
    private final Conf conf;
    private final Encoder<K> keyEncoder;
    private final Encoder<M> metaEncoder;

    private Builder(CacheType cacheType, Conf conf, Encoder<K> keyEncoder, Encoder<M> metaEncoder) {
      this.cacheType = cacheType;
      this.conf = conf;
      this.keyEncoder = keyEncoder;
      this.metaEncoder = metaEncoder;
    }

    public Builder<K, M> cacheType(CacheType type) {
      return new Builder<>(type, conf, keyEncoder, metaEncoder);
    }

    public Builder<K, M> conf(Conf newConf) {
      return new Builder<>(cacheType, newConf, keyEncoder, metaEncoder);
    }

    public <K2> Builder<K2, M> keyEncoder(Encoder<K2> encoder) {
      return new Builder<>(cacheType, conf, encoder, metaEncoder);
    }

    public <M2> Builder<K, M2> metaEncoder(Encoder<M2> encoder) {
      return new Builder<>(cacheType, conf, keyEncoder, encoder);
    }

    public Cache<K, M> build() {
      Preconditions.checkArgument(cacheType == CacheType.PAGE, "Unsupported cache type %s", cacheType);
      Path dir = ConfUtils.stateDir(conf, ConfKeys.PAGE_CACHE_DIR);
      try {
        Files.createDirectories(dir);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      return new Cache<>(dir, keyEncoder, metaEncoder);
    }
  }
}

package io.proton.common.conf;

import io.proton.shaded.com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Stand-in for the product's settings list (the real one can't be had here): the keys the CLI
 * reads and those its stand-ins read.
 */
public final class ConfKeys {
  private ConfKeys() {
  }

  public static final ConfKey<List<String>> META_SERVER_ADDRESSES = ConfKey.ofList(
      "proton.meta.server.addresses", ImmutableList.of("localhost:9600"),
      "The meta server addresses, host:port separated by commas.");

  public static final ConfKey<Integer> DATA_SERVER_IPC_PORT = ConfKey.ofInt(
      "proton.data.server.ipc.port", 9700, "The IPC port of every data server.");

  public static final ConfKey<List<String>> DATA_SERVER_HOSTS = ConfKey.ofList(
      "proton.data.server.hosts", ImmutableList.of("localhost"),
      "The data server hosts, separated by commas.");

  public static final ConfKey<Long> DATA_SERVER_CACHE_CAPACITY = ConfKey.ofLong(
      "proton.data.server.cache.capacity", 10L * 1024 * 1024 * 1024,
      "The cache capacity of each data server in bytes.");

  public static final ConfKey<Long> BLOCK_SIZE = ConfKey.ofLong(
      "proton.meta.block.size", 4L * 1024 * 1024, "The byte size that files are cut into blocks by.");

  public static final ConfKey<Integer> BLOCK_REPLICAS = ConfKey.ofInt(
      "proton.meta.block.replicas", 1, "How many data servers each block is placed on.");

  public static final ConfKey<String> STUB_STATE_DIR = ConfKey.ofString(
      "proton.stub.state.dir", System.getProperty("java.io.tmpdir") + "/proton-state",
      "The folder where the stand-ins for the meta server, the data servers, object storage and "
          + "the page cache keep their state.");

  public static final ConfKey<String> OBJECT_STORAGE_DIR = ConfKey.ofString(
      "proton.stub.object.storage.dir", "objects",
      "The folder of the object storage stand-in: object scheme://bucket/key is file bucket/key "
          + "in it. A relative path is under proton.stub.state.dir.");

  public static final ConfKey<String> PAGE_CACHE_DIR = ConfKey.ofString(
      "proton.stub.page.cache.dir", "page-cache",
      "The folder of the page cache stand-in. A relative path is under proton.stub.state.dir.");
}

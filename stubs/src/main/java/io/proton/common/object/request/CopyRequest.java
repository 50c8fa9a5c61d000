package io.proton.common.object.request;

/**
 * Stand-in for the product's object copy request (the real one can't be had here).
 */
public class CopyRequest {
  private final String src;
  private final String dst;
  private final String dstStorageClass;

  private CopyRequest(Builder builder) {
    this.src = builder.src;
    this.dst = builder.dst;
    this.dstStorageClass = builder.dstStorageClass;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String src() {
    return src;
  }

  public String dst() {
    return dst;
  }

  public String dstStorageClass() {
    return dstStorageClass;
  }

  public static class Builder {
    private String src;
    private String dst;
    private String dstStorageClass;

    public Builder src(String src) {
      this.src = src;
      return this;
    }

    public Builder dst(String dst) {
      this.dst = dst;
      return this;
    }

    public Builder dstStorageClass(String dstStorageClass) {
      this.dstStorageClass = dstStorageClass;
      return this;
    }

    public CopyRequest build() {
      return new CopyRequest(this);
    }
  }
}

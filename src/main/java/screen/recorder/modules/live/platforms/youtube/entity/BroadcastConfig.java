/*
 * Holds the settings for a live broadcast as plain strings, built through a fluent Builder whose
 * constructor fills in defaults. The outer constructor is private, so an instance comes only from
 * Builder.build(), which copies each builder field into a new object. The built object's fields
 * are public and mutable, so callers can still change a config after building it.
 */
package screen.recorder.modules.live.platforms.youtube.entity;

public class BroadcastConfig {
  public String title;
  public String description;
  public String tags;
  public String privacyStatus;
  public String latency;
  public String resolution;
  public String previewResolution;
  public String format;
  public String frameRate;

  /**
   * Copies every field by value, so changing the builder after build() leaves an already built
   * config unchanged.
   */
  private BroadcastConfig(Builder builder) {
    title = builder.title;
    description = builder.description;
    tags = builder.tags;
    privacyStatus = builder.privacyStatus;
    latency = builder.latency;
    resolution = builder.resolution;
    previewResolution = builder.previewResolution;
    format = builder.format;
    frameRate = builder.frameRate;
  }

  public static class Builder {
    private String title;
    private String description;
    private String tags;
    private String privacyStatus;
    private String latency;
    private String resolution;
    private String previewResolution;
    private String format;
    private String frameRate;

    /**
     * title, description and tags start empty, privacy is "public", latency "low", and both
     * resolutions "720p". format and frameRate get no default and stay null unless they are set.
     */
    public Builder() {
      title = "";
      description = "";
      tags = "";
      privacyStatus = "public";
      latency = "low";
      resolution = "720p";
      previewResolution = "720p";
    }

    /**
     * Each setter stores its value without checking it, null included, and returns the same
     * builder so calls chain: new Builder().setTitle("x").setLatency("high").build().
     */
    public Builder setTitle(String title) {
      this.title = title;
      return this;
    }

    /**
     * Can be called repeatedly, and each call yields a separate config from the builder's current
     * values.
     */
    public BroadcastConfig build() {
      return new BroadcastConfig(this);
    }

    public Builder setDescription(String description) {
      this.description = description;
      return this;
    }

    public Builder setTags(String tags) {
      this.tags = tags;
      return this;
    }

    public Builder setPrivacyStatus(String privacyStatus) {
      this.privacyStatus = privacyStatus;
      return this;
    }

    public Builder setLatency(String latency) {
      this.latency = latency;
      return this;
    }

    public Builder setResolution(String resolution) {
      this.resolution = resolution;
      return this;
    }

    public Builder setPreviewResolution(String previewResolution) {
      this.previewResolution = previewResolution;
      return this;
    }

    public Builder setFormat(String format) {
      this.format = format;
      return this;
    }

    public Builder setFrameRate(String frameRate) {
      this.frameRate = frameRate;
      return this;
    }
  }
}

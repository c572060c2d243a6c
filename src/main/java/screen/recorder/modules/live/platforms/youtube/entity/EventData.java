/*
 * Pairs a LiveBroadcast with the ingestion address, name and id of its stream, each set separately
 * through setters. The derived getters read through the stored broadcast, so setEvent must be
 * called before them, or they throw NullPointerException. toString reports only the broadcast and
 * the ingestion address.
 */
package screen.recorder.modules.live.platforms.youtube.entity;

import com.google.api.services.youtube.model.LiveBroadcast;

public class EventData {
  private String ingestionAddress;
  private String streamName;
  private String streamId;
  private LiveBroadcast event;

  public LiveBroadcast getEvent() {
    toString();
    return event;
  }

  public void setEvent(LiveBroadcast event) {
    this.event = event;
  }

  public void setStreamName(String streamName) {
    this.streamName = streamName;
  }

  public String getEventId() {
    return event.getId();
  }

  public void setStreamId(String streamId) {
    this.streamId = streamId;
  }

  public String getStreamId() {
    return streamId;
  }

  public void setIngestionAddress(String ingestionAddress) {
    this.ingestionAddress = ingestionAddress;
  }

  public String getStreamName() {
    return streamName;
  }

  public String getRtmpUrl() {
    String url = event.getSnippet().getThumbnails().getDefault().getUrl();
    if (url.startsWith("//")) {
      url = "https:".concat(url);
    }
    return url;
  }

  public String getIngestionAddress() {
    return ingestionAddress;
  }

  public String getEventTitle() {
    return event.getSnippet().getTitle();
  }

  /**
   * An unset event is shown as null. streamName is left out of the output.
   */
  @Override public String toString() {
    final StringBuilder sb = new StringBuilder("EventData{");
    sb.append("mEvent=").append(event);
    sb.append(", mIngestionAddress='").append(ingestionAddress).append('\'');
    sb.append('}');
    return sb.toString();
  }
}

package screen.recorder.modules.live.platforms.youtube.entity;

import com.google.api.a.a.a.w;

/**
 * Holds one broadcast event plus the ingestion address and stream name supplied separately by the
 * caller.
 */
public class EventData {
  private String ingestionAddress;
  private String streamName;
  private w event;

  public w getEvent() {
    toString();
    return event;
  }

  public void setEvent(w event) {
    this.event = event;
  }

  public void setStreamName(String streamName) {
    this.streamName = streamName;
  }

  public String getEventId() {
    return event.a();
  }

  public void setIngestionAddress(String ingestionAddress) {
    this.ingestionAddress = ingestionAddress;
  }

  public String getStreamName() {
    return streamName;
  }

  public String getRtmpUrl() {
    String url = event.b().b().a().a();
    if (url.startsWith("//")) {
      url = "https:".concat(url);
    }
    return url;
  }

  public String getIngestionAddress() {
    return ingestionAddress;
  }

  public String getEventTitle() {
    return event.b().a();
  }

  /**
   * Requires event to be set. streamName is left out of the output.
   */
  @Override public String toString() {
    final StringBuilder sb = new StringBuilder("EventData{");
    sb.append("mEvent=").append(event.toString());
    sb.append(", mIngestionAddress='").append(ingestionAddress).append('\'');
    sb.append('}');
    return sb.toString();
  }
}

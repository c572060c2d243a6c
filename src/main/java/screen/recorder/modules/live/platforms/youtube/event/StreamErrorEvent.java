package screen.recorder.modules.live.platforms.youtube.event;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;

/**
 * Posted when waiting for the stream to become active fails. The exception is null when the
 * failure was not an API error.
 */
public class StreamErrorEvent {
    public int streamErrorType;
    private GoogleJsonResponseException exception;

    public void setErrorType(int streamErrorType) {
        this.streamErrorType = streamErrorType;
    }

    public void setException(GoogleJsonResponseException exception) {
        this.exception = exception;
    }
}

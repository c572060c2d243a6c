package screen.recorder.modules.live.platforms.youtube.event;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;

/**
 * Posted when creating a broadcast fails. The exception is null when the failure was not an API
 * error.
 */
public class BroadcastErrorEvent {
    private GoogleJsonResponseException exception;

    public void setException(GoogleJsonResponseException exception) {
        this.exception = exception;
    }

    public GoogleJsonResponseException getException() {
        return exception;
    }
}

/*
 * Has no fields or methods, so only its type carries meaning.
 */
package screen.recorder.modules.live.platforms.youtube.event;

public class BroadcastCreatedEvent {
}

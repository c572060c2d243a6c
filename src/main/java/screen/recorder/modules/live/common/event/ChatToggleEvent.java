package screen.recorder.modules.live.common.event;

/**
 * The live chat window was opened or closed from the notification.
 */
public class ChatToggleEvent {

    /** true when the chat window is now shown. */
    public boolean isOpen;
}

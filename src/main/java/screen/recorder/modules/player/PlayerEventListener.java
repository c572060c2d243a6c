package screen.recorder.modules.player;

/**
 * Receives the player's user actions: 0 start icon, 1 start after error, 2 start after complete,
 * 3 pause, 4 resume, 5 seek, 6 auto complete, 7/8 enter/quit fullscreen, 101 thumb, 102 blank.
 */
public interface PlayerEventListener {
    void onPlayerEvent(int eventType, String url, int screen, Object... objects);
}
